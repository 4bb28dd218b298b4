/*
 * Forwards each received broadcast's action string to MainActivity.informApp as a media-changed
 * event.
 */
package com.talrivex.magnet;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class MediaChangedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        MainActivity.informApp(MainActivity.INFORM_MEDIA_CHANGED, intent.getAction());
    }
}

/*
 * Shows a non-cancelable "System alert" dialog with a single Close button on the UI thread. For
 * important alerts, pressing Close also calls the native importantAlertClosed.
 */
package com.talrivex.magnet;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

public class SystemMsgUiHelper {

    private final Context m_context;

    public SystemMsgUiHelper(Context context) {

        this.m_context = context;
    }

    /**
     * m_context must be an Activity, because it is cast to one to reach runOnUiThread.
     */
    public void showAlert(final String message, final boolean importantAlert) {

        ((Activity) m_context).runOnUiThread(new Runnable() {
            public void run() {

                    // Not cancelable, so Close is the only way to dismiss it, and for important
                    // alerts the native callback runs whenever the dialog closes.
                    new AlertDialog.Builder(m_context)
                        .setTitle("System alert")
                        .setMessage(message)
                        .setNegativeButton("Close", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                if (importantAlert)
                                    importantAlertClosed();
                            }})
                        .setCancelable(false)
                        .create()
                        .show();
                }
        });
    }

    /**
     * Opens the system application-details screen for this app's package.
     */
    private void ShowAppInfo() {

        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", m_context.getPackageName(), null);
        intent.setData(uri);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        m_context.startActivity(intent);
    }

    public native void importantAlertClosed();
}

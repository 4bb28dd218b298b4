/*
 * Checks what a plain launch sets up: MainActivity's exception handler becomes the default for all
 * threads, the window keeps the screen on, and exactly one receiver each is registered for battery
 * and network-state broadcasts.
 */
package com.talrivex.magnet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.wifi.WifiManager;
import android.view.WindowManager;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowApplication;

public class LaunchTest extends AppTestBase {

    @Test
    public void launchInstallsHandlerKeepsScreenOnAndRegistersReceivers() {
        MainActivity app = launch();

        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof MagnetExceptionHandler);
        assertTrue((app.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        ShadowApplication host = Shadows.shadowOf(app.getApplication());
        assertEquals(1, host.getReceiversForIntent(new Intent(Intent.ACTION_BATTERY_CHANGED)).size());
        assertEquals(1, host.getReceiversForIntent(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)).size());
        // Launch alone makes no native calls; they wait for setupTpsJni.
        assertTrue(calls.isEmpty());
    }
}

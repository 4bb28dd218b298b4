/*
 * Holds a partial wake lock and a high-performance Wi-Fi lock together. The isOn flag pairs
 * acquire with release, so repeated calls of either one do nothing.
 */
package com.talrivex.magnet;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.util.Log;

class LockHolder {
    private boolean isOn = false;
    private PowerManager.WakeLock wakeLock = null;
    private WifiManager.WifiLock wifiLock = null;
    Context context = null;

    public LockHolder(Context context) {
        this.context = context;
    }

    /**
     * New lock objects are made on each acquire that follows a release. isOn becomes true even if
     * either lock is not held afterwards; that case is only logged.
     */
    public void acquire() {

        if (isOn)
            return;

        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "TAG:");
        wakeLock.acquire();

        WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF,"mylock:");
        wifiLock.acquire();

        if(!wakeLock.isHeld())
            Log.d("", "Could not acquire wake lock");

        if(!wifiLock.isHeld())
            Log.d("", "Could not acquire wifi lock");

        isOn = true;
    }

    public void release() {

        if (!isOn)
            return;

        // Released in the reverse of the order they were acquired.
        wifiLock.release();
        wakeLock.release();

        isOn = false;
    }

    public boolean isAcquired() {
        return isOn;
    }
};

package com.talrivex.magnet.stubs;

import android.net.wifi.WifiManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiManager;

/**
 * Stand-in for the device's Wi-Fi service, one member: Robolectric's multicast lock has no binder,
 * so its own toString (which MainActivity logs) fails; this gives the lock's text.
 */
@Implements(WifiManager.MulticastLock.class)
public class ShadowMulticastLockText extends ShadowWifiManager.ShadowMulticastLock {

    @Override
    @Implementation
    public String toString() {
        return "MulticastLock{" + (isHeld() ? "held" : "released") + "}";
    }
}

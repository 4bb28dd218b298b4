/*
 * Logs each call as text through ShadowNativeCalls.record.
 */
package com.talrivex.magnet.stubs;

import com.talrivex.magnet.PermissionsHelper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Stand-in for the native side of PermissionsHelper.importantAlertClosed; see ShadowNativeCalls. */
@Implements(PermissionsHelper.class)
public class ShadowPermissionsHelper {

    @Implementation
    protected void importantAlertClosed() {
        ShadowNativeCalls.record("PermissionsHelper.importantAlertClosed()");
    }
}

/*
 * Logs each call as text through ShadowNativeCalls.record.
 */
package com.talrivex.magnet.stubs;

import com.talrivex.magnet.SystemMsgUiHelper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Stand-in for the native side of SystemMsgUiHelper.importantAlertClosed; see ShadowNativeCalls. */
@Implements(SystemMsgUiHelper.class)
public class ShadowSystemMsgUiHelper {

    @Implementation
    protected void importantAlertClosed() {
        ShadowNativeCalls.record("SystemMsgUiHelper.importantAlertClosed()");
    }
}

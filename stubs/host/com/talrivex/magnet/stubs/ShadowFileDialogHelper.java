/*
 * Logs each result as text through ShadowNativeCalls.record.
 */
package com.talrivex.magnet.stubs;

import com.talrivex.magnet.FileDialogHelper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Stand-in for the native side of FileDialogHelper.fileDialogResult; see ShadowNativeCalls. */
@Implements(FileDialogHelper.class)
public class ShadowFileDialogHelper {

    @Implementation
    protected void fileDialogResult(boolean ok, String strUri) {
        ShadowNativeCalls.record("fileDialogResult(" + ok + ", " + strUri + ")");
    }
}

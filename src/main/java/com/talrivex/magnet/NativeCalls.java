/*
 * Declares static entry points implemented in native code. Calling any of them throws
 * UnsatisfiedLinkError unless the native library defining them has been loaded.
 */
package com.talrivex.magnet;

public class NativeCalls {
    public static native void tpsInform(String event, String param1, String param2);
    public static native void tpsLocationMockServiceState(int state);
    public static native void tpsAppPause();
    public static native void tpsAppResume();
    public static native void tpsAppDestroy();
    public static native void tpsTraceAlways(String message);
    public static native void tpsOpenFromUrl(String url);
    public static native void tpsImageCaptured(String path);
    public static native void tpsBatteryInfo(int level);
}

package com.talrivex.magnet.stubs;

import com.talrivex.magnet.NativeCalls;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the native C++ half, which is not in this repository: it receives the calls to
 * NativeCalls' native methods (and, through the other Shadow* classes here, the helpers' native
 * members), prints each on one line and keeps it in CALLS for a run to read.
 */
@Implements(NativeCalls.class)
public class ShadowNativeCalls {

    public static final List<String> CALLS = new CopyOnWriteArrayList<>();

    static void record(String call) {
        System.out.println("native: " + call);
        CALLS.add(call);
    }

    /** Robolectric resets only Android's own shadows: each run clears the list itself. */
    public static void reset() {
        CALLS.clear();
    }

    @Implementation
    protected static void tpsInform(String event, String param1, String param2) {
        record("tpsInform(" + event + ", " + param1 + ", " + param2 + ")");
    }

    @Implementation
    protected static void tpsLocationMockServiceState(int state) {
        record("tpsLocationMockServiceState(" + state + ")");
    }

    @Implementation
    protected static void tpsAppPause() {
        record("tpsAppPause()");
    }

    @Implementation
    protected static void tpsAppResume() {
        record("tpsAppResume()");
    }

    @Implementation
    protected static void tpsAppDestroy() {
        record("tpsAppDestroy()");
    }

    @Implementation
    protected static void tpsTraceAlways(String message) {
        record("tpsTraceAlways(" + message + ")");
    }

    @Implementation
    protected static void tpsOpenFromUrl(String url) {
        record("tpsOpenFromUrl(" + url + ")");
    }

    @Implementation
    protected static void tpsImageCaptured(String path) {
        record("tpsImageCaptured(" + path + ")");
    }

    @Implementation
    protected static void tpsBatteryInfo(int level) {
        record("tpsBatteryInfo(" + level + ")");
    }
}

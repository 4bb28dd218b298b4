/*
 * Handles uncaught exceptions by formatting the throwable, its stack and its direct cause's stack
 * as CRLF-separated text and writing it to the native trace. It then passes the crash on to the
 * default handler that was set when this object was constructed.
 */
package com.talrivex.magnet;

public class MagnetExceptionHandler implements Thread.UncaughtExceptionHandler {

    private MainActivity app_ = null;
    /**
     * Read at construction time, so it is whatever default handler was set before this object
     * existed.
     */
    private Thread.UncaughtExceptionHandler defaultUEH = Thread.getDefaultUncaughtExceptionHandler();

    public MagnetExceptionHandler(MainActivity app){
        app_ = app;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable e) {

        StackTraceElement[] arr = e.getStackTrace();
        String stackTrace = e.toString() + "\r\n";
        stackTrace += "--------- Stack trace ---------";
        stackTrace += "\r\n";
        // Each frame is indented by four spaces and ends with CRLF.
        for (int i = 0; i < arr.length; i++) {
            stackTrace += "    " + arr[i].toString() + "\r\n";
        }
        stackTrace += "-------------------------------";
        stackTrace += "\r\n";

        stackTrace += "--------- Cause ---------";
        stackTrace += "\r\n";

        // Getting the Cause of the Throwable
        Throwable cause = e.getCause();

        // If there is a Cause then extract information from it
        if(cause != null) {

            // Only one level of cause is written; deeper causes are not followed.
            stackTrace += cause.toString() + "\r\n";

            arr = cause.getStackTrace();
            for (int i = 0; i < arr.length; i++) {
                stackTrace += "    " + arr[i].toString() + "\r\n";
            }
        }
        stackTrace += "-------------------------------";
        stackTrace += "\r\n";

        NativeCalls.tpsTraceAlways(stackTrace);

        // Hands the crash on, so the usual crash handling still runs after the trace is written.
        defaultUEH.uncaughtException(thread, e);
    }
}

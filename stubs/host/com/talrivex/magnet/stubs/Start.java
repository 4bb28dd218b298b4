package com.talrivex.magnet.stubs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Stand-in for the device that starts the app (README's start command): Android launches the
 * manifest's launcher activity, optionally with a file to open as the intent's data, then the
 * native half calls setupTpsJni(); the app is paused, resumed and finished, and its own
 * System.exit(0) in onDestroy ends this JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    public static void main(String[] args) {
        // A system property reaches the run, which Robolectric loads in a class loader of its own.
        System.setProperty("start.file", args.length > 0 ? args[0] : "");
        JUnitCore.runClasses(Start.class).getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        // Reached only when the app did not exit by itself.
        System.exit(1);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        String file = System.getProperty("start.file");
        if (!file.isEmpty()) launch.setData(Uri.fromFile(new java.io.File(file)));
        Class<? extends Activity> activity = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        ActivityController<? extends Activity> app = Robolectric.buildActivity(activity, launch).setup();
        app.get().getClass().getMethod("setupTpsJni").invoke(app.get());
        app.pause().resume().pause().stop().destroy();
    }
}

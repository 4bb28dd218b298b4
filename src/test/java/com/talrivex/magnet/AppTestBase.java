package com.talrivex.magnet;

import android.content.Intent;
import android.support.v4.content.FileProvider;

import com.talrivex.magnet.stubs.ShadowNativeCalls;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowLooper;

import java.security.Permission;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Starts MainActivity as Android does, from the manifest's launcher entry. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected final List<String> calls = ShadowNativeCalls.CALLS;

    @Before
    public void resetAppStatics() {
        // Robolectric resets Android's statics only; MainActivity's own live on between tests.
        ReflectionHelpers.setStaticField(MainActivity.class, "m_isPaused", false);
        ReflectionHelpers.setStaticField(MainActivity.class, "m_isTpsJniInitialized", false);
        ReflectionHelpers.setStaticField(MainActivity.class, "m_photoUri", null);
        ShadowNativeCalls.reset();
        // FileProvider keeps its roots in a static cache, and each test has its own data folder.
        ReflectionHelpers.<java.util.Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
    }

    protected static Intent launchIntent() {
        return RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.talrivex.magnet");
    }

    protected static ActivityController<MainActivity> launch(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    protected static MainActivity launch() {
        return launch(launchIntent()).get();
    }

    /** Runs the main looper until the condition holds, for work that the app hands to threads. */
    protected static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
        if (!condition.getAsBoolean()) throw new AssertionError("timed out");
    }

    /** Destroys the activity; its System.exit(0) is stopped so the test JVM lives on. */
    @SuppressWarnings("removal")
    protected static void destroy(ActivityController<MainActivity> app) {
        SecurityManager previous = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }

            @Override
            public void checkPermission(Permission perm) {
            }
        });
        try {
            app.pause().stop().destroy();
        } catch (SecurityException expected) {
        } finally {
            System.setSecurityManager(previous);
        }
    }
}

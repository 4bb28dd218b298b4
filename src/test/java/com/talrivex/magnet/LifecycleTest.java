/*
 * Exercises MainActivity's lifecycle and system hooks and checks the native calls each one
 * produces, recorded in order in calls. Lifecycle events are forwarded only after setupTpsJni,
 * which replays a pending pause and imports any file the launch intent named. Destroy then reports
 * to native code and unregisters the receivers. Other tests cover key routing to Qt, the
 * uncaught-exception chain, broadcasts, the wake lock, toasts and the process kill.
 */
package com.talrivex.magnet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Looper;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.widget.Toast;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public class LifecycleTest extends AppTestBase {

    /**
     * Collects, in order, the messages Robolectric captured under one log tag, dropping level and
     * throwable.
     */
    private static List<String> logs(String tag) {
        return ShadowLog.getLogsForTag(tag).stream().map(l -> l.msg).collect(java.util.stream.Collectors.toList());
    }

    @Test
    public void setupForwardsLifecycleAndDestroyCleansUp() {
        ActivityController<MainActivity> app = launch(launchIntent());
        // Before setupTpsJni, pause and resume are not forwarded.
        app.pause().resume();
        assertTrue(calls.isEmpty());

        assertTrue(app.get().setupTpsJni());
        // The trim callback only logs a warning under the MCT tag; it adds no native call.
        RuntimeEnvironment.getApplication().onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_COMPLETE);
        assertTrue(logs("MCT").contains("!!Warning!! onTrimMemory: TRIM_MEMORY_COMPLETE"));
        app.pause().resume();
        // destroy runs pause, stop and destroy, so the expected list ends with a second pause
        // before the destroy; stop adds nothing.
        destroy(app);

        assertEquals(Arrays.asList("tpsAppPause()", "tpsAppResume()", "tpsAppPause()", "tpsAppDestroy()"), calls);
        // Destroy unregisters both receivers that launch registered.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(new Intent(Intent.ACTION_BATTERY_CHANGED)).isEmpty());
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)).isEmpty());
    }

    @Test
    public void pauseBeforeSetupIsReplayed() {
        ActivityController<MainActivity> app = launch(launchIntent());
        // The pause before setup is remembered, and setupTpsJni replays it as the only call.
        app.pause();
        app.get().setupTpsJni();
        assertEquals(Arrays.asList("tpsAppPause()"), calls);
    }

    @Test
    public void contentFileIsCopiedToDownloadsAndImportedOnce() throws Exception {
        File shared = new File(RuntimeEnvironment.getApplication().getCacheDir(), "route.gpx");
        try (FileOutputStream out = new FileOutputStream(shared)) {
            out.write("track".getBytes());
        }
        // The URI resolves through the file provider's cache root to the file just written.
        Intent intent = launchIntent().setData(Uri.parse("content://com.talrivex.magnet.file_provider/cache/route.gpx"));
        ActivityController<MainActivity> app = launch(intent);
        assertTrue(calls.isEmpty());

        // Setup copies the content into the public Downloads folder under the same name and opens
        // that copy by its absolute path.
        app.get().setupTpsJni();
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "route.gpx");
        assertEquals(Arrays.asList("tpsOpenFromUrl(" + copy.getAbsolutePath() + ")"), calls);
        assertEquals("track", new String(Files.readAllBytes(copy.toPath())));

        app.pause().resume();
        // After the import the intent's data becomes Uri.EMPTY, so a later resume finds nothing to
        // import again.
        assertEquals(Uri.EMPTY, app.get().getIntent().getData());
        assertEquals(1, calls.stream().filter(c -> c.startsWith("tpsOpenFromUrl")).count());

        app.pause();
        // A file URL from a new intent is passed through unchanged on the next resume, with no
        // copy.
        app.newIntent(launchIntent().setData(Uri.parse("file:///sdcard/next.gpx")));
        app.resume();
        assertTrue(calls.contains("tpsOpenFromUrl(file:///sdcard/next.gpx)"));
    }

    @Test
    public void backGoesToQtAsEscapeAndKeepsActivity() {
        MainActivity app = launch();
        app.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        app.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        app.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        app.onBackPressed();

        // Back goes to Qt as 111, KEYCODE_ESCAPE, on both key down and key up; other keys such as
        // A keep their own code, 29.
        assertEquals(Arrays.asList("onKeyDown 111", "onKeyUp 111", "onKeyDown 29"), logs("QtActivity"));
        // onBackPressed neither logs nor finishes the activity.
        assertFalse(app.isFinishing());
    }

    @Test
    public void uncaughtExceptionIsTracedThenPassedOn() throws Exception {
        AtomicReference<Throwable> previous = new AtomicReference<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // Set before launch, this recording handler becomes the one MagnetExceptionHandler passes
        // exceptions on to; the finally restores the JVM's own.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> previous.set(e));
        try {
            launch();
            Thread thread = new Thread(() -> {
                throw new IllegalStateException("outer", new RuntimeException("inner", new Error("deeper")));
            });
            thread.start();
            thread.join();
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        String trace = calls.get(0);
        assertTrue(trace.startsWith("tpsTraceAlways(java.lang.IllegalStateException: outer"));
        // The trace holds the exception and its first cause after a divider line, but not the
        // cause's cause.
        assertTrue(trace.contains("--------- Cause ---------\r\njava.lang.RuntimeException: inner"));
        assertFalse(trace.contains("deeper"));
        assertEquals("outer", previous.get().getMessage());
    }

    @Test
    public void batteryAndMediaBroadcastsInformNative() {
        launch();
        // Level 3 of scale 4 is reported as 75 percent.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 3).putExtra(BatteryManager.EXTRA_SCALE, 4));
        // Robolectric registers manifest receivers by their actions alone, so the data is left out.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED));
        // Both broadcasts are delivered on the main looper, so it must idle before the check;
        // setupTpsJni was never called here, yet both still reach native code.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Arrays.asList("tpsBatteryInfo(75)", "tpsInform(MEDIA_CHANGED, android.intent.action.MEDIA_MOUNTED, null)"), calls);
    }

    @Test
    public void wakeLockIsHeldOnceAndReleased() {
        MainActivity app = launch();
        app.acquireWakeLock();
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        // A second acquire reuses the held lock rather than creating another.
        app.acquireWakeLock();
        assertSame(lock, ShadowPowerManager.getLatestWakeLock());
        assertTrue(app.isWakeLockAcquired() && lock.isHeld());

        app.releaseWakeLock();
        // Release clears both the app's flag and the lock itself.
        assertFalse(app.isWakeLockAcquired() || lock.isHeld());
    }

    @Test
    public void toastShowsLongAndKillEndsProcess() {
        MainActivity app = launch();
        app.showToast("Saved");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        // showToast uses the long duration.
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());

        app.killInstance();
        // killInstance kills the app's own process id.
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }
}

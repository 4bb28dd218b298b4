/*
 * Drives the app's file sharing, email, file opening, storage paths, logcat capture and camera or
 * gallery flows, and checks the intents it starts, the toasts it shows and the native callbacks it
 * makes. Helpers write sample files, read the latest toast after idling the main looper, and make
 * the package manager resolve an intent so that starting it is allowed. Failure paths follow
 * success paths in the same test, because Robolectric queues each started activity and
 * getNextStartedActivity takes them one at a time.
 */
package com.talrivex.magnet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.Toast;

import com.talrivex.magnet.stubs.MediaStoreProvider;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class FilesCameraTest extends AppTestBase {

    /**
     * Writes the text in the platform default charset, overwriting any existing file; the returned
     * File gives the path that the tests hand to the app.
     */
    private static File write(File dir, String name, String text) throws IOException {
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes());
        }
        return file;
    }

    /**
     * Toasts are shown through posted work, so the main looper must run before the latest one is
     * read.
     */
    private static String toast() {
        ShadowLooper.idleMainLooper();
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * Registers a made-up activity as able to handle the intent. Without it, the package manager
     * finds no handler and onCamera starts nothing, as the test checks first.
     */
    private static void installApp(MainActivity app, Intent intent) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.example.other";
        info.activityInfo.name = "Other";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    @Test
    public void sharedFileIsServedFromTheCacheByTheFileProvider() throws Exception {
        MainActivity app = launch();
        File report = write(app.getFilesDir(), "report.csv", "a,b\n1,2\n");
        // The file is copied into the cache folder and shared through the file provider's cache
        // root, wrapped in a chooser titled with the second argument.
        app.MagnetSendAny(report.getPath(), "Share report", "");

        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals("Share report", chooser.getStringExtra(Intent.EXTRA_TITLE));
        // The read grant sits on the chooser, so the receiving app can open the content URI.
        assertTrue((chooser.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", send.getType());
        assertEquals("report.csv", send.getStringExtra(Intent.EXTRA_SUBJECT));
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://com.talrivex.magnet.file_provider/cache/report.csv", stream.toString());
        // Reading back through the content resolver shows the cached copy holds the original
        // bytes.
        try (InputStream in = app.getContentResolver().openInputStream(stream)) {
            assertEquals("a,b\n1,2\n", new String(in.readAllBytes()));
        }

        // A missing source makes the copy fail: the app shows a toast and starts no chooser.
        app.MagnetSendAny("/no/such/report.csv", "Share report", "");
        assertEquals("Error copying file.", toast());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void emailAndOpenFileStartTheirAppsOrTellWhyNot() throws Exception {
        MainActivity app = launch();
        // The upper-case extension still maps to application/pdf when the file is opened.
        File manual = write(app.getFilesDir(), "Manual.PDF", "%PDF");
        // An empty attachment path sends the mail without EXTRA_STREAM; the address arrives as the
        // scheme-specific part of the intent's data URI.
        app.MagnetSendEmail("ops@example.com", "Log", "See log", "", "Send");
        Intent mail = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("ops@example.com", mail.getData().getSchemeSpecificPart());
        assertEquals("See log", mail.getStringExtra(Intent.EXTRA_TEXT));
        assertNull(mail.getParcelableExtra(Intent.EXTRA_STREAM));
        app.openFile(manual.getPath());
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals("application/pdf", view.getType());
        // Opening a file sets NO_HISTORY, so the viewer is left out of the back stack.
        assertTrue((view.getFlags() & Intent.FLAG_ACTIVITY_NO_HISTORY) != 0);

        // A path that does not exist is rejected with a toast.
        app.openFile("/no/such.pdf");
        assertEquals("File path is incorrect: /no/such.pdf", toast());
        // From here Robolectric refuses starts that no installed app resolves, so both mail with
        // an attachment and viewing the PDF fall back to their toasts.
        shadowOf(app.getApplication()).checkActivities(true);
        app.MagnetSendEmail("ops@example.com", "Log", "See log", manual.getPath(), "Send");
        assertEquals("There is no email client installed.", toast());
        app.openFile(manual.getPath());
        assertEquals("There is no application installed to open " + manual.getPath(), toast());
    }

    @Test
    public void storagePathsScanAndLogcat() throws Exception {
        MainActivity app = launch();
        assertTrue(app.isScopedStorageEnforcement());
        String primary = app.getExternalFilesDirs(null)[0].getPath();
        // Index 0 is the primary volume: its external files folder, cut just before /Android.
        assertEquals(primary.substring(0, primary.indexOf("/Android")), app.getStorageDirectory(0));
        // An index equal to the number of volumes is past the end and yields an empty string.
        assertEquals("", app.getStorageDirectory(app.getExternalFilesDirs(null).length));

        app.scanFile("/sdcard/Download/track.gpx", "application/gpx+xml");
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains("/sdcard/Download/track.gpx"));
        assertTrue(ShadowMediaScannerConnection.getSavedMimeTypes().contains("application/gpx+xml"));

        // The log goes under logcats in the external files folder with a twelve-digit stamp in its
        // name, and it is filled on another thread, hence the await for a non-empty file.
        File log = new File(app.saveLogcat());
        assertEquals(new File(app.getExternalFilesDir(null), "logcats").getCanonicalPath(), log.getParent());
        assertTrue(log.getName().matches("logcat_\\d{12}\\.txt"));
        await(() -> log.length() > 0);
    }

    @Test
    public void photoUriSurvivesRecreationAndResultIsReported() {
        ActivityController<MainActivity> controller = launch(launchIntent());
        controller.get().onCamera();
        // No camera app is installed yet, so nothing is started for a result.
        assertNull(shadowOf(controller.get()).getNextStartedActivityForResult());

        installApp(controller.get(), new Intent(MediaStore.ACTION_IMAGE_CAPTURE));
        controller.get().onCamera();
        Intent capture = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The output URI points at the file provider's pictures root, with an eight-digit and a
        // six-digit stamp in the file name.
        assertTrue(output.toString().matches("content://com\\.talrivex\\.magnet\\.file_provider/pictures/photo_\\d{8}_\\d{6}\\.jpg"));

        Bundle state = new Bundle();
        // The state is saved before the statics are cleared, so the rebuilt activity must get the
        // photo URI back from the Bundle.
        controller.saveInstanceState(state).pause().stop();
        resetAppStatics();
        MainActivity again = Robolectric.buildActivity(MainActivity.class, launchIntent()).create(state).start().restoreInstanceState(state).resume().get();
        // A cancelled capture reports nothing to native code.
        shadowOf(again).receiveResult(capture, Activity.RESULT_CANCELED, null);
        assertTrue(calls.isEmpty());
        shadowOf(again).receiveResult(capture, Activity.RESULT_OK, null);
        // On success, the reported path is the Pictures folder under files plus the URI's last
        // segment, so the provider URI was mapped back to a real file.
        File photo = new File(new File(again.getFilesDir(), "Pictures"), output.getLastPathSegment());
        assertEquals("tpsImageCaptured(" + photo.getPath() + ")", calls.get(0));
    }

    @Test
    public void pickedImageIsReportedByItsMediaStorePath() {
        MainActivity app = launch();
        // Registers the stub provider under the media store authority, so both the insert and the
        // app's later lookup of the picked row reach it.
        Robolectric.buildContentProvider(MediaStoreProvider.class).create(MediaStore.AUTHORITY);
        ContentValues image = new ContentValues();
        image.put(MediaStore.Images.Media.DATA, "/sdcard/DCIM/site.jpg");
        Uri picked = app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, image);

        app.selectImageFromGallery();
        Intent pick = shadowOf(app).getNextStartedActivityForResult().intent;
        // The pick targets external images; the returned URI is resolved to the row's DATA column,
        // which is what native code receives.
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.getData());
        shadowOf(app).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals("tpsImageCaptured(/sdcard/DCIM/site.jpg)", calls.get(0));
    }
}

/*
 * Tests the app's document-picker and folder-browsing helpers against a storage documents provider
 * stub installed for the launched activity. Each test gets a fresh activity and a Tracks folder on
 * disk that backs the tree uri "primary:Tracks", so files written there show up as documents of
 * that tree. The tests cover picker requests and the results they report, copying to file, tree
 * and unusable targets, listing and filtering a picked folder, and the default answers for uris
 * that are not content uris.
 */
package com.talrivex.magnet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.DocumentsContract;

import com.talrivex.magnet.stubs.StorageDocumentsProvider;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

public class PickerDocumentsTest extends AppTestBase {

    /**
     * Document ids under this tree are "primary:" followed by the path from the storage root,
     * which is how document() builds them.
     */
    private final Uri tree = DocumentsContract.buildTreeDocumentUri(StorageDocumentsProvider.AUTHORITY, "primary:Tracks");
    private MainActivity app;
    private File tracks;

    @Before
    public void startWithStorageProvider() {
        app = launch();
        // Tracks is not created here; each test makes it with mkdirs or write when it needs it.
        tracks = new File(StorageDocumentsProvider.install(app), "Tracks");
    }

    private File write(File file, String text) throws IOException {
        // Creates any missing parent folders so nested paths such as Old/day0.gpx can be written;
        // the text is encoded with the platform default charset.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes());
        }
        return file;
    }

    /**
     * For example, "Tracks/Old" gives the document id "primary:Tracks/Old" inside the tree of
     * "primary:Tracks".
     */
    private String document(String path) {
        return DocumentsContract.buildDocumentUriUsingTree(tree, "primary:" + path).toString();
    }

    @Test
    public void pickersReportTheChosenUriOnceAndKeepTheGrant() {
        FileDialogHelper helper = new FileDialogHelper(app);
        assertTrue(helper.openSelectDirectory());
        // A second request while the first picker is still pending is refused, so only one picker
        // can be open at a time.
        assertFalse(helper.openSelectDirectory());
        ShadowActivity.IntentForResult request = shadowOf(app).getNextStartedActivityForResult();
        assertEquals(FileDialogHelper.DIR_ACCESS_REQUEST_CODE, request.requestCode);
        // The started intent carries the actual picker as its EXTRA_INTENT, the way a chooser
        // does.
        Intent picker = request.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
        assertTrue((picker.getFlags() & Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION) != 0);
        // The result echoes the picker's flags, which lets the helper take a persistable grant;
        // the next two lines check that it kept write access.
        shadowOf(app).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(tree).addFlags(picker.getFlags()));
        assertEquals(tree, app.getContentResolver().getPersistedUriPermissions().get(0).getUri());
        assertTrue(app.getContentResolver().getPersistedUriPermissions().get(0).isWritePermission());
        // Once the result has been handled, the pending state is cleared and a new picker may
        // open.
        assertTrue(helper.openSelectDirectory());

        assertTrue(helper.openSelectFile());
        request = shadowOf(app).getNextStartedActivityForResult();
        assertEquals(FileDialogHelper.FILE_ACCESS_REQUEST_CODE, request.requestCode);
        assertEquals("*/*", ((Intent) request.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        // A cancelled result with no data is still reported once.
        shadowOf(app).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        // There is one report per picker, in order: true with the tree uri on success, and false
        // with an empty uri on cancel.
        assertEquals(Arrays.asList("fileDialogResult(true, " + tree + ")", "fileDialogResult(false, )"), calls);
    }

    @Test
    public void copyIntoPickedFileAndContentFolders() throws Exception {
        File source = write(new File(app.getFilesDir(), "run.gpx"), "<gpx/>");
        FileDialogHelper helper = new FileDialogHelper(app);
        tracks.mkdirs();

        assertTrue(helper.copyFile(Uri.fromFile(source).toString(), Uri.fromFile(app.getCacheDir()).toString(), "a.gpx", "application/gpx+xml"));
        assertEquals("<gpx/>", new String(Files.readAllBytes(new File(app.getCacheDir(), "a.gpx").toPath())));
        // The existing file is longer than the source, so the next check shows that copying
        // truncates the old content instead of only overwriting its start.
        write(new File(app.getCacheDir(), "same.gpx"), "<gpx>an older and much longer track</gpx>");
        assertTrue(helper.copyFile(Uri.fromFile(source).toString(), Uri.fromFile(app.getCacheDir()).toString(), "same.gpx", "application/gpx+xml"));
        assertEquals("<gpx/>", new String(Files.readAllBytes(new File(app.getCacheDir(), "same.gpx").toPath())));
        // With a tree target, the copy is created as document b.gpx inside Tracks and can be read
        // straight from disk.
        assertTrue(helper.copyFile(Uri.fromFile(source).toString(), tree.toString(), "b.gpx", "application/gpx+xml"));
        assertEquals("<gpx/>", new String(Files.readAllBytes(new File(tracks, "b.gpx").toPath())));

        // An unsupported scheme, a bare path without a scheme and a tree whose folder does not
        // exist each make copyFile return false.
        assertFalse(helper.copyFile(Uri.fromFile(source).toString(), "ftp://storage/up", "c.gpx", "application/gpx+xml"));
        assertFalse(helper.copyFile(Uri.fromFile(source).toString(), tracks.getPath(), "c.gpx", "application/gpx+xml"));
        Uri missing = DocumentsContract.buildTreeDocumentUri(StorageDocumentsProvider.AUTHORITY, "primary:Gone");
        assertFalse(helper.copyFile(Uri.fromFile(source).toString(), missing.toString(), "d.gpx", "application/gpx+xml"));
    }

    @Test
    public void browsePickedFolder() throws Exception {
        // The upper-case name tests case-insensitive matching, notes.txt is a file no gpx pattern
        // matches, and Old is a folder holding a nested gpx.
        write(new File(tracks, "Day1.GPX"), "12345");
        write(new File(tracks, "notes.txt"), "n");
        write(new File(tracks, "Old/day0.gpx"), "0");
        // Only a read grant is taken here, yet browsing and createDirectory below still succeed.
        app.getContentResolver().takePersistableUriPermission(tree, Intent.FLAG_GRANT_READ_URI_PERMISSION);

        DocumentFileHelper folder = new DocumentFileHelper(app, tree.toString());
        assertTrue(folder.exists() && folder.isDirectory());
        assertEquals("Tracks", folder.fileName());
        assertEquals("primary:Tracks", folder.displayPath());
        assertTrue(folder.contains("day1.gpx"));
        // contains ignores case but compares whole names, so day1 without its extension is not
        // found.
        assertFalse(folder.contains("day1"));
        DocumentFileHelper day1 = folder.getChildrenDocument()[0];
        assertEquals(Arrays.asList("Day1.GPX", 5L, true), Arrays.asList(day1.fileName(), day1.size(), day1.isFile()));
        assertEquals(new File(tracks, "Day1.GPX").lastModified(), day1.lastModified());
        // The pattern must match the whole name, ignoring case, and the folder Old is listed as
        // well even though its name does not match.
        assertArrayEquals(new String[]{document("Tracks/Day1.GPX"), document("Tracks/Old")}, folder.getFiles(".*\\.gpx"));
        // The bare pattern gpx matches no complete file name, so only the folder remains.
        assertArrayEquals(new String[]{document("Tracks/Old")}, folder.getFiles("gpx"));
        assertEquals(3, folder.getFiles().length);

        // The parent is the document one segment up: Tracks/Day1.GPX gives Tracks, and
        // Tracks/Old/day0.gpx gives Tracks/Old.
        assertEquals(document("Tracks"), new DocumentFileHelper(app, document("Tracks/Day1.GPX")).parent());
        assertEquals(document("Tracks/Old"), new DocumentFileHelper(app, document("Tracks/Old/day0.gpx")).parent());
        // The picked tree itself reports no parent, which comes back as an empty string.
        assertEquals("", folder.parent());
        assertTrue(folder.createDirectory("New") && new File(tracks, "New").isDirectory());
    }

    @Test
    public void nonContentUrisGiveDefaults() {
        for (String uri : new String[]{Uri.fromFile(tracks).toString(), tracks.getPath(), ""}) {
            DocumentFileHelper none = new DocumentFileHelper(app, uri);
            assertEquals(Arrays.asList(false, false, "", 0L, 0L), Arrays.asList(none.exists(), none.isDirectory(), none.fileName(), none.size(), none.lastModified()));
            assertEquals(0, none.getFiles().length + none.getFiles(".*").length + none.getChildrenDocument().length);
            assertEquals("", none.parent());
        }
    }
}

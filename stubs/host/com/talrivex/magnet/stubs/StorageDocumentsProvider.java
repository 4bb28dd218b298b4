/*
 * Registers itself under Robolectric with the shadow package manager as a documents provider over
 * the external storage folder. Query, createDocument through call, openFile and getType each map a
 * document id to a file by dropping everything up to the first colon.
 */
package com.talrivex.magnet.stubs;

import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URLConnection;
import java.util.Arrays;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the device's storage documents provider: a plain ContentProvider over the shared
 * storage folder of this run. Document ids are "primary:" followed by the path below that folder.
 * It answers document and children queries, "android:createDocument" through call, and openFile.
 */
public class StorageDocumentsProvider extends ContentProvider {

    public static final String AUTHORITY = "com.android.externalstorage.documents";

    /** The host's part: registers the provider as a documents provider; returns its folder. */
    public static File install(Context context) {
        ProviderInfo info = new ProviderInfo();
        info.authority = AUTHORITY;
        info.packageName = "com.android.externalstorage";
        info.name = StorageDocumentsProvider.class.getName();
        info.exported = true;
        Robolectric.buildContentProvider(StorageDocumentsProvider.class).create(info);
        shadowOf(context.getPackageManager()).addOrUpdateProvider(info);
        shadowOf(context.getPackageManager()).addIntentFilterForProvider(
                new ComponentName(info.packageName, info.name), new IntentFilter(DocumentsContract.PROVIDER_INTERFACE));
        return Environment.getExternalStorageDirectory();
    }

    private static File file(String documentId) {
        return new File(Environment.getExternalStorageDirectory(), documentId.substring(documentId.indexOf(':') + 1));
    }

    private static String id(File file) {
        return "primary:" + file.getPath().substring(Environment.getExternalStorageDirectory().getPath().length() + 1);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(projection);
        File document = file(DocumentsContract.getDocumentId(uri));
        File[] rows = uri.getPath().endsWith("/children") ? document.listFiles() : new File[]{document};
        // A missing document gives an empty cursor in this stub, unlike the platform's storage
        // provider, which throws FileNotFoundException.
        if (rows == null || !document.exists()) return cursor;
        Arrays.sort(rows);
        for (File row : rows) {
            Object[] values = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                switch (projection[i]) {
                    case Document.COLUMN_DOCUMENT_ID: values[i] = id(row); break;
                    case Document.COLUMN_DISPLAY_NAME: values[i] = row.getName(); break;
                    case Document.COLUMN_MIME_TYPE: values[i] = getType(row); break;
                    case Document.COLUMN_SIZE: values[i] = row.length(); break;
                    case Document.COLUMN_LAST_MODIFIED: values[i] = row.lastModified(); break;
                    default: values[i] = null;
                }
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    private static String getType(File file) {
        if (file.isDirectory()) return Document.MIME_TYPE_DIR;
        String type = URLConnection.guessContentTypeFromName(file.getName());
        return type != null ? type : "application/octet-stream";
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        if (!"android:createDocument".equals(method)) return super.call(method, arg, extras);
        Uri parent = extras.getParcelable(DocumentsContract.EXTRA_URI);
        File created = new File(file(DocumentsContract.getDocumentId(parent)), extras.getString(Document.COLUMN_DISPLAY_NAME));
        try {
            boolean made = Document.MIME_TYPE_DIR.equals(extras.getString(Document.COLUMN_MIME_TYPE))
                    ? created.mkdir() : created.createNewFile();
            // A name that already exists fails in this stub, while the platform's storage provider
            // picks a unique name instead.
            if (!made) throw new IOException("exists");
        } catch (IOException e) {
            throw new IllegalStateException("Failed to create " + created, e);
        }
        Bundle out = new Bundle();
        out.putParcelable(DocumentsContract.EXTRA_URI, DocumentsContract.buildDocumentUriUsingTree(parent, id(created)));
        return out;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(file(DocumentsContract.getDocumentId(uri)), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String getType(Uri uri) {
        return getType(file(DocumentsContract.getDocumentId(uri)));
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}

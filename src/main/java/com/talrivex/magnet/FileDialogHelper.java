package com.talrivex.magnet;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.util.Log;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileDialogHelper implements ActivityResultListener {
    public FileDialogHelper(Context ctx) {
        m_context = ctx;
    }

    /**
     * m_context must be the MainActivity; the boolean is whatever its startActivityForResult
     * returns.
     */
    public boolean openSelectDirectory() {
        final Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        // The persistable flag is requested so onActivityResult can take a grant that lasts across
        // app restarts.
        intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
        return ((MainActivity) m_context).startActivityForResult(intent, DIR_ACCESS_REQUEST_CODE, this);
    }

    public boolean openSelectFile() {
        final Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
        return ((MainActivity) m_context).startActivityForResult(intent, FILE_ACCESS_REQUEST_CODE, this);
    }

    /**
     * A tree URI gives a tree-backed DocumentFile, so createFile can add children to it; a single
     * document URI gives a DocumentFile that cannot hold children.
     */
    private DocumentFile getDocumentByUri(Uri uri) {
        if (!uri.getScheme().equals("content")) {
            return null;
        }

        if (DocumentsContract.isTreeUri(uri)) {
            return DocumentFile.fromTreeUri(m_context, uri);
        } else if (DocumentsContract.isDocumentUri(m_context, uri)) {
            return DocumentFile.fromSingleUri(m_context, uri);
        }
        return null;
    }

    /**
     * For file URIs it creates the file with java.io. If the file already exists, createNewFile
     * returns false without throwing, so the existing file's URI is still returned. For content
     * URIs the provider creates the document and may change the name. Returns null on IOException
     * or any other scheme.
     */
    private Uri createFile(Uri destPath, String filename, String mimeType) {
        String scheme = destPath.getScheme();
        if ("file".equals(scheme)) {
            File destDir = new File(destPath.getPath());
            File destFile = new File(destDir, filename);
            try {
                destFile.createNewFile();
                return Uri.fromFile(destFile);
            } catch (IOException e) {
                Log.d(LogTag, e.getMessage());
            }
        } else if ("content".equals(scheme)) {
            DocumentFile df = getDocumentByUri(destPath);
            if (df == null) {
                return null;
            }
            df = df.createFile(mimeType, filename);
            return df == null ? null : df.getUri();
        }
        return null;
    }

    /**
     * The fourth argument is passed to createFile as its mimeType. The copy uses 1 KiB chunks, and
     * mode "wt" truncates the destination before writing.
     */
    public boolean copyFile(String srcPathString, String destPathString, String fileName, String fileExtension) {
        Uri srcPath = Uri.parse(srcPathString);
        Uri destPath = Uri.parse(destPathString);
        destPath = createFile(destPath, fileName, fileExtension);
        if (destPath == null) {
            return false;
        }
        Uri copyResultUri = null;
        try (InputStream is = ((Activity) m_context).getContentResolver().openInputStream(srcPath);
             OutputStream os = ((Activity) m_context).getContentResolver().openOutputStream(destPath, "wt")) {
            byte[] buf = new byte[1024];
            int bytesRead;
            while ((bytesRead = is.read(buf)) != -1)
                os.write(buf, 0, bytesRead);
            os.flush();
            copyResultUri = destPath;
        } catch (FileNotFoundException e) {
            Log.d(LogTag, e.getMessage());
        } catch (Exception e) {
            Log.d(LogTag, e.getMessage());
        }
        // Success only when the whole loop and flush finished; a destination created earlier is
        // left in place if the copy throws.
        return copyResultUri != null;
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {

        // Covers a cancelled picker as well as a result with no intent.
        if (resultData == null || resultCode != Activity.RESULT_OK) {
            fileDialogResult(false, "");
            return;
        }
        Uri uri = resultData.getData();
        if (uri == null) {
            fileDialogResult(false, "");
            return;
        }
        String strUri = uri.toString();
        if (strUri == null) {
            fileDialogResult(false, "");
            return;
        }
        ((Activity) m_context).getContentResolver().takePersistableUriPermission(uri,
                resultData.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
        // The grant is persisted before native code is told, keeping only the read and write bits,
        // which are the ones takePersistableUriPermission accepts.
        fileDialogResult(resultCode == Activity.RESULT_OK, strUri);
    }

    /**
     * Both pickers report here, and the request code is not passed, so this callback alone does
     * not tell a directory pick from a file pick.
     */
    public native void fileDialogResult(boolean ok, String strUri);

    private final static String LogTag = "MCT-File";

    private final Context m_context;

    /**
     * Request codes sent to MainActivity along with each picker intent.
     */
    public static final int DIR_ACCESS_REQUEST_CODE = 103;
    public static final int FILE_ACCESS_REQUEST_CODE = 104;
}

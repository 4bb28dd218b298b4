/*
 * Wraps a Storage Access Framework content URI in a DocumentFile and caches a snapshot of its
 * metadata: existence, kind, display name, size and modification time. The public constructor
 * resolves the URI and then reads that metadata with one provider query through init. The private
 * constructor takes values already read from a child-listing cursor, so getChildrenDocument needs
 * only one query for all children. Listing, filtering, contains and createDirectory work on the
 * wrapped DocumentFile or on child queries built from its tree URI. parent() walks each persisted
 * tree grant recursively until it finds the directory that lists this document.
 */
package com.talrivex.magnet;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.UriPermission;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.util.Log;

import androidx.documentfile.provider.DocumentFile;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class DocumentFileHelper {
	/**
	 * If the URI does not resolve to a DocumentFile, init is skipped and every cached field keeps
	 * its default: exists false, empty name, zero size and time.
	 */
	public DocumentFileHelper(Context ctx, String strUri) {
		m_context = ctx;
		m_file = getDocumentByPath(ctx, strUri);
		if (m_file != null) {
			init(ctx, strUri);
		}
	}

	/**
	 * Trusts the caller's metadata and makes no provider query; used for each child row so a
	 * listing of N children costs one query, not N + 1.
	 */
	private DocumentFileHelper(
			Context ctx,
			String strUri,
			boolean exists,
			boolean isFile,
			boolean isDirectory,
			String displayName,
			long size,
			long lastModified) {
		m_context = ctx;
		m_file = getDocumentByPath(ctx, strUri);
		if (m_file != null) {
			m_exists = exists;
			m_isFile = isFile;
			m_isDirectory = isDirectory;
			m_displayName = displayName;
			m_size = size;
			m_lastModified = lastModified;
		}
	}

	public boolean exists() {
		return m_exists;
	}

	public boolean isFile() {
		return m_isFile;
	}

	public boolean isDirectory() {
		return m_isDirectory;
	}

	/**
	 * Compares lowercased names, so "Data.TXT" matches a child named "data.txt". Providers that
	 * cannot list children throw UnsupportedOperationException, which is logged and gives false.
	 */
	public boolean contains(String filename) {
		if (m_file == null) {
			return false;
		}
		try {
			String lowerName = filename.toLowerCase();

			for (DocumentFile df : m_file.listFiles()) {
				if (df != null) {
					if (df.getName().toLowerCase().equals(lowerName)) {
						return true;
					}
				}
			}
		} catch (UnsupportedOperationException e) {
			Uri uri = m_file.getUri();
			Log.d(LogTag, "public boolean contains(String filename) " + e.getMessage() + " uri '" + (uri == null ? "" : uri.toString()) + "' filename '" + filename + "'");
		}
		return false;
	}

	public String fileName() {
		return m_displayName;
	}

	public long size() {
		return m_size;
	}

	public long lastModified() {
		return m_lastModified;
	}

	/**
	 * Returns the provider's document ID, which is not a filesystem path, or an empty string when
	 * nothing is wrapped.
	 */
	public String displayPath() {
		if (m_file == null) {
			return "";
		}
		Uri uri = m_file.getUri();
		if (uri == null) {
			return "";
		}
		return DocumentsContract.getDocumentId(uri);
	}

	public Uri getUri() {
		return m_file == null ? null : m_file.getUri();
	}

	/**
	 * Lists direct children with a single query on the tree's child-documents URI. The projection
	 * order (id, MIME type, name, size, modified) must match the column indexes 0 to 4 read below.
	 * On any exception it logs and returns the children collected so far. m_context must be an
	 * Activity, or the cast throws ClassCastException.
	 */
	public DocumentFileHelper[] getChildrenDocument() {
		if (m_file == null) {
			return new DocumentFileHelper[]{};
		}

		ContentResolver cr = ((Activity) m_context).getContentResolver();

		Uri uri = m_file.getUri();
		String id = DocumentsContract.getDocumentId(uri);
		Uri childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(uri, id);

		List<DocumentFileHelper> list = new ArrayList<DocumentFileHelper>();

		Cursor c = null;
		try {
			c = cr.query(childrenUri, new String[]{
					Document.COLUMN_DOCUMENT_ID,
					Document.COLUMN_MIME_TYPE,
					Document.COLUMN_DISPLAY_NAME,
					Document.COLUMN_SIZE,
					Document.COLUMN_LAST_MODIFIED},
					null, null, null);
			while (c.moveToNext()) {
				// Each child ID is rebuilt into a document URI under the same tree as this
				// directory, so the child helper resolves through that tree.
				String documentUri = DocumentsContract.buildDocumentUriUsingTree(uri, c.getString(0)).toString();
				if (documentUri != null) {
					String mimeType = c.getString(1);
					String displayName = c.getString(2);
					// Any MIME type other than the directory type counts as a file.
					boolean isDirectory = Document.MIME_TYPE_DIR.equals(mimeType);
					boolean isFile = !isDirectory;
					long size = c.getLong(3);
					long lastModified = c.getLong(4);
					list.add(new DocumentFileHelper(
							m_context,
							documentUri,
							true,
							isFile,
							isDirectory,
							displayName,
							size,
							lastModified));
				}
			}
		} catch (Exception e) {
			Log.w(LogTag, "getFiles Failed query: " + e);
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return list.toArray(new DocumentFileHelper[0]);
	}

	/**
	 * filenameReg must match the whole display name, ignoring case: ".*\\.gpx" accepts "Track.GPX"
	 * but not "track.gpx.bak". An invalid pattern throws from Pattern.compile before any query
	 * runs.
	 */
	public String[] getFiles(String filenameReg) {
		if (m_file == null) {
			return new String[]{};
		}
		Pattern pattern = Pattern.compile(filenameReg, Pattern.CASE_INSENSITIVE);

		ContentResolver cr = ((Activity) m_context).getContentResolver();

		Uri uri = m_file.getUri();
		String id = DocumentsContract.getDocumentId(uri);
		Uri childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(uri, id);

		List<String> list = new ArrayList<String>();

		Cursor c = null;
		try {
			c = cr.query(childrenUri, new String[]{
					Document.COLUMN_DOCUMENT_ID,
					Document.COLUMN_MIME_TYPE,
					Document.COLUMN_DISPLAY_NAME},
					null, null, null);
			while (c.moveToNext()) {
				String childId = c.getString(0);
				String mimeType = c.getString(1);
				String displayName = c.getString(2);
				// Directories are kept whatever the pattern, so the result mixes matching files
				// with every subdirectory.
				if (Document.MIME_TYPE_DIR.equals(mimeType) || pattern.matcher(displayName).matches()) {
					String documentUri = DocumentsContract.buildDocumentUriUsingTree(uri, childId).toString();
					if (documentUri != null) {
						list.add(documentUri);
					}
				}
			}
		} catch (Exception e) {
			Log.w(LogTag, "getFiles Failed query: " + e);
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return list.toArray(new String[0]);
	}

	/**
	 * Unfiltered listing through DocumentFile.listFiles; children whose URI is null are skipped.
	 */
	public String[] getFiles() {
		if (m_file == null) {
			return new String[]{};
		}

		DocumentFile[] files = m_file.listFiles();

		List<String> list = new ArrayList<String>(files.length);

		for (DocumentFile f : files) {
			Uri uri = f.getUri();
			if (uri == null) {
				continue;
			}

			String fileUri = uri.toString();
			if (fileUri != null) {
				list.add(fileUri);
			}
		}
		return list.toArray(new String[0]);
	}

	/**
	 * Tries each persisted permission except the one equal to this document's URI, and returns the
	 * URI of the first directory that getParentFromTree finds. Returns an empty string when no
	 * grant contains this document.
	 */
	public String parent() {
		if (m_file == null) {
			return "";
		}
		Uri locationUri = m_file.getUri();
		if (locationUri == null) {
			return "";
		}

		ContentResolver cr = ((Activity) m_context).getContentResolver();

		List<UriPermission> permissions = cr.getPersistedUriPermissions();
		for (UriPermission permission : permissions) {
			Uri uri = permission.getUri();
			if (uri.equals(locationUri)) {
				continue;
			}
			DocumentFileHelper file = new DocumentFileHelper(m_context, uri.toString());
			file = getParentFromTree(file);
			if (file != null) {
				Uri parentUri = file.getUri();
				if (parentUri != null) {
					return parentUri.toString();
				}
			}
		}
		return "";
	}

	/**
	 * Depth-first search under the given tree for the directory whose listing contains this
	 * helper's URI, returning that directory. Each directory visited costs one child query, so
	 * deep trees mean many queries.
	 */
	private DocumentFileHelper getParentFromTree(DocumentFileHelper file) {
		if (file == null) {
			return null;
		}
		Uri dirUri = file.getUri();
		Uri targetUri = getUri();
		if (dirUri == null || targetUri == null) {
			return null;
		}
		String strDirUri = dirUri.toString();
		String strTargetUri = targetUri.toString();
		if (strDirUri.isEmpty() || strTargetUri.isEmpty()) {
			return null;
		}

		// Skips any tree whose URI text does not occur inside the target's URI text, so only
		// candidate ancestors are listed.
		if (!strTargetUri.contains(strDirUri)) {
			return null;
		}

		DocumentFileHelper[] files = new DocumentFileHelper(m_context, strDirUri).getChildrenDocument();
		for (DocumentFileHelper f : files) {
			Uri uri = f.getUri();
			if (uri == null) {
				continue;
			}
			if (uri.equals(targetUri)) {
				return file;
			}
			if (f.isDirectory()) {
				DocumentFileHelper parent = getParentFromTree(f);
				if (parent != null) {
					return parent;
				}
			}
		}
		return null;
	}

	/**
	 * Accepts only content-scheme URIs. A tree URI gives a tree-backed DocumentFile that can list
	 * and create children, and a plain document URI gives a single DocumentFile. Anything else,
	 * and an empty string, gives null.
	 */
	private static DocumentFile getDocumentByPath(Context ctx, String strUri) {
		if (strUri.isEmpty()) {
			return null;
		}
		Uri uri = Uri.parse(strUri);
		if (uri == null) {
			return null;
		}

		if (!"content".equals(uri.getScheme())) {
			return null;
		}

		if (DocumentsContract.isTreeUri(uri)) {
			return DocumentFile.fromTreeUri(ctx, uri);
		} else if (DocumentsContract.isDocumentUri(ctx, uri)) {
			return DocumentFile.fromSingleUri(ctx, uri);
		}
		return null;
	}


	/**
	 * For a tree URI, it uses the tree's root ID by default, or the embedded document ID when the
	 * URI also names a document inside the tree. It then turns that ID into a document URI,
	 * because metadata is queried per document, not per tree.
	 */
	private void init(Context ctx, String strUri) {
		ContentResolver cr = ctx.getContentResolver();
		Uri documentUri = Uri.parse(strUri);
		if (DocumentsContract.isTreeUri(documentUri)) {
			String documentId = DocumentsContract.getTreeDocumentId(documentUri);
			if (DocumentsContract.isDocumentUri(ctx, documentUri)) {
				documentId = DocumentsContract.getDocumentId(documentUri);
			}
			if (documentId == null) {
				Log.w(LogTag, "Could not get document ID from Uri: " + strUri);
				return;
			}
			documentUri = DocumentsContract.buildDocumentUriUsingTree(documentUri, documentId);
			if (documentUri == null) {
				Log.w(LogTag, "Failed to build documentUri from a tree: " + strUri);
				return;
			}
		}
		Cursor c = null;
		try {
			c = cr.query(documentUri, new String[]{
					Document.COLUMN_DOCUMENT_ID,
					Document.COLUMN_MIME_TYPE,
					Document.COLUMN_DISPLAY_NAME,
					Document.COLUMN_SIZE,
					Document.COLUMN_LAST_MODIFIED},
					null, null, null);
			// Fields are filled only when a row exists and its ID is not null; otherwise m_exists
			// stays false.
			if (c.moveToFirst() && !c.isNull(0)) {
				String mimeType = c.getString(1);
				m_displayName = c.getString(2);
				m_isDirectory = Document.MIME_TYPE_DIR.equals(mimeType);
				m_isFile = !m_isDirectory;
				m_size = c.getLong(3);
				m_lastModified = c.getLong(4);
				m_exists = true;
			}
		} catch (Exception e) {
			Log.w(LogTag, "init Failed query: " + e);
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}

	/**
	 * Returns false when nothing is wrapped, when the provider returns no new directory, or when
	 * it does not support creation.
	 */
	public boolean createDirectory(String displayName) {
		if (m_file == null) {
			return false;
		}
		try {
			return m_file.createDirectory(displayName) != null;
		} catch (UnsupportedOperationException e) {
			Uri uri = m_file.getUri();
			Log.w(LogTag, "public boolean createDirectory(String displayName) " + e.getMessage() + " uri '" + (uri == null ? "" : uri.toString()) + "' displayName '" + displayName + "'");
			return false;
		}
	}

	private final static String LogTag = "MCT-DocumentFileHelper";
	private final DocumentFile m_file;
	private final Context m_context;
	/**
	 * These public fields hold the values read at construction and are never refreshed afterwards.
	 */
	public boolean m_exists = false;
	public boolean m_isFile = false;
	public boolean m_isDirectory = false;
	public String m_displayName = "";
	public long m_size = 0;
	public long m_lastModified = 0;
}

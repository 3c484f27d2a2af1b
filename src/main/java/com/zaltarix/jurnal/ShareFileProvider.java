/*
 * Exposes files in the app's cache directory through content URIs, using only the URI's last path
 * segment as the file name. resolve does all validation and existence checks, and both openFile
 * and query go through it. A URI that fails there yields FileNotFoundException from openFile and a
 * null cursor from query. getType chooses by extension, insert throws, and delete and update
 * change nothing.
 */
package com.zaltarix.jurnal;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/** Menyajikan file dari cache privat aplikasi; nama di luar folder cache ditolak. */
public class ShareFileProvider extends ContentProvider {
    /**
     * Example: a URI ending in report.csv maps to report.csv inside getCacheDir(). A segment
     * containing a slash or two dots is refused before the file system is touched.
     */
    private File resolve(Uri uri) throws FileNotFoundException {
        if (getContext() == null) throw new FileNotFoundException("Context unavailable");
        String name = uri.getLastPathSegment();
        if (name == null || name.contains("/") || name.contains("..")) throw new FileNotFoundException("Invalid path");
        File cacheRoot = getContext().getCacheDir();
        File file = new File(cacheRoot, name);
        try {
            // Canonical paths resolve links and dot segments. The appended separator makes a
            // sibling directory whose name merely starts with the cache path fail the prefix
            // check.
            if (!file.getCanonicalPath().startsWith(cacheRoot.getCanonicalPath() + File.separator)) throw new FileNotFoundException("Path denied");
        } catch (IOException e) { throw new FileNotFoundException(e.getMessage()); }
        if (!file.exists()) throw new FileNotFoundException("File not found");
        return file;
    }

    @Override public boolean onCreate() { return true; }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(resolve(uri), ParcelFileDescriptor.parseMode(mode));
    }

    /**
     * Ignores projection, selection and sort order, and always returns one row with the display
     * name and the size in bytes.
     */
    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        try {
            File file = resolve(uri);
            MatrixCursor cursor = new MatrixCursor(new String[]{
                android.provider.OpenableColumns.DISPLAY_NAME, android.provider.OpenableColumns.SIZE});
            cursor.addRow(new Object[]{file.getName(), file.length()});
            return cursor;
        } catch (FileNotFoundException e) { return null; }
    }

    @Override public String getType(Uri uri) {
        String name = uri.getLastPathSegment();
        // Only a name ending in .csv gives text/csv; any other name, or none, gives image/jpeg.
        return name != null && name.endsWith(".csv") ? "text/csv" : "image/jpeg";
    }

    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }
    @Override public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }
}

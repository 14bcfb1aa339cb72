/*
 * Plays the file provider of another app for the code under test: serve registers the provider
 * under AUTHORITY and returns a content: URI whose path is the file's absolute path. query answers
 * with the file's display name and size, openFile opens the file read-only, and the insert, update
 * and delete methods change nothing.
 */
package ru.melredor.shadowlantern;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Path;

/** Plays another app's file provider: a local file as a content: URI with its display name. */
public final class LocalFiles extends ContentProvider {
    /**
     * serve registers the provider under this authority and builds URIs with it.
     */
    static final String AUTHORITY = "lantern.localfiles";

    /** The content: URI under which the file is served in this test (each test has its own providers). */
    static Uri serve(Path file) {
        // Registered again on each call, since each test has providers of its own.
        Robolectric.setupContentProvider(LocalFiles.class, AUTHORITY);
        return new Uri.Builder().scheme("content").authority(AUTHORITY)
                .path(file.toAbsolutePath().toString()).build();
    }

    @Override public boolean onCreate() { return true; }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] arguments, String order) {
        // The URI's path is the file's absolute path, so the display name is its last segment;
        // File.length gives 0 for a missing file.
        File file = new File(uri.getPath());
        // The projection, selection and order are ignored: every query returns these two columns
        // in one row.
        MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
        cursor.addRow(new Object[] {file.getName(), file.length()});
        return cursor;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Opens the file read-only whatever mode is asked for; a missing file ends in
        // FileNotFoundException.
        return ParcelFileDescriptor.open(new File(uri.getPath()), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    /**
     * No MIME type is reported, so any type must come from the intent that carries the URI.
     */
    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] arguments) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] arguments) { return 0; }
}

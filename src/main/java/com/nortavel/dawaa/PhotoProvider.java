/*
 * Read-only content provider that maps a URI to a file in one of two cache subfolders, cap or
 * share, and serves it by file descriptor. query reports name and size, getType guesses from the
 * extension, and insert, delete and update change nothing.
 */
package com.nortavel.dawaa;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * يخدم ملفات الكاش من مجلدي cap و share.
 * المسار الخام مايطلعش بره — الوصول من خلال الـ authority ده بس.
 */
public class PhotoProvider extends ContentProvider {

    static final String AUTH = "com.nortavel.dawaa.photos";

    private File file(Uri uri) {
        // The first segment picks the folder; an empty path or any value other than cap or share
        // falls back to cap.
        String top = uri.getPathSegments().isEmpty() ? "cap" : uri.getPathSegments().get(0);
        if (!top.equals("cap") && !top.equals("share")) top = "cap";
        File base = new File(getContext().getCacheDir(), top);
        // Middle segments are ignored and the last one is cut to its final name component; for
        // example .../share/x/a.jpg resolves to cache/share/a.jpg.
        return new File(base, new File(uri.getLastPathSegment()).getName());
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
    }

    @Override public String getType(Uri u) {
        // Any name that is not .pdf or .png, including a missing one, is reported as JPEG.
        String s = u.getLastPathSegment() == null ? "" : u.getLastPathSegment();
        if (s.endsWith(".pdf")) return "application/pdf";
        return s.endsWith(".png") ? "image/png" : "image/jpeg";
    }
    @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
        // One row with the display name and size columns; projection and selection are ignored,
        // and a missing file reports size 0.
        MatrixCursor c = new MatrixCursor(new String[]{ "_display_name", "_size" });
        File f = file(u);
        c.addRow(new Object[]{ f.getName(), f.length() });
        return c;
    }
    @Override public Uri insert(Uri u, ContentValues v) { return null; }
    @Override public int delete(Uri u, String s, String[] a) { return 0; }
    @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    @Override public boolean onCreate() { return true; }
}

package com.selrelio.ibmscan;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Serves the app's own files (files dir / external files dir) via content://
 * URIs for sharing. insert/update/delete do nothing.
 */
public class ShareProvider extends ContentProvider {

    public static final String AUTH = "com.selrelio.ibmscan.files";

    public static Uri uriFor(File f) {
        return Uri.parse("content://" + AUTH + f.getAbsolutePath());
    }

    /** Resolves a content:// Uri back to a File, refusing anything that
     * isn't inside the files dir or the external files dir AFTER
     * canonicalizing — a crafted path like /files/../../etc/hosts canonicalizes
     * to /etc/hosts and is rejected here instead of escaping. */
    private File safe(Uri uri) {
        String path = uri.getPath();
        if (path == null) return null;
        try {
            File f = new File(path);
            String filesDir = getContext().getFilesDir().getCanonicalPath();
            String extDir = getContext().getExternalFilesDir(null) != null
                    ? getContext().getExternalFilesDir(null).getCanonicalPath() : filesDir;
            String canon = f.getCanonicalPath();
            // The separator keeps a sibling such as files2/ from passing as inside files/.
            if (canon.startsWith(filesDir + File.separator) || canon.startsWith(extDir + File.separator))
                return new File(canon);
        } catch (Exception ignored) { }
        return null;
    }

    @Override public boolean onCreate() { return true; }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File f = safe(uri);
        if (f == null) throw new FileNotFoundException(String.valueOf(uri));
        // a write-mode request opens the file write-only, creating or truncating it
        int flags = (mode != null && mode.contains("w"))
                ? ParcelFileDescriptor.MODE_WRITE_ONLY | ParcelFileDescriptor.MODE_CREATE
                        | ParcelFileDescriptor.MODE_TRUNCATE
                : ParcelFileDescriptor.MODE_READ_ONLY;
        if (flags == ParcelFileDescriptor.MODE_READ_ONLY && !f.exists())
            throw new FileNotFoundException(String.valueOf(uri));
        return ParcelFileDescriptor.open(f, flags);
    }

    @Override public Cursor query(Uri uri, String[] projection, String sel, String[] selA, String sort) {
        File f = safe(uri);
        if (f == null) return null;
        if (projection == null) projection = new String[]{ OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE };
        MatrixCursor mc = new MatrixCursor(projection, 1);
        Object[] row = new Object[projection.length];
        for (int i = 0; i < projection.length; i++) {
            if (OpenableColumns.DISPLAY_NAME.equals(projection[i])) row[i] = f.getName();
            else if (OpenableColumns.SIZE.equals(projection[i])) row[i] = f.length();
            else row[i] = null;
        }
        mc.addRow(row);
        return mc;
    }

    @Override public String getType(Uri uri) {
        String p = uri.getPath();
        if (p == null) return "application/octet-stream";
        p = p.toLowerCase();
        if (p.endsWith(".pdf")) return "application/pdf";
        if (p.endsWith(".jpg") || p.endsWith(".jpeg")) return "image/jpeg";
        if (p.endsWith(".png")) return "image/png";
        if (p.endsWith(".txt")) return "text/plain";
        return "application/octet-stream";
    }

    @Override public Uri insert(Uri u, ContentValues v) { return null; }
    @Override public int delete(Uri u, String s, String[] a) { return 0; }
    @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
}

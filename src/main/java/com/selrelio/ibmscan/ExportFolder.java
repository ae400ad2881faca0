/*
 * Remembers one export folder chosen through the system tree picker, in private preferences, and
 * copies files into it. pick launches the picker with request code REQ. handle, called from the
 * activity result, tries to take a persistable read/write grant, then stores the tree URI, a
 * display name and whether that grant was refused. get, name and transientGrant read the stored
 * values back; clear removes all of them. save resolves the stored tree to its root document,
 * creates a new document there and copies a file's bytes into it.
 */
package com.selrelio.ibmscan;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;

/**
 * User-chosen export destination folder (Storage Access Framework folder grant).
 * The selected folder is remembered in preferences. We try to take a PERSISTABLE
 * permission; if the device refuses, the folder is still stored but flagged as
 * TRANSIENT.
 */
public final class ExportFolder {

    /**
     * Request code that handle matches on; it must not collide with other request codes the
     * activity uses.
     */
    public static final int REQ = 7101;
    private static final String PREFS = "ibmscan_export";
    /**
     * Stores the tree URI as a string; KEY_NAME stores the label returned by displayName.
     */
    private static final String KEY = "tree";
    private static final String KEY_NAME = "name";
    // true when the device refused persistent access to the chosen folder
    private static final String KEY_TRANSIENT = "transient";

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** The selected folder, or null if the user hasn't picked one. */
    public static Uri get(Context c) {
        String s = prefs(c).getString(KEY, null);
        return s == null ? null : Uri.parse(s);
    }

    /** Human-readable name of the selected folder, or null if none is set. */
    public static String name(Context c) {
        return prefs(c).getString(KEY_NAME, null);
    }

    /**
     * True when the chosen folder was NOT granted persistent access.
     */
    public static boolean transientGrant(Context c) {
        // Reads false when no folder has been stored yet.
        return prefs(c).getBoolean(KEY_TRANSIENT, false);
    }

    public static void clear(Context c) {
        // Removes all three keys in one edit, so the URI, name and flag are never left out of
        // step.
        prefs(c).edit().remove(KEY).remove(KEY_NAME).remove(KEY_TRANSIENT).apply();
    }

    /** Launch the system folder picker. */
    public static void pick(Activity a) {
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        // The persistable flag asks the picker for a grant that takePersistableUriPermission in
        // handle can then keep.
        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        // If nothing can launch the picker, the failure is caught and only a toast is shown.
        try {
            a.startActivityForResult(i, REQ);
        } catch (Throwable t) {
            Ui.toast(a, a.getString(R.string.error));
        }
    }

    /**
     * Persist the returned folder permission. Call from onActivityResult.
     * Returns true if this callback was handling our picker result.
     */
    public static boolean handle(Activity a, int req, int res, Intent data) {
        // Other request codes are left for the caller to handle.
        if (req != REQ) return false;
        // A cancelled or empty result changes nothing stored, yet the method still returns true,
        // so the caller treats the result as consumed.
        if (res == Activity.RESULT_OK && data != null && data.getData() != null) {
            Uri tree = data.getData();
            // Try to make it persistable.
            boolean persisted = false;
            // takePersistableUriPermission throws when the grant cannot be kept; every failure
            // leaves persisted false.
            try {
                a.getContentResolver().takePersistableUriPermission(tree,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION
                                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                persisted = true;
            } catch (SecurityException ignored) {
                // persistable grant refused — remember the folder but flag it transient
            } catch (Throwable ignored) {}
            // The folder is stored even without a persistent grant, and KEY_TRANSIENT records that
            // case.
            prefs(a).edit().putString(KEY, tree.toString())
                    .putString(KEY_NAME, displayName(a, tree))
                    .putBoolean(KEY_TRANSIENT, !persisted).apply();
            // Tell the user whether the folder was remembered persistently.
            Ui.toast(a, a.getString(persisted ? R.string.folder_saved : R.string.folder_transient));
            return true;
        }
        return true;
    }

    /** Best-effort human name for a tree URI (the folder's display name). */
    static String displayName(Context c, Uri tree) {
        try {
            // Builds the URI of the tree's root document, whose row carries the display name.
            Uri docUri = DocumentsContract.buildDocumentUriUsingTree(tree,
                    DocumentsContract.getTreeDocumentId(tree));
            Cursor cur = c.getContentResolver().query(docUri, null, null, null, null);
            if (cur != null) {
                try {
                    if (cur.moveToFirst()) {
                        int idx = cur.getColumnIndex(DocumentsContract.Document.COLUMN_DISPLAY_NAME);
                        if (idx >= 0) {
                            String n = cur.getString(idx);
                            if (n != null && n.length() > 0) return n;
                        }
                    }
                } finally {
                    // Runs even on the early return above, so the cursor is always closed once
                    // obtained.
                    cur.close();
                }
            }
        } catch (Throwable ignored) {}
        // Falls back to the URI's last path segment when the query fails or gives no name.
        String seg = tree.getLastPathSegment();
        // last segment looks like "primary:Download" — strip the volume prefix
        if (seg != null && seg.contains(":")) seg = seg.substring(seg.indexOf(':') + 1);
        // Uses a fixed fallback label when no segment text is left.
        return seg == null || seg.length() == 0 ? "المجلد" : seg;
    }

    /**
     * Create a file at the root of the selected folder, copy {@code src} into it and
     * return its uri, or null if no folder is configured or writing failed.
     */
    public static Uri save(Context c, File src, String name) {
        Uri tree = get(c);
        if (tree == null) return null;
        ContentResolver cr = c.getContentResolver();
        try {
            Uri parent = DocumentsContract.buildDocumentUriUsingTree(
                    tree, DocumentsContract.getTreeDocumentId(tree));
            // The MIME type comes from the source file's extension; the new file is created
            // directly under the folder root.
            Uri doc = DocumentsContract.createDocument(cr, parent, Exports.mime(src), name);
            if (doc == null) return null;
            try (OutputStream os = cr.openOutputStream(doc);
                 FileInputStream is = new FileInputStream(src)) {
                // Copies in 64 KiB chunks until read returns -1 at end of file.
                byte[] buf = new byte[65536];
                int n;
                while ((n = is.read(buf)) > 0) os.write(buf, 0, n);
                os.flush();
            }
            return doc;
        } catch (Throwable t) {
            // Any failure, including a lost grant, returns null; resultDialog treats null as the
            // cue to fall back to the system save dialog.
            return null;
        }
    }
}

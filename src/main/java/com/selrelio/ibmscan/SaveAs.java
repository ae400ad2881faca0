/*
 * Copies an app file to a place the user picks in the system create-document picker. start stores
 * the file in the static pending field and launches the picker under REQ; handle, fed from
 * onActivityResult, copies that stored file into the returned Uri and toasts the outcome.
 */
package com.selrelio.ibmscan;

import android.app.Activity;
import android.content.Intent;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;

/** Save a file to a user-chosen location via the Android system file picker
 *  (Storage Access Framework). The user picks where it goes; we just copy
 *  our file into the content Uri it returns. */
public final class SaveAs {

    /**
     * handle returns false for any other request code, leaving that result to the caller.
     */
    public static final int REQ = 7001;

    /**
     * Shared between start and handle; a second start before the result arrives replaces it.
     */
    private static File pending;

    /** Open the system "save as" dialog for this file. */
    public static void start(Activity a, File f) {
        pending = f;
        Intent i = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType(Exports.mime(f));
        i.putExtra(Intent.EXTRA_TITLE, f.getName());
        try {
            a.startActivityForResult(i, REQ);
        } catch (Throwable t) {
            Ui.toast(a, a.getString(R.string.error));
        }
    }

    /** Call from onActivityResult. Copies the file to the chosen location. */
    public static boolean handle(Activity a, int req, int result, Intent data) {
        if (req != REQ) return false;
        if (result != Activity.RESULT_OK || data == null || data.getData() == null
                || pending == null) {
            // Still true here, because the result was ours and the caller needs no further
            // handling.
            return true;   // cancelled, or nothing to copy
        }
        try (OutputStream out = a.getContentResolver().openOutputStream(data.getData());
             FileInputStream in = new FileInputStream(pending)) {
            byte[] buf = new byte[65536];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            out.flush();
            Ui.toast(a, a.getString(R.string.saved_to_folder));
        } catch (Throwable t) {
            Ui.toast(a, a.getString(R.string.error));
        }
        return true;
    }
}

/*
 * Shared helpers for export flows: locating and naming export files, sharing or opening them
 * through content URIs, and the result dialog shown after an export. resultDialog offers share,
 * open, local sharing, saving to the chosen folder and changing that folder, using ExportFolder,
 * LocalShare and SaveAs. mime maps a file extension to the type used by share, open and
 * ExportFolder.save.
 */
package com.selrelio.ibmscan;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Helpers shared by export flows. */
public final class Exports {

    /**
     * Uses app-specific external storage, or internal storage when that is unavailable, inside an
     * "exports" subfolder that is created on demand.
     */
    public static File dir(Context c) {
        File d = c.getExternalFilesDir(null);
        if (d == null) d = c.getFilesDir();
        File out = new File(d, "exports");
        if (!out.exists()) out.mkdirs();
        return out;
    }

    /**
     * Year, month, day, then 24-hour hours and minutes; Locale.US keeps the digits ASCII whatever
     * the device locale.
     */
    public static String stamp() {
        return new SimpleDateFormat("yyyyMMdd-HHmm", Locale.US).format(new Date());
    }

    /**
     * Example: prefix "scan" and ext ".pdf" give scan-<stamp>.pdf; ext must include its dot.
     */
    public static File newFile(Context c, String prefix, String ext) {
        return new File(dir(c), prefix + "-" + stamp() + ext);
    }

    /**
     * Shares through a ShareProvider content URI with a read grant; the chooser is titled with the
     * file name.
     */
    public static void share(Context c, File f) {
        Uri uri = ShareProvider.uriFor(f);
        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType(mime(f));
        i.putExtra(Intent.EXTRA_STREAM, uri);
        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        c.startActivity(Intent.createChooser(i, f.getName()));
    }

    /**
     * NEW_TASK allows a start from a non-activity context; if no app can view the type, a fixed
     * message is toasted.
     */
    public static void open(Context c, File f) {
        Uri uri = ShareProvider.uriFor(f);
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setDataAndType(uri, mime(f));
        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        try { c.startActivity(i); } catch (Exception e) {
            Ui.toast(c, "مفيش تطبيق يفتح النوع ده");
        }
    }

    /**
     * The handler below relies on the item order: 0 share, 1 open, 2 local share, 3 save to
     * folder, 4 change folder.
     */
    public static void resultDialog(final Activity a, final File f) {
        final String folder = ExportFolder.name(a);
        final String[] items = new String[] {
                a.getString(R.string.share),
                a.getString(R.string.open_file),
                a.getString(R.string.share_link),
                // When a folder is set, this is the quick "save to <folder>" action;
                // otherwise it opens the system save dialog.
                folder == null ? a.getString(R.string.save_to_folder)
                        : a.getString(R.string.folder_save_here) + ": " + folder,
                a.getString(R.string.folder_change),
        };
        new AlertDialog.Builder(a)
                .setTitle(R.string.pdf_saved)
                .setMessage(f.getName() + "\n" + (f.length() / 1024) + " KB")
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface d, int which) {
                        // Index 3 reaches the final else: ExportFolder.save returns null when no
                        // folder is set or writing fails, and SaveAs then takes over.
                        if (which == 0) share(a, f);
                        else if (which == 1) open(a, f);
                        else if (which == 2) LocalShare.start(a, f);
                        else if (which == 4) ExportFolder.pick(a);
                        else {
                            // Write into the chosen folder if one is set, otherwise
                            // fall back to the system save dialog.
                            if (ExportFolder.save(a, f, f.getName()) != null) {
                                Ui.toast(a, a.getString(R.string.saved_to_folder));
                            } else {
                                SaveAs.start(a, f);
                            }
                        }
                    }
                })
                .setNegativeButton(R.string.ok, null)
                .show();
    }

    /**
     * Matches case-insensitively on the lower-cased name; unknown extensions get the generic
     * binary type.
     */
    public static String mime(File f) {
        String n = f.getName().toLowerCase();
        if (n.endsWith(".pdf")) return "application/pdf";
        if (n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image/jpeg";
        if (n.endsWith(".txt")) return "text/plain";
        if (n.endsWith(".zip")) return "application/zip";
        return "application/octet-stream";
    }
}

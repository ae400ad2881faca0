/*
 * Builds the More screen in code: a header, then a scrolling column of tappable cards and a
 * closing note. The cards open the export folder picker, a security info dialog, a cache cleanup
 * and the OCR screen. menuItem makes each card and attaches its click action. freeMemory measures
 * each cache entry with sizeOf before removing it with deleteTree, then reports the total in a
 * toast.
 */
package com.selrelio.ibmscan;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;

/** More screen — extra entry points, including image-to-text. Labels
 *  come from resources so they switch with the language. */
public class MoreActivity extends Activity {
    static final int REQ_PICK_OCR = 105; // صورة لاستخراج النص

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        Ui.apply(this);
        LinearLayout root = Ui.column(this);
        root.setBackgroundColor(Ui.BG);

        root.addView(Ui.header(this, getString(R.string.more_title), true));

        ScrollView scroll = new ScrollView(this);
        LinearLayout col = Ui.column(this);
        int p = Ui.gutter(this);
        // Side padding uses the shared gutter. The larger bottom padding leaves room under the
        // last item.
        col.setPadding(p, Ui.dp(this, 6), p, Ui.dp(this, 30));

        // The first argument of menuItem is the icon id passed on to Ui.icon.
        col.addView(menuItem(IconView.FOLDER, getString(R.string.more_doc_export),
                getString(R.string.more_doc_export_sub),
                new View.OnClickListener() { public void onClick(View v) {
                    ExportFolder.pick(MoreActivity.this);
                }}));

        col.addView(menuItem(IconView.WARN, getString(R.string.more_security),
                getString(R.string.more_security_sub),
                new View.OnClickListener() { public void onClick(View v) {
                    // Title and body both come from string resources, so the dialog follows the
                    // app language.
                    info(getString(R.string.more_security),
                            getString(R.string.security_body));
                }}));

        col.addView(menuItem(IconView.COMPRESS, getString(R.string.more_free_memory),
                getString(R.string.more_free_memory_sub),
                new View.OnClickListener() { public void onClick(View v) {
                    freeMemory();
                }}));

        col.addView(menuItem(IconView.TEXT, getString(R.string.more_image_to_text),
                getString(R.string.more_image_to_text_sub),
                new View.OnClickListener() { public void onClick(View v) {
                    Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                    i.setType("image/*");
                    i.addCategory(Intent.CATEGORY_OPENABLE);
                    startActivityForResult(Intent.createChooser(i, getString(R.string.ocr)), REQ_PICK_OCR);
                }}));

        TextView note = Ui.text(this, getString(R.string.more_note),
                11.5f, Ui.MUTED, false);
        note.setPadding(Ui.dp(this, 4), Ui.dp(this, 18), Ui.dp(this, 4), 0);
        col.addView(note);

        scroll.addView(col);
        // Height 0 with weight 1 makes the scroll area fill all the height left below the header.
        root.addView(scroll, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

        setContentView(root);
    }

    /**
     * Builds one card row: an icon, a bold label with an optional subtitle, and a trailing
     * chevron. A null sub leaves out the subtitle line. The whole row takes the click listener.
     */
    private View menuItem(int icon, String label, String sub, View.OnClickListener l) {
        LinearLayout it = Ui.row(this);
        it.setBackground(Ui.roundStroke(Ui.SURFACE, Ui.BORDER, 14, this));
        it.setPadding(Ui.dp(this, 12), Ui.dp(this, 12), Ui.dp(this, 12), Ui.dp(this, 12));
        it.setGravity(Gravity.CENTER_VERTICAL);
        it.addView(Ui.icon(this, icon, 20, Ui.MUTED));
        LinearLayout text = Ui.column(this);
        text.setPadding(Ui.dp(this, 12), 0, 0, 0);
        text.addView(Ui.text(this, label, 14, Ui.TEXT, true));
        if (sub != null) {
            TextView s = Ui.text(this, sub, 12, Ui.MUTED, false);
            s.setPadding(0, Ui.dp(this, 3), 0, 0);
            text.addView(s);
        }
        // Width 0 with weight 1 lets the text column take the spare width, which pushes the
        // chevron to the far edge.
        it.addView(text, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        it.addView(Ui.text(this, "›", 20, Ui.MUTED, false));
        it.setOnClickListener(l);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // An 8 dp bottom margin keeps stacked cards apart.
        lp.bottomMargin = Ui.dp(this, 8);
        it.setLayoutParams(lp);
        return it;
    }

    /** Simple info dialog (Security / any static info). */
    public void info(String title, String body) {
        new AlertDialog.Builder(this).setTitle(title)
                .setMessage(body)
                .setPositiveButton(getString(R.string.close), null).show();
    }

    /** Clear the app's cache directory and report how much was freed. */
    public void freeMemory() {
        long freed = 0;
        // Each root in the array is handled in turn. A null root or a listing that returns null is
        // skipped.
        File[] cacheRoots = {
            getCacheDir()
        };
        for (File r : cacheRoots) {
            if (r == null) continue;
            File[] kids = r.listFiles();
            if (kids == null) continue;
            // Each entry's size is added before it is deleted, so freed counts what was there
            // whether or not every delete succeeds. The cache directory itself is kept.
            for (File k : kids) {
                // cache/in holds picked and captured pictures that pages still point at.
                if (k.getName().equals("in")) continue;
                freed += sizeOf(k); deleteTree(k);
            }
        }
        // Example: 3,500,000 bytes is over 1,048,576, and 3500000/1048576 ≈ 3.34 rounds to 3
        // megabytes. Exactly 1,048,576 is not greater, so it shows as 1024 kilobytes. 0 bytes
        // shows as 1 because of Math.max.
        String size = freed > 1024 * 1024
                ? Ui.num(Math.round(freed / 1048576f)) + " م.ب"
                : Ui.num(Math.max(1, Math.round(freed / 1024f))) + " ك.ب";
        Ui.toast(this, getString(R.string.more_freed, size));
    }

    /**
     * Sums file lengths recursively. Missing entries count 0, and so does a directory whose
     * listing returns null.
     */
    private long sizeOf(File f) {
        if (f == null || !f.exists()) return 0;
        if (f.isFile()) return f.length();
        long s = 0; File[] kids = f.listFiles();
        if (kids != null) for (File k : kids) s += sizeOf(k);
        return s;
    }

    private void deleteTree(File f) {
        // Children go first because File.delete cannot remove a non-empty directory.
        if (f.isDirectory()) {
            File[] kids = f.listFiles();
            if (kids != null) for (File k : kids) deleteTree(k);
        }
        f.delete();
    }

    @Override protected void onActivityResult(int req, int res, android.content.Intent data) {
        super.onActivityResult(req, res, data);
        if (ExportFolder.handle(this, req, res, data)) return;
        if (req != REQ_PICK_OCR || res != RESULT_OK || data == null || data.getData() == null) return;
        File f = Files.fromUri(this, data.getData(), "pick-" + System.currentTimeMillis());
        if (f != null) startActivity(new Intent(this, OcrActivity.class).putExtra("image", f.getAbsolutePath()));
    }
}

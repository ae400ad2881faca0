/*
 * Builds the scan settings screen entirely in code as a fixed header above a scrolling column of
 * rounded card rows. Each row shows a title, an optional subtitle, and either a switch or a
 * read-only value. Working switches take their starting state from Prefs and write each toggle
 * back through a Setter. Rows built without a Setter are drawn muted and disabled, and tapping
 * them only shows a toast. The backup switch and the backup button both call backupNow, which zips
 * on a worker thread and hands the file to SaveAs. onActivityResult then returns the outcome to
 * SaveAs.handle, so these two calls work as a pair.
 */
package com.selrelio.ibmscan;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

/** 扫描设置页：可用的开关、只读的增强项、未接线的占位项和文档备份。 */
public class ScanSettingsActivity extends Activity {

    /**
     * Writes one boolean preference when its switch changes; passing null instead marks the row as
     * not wired.
     */
    private interface Setter { void set(boolean on); }

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        Ui.apply(this);
        LinearLayout root = Ui.column(this);
        root.setBackgroundColor(Ui.BG);
        // The header is added to root, outside the ScrollView, so it stays in place while only
        // column c scrolls.
        root.addView(Ui.header(this, getString(R.string.scan_settings), true));

        ScrollView sv = new ScrollView(this);
        LinearLayout c = Ui.column(this);
        int pad = Ui.gutter(this);
        // Horizontal padding uses the shared gutter, with 6dp above the first row and 30dp below
        // the last so the note is not flush with the bottom edge.
        c.setPadding(pad, Ui.dp(this, 6), pad, Ui.dp(this, 30));

        // Prefs is read only once, here, for the initial checked state; later changes flow through
        // the Setter, so the screen shows fresh values only when it is rebuilt.
        c.addView(row(getString(R.string.scan_hq), getString(R.string.scan_hq_sub), Prefs.highQuality(this),
                new Setter() { public void set(boolean on) { Prefs.setHighQuality(ScanSettingsActivity.this, on); }}));
        c.addView(row(getString(R.string.scan_crop), getString(R.string.scan_crop_sub), Prefs.autoCrop(this),
                new Setter() { public void set(boolean on) { Prefs.setAutoCrop(ScanSettingsActivity.this, on); }}));
        c.addView(row(getString(R.string.scan_batch_trim), getString(R.string.scan_batch_trim_sub), Prefs.batchTrim(this),
                new Setter() { public void set(boolean on) { Prefs.setBatchTrim(ScanSettingsActivity.this, on); }}));
        // Enhancement has no control; it always displays the fixed filter_no_shadow label.
        c.addView(valueRow(getString(R.string.scan_enhance), getString(R.string.scan_enhance_sub), getString(R.string.filter_no_shadow)));
        c.addView(row(getString(R.string.scan_start_camera), null, Prefs.startWithCamera(this),
                new Setter() { public void set(boolean on) { Prefs.setStartWithCamera(ScanSettingsActivity.this, on); }}));
        // 未接线的项：开关关着且不可用
        c.addView(row(getString(R.string.scan_system_camera), getString(R.string.scan_system_camera_sub), false, null));
        c.addView(row(getString(R.string.scan_import_gallery), getString(R.string.scan_import_gallery_sub), false, null));
        c.addView(row(getString(R.string.scan_auto_album), getString(R.string.scan_auto_album_sub), false, null));
        c.addView(row(getString(R.string.scan_double_focus), getString(R.string.scan_double_focus_sub), false, null));

        // 文档备份：打开开关时立即备份一次，另有手动备份按钮
        c.addView(row(getString(R.string.backup_docs), getString(R.string.backup_docs_sub), Prefs.docsBackup(this),
                new Setter() { public void set(boolean on) {
                    // The preference is saved before any backup starts, so switching on is kept
                    // even if the backup then fails; switching off only saves.
                    Prefs.setDocsBackup(ScanSettingsActivity.this, on);
                    if (on) backupNow();
                }}));
        // The manual button calls backupNow whatever the backup switch's state.
        android.widget.Button backupBtn = Ui.button(this, getString(R.string.backup_now), false);
        backupBtn.setOnClickListener(new android.view.View.OnClickListener() { public void onClick(android.view.View v) { backupNow(); }});
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(-1, -2);
        bp.bottomMargin = Ui.dp(this, 8);
        c.addView(backupBtn, bp);

        TextView note = Ui.text(this, getString(R.string.scan_settings_note), 11.5f, Ui.MUTED, false);
        note.setPadding(Ui.dp(this, 4), Ui.dp(this, 18), Ui.dp(this, 4), 0);
        c.addView(note);
        sv.addView(c);
        // Height 0 with weight 1 makes the scroll view take all the space left under the header.
        root.addView(sv, new LinearLayout.LayoutParams(-1, 0, 1f));
        setContentView(root);
    }

    /** 在后台线程打包 ZIP，成功后交给"另存为"，失败时提示。 */
    public void backupNow() {
        // This toast appears at once on the calling UI thread, before the zip work begins.
        Ui.toast(this, getString(R.string.backup_working));
        new Thread(new Runnable() { public void run() {
            try {
                // Backup.zip runs on this background thread; catching Throwable turns any error,
                // not only exceptions, into the failure toast instead of ending the thread
                // unreported.
                final java.io.File zip = Backup.zip(ScanSettingsActivity.this);
                // SaveAs.start and the toasts touch the activity's UI, so they are posted back
                // with runOnUiThread.
                runOnUiThread(new Runnable() { public void run() { SaveAs.start(ScanSettingsActivity.this, zip); }});
            } catch (final Throwable e) {
                runOnUiThread(new Runnable() { public void run() { Ui.toast(ScanSettingsActivity.this, getString(R.string.backup_failed)); }});
            }
        }}).start();
    }

    @Override protected void onActivityResult(int req, int res, android.content.Intent data) {
        super.onActivityResult(req, res, data);
        // Every result is forwarded unfiltered; SaveAs.handle is given the request code so it can
        // pick out its own result.
        SaveAs.handle(this, req, res, data);
    }

    /**
     * Builds a read-only card with the same styling as row, placing the value text in bold primary
     * colour at the right end.
     */
    private View valueRow(String title, String sub, String value) {
        LinearLayout r = Ui.row(this);
        r.setBackground(Ui.roundStroke(Ui.SURFACE, Ui.BORDER, 14, this));
        r.setPadding(Ui.dp(this, 12), Ui.dp(this, 12), Ui.dp(this, 12), Ui.dp(this, 12));
        r.setGravity(android.view.Gravity.CENTER_VERTICAL);
        LinearLayout col = Ui.column(this);
        col.addView(Ui.text(this, title, 14, Ui.TEXT, true));
        if (sub != null) {
            TextView s = Ui.text(this, sub, 12, Ui.MUTED, false);
            s.setPadding(0, Ui.dp(this, 3), 0, 0);
            col.addView(s);
        }
        // Width 0 with weight 1 lets the text column fill the remaining width, which pushes the
        // value or switch to the row's right edge.
        r.addView(col, new LinearLayout.LayoutParams(0, -2, 1f));
        r.addView(Ui.text(this, value, 12, Ui.PRIMARY, true));
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, -2);
        p.bottomMargin = Ui.dp(this, 8);
        r.setLayoutParams(p);
        return r;
    }

    private View row(String title, String sub, boolean on, final Setter setter) {
        if (setter == null) {   // 未接线：开关关着且禁用，点一下提示
            LinearLayout r = Ui.row(this);
            r.setBackground(Ui.roundStroke(Ui.SURFACE, Ui.BORDER, 14, this));
            r.setPadding(Ui.dp(this, 12), Ui.dp(this, 12), Ui.dp(this, 12), Ui.dp(this, 12));
            r.setGravity(android.view.Gravity.CENTER_VERTICAL);
            LinearLayout col = Ui.column(this);
            // The title uses MUTED instead of TEXT so an unwired row looks inactive next to the
            // working ones.
            col.addView(Ui.text(this, title, 14, Ui.MUTED, true));
            if (sub != null) {
                TextView s = Ui.text(this, sub, 12, Ui.MUTED, false);
                s.setPadding(0, Ui.dp(this, 3), 0, 0);
                col.addView(s);
            }
            r.addView(col, new LinearLayout.LayoutParams(0, -2, 1f));
            Switch sw = new Switch(this);
            sw.setChecked(false);
            sw.setEnabled(false);
            r.addView(sw);
            // The listener is on the whole row because the disabled switch does not react to taps;
            // any tap shows not_built_here.
            r.setOnClickListener(new android.view.View.OnClickListener() {
                @Override
                public void onClick(android.view.View v) { Ui.toast(ScanSettingsActivity.this, getString(R.string.not_built_here)); }
            });
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, -2);
            p.bottomMargin = Ui.dp(this, 8);
            r.setLayoutParams(p);
            return r;
        }
        LinearLayout r = Ui.row(this);
        r.setBackground(Ui.roundStroke(Ui.SURFACE, Ui.BORDER, 14, this));
        r.setPadding(Ui.dp(this, 12), Ui.dp(this, 12), Ui.dp(this, 12), Ui.dp(this, 12));
        r.setGravity(android.view.Gravity.CENTER_VERTICAL);
        LinearLayout col = Ui.column(this);
        col.addView(Ui.text(this, title, 14, Ui.TEXT, true));
        if (sub != null) {
            TextView s = Ui.text(this, sub, 12, Ui.MUTED, false);
            s.setPadding(0, Ui.dp(this, 3), 0, 0);
            col.addView(s);
        }
        r.addView(col, new LinearLayout.LayoutParams(0, -2, 1f));
        Switch sw = new Switch(this);
        // The initial tints are chosen from on, and the listener repeats the same choice, so the
        // colours follow each toggle as well as the first draw.
        sw.setChecked(on);
        // 开=主色、关=灰
        sw.setThumbTintList(android.content.res.ColorStateList.valueOf(on ? Ui.PRIMARY : 0xFF8A8A8A));
        sw.setTrackTintList(android.content.res.ColorStateList.valueOf(on ? 0x5519BC9C : 0x558A8A8A));
        sw.setOnCheckedChangeListener(new android.widget.CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(android.widget.CompoundButton b, boolean v) {
                // The setter runs before the recolouring; for the backup row this is also what
                // starts backupNow.
                setter.set(v);
                // Only the Switch built here gets this listener, so the check only guards the
                // casts below.
                if (b instanceof Switch) {
                    ((Switch) b).setThumbTintList(android.content.res.ColorStateList.valueOf(v ? Ui.PRIMARY : 0xFF8A8A8A));
                    ((Switch) b).setTrackTintList(android.content.res.ColorStateList.valueOf(v ? 0x5519BC9C : 0x558A8A8A));
                }
            }
        });
        r.addView(sw);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, -2);
        p.bottomMargin = Ui.dp(this, 8);
        r.setLayoutParams(p);
        return r;
    }
}

/*
 * Runs nine diagnostic probes on a background thread, each returning a Check record of title, pass
 * flag, detail text and optional fix action, then shows them on the UI thread as a summary line
 * plus one card per check. onCreate builds the layout before starting the probes, because render
 * writes into the summary and listBox fields that buildUi assigns. The order of calls in runChecks
 * is the order of the cards on screen. A fix button runs its Runnable on the UI thread. A folder
 * picked that way returns through onActivityResult and reruns every probe, while the Check-again
 * button recreates the whole activity.
 */
package com.selrelio.ibmscan;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.StatFs;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.selrelio.ibmscan.core.EdgeDetect;
import com.selrelio.ibmscan.core.Filters;
import com.selrelio.ibmscan.core.Img;
import com.selrelio.ibmscan.core.PdfWriter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs a set of quick checks (camera permission, camera geometry, storage,
 * OCR engine, PDF export, image filters, edge detection, export folder and
 * Android version) and shows each result with an optional fix button.
 *
 * Every probe works on throwaway data (a tiny in-memory image, a temp file
 * deleted right after the check) and never touches a real document or
 * setting.
 */
public class SelfTestActivity extends Activity {

    /**
     * Holds one card per check plus the Check-again button; render clears it first, so a rerun
     * replaces the cards instead of appending to them.
     */
    private LinearLayout listBox;
    /**
     * Starts with the checking text; render overwrites it with the problem count and colours it
     * green or red.
     */
    private TextView summary;

    // Colour for a passing check.
    private static final int GREEN = 0xFF16B98A;
    // Colour for a failing check.
    private static final int RED = 0xFFE5484D;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        Ui.apply(this);
        // The layout must exist before runChecks, because the probe results are posted to render,
        // which writes into summary and listBox.
        setContentView(buildUi());
        runChecks();
    }

    private View buildUi() {
        LinearLayout root = Ui.column(this);
        root.setBackgroundColor(Ui.BG);
        root.addView(Ui.header(this, getString(R.string.self_test), true));

        ScrollView content = new ScrollView(this);
        content.setBackgroundColor(Ui.BG);
        LinearLayout col = Ui.column(this);
        col.setPadding(Ui.dp(this, 16), 0, Ui.dp(this, 16), Ui.dp(this, 24));

        summary = Ui.text(this, getString(R.string.checking), 14, Ui.MUTED, false);
        summary.setPadding(0, 0, 0, Ui.dp(this, 12));
        col.addView(summary);

        listBox = Ui.column(this);
        col.addView(listBox);
        content.addView(col);
        // Height 0 with weight 1 gives the scroll area all the space left under the header; -1
        // makes it full width.
        root.addView(content, new LinearLayout.LayoutParams(-1, 0, 1));
        return root;
    }

    /** One check's result. [neutral]=true marks an informational result that
     * is shown as neither a pass nor a failure (no camera measurement stored yet). */
    private static final class Check {
        String title, detail;
        /**
         * ok decides pass or fail; when neutral is set it overrides both the dot colour and the
         * status label in row.
         */
        boolean ok, neutral;
        /**
         * row shows a button only when both fix and fixLabel are set, and only failing checks set
         * them (camera, storage with a working write, export folder).
         */
        Runnable fix;
        String fixLabel;
    }

    private void runChecks() {
        // Only the worker thread adds to this list, and the list is handed to the UI thread only
        // after the last add, so it is never read while it is being written.
        final ArrayList<Check> results = new ArrayList<>();
        new Thread(new Runnable() {  // library loading and file I/O stay off the UI thread
            @Override public void run() {
                results.add(checkCamera());
                results.add(checkCameraGeometry());
                results.add(checkStorage());
                results.add(checkOcrEngine());
                results.add(checkPdf());
                results.add(checkFilters());
                results.add(checkEdgeDetect());
                results.add(checkExportFolder());
                results.add(checkAndroid());
                // Views may only be changed on the UI thread, so the finished list is posted there
                // in one go.
                runOnUiThread(new Runnable() { @Override public void run() { render(results); } });
            }
        }, "selftest").start();
    }

    /**
     * Leaves fix, fixLabel and neutral unset; callers fill them in afterwards when they need them.
     */
    private Check make(String title, boolean ok, String detail) {
        Check c = new Check(); c.title = title; c.ok = ok; c.detail = detail; return c;
    }

    // CAMERA. Only reads the runtime permission state, never opens the camera.
    public Check checkCamera() {
        boolean ok = checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
        Check c = make(getString(R.string.check_camera), ok,
                getString(ok ? R.string.check_camera_ok : R.string.check_camera_bad));
        // Only a denied permission gets a fix, which opens this app's system settings page through
        // a package: Uri; if that launch throws, the error string is shown instead of crashing.
        if (!ok) {
            c.fixLabel = getString(R.string.check_open_settings);
            c.fix = new Runnable() { @Override public void run() {
                try { startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:" + getPackageName()))); }
                catch (Throwable e) { Ui.toast(SelfTestActivity.this, getString(R.string.error)); }
            }};
        }
        return c;
    }

    // CAMERA GEOMETRY. Reads the preview measurements stored in the "camdiag"
    // preferences. No stored measurement is informational, not a failure.
    public Check checkCameraGeometry() {
        SharedPreferences d = getSharedPreferences("camdiag", Context.MODE_PRIVATE);
        // Only vw is tested for presence; the other keys fall back to 0, so a partial record reads
        // as zeros.
        if (!d.contains("vw")) {
            Check c = make(getString(R.string.cam_geom), true, getString(R.string.cam_geom_none));
            c.neutral = true;  // informational, never a pass OR a failure
            return c;
        }
        int vw = d.getInt("vw", 0), vh = d.getInt("vh", 0);
        int paw = d.getInt("paw", 0), pah = d.getInt("pah", 0);
        int rl = d.getInt("rl", 0), rr = d.getInt("rr", 0), rt = d.getInt("rt", 0), rb = d.getInt("rb", 0);

        // Example: vw 1080, vh 1920, rl 0, rr 1080, rt -120, rb 2040 gives width 1080 >= 1080 and
        // height 2160 >= 1920, so true.
        boolean rectFillsView = (rr - rl) >= vw && (rb - rt) >= vh;
        // vw > 0 stops an all-zero record from passing, since 0 minus 0 is within tolerance.
        // Example: vw 1080, paw 1079, vh 1920, pah 1921 gives differences of 1 and 1, both within
        // 2, so true.
        boolean scaledToView = vw > 0 && Math.abs(vw - paw) <= 2 && Math.abs(vh - pah) <= 2;
        // Three outcomes: bufset false gives the no-buffer text whatever avail holds; otherwise
        // avail picks the ok or the not-available text.
        String surfaceInfo = !d.getBoolean("bufset", false) ? getString(R.string.cam_surface_nobuf)
                : getString(d.getBoolean("avail", false) ? R.string.cam_surface_ok : R.string.cam_surface_no);

        String detail = getString(R.string.cam_geom_fmt,
                Ui.num(vw), Ui.num(vh), Ui.num(d.getInt("pw", 0)), Ui.num(d.getInt("ph", 0)),
                Ui.num(d.getInt("deg", 0)), Ui.num(rr - rl), Ui.num(rb - rt))
                + "\n" + getString(R.string.cam_geom_fmt2,
                Ui.num(d.getInt("pl", 0)), Ui.num(d.getInt("pt", 0)), Ui.num(paw), Ui.num(pah), surfaceInfo);
        // Passes only when both geometry conditions hold; the surface state changes the text only.
        return make(getString(R.string.cam_geom), rectFillsView && scaledToView, detail);
    }

    // STORAGE. Writes a real temp file and checks its length, not just the
    // free space; the file is deleted immediately.
    public Check checkStorage() {
        try {
            // Fixed name in the cache dir, so each run overwrites the previous temp file.
            File f = new File(getCacheDir(), "selftest.bin");
            byte[] data = new byte[64 * 1024];
            // i*31 is cut to a byte, e.g. i=9 gives 279, stored as 23; the content is never read
            // back, only the length is compared.
            for (int i = 0; i < data.length; i++) data[i] = (byte) (i * 31);
            try (FileOutputStream out = new FileOutputStream(f)) { out.write(data); }
            // The length is read before the delete, since afterwards it would be 0.
            long readBack = f.length();
            f.delete();
            // Free space is measured on the files dir, not on the cache dir written above. Integer
            // division rounds down, so 52,428,800 bytes counts as 50 MB and fails the > 50 test.
            long freeMb = new StatFs(getFilesDir().getAbsolutePath()).getAvailableBytes() / (1024 * 1024);
            boolean ok = readBack == data.length && freeMb > 50;
            String detail;
            if (ok) detail = getString(R.string.check_storage_ok) + " — " + Ui.num(freeMb) + " ميجا فاضية";
            else detail = (readBack != data.length) ? getString(R.string.check_storage_bad) : getString(R.string.check_space_low);
            Check c = make(getString(R.string.check_storage), ok, detail);
            // Storage settings are offered only when the write worked and space alone is short,
            // since freeing space cannot mend a failed write.
            if (!ok && readBack == data.length) {
                c.fixLabel = getString(R.string.check_free_space);
                c.fix = new Runnable() { @Override public void run() {
                    try { startActivity(new Intent(Settings.ACTION_INTERNAL_STORAGE_SETTINGS)); }
                    catch (Throwable e) { Ui.toast(SelfTestActivity.this, getString(R.string.error)); }
                }};
            }
            return c;
        } catch (Throwable e) {
            // Any throw, from the write or from StatFs, gives the write-failure text with no fix
            // button.
            return make(getString(R.string.check_storage), false, getString(R.string.check_storage_bad));
        }
    }

    // OCR ENGINE. Loads the native library and reads one byte of each
    // language data file.
    public Check checkOcrEngine() {
        boolean lib = false;
        // Loading is tried on every run; a missing library raises an UnsatisfiedLinkError, which
        // the Throwable catch absorbs.
        try { System.loadLibrary("tess"); lib = true; } catch (Throwable e) { /* lib missing */ }
        boolean araData = assetExists("tessdata/ara.traineddata");
        boolean engData = assetExists("tessdata/eng.traineddata");
        boolean ok = lib && araData && engData;
        // A missing library is reported first; the data message is used only when the library
        // loaded but a language file failed the asset test.
        String detail = ok ? getString(R.string.check_ocr_ok)
                : (lib ? getString(R.string.check_ocr_data_bad) : getString(R.string.check_ocr_lib_bad));
        return make(getString(R.string.check_ocr), ok, detail);
    }

    private boolean assetExists(String path) {
        InputStream in = null;
        // Opening the asset and reading its first byte shows that it is present and readable; any
        // exception, such as a missing path, yields false, and finally closes the stream either
        // way.
        try { in = getAssets().open(path); return in.read() > 0; }
        catch (Throwable e) { return false; }
        finally { if (in != null) try { in.close(); } catch (Throwable ignored) { } }
    }

    // PDF EXPORT. Builds a one-page PDF from a blank in-memory bitmap into a
    // temp file, then checks its %PDF header and size. The file is deleted
    // afterwards.
    public Check checkPdf() {
        try {
            // The same 200x260 size is passed below as the page size, so the JPEG and the page
            // dimensions match.
            Bitmap bmp = Bitmap.createBitmap(200, 260, Bitmap.Config.ARGB_8888);
            new Canvas(bmp).drawColor(Color.WHITE);
            ByteArrayOutputStream jpg = new ByteArrayOutputStream();
            bmp.compress(Bitmap.CompressFormat.JPEG, 80, jpg);
            // Only the JPEG bytes are needed from here on, so the bitmap is freed at once.
            bmp.recycle();
            List<PdfWriter.Page> pages = new ArrayList<>();
            pages.add(new PdfWriter.Page(jpg.toByteArray(), 200, 260));
            File f = new File(getCacheDir(), "selftest.pdf");
            // The inner try makes the temp PDF get deleted on every path, including the return and
            // any exception.
            try {
                FileOutputStream out = new FileOutputStream(f);
                PdfWriter.write(out, pages);
                out.close();
                long size = f.length();
                FileInputStream in = new FileInputStream(f);
                byte[] head = new byte[5];
                // Five bytes decoded as ISO-8859-1 map one byte to one char, and they must start
                // with %PDF; a short read fails the check.
                boolean header = in.read(head) == 5 && new String(head, "ISO-8859-1").startsWith("%PDF");
                in.close();
                // Needs both the header and more than 1000 bytes. The size is shown in KB by
                // integer division, e.g. 2500 bytes shows as 2.
                boolean ok = header && size > 1000;
                return make(getString(R.string.check_pdf), ok,
                        ok ? getString(R.string.check_pdf_ok) + " — " + Ui.num(size / 1024) + " كيلو"
                                : getString(R.string.check_pdf_bad));
            } finally { f.delete(); }
        } catch (Throwable e) {
            // Catches bitmap, JPEG and file failures; a throw inside the inner block reaches here
            // after finally has deleted the file.
            return make(getString(R.string.check_pdf), false, getString(R.string.check_pdf_bad));
        }
    }

    // IMAGE PROCESSING. Runs Filters.apply() on a throwaway in-memory image.
    public Check checkFilters() {
        try {
            Img src = new Img(64, 64);
            for (int y = 0; y < 64; y++)
                for (int x = 0; x < 64; x++)
                    src.px[y * 64 + x] = Img.rgb(x * 4, y * 4, 128);
            Img out = Filters.apply(src, Filters.ORIGINAL);
            // Only the output's pixel count is compared with the input's; pixel values are not
            // checked.
            if (out != null && out.px != null && out.px.length == src.px.length)
                return make(getString(R.string.check_filters), true, getString(R.string.check_filters_ok));
            return make(getString(R.string.check_filters), false, getString(R.string.check_filters_bad));
        } catch (Throwable e) {
            return make(getString(R.string.check_filters), false, getString(R.string.check_filters_bad));
        }
    }

    // EDGE DETECTION. Runs EdgeDetect.detect() on a throwaway image with an
    // obvious bright-page-on-dark-background edge and checks that it finds
    // four corners.
    public Check checkEdgeDetect() {
        try {
            Img src = new Img(240, 300);
            for (int y = 0; y < 300; y++)
                for (int x = 0; x < 240; x++)
                    src.px[y * 240 + x] = (x > 24 && x < 216 && y > 24 && y < 276)
                            ? Img.rgb(250, 250, 250) : Img.rgb(25, 25, 30);
            double[][] quad = EdgeDetect.detect(src);
            // Only the number of corners is checked, not where they lie.
            boolean ok = quad != null && quad.length == 4;
            return make(getString(R.string.check_edges), ok,
                    ok ? getString(R.string.check_edges_ok) : getString(R.string.check_edges_bad));
        } catch (Throwable e) {
            return make(getString(R.string.check_edges), false, getString(R.string.check_edges_bad));
        }
    }

    // EXPORT FOLDER. Shows the chosen folder's name (with a warning mark for a
    // transient grant) or offers to pick one.
    public Check checkExportFolder() {
        String name = ExportFolder.name(this);
        boolean ok = name != null;
        // The warning mark is appended only when a folder is set and transientGrant reports true.
        String detail = ok ? name + (ExportFolder.transientGrant(this) ? " ⚠" : "")
                : getString(R.string.check_folder_bad);
        Check c = make(getString(R.string.check_folder), ok, detail);
        if (!ok) {
            c.fixLabel = getString(R.string.check_pick_folder);
            // The pick result comes back through onActivityResult, which reruns the probes.
            c.fix = new Runnable() { @Override public void run() { ExportFolder.pick(SelfTestActivity.this); } };
        }
        return c;
    }

    // ANDROID. Informational only; always passes.
    public Check checkAndroid() {
        return make(getString(R.string.check_android), true,
                "أندرويد " + Ui.num(Build.VERSION.RELEASE) + " · API " + Ui.num(Build.VERSION.SDK_INT));
    }

    public void render(List<Check> results) {
        int failures = 0;
        // Counts only checks with ok false; neutral results carry ok true, so they never count as
        // problems.
        for (Check c : results) if (!c.ok) failures++;
        // Arabic forms for one, two, a few and many problems
        summary.setText(failures == 0 ? getString(R.string.all_good)
                : Ui.count(failures, "فيه مشكلة واحدة", "فيه مشكلتين",
                        "مشاكل", "مشكلة"));
        summary.setTextColor(failures == 0 ? GREEN : RED);
        listBox.removeAllViews();
        for (Check c : results) listBox.addView(row(c));
        Button again = Ui.button(this, getString(R.string.check_again), false);
        again.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            // recreate rebuilds the activity, so onCreate lays it out again and starts a fresh
            // probe thread.
            recreate();
        }});
        LinearLayout.LayoutParams br = new LinearLayout.LayoutParams(-1, -2);
        br.topMargin = Ui.dp(this, 14);
        // Added after the cards so the button sits at the end of the list.
        listBox.addView(again, br);
    }

    private View row(final Check c) {
        LinearLayout row = Ui.column(this);
        row.setBackground(Ui.roundStroke(Ui.SURFACE, Ui.BORDER, 14, this));
        row.setPadding(Ui.dp(this, 14), Ui.dp(this, 12), Ui.dp(this, 14), Ui.dp(this, 12));

        LinearLayout top = Ui.row(this);
        View dot = new View(this);
        // neutral is tested before ok, so the informational geometry result gets a third colour
        // and the not-yet label instead of green.
        int dotColor = c.neutral ? Ui.MUTED : (c.ok ? GREEN : RED);
        dot.setBackground(Ui.round(dotColor, 20, this));
        LinearLayout.LayoutParams dp = new LinearLayout.LayoutParams(Ui.dp(this, 10), Ui.dp(this, 10));
        dp.setMarginEnd(Ui.dp(this, 8));
        top.addView(dot, dp);
        // Zero width with weight 1 lets the title fill the space between the dot and the status
        // label.
        top.addView(Ui.text(this, c.title, 15, Ui.TEXT, true),
                new LinearLayout.LayoutParams(0, -2, 1));
        top.addView(Ui.text(this, c.neutral ? getString(R.string.not_yet)
                : (c.ok ? getString(R.string.pass) : getString(R.string.fail)), 12, dotColor, true));
        row.addView(top);

        TextView detail = Ui.text(this, c.detail, 12, Ui.MUTED, false);
        detail.setPadding(0, Ui.dp(this, 4), 0, 0);
        row.addView(detail);

        if (c.fix != null && c.fixLabel != null) {
            Button btn = Ui.button(this, c.fixLabel, false);
            btn.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
                // c is final, so each button runs the fix of its own card.
                c.fix.run();
            }});
            LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(-1, -2);
            bp.topMargin = Ui.dp(this, 8);
            row.addView(btn, bp);
        }

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.bottomMargin = Ui.dp(this, 8);
        // The bottom margin separates one card from the next.
        row.setLayoutParams(lp);
        return row;
    }

    @Override protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        // A folder picked from the export-folder check is stored, then every check runs again.
        if (ExportFolder.handle(this, req, res, data)) runChecks();
    }
}

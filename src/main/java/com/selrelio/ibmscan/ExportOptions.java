/*
 * Builds and shows a dialog for page size, quality preset and PDF password, then renders pages
 * into a PDF with those choices. show seeds an Opts from saved preferences, lets the user change
 * size and quality with mutually exclusive pills, and on the positive button saves the choices
 * back as defaults before passing the Opts to the callback. writePdf turns the quality preset into
 * a pixel bound and a JPEG quality, renders and compresses each page, maps the size index to
 * millimetres, and hands everything to PdfWriter through PdfSaver.
 */
package com.selrelio.ibmscan;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selrelio.ibmscan.core.PdfWriter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/** Export-time options dialog: page size + quality + optional password. */
public final class ExportOptions {

    /** Quality level: 0 = high, 1 = medium, 2 = small. */
    public static final int HIGH = 0;
    public static final int MEDIUM = 1;
    public static final int SMALL = 2;

    /**
     * Mutable holder filled by show and read by writePdf; the size index follows the order of
     * sizeLabels and the mapping in writePdf.
     */
    public static final class Opts {
        // 0 = auto, 1 = A4, 2 = A5, 3 = Letter
        public int size = 0;
        public int quality = HIGH;
        /** Optional PDF password. */
        public String password = "";
    }

    /**
     * Called once with the final options after the positive button is pressed.
     */
    public interface Cb { void go(Opts o); }

    public static void show(final Activity activity, final Cb cb) {
        // Size and quality start from saved preferences, not from the Opts defaults.
        final Opts opts = new Opts();
        // default both options to the user's saved preferences
        opts.size = Prefs.exportSize(activity);
        opts.quality = Prefs.exportQuality(activity);

        final LinearLayout box = Ui.column(activity);
        box.setPadding(Ui.dp(activity, 16), Ui.dp(activity, 14), Ui.dp(activity, 16), Ui.dp(activity, 10));

        // ---- page size ----
        box.addView(Ui.text(activity, activity.getString(R.string.exp_size), 14, Ui.TEXT, true));
        // Label position is the size index: 0 auto, 1 A4, 2 A5, 3 Letter.
        final String[] sizeLabels = {
                activity.getString(R.string.exp_size_auto),
                "A4",
                "A5",
                "Letter",
        };
        final LinearLayout sizeRow = Ui.row(activity);
        sizeRow.setPadding(0, Ui.dp(activity, 6), 0, Ui.dp(activity, 10));
        // Every pill is kept here so one click can repaint the whole row; the list is complete
        // before any click handler can run.
        final ArrayList<TextView> sizePills = new ArrayList<>();
        for (int i = 0; i < sizeLabels.length; i++) {
            final int idx = i;
            TextView p = Ui.pill(activity, sizeLabels[i], Ui.STYLE_QUIET);
            p.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    opts.size = idx;
                    for (int j = 0; j < sizePills.size(); j++) {
                        paint(activity, sizePills.get(j), j == idx);
                    }
                }
            });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.setMarginEnd(Ui.dp(activity, 6));
            sizeRow.addView(p, lp);
            sizePills.add(p);
            // Highlights the saved choice when the dialog opens.
            paint(activity, p, i == opts.size);
        }
        box.addView(sizeRow);

        // ---- quality preset ----
        box.addView(Ui.text(activity, activity.getString(R.string.exp_quality), 14, Ui.TEXT, true));
        // Label position matches HIGH, MEDIUM and SMALL.
        final String[] qLabels = {
                activity.getString(R.string.exp_q_high),
                activity.getString(R.string.exp_q_mid),
                activity.getString(R.string.exp_q_low),
        };
        final LinearLayout qRow = Ui.row(activity);
        qRow.setPadding(0, Ui.dp(activity, 6), 0, Ui.dp(activity, 10));
        final ArrayList<TextView> qPills = new ArrayList<>();
        for (int i = 0; i < qLabels.length; i++) {
            final int idx = i;
            TextView p = Ui.pill(activity, qLabels[i], Ui.STYLE_QUIET);
            p.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    opts.quality = idx;
                    for (int j = 0; j < qPills.size(); j++) {
                        paint(activity, qPills.get(j), j == idx);
                    }
                }
            });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.setMarginEnd(Ui.dp(activity, 6));
            qRow.addView(p, lp);
            qPills.add(p);
            paint(activity, p, i == opts.quality);
        }
        box.addView(qRow);

        // ---- optional PDF password ----
        box.addView(Ui.text(activity, activity.getString(R.string.exp_password), 14, Ui.TEXT, true));
        final EditText pw = new EditText(activity);
        pw.setHint(activity.getString(R.string.exp_password_hint));
        pw.setSingleLine(true);
        // Prefills the previously saved password.
        pw.setText(Prefs.pdfPassword(activity));
        pw.setTextColor(Ui.TEXT);
        pw.setHintTextColor(Ui.MUTED);
        box.addView(pw, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        // The positive button gets its real listener in onShow, because getButton returns it only
        // once the dialog is shown; that listener dismisses the dialog itself.
        final AlertDialog dlg = new AlertDialog.Builder(activity)
                .setTitle(activity.getString(R.string.exp_title))
                .setView(box)
                .setNegativeButton(activity.getString(R.string.cancel), null)
                .setPositiveButton(activity.getString(R.string.exp_go), null)
                .create();
        dlg.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override public void onShow(DialogInterface d) {
                dlg.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        // Trimmed, so a password made only of spaces becomes empty.
                        opts.password = pw.getText().toString().trim();
                        // remember choices as the new defaults
                        Prefs.setExportSize(activity, opts.size);
                        Prefs.setExportQuality(activity, opts.quality);
                        // The password is also stored as the default for next time.
                        Prefs.setPdfPassword(activity, opts.password);
                        // Dismisses before calling back, so the callback runs after the dialog is
                        // gone.
                        dlg.dismiss();
                        cb.go(opts);
                    }
                });
            }
        });
        dlg.show();
    }

    /**
     * A selected pill gets primary-coloured text and border; the others get the normal text and
     * border colours.
     */
    public static void paint(Activity a, TextView p, boolean selected) {
        p.setTextColor(selected ? Ui.PRIMARY : Ui.TEXT);
        p.setBackground(Ui.roundStroke(Ui.SURFACE, selected ? Ui.PRIMARY : Ui.BORDER, 12, a));
    }

    /** Render pages at the requested quality and write a PDF to {@code out}. */
    public static void writePdf(Context c, List<Store.Pg> pages, File out, Opts opts) throws Exception {
        final ArrayList<PdfWriter.Page> prepared = new ArrayList<>();
        // quality preset -> per-page size bound + JPEG quality
        int maxPx, jpegQ;
        // Each preset sets a size bound for renderPage and a JPEG quality. Example: MEDIUM gives
        // 2000 and 85; any quality other than HIGH or MEDIUM falls to the SMALL branch, giving
        // 1400 and 75.
        if (opts.quality == HIGH) { maxPx = 0; jpegQ = 95; }
        else if (opts.quality == MEDIUM) { maxPx = 2000; jpegQ = 85; }
        else { maxPx = 1400; jpegQ = 75; }
        for (Store.Pg p : pages) {
            // Each bitmap is compressed and recycled before the next page is rendered, so only one
            // page bitmap is held at a time.
            Bitmap page = Bitmaps.renderPage(p, maxPx);
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            page.compress(Bitmap.CompressFormat.JPEG, jpegQ, jpeg);
            // Stores the JPEG bytes with the page's pixel width and height.
            prepared.add(new PdfWriter.Page(jpeg.toByteArray(), page.getWidth(), page.getHeight()));
            page.recycle();
        }
        // page size in millimetres; 0 x 0 for auto
        final float pw, ph;
        // Sizes in millimetres: A4 is 210x297, A5 is 148x210, Letter is 8.5x11 inches
        // (215.9x279.4). Auto and any unknown index give 0x0.
        if (opts.size == 1) { pw = PdfWriter.A4_W; ph = PdfWriter.A4_H; }
        else if (opts.size == 2) { pw = PdfWriter.A5_W; ph = PdfWriter.A5_H; }
        else if (opts.size == 3) { pw = PdfWriter.LETTER_W; ph = PdfWriter.LETTER_H; }
        else { pw = 0; ph = 0; }
        final String pass = opts.password;
        // A false result from PdfSaver.write becomes an IOException that includes the output path.
        if (!PdfSaver.write(out, new PdfSaver.Sink() {
            @Override public void writeTo(OutputStream os) throws Exception {
                PdfWriter.write(os, prepared, pw, ph, pass);
            }
        })) throw new IOException("pdf write incomplete: " + out.getAbsolutePath());
    }
}

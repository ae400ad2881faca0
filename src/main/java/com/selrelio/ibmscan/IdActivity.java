/*
 * Lets the user fill a front and a back slot with an ID card image, either by launching
 * CaptureActivity or by picking an image through a content chooser, and previews both laid onto
 * one sheet. Results arrive in onActivityResult, which stores a file path in front or back and
 * then calls refresh. refresh shows the thumbnails on the UI thread and builds a preview sheet
 * with Collage.a4Id in the background. export rebuilds the sheet from larger source images and
 * writes it as a single-page PDF or as a JPEG. Because both gallery picks share one request code,
 * pickSlot carries which slot the pick was for.
 */
package com.selrelio.ibmscan;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selrelio.ibmscan.core.Collage;

/**
 * ID card copy: capture or pick the front and back photos; both are laid onto
 * one A4 sheet that can be exported as PDF or JPEG.
 */
public class IdActivity extends Activity {

    /**
     * Capture has one request code per slot, so the result alone says which slot to fill; REQ_PICK
     * is shared by both slots and relies on pickSlot.
     */
    static final int REQ_CAP_FRONT = 501, REQ_CAP_BACK = 502, REQ_PICK = 503;

    /**
     * Absolute file paths of the chosen images; null means the slot is still empty, which refresh
     * and export both check.
     */
    private String front, back;
    private ImageView frontThumb, backThumb, preview;
    private SheetView sheet;
    /**
     * Slot the pending gallery pick belongs to (0 front, 1 back); set just before the chooser
     * opens and read when REQ_PICK returns.
     */
    private int pickSlot = 0;
    /**
     * Hint labels indexed by slot; slot() fills them and refresh hides each one once its slot has
     * an image.
     */
    private final TextView[] placeholders = new TextView[2];

    /**
     * Empty-slot outline: a 1dp Ui.BORDER stroke with 5dp dashes and 4dp gaps over a transparent
     * rounded shape.
     */
    private GradientDrawable dashed() {
        GradientDrawable d = Ui.round(Color.TRANSPARENT, 10, this);
        d.setStroke(Ui.dp(this, 1), Ui.BORDER, Ui.dp(this, 5), Ui.dp(this, 4));
        return d;
    }

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        Ui.apply(this);
        LinearLayout root = Ui.column(this);
        root.setBackgroundColor(Ui.BG);
        root.addView(Ui.header(this, getString(R.string.id_title), true));

        // A4 "printed sheet" the two cards sit in, so the layout reads like paper.
        android.widget.FrameLayout paper = new android.widget.FrameLayout(this);
        paper.setBackgroundColor(Ui.SURFACE);
        paper.setPadding(Ui.dp(this, 12), Ui.dp(this, 12), Ui.dp(this, 12), Ui.dp(this, 12));
        // The preview ImageView is added after the sheet in the same FrameLayout, so the composed
        // sheet is drawn on top of it.
        sheet = new SheetView(this);
        sheet.setIdSlots(getString(R.string.id_front), getString(R.string.id_back));
        paper.addView(sheet, new android.widget.FrameLayout.LayoutParams(-1, -1));

        preview = new ImageView(this);
        preview.setScaleType(ImageView.ScaleType.FIT_CENTER);
        paper.addView(preview, new android.widget.FrameLayout.LayoutParams(-1, -1));
        // Zero height with weight 1 gives the paper whatever vertical space the slot row and the
        // action row leave.
        root.addView(paper, new LinearLayout.LayoutParams(-1, 0, 1f));

        // Two side-by-side photo slots: tap to capture or pick.
        LinearLayout slots = Ui.row(this);
        slots.setPadding(Ui.dp(this, 10), Ui.dp(this, 8), Ui.dp(this, 10), Ui.dp(this, 8));
        // The index passed here also indexes placeholders and decides which path a later result
        // fills.
        frontThumb = slot(slots, getString(R.string.id_front), 0);
        backThumb = slot(slots, getString(R.string.id_back), 1);
        root.addView(slots);

        LinearLayout actions = Ui.row(this);
        actions.setPadding(Ui.dp(this, 12), 0, Ui.dp(this, 12), Ui.dp(this, 12));
        // The two-argument big gives the PDF button the solid style; the JPEG button passes false
        // for the outlined style.
        actions.addView(big(getString(R.string.export_pdf), new View.OnClickListener() {
            public void onClick(View v) { export(true); }
        }));
        actions.addView(big(getString(R.string.export_jpg), false, new View.OnClickListener() {
            public void onClick(View v) { export(false); }
        }));
        root.addView(actions);
        setContentView(root);
    }

    /**
     * Builds one slot card with a label, a fixed 80dp image box and a hint over it, and returns
     * the ImageView so the caller can keep it as the thumbnail. The card and the inner box both
     * open the chooser for the same slot.
     */
    private ImageView slot(LinearLayout row, String label, final int which) {
        LinearLayout card = Ui.column(this);
        card.setBackground(Ui.roundStroke(Ui.SURFACE, Ui.BORDER, 14, this));
        card.setPadding(Ui.dp(this, 8), Ui.dp(this, 8), Ui.dp(this, 8), Ui.dp(this, 8));
        // Zero width with weight 1 splits the row evenly between the two cards.
        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(0, -2, 1f);
        cp.setMarginEnd(Ui.dp(this, 8));
        TextView cap = Ui.text(this, label, 13, Ui.TEXT, true);
        cap.setGravity(Gravity.CENTER);
        card.addView(cap);
        android.widget.FrameLayout box = new android.widget.FrameLayout(this);
        ImageView iv = new ImageView(this);
        iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // Dashed empty-state border.
        iv.setBackground(dashed());
        box.addView(iv, new android.widget.FrameLayout.LayoutParams(-1, -1));
        TextView hint = Ui.text(this, getString(which == 0 ? R.string.id_empty_front : R.string.id_empty_back),
                11, Ui.MUTED, false);
        hint.setGravity(Gravity.CENTER);
        hint.setPadding(Ui.dp(this, 6), 0, Ui.dp(this, 6), 0);
        // The hint sits over the ImageView in the same frame and stays visible until refresh sets
        // it GONE.
        box.addView(hint, new android.widget.FrameLayout.LayoutParams(-1, -1));
        placeholders[which] = hint;
        card.addView(box, new LinearLayout.LayoutParams(-1, Ui.dp(this, 80)));
        card.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { choose(which); }
        });
        box.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { choose(which); }
        });
        row.addView(card, cp);
        return iv;
    }

    /**
     * Offers capture or gallery for one slot. Capture encodes the slot in its request code, while
     * gallery stores it in pickSlot before starting.
     */
    public void choose(final int slot) {
        new AlertDialog.Builder(this)
                .setItems(new String[]{getString(R.string.capture), getString(R.string.from_gallery)}, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int which) {
                        // Item 0 is Capture, matching the order of the item array.
                        if (which == 0) startActivityForResult(new android.content.Intent(
                                IdActivity.this, CaptureActivity.class), slot == 0 ? REQ_CAP_FRONT : REQ_CAP_BACK);
                        else {
                            pickSlot = slot;
                            android.content.Intent i = new android.content.Intent(android.content.Intent.ACTION_GET_CONTENT);
                            i.setType("image/*");
                            // CATEGORY_OPENABLE limits the chooser to content that can be opened
                            // as a stream.
                            i.addCategory(android.content.Intent.CATEGORY_OPENABLE);
                            startActivityForResult(android.content.Intent.createChooser(i, getString(R.string.gallery)), REQ_PICK);
                        }
                    }
                }).show();
    }

    private View big(String label, View.OnClickListener l) {
        return big(label, true, l);
    }

    private View big(String label, boolean solid, View.OnClickListener l) {
        // Ui.pill gets 0 for the solid style and 1 for the outlined style.
        TextView t = Ui.pill(this, label, solid ? Ui.STYLE_PRIMARY : Ui.STYLE_QUIET);
        t.setTextSize(15);
        t.setOnClickListener(l);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -2, 1f);
        lp.setMarginEnd(Ui.dp(this, 8));
        t.setLayoutParams(lp);
        return t;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, android.content.Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // ExportFolder and SaveAs see every result first; when either returns true the result is
        // theirs and the ID handling below is skipped.
        if (ExportFolder.handle(this, requestCode, resultCode, data)) return;
        if (SaveAs.handle(this, requestCode, resultCode, data)) return;
        // A cancelled result or one without data leaves both slots unchanged.
        if (resultCode != RESULT_OK || data == null) return;
        if (requestCode == REQ_CAP_FRONT || requestCode == REQ_CAP_BACK) {
            // The capture result carries the image file path in the "path" extra; without it
            // nothing changes.
            String path = data.getStringExtra("path");
            if (path == null) return;
            if (requestCode == REQ_CAP_FRONT) front = path; else back = path;
        } else if (requestCode == REQ_PICK) {
            android.net.Uri uri = data.getData();
            // The picked content is copied to a local file named with an "id-" prefix and the
            // current time in milliseconds, so repeated picks get distinct names; a null URI or a
            // failed copy aborts.
            java.io.File out = uri == null ? null : Files.fromUri(this, uri,
                    "id-" + System.currentTimeMillis());
            if (out == null) return;
            if (pickSlot == 0) front = out.getAbsolutePath(); else back = out.getAbsolutePath();
        } else return;
        refresh();
    }

    /**
     * Thumbnails are decoded at 600 on the UI thread for filled slots only; the sheet is then
     * composed off the UI thread from 1200-sized upright images, and an empty side is passed to
     * Collage.a4Id as null.
     */
    private void refresh() {
        if (front != null) {
            frontThumb.setImageBitmap(Bitmaps.decode(front, 600));
            if (placeholders[0] != null) placeholders[0].setVisibility(View.GONE);
        }
        if (back != null) {
            backThumb.setImageBitmap(Bitmaps.decode(back, 600));
            if (placeholders[1] != null) placeholders[1].setVisibility(View.GONE);
        }
        Bg.run(this, new Runnable() {
            public void run() {
                com.selrelio.ibmscan.core.Img a4 = front == null ? null : Bitmaps.loadUpright(front, 1200);
                com.selrelio.ibmscan.core.Img b4 = back == null ? null : Bitmaps.loadUpright(back, 1200);
                // This local sheet is the composed bitmap and shadows the SheetView field; it is
                // handed to the preview through runOnUiThread because the work runs in the
                // background.
                final android.graphics.Bitmap sheet = Bitmaps.toBitmap(Collage.a4Id(80, a4, b4, 20));
                runOnUiThread(new Runnable() {
                    public void run() { preview.setImageBitmap(sheet); }
                });
            }
        }, null);
    }

    public void export(final boolean pdf) {
        // At least one side must be filled; with only one, the other is passed to the collage as
        // null.
        if (front == null && back == null) {
            Ui.toast(this, getString(R.string.no_images));
            return;
        }
        final android.app.ProgressDialog pd = new android.app.ProgressDialog(this);
        pd.setMessage(getString(R.string.exporting));
        pd.setCancelable(false);
        pd.show();
        // The output file is chosen before the background work so the completion step can check
        // whether it was written.
        final java.io.File out = Exports.newFile(this, "idcard", pdf ? ".pdf" : ".jpg");
        Bg.run(this, new Runnable() {
            public void run() {
                try {
                    // Export composes with 300 as the first argument instead of the preview's 80,
                    // and loads the sources at 1400 instead of 1200.
                    android.graphics.Bitmap a4 = Bitmaps.toBitmap(Collage.a4Id(300,
                            front == null ? null : Bitmaps.loadUpright(front, 1400),
                            back == null ? null : Bitmaps.loadUpright(back, 1400), 20));
                    if (pdf) {
                        java.io.ByteArrayOutputStream baos = new java.io.ByteArrayOutputStream();
                        // For PDF, the sheet is JPEG-encoded at quality 95 and becomes the only
                        // page, sized by the bitmap's pixel width and height.
                        a4.compress(android.graphics.Bitmap.CompressFormat.JPEG, 95, baos);
                        java.util.ArrayList<com.selrelio.ibmscan.core.PdfWriter.Page> pages =
                                new java.util.ArrayList<com.selrelio.ibmscan.core.PdfWriter.Page>();
                        pages.add(new com.selrelio.ibmscan.core.PdfWriter.Page(
                                baos.toByteArray(), a4.getWidth(), a4.getHeight()));
                        try (java.io.FileOutputStream fos = new java.io.FileOutputStream(out)) {
                            com.selrelio.ibmscan.core.PdfWriter.write(fos, pages);
                        }
                    } else Bitmaps.saveJpeg(a4, out.getAbsolutePath(), 92);
                    // The export bitmap is no longer needed once written, so its pixels are
                    // released here.
                    a4.recycle();
                } catch (Throwable e) { e.printStackTrace(); out.delete(); }
            }
        }, new Runnable() {
            public void run() {
                pd.dismiss();
                // Background errors are printed and their partial file deleted, so the completion
                // step treats a missing output file as the failure signal.
                if (!out.exists()) { Ui.toast(IdActivity.this, getString(R.string.error)); return; }
                Exports.resultDialog(IdActivity.this, out);
            }
        });
    }
}

/*
 * Opens one page of a stored document for drawing with a finger, either in markup mode over the
 * rotated page image or in signature mode on a blank SIG_W by SIG_H pad. Pad keeps each stroke as
 * a Path in the base bitmap's pixel coordinates, using a fit matrix and its inverse, so what is
 * drawn on screen and what is saved share one coordinate space. bake flattens the strokes, then in
 * the background either overwrites the page file with the drawing or stamps the signature near the
 * bottom-right of the rotated photo, clears the page's r and fl fields, rewrites the thumbnail,
 * saves the document and finishes; a failed save shows an error and stays open. The base image
 * loads lazily, on resume or on the first draw.
 */
package com.selrelio.ibmscan;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selrelio.ibmscan.core.Filters;

import java.util.ArrayList;
import java.util.List;

/**
 * Mark-up / signature pad. Draw with a finger, and the strokes are permanently
 * "baked" into the page image, taken at the page's current rotation.
 */
public class InkActivity extends Activity {

    /**
     * Pixel size of the blank signature canvas; the 3:1 ratio also sets the stamp's height when it
     * is baked onto the page.
     */
    private static final int SIG_W = 1200, SIG_H = 400;

    /**
     * Document and page index come from the "docId" and "index" intent extras.
     */
    private Store.Doc doc;
    private int idx;
    /**
     * True only when the "mode" extra equals "signature"; it picks the canvas, the colours and the
     * baking path.
     */
    private boolean signature;
    /**
     * Current colour as ARGB; each stroke records it at ACTION_DOWN, so picking a new colour never
     * recolours existing strokes.
     */
    private int ink = 0xFF111111;

    private Pad pad;
    private final List<TextView> swatches = new ArrayList<TextView>();

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        Ui.apply(this);
        String docId = getIntent().getStringExtra("docId");
        idx = getIntent().getIntExtra("index", 0);
        signature = "signature".equals(getIntent().getStringExtra("mode"));
        // A missing docId, a document that can't be loaded or one with no pages closes the
        // activity at once.
        doc = docId == null ? null : Store.load(this, docId);
        if (doc == null || doc.pages.isEmpty()) { finish(); return; }
        // An index past the end is clamped to the last page; for example index 5 in a 3-page
        // document edits index 2.
        if (idx >= doc.pages.size()) idx = doc.pages.size() - 1;
        setContentView(buildUi());
    }

    private View buildUi() {
        LinearLayout root = Ui.column(this);
        root.setBackgroundColor(0xFF07090C);

        // top bar: close, title, save
        LinearLayout top = Ui.row(this);
        top.setGravity(Gravity.CENTER_VERTICAL);
        top.setPadding(Ui.dp(this, 10), Ui.dp(this, 8), Ui.dp(this, 10), Ui.dp(this, 8));
        android.widget.FrameLayout close = new android.widget.FrameLayout(this);
        close.addView(Ui.icon(this, IconView.BACK, 20, Ui.TEXT),
                new android.widget.FrameLayout.LayoutParams(Ui.dp(this, 20), Ui.dp(this, 20), Gravity.CENTER));
        close.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { finish(); } });
        top.addView(close, new LinearLayout.LayoutParams(Ui.dp(this, 40), Ui.dp(this, 40)));
        TextView t = Ui.text(this, getString(
                signature ? R.string.editor_signature : R.string.editor_markup), 19, Ui.TEXT, true);
        t.setPadding(Ui.dp(this, 6), 0, 0, 0);
        top.addView(t);
        // A zero-width weighted spacer pushes the Save pill to the right edge.
        top.addView(new View(this), new LinearLayout.LayoutParams(0, 1, 1));
        TextView save = Ui.pill(this, getString(R.string.ink_save), Ui.STYLE_PRIMARY);
        // Save goes through bake, which finishes the activity once the page is saved.
        save.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { bake(); } });
        top.addView(save);
        root.addView(top);

        // canvas area
        android.widget.FrameLayout area = new android.widget.FrameLayout(this);
        pad = new Pad(this);
        area.addView(pad, new android.widget.FrameLayout.LayoutParams(-1, -1));
        root.addView(area, new LinearLayout.LayoutParams(-1, 0, 1f));

        // tool bar: colour swatches + undo + clear
        LinearLayout tools = Ui.row(this);
        tools.setGravity(Gravity.CENTER_VERTICAL);
        tools.setPadding(Ui.dp(this, 10), Ui.dp(this, 6), Ui.dp(this, 10), Ui.dp(this, 10));
        tools.setBackgroundColor(0xFF34485E);
        // Signature mode offers two inks, markup four.
        int[] colours = signature ? new int[]{0xFF111111, 0xFF1A3E8C}
                                  : new int[]{0xFF111111, 0xFFD9342B, 0xFF1A3E8C, 0xFF16B98A};
        for (final int c : colours) {
            TextView dot = new TextView(this);
            dot.setBackground(Ui.round(c, 14, this));
            dot.setOnClickListener(new View.OnClickListener() {
                // Sets the ink for strokes started after this tap only.
                public void onClick(View v) { ink = c; paintSwatches(); }
            });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(Ui.dp(this, 28), Ui.dp(this, 28));
            lp.setMarginEnd(Ui.dp(this, 8));
            tools.addView(dot, lp);
            swatches.add(dot);
        }
        tools.addView(new View(this), new LinearLayout.LayoutParams(0, 1, 1));
        TextView undo = Ui.pill(this, getString(R.string.ink_undo), Ui.STYLE_QUIET);
        undo.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { pad.undo(); } });
        LinearLayout.LayoutParams up = new LinearLayout.LayoutParams(-2, -2);
        up.setMarginEnd(Ui.dp(this, 8));
        tools.addView(undo, up);
        TextView clear = Ui.pill(this, getString(R.string.ink_clear), Ui.STYLE_QUIET);
        clear.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { pad.clear(); } });
        tools.addView(clear);
        root.addView(tools);
        paintSwatches();
        return root;
    }

    public void paintSwatches() {
        for (TextView dot : swatches) {
            dot.getBackground();
            dot.setAlpha(1f);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Loads only if base is still null; onDraw also calls load, so whichever runs first does
        // the decode.
        if (pad != null && pad.base == null) pad.load();
    }

    /** Render the strokes onto the page and persist it.
     *
     * Signature mode stamps the signature onto the page (bottom-right) and keeps
     * the whole page. Draw/markup flattens the drawing into the page itself so it
     * sits exactly where you draw.
     */
    public void bake() {
        // With nothing loaded there is nothing to bake, so the activity just closes.
        if (pad == null || pad.base == null || doc == null) { finish(); return; }
        final Store.Pg page = doc.pages.get(idx);
        final boolean signed = signature;
        // The strokes are flattened on the UI thread before the task starts, so the saved image is
        // fixed at the moment Save was tapped.
        final Bitmap drawing = pad.flatten();
        final boolean[] ok = {false};
        Bg.run(this, new Runnable() {
            public void run() {
                try {
                    if (!signed) {
                        // In markup mode the drawing already holds the rotated page plus the
                        // strokes at base's size, so it replaces the page file and the rotation is
                        // cleared.
                        Bitmaps.saveJpeg(drawing, page.f, 92);
                        // Geometry + look are now part of the picture.
                        page.r = 0;
                        page.fl = Filters.ORIGINAL;
                    } else {
                        // In signature mode the page is decoded with decodeFull rather than the
                        // decode call used for the pad, and rotated by r quarter turns, so the
                        // stamp lands in the bottom-right as the page is viewed.
                        Bitmap photo = Bitmaps.decodeFull(page.f);
                        // If the photo can't be decoded, the task returns without writing
                        // anything, and the save counts as failed.
                        if (photo == null) return;
                        if (page.r != 0) {
                            Bitmap r = Bitmaps.rotate(photo, page.r * 90);
                            photo.recycle(); photo = r;
                        }
                        // Stamp the signature into the bottom-right of the page.
                        Bitmap out = Bitmap.createBitmap(photo.getWidth(), photo.getHeight(),
                                Bitmap.Config.ARGB_8888);
                        Canvas cv = new Canvas(out);
                        cv.drawBitmap(photo, 0, 0, null);
                        // The stamp is 34% of the page width, its height keeps the 1200:400 ratio,
                        // and it is inset 6% of the width from the right and 5% of the height from
                        // the bottom. A 2000×2800 page gives w 680, h ≈ 226.7, x 1200 and y ≈
                        // 2433.3.
                        float w = out.getWidth() * 0.34f;
                        float h = w * SIG_H / SIG_W;
                        float x = out.getWidth() - w - out.getWidth() * 0.06f;
                        float y = out.getHeight() - h - out.getHeight() * 0.05f;
                        // The whole signature bitmap is scaled into that rectangle with filtering;
                        // its background is transparent, so only the strokes cover the photo.
                        cv.drawBitmap(drawing, null,
                                new android.graphics.RectF(x, y, x + w, y + h),
                                new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG
                                        | android.graphics.Paint.FILTER_BITMAP_FLAG));
                        Bitmaps.saveJpeg(out, page.f, 92);
                        page.r = 0;
                        page.fl = Filters.ORIGINAL;
                    }
                    // Refresh the thumbnail.
                    Bitmap t = Bitmaps.renderPage(page, 420);
                    if (page.t != null && page.t.length() > 0)
                        Bitmaps.saveJpeg(t, page.t, 82);
                    // Saving the document stores the cleared r and fl along with the new image;
                    // only then does the edit count as saved.
                    Store.save(InkActivity.this, doc);
                    ok[0] = true;
                } catch (Throwable e) { e.printStackTrace(); }
            }
        }, new Runnable() {
            // A failed save is told and the screen stays open, so the drawing can be saved again.
            public void run() { if (ok[0]) finish(); else Ui.toast(InkActivity.this, getString(R.string.error)); }
        });
    }

    /** The writing surface. */
    private class Pad extends View {
        /**
         * Bitmap that strokes are drawn over and that defines page coordinates: the rotated page
         * in markup mode, or a blank transparent SIG_W×SIG_H bitmap in signature mode; null until
         * load succeeds.
         */
        Bitmap base;
        /**
         * paths and colors are parallel lists, with the stroke at index i drawn in colors.get(i);
         * add, undo and clear keep both the same length.
         */
        private final List<Path> paths = new ArrayList<Path>();
        private final List<Integer> colors = new ArrayList<Integer>();
        private Path current;
        private final Paint brush = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * toView scales base uniformly and centres it in the view; toPage is its inverse and maps
         * touch points back into base pixels.
         */
        private final Matrix toView = new Matrix(), toPage = new Matrix();
        /**
         * Width in base pixels, since strokes are drawn under toView; on screen it scales with the
         * page.
         */
        private float strokePx = 6f;

        Pad(Context c) { super(c); }

        /**
         * Returns at once if already loaded; an exception leaves base null, so the next onDraw or
         * onResume tries again.
         */
        void load() {
            if (base != null) return;
            try {
                Store.Pg p = doc.pages.get(idx);
                Bitmap decoded = Bitmaps.decode(p.f, 2000);
                if (decoded != null && p.r != 0) {
                    Bitmap oriented = Bitmaps.rotate(decoded, p.r * 90);
                    decoded.recycle();
                    decoded = oriented;
                }
                if (signature) {
                    base = Bitmap.createBitmap(SIG_W, SIG_H, Bitmap.Config.ARGB_8888);
                    strokePx = 10f;
                } else {
                    base = decoded;
                    // Stroke ~0.4% of the page's short edge so it reads at any size.
                    strokePx = Math.max(4f, Math.min(decoded.getWidth(), decoded.getHeight()) / 260f);
                }
                fit();
                invalidate();
            } catch (Throwable e) { }
        }

        /**
         * Does nothing until both base and a measured width exist; load and onSizeChanged both
         * call it, so the matrices are set whichever comes last. A 1200×400 base in a 1080×1500
         * view gives s = min(0.9, 3.75) = 0.9, a 1080×360 image and a vertical offset of 570.
         */
        private void fit() {
            if (base == null || getWidth() == 0) return;
            float s = Math.min(getWidth() / (float) base.getWidth(),
                    getHeight() / (float) base.getHeight());
            toView.setScale(s, s);
            toView.postTranslate((getWidth() - base.getWidth() * s) / 2f,
                    (getHeight() - base.getHeight() * s) / 2f);
            toView.invert(toPage);
        }

        @Override
        protected void onSizeChanged(int w, int h, int ow, int oh) { super.onSizeChanged(w, h, ow, oh); fit(); }

        @Override
        protected void onDraw(Canvas canvas) {
            // If loading still fails, nothing is drawn for this frame.
            if (base == null) { load(); if (base == null) return; }
            if (signature) {
                // Light "paper" with a signing line.
                canvas.drawColor(0xFFF3F5F8);
                Paint rule = new Paint();
                rule.setColor(0xFFB9C2CC);
                rule.setStrokeWidth(2f);
                float y = getHeight() * 0.75f;
                canvas.drawLine(getWidth() * 0.12f, y, getWidth() * 0.88f, y, rule);
            }
            canvas.drawBitmap(base, toView, new Paint(Paint.FILTER_BITMAP_FLAG));
            canvas.save();
            // Paths are stored in base coordinates, so concatenating toView lines them up with the
            // bitmap drawn just above.
            canvas.concat(toView);
            for (int i = 0; i < paths.size(); i++) {
                brush.setColor(colors.get(i));
                brush.setStyle(Paint.Style.STROKE);
                brush.setStrokeWidth(strokePx);
                brush.setStrokeCap(Paint.Cap.ROUND);
                brush.setStrokeJoin(Paint.Join.ROUND);
                canvas.drawPath(paths.get(i), brush);
            }
            canvas.restore();
        }

        @Override
        public boolean onTouchEvent(MotionEvent e) {
            if (base == null) return false;
            // Touches are refused until base exists, since there is no mapping yet; points mapped
            // outside base are clipped when flattened.
            float[] pt = { e.getX(), e.getY() };
            toPage.mapPoints(pt);
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // Each ACTION_DOWN starts a new stroke paired with the current ink; other
                    // pointers' down and up events fall to the default case.
                    current = new Path();
                    current.moveTo(pt[0], pt[1]);
                    paths.add(current);
                    colors.add(ink);
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (current != null) current.lineTo(pt[0], pt[1]);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // The lift point is added, and clearing current makes stray MOVE events
                    // without a new DOWN do nothing.
                    if (current != null) current.lineTo(pt[0], pt[1]);
                    current = null;
                    break;
                default: break;
            }
            invalidate();
            return true;
        }

        /**
         * Removes the newest stroke and its colour together so the lists stay paired; empty lists
         * are a no-op.
         */
        void undo() {
            if (paths.isEmpty()) return;
            paths.remove(paths.size() - 1);
            colors.remove(colors.size() - 1);
            invalidate();
        }

        void clear() { paths.clear(); colors.clear(); invalidate(); }

        /** The image to bake: the page (markup only) plus every stroke. */
        Bitmap flatten() {
            // The output has base's size, so markup replaces the page at the same resolution and a
            // signature stays SIG_W×SIG_H.
            Bitmap out = Bitmap.createBitmap(base.getWidth(), base.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas cv = new Canvas(out);
            // A signature has no backdrop; it is stamped onto the page when baked.
            if (!signature) cv.drawBitmap(base, 0, 0, null);
            for (int i = 0; i < paths.size(); i++) {
                brush.setColor(colors.get(i));
                brush.setStyle(Paint.Style.STROKE);
                brush.setStrokeWidth(strokePx);
                brush.setStrokeCap(Paint.Cap.ROUND);
                brush.setStrokeJoin(Paint.Join.ROUND);
                cv.drawPath(paths.get(i), brush);
            }
            return out;
        }
    }
}

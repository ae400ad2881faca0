/*
 * Shows one scanned document page at a time in a pinch-zoom, swipe-to-turn viewer, with a filter
 * strip, a strength slider and an edit dock underneath. Every page change goes through show(). It
 * clamps the index, resets zoom and pan, reads an opened page's own filter into filterMode, decodes
 * and filters the preview, and re-renders the strip thumbnails from the same page. Rotate, delete
 * and retake change the shared doc and save it with Store.save before re-showing. The ink, OCR,
 * edit and collage screens are separate activities, and onResume reloads the document from storage
 * when the user comes back from them. Applying a filter writes the filtered pixels back into the
 * page file on a background thread and then closes the viewer.
 */
package com.selrelio.ibmscan;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;

import com.selrelio.ibmscan.core.Filters;
import com.selrelio.ibmscan.core.Img;

/** The reader: page carousel (pinch zoom / swipe), rotate / delete / re-take, and the
 *  quick-edit dock (rotate, ink markup, to-text, signature, apply-filter). */
public class ViewerActivity extends Activity {
    /**
     * Request code used to match the CaptureActivity result in onActivityResult.
     */
    private static final int REQ_RETAKE = 7100;
    /**
     * Filter mode ids, paired by index with FILTER_NAMES; the strip builds one entry per index and
     * paintStrength uses the same pairing to find a label.
     */
    private static final int[] MODES = {Filters.ORIGINAL, Filters.NO_SHADOW, Filters.SOFT,
            Filters.MAGIC, Filters.BW, Filters.GRAY, Filters.SHARPEN};
    /**
     * Filled in onCreate from string resources, because the lookup needs a Context; it must stay
     * the same length and order as MODES.
     */
    private String[] FILTER_NAMES;

    private Store.Doc doc;
    /**
     * Zero-based index of the page on screen; show() clamps it into 0..pages.size()-1.
     */
    private int idx;
    /**
     * Current scale of the page view, held between 1 and 4 by the pinch handler; values above 1.01
     * count as zoomed and turn swipes into panning.
     */
    private float zoom = 1f;
    private ImageView page;
    private TextView pageNo, counter;
    private ScaleGestureDetector pinch;
    private GestureDetector fling;
    private int filterMode = Filters.ORIGINAL;      // the filter shown in the live preview
    private int shown = -1;          // the page show() last displayed
    private LinearLayout stripRow;
    private SeekBar strengthBar;
    private TextView strengthLabel;
    /**
     * One label per strip entry, in the same order as stripRow's children, so paintStrip can
     * recolour them by position.
     */
    private final java.util.List<TextView> stripLabels = new java.util.ArrayList<>();

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        Ui.apply(this);
        String docId = getIntent().getStringExtra("docId");
        idx = getIntent().getIntExtra("index", 0);
        doc = docId == null ? null : Store.load(this, docId);
        // A missing id, a document that fails to load, or a document with no pages closes the
        // viewer at once, so the rest of the activity can assume at least one page.
        if (doc == null || doc.pages.isEmpty()) { finish(); return; }
        // Must be built before buildUi, because filterStrip loops over this array and
        // paintStrength reads it during construction.
        FILTER_NAMES = new String[]{getString(R.string.filter_original), getString(R.string.filter_no_shadow),
                getString(R.string.filter_soft), getString(R.string.filter_magic), getString(R.string.filter_bw),
                getString(R.string.filter_gray), getString(R.string.filter_sharpen)};
        // The views have to exist before show(), which writes into page, pageNo and counter.
        setContentView(buildUi());
        show(idx);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Skips the reload when onCreate never loaded a document.
        if (doc == null) return;
        // Reload the document from storage.
        doc = Store.load(this, doc.id);
        // Another screen may have deleted pages or the whole document while this one was paused,
        // so the empty check is repeated here.
        if (doc == null || doc.pages.isEmpty()) { finish(); return; }
        // Pulls the index back to the last page if pages were removed elsewhere, e.g. idx 4 with 3
        // pages left becomes 2.
        if (idx >= doc.pages.size()) idx = doc.pages.size() - 1;
        show(idx);
    }

    /**
     * Builds the screen top to bottom as a column: top bar, touch stage, page counter, filter
     * strip, strength slider and edit dock. It also wires the gesture detectors to the stage.
     */
    private android.view.View buildUi() {
        LinearLayout root = Ui.column(this);
        root.setBackgroundColor(0xFF07090C);

        LinearLayout bar = Ui.row(this);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setPadding(Ui.dp(this, 10), Ui.dp(this, 8), Ui.dp(this, 10), Ui.dp(this, 8));
        FrameLayout back = new FrameLayout(this);
        back.addView(Ui.icon(this, IconView.BACK, 20, Ui.TEXT),
                new FrameLayout.LayoutParams(Ui.dp(this, 20), Ui.dp(this, 20), Gravity.CENTER));
        back.setOnClickListener(new android.view.View.OnClickListener() {
            @Override public void onClick(android.view.View v) { finish(); }
        });
        bar.addView(back, new LinearLayout.LayoutParams(Ui.dp(this, 40), Ui.dp(this, 40)));
        pageNo = Ui.text(this, "", 19, Ui.TEXT, true);
        pageNo.setPadding(Ui.dp(this, 6), 0, 0, 0);
        bar.addView(pageNo);
        // Zero-width view with weight 1 takes the spare width, pushing the save and menu buttons
        // to the end of the bar.
        bar.addView(new android.view.View(this), new LinearLayout.LayoutParams(0, 1, 1));
        // "Save to gallery"
        FrameLayout dl = new FrameLayout(this);
        dl.addView(Ui.icon(this, IconView.PDF, 20, Ui.TEXT),
                new FrameLayout.LayoutParams(Ui.dp(this, 20), Ui.dp(this, 20), Gravity.CENTER));
        dl.setOnClickListener(new android.view.View.OnClickListener() {
            @Override public void onClick(android.view.View v) { saveToGallery(); }
        });
        LinearLayout.LayoutParams dlp = new LinearLayout.LayoutParams(Ui.dp(this, 40), Ui.dp(this, 40));
        dlp.setMarginEnd(Ui.dp(this, 6));
        bar.addView(dl, dlp);
        TextView more = Ui.text(this, "⋮", 22, Ui.TEXT, true);
        more.setGravity(Gravity.CENTER);
        more.setPadding(Ui.dp(this, 10), Ui.dp(this, 4), Ui.dp(this, 10), Ui.dp(this, 4));
        more.setOnClickListener(new android.view.View.OnClickListener() {
            @Override public void onClick(android.view.View v) { menu(v); }
        });
        bar.addView(more, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, Ui.dp(this, 40)));
        root.addView(bar);

        FrameLayout stage = new FrameLayout(this);
        page = new ImageView(this);
        page.setScaleType(ImageView.ScaleType.FIT_CENTER);
        stage.addView(page, new FrameLayout.LayoutParams(-1, -1));
        // Height 0 with weight 1 gives the stage whatever vertical space the other rows leave.
        root.addView(stage, new LinearLayout.LayoutParams(-1, 0, 1));

        pinch = new ScaleGestureDetector(this,
                new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                    @Override public boolean onScale(ScaleGestureDetector d) {
                        // Multiplies the running zoom by the gesture's scale factor and clamps it,
                        // e.g. 3.5 × 1.2 = 4.2 is held at 4, and 1.1 × 0.8 = 0.88 is raised to 1.
                        zoom = Math.max(1f, Math.min(4f, zoom * d.getScaleFactor()));
                        page.setScaleX(zoom); page.setScaleY(zoom);
                        return true;
                    }
                });
        fling = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            // Returning true on down lets GestureDetector go on to report scroll, fling and double
            // tap for the same touch.
            @Override public boolean onDown(MotionEvent e) { return true; }
            // While zoomed, drags pan the image; GestureDetector's distance is previous minus
            // current position, so subtracting it moves the page with the finger. At normal zoom
            // the drag is ignored.
            @Override public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                if (zoom > 1.01f) {
                    page.setTranslationX(page.getTranslationX() - dx);
                    page.setTranslationY(page.getTranslationY() - dy);
                    return true;
                }
                return false;
            }
            @Override public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
                // Flings are ignored while zoomed or when the vertical speed is larger than the
                // horizontal speed.
                if (zoom > 1.01f || Math.abs(vx) < Math.abs(vy)) return false;
                // The swipe that turns to the next page depends on the layout direction.
                boolean rtl = getResources().getConfiguration().getLayoutDirection()
                        == android.view.View.LAYOUT_DIRECTION_RTL;
                // In left-to-right layouts a fling with vx of -600 or more counts as next, so vx =
                // -1000 goes back one page and vx = 300 goes forward. Right-to-left layouts mirror
                // this with vx of 600 or less. At either end of the document the fling is not
                // consumed.
                boolean next = rtl ? vx <= 600 : vx >= -600;
                if (next && idx < doc.pages.size() - 1) { show(idx + 1); return true; }
                if (!next && idx > 0) { show(idx - 1); return true; }
                return false;
            }
            @Override public boolean onDoubleTap(MotionEvent e) {
                // Toggles between 1x and 2x; going back to 1x also clears any pan offset so the
                // page recentres.
                zoom = zoom > 1.01f ? 1f : 2f;
                page.setScaleX(zoom); page.setScaleY(zoom);
                if (zoom == 1f) { page.setTranslationX(0); page.setTranslationY(0); }
                return true;
            }
        });
        stage.setOnTouchListener(new android.view.View.OnTouchListener() {
            @Override public boolean onTouch(android.view.View v, MotionEvent e) {
                // Both detectors see every event so pinch and swipe can mix, and returning true
                // keeps the stage receiving the whole gesture.
                pinch.onTouchEvent(e); fling.onTouchEvent(e);
                return true;
            }
        });

        counter = Ui.text(this, "", 12, Ui.MUTED, true);
        counter.setGravity(Gravity.CENTER);
        counter.setPadding(0, Ui.dp(this, 4), 0, Ui.dp(this, 4));
        root.addView(counter);
        root.addView(filterStrip());
        root.addView(strengthRow());
        root.addView(editorBar());
        // Runs only after all rows exist, because paintStrip and buildStripThumbs both walk
        // stripRow.
        paintStrip();
        buildStripThumbs();
        return root;
    }

    /** The horizontal filter gallery with live page thumbnails. */
    private android.view.View filterStrip() {
        HorizontalScrollView h = new HorizontalScrollView(this);
        h.setHorizontalScrollBarEnabled(false);
        stripRow = Ui.row(this);
        stripRow.setPadding(Ui.dp(this, 8), 0, Ui.dp(this, 8), Ui.dp(this, 2));
        // One entry per filter: a 48dp thumbnail tagged with its mode id, plus a label that may
        // wrap to two lines.
        for (int i = 0; i < FILTER_NAMES.length; i++) {
            final int mode = MODES[i];
            LinearLayout col = Ui.column(this);
            col.setGravity(Gravity.CENTER_HORIZONTAL);
            col.setPadding(Ui.dp(this, 5), Ui.dp(this, 4), Ui.dp(this, 5), Ui.dp(this, 4));
            ImageView th = new ImageView(this);
            th.setScaleType(ImageView.ScaleType.CENTER_CROP);
            th.setBackground(Ui.round(Ui.SURFACE2, 6, this));
            // The tag is the only link from a strip view back to its mode; paintStrip and
            // buildStripThumbs both read it.
            th.setTag(mode);
            col.addView(th, new LinearLayout.LayoutParams(Ui.dp(this, 48), Ui.dp(this, 48)));
            TextView l = Ui.text(this, FILTER_NAMES[i], 9.5f, Ui.MUTED, false);
            l.setGravity(Gravity.CENTER);
            l.setMaxLines(2);
            l.setPadding(0, Ui.dp(this, 3), 0, 0);
            col.addView(l, new LinearLayout.LayoutParams(Ui.dp(this, 54), -2));
            stripLabels.add(l);
            col.setOnClickListener(new android.view.View.OnClickListener() {
                @Override public void onClick(android.view.View v) {
                    filterMode = mode;
                    // Loads the saved strength for the newly chosen mode. setProgress fires
                    // onProgressChanged with fromUser false, which stores the same value back and
                    // refreshes the label without re-rendering.
                    if (strengthBar != null) strengthBar.setProgress(Prefs.filterAmount(ViewerActivity.this, mode));
                    paintStrip();
                    paintStrength();
                    show(idx);                     // live preview with this filter
                }
            });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
            lp.setMarginEnd(Ui.dp(this, 6));
            stripRow.addView(col, lp);
        }
        h.addView(stripRow);
        return h;
    }

    /** The filter-strength label and slider. */
    private android.view.View strengthRow() {
        LinearLayout col = Ui.column(this);
        col.setPadding(Ui.dp(this, 14), 0, Ui.dp(this, 14), Ui.dp(this, 4));
        strengthLabel = Ui.text(this, "", 11, Ui.MUTED, false);
        col.addView(strengthLabel);
        strengthBar = new SeekBar(this);
        strengthBar.setMax(100);
        // The slider runs 0..100 and starts at the stored strength for the current filterMode.
        strengthBar.setProgress(Prefs.filterAmount(this, filterMode));
        strengthBar.setProgressBackgroundTintList(android.content.res.ColorStateList.valueOf(0xFF2E3A47));
        strengthBar.setProgressTintList(android.content.res.ColorStateList.valueOf(Ui.PRIMARY));
        strengthBar.setThumbTintList(android.content.res.ColorStateList.valueOf(Ui.PRIMARY));
        strengthBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar s, int v, boolean fromUser) {
                // Every change, from the user or from code, is saved per filter mode, so each
                // filter keeps its own strength.
                Prefs.setFilterAmount(ViewerActivity.this, filterMode, v);
                paintStrength();
                // Code-driven changes skip the re-render; a drag re-renders on each step, and
                // releasing the thumb renders once more.
                if (fromUser) show(idx);           // live preview as you drag
            }
            @Override public void onStartTrackingTouch(SeekBar s) { }
            @Override public void onStopTrackingTouch(SeekBar s) { show(idx); }
        });
        col.addView(strengthBar, new LinearLayout.LayoutParams(-1, Ui.dp(this, 30)));
        paintStrength();
        return col;
    }

    /** Refresh the strength label for the selected filter. */
    public void paintStrength() {
        // Called while the UI is still being built, before the label exists, so it returns early
        // then.
        if (strengthLabel == null) return;
        String name = getString(R.string.filter_original);
        // Falls back to the "original" name when filterMode is not among MODES.
        for (int i = 0; i < MODES.length; i++) if (MODES[i] == filterMode) name = FILTER_NAMES[i];
        strengthLabel.setText(getString(R.string.filter_strength, name,
                Ui.num(Prefs.filterAmount(this, filterMode))));
        // The label is dimmed while the original (mode 0) is selected.
        strengthLabel.setTextColor(filterMode == Filters.ORIGINAL ? Ui.MUTED : Ui.TEXT);
    }

    /** Refresh the strip's selected-state highlight. */
    public void paintStrip() {
        if (stripRow == null) return;
        for (int i = 0; i < stripRow.getChildCount(); i++) {
            android.view.View c = stripRow.getChildAt(i);
            android.view.View thumb = ((ViewGroup) c).getChildAt(0);
            // An entry counts as selected when its thumbnail tag equals filterMode; it gets the
            // accent stroke and an accent-coloured label.
            boolean sel = thumb.getTag() != null && (Integer) thumb.getTag() == filterMode;
            c.setBackground(Ui.roundStroke(sel ? Ui.SURFACE2 : Ui.BG,
                    sel ? Ui.PRIMARY : Ui.BG, 8, this));
            if (i < stripLabels.size()) stripLabels.get(i).setTextColor(sel ? Ui.PRIMARY : Ui.MUTED);
        }
    }

    /** Render each filter onto the CURRENT page so the strip shows what each look does to this page. */
    private void buildStripThumbs() {
        if (stripRow == null || doc == null || doc.pages.isEmpty()) return;
        // Decodes the page at a 160px cap and converts it once, then runs each strip mode over
        // that small copy. Mode 0 reuses the decoded bitmap, and the page's stored rotation is not
        // applied. Any failure is swallowed and leaves the earlier thumbnails in place. Because
        // show() calls this, every page turn re-renders the whole strip.
        try {
            Bitmap src = Bitmaps.decode(doc.pages.get(Math.min(idx, doc.pages.size() - 1)).f, 160);
            if (src == null) return;
            Img small = Bitmaps.toImg(src);
            for (int i = 0; i < stripRow.getChildCount(); i++) {
                android.view.View thumb = ((ViewGroup) stripRow.getChildAt(i)).getChildAt(0);
                if (thumb instanceof ImageView) {
                    int mode = (Integer) thumb.getTag();
                    Bitmap pv = mode == Filters.ORIGINAL ? src : Bitmaps.toBitmap(Filters.apply(small, mode));
                    ((ImageView) thumb).setImageBitmap(pv);
                }
            }
        } catch (Throwable ignored) { }
    }

    /** The bottom dock: rotate, markup, to-text, signature and the accent "apply" button. */
    private android.view.View editorBar() {
        // Four equal-width actions built by barItem, followed by a fixed-width accent button that
        // applies the filter.
        LinearLayout bar = Ui.row(this);
        bar.setBackgroundColor(0xFF34485E);
        bar.setPadding(Ui.dp(this, 6), Ui.dp(this, 6), Ui.dp(this, 6), Ui.dp(this, 8));
        bar.addView(barItem(IconView.ROTATE, getString(R.string.editor_left), null,
                new android.view.View.OnClickListener() {
                    @Override public void onClick(android.view.View v) { rotate(); }
                }));
        bar.addView(barItem(IconView.PEN, getString(R.string.editor_markup), null,
                new android.view.View.OnClickListener() {
                    @Override public void onClick(android.view.View v) { ink("markup"); }
                }));
        bar.addView(barItem(IconView.TEXT, getString(R.string.editor_to_text), "100",
                new android.view.View.OnClickListener() {
                    @Override public void onClick(android.view.View v) { ocr(); }
                }));
        bar.addView(barItem(IconView.PEN, getString(R.string.editor_signature), "♛",
                new android.view.View.OnClickListener() {
                    @Override public void onClick(android.view.View v) { ink("signature"); }
                }));
        // The accent "apply edits" action — saves the selected filter onto the page and leaves.
        FrameLayout apply = new FrameLayout(this);
        apply.setBackground(Ui.round(Ui.PRIMARY, 12, this));
        apply.addView(Ui.icon(this, IconView.CHECK, 20, Ui.ON_ACCENT),
                new FrameLayout.LayoutParams(Ui.dp(this, 20), Ui.dp(this, 20), Gravity.CENTER));
        apply.setOnClickListener(new android.view.View.OnClickListener() {
            @Override public void onClick(android.view.View v) { applyFilterThenFinish(); }
        });
        LinearLayout.LayoutParams ap = new LinearLayout.LayoutParams(Ui.dp(this, 52), Ui.dp(this, 40));
        ap.setMarginStart(Ui.dp(this, 8));
        bar.addView(apply, ap);
        return bar;
    }

    private android.view.View barItem(int icon, String label, String badge,
            android.view.View.OnClickListener click) {
        LinearLayout col = Ui.column(this);
        col.setGravity(Gravity.CENTER);
        FrameLayout fr = new FrameLayout(this);
        fr.addView(Ui.icon(this, icon, 20, Ui.TEXT),
                new FrameLayout.LayoutParams(Ui.dp(this, 20), Ui.dp(this, 20), Gravity.CENTER));
        // The optional badge sits in the top-end corner of the icon; "♛" gets one background
        // colour and any other text gets another.
        if (badge != null) {
            TextView nb = Ui.text(this, badge, 8.5f, 0xFFFFFFFF, true);
            nb.setGravity(Gravity.CENTER);
            nb.setPadding(Ui.dp(this, 3), 0, Ui.dp(this, 3), 0);
            nb.setBackground(Ui.round("♛".equals(badge) ? 0xFFE0A32E : 0xFFD9342B, 6, this));
            FrameLayout.LayoutParams bp = new FrameLayout.LayoutParams(-2, Ui.dp(this, 12));
            bp.gravity = Gravity.TOP | Gravity.END;
            fr.addView(nb, bp);
        }
        col.addView(fr, new LinearLayout.LayoutParams(Ui.dp(this, 26), Ui.dp(this, 22)));
        TextView t = Ui.text(this, label, 10, Ui.TEXT, false);
        t.setGravity(Gravity.CENTER);
        t.setPadding(0, Ui.dp(this, 3), 0, 0);
        col.addView(t);
        col.setOnClickListener(click);
        // Zero width with weight 1 splits the dock's width evenly among the items.
        col.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1));
        return col;
    }

    /** Saves the previewed filter onto the page as the real edit, then leaves. */
    public void applyFilterThenFinish() {
        if (doc == null || doc.pages.isEmpty()) { finish(); return; }
        final Store.Pg pe = doc.pages.get(idx);
        // Page, mode and strength are captured before the background work starts, so later UI
        // changes cannot alter what gets written.
        final int mode = filterMode;
        final int amount = Prefs.filterAmount(this, mode);
        // With the original selected there is nothing to bake in, so the viewer just closes.
        if (mode == Filters.ORIGINAL) { finish(); return; }
        // The full-size edit runs in the background.
        Bg.run(this, new Runnable() {
            @Override public void run() {
                // Single-element array so the inner Runnable can set the flag and the UI-thread
                // Runnable can read it.
                final boolean[] failed = {false};
                try {
                    Bitmap full = Bitmaps.decodeFull(pe.f);
                    if (full == null) throw new RuntimeException("page missing");
                    Img img = Bitmaps.toImg(full);
                    // The full-size bitmap is released as soon as its pixels are in the Img, so
                    // only the Img copy and the filter output stay in memory.
                    full.recycle();
                    // Blends the filtered copy into img at the saved strength (0..100 from the
                    // slider), using the full-resolution image rather than the 2000px preview.
                    Filters.blendInPlace(img, Filters.apply(img, mode), amount);
                    Bitmap out = Bitmaps.toBitmap(img);
                    // Overwrites the page's own file, so the filtered pixels replace the capture;
                    // the rotation in r is untouched and stays a stored setting.
                    Bitmaps.saveJpeg(out, pe.f, 95);
                    out.recycle();
                    // Resetting the page filter keeps show() and renderPage from applying the same
                    // filter a second time on top of the saved pixels.
                    pe.fl = Filters.ORIGINAL;   // baked into the pixels
                    Bitmap th = Bitmaps.renderPage(pe, 420);
                    // The 420px thumbnail is rendered from the updated page but written only when
                    // the page has a thumbnail path.
                    if (pe.t != null && pe.t.length() > 0) Bitmaps.saveJpeg(th, pe.t, 82);
                    Store.save(ViewerActivity.this, doc);
                } catch (Throwable t) {
                    // Any failure in decode, filtering, saving or the store write lands here; the
                    // viewer still closes, with a toast.
                    failed[0] = true;
                }
                // Toast and finish have to run on the UI thread, because this Runnable runs on the
                // background thread started by Bg.run.
                runOnUiThread(new Runnable() {
                    @Override public void run() {
                        if (failed[0]) Ui.toast(ViewerActivity.this, getString(R.string.filter_failed));
                        finish();
                    }
                });
            }
        }, null);
    }

    /** Opens the drawing editor ("markup" / "signature") over this page. */
    public void ink(String mode) {
        if (doc == null || doc.pages.isEmpty()) return;
        // Passes document id, page index and editor mode; onResume reloads the document when the
        // editor returns.
        startActivity(new Intent(this, InkActivity.class)
                .putExtra("docId", doc.id).putExtra("index", idx).putExtra("mode", mode));
    }

    /** Opens OCR for this page. */
    public void ocr() {
        if (doc == null || doc.pages.isEmpty()) return;
        Intent ii = new Intent(this, OcrActivity.class);
        // Sends the page's image path along with the document id and index.
        ii.putExtra("image", doc.pages.get(idx).f);
        ii.putExtra("docId", doc.id);
        ii.putExtra("index", idx);
        startActivity(ii);
    }

    public void show(int i) {
        // Clamps the request, e.g. show(7) on a 5-page document lands on index 4 and show(-1) on
        // 0, then clears any zoom and pan from the previous page.
        idx = Math.max(0, Math.min(doc.pages.size() - 1, i));
        zoom = 1f;
        page.setScaleX(1f); page.setScaleY(1f);
        page.setTranslationX(0); page.setTranslationY(0);
        Store.Pg pe = doc.pages.get(idx);
        // Only a newly opened page replaces filterMode; re-showing it keeps the chosen filter.
        if (idx != shown) filterMode = pe.fl; // open on the page's own filter (live preview)
        shown = idx;
        paintStrip();
        paintStrength();
        // Preview decode capped at 2000px; the selected filter is blended on top for the live preview.
        try {
            // The preview decode is capped at 2000px. The stored quarter turns are then applied,
            // e.g. r = 3 rotates 270 degrees, and the unrotated bitmap is released.
            Bitmap bmp = Bitmaps.decode(pe.f, 2000);
            if (bmp != null && pe.r != 0) {
                Bitmap rot = Bitmaps.rotate(bmp, pe.r * 90);
                bmp.recycle();
                bmp = rot;
            }
            // With a filter set, the preview shows the original blended with the filtered copy at
            // the mode's saved strength, leaving the page file untouched.
            if (filterMode != Filters.ORIGINAL) {
                Img pi = Bitmaps.toImg(bmp);
                Bitmap fb = Bitmaps.toBitmap(Filters.blend(pi, Filters.apply(pi, filterMode),
                        Prefs.filterAmount(ViewerActivity.this, filterMode)));
                // The previous bitmap is released only when blending produced a distinct one.
                if (fb != null && fb != bmp) { bmp.recycle(); bmp = fb; }
            }
            page.setImageBitmap(bmp);
        } catch (Throwable t) { page.setImageDrawable(null); }
        // Both labels are one-based; index 2 of 5 pages shows "3" in the bar and "3 <of_pages> 5"
        // below the stage.
        pageNo.setText(Ui.num(idx + 1));
        counter.setText(Ui.num(idx + 1) + " " + getString(R.string.of_pages) + " "
                + Ui.num(doc.pages.size()));
        // Rebuilds the strip from the page just shown.
        buildStripThumbs();
    }

    /** Opens the collage editor pre-loaded with the current page. */
    public void collage() {
        // The collage screen receives the page index under the key "page", not "index" as the ink
        // and OCR screens do.
        startActivity(new Intent(this, CollageActivity.class)
                .putExtra("docId", doc.id).putExtra("page", idx));
    }

    public void menu(android.view.View anchor) {
        PopupMenu pm = new PopupMenu(this, anchor);
        // Item ids, not positions, decide the action: collage (id 6) is placed before delete (id
        // 5) in the menu.
        pm.getMenu().add(0, 1, 0, getString(R.string.save_to_gallery));
        pm.getMenu().add(0, 2, 1, getString(R.string.retake));
        pm.getMenu().add(0, 3, 2, getString(R.string.rotate));
        pm.getMenu().add(0, 4, 3, getString(R.string.edit_page));
        pm.getMenu().add(0, 6, 4, getString(R.string.doc_collage));
        pm.getMenu().add(0, 5, 5, getString(R.string.delete));
        pm.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override public boolean onMenuItemClick(MenuItem it) {
                int id = it.getItemId();
                if (id == 1) saveToGallery();
                else if (id == 2) retake();
                else if (id == 3) rotate();
                else if (id == 4) edit();
                else if (id == 6) collage();
                else if (id == 5) delete();
                return true;
            }
        });
        pm.show();
    }

    /** Exports this one page (rotation applied) to the phone gallery. */
    public void saveToGallery() {
        try {
            Store.Pg pe = doc.pages.get(idx);
            // Exports at full resolution; only the stored rotation is applied, not the page's
            // filter setting.
            Bitmap bmp = Bitmaps.decodeFull(pe.f);
            if (bmp == null) { Ui.toast(this, getString(R.string.state_page_missing)); return; }
            if (pe.r != 0) {
                Bitmap r = Bitmaps.rotate(bmp, pe.r * 90);
                bmp.recycle();
                bmp = r;
            }
            // The file name is based on the one-based page number, e.g. index 0 gives "page-1".
            java.io.File out = Exports.newFile(this, "page-" + Ui.num(idx + 1), ".jpg");
            Bitmaps.saveJpeg(bmp, out.getAbsolutePath(), 95);
            bmp.recycle();
            Exports.resultDialog(this, out);
        } catch (Throwable t) { Ui.toast(this, getString(R.string.state_failed)); }
    }

    /** Captures a new shot, inserted as a page after the current one. */
    public void retake() {
        // The result comes back in onActivityResult, which inserts the captured image as a new
        // page.
        startActivityForResult(new Intent(this, CaptureActivity.class), REQ_RETAKE);
    }

    @Override
    protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        if (ExportFolder.handle(this, req, res, data) || SaveAs.handle(this, req, res, data)) return;
        // Acts only on a successful retake that returns an image path; anything else leaves the
        // document as it was.
        if (req == REQ_RETAKE && res == RESULT_OK && data != null) {
            String path = data.getStringExtra("path");
            if (path == null) return;
            Store.Pg pe = new Store.Pg();
            pe.f = path;
            // A new thumbnail file is created for the document. If the 500px thumbnail write
            // fails, the page still keeps this path.
            pe.t = Store.newThumbFile(this, doc.id).getAbsolutePath();
            try {
                Bitmap th = Bitmaps.decode(path, 500);
                if (th != null) { Bitmaps.saveJpeg(th, pe.t, 82); th.recycle(); }
            } catch (Throwable ignored) { }
            // Inserts directly after the current page, saves, then shows the new page, e.g. idx 1
            // puts the capture at index 2 and shows it.
            doc.pages.add(idx + 1, pe);
            Store.save(this, doc);
            show(idx + 1);
        }
    }

    public void rotate() {
        Store.Pg p = doc.pages.get(idx);
        // The rotation counts quarter turns and wraps after four, e.g. r = 3 becomes 0.
        p.r = (p.r + 1) % 4;
        // The new rotation is saved before the thumbnail work, so a failed thumbnail update still
        // keeps it.
        Store.save(this, doc);
        try {
            // The page file itself is never rotated, so the thumbnail is rebuilt from it with the
            // full new turn count, r × 90 degrees, rather than by turning the old thumbnail again.
            Bitmap bmp = Bitmaps.decode(p.f, 500);
            if (bmp != null && p.t != null) {
                Bitmap r = Bitmaps.rotate(bmp, p.r * 90);
                Bitmaps.saveJpeg(r, p.t, 82);
                r.recycle();
                bmp.recycle();
            }
        } catch (Throwable ignored) { }
        show(idx);
    }

    public void edit() {
        Store.Pg p = doc.pages.get(idx);
        Intent it = new Intent(this, PageActivity.class);
        // The page editor gets the image path, document id and page index, so it edits this page.
        it.putExtra("image", p.f);
        it.putExtra("docId", doc.id);
        it.putExtra("index", idx);
        startActivity(it);
    }

    public void delete() {
        new AlertDialog.Builder(this).setTitle(R.string.delete)
                .setMessage(getString(R.string.delete_page_q))
                .setPositiveButton(R.string.delete, new android.content.DialogInterface.OnClickListener() {
                    @Override public void onClick(android.content.DialogInterface d, int w) {
                        // Removes the page shown when the dialog was confirmed and saves the
                        // document at once.
                        doc.pages.remove(idx);
                        Store.save(ViewerActivity.this, doc);
                        // Deleting the only page closes the viewer. Otherwise the same index now
                        // holds the next page, or falls back one: with 3 pages and idx 2, deletion
                        // leaves 2 pages and show(1) displays the new last page.
                        if (doc.pages.isEmpty()) finish();
                        else show(Math.min(idx, doc.pages.size() - 1));
                    }
                })
                .setNegativeButton(R.string.cancel, null).show();
    }
}

/*
 * Shows one scanned page with a live preview and lets the user pick a filter mode, its strength,
 * optional contrast, brightness and sharpness, and quarter-turn rotation before saving. The intent
 * supplies the image path and, for an existing page, a document id and page index. A downscaled
 * copy is decoded in the background into base. Every control updates a field and calls
 * refreshPreview, which renders a rotated copy off the UI thread and posts it to the preview.
 * Saving re-renders the full image, writes a JPEG and thumbnail, and either updates the page at
 * index or appends a new page, creating a document when no id was given.
 */
package com.selrelio.ibmscan;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.selrelio.ibmscan.core.Filters;
import com.selrelio.ibmscan.core.Img;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * شاشة الصفحة: معاينة فورية + اختيار فلتر من 5 أشكال + شريط شدة 0-100
 * + تعديل يدوي اختياري (تباين/سطوع/وضوح) + تدوير + حفظ في المستند.
 */
public class PageActivity extends Activity {
    /**
     * Request codes for onActivityResult: a capture result is sent to cropping, and a crop result
     * opens a fresh PageActivity for the next page.
     */
    static final int REQ_CAPTURE = 201;
    static final int REQ_CROP = 202;

    /**
     * image is the source file path from the intent. docId stays empty when the saved page must
     * start a new document.
     */
    private String image, docId;
    /**
     * -1 means a new page is being added; a value of 0 or more edits that page of docId.
     */
    private int index = -1;
    /**
     * fl is the mode passed to Filters and starts at the first chip's mode; rot counts quarter
     * turns 0..3; amt is strength 0..100; con and bri span -100..100 and sha 0..100, matching
     * their sliders.
     */
    private int fl = Filters.NO_SHADOW, rot = 0, amt = 100, con = 0, bri = 0, sha = 0;
    /**
     * Chip i shows chipNames[i] and selects chipModes[i], so the order must match chipNames; the
     * original is left unfiltered by render and buildThumbs.
     */
    private static final int[] chipModes = {Filters.NO_SHADOW, Filters.ORIGINAL, Filters.SHARPEN,
            Filters.COLOR, Filters.GRAY};
    private String[] chipNames;

    private ImageView preview;
    private TextView amountLabel, conLabel, briLabel, shaLabel;
    private SeekBar amountBar;
    private LinearLayout manualPanel;
    private TextView[] chips;
    private LinearLayout[] chipBoxes;
    private ImageView[] chipThumbs;
    /**
     * Preview source decoded with size 1500; refreshPreview does nothing while it is still null.
     */
    private Bitmap base;
    /**
     * Covers the whole screen to show working and error states during decoding and saving.
     */
    private StateOverlay overlay;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        Ui.apply(this);
        chipNames = new String[]{getString(R.string.filter_no_shadow), getString(R.string.filter_original), getString(R.string.filter_lighten), getString(R.string.filter_magic), getString(R.string.filter_gray)};
        image = getIntent().getStringExtra("image");
        docId = getIntent().getStringExtra("docId");
        index = getIntent().getIntExtra("index", -1);
        if (docId == null) docId = ""; // إضافة صفحة جديدة تُنشأ عند أول حفظ
        // Without an image path the activity closes before any view is built.
        if (image == null) { finish(); return; }

        LinearLayout root = Ui.column(this);
        root.setBackgroundColor(Ui.BG);
        root.addView(Ui.header(this, getString(R.string.filter_title), true));

        FrameLayout pf = new FrameLayout(this);
        pf.setBackground(Ui.roundStroke(Ui.SURFACE, Ui.BORDER, 16, this));
        pf.setClipToOutline(true);
        pf.setBackgroundColor(0xFF1A1A1A);
        preview = new ImageView(this);
        preview.setScaleType(ImageView.ScaleType.FIT_CENTER);
        pf.addView(preview, new FrameLayout.LayoutParams(-1, -1));
        // Zero height with weight 1 lets the preview fill whatever space the chips, adjust panel
        // and footer leave.
        root.addView(pf, new LinearLayout.LayoutParams(-1, 0, 1));

        // شريط الفلاتر (أشكال تعكس التأثير فعلياً)
        HorizontalScrollView hs = new HorizontalScrollView(this);
        hs.setHorizontalScrollBarEnabled(false);
        LinearLayout chipRow = Ui.row(this);
        chipRow.setPadding(Ui.dp(this, 8), Ui.dp(this, 10), Ui.dp(this, 8), Ui.dp(this, 10));
        chips = new TextView[chipNames.length];
        chipBoxes = new LinearLayout[chipNames.length];
        chipThumbs = new ImageView[chipNames.length];
        // chips, chipBoxes and chipThumbs share index i with chipModes and chipNames, which
        // paintChips and buildThumbs rely on.
        for (int i = 0; i < chipNames.length; i++) {
            // Final copy so the listener and the badge check use this chip's own index, not the
            // loop variable.
            final int n = i;
            LinearLayout box = Ui.column(this);
            box.setGravity(Gravity.CENTER_HORIZONTAL);
            box.setPadding(Ui.dp(this, 6), Ui.dp(this, 6), Ui.dp(this, 6), Ui.dp(this, 6));
            ImageView thumb = new ImageView(this);
            thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
            thumb.setBackground(Ui.round(Ui.SURFACE2, 8, this));
            FrameLayout tf = new FrameLayout(this);
            tf.addView(thumb, new FrameLayout.LayoutParams(-1, -1));
            // بطاقة «تجريبي» لشكل «بدون ظل» التجريبي
            if (n == 0) {
                TextView badge = Ui.text(this, getString(R.string.filter_beta), 8.5f, 0xFFFFFFFF, true);
                badge.setPadding(Ui.dp(this, 4), Ui.dp(this, 1), Ui.dp(this, 4), Ui.dp(this, 1));
                badge.setBackground(Ui.round(0xFFD9342B, 6, this));
                FrameLayout.LayoutParams bp = new FrameLayout.LayoutParams(-2, -2);
                bp.gravity = Gravity.TOP | Gravity.END; bp.topMargin = Ui.dp(this, 3); bp.setMarginEnd(Ui.dp(this, 3));
                tf.addView(badge, bp);
            }
            box.addView(tf, new LinearLayout.LayoutParams(Ui.dp(this, 68), Ui.dp(this, 68)));
            TextView name = Ui.text(this, chipNames[i], 11, Ui.TEXT, false);
            name.setGravity(Gravity.CENTER);
            name.setPadding(0, Ui.dp(this, 4), 0, 0);
            box.addView(name);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
            lp.setMarginEnd(Ui.dp(this, 8));
            box.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // Switching mode reloads the strength saved for that mode. Setting the bar
                    // fires onProgressChanged with fromUser false when the value changes, which
                    // only stores and relabels, so the preview is refreshed explicitly here.
                    fl = chipModes[n];
                    loadStrength();
                    paintChips(); refreshPreview();
                }
            });
            chips[i] = name; chipBoxes[i] = box; chipThumbs[i] = thumb;
            chipRow.addView(box, lp);
        }
        hs.addView(chipRow);
        root.addView(hs);

        View dv = new View(this);
        dv.setBackgroundColor(Ui.BORDER);
        // Math.max keeps the divider visible if Ui.dp rounds 0.7dp down to 0.
        LinearLayout.LayoutParams dlp = new LinearLayout.LayoutParams(-1, Math.max(1, Ui.dp(this, 0.7f)));
        dlp.topMargin = Ui.dp(this, 8); dlp.bottomMargin = Ui.dp(this, 4);
        root.addView(dv, dlp);

        LinearLayout adjust = Ui.column(this);
        adjust.setPadding(Ui.dp(this, 12), 0, Ui.dp(this, 12), Ui.dp(this, 6));

        // شريط الشدة (0-100)
        amt = Prefs.filterAmount(this, fl); // تُستعاد شدة الفلتر المحفوظة
        // Created after amt is restored so the first label shows the saved strength.
        amountLabel = Ui.text(this, strengthLabel(), 12, Ui.MUTED, false);
        adjust.addView(amountLabel);
        amountBar = new SeekBar(this);
        amountBar.setMax(100); amountBar.setProgress(amt);
        amountBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Every change, programmatic or not, is saved under the current fl; the preview
            // re-renders only for user drags and once more on release.
            @Override public void onProgressChanged(SeekBar s, int v, boolean u) {
                amt = v;
                Prefs.setFilterAmount(PageActivity.this, fl, v); // حفظ شدة هذا الفلتر
                amountLabel.setText(strengthLabel());
                if (u) refreshPreview();
            }
            @Override public void onStartTrackingTouch(SeekBar s) { }
            @Override public void onStopTrackingTouch(SeekBar s) { refreshPreview(); }
        });
        adjust.addView(amountBar);
        adjust.addView(Ui.text(this, getString(R.string.range_hint, Ui.num(0), Ui.num(100)), 10.5f, Ui.MUTED, false));

        // لوحة التعديل اليدوي (اختيارية)
        TextView manualToggle = Ui.text(this, "تعديل يدوي: تباين / سطوع / وضوح", 13, Ui.PRIMARY, true);
        manualToggle.setPadding(0, Ui.dp(this, 6), 0, Ui.dp(this, 4));
        adjust.addView(manualToggle);
        manualPanel = Ui.column(this);
        // Hidden until the toggle below is tapped; the toggle flips between VISIBLE and GONE.
        manualPanel.setVisibility(View.GONE);
        conLabel = Ui.text(this, "التباين: " + Ui.num(0), 12, Ui.MUTED, false);
        briLabel = Ui.text(this, "السطوع: " + Ui.num(0), 12, Ui.MUTED, false);
        shaLabel = Ui.text(this, "الوضوح: " + Ui.num(0), 12, Ui.MUTED, false);
        manualPanel.addView(conLabel);
        // Initial values come from con, bri and sha, which are all 0 at this point.
        final SeekBar conBar = slider(-100, 100, con, new OnVal() { public void set(int v) { con = v; conLabel.setText("التباين: " + Ui.num(v)); refreshPreview(); } });
        manualPanel.addView(conBar);
        manualPanel.addView(briLabel);
        final SeekBar briBar = slider(-100, 100, bri, new OnVal() { public void set(int v) { bri = v; briLabel.setText("السطوع: " + Ui.num(v)); refreshPreview(); } });
        manualPanel.addView(briBar);
        manualPanel.addView(shaLabel);
        final SeekBar shaBar = slider(0, 100, sha, new OnVal() { public void set(int v) { sha = v; shaLabel.setText("الوضوح: " + Ui.num(v)); refreshPreview(); } });
        manualPanel.addView(shaBar);
        TextView reset = Ui.text(this, "إرجاع للفلتر الأصلي", 13, Ui.TEXT, true);
        reset.setGravity(Gravity.CENTER);
        reset.setPadding(0, Ui.dp(this, 10), 0, Ui.dp(this, 10));
        reset.setBackground(Ui.roundStroke(Ui.SURFACE2, Ui.BORDER, 12, this));
        LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(-1, -2);
        rlp.topMargin = Ui.dp(this, 10);
        reset.setLayoutParams(rlp);
        reset.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            // Clears the manual values and their bars (a bar's progress is its value less its
            // minimum) and restores strength 100 for the current filter only, saving it so the
            // next visit starts at 100.
            con = bri = sha = 0;
            conBar.setProgress(100); briBar.setProgress(100); shaBar.setProgress(0);
            amt = 100; Prefs.setFilterAmount(PageActivity.this, fl, 100);
            if (amountBar != null) amountBar.setProgress(100);
            amountLabel.setText(strengthLabel());
            conLabel.setText("التباين: " + Ui.num(0)); briLabel.setText("السطوع: " + Ui.num(0)); shaLabel.setText("الوضوح: " + Ui.num(0));
            amountLabel.setText("شدة الفلتر: " + Ui.num(100));
            refreshPreview();
        } });
        manualPanel.addView(reset);
        adjust.addView(manualPanel);
        manualToggle.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            manualPanel.setVisibility(manualPanel.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
        } });
        root.addView(adjust);

        // أزرار أسفل الشاشة
        LinearLayout foot = Ui.row(this);
        foot.setPadding(Ui.dp(this, 10), Ui.dp(this, 6), Ui.dp(this, 10), Ui.dp(this, 14));
        TextView rotBtn = Ui.text(this, getString(R.string.rotate), 14, Ui.PRIMARY, true);
        rotBtn.setPadding(Ui.dp(this, 12), Ui.dp(this, 10), Ui.dp(this, 12), Ui.dp(this, 10));
        rotBtn.setBackground(Ui.roundStroke(Ui.SURFACE, Ui.BORDER, 12, this));
        // Cycles 0→1→2→3→0; refreshPreview turns by 90*rot degrees, so three taps give 270.
        rotBtn.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { rot = (rot + 1) % 4; refreshPreview(); } });
        View sp = new View(this);
        TextView next = Ui.text(this, getString(R.string.next_page), 14, Ui.PRIMARY, true);
        next.setPadding(Ui.dp(this, 14), Ui.dp(this, 10), Ui.dp(this, 14), Ui.dp(this, 10));
        next.setBackground(Ui.roundStroke(Ui.SURFACE, Ui.BORDER, 12, this));
        // true saves and then starts capturing another page for the same document.
        next.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { savePage(true); } });
        LinearLayout.LayoutParams nlp = new LinearLayout.LayoutParams(-2, -2);
        nlp.setMarginEnd(Ui.dp(this, 8));
        TextView save = Ui.text(this, getString(R.string.save_page), 15, Ui.ON_ACCENT, true);
        save.setPadding(Ui.dp(this, 18), Ui.dp(this, 11), Ui.dp(this, 18), Ui.dp(this, 11));
        save.setBackground(Ui.round(Ui.PRIMARY, 12, this));
        // false saves and then opens the document screen.
        save.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { savePage(false); } });
        foot.addView(save);
        foot.addView(next, nlp);
        // Zero-width weighted spacer pushes the rotate button to the far end of the row.
        foot.addView(sp, new LinearLayout.LayoutParams(0, 1, 1));
        foot.addView(rotBtn);
        root.addView(foot);

        overlay = new StateOverlay(this);
        FrameLayout full = new FrameLayout(this);
        full.addView(root, new FrameLayout.LayoutParams(-1, -1));
        // Added after root so the overlay draws on top of the page layout.
        full.addView(overlay, new FrameLayout.LayoutParams(-1, -1));
        setContentView(full);

        // Highlights the default chip first; it is painted again below if a stored page overrides
        // fl.
        paintChips();
        // Editing needs both a valid index and a non-empty id; the page's saved filter and
        // rotation replace the defaults. A missing document or out-of-range index keeps the
        // defaults.
        if (index >= 0 && docId.length() > 0) {
            Store.Doc d = Store.load(this, docId);
            if (d != null && index < d.pages.size()) {
                fl = d.pages.get(index).fl; rot = d.pages.get(index).r;
                // The strength saved for the page's own filter, as a chip tap loads it.
                loadStrength();
                paintChips();
            }
        }
        // Runs last because it uses overlay and, on success, the chip thumbnails and preview.
        loadBase();
    }

    /**
     * Decodes base in the first runnable; the second then either shows thumbnails and the preview
     * or an error whose button closes the screen.
     */
    private void loadBase() {
        overlay.working(getString(R.string.state_open_page), getString(R.string.state_wait));
        Bg.run(this, new Runnable() {
            @Override public void run() { base = Bitmaps.decode(image, 1500); }
        }, new Runnable() {
            @Override public void run() {
                if (base != null) { overlay.hide(); buildThumbs(); refreshPreview(); }
                else overlay.error(getString(R.string.state_page_missing), getString(R.string.state_page_missing_hint),
                        getString(R.string.state_back), new View.OnClickListener() { public void onClick(View v) { finish(); } });
            }
        });
    }

    /**
     * Receives a slider value already shifted back into the slider's own min..max range.
     */
    /** Loads the strength saved for fl into amt, the strength bar and its label. */
    private void loadStrength() {
        amt = Prefs.filterAmount(this, fl); // شدة محفوظة للفلتر
        if (amountBar != null) amountBar.setProgress(amt);
        if (amountLabel != null) amountLabel.setText(strengthLabel());
    }

    interface OnVal { void set(int v); }
    /**
     * Maps min..max onto SeekBar's 0..max-min. With -100..100 the bar max is 200, value 0 becomes
     * progress 100, and progress 150 reports 50. The callback fires on user drags and again on
     * release with the final value.
     */
    private SeekBar slider(int min, int max, int val, final OnVal o) {
        SeekBar s = new SeekBar(this);
        s.setMax(max - min);
        s.setProgress(val - min);
        s.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar x, int v, boolean u) { if (u) o.set(min + v); }
            @Override public void onStartTrackingTouch(SeekBar x) { }
            @Override public void onStopTrackingTouch(SeekBar x) { o.set(min + x.getProgress()); }
        });
        return s;
    }

    /**
     * Highlights the chip whose mode equals fl; if fl matches no chip, none is highlighted.
     */
    public void paintChips() {
        for (int i = 0; i < chips.length; i++) {
            boolean active = chipModes[i] == fl;
            if (chipBoxes != null && chipBoxes[i] != null)
                chipBoxes[i].setBackground(Ui.roundStroke(active ? Ui.SURFACE2 : Ui.SURFACE, active ? Ui.PRIMARY : Ui.BORDER, 12, this));
            chips[i].setTextColor(active ? Ui.PRIMARY : Ui.MUTED);
        }
    }

    /** مصغّرات لكل فلتر تُعرض في شريط الفلاتر (خيط خلفية). */
    public void buildThumbs() {
        // A small 220 copy is decoded before the task starts; if decoding fails or the chips are
        // absent, no thumbnails are made.
        final Bitmap src = Bitmaps.decode(image, 220);
        if (src == null || chipThumbs == null) return;
        Bg.run(this, new Runnable() {
            @Override public void run() {
                for (int i = 0; i < chipNames.length; i++) {
                    final int n = i;
                    // Mode 0 reuses the decoded copy; other modes run Filters.apply at full
                    // strength, ignoring amt, rotation and manual values.
                    Bitmap out = (chipModes[n] == Filters.ORIGINAL) ? src
                            : Bitmaps.toBitmap(Filters.apply(Bitmaps.toImg(src), chipModes[n]));
                    final Bitmap fb = out;
                    // Each thumbnail is posted to the UI as soon as it is ready rather than after
                    // the whole loop.
                    PageActivity.this.runOnUiThread(new Runnable() { public void run() {
                        if (chipThumbs[n] != null) chipThumbs[n].setImageBitmap(fb);
                    } });
                }
            }
        }, null);
    }

    public void refreshPreview() {
        // base and rot are read before the background work, so later taps do not change this
        // render's input; render itself reads fl, amt, con, bri and sha when it runs.
        final Bitmap src = base;
        if (src == null) return;
        final int r = rot;
        Bg.run(this, new Runnable() {
            @Override public void run() {
                Bitmap x = src;
                // r quarter turns become degrees, e.g. r=2 rotates 180.
                if (r != 0) x = Bitmaps.rotate(src, 90 * r);
                final Bitmap fb = render(x);
                PageActivity.this.runOnUiThread(new Runnable() { public void run() { preview.setImageBitmap(fb); } });
            }
        }, null);
    }

    /**
     * Shared by the preview and saving. A non-zero mode blends the filter output into img by amt
     * percent, so amt has no effect for the original mode; the manual adjustment runs only if a
     * value is non-zero.
     */
    public Bitmap render(Bitmap src) {
        Img img = Bitmaps.toImg(src);
        if (fl != Filters.ORIGINAL) {
            Filters.blendInPlace(img, Filters.apply(img, fl), amt);
        }
        // Filters.adjust returns a new Img, so img is reassigned.
        if (con != 0 || bri != 0 || sha != 0) img = Filters.adjust(img, con, bri, sha);
        return Bitmaps.toBitmap(img);
    }

    /** نص شريط الشدة: اسم الفلتر الحالي مع قيمة الشدة. */
    public String strengthLabel() {
        String name = getString(R.string.filter_original);
        for (int i = 0; i < chipModes.length; i++) if (chipModes[i] == fl) { name = chipNames[i]; break; }
        return getString(R.string.filter_strength, name, Ui.num(amt));
    }

    /** خلط RGB بين الأصل والفلتر المكتمل حسب الشدة 0..100. */
    private static Img blend(Img a, Img b, int pct) {
        if (pct >= 100) return b;
        if (pct <= 0) return a;
        Img r = a.copy();
        double f = pct / 100.0;
        for (int i = 0; i < r.px.length; i++) {
            int pa = a.px[i], pb = b.px[i];
            int nr = (int) ((pa >> 16 & 255) * (1 - f) + (pb >> 16 & 255) * f);
            int ng = (int) ((pa >> 8 & 255) * (1 - f) + (pb >> 8 & 255) * f);
            int nb = (int) ((pa & 255) * (1 - f) + (pb & 255) * f);
            r.px[i] = (pa & 0xFF000000) | (nr << 16) | (ng << 8) | nb;
        }
        return r;
    }

    /**
     * idBox lets the background task hand a newly created document id to the completion runnable,
     * which stores it in docId.
     */
    public void savePage(final boolean thenNext) {
        overlay.working(getString(R.string.state_saving), getString(R.string.state_wait));
        final String[] idBox = {docId};
        Bg.run(this, new Runnable() {
            @Override public void run() {
                // Edit branch: a missing document or out-of-range index stops the task without
                // writing anything.
                if (index >= 0 && idBox[0].length() > 0) {
                    Store.Doc d = Store.load(PageActivity.this, idBox[0]);
                    if (d == null || index >= d.pages.size()) return;
                    Store.Pg p = d.pages.get(index);
                    // Rotation is stored on the page record, not baked into the JPEG, because
                    // render does not rotate; the full-resolution render overwrites the page file
                    // at quality 95.
                    p.r = rot; p.fl = Filters.ORIGINAL;
                    Bitmap full = Bitmaps.decodeFull(image);
                    if (full != null) {
                        Bitmap out = render(full);
                        Bitmaps.saveJpeg(out, p.f, 95);
                        // out is recycled only when render returned a different bitmap, then the
                        // decoded source.
                        if (out != full) out.recycle();
                        full.recycle();
                    }
                    // The thumbnail is rebuilt from the updated record before the document is
                    // saved, so the stored thumbnail path is current.
                    writeThumb(p, idBox[0]);
                    Store.save(PageActivity.this, d);
                } else {
                    // Without an id, a new document is created and named with a date in the Arabic
                    // locale, and its id goes into idBox.
                    if (idBox[0].length() == 0) {
                        Store.Doc nd = Store.create(PageActivity.this, "مستند "
                                + new SimpleDateFormat("d MMM HH:mm", new Locale("ar")).format(new Date()));
                        idBox[0] = nd.id;
                    }
                    Store.Doc d = Store.load(PageActivity.this, idBox[0]);
                    if (d == null) return;
                    // New-page branch: renders into a new page file, builds the record with path,
                    // rotation and filter, writes its thumbnail, then appends and saves.
                    File f = Store.newPageFile(PageActivity.this, idBox[0]);
                    Bitmap full = Bitmaps.decodeFull(image);
                    Bitmap out = render(full);
                    Bitmaps.saveJpeg(out, f.getAbsolutePath(), 95);
                    if (out != full) out.recycle();
                    full.recycle();
                    Store.Pg p = new Store.Pg();
                    p.f = f.getAbsolutePath(); p.r = rot; p.fl = Filters.ORIGINAL;
                    writeThumb(p, idBox[0]);
                    d.pages.add(p);
                    Store.save(PageActivity.this, d);
                }
            }
        }, new Runnable() {
            @Override public void run() {
                // docId takes the saved id so a next page captured from here lands in the same
                // document.
                overlay.hide();
                docId = idBox[0];
                if (thenNext) {
                    // The capture result continues in onActivityResult through cropping.
                    startActivityForResult(new Intent(PageActivity.this, CaptureActivity.class), REQ_CAPTURE);
                } else {
                    // The document screen opens on the saved document and this screen closes.
                    Intent it = new Intent(PageActivity.this, DocActivity.class);
                    it.putExtra("docId", docId);
                    startActivity(it);
                    finish();
                }
            }
        });
    }

    /**
     * Renders the page at size 420 into a new thumbnail file at quality 82, deletes a previous
     * thumbnail at a different path, and stores the new path. Any failure falls back to the page
     * image as its thumbnail.
     */
    public void writeThumb(Store.Pg p, String did) {
        try {
            Bitmap t = Bitmaps.renderPage(p, 420);
            File tf = Store.newThumbFile(PageActivity.this, did);
            Bitmaps.saveJpeg(t, tf.getAbsolutePath(), 82);
            if (p.t != null && p.t.length() > 0) {
                File old = new File(p.t);
                if (old.exists() && !old.getAbsolutePath().equals(tf.getAbsolutePath())) old.delete();
            }
            p.t = tf.getAbsolutePath();
            t.recycle();
        } catch (Throwable e) { p.t = p.f; }
    }

    @Override protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        // Cancelled or empty results end the chain.
        if (res != RESULT_OK || data == null) return;
        if (req == REQ_CAPTURE) {
            String path = data.getStringExtra("path");
            if (path == null) return;
            // The captured image goes to cropping before it reaches this screen.
            Intent it = new Intent(this, CropActivity.class);
            it.putExtra("path", path);
            startActivityForResult(it, REQ_CROP);
        } else if (req == REQ_CROP) {
            String path = data.getStringExtra("path");
            if (path != null) {
                // The new screen gets the cropped image and the current docId but no index, so
                // saving appends a page; this screen closes.
                Intent it = new Intent(this, PageActivity.class);
                it.putExtra("image", path);
                it.putExtra("docId", docId);
                startActivity(it);
                finish();
            }
        }
    }
}

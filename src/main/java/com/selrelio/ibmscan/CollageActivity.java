/*
 * Builds a screen that lays scanned or picked images onto fixed-size paper pages in a grid of cols
 * by rows cells, with a live preview, a thumbnail strip of pages and PDF or JPEG export. All
 * images live in one flat list, paths, and page N holds the slice from N*cells() to
 * N*cells()+cells()-1, so per-image rotation and zoom arrays are indexed by that same global cell
 * number. Most edits change a field and then call renderPreview, which renders the current page in
 * Bg.run and hands back a bitmap plus cell rectangles. Those rectangles feed tap hit-testing, the
 * resize handle and empty-cell numbering. Export renders again at a higher resolution and reports
 * through the overlay.
 */
package com.selrelio.ibmscan;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.selrelio.ibmscan.core.Collage;
import com.selrelio.ibmscan.core.Img;
import com.selrelio.ibmscan.core.PdfWriter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/** Collage: lays scans on a page in a grid. */
public class CollageActivity extends Activity {

  /**
   * Image file paths in grid order; an empty string marks a slot that exists but holds no image,
   * which hasImage treats as empty.
   */
  private final ArrayList<String> paths = new ArrayList<>();
  /**
   * Quarter-turn count per global cell index, kept aligned with paths: every removal or swap in
   * paths shifts or swaps this array the same way.
   */
  private final int[] rots = new int[256]; // 0..3 quarter turns
  /**
   * Per-cell zoom percent by global cell index; zoomOf reads 0 as 100, so untouched cells show at
   * normal size.
   */
  private final int[] zooms = new int[256]; // 0 = 100%, else 50..300 per cell

  /** Cell the handle resizes, -1 = global image size (selected by picking a cell). */
  private int selCell = -1;
  /** Last zoom drawn during a pinch; full render only when it moves a notch (see previewTouch). */
  private int lastPinchDrawn = 100;

  /**
   * Upper bound for previewZoom; zoomPreview clamps between 1 (fit) and this.
   */
  private static final float PREVIEW_MAX = 6f;

  /**
   * Zero-based page shown in the preview; rebuildStrip, dropPage and pickTemplate pull it back
   * into 0..pageCount()-1 when the page count shrinks.
   */
  private int curPage = 0;
  private int cols = 2, rows = 2;
  /**
   * Margin and gap are millimetres, turned into pixels through Collage.mmToPx; imgZoom is a
   * percent applied to every cell on top of its own zoom.
   */
  private int margin = 10, gap = 5, imgZoom = 100;
  private int pageIdx = 0;
  private boolean borderOn = false;
  /**
   * Border width in millimetres, passed to the renderer only while borderOn is set, otherwise 0.
   */
  private int borderMm = 3;
  /**
   * Index into the background choices built in rebuildSize, read by bgColor.
   */
  private int bgIdx = 0;
  /**
   * Toggled by the fill/fit button and passed straight to Collage.gridPage.
   */
  private boolean cover = true;

  /**
   * Bitmap currently shown in the preview; applyPreviewMatrix and clampPan size the view transform
   * from its dimensions.
   */
  private Bitmap previewBmp;
  /**
   * View-only zoom and pan of the preview, separate from any cell zoom; pan is measured in view
   * pixels from the centred position.
   */
  private float previewZoom = 1f, previewPanX = 0f, previewPanY = 0f;

  private LinearLayout stripRow, templateRow, sizeBox;
  private ImageView preview;
  private TextView sizeTitle, count, badge, emptyNote;
  private View handle;
  private StateOverlay overlay;

  /**
   * Parallel arrays indexed by tab: 0 pages, 1 watermark, 2 template, 3 size, in the order buildUi
   * and tabBar create them.
   */
  private final View[] panels = new View[4];
  private final TextView[] tabs = new TextView[4];
  private final IconView[] tabIcons = new IconView[4];
  private boolean wmOn = false;
  private String wmText = "";
  private int tab = 0;
  /**
   * Set to a global cell index before pickImages so onActivityResult replaces that one cell
   * instead of appending the batch.
   */
  private int pendingCell = -1; // single cell, -1 means whole batch
  /**
   * Cell rectangles of the last rendered preview as x, y, width, height in preview-bitmap pixels,
   * one per cell of the shown page.
   */
  private int[][] previewRects;
  /**
   * Request code that onActivityResult matches to recognise results from pickImages.
   */
  static final int REQ_PICK = 401;
  /**
   * rendering is true while a preview render is in flight; renderPending records that state
   * changed meanwhile, so exactly one more render runs when the current one lands.
   */
  private boolean rendering;
  private boolean renderPending;

  /**
   * Paper sizes in millimetres, width then height, in the same order as the page-size options,
   * selected by pageIdx.
   */
  private static final float[][] PAGES = {
    {Collage.A4_W_MM, Collage.A4_H_MM},
    {Collage.A5_W_MM, Collage.A5_H_MM},
    {Collage.LETTER_W_MM, Collage.LETTER_H_MM}
  }; // mm w x h
  /**
   * Grid shapes offered as templates, each pair columns then rows; some shapes appear twice, and
   * every card whose shape equals the current grid is highlighted.
   */
  private static final int[][] TEMPLATES = {
    {1, 1}, {1, 2}, {1, 3}, {2, 2}, {2, 3}, {3, 3}, {2, 1}, {3, 1}, {1, 2}, {2, 2}
  };
  /**
   * String ids labelling TEMPLATES entry by entry at the same index; 0 means no name, and the card
   * then shows its shape as columns × rows.
   */
  private static final int[] TEMPLATE_NAMES = {
    0,
    R.string.tpl_question_book,
    R.string.tpl_driver_licence,
    R.string.tpl_passport,
    R.string.tpl_passport_l,
    R.string.tpl_id_card,
    0,
    0,
    0,
    0
  };

  @Override
  protected void onCreate(Bundle b) {
    super.onCreate(b);
    // Ui.apply runs before any view is built; the document seeding runs before buildUi so the
    // first preview already shows the seeded images and grid.
    Ui.apply(this);
    seedFromDocument();
    buildUi();
  }

  /**
   * Seeds the grid from a saved document. Either one page (extra "page"), a few (extra "pages"),
   * or the whole document when neither is given.
   */
  private void seedFromDocument() {
    // A "page" extra of 0 or more wins over "pages"; indices outside the document are skipped
    // rather than failing, and autoLayout sizes the grid only when at least one file survived.
    Intent it = getIntent();
    if (it == null) return;
    String id = it.getStringExtra("docId");
    if (id == null || id.length() == 0) return;
    Store.Doc d = Store.load(this, id);
    if (d == null || d.pages.isEmpty()) return;
    int one = it.getIntExtra("page", -1);
    int[] some = it.getIntArrayExtra("pages");
    if (one >= 0) {
      if (one < d.pages.size()) addPageFile(d.pages.get(one).f);
    } else if (some != null && some.length > 0) {
      for (int i : some) if (i >= 0 && i < d.pages.size()) addPageFile(d.pages.get(i).f);
    } else {
      for (Store.Pg pe : d.pages) addPageFile(pe.f);
    }
    if (!paths.isEmpty()) autoLayout();
  }

  private void addPageFile(String f) {
    // Skips null, empty and no-longer-existing files, so a document whose page files were deleted
    // seeds fewer images instead of empty slots.
    if (f != null && f.length() != 0 && new File(f).exists()) paths.add(f);
  }

  private void buildUi() {
    // Screens shorter than 560dp get a 150dp panel instead of 172dp, leaving more height to the
    // weighted preview.
    boolean tight = getResources().getConfiguration().screenHeightDp < 560;

    LinearLayout root = Ui.column(this);
    root.setBackgroundColor(Ui.BG);
    root.addView(topBar());

    // ---------- preview ----------
    FrameLayout previewBox = new FrameLayout(this);
    previewBox.setBackgroundColor(Ui.SURFACE);
    previewBox.setPadding(
        Ui.dp(this, 10), Ui.dp(this, 10), Ui.dp(this, 10), Ui.dp(this, 10));
    preview = new ImageView(this);
    // MATRIX scale type lets applyPreviewMatrix control fit, zoom and pan itself instead of the
    // ImageView scaling the bitmap.
    preview.setScaleType(ImageView.ScaleType.MATRIX);
    preview.setOnTouchListener(previewTouch());
    // The view has zero size until laid out, so applyPreviewMatrix bails early on the first
    // render; this listener reapplies the matrix once a real size exists and after any resize.
    preview.addOnLayoutChangeListener(
        new View.OnLayoutChangeListener() {
          public void onLayoutChange(
              View v, int l, int t, int r, int bt, int ol, int ot, int orr, int ob) {
            applyPreviewMatrix();
          }
        });
    previewBox.addView(preview, new FrameLayout.LayoutParams(-1, -1));
    // Page badge in the preview's top-start corner, its text set by updateCount to current page of
    // total pages.
    badge = Ui.text(this, "", 11, Ui.TEXT, true);
    badge.setPadding(
        Ui.dp(this, 7), Ui.dp(this, 3), Ui.dp(this, 7), Ui.dp(this, 3));
    badge.setBackground(Ui.round(0xB3000000, 8, this));
    FrameLayout.LayoutParams bp = new FrameLayout.LayoutParams(-2, -2);
    bp.gravity = Gravity.START | Gravity.TOP;
    previewBox.addView(badge, bp);

    // Resize handle, placed at the selected cell's corner.
    handle = new View(this);
    handle.setBackground(Ui.round(Ui.PRIMARY, 15, this));
    handle.setVisibility(View.GONE);
    handle.setOnTouchListener(handleTouch());
    previewBox.addView(handle, new FrameLayout.LayoutParams(Ui.dp(this, 30), Ui.dp(this, 30)));
    // Height 0 with weight 1 makes the preview take whatever height the bar, meta lines, panel and
    // tabs leave over.
    root.addView(previewBox, new LinearLayout.LayoutParams(-1, 0, 1f));

    // ---------- page meta ----------
    count = Ui.text(this, "", 12, Ui.MUTED, false);
    count.setGravity(Gravity.CENTER);
    count.setPadding(Ui.dp(this, 12), Ui.dp(this, 6), Ui.dp(this, 12), 0);
    root.addView(count);
    emptyNote = Ui.text(this, getString(R.string.collage_empty), 11.5f, Ui.MUTED, false);
    emptyNote.setGravity(Gravity.CENTER);
    emptyNote.setPadding(Ui.dp(this, 16), Ui.dp(this, 2), Ui.dp(this, 16), Ui.dp(this, 2));
    root.addView(emptyNote);

    // ---------- panel ----------
    FrameLayout pw = new FrameLayout(this);
    pw.setBackgroundColor(Ui.BG);
    panels[0] = pagesPanel();
    panels[1] = waterPanel();
    panels[2] = templatePanel();
    panels[3] = sizePanel();
    // All four panels are stacked in one FrameLayout at full size; selectTab shows one and sets
    // the others to GONE.
    for (int i = 0; i < 4; i++)
      pw.addView(panels[i], new FrameLayout.LayoutParams(-1, -1));
    root.addView(pw, new LinearLayout.LayoutParams(-1, Ui.dp(this, tight ? 150 : 172)));

    // ---------- bottom tabs ----------
    root.addView(tabBar());

    // The overlay is added after root in the same FrameLayout, so it draws over the whole screen
    // when export shows its states.
    overlay = new StateOverlay(this);
    FrameLayout top = new FrameLayout(this);
    top.addView(root, new FrameLayout.LayoutParams(-1, -1));
    top.addView(overlay, new FrameLayout.LayoutParams(-1, -1));
    setContentView(top);

    // selectTab(0) fills the page strip; the template and size panels are also filled here so they
    // are ready even though they start hidden.
    selectTab(0);
    rebuildTemplates();
    rebuildSize();
    updateCount();
    renderPreview();
  }

  private View topBar() {
    LinearLayout bar = Ui.row(this);
    bar.setBackgroundColor(Ui.BG);
    bar.setPadding(
        Ui.dp(this, 16), Ui.dp(this, 14), Ui.dp(this, 16), Ui.dp(this, 10));
    TextView back = Ui.text(this, "\u2039", 26, Ui.TEXT, true);
    back.setGravity(Gravity.CENTER);
    back.setBackground(Ui.roundStroke(Ui.SURFACE, Ui.BORDER, 12, this));
    back.setOnClickListener(
        v -> finish());
    LinearLayout.LayoutParams lp =
        new LinearLayout.LayoutParams(Ui.dp(this, 40), Ui.dp(this, 40));
    lp.setMarginEnd(Ui.dp(this, 12));
    bar.addView(back, lp);
    bar.addView(
        Ui.text(this, getString(R.string.collage_title), 19, Ui.TEXT, true),
        new LinearLayout.LayoutParams(0, -2, 1f));
    FrameLayout rotBtn = new FrameLayout(this);
    rotBtn.addView(
        Ui.icon(this, IconView.ROTATE, 20, Ui.TEXT),
        new FrameLayout.LayoutParams(Ui.dp(this, 20), Ui.dp(this, 20), Gravity.CENTER));
    rotBtn.setContentDescription(getString(R.string.cell_rotate));
    rotBtn.setOnClickListener(
        v -> rotateActive());
    LinearLayout.LayoutParams rlp =
        new LinearLayout.LayoutParams(Ui.dp(this, 40), Ui.dp(this, 40));
    rlp.setMarginEnd(Ui.dp(this, 6));
    bar.addView(rotBtn, rlp);

    // The text button always exports a PDF of all pages; the JPEG option on the size panel exports
    // only the current page.
    TextView save = Ui.text(this, getString(R.string.done), 15, Ui.PRIMARY, true);
    save.setGravity(Gravity.CENTER);
    save.setPadding(
        Ui.dp(this, 14), Ui.dp(this, 8), Ui.dp(this, 14), Ui.dp(this, 8));
    save.setOnClickListener(
        v -> export(true));
    bar.addView(save);
    return bar;
  }

  // ================================================== panel: pages
  private View pagesPanel() {
    LinearLayout head = Ui.column(this);
    head.setPadding(0, Ui.dp(this, 6), 0, 0);
    HorizontalScrollView hs = new HorizontalScrollView(this);
    hs.setHorizontalScrollBarEnabled(false);
    stripRow = Ui.row(this);
    stripRow.setGravity(Gravity.TOP);
    stripRow.setPadding(
        Ui.dp(this, 12), Ui.dp(this, 2), Ui.dp(this, 12), Ui.dp(this, 2));
    hs.addView(stripRow);
    head.addView(hs, new LinearLayout.LayoutParams(-1, 0, 1f));
    return head;
  }

  // ================================================== panel: templates
  private View templatePanel() {
    LinearLayout head = Ui.column(this);
    head.setPadding(0, Ui.dp(this, 6), 0, 0);
    HorizontalScrollView hs = new HorizontalScrollView(this);
    hs.setHorizontalScrollBarEnabled(false);
    templateRow = Ui.row(this);
    templateRow.setGravity(Gravity.TOP);
    templateRow.setPadding(
        Ui.dp(this, 12), Ui.dp(this, 2), Ui.dp(this, 12), Ui.dp(this, 2));
    hs.addView(templateRow);
    head.addView(hs, new LinearLayout.LayoutParams(-1, 0, 1f));
    return head;
  }

  // ================================================== panel: watermark
  private View waterPanel() {
    ScrollView sv = new ScrollView(this);
    LinearLayout box = Ui.column(this);
    box.setPadding(Ui.dp(this, 16), Ui.dp(this, 8), Ui.dp(this, 16), Ui.dp(this, 10));

    LinearLayout srow = Ui.row(this);
    srow.setGravity(Gravity.CENTER_VERTICAL);
    srow.addView(
        Ui.text(this, getString(R.string.wm_on), 13.5f, Ui.TEXT, false),
        new LinearLayout.LayoutParams(0, -2, 1f));
    // Switching the watermark re-renders at once; the text only matters while it is on, so text
    // edits re-render only when wmOn is set.
    Switch sw = new Switch(this);
    sw.setChecked(wmOn);
    sw.setOnCheckedChangeListener(
        (CompoundButton b, boolean on) -> {
          wmOn = on;
          renderPreview();
        });
    srow.addView(sw);
    box.addView(srow);

    EditText et = new EditText(this);
    et.setText(wmText);
    et.setHint(getString(R.string.wm_hint));
    et.setTextSize(13);
    et.setSingleLine(true);
    et.setTextColor(Ui.TEXT);
    et.setHintTextColor(Ui.MUTED);
    et.setBackground(Ui.roundStroke(Ui.SURFACE, Ui.BORDER, 10, this));
    et.setPadding(
        Ui.dp(this, 10), Ui.dp(this, 8), Ui.dp(this, 10), Ui.dp(this, 8));
    et.addTextChangedListener(
        new TextWatcher() {
          public void beforeTextChanged(CharSequence s, int a, int c, int d) {}

          public void onTextChanged(CharSequence s, int a, int c, int d) {}

          // Stores every edit so a later toggle or export uses the latest text even if it was
          // typed while the watermark was off.
          public void afterTextChanged(Editable s) {
            wmText = s.toString();
            if (wmOn) renderPreview();
          }
        });
    box.addView(et, topPad(8));

    TextView note = Ui.text(this, getString(R.string.wm_note), 11.5f, Ui.MUTED, false);
    note.setPadding(0, Ui.dp(this, 8), 0, 0);
    box.addView(note);

    sv.addView(box);
    return sv;
  }

  // ================================================== panel: size
  private View sizePanel() {
    ScrollView sv = new ScrollView(this);
    sizeBox = Ui.column(this);
    sizeBox.setPadding(
        Ui.dp(this, 16), Ui.dp(this, 4), Ui.dp(this, 16), Ui.dp(this, 10));
    sv.addView(sizeBox);
    return sv;
  }

  // ================================================== bottom tabs
  private View tabBar() {
    LinearLayout bar = Ui.row(this);
    bar.setBackgroundColor(Ui.SURFACE);
    bar.setPadding(
        Ui.dp(this, 8), Ui.dp(this, 6), Ui.dp(this, 8), Ui.dp(this, 6));
    String[] names = {
      getString(R.string.collage_tab_pages),
      getString(R.string.collage_tab_watermark),
      getString(R.string.collage_tab_template),
      getString(R.string.collage_tab_size)
    };
    // One icon per tab, in the same order as names.
    int[] icons = {IconView.DOCS, IconView.STAMP, IconView.GRID, IconView.PDF};
    for (int i = 0; i < 4; i++) {
      LinearLayout cell = Ui.column(this);
      cell.setGravity(Gravity.CENTER);
      cell.setPadding(0, Ui.dp(this, 4), 0, Ui.dp(this, 4));
      IconView ic = new IconView(this, icons[i], Ui.MUTED);
      tabIcons[i] = ic;
      cell.addView(
          ic, new LinearLayout.LayoutParams(Ui.dp(this, 22), Ui.dp(this, 22)));
      TextView t = Ui.text(this, names[i], 11, Ui.MUTED, false);
      t.setGravity(Gravity.CENTER);
      t.setPadding(0, Ui.dp(this, 3), 0, 0);
      tabs[i] = t;
      cell.addView(t);
      final int idx = i;
      cell.setOnClickListener(
          v -> selectTab(idx));
      bar.addView(cell, new LinearLayout.LayoutParams(0, -2, 1f));
    }
    return bar;
  }

  /** Shows one bottom panel and highlights its tab. */
  public void selectTab(int i) {
    tab = i;
    for (int k = 0; k < 4; k++) {
      panels[k].setVisibility(k == i ? View.VISIBLE : View.GONE);
      boolean on = k == i;
      tabs[k].setTextColor(on ? Ui.PRIMARY : Ui.MUTED);
      tabIcons[k].setColor(on ? Ui.PRIMARY : Ui.MUTED);
    }
    if (i == 0) rebuildStrip();
    if (i == 2) rebuildTemplates();
    if (i == 3) rebuildSize();
  }

  // ================================================== logic
  private int cells() {
    return Math.max(1, cols * rows);
  }

  /**
   * Ceiling division with a floor of one page: 5 images in a 2x2 grid give (5+3)/4 = 2 pages, and
   * no images still give 1 page.
   */
  public int pageCount() {
    return Math.max(1, (paths.size() + cells() - 1) / cells());
  }

  /**
   * Falls back to 100 for negative or out-of-range indices and for cells never zoomed.
   */
  public int zoomOf(int cell) {
    return (cell >= 0 && cell < zooms.length && zooms[cell] > 0) ? zooms[cell] : 100;
  }

  /** Per-cell zoom, clamped to 50..300. */
  public void setCellZoom(int cell, int z) {
    if (cell < 0 || cell >= zooms.length) return;
    zooms[cell] = Math.max(50, Math.min(300, z));
  }

  /** The selected image when it is on the shown page, else -1. */
  private int selOnPage() {
    int off = curPage * cells();
    return selCell >= off && selCell < off + cells() && hasImage(selCell) ? selCell : -1;
  }

  /** The selected image on this page, else the first filled one; -1 when the page is empty. */
  private int activeCell() {
    int off = curPage * cells();
    if (selOnPage() >= 0) return selCell;
    // Otherwise the first filled cell on this page is the sensible default
    for (int i = 0; i < cells(); i++) if (hasImage(off + i)) return off + i;
    return -1;
  }

  /**
   * Out-of-range indices, null and empty-string slots all count as empty, which is why padding
   * paths with "" is harmless.
   */
  public boolean hasImage(int cell) {
    return cell >= 0 && cell < paths.size() && paths.get(cell) != null
        && paths.get(cell).length() > 0;
  }

  /**
   * Index 1 and 2 match the second and third background options in rebuildSize; any other value
   * gives white.
   */
  private int bgColor() {
    if (bgIdx == 1) return Img.rgb(250, 246, 236);
    if (bgIdx == 2) return Img.rgb(238, 240, 243);
    return Img.rgb(255, 255, 255);
  }

  /**
   * Renders one grid page at the given target density, one cell per image: page N takes cells
   * N*cells() .. N*cells()+cells()-1.
   */
  public Img renderPageAt(int pg, int pagePw, int decodeLimit) {
    // Decodes each filled cell of page pg into imgs at the cell's local index; a missing image
    // stays null and its cell is left empty by the renderer.
    int n = cells();
    Img[] imgs = new Img[n];
    for (int i = 0; i < n; i++) {
      int gi = pg * n + i;
      if (!hasImage(gi)) continue;
      try {
        // decodeLimit caps decode size per caller: 150 for strip thumbnails, 1000 for the preview,
        // 2500 for export.
        Img im = Bitmaps.loadUpright(paths.get(gi), decodeLimit);
        // Images of 8 pixels or less on a side, and any decode failure caught below, leave the
        // cell empty rather than aborting the page.
        if (im == null || im.w <= 8 || im.h <= 8) continue;
        int rq = rots[gi] % 4;
        if (rq != 0) im = im.rotate90(rq);
        imgs[i] = im;
      } catch (Throwable ignored) {
      }
    }
    // Per-cell zoom factors for this page only, e.g. a stored 150 becomes 1.5; imgZoom applies on
    // top as a separate grid-wide factor.
    float[] pz = new float[n];
    for (int i = 0; i < n; i++) pz[i] = zoomOf(pg * n + i) / 100f;
    float[] dim = PAGES[pageIdx];
    Img out =
        Collage.gridPage(
            pagePw,
            dim[0],
            dim[1],
            imgs,
            cols,
            rows,
            margin,
            gap,
            cover,
            imgZoom / 100f,
            pz,
            borderOn ? borderMm : 0f,
            bgColor());
    // Text of only spaces counts as no watermark; the rendered page goes through a Bitmap because
    // the watermark helper works on bitmaps.
    if (wmOn && wmText.trim().length() != 0) {
      Bitmap cb = Bitmaps.toBitmap(out);
      Bitmap wb = Bitmaps.withWatermark(cb, wmText);
      // withWatermark may return the same bitmap or a new one; the intermediate is recycled only
      // when a new one came back.
      if (wb != cb) cb.recycle();
      return Bitmaps.toImg(wb);
    }
    return out;
  }

  /**
   * Rebuilt whole each time: two fixed tiles (pick images, pick from a document) followed by one
   * thumbnail per page, with curPage first clamped into the current page range.
   */
  public void rebuildStrip() {
    if (stripRow == null) return;
    stripRow.removeAllViews();
    stripRow.addView(
        addTile(
            getString(R.string.collage_add_page),
            IconView.GALLERY,
            v -> {
              // Clearing pendingCell makes the picked images append instead of replacing a cell.
              pendingCell = -1;
              pickImages();
            }));
    stripRow.addView(
        addTile(
            getString(R.string.pick_pages),
            IconView.DOCS,
            v -> pickFromDoc()));

    int pc = pageCount();
    if (curPage >= pc) curPage = pc - 1;
    if (curPage < 0) curPage = 0;
    for (int p = 0; p < pc; p++) stripRow.addView(pageThumb(p));
  }

  /**
   * Shared builder for the strip's action tiles; the 64x92dp size matches pageThumb so the row
   * lines up.
   */
  private View addTile(String label, int iconId, View.OnClickListener click) {
    LinearLayout t = Ui.column(this);
    t.setGravity(Gravity.CENTER);
    t.setPadding(
        Ui.dp(this, 4), Ui.dp(this, 8), Ui.dp(this, 4), Ui.dp(this, 8));
    t.setBackground(Ui.roundStroke(Ui.SURFACE, Ui.BORDER, 10, this));
    t.addView(
        new IconView(this, iconId, Ui.MUTED),
        new LinearLayout.LayoutParams(Ui.dp(this, 22), Ui.dp(this, 22)));
    TextView tx = Ui.text(this, label, 9.5f, Ui.MUTED, false);
    tx.setGravity(Gravity.CENTER);
    tx.setMaxLines(1);
    tx.setSingleLine(true);
    tx.setPadding(0, Ui.dp(this, 4), 0, 0);
    t.addView(tx);
    t.setOnClickListener(click);
    LinearLayout.LayoutParams lp =
        new LinearLayout.LayoutParams(Ui.dp(this, 64), Ui.dp(this, 92));
    lp.setMarginEnd(Ui.dp(this, 8));
    t.setLayoutParams(lp);
    return t;
  }

  private View pageThumb(final int page) {
    FrameLayout t = new FrameLayout(this);
    // The current page gets the primary-coloured outline, the rest the normal border.
    t.setBackground(Ui.roundStroke(Ui.SURFACE2, page == curPage ? Ui.PRIMARY : Ui.BORDER, 10, this));
    t.setPadding(
        Ui.dp(this, 3), Ui.dp(this, 3), Ui.dp(this, 3), Ui.dp(this, 3));
    ImageView img = new ImageView(this);
    img.setScaleType(ImageView.ScaleType.FIT_CENTER);
    try {
      // Renders a small version of the page inline; any failure leaves the thumbnail blank instead
      // of breaking the strip.
      img.setImageBitmap(Bitmaps.toBitmap(renderPageAt(page, 26, 150)));
    } catch (Throwable ignored) {
    }
    t.addView(img, new FrameLayout.LayoutParams(-1, -1));
    TextView n = Ui.text(this, Ui.num(page + 1), 9.5f, 0xFFFFFFFF, true);
    n.setGravity(Gravity.CENTER);
    n.setIncludeFontPadding(false);
    n.setPadding(
        Ui.dp(this, 4), Ui.dp(this, 1), Ui.dp(this, 4), Ui.dp(this, 1));
    n.setBackground(Ui.round(0xE6000000, 6, this));
    FrameLayout.LayoutParams np = new FrameLayout.LayoutParams(-2, -2);
    np.gravity = Gravity.START | Gravity.BOTTOM;
    np.setMargins(
        Ui.dp(this, 6), Ui.dp(this, 6), Ui.dp(this, 6), Ui.dp(this, 6));
    t.addView(n, np);

    // Delete button: drops this page and reflows the rest forward.
    TextView del = Ui.text(this, "\u2715", 10, Ui.TEXT, true);
    del.setGravity(Gravity.CENTER);
    del.setBackground(Ui.round(0xB3000000, 8, this));
    FrameLayout.LayoutParams dp2 =
        new FrameLayout.LayoutParams(Ui.dp(this, 17), Ui.dp(this, 17));
    dp2.gravity = Gravity.TOP | Gravity.END;
    dp2.setMargins(
        0, Ui.dp(this, 2), Ui.dp(this, 2), 0);
    t.addView(del, dp2);
    del.setOnClickListener(
        v -> dropPage(page));
    // Tapping a thumbnail changes the shown page; the strip is rebuilt so the outline moves to the
    // new current page.
    t.setOnClickListener(
        v -> {
          curPage = page;
          renderPreview();
          rebuildStrip();
        });
    LinearLayout.LayoutParams lp =
        new LinearLayout.LayoutParams(Ui.dp(this, 64), Ui.dp(this, 92));
    lp.setMarginEnd(Ui.dp(this, 8));
    t.setLayoutParams(lp);
    return t;
  }

  /**
   * Shifts rotations and zooms left by one from slot i, after the image there is removed, so each
   * later image keeps its own turns and size; the freed last slot is reset to 0.
   */
  private void closeSlot(int i) {
    for (int j = i; j < rots.length - 1; j++) rots[j] = rots[j + 1];
    rots[rots.length - 1] = 0;
    for (int j = i; j < zooms.length - 1; j++) zooms[j] = zooms[j + 1];
    zooms[zooms.length - 1] = 0;
  }

  /** Drops one page, images, rotations and zooms, reflowing the remaining pages forward. */
  public void dropPage(int page) {
    // Removes up to cells() images starting at the page's first index; each removal shifts later
    // ones down to the same base, so base is removed repeatedly.
    int n = cells();
    int base = page * n;
    // Stops early on a partial last page. Example 2x2 with 6 images, dropping page 0: indices 0..3
    // go and images 4 and 5 become 0 and 1.
    for (int k = 0; k < n && base < paths.size(); k++) {
      paths.remove(base);
      closeSlot(base);
    }
    if (curPage >= pageCount()) curPage = pageCount() - 1;
    if (curPage < 0) curPage = 0;
    renderPreview();
    rebuildStrip();
  }

  /**
   * Builds one card per TEMPLATES entry, with a CellView drawing the grid shape and a label from
   * TEMPLATE_NAMES or the shape text.
   */
  public void rebuildTemplates() {
    if (templateRow == null) return;
    templateRow.removeAllViews();
    for (int i = 0; i < TEMPLATES.length; i++) {
      final int c = TEMPLATES[i][0], r = TEMPLATES[i][1];
      boolean on = (cols == c && rows == r);
      final LinearLayout card = Ui.column(this);
      card.setGravity(Gravity.CENTER);
      card.setBackground(Ui.roundStroke(on ? Ui.SURFACE2 : Ui.SURFACE, on ? Ui.PRIMARY : Ui.BORDER, 10, this));
      card.setPadding(
          Ui.dp(this, 4), Ui.dp(this, 5), Ui.dp(this, 4), Ui.dp(this, 4));
      CellView cv = new CellView(this);
      cv.setCells(c, r);
      cv.setSelected(on);
      card.addView(cv, new LinearLayout.LayoutParams(Ui.dp(this, 40), Ui.dp(this, 56)));
      String name =
          (i < TEMPLATE_NAMES.length && TEMPLATE_NAMES[i] != 0)
              ? getString(TEMPLATE_NAMES[i])
              : Ui.ltr(Ui.num(c) + "\u00d7" + Ui.num(r));
      TextView lb = Ui.text(this, name, 10.5f, on ? Ui.PRIMARY : Ui.MUTED, false);
      lb.setGravity(Gravity.CENTER);
      lb.setPadding(0, Ui.dp(this, 3), 0, 0);
      card.addView(lb);
      // The same listener goes on the card and both children so a tap anywhere on the card picks
      // the shape.
      View.OnClickListener pick =
          v -> pickTemplate(c, r);
      card.setOnClickListener(pick);
      lb.setOnClickListener(pick);
      cv.setOnClickListener(pick);
      LinearLayout.LayoutParams lp =
          new LinearLayout.LayoutParams(Ui.dp(this, 56), -2);
      lp.setMarginEnd(Ui.dp(this, 8));
      card.setLayoutParams(lp);
      templateRow.addView(card);
    }
  }

  /**
   * Changing the grid changes cells() and therefore which images fall on which page; curPage is
   * clamped and the strip rebuilt so thumbnails use the new slicing.
   */
  public void pickTemplate(int c, int r) {
    cols = c;
    rows = r;
    if (curPage >= pageCount()) curPage = Math.max(0, pageCount() - 1);
    renderPreview();
    rebuildTemplates();
    rebuildStrip();
  }

  /**
   * Each option rebuilds the whole panel so the highlighted choice follows the click; page size
   * also rebuilds the strip, since thumbnails use the page shape, while background and border only
   * re-render the preview.
   */
  public void rebuildSize() {
    if (sizeBox == null) return;
    sizeBox.removeAllViews();
    sizeBox.addView(sectionLabel(getString(R.string.collage_page_size)));
    LinearLayout sr = Ui.row(this);
    String[] pn = {getString(R.string.page_a4), getString(R.string.page_a5), getString(R.string.page_letter)};
    for (int i = 0; i < 3; i++) {
      TextView t = option(pn[i], pageIdx == i);
      final int idx = i;
      t.setOnClickListener(
          v -> {
            pageIdx = idx;
            rebuildSize();
            renderPreview();
            rebuildStrip();
          });
      LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -2, 1f);
      lp.setMarginEnd(Ui.dp(this, 6));
      sr.addView(t, lp);
    }
    sizeBox.addView(sr);

    sizeBox.addView(sectionLabel(getString(R.string.collage_background)));
    LinearLayout br = Ui.row(this);
    String[] bn = {getString(R.string.bg_white), getString(R.string.bg_cream), getString(R.string.bg_grey)};
    for (int i = 0; i < 3; i++) {
      TextView t = option(bn[i], bgIdx == i);
      final int idx = i;
      t.setOnClickListener(
          v -> {
            bgIdx = idx;
            rebuildSize();
            renderPreview();
          });
      LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -2, 1f);
      lp.setMarginEnd(Ui.dp(this, 6));
      br.addView(t, lp);
    }
    TextView bd = option(getString(R.string.border_label), borderOn);
    bd.setOnClickListener(
        v -> {
          borderOn = !borderOn;
          rebuildSize();
          renderPreview();
        });
    br.addView(bd, new LinearLayout.LayoutParams(0, -2, 1f));
    sizeBox.addView(br);

    LinearLayout acts = Ui.row(this);
    // Its text and colours come from paintFillBtn, which the toggle calls again after flipping
    // cover.
    TextView fill = Ui.text(this, "", 12, Ui.TEXT, false);
    fill.setGravity(Gravity.CENTER);
    fill.setPadding(
        Ui.dp(this, 6), Ui.dp(this, 9), Ui.dp(this, 6), Ui.dp(this, 9));
    paintFillBtn(fill);
    fill.setOnClickListener(
        v -> {
          cover = !cover;
          paintFillBtn(fill);
          renderPreview();
        });
    acts.addView(fill, new LinearLayout.LayoutParams(0, -2, 1f));
    TextView jpg = Ui.pill(this, getString(R.string.export_jpg), Ui.STYLE_QUIET);
    jpg.setTextSize(12);
    jpg.setOnClickListener(
        v -> export(false));
    LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(0, -2, 1f);
    lp2.setMarginStart(Ui.dp(this, 6));
    acts.addView(jpg, lp2);
    sizeBox.addView(acts, topPad(10));
  }

  private TextView sectionLabel(String s) {
    TextView t = Ui.text(this, s, 12, Ui.MUTED, false);
    t.setPadding(0, Ui.dp(this, 8), 0, Ui.dp(this, 4));
    return t;
  }

  /**
   * Full width, wrap height, with a top margin of dp density-independent pixels.
   */
  private LinearLayout.LayoutParams topPad(int dp) {
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
    lp.topMargin = Ui.dp(this, dp);
    return lp;
  }

  /**
   * Selected options are filled in the primary colour with white bold text; others are outlined.
   */
  private TextView option(String label, boolean on) {
    TextView t = Ui.text(this, label, 12, on ? 0xFFFFFFFF : Ui.TEXT, on);
    t.setGravity(Gravity.CENTER);
    t.setPadding(
        Ui.dp(this, 8), Ui.dp(this, 7), Ui.dp(this, 8), Ui.dp(this, 7));
    t.setBackground(
        on ? Ui.round(Ui.PRIMARY, 12, this) : Ui.roundStroke(Ui.SURFACE, Ui.BORDER, 12, this));
    return t;
  }

  /**
   * Builds a labelled SeekBar for min..max; the bar itself runs 0..max-min and values are offset
   * by min. Example min 5, max 30, val 10 gives a bar maximum of 25 and progress 5.
   */
  private View slider(
      final String label,
      final String unit,
      final int min,
      final int max,
      int val,
      final IntSetter set) {
    LinearLayout box = Ui.column(this);
    box.setPadding(0, Ui.dp(this, 6), 0, 0);
    final TextView lb = Ui.text(this, label + ": " + Ui.num(val) + unit, 13.5f, Ui.TEXT, false);
    box.addView(lb);
    SeekBar sb = new SeekBar(this);
    sb.setMax(max - min);
    sb.setProgress(val - min);
    sb.setProgressBackgroundTintList(
        ColorStateList.valueOf(0xFF2E3A47));
    sb.setProgressTintList(ColorStateList.valueOf(Ui.PRIMARY));
    sb.setThumbTintList(ColorStateList.valueOf(Ui.PRIMARY));
    sb.setOnSeekBarChangeListener(
        new SeekBar.OnSeekBarChangeListener() {
          // The label follows the thumb live, while the value is passed to set only when the user
          // lets go, so a drag triggers one update.
          public void onProgressChanged(SeekBar s, int p, boolean u) {
            lb.setText(label + ": " + Ui.num(p + min) + unit);
          }

          public void onStartTrackingTouch(SeekBar s) {}

          public void onStopTrackingTouch(SeekBar s) {
            set.set(s.getProgress() + min);
          }
        });
    box.addView(sb);
    TextView rng =
        Ui.text(
            this,
            getString(R.string.range_hint, Ui.num(min), Ui.num(max) + unit),
            10.5f,
            Ui.MUTED,
            false);
    box.addView(rng);
    return box;
  }

  /**
   * Clamps the grid-wide image size to 50..200 percent, refreshes the size title if it exists, and
   * re-renders.
   */
  void setImgZoom(int z) {
    imgZoom = Math.max(50, Math.min(200, z));
    if (sizeTitle != null)
      sizeTitle.setText(getString(R.string.img_size) + ": " + Ui.num(imgZoom) + getString(R.string.pct));
    renderPreview();
  }

  public void paintFillBtn(TextView b) {
    b.setText(cover ? getString(R.string.fill) : getString(R.string.fit));
    b.setTextColor(cover ? Ui.PRIMARY : Ui.TEXT);
    b.setBackground(Ui.roundStroke(Ui.SURFACE, cover ? Ui.PRIMARY : Ui.BORDER, 12, this));
  }

  /**
   * Shows image count against cells per page, the page badge and the empty note; called at the
   * start of every renderPreview so these texts track each change.
   */
  private void updateCount() {
    int n = cells();
    // The noun form is chosen by cell count: one form for exactly 2, one for 3 to 10, and a third
    // for everything else.
    String noun =
        n == 2
            ? "\u062e\u0627\u0646\u062a\u064a\u0646"
            : (n > 2 && n <= 10 ? "\u062e\u0627\u0646\u0627\u062a" : "\u062e\u0627\u0646\u0629");
    count.setText(
        getString(R.string.images_label) + ": " + Ui.num(paths.size()) + " "
            + getString(R.string.of) + " " + Ui.num(n) + " " + noun);
    badge.setText(
        Ui.num(curPage + 1) + " " + getString(R.string.of) + " "
            + Ui.num(pageCount()));
    emptyNote.setVisibility(paths.isEmpty() ? View.VISIBLE : View.GONE);
  }

  /**
   * Clamps the pan against the new bitmap's size before building the matrix, since a different
   * page shape changes the allowed range.
   */
  public void setPreviewBitmap(Bitmap b) {
    previewBmp = b;
    preview.setImageBitmap(b);
    clampPan();
    applyPreviewMatrix();
  }

  /** Sets the preview matrix: fit scale times preview zoom, centred, shifted by the pan. */
  public void applyPreviewMatrix() {
    // Before layout or the first render there is nothing to scale, but the handle is still updated
    // so it hides.
    if (previewBmp == null || preview.getWidth() == 0 || preview.getHeight() == 0) {
      placeHandle();
      return;
    }
    float vw = preview.getWidth(), vh = preview.getHeight();
    float iw = previewBmp.getWidth(), ih = previewBmp.getHeight();
    // Fit scale times view zoom, centred, then shifted by the pan. Example: a 1000x1500 view and a
    // 500x700 bitmap give base 2; at zoom 1 the offset is (0, 50).
    float base = Math.min(vw / iw, vh / ih);
    float m = base * previewZoom;
    Matrix mat = new Matrix();
    mat.setScale(m, m);
    mat.postTranslate((vw - iw * m) / 2f + previewPanX, (vh - ih * m) / 2f + previewPanY);
    preview.setImageMatrix(mat);
    placeHandle();
  }

  /** Anchors the handle at the selected cell's corner, which is what resize attaches to. */
  private void placeHandle() {
    // Called from applyPreviewMatrix before buildUi has created the handle, hence the null check.
    if (handle == null) return;
    if (previewBmp == null || previewRects == null || preview.getWidth() == 0) {
      handle.setVisibility(View.GONE);
      return;
    }
    int off = curPage * cells();
    // Uses the selection only if it lies on the shown page and still holds an image; sel becomes a
    // local index into previewRects, which may still hold the cells of the grid before a template
    // change while the new render runs.
    int sel =
        (selCell >= off && selCell - off < previewRects.length && hasImage(selCell))
            ? selCell - off
            : -1;
    if (sel < 0) {
      // No selection: show it on the last filled cell of the page
      for (int i = 0; i < previewRects.length; i++) if (hasImage(off + i)) sel = i;
      if (sel < 0) {
        handle.setVisibility(View.GONE);
        return;
      }
    }
    int[] cr = previewRects[sel];
    // Bottom-right corner of the cell in bitmap pixels, mapped through the image matrix to view
    // coordinates; the handle is then centred on it.
    float[] p = {cr[0] + cr[2], cr[1] + cr[3]};
    preview.getImageMatrix().mapPoints(p);
    int hs = Ui.dp(this, 30);
    handle.setVisibility(View.VISIBLE);
    handle.setX(p[0] - hs / 2f);
    handle.setY(p[1] - hs / 2f);
  }

  /**
   * Dragging the handle right/down enlarges, up/left shrinks. It edits the selected cell's zoom,
   * or the whole grid's image size when none is selected on the shown page.
   */
  private View.OnTouchListener handleTouch() {
    // start holds the zoom at touch-down so each move computes from the original value rather than
    // accumulating rounding.
    return new View.OnTouchListener() {
      private float rawX, rawY;
      private int start, cell;

      public boolean onTouch(View v, MotionEvent e) {
        if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
          rawX = e.getRawX();
          rawY = e.getRawY();
          cell = selOnPage();
          start = cell >= 0 ? zoomOf(cell) : imgZoom;
          return true;
        }
        if (e.getActionMasked() == MotionEvent.ACTION_MOVE) {
          float dx = e.getRawX() - rawX;
          float dy = e.getRawY() - rawY;
          float pull = dx + dy; // diagonal: down/right grows, up/left shrinks
          // Every 4dp of combined pull is one percent. Example at 2 pixels per dp: dx 40 and dy 20
          // give pull 60, 60/8 = 7.5, rounded to 8, so 100 becomes 108, then clamped to 50..300.
          int next = start + Math.round(pull / Ui.dp(CollageActivity.this, 4f));
          next = Math.max(50, Math.min(300, next));
          // During the drag only stored values and the size title change; the costly render waits
          // for ACTION_UP or ACTION_CANCEL.
          if (cell >= 0) {
            if (next != zoomOf(cell)) setCellZoom(cell, next);
          } else if (next != imgZoom) {
            imgZoom = next;
            if (sizeTitle != null)
              sizeTitle.setText(
                  getString(R.string.img_size)
                      + ": "
                      + Ui.num(imgZoom)
                      + getString(R.string.pct));
          }
          return true;
        }
        if (e.getActionMasked() == MotionEvent.ACTION_UP
            || e.getActionMasked() == MotionEvent.ACTION_CANCEL) {
          renderPreview();
          return true;
        }
        return true;
      }
    };
  }

  /** Pinch zoom anchored at (ax,ay) in view coords, keeps the point under the fingers fixed. */
  void zoomPreview(float factor, float ax, float ay) {
    // Works in view pixels from the view centre. Example: width 1000 (cx 500), focus at x 700,
    // zoom 1 to 2, pan 0: panX = 200 + (0 - 200) * 2 = -200, which keeps the point under the
    // fingers at 700.
    float old = previewZoom;
    float nz = Math.max(1f, Math.min(PREVIEW_MAX, old * factor));
    // Returns without redrawing when the clamp leaves the zoom unchanged, e.g. pinching out
    // further at PREVIEW_MAX.
    if (Math.abs(nz - old) < 0.0001f) return;
    float cx = preview.getWidth() / 2f, cy = preview.getHeight() / 2f;
    float r = nz / old;
    previewPanX = ax - cx + (previewPanX - (ax - cx)) * r;
    previewPanY = ay - cy + (previewPanY - (ay - cy)) * r;
    previewZoom = nz;
    // Back at fit zoom the pan is zeroed so the page sits centred again.
    if (previewZoom <= 1.0001f) {
      previewPanX = 0;
      previewPanY = 0;
    }
    clampPan();
    applyPreviewMatrix();
  }

  /**
   * dx and dy are view pixels added to the pan, then clamped so the page edge cannot be dragged
   * inside the view.
   */
  void panPreview(float dx, float dy) {
    if (previewZoom <= 1.0001f) return; // nothing to pan at fit zoom
    previewPanX += dx;
    previewPanY += dy;
    clampPan();
    applyPreviewMatrix();
  }

  /**
   * Returns the preview to fit and centred; per-cell zoom and the selection are left alone.
   */
  void resetPreview() {
    previewZoom = 1f;
    previewPanX = 0;
    previewPanY = 0;
    applyPreviewMatrix();
  }

  float previewZoomValue() {
    return previewZoom;
  }

  float previewPanXValue() {
    return previewPanX;
  }

  float previewPanYValue() {
    return previewPanY;
  }

  /**
   * Allows panning only by the amount the scaled bitmap exceeds the view on each side. Example:
   * view 1000x1500, bitmap 500x700, zoom 2 give m 4, maxX (2000 - 1000)/2 = 500 and maxY (2800 -
   * 1500)/2 = 650; a bitmap smaller than the view gets 0.
   */
  private void clampPan() {
    if (previewBmp == null || preview.getWidth() == 0 || preview.getHeight() == 0) {
      previewPanX = 0;
      previewPanY = 0;
      return;
    }
    float vw = preview.getWidth(), vh = preview.getHeight();
    float iw = previewBmp.getWidth(), ih = previewBmp.getHeight();
    float m = Math.min(vw / iw, vh / ih) * previewZoom;
    float maxX = Math.max(0f, (iw * m - vw) / 2f);
    float maxY = Math.max(0f, (ih * m - vh) / 2f);
    previewPanX = Math.max(-maxX, Math.min(maxX, previewPanX));
    previewPanY = Math.max(-maxY, Math.min(maxY, previewPanY));
  }

  /**
   * Pinch zooms the selected cell (50-300), or the preview itself when none is selected on the
   * shown page. Drag pans while zoomed, a tap picks a cell, double tap resets.
   */
  private View.OnTouchListener previewTouch() {
    // Pinch scales the selected cell's zoom by the gesture factor; with no selection it zooms the
    // preview view around the focus point instead.
    final ScaleGestureDetector sgd =
        new ScaleGestureDetector(
            this,
            new ScaleGestureDetector.SimpleOnScaleGestureListener() {
              public boolean onScale(ScaleGestureDetector d) {
                int sel = selOnPage();
                if (sel >= 0) {
                  int z = Math.round(zoomOf(sel) * d.getScaleFactor());
                  int shown = zoomOf(sel);
                  setCellZoom(sel, z);
                  // A pinch fires many times a second; redraw once per notch of movement.
                  if (Math.abs(zoomOf(sel) - lastPinchDrawn) >= 5) {
                    lastPinchDrawn = zoomOf(sel);
                    renderPreview();
                  }
                } else {
                  zoomPreview(d.getScaleFactor(), d.getFocusX(), d.getFocusY());
                }
                return true;
              }

              // The last notch may be under five percent away, so the end of a pinch on a cell
              // draws its final zoom.
              public void onScaleEnd(ScaleGestureDetector d) {
                int sel = selOnPage();
                if (sel >= 0 && zoomOf(sel) != lastPinchDrawn) {
                  lastPinchDrawn = zoomOf(sel);
                  renderPreview();
                }
              }
            });
    final GestureDetector gd =
        new GestureDetector(
            this,
            new GestureDetector.SimpleOnGestureListener() {
              // Returning true from onDown is needed for GestureDetector to deliver later scroll
              // and tap callbacks.
              public boolean onDown(MotionEvent e) {
                return true;
              }

              // Scroll distances are reported as previous minus current position, so they are
              // negated to move the page with the finger.
              public boolean onScroll(MotionEvent a, MotionEvent b, float dx, float dy) {
                panPreview(-dx, -dy);
                return true;
              }

              public boolean onSingleTapUp(MotionEvent e) {
                onPreviewTap(e.getX(), e.getY());
                return true;
              }

              public boolean onDoubleTap(MotionEvent e) {
                resetPreview();
                return true;
              }
            });
    // Both detectors see every event so a pinch and a drag can be handled in the same touch
    // stream; always returning true keeps the view receiving the rest of the gesture.
    return new View.OnTouchListener() {
      public boolean onTouch(View v, MotionEvent e) {
        sgd.onTouchEvent(e);
        gd.onTouchEvent(e);
        return true;
      }
    };
  }

  /** Rotates the selected image, falling back to the first filled cell, straight from the toolbar. */
  public void rotateActive() {
    // activeCell prefers the selection on the shown page, otherwise the first filled cell; the
    // rotated cell becomes the selection.
    int c = activeCell();
    if (c < 0) {
      Ui.toast(this, getString(R.string.collage_empty));
      return;
    }
    rots[c] = (rots[c] + 1) % 4;
    selCell = c;
    renderPreview();
    rebuildStrip();
  }

  /** Maps a tap on the ImageView back to a cell: 1st tap selects it, next tap opens the menu. */
  public void onPreviewTap(float vx, float vy) {
    // Taps are in view coordinates while previewRects are in bitmap pixels, so the point is mapped
    // back through the inverse of the image matrix; a matrix that cannot be inverted ignores the
    // tap.
    if (previewRects == null || preview == null) return;
    float[] pt = {vx, vy};
    Matrix inv = new Matrix();
    if (!preview.getImageMatrix().invert(inv)) return;
    inv.mapPoints(pt);
    for (int i = 0; i < previewRects.length; i++) {
      int[] cr = previewRects[i];
      if (pt[0] >= cr[0] && pt[0] <= cr[0] + cr[2] && pt[1] >= cr[1] && pt[1] <= cr[1] + cr[3]) {
        // Local rect index i becomes a global cell index on the current page; tapping the already
        // selected cell opens the menu, any other cell becomes the selection.
        final int gi = curPage * cells() + i;
        if (selCell == gi) {
          cellMenu(gi);
        } else {
          selCell = gi;
          placeHandle();
          Ui.toast(CollageActivity.this, getString(R.string.cell_picked));
        }
        return;
      }
    }
  }

  /**
   * Dialog actions by item index: 0 rotate, 1 replace through pickImages with pendingCell set, 2
   * move, anything else delete.
   */
  private void cellMenu(final int gi) {
    new AlertDialog.Builder(this)
        .setTitle(getString(R.string.cell_title, Ui.num(gi + 1)))
        .setItems(
            new String[] {
              getString(R.string.cell_rotate),
              getString(R.string.cell_replace),
              getString(R.string.cell_move),
              getString(R.string.cell_delete)
            },
            (DialogInterface d, int w) -> {
              if (w == 0) {
                if (hasImage(gi)) {
                  rots[gi] = (rots[gi] + 1) % 4;
                  selCell = gi;
                  renderPreview();
                  rebuildStrip();
                }
              } else if (w == 1) {
                pendingCell = gi;
                pickImages();
              } else if (w == 2) {
                moveCell(gi);
              } else {
                if (hasImage(gi)) {
                  // Removing from paths shifts every later image down one cell; closeSlot below
                  // shifts rotations and zooms the same way so they stay with their images.
                  paths.remove(gi);
                  selCell = -1;
                  // Reflow the grid size from the new count: one left should show one cell
                  autoLayout();
                  rebuildTemplates();
                  closeSlot(gi);
                  // After the grid is resized, the page count can drop, so curPage is pulled back
                  // into range before rendering.
                  if (curPage >= pageCount()) curPage = Math.max(0, pageCount() - 1);
                  renderPreview();
                  rebuildStrip();
                }
              }
            })
        .show();
  }

  /** Swaps this image with another cell on the current page. */
  public void moveCell(final int gi) {
    // Offers every cell on the current page by number, including empty ones and the image's own
    // cell, which returns without change.
    int n = cells(), start = curPage * n;
    final String[] names = new String[n];
    for (int i = 0; i < n; i++) names[i] = getString(R.string.cell_title, Ui.num(i + 1));
    new AlertDialog.Builder(this)
        .setTitle(R.string.cell_move)
        .setItems(
            names,
            (DialogInterface dd, int which) -> {
              // Padding with empty strings creates the target slot if it lies beyond the end, so
              // moving into an empty cell becomes a swap with "".
              int to = start + which;
              if (to == gi) return;
              // Ensure slots exist
              while (paths.size() <= Math.max(gi, to)) paths.add("");
              String tmp = paths.get(gi);
              paths.set(gi, paths.get(to));
              paths.set(to, tmp);
              // Rotations and zooms are swapped with the paths so each image keeps its own turns
              // and size.
              int tr = rots[gi];
              rots[gi] = rots[to];
              rots[to] = tr;
              int tz = zooms[gi];
              zooms[gi] = zooms[to];
              zooms[to] = tz;
              renderPreview();
              rebuildStrip();
            })
        .show();
  }

  /** Writes each empty cell's number into the preview bitmap. */
  public void numberEmptyCells(Bitmap b, int[][] rects) {
    // Draws on b directly, so b must be a mutable bitmap; text size is at least 18 px and scales
    // with width, e.g. 900 px wide gives 50.
    if (b == null || rects == null) return;
    Canvas c = new Canvas(b);
    Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
    p.setColor(0xFF9AA6B2);
    p.setTextSize(Math.max(18f, b.getWidth() / 18f));
    p.setTextAlign(Paint.Align.CENTER);
    // rects are local to the shown page, so start converts each local index to a global one for
    // the hasImage check; numbers shown are local, starting at 1.
    int n = cells(), start = curPage * n;
    for (int i = 0; i < rects.length; i++) {
      if (hasImage(start + i))
        continue; // only mark EMPTY cells
      c.drawText(
          Ui.num(i + 1),
          rects[i][0] + rects[i][2] / 2f,
          rects[i][1] + rects[i][3] / 2f,
          p);
    }
  }

  /**
   * Re-renders the preview on a background thread; the last bitmap stays on screen until the new
   * one lands.
   */
  void renderPreview() {
    updateCount();
    if (rendering) {
      renderPending = true; // coalesce: render once more with the latest state after this one
      return;
    }
    rendering = true;
    // Captures the page now so a page change during the render does not mix pages; cols, rows,
    // margin and gap are still read from the fields when the work runs.
    final int page = curPage;
    Bg.run(
        this,
        new Runnable() {
          public void run() {
            // Renders at 80 with a decode limit of 1000, and uses the same 80 for the margin and
            // gap conversion so the rectangles line up with this bitmap's pixels.
            Img full = renderPageAt(page, 80, 1000);
            final Bitmap bmp = Bitmaps.toBitmap(full);
            final int[][] rects =
                Collage.cellRects(
                    full.w,
                    full.h,
                    cols,
                    rows,
                    Collage.mmToPx(margin, 80),
                    Collage.mmToPx(gap, 80));
            // Fields the UI reads are only updated on the UI thread; empty-cell numbers are drawn
            // before the bitmap is shown.
            runOnUiThread(
                new Runnable() {
                  public void run() {
                    previewRects = rects;
                    numberEmptyCells(bmp, rects);
                    setPreviewBitmap(bmp);
                  }
                });
          }
        },
        new Runnable() {
          // Runs after the bitmap is shown, and also when the render failed, for instance because
          // an image was removed while it ran. Clearing rendering before checking renderPending
          // lets the follow-up render, with the images as they are now, start instead of being
          // coalesced again.
          public void run() {
            rendering = false;
            if (renderPending) {
              renderPending = false;
              renderPreview();
            }
          }
        });
  }

  public void pickImages() {
    // Asks for openable images with multiple selection allowed; results come back in
    // onActivityResult under REQ_PICK.
    Intent i = new Intent(Intent.ACTION_GET_CONTENT);
    i.setType("image/*");
    i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
    i.addCategory(Intent.CATEGORY_OPENABLE);
    startActivityForResult(Intent.createChooser(i, getString(R.string.pick_images)), REQ_PICK);
  }

  /** Appends all pages of a document the user already scanned to the grid. */
  public void pickFromDoc() {
    // Each entry shows the document name and its page count; choosing one appends every page path
    // as stored, without an existence check.
    final List<Store.Doc> docs = Store.list(this);
    if (docs.isEmpty()) {
      Ui.toast(this, getString(R.string.empty_docs));
      return;
    }
    String[] names = new String[docs.size()];
    for (int i = 0; i < names.length; i++)
      names[i] = docs.get(i).name + " (" + Ui.num(docs.get(i).pages.size()) + ")";
    new AlertDialog.Builder(this)
        .setItems(
            names,
            (DialogInterface d, int w) -> {
              for (Store.Pg pe : docs.get(w).pages) paths.add(pe.f);
              // The grid is resized for the new total, the selection cleared and the view moved to
              // the last page, where the appended pages end up.
              autoLayout();
              selCell = -1;
              curPage = pageCount() - 1;
              renderPreview();
              rebuildStrip();
            })
        .show();
  }

  @Override
  protected void onActivityResult(int req, int res, Intent data) {
    super.onActivityResult(req, res, data);
    // Export-folder and save-as results are offered first; when either reports true the result is
    // theirs and nothing else runs.
    if (ExportFolder.handle(this, req, res, data)) return;
    if (SaveAs.handle(this, req, res, data)) return;
    if (req != REQ_PICK || res != RESULT_OK || data == null) return;
    // Cell-scoped replace: grab only the picked image's own URI, not the whole batch
    if (pendingCell >= 0) {
      // pendingCell is cleared before reading the result so the next pick appends normally even if
      // this one fails.
      int gi = pendingCell;
      pendingCell = -1;
      Uri one = data.getData();
      // Uses the single URI, or only the first item when the picker returned a clip list, since
      // one cell takes one image.
      if (one == null && data.getClipData() != null)
        one = data.getClipData().getItemAt(0).getUri();
      if (one != null) {
        // The picked content is copied to a local file named with the current time; padding with
        // "" creates the slot if gi lies past the end, and the new image starts unrotated.
        File f = Files.fromUri(this, one, "col-cell-" + System.currentTimeMillis());
        if (f != null) {
          while (paths.size() <= gi) paths.add("");
          paths.set(gi, f.getAbsolutePath());
          rots[gi] = 0;
        }
      }
      renderPreview();
      rebuildStrip();
      return;
    }
    // A multi-select result arrives as clip data and a single pick as getData; each copy gets the
    // time plus its index so files from one batch have distinct names.
    if (data.getClipData() != null) {
      for (int i = 0; i < data.getClipData().getItemCount(); i++) {
        Uri u = data.getClipData().getItemAt(i).getUri();
        File f = Files.fromUri(this, u, "col-" + System.currentTimeMillis() + "-" + i);
        if (f != null) paths.add(f.getAbsolutePath());
      }
    } else if (data.getData() != null) {
      File f = Files.fromUri(this, data.getData(), "col-" + System.currentTimeMillis());
      if (f != null) paths.add(f.getAbsolutePath());
    }
    // After appending, the grid is resized for the new total and the view returns to the first
    // page with no selection.
    autoLayout();
    selCell = -1;
    curPage = 0;
    rebuildTemplates();
    renderPreview();
    rebuildStrip();
  }

  /** Picks a sane grid size from how many images there are, so nothing starts in a 2x2 void. */
  public void autoLayout() {
    // Zero images count as one, giving a 1x1 grid. Examples: 3 images give 1x3, 5 give 2x3, and 7
    // or more give 3x3, so larger sets run onto several pages.
    int n = Math.max(1, paths.size());
    if (n == 1) {
      cols = 1;
      rows = 1;
    } else if (n == 2) {
      cols = 1;
      rows = 2;
    } else if (n == 3) {
      cols = 1;
      rows = 3;
    } else if (n <= 4) {
      cols = 2;
      rows = 2;
    } else if (n <= 6) {
      cols = 2;
      rows = 3;
    } else {
      cols = 3;
      rows = 3;
    }
  }

  /**
   * Empty input only shows a toast; otherwise the overlay shows a working state and the target
   * file is created before the work is passed to Bg.run.
   */
  public void export(final boolean pdf) {
    if (paths.isEmpty()) {
      Ui.toast(this, getString(R.string.no_images));
      return;
    }
    overlay.working(getString(pdf ? R.string.state_saving_pdf : R.string.state_saving_jpg), getString(R.string.state_wait));
    // A JPEG covers only the page shown when export began; a PDF covers every page counted when
    // the work runs.
    final int page = curPage;
    final File out =
        Exports.newFile(this, "collage", pdf ? ".pdf" : ".jpg");
    // Decode + render + encode run off the UI thread; the overlay is only touched when done.
    Bg.run(
        this,
        new Runnable() {
          public void run() {
            try {
              if (pdf) {
                ArrayList<PdfWriter.Page> pages = new ArrayList<>();
                int pc = pageCount();
                for (int i = 0; i < pc; i++) {
                  // Each page is rendered at 300 with a decode limit of 2500, encoded as JPEG
                  // quality 95 and recycled before the next, so only one full page bitmap is held
                  // at a time.
                  Bitmap b = Bitmaps.toBitmap(renderPageAt(i, 300, 2500));
                  ByteArrayOutputStream ba = new ByteArrayOutputStream();
                  b.compress(Bitmap.CompressFormat.JPEG, 95, ba);
                  pages.add(new PdfWriter.Page(ba.toByteArray(), b.getWidth(), b.getHeight()));
                  b.recycle();
                }
                try (FileOutputStream fos = new FileOutputStream(out)) {
                  PdfWriter.write(fos, pages);
                }
              } else {
                Bitmap b = Bitmaps.toBitmap(renderPageAt(page, 300, 2500));
                Bitmaps.saveJpeg(b, out.getAbsolutePath(), 95);
                b.recycle();
              }
            } catch (Throwable t) {
              // Errors are logged and a partial file deleted here; the completion runnable decides
              // success by checking the output file.
              t.printStackTrace();
              out.delete();
            }
          }
        },
        new Runnable() {
          public void run() {
            // A missing or zero-length file counts as failure; retry hides the overlay and starts
            // the same export again.
            if (!out.exists() || out.length() == 0) {
              overlay.errorRetry(getString(R.string.state_failed), getString(R.string.state_failed_hint), new View.OnClickListener() {
                public void onClick(View v) {
                  overlay.hide();
                  export(pdf);
                }
              });
              return;
            }
            // On success the overlay shows the file name with open and share actions on the
            // exported file.
            overlay.done(getString(R.string.state_saved),
                out.getName(),
                new View.OnClickListener() {
                  public void onClick(View v) {
                    Exports.open(CollageActivity.this, out);
                  }
                },
                new View.OnClickListener() {
                  public void onClick(View v) {
                    Exports.share(CollageActivity.this, out);
                  }
                });
          }
        });
  }

  /**
   * Callback used by slider to hand back the chosen value when the user lets go of the bar.
   */
  private interface IntSetter {
    void set(int v);
  }
}

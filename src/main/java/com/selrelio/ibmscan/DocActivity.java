/*
 * Shows one stored document, named by the "docId" intent extra, and lets the user view, reorder,
 * rotate, delete, OCR, rename and export its pages. The document is loaded from Store in onCreate
 * and reloaded in onResume. buildUi builds the whole screen from that object and chooses an empty
 * state, a single full page or a thumbnail grid by page count. Page edits change the shared doc
 * object, save it with Store.save and then refresh the grid adapter, while capture, viewing,
 * collage and OCR run in other activities and come back through onResume. PDF export and OCR
 * rendering go through Bg.run behind a modal progress dialog, and decoded grid thumbnails are kept
 * in a map owned by the activity.
 */
package com.selrelio.ibmscan;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class DocActivity extends Activity {
    /**
     * Request codes for startActivityForResult; REQ_CAPTURE is sent by both add-page buttons and
     * REQ_ADD_PICTURE by the image picker.
     */
    static final int REQ_CAPTURE = 301;
    static final int REQ_CROP = 302;
    static final int REQ_ADD_PICTURE = 303;

    /**
     * Read from the launching intent and kept so onResume can reload the same document and so new
     * thumbnail files and the viewer target it.
     */
    private String docId;
    /**
     * Working copy of the document; every page edit changes this object and writes it back whole
     * with Store.save, and onResume replaces it with a fresh load.
     */
    private Store.Doc doc;
    private GridView grid;
    /**
     * Stays null while the empty or single-page layouts are shown; onResume checks it, and page
     * options are reached only through grid long-clicks, so they run only after the grid exists.
     */
    private Adapter adapter;
    /**
     * Decoded grid thumbnails keyed by thumbnail file path, so a card that scrolls back into view
     * reuses its bitmap instead of decoding the file again.
     */
    private final HashMap<String, Bitmap> thumbs = new HashMap<>();

    /**
     * Both stay 0 until the grid's first layout pass measures them; cardH() treats 0 as not yet
     * measured and falls back to a fixed height.
     */
    private int cellW;      // عرض خلية "صفحة" بالإكس (عمود واحد)
    private int cardHpx;    // ارتفاع البطاقة بالإكس — يُحسبان من القياس الحقيقي (لا تقريب ثابت)

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        Ui.apply(this);
        docId = getIntent().getStringExtra("docId");
        // A missing extra or a document that Store cannot load closes the screen before any UI is
        // built, so the later methods can treat doc as non-null.
        if (docId == null) { finish(); return; }
        doc = Store.load(this, docId);
        if (doc == null) { finish(); return; }
        buildUi();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Page count from before the reload, or -1 when no document was held; -1 never equals a
        // real size, so it forces a rebuild.
        int before = doc == null ? -1 : doc.pages.size();
        doc = Store.load(this, docId);
        if (doc == null) return;
        // A changed count can switch between the empty, single-page and grid layouts, so the
        // screen is rebuilt; with the same count only the grid cells are redrawn from the newly
        // loaded doc.
        if (doc.pages.size() != before) buildUi();       // أُضيفت/حُذفت صفحة → أعد البناء
        else if (adapter != null) adapter.notifyDataSetChanged();
    }

    /**
     * Replaces the whole content view each time it runs; the grid branch also creates a new
     * GridView and a new Adapter.
     */
    private void buildUi() {
        LinearLayout root = Ui.column(this);
        root.setBackgroundColor(Ui.BG);

        // ── شريط علوي ──
        String meta = Ui.pages(doc.pages.size()) + " · "
                + Ui.num(new SimpleDateFormat("d MMM · h:mm a", new Locale("ar")).format(new Date(Math.max(doc.created, doc.opened))));
        // The subtitle joins the page count with the later of the created and opened timestamps,
        // formatted with an Arabic locale and passed through Ui.num.
        root.addView(topBar(meta));

        // The body gets LayoutParams(-1, 0, 1): full width, zero height and weight 1, so it fills
        // whatever height the top and bottom bars leave.
        if (doc.pages.isEmpty()) {
            root.addView(emptyState(), new LinearLayout.LayoutParams(-1, 0, 1));
        } else if (doc.pages.size() == 1) {
            root.addView(singlePage(), new LinearLayout.LayoutParams(-1, 0, 1));
        } else {
            root.addView(buildGrid(), new LinearLayout.LayoutParams(-1, 0, 1));
        }

        // ── شريط سفلي ──
        LinearLayout bottom = Ui.row(this);
        bottom.setPadding(Ui.dp(this, 12), Ui.dp(this, 8), Ui.dp(this, 12), Ui.dp(this, 12));
        // Page-count chip on the start side; the two pills after it split the rest of the row by
        // weights 1 and 1.2, so export is a little wider than add.
        TextView count = Ui.text(this, Ui.pages(doc.pages.size()), 12, Ui.MUTED, true);
        count.setGravity(Gravity.CENTER);
        count.setPadding(Ui.dp(this, 10), Ui.dp(this, 9), Ui.dp(this, 10), Ui.dp(this, 9));
        count.setBackground(Ui.roundStroke(Ui.SURFACE, Ui.BORDER, 12, this));
        bottom.addView(count);
        LinearLayout.LayoutParams addLp = new LinearLayout.LayoutParams(0, -2, 1);
        addLp.setMarginStart(Ui.dp(this, 8));
        // The LayoutParams passed to addView replace the ones pill() set, so these pills get a
        // start margin instead of pill()'s end margin.
        bottom.addView(pill(getString(R.string.add_page), Ui.STYLE_QUIET, new View.OnClickListener() { public void onClick(View v) {
            startActivityForResult(new android.content.Intent(DocActivity.this, CaptureActivity.class), REQ_CAPTURE);
        }}), addLp);
        LinearLayout.LayoutParams expLp = new LinearLayout.LayoutParams(0, -2, 1.2f);
        expLp.setMarginStart(Ui.dp(this, 8));
        bottom.addView(pill(getString(R.string.export_pdf), Ui.STYLE_PRIMARY, new View.OnClickListener() { public void onClick(View v) { exportPdf(false); }}), expLp);
        root.addView(bottom);

        setContentView(root);
    }

    /**
     * Header row: a 40dp back square that finishes the activity, the name and subtitle column
     * stretched by weight 1, then the OCR and menu icon buttons.
     */
    private View topBar(String meta) {
        LinearLayout row = Ui.row(this);
        row.setBackgroundColor(Ui.BG);
        row.setPadding(Ui.dp(this, 16), Ui.dp(this, 14), Ui.dp(this, 16), Ui.dp(this, 8));

        TextView back = Ui.text(this, "‹", 26, Ui.TEXT, true);
        back.setGravity(Gravity.CENTER);
        back.setBackground(Ui.roundStroke(Ui.SURFACE, Ui.BORDER, 12, this));
        back.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { finish(); }});
        LinearLayout.LayoutParams bl = new LinearLayout.LayoutParams(Ui.dp(this, 40), Ui.dp(this, 40));
        bl.setMarginEnd(Ui.dp(this, 12));
        row.addView(back, bl);

        LinearLayout info = Ui.column(this);
        TextView name = Ui.text(this, doc.name, 19, Ui.TEXT, true);
        // One line with an end ellipsis stops a long name from pushing the buttons off the row.
        name.setMaxLines(1);
        name.setEllipsize(android.text.TextUtils.TruncateAt.END);
        info.addView(name);
        TextView sub = Ui.text(this, meta, 12, Ui.MUTED, false);
        sub.setPadding(0, Ui.dp(this, 2), 0, 0);
        info.addView(sub);
        row.addView(info, new LinearLayout.LayoutParams(0, -2, 1));

        // زر OCR (استخراج النص) — يفتح شاشة OCR
        View ocrBtn = iconButton(IconView.TEXT, new View.OnClickListener() {
            @Override public void onClick(View v) { pickPageForOcr(); }
        });
        // Added without new params, so it keeps the 40dp square set in iconButton and, unlike the
        // menu button, gets no start margin.
        row.addView(ocrBtn);
        LinearLayout.LayoutParams mp = new LinearLayout.LayoutParams(Ui.dp(this, 40), Ui.dp(this, 40));
        mp.setMarginStart(Ui.dp(this, 8));
        row.addView(iconButton(18, new View.OnClickListener() { public void onClick(View v) { moreMenu(); }}), mp);
        return row;
    }

    /**
     * Wraps an IconView in a bordered 40dp frame; the icon fills the frame with 9dp padding so it
     * is drawn inset from the border, and the listener sits on the frame so the whole square takes
     * taps.
     */
    private View iconButton(int icon, View.OnClickListener l) {
        FrameLayout c = new FrameLayout(this);
        c.setBackground(Ui.roundStroke(Ui.SURFACE, Ui.BORDER, 12, this));
        IconView iv = new IconView(this, icon, Ui.TEXT);
        int pad = Ui.dp(this, 9);
        c.addView(iv, new FrameLayout.LayoutParams(-1, -1));
        iv.setPadding(pad, pad, pad, pad);
        c.setOnClickListener(l);
        c.setLayoutParams(new LinearLayout.LayoutParams(Ui.dp(this, 40), Ui.dp(this, 40)));
        return c;
    }

    /** زر قائمة الأكشنات — يفتح قائمة سفلية بشبكة 2×3 + صف قرار. */
    public void moreMenu() {
        // Built fresh on each open; every action handler dismisses it first, so the sheet never
        // stays above the screen or dialog that the action opens.
        final android.app.Dialog dlg = new android.app.Dialog(this);

        LinearLayout panel = Ui.column(this);
        panel.setBackgroundColor(Ui.SURFACE);
        panel.setPadding(Ui.dp(this, 14), Ui.dp(this, 14), Ui.dp(this, 14), Ui.dp(this, 18));

        // عنوان = اسم الملف
        TextView h = Ui.text(this, doc.name, 19, Ui.TEXT, true);
        h.setMaxLines(1);
        h.setEllipsize(android.text.TextUtils.TruncateAt.END);
        panel.addView(h);

        // ── شبكة 2×3: أيقونة + نص ──
        String[] gridLbls = {getString(R.string.doc_import_picture), getString(R.string.doc_collage),
                getString(R.string.doc_word), getString(R.string.doc_anticounterfeit),
                getString(R.string.doc_save_gallery), getString(R.string.doc_batch_edit)};
        // Icon ids pair with gridLbls by position; idx = r * 3 + c walks both arrays, so row 1,
        // column 2 gives idx 5, the same number sheetAction receives.
        int[] gridIcons = {IconView.GALLERY, IconView.COLLAGE, IconView.TEXT,
                IconView.ID, IconView.CHECK, IconView.GRID};
        for (int r = 0; r < 2; r++){
            LinearLayout row = Ui.row(this);
            row.setPadding(0, Ui.dp(this, r==0?10:4), 0, 0);
            for (int c = 0; c < 3; c++){
                final int idx = r * 3 + c;
                LinearLayout cell = Ui.column(this);
                cell.setGravity(Gravity.CENTER);
                cell.setPadding(0, Ui.dp(this, 8), 0, Ui.dp(this, 8));
                View ic = Ui.icon(this, gridIcons[idx], 22, Ui.TEXT);
                cell.addView(ic, new LinearLayout.LayoutParams(Ui.dp(this, 22), Ui.dp(this, 22)));
                TextView lb = Ui.text(this, gridLbls[idx], 11.5f, Ui.TEXT, false);
                lb.setGravity(Gravity.CENTER);
                lb.setPadding(0, Ui.dp(this, 6), 0, 0);
                cell.addView(lb);
                cell.setOnClickListener(new View.OnClickListener(){public void onClick(View v){ dlg.dismiss(); sheetAction(idx);} });
                row.addView(cell, new LinearLayout.LayoutParams(0, -2, 1));
            }
            panel.addView(row);
        }
        // ── قائمة طويلة ──
        View sep = new View(this); sep.setBackgroundColor(Ui.BORDER);
        // Separator height is 0.7dp rounded to pixels and held to at least 1px so it cannot vanish
        // at low density.
        LinearLayout.LayoutParams slp = new LinearLayout.LayoutParams(-1, Math.max(1, Ui.dp(this, 0.7f)));
        slp.topMargin = Ui.dp(this, 8); slp.bottomMargin = Ui.dp(this, 4);
        panel.addView(sep, slp);
        String[] listLbls = {getString(R.string.doc_send_pc), getString(R.string.doc_rename),
                getString(R.string.doc_select), getString(R.string.doc_pdf_password),
                getString(R.string.doc_pdf_settings), getString(R.string.doc_email_me),
                getString(R.string.doc_add_tags), getString(R.string.doc_manual_sort)};
        // The loop index is copied into the final local which, so each listener captures its own
        // position for listAction.
        for (int k = 0; k < listLbls.length; k++) {
            final int which = k;
            TextView item = Ui.text(this, listLbls[k], 13.5f, Ui.TEXT, false);
            item.setPadding(Ui.dp(this, 4), Ui.dp(this, 11), Ui.dp(this, 4), Ui.dp(this, 11));
            item.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) { dlg.dismiss(); listAction(which); }
            });
            panel.addView(item);
        }

        // ── صف قرار ──
        LinearLayout act = Ui.row(this);
        act.setPadding(0, Ui.dp(this, 10), 0, 0);
        // Decision row: share and export both call exportPdf and differ only in the openAfter
        // flag; delete goes through the confirmation dialog.
        TextView share = Ui.pill(this, getString(R.string.share), Ui.STYLE_QUIET);
        share.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { dlg.dismiss(); exportPdf(true); }});
        act.addView(share, new LinearLayout.LayoutParams(0, -2, 1));
        TextView pdf = Ui.pill(this, getString(R.string.export_pdf), Ui.STYLE_PRIMARY);
        pdf.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { dlg.dismiss(); exportPdf(false); }});
        LinearLayout.LayoutParams pl = new LinearLayout.LayoutParams(0, -2, 1);
        pl.setMarginStart(Ui.dp(this, 6));
        act.addView(pdf, pl);
        TextView del = Ui.pill(this, getString(R.string.delete_doc), Ui.STYLE_QUIET);
        del.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { dlg.dismiss(); confirmDeleteDoc(); }});
        LinearLayout.LayoutParams dl = new LinearLayout.LayoutParams(0, -2, 1);
        dl.setMarginStart(Ui.dp(this, 6));
        act.addView(del, dl);
        panel.addView(act);

        // صفحة سكرولية (تضمن ظهور كلشيء) + تضمين كامل العرض على الشاشات الواسعة (لوحي)
        android.widget.ScrollView scroll = new android.widget.ScrollView(this);
        scroll.addView(panel);
        dlg.setContentView(scroll);
        android.view.Window win = dlg.getWindow();
        if (win != null) {
            win.setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(Ui.SURFACE));
            // Width -1 (match parent), height -2 (wrap content) and bottom gravity make the dialog
            // a full-width sheet anchored to the bottom edge.
            win.setLayout(-1, -2);
            win.setGravity(Gravity.BOTTOM);
        }
        dlg.show();
        // على الشاشات الواسعة (لوحي) أعِد ضبط العرض بعد العرض ليأخذ كامل الشاشة
        if (win != null) win.setLayout(-1, -2);
    }

    /** ينفذ أكشن نموذج الشبكة. */
    public void sheetAction(int idx) {
        // Indices follow the gridLbls order in moreMenu: 0 import picture, 1 collage, 4 save to
        // gallery; 2, 3 and 5 fall to the default and only show a toast.
        switch (idx) {
            case 0: pickPicture(); break;                                          // استيراد صورة
            case 1: startActivity(new android.content.Intent(this, CollageActivity.class).putExtra("docId", doc.id)); break; // كولاج
            case 4: saveToGallery(); break;                                        // حفظ في معرض الصور
            default: Ui.toast(this, getString(R.string.coming_soon)); break;
        }
    }

    /** ينفذ أكشن القائمة الطويلة. */
    public void listAction(int idx) {
        // Index 1 is the rename entry in listLbls; every other list entry shows the coming-soon
        // toast.
        if (idx == 1) { renameDoc(); return; }                                     // إعادة تسمية
        Ui.toast(this, getString(R.string.coming_soon));
    }

    /** يختار صورة من المعرض. */
    private void pickPicture() {
        // Asks for any app that can return an image; the choice comes back to this activity under
        // REQ_ADD_PICTURE.
        android.content.Intent it = new android.content.Intent(android.content.Intent.ACTION_GET_CONTENT);
        it.setType("image/*");
        startActivityForResult(it, REQ_ADD_PICTURE);
    }

    private void renameDoc(){
        final EditText in = new EditText(this); in.setText(doc.name); in.setSingleLine(true);
        new AlertDialog.Builder(this).setTitle(R.string.doc_rename).setView(in)
                .setPositiveButton(R.string.save_action, new DialogInterface.OnClickListener(){
                    public void onClick(DialogInterface d, int i){
                        String n = in.getText().toString().trim();
                        // An empty or whitespace-only name is ignored and the old name stays;
                        // otherwise the name is saved and recreate() rebuilds the activity so the
                        // header and menu show it.
                        if (n.length()==0) return;
                        doc.name = n; Store.save(DocActivity.this, doc); recreate();
                    }})
                .setNegativeButton(R.string.cancel, null).show();
    }

    /** يحفظ صفحات المستند كصور JPEG. */
    private void saveToGallery(){
        // Writes each page as its own JPEG at quality 92 on the calling thread; a page whose
        // decode returns null or throws is skipped, only the last file written goes to the result
        // dialog, and when nothing is written a failure toast shows.
        int saved = 0; java.io.File last = null;
        for (Store.Pg pe : doc.pages){
            try {
                android.graphics.Bitmap b = Bitmaps.decode(pe.f, 2400);
                if (b == null) continue;
                // r counts quarter turns (pageOptions keeps it in 0–3), so r = 3 rotates by 270
                // degrees; the unrotated source is recycled once the rotated copy exists.
                if (pe.r != 0) {
                    android.graphics.Bitmap r = Bitmaps.rotate(b, pe.r*90);
                    b.recycle(); b = r;
                }
                java.io.File out = Exports.newFile(this, "page", ".jpg");
                Bitmaps.saveJpeg(b, out.getAbsolutePath(), 92);
                // Recycling after each save means only one full-size page bitmap is held at a time
                // across the loop.
                b.recycle(); saved++; last = out;
            } catch (Throwable e) {}
        }
        if (saved > 0 && last != null) Exports.resultDialog(this, last);
        else Ui.toast(this, getString(R.string.state_failed));
    }

    /**
     * Empty-document body: an icon, a hint and an add-page pill that starts CaptureActivity with
     * the same request code as the bottom-bar button.
     */
    private View emptyState() {
        LinearLayout c = Ui.column(this);
        c.setGravity(Gravity.CENTER);
        c.setPadding(Ui.dp(this, 24), 0, Ui.dp(this, 24), 0);
        c.addView(Ui.icon(this, IconView.CAMERA, 54, Ui.MUTED));
        TextView t = Ui.text(this, getString(R.string.doc_empty), 14, Ui.MUTED, false);
        t.setGravity(Gravity.CENTER);
        t.setPadding(0, Ui.dp(this, 14), 0, Ui.dp(this, 18));
        c.addView(t);
        TextView add = Ui.pill(this, getString(R.string.add_page), Ui.STYLE_PRIMARY);
        add.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            startActivityForResult(new android.content.Intent(DocActivity.this, CaptureActivity.class), REQ_CAPTURE);
        }});
        c.addView(add);
        return c;
    }

    /** صفحة واحدة — عرض كامل للورقة + نقر للفتح. */
    private View singlePage() {
        // Used when the document has exactly one page, so that page fills the body instead of one
        // grid cell.
        FrameLayout fill = new FrameLayout(this);
        fill.setPadding(Ui.dp(this, 16), Ui.dp(this, 16), Ui.dp(this, 16), Ui.dp(this, 16));
        final Store.Pg pe = doc.pages.get(0);
        ImageView iv = new ImageView(this);
        iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
        try {
            // Prefers the thumbnail file when it is set and exists, otherwise decodes the full
            // page file; a decode failure is swallowed and leaves the frame empty but still
            // clickable.
            String tk = (pe.t != null && new java.io.File(pe.t).exists()) ? pe.t : pe.f;
            android.graphics.Bitmap b = Bitmaps.decode(tk, 1400);
            if (b != null) iv.setImageBitmap(b);
        } catch (Throwable e) {}
        iv.setBackground(Ui.roundStroke(Ui.SURFACE, Ui.BORDER, 14, this));
        // Clipping to the rounded background outline keeps the image corners inside the 14dp
        // rounded border.
        iv.setClipToOutline(true);
        iv.setPadding(Ui.dp(this, 8), Ui.dp(this, 8), Ui.dp(this, 8), Ui.dp(this, 8));
        iv.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { openPage(0); }});
        fill.addView(iv, new FrameLayout.LayoutParams(-1, -1));
        return fill;
    }

    // ارتفاع البطاقة = قياس ملموس (٢٩٧ طولاً/٢١٠ عرضاً = نسبة A4). يُحفظ بعد أول تخطيط — لا "تقريب".
    public int cardH() { return cardHpx > 0 ? cardHpx : Ui.dp(this, 170); }
    /**
     * cardH() uses the measured height once the grid has been laid out, else 170dp; pageW() takes
     * the width from it at the A4 ratio 210/297, so a 297px card gives a 210px page, and never
     * returns less than 1.
     */
    public int pageW() { return Math.max(1, Math.round(cardH() * 210f / 297f)); }

    private View buildGrid() {
        grid = new GridView(this);
        // Adapter reads the column count back from the grid, so this value also drives the
        // right-to-left slot mapping in pageAt and the row rounding in getCount.
        grid.setNumColumns(Ui.wide(this) ? 3 : 2);   // على الشاشات الواسعة 3 مربعات
        grid.setPadding(Ui.dp(this, 10), Ui.dp(this, 10), Ui.dp(this, 10), Ui.dp(this, 10));
        grid.setVerticalSpacing(Ui.dp(this, 10));
        grid.setHorizontalSpacing(Ui.dp(this, 10));
        adapter = new Adapter();
        grid.setAdapter(adapter);
        grid.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
            public void onItemClick(android.widget.AdapterView<?> p, View v, int i, long id) {
                // Clicks arrive as grid slot positions and are mapped through pageAt to a page
                // index; the promo and padding slots map to indexes at or past the page count and
                // are ignored here.
                int st = adapter.pageAt(i);
                if (st < doc.pages.size()) openPage(st);
            }
        });
        grid.setOnItemLongClickListener(new android.widget.AdapterView.OnItemLongClickListener() {
            public boolean onItemLongClick(android.widget.AdapterView<?> p, View v, int i, long id) {
                int st = adapter.pageAt(i);
                // Returning true on non-page slots still consumes the long press so it is not
                // handled further.
                if (st >= doc.pages.size()) return true;
                pageOptions(st); return true;
            }
        });
        // احسب ارتفاع البطاقة الملموس من المساحة الحقيقية (منطقة محتوى بعد خصم هوامش+فواصل الـGridView)
        grid.post(new Runnable() { public void run() {
            int cols = Math.max(1, grid.getNumColumns());
            int innerW = grid.getWidth() - Ui.dp(DocActivity.this, 20) /*left+right padding*/ - (cols-1)*Ui.dp(DocActivity.this, 10);
            if (innerW > 0) cellW = innerW / cols;
            int innerH = grid.getHeight() - Ui.dp(DocActivity.this, 20) - Ui.dp(DocActivity.this, 10);
            // ارتفاع مثالي بنسبة A4 (عرض/ارتفاع = 210/297)
            int idealH = Math.round(cellW * 297f / 210f);
            // إذا الصفوف تتجاوز عدد الشاشة، اقصّ الارتفاع ليُظهر ٢ صف كاملاً — لا صف ربع مقصوص
            int maxH = Math.max(innerH / 2, Ui.dp(DocActivity.this, 120));
            cardHpx = Math.min(idealH, maxH);
            // Cells made before this point used the fallback size; notifying re-runs getView so
            // each image box is resized to the measured card.
            adapter.notifyDataSetChanged();
            // على الشاشات العريضة: وسّط المستند رأسياً (رأسي متساوٍ فوق/تحت)
            if (Ui.wide(DocActivity.this)) {
                // Counts rows from the pages and the promo card; used = rows × (card height + 10dp
                // spacing) + 20dp padding, and half of any leftover height is added to the top
                // padding so the rows sit vertically centred.
                int rows2 = (int) Math.ceil((double) (doc.pages.size() + 1) / cols);
                int used = rows2 * (cardH() + Ui.dp(DocActivity.this, 10)) + Ui.dp(DocActivity.this, 20);
                int freeV = grid.getHeight() - used;
                if (freeV > 0) {
                    int padTop = Ui.dp(DocActivity.this, 10) + freeV/2;
                    grid.setPadding(Ui.dp(DocActivity.this, 10), padTop, Ui.dp(DocActivity.this, 10), Ui.dp(DocActivity.this, 10));
                }
            }
        }});
        return grid;
    }

    /**
     * Rounded pill with its click listener and a weight-1 width; callers that pass their own
     * LayoutParams to addView override the ones set here.
     */
    private View pill(String label, int style, View.OnClickListener l) {
        TextView b = Ui.pill(this, label, style);
        b.setOnClickListener(l);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -2, 1);
        lp.setMarginEnd(Ui.dp(this, 6));
        b.setLayoutParams(lp);
        return b;
    }

    /** بطاقة عرض دعائي تظهر في شبكة الصفحات — الضغط يفتح محرر الكولاج. */
    public View promoCard() {
        // Card for the slot right after the last page; it uses the same pageW × cardH box as the
        // page thumbnails so it matches them in its row, and tapping it opens CollageActivity for
        // this document.
        LinearLayout card = Ui.column(this);
        card.setBackground(Ui.roundStroke(Ui.SURFACE, Ui.BORDER, 12, this));
        card.setPadding(Ui.dp(this, 12), Ui.dp(this, 12), Ui.dp(this, 12), Ui.dp(this, 12));
        card.setGravity(Gravity.CENTER);
        card.addView(Ui.icon(this, IconView.COLLAGE, 26, Ui.PRIMARY), new LinearLayout.LayoutParams(Ui.dp(this, 26), Ui.dp(this, 26)));
        TextView t = Ui.text(this, Lang.t("docs.promo_collage"), 14, Ui.TEXT, true);
        t.setGravity(Gravity.CENTER);
        t.setPadding(0, Ui.dp(this, 8), 0, Ui.dp(this, 2));
        card.addView(t);
        TextView s = Ui.text(this, Lang.t("docs.promo_collage_sub"), 11, Ui.MUTED, false);
        s.setGravity(Gravity.CENTER);
        card.addView(s);
        card.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            startActivity(new android.content.Intent(DocActivity.this, CollageActivity.class).putExtra("docId", doc.id));
        }});
        FrameLayout wrap = new FrameLayout(this);
        FrameLayout.LayoutParams cp = new FrameLayout.LayoutParams(pageW(), cardH());
        cp.gravity = Gravity.CENTER_HORIZONTAL;
        wrap.addView(card, cp);
        return wrap;
    }

    // ── Adapter الصفحات ─────────────────────────────────────────────────
    private class Adapter extends BaseAdapter {
        // عدد الأعمدة الفعلي — اتجاه اليمين لليسار: نملأ الصفوف من اليمين، فنعكس ترتيب الصفحات في كل صف
        private int cols(){ return grid != null ? Math.max(1, grid.getNumColumns()) : 2; }
        /**
         * Maps a grid slot to a page index by mirroring the column inside each row, so each row
         * fills from the right. With 2 columns, slots 0, 1, 2, 3 give pages 1, 0, 3, 2.
         */
        int pageAt(int slot){ int cols = cols(); int row = slot / cols, col = slot % cols; int base = row * cols; return base + (cols - 1 - col); }
        /**
         * One item is reserved for the promo card and the total is rounded up to whole rows. With
         * 4 pages and 2 columns, n = 5 and the count is 6; slot 4 maps to index 5 (past the end,
         * blank) and slot 5 maps to 4 (the promo card).
         */
        public int getCount() { int n = doc.pages.size() + 1; int cols = cols(); return ((n + cols - 1) / cols) * cols; }   // +1 للبطاقة الدعائية
        /**
         * Returns null for the promo and blank slots; the mapped page index doubles as the item
         * id.
         */
        public Object getItem(int i) { int st = pageAt(i); return st < doc.pages.size() ? doc.pages.get(st) : null; }
        public long getItemId(int i) { return pageAt(i); }

        /**
         * The mapped index picks one of three cells: a page card, the promo card when it equals
         * the page count, or an empty View past that. Page cards are reused through convert, whose
         * tag holds the image and badge views made below.
         */
        public View getView(int pos, View convert, android.view.ViewGroup parent) {
            int st = pageAt(pos);
            // البطاقة الدعائية بعد آخر صفحة
            if (st == doc.pages.size()) return promoCard();
            if (st > doc.pages.size()) return new View(DocActivity.this);
            FrameLayout card; ImageView iv; TextView num;
            // Builds the card once: an image box of pageW × cardH centred horizontally, and a
            // page-number badge on a translucent rounded background in the top start corner.
            // A recycled promo card or blank cell holds no views tag, so a new card is built.
            if (convert == null || !(convert.getTag() instanceof View[])) {
                card = new FrameLayout(DocActivity.this);
                iv = new ImageView(DocActivity.this);
                iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
                iv.setBackground(Ui.roundStroke(Ui.SURFACE2, Ui.BORDER, 12, DocActivity.this));
                FrameLayout.LayoutParams mat = new FrameLayout.LayoutParams(pageW(), cardH());
                mat.gravity = Gravity.CENTER_HORIZONTAL;
                card.addView(iv, mat);
                num = new TextView(DocActivity.this);
                Ui.font(num, false); num.setTextColor(0xFFFFFFFF); num.setTextSize(13);
                num.setPadding(Ui.dp(DocActivity.this, 10), Ui.dp(DocActivity.this, 4), Ui.dp(DocActivity.this, 10), Ui.dp(DocActivity.this, 4));
                num.setBackground(Ui.round(0xCC0F766E, 9, DocActivity.this));
                FrameLayout.LayoutParams np = new FrameLayout.LayoutParams(-2, -2);
                np.gravity = Gravity.TOP | Gravity.START;
                np.setMargins(Ui.dp(DocActivity.this, 8), Ui.dp(DocActivity.this, 8), Ui.dp(DocActivity.this, 8), 0);
                card.addView(num, np);
                // Keeping both child views in the tag lets a reused card reach them without
                // searching its children.
                card.setTag(new View[]{ iv, num });
            } else {
                card = (FrameLayout) convert;
                View[] tg = (View[]) card.getTag();
                iv = (ImageView) tg[0]; num = (TextView) tg[1];
            }
            // طابق حجم البطاقة مع القياس الحالي (احتفظ بنسبة A4)
            android.view.ViewGroup.LayoutParams ivLp = iv.getLayoutParams();
            // A reused card may have been built before the grid was measured, so the image box is
            // resized whenever it differs from the current cardH and pageW.
            if (ivLp.height != cardH() || ivLp.width != pageW()) { ivLp.height = cardH(); ivLp.width = pageW(); iv.setLayoutParams(ivLp); }

            // A slot past the pages keeps its space but draws nothing.
            if (st >= doc.pages.size()) { card.setVisibility(View.INVISIBLE); return card; }
            card.setVisibility(View.VISIBLE);
            Store.Pg pe = doc.pages.get(st);
            // The badge shows the 1-based page number passed through Ui.num.
            num.setText(Ui.num(st + 1));

            // Looks the thumbnail up by path; on a miss the file is decoded with 420 as the size
            // argument and cached, and an exception leaves the image empty with nothing cached.
            String path = pe.t;
            Bitmap bmp = thumbs.get(path);
            if (bmp == null) {
                try { bmp = Bitmaps.decode(path, 420); thumbs.put(path, bmp); } catch (Throwable e) { bmp = null; }
            }
            iv.setImageBitmap(bmp);
            return card;
        }
    }

    // ── فعل الأزرار ───────────────────────────────────────────────────
    public void openPage(int index) {
        // Opens ViewerActivity at the given page of this document; changes made there reach this
        // screen through the reload in onResume.
        android.content.Intent i = new android.content.Intent(this, ViewerActivity.class);
        i.putExtra("docId", docId);
        i.putExtra("index", index);
        startActivity(i);
    }

    /**
     * Options by position: 0 rotate, 1 move left, 2 move right, 3 OCR, 4 delete. Each edit changes
     * the page or doc.pages, saves the whole document and refreshes the grid.
     */
    public void pageOptions(final int index) {
        new AlertDialog.Builder(this).setTitle(getString(R.string.page_options))
            .setItems(new String[]{ getString(R.string.rotate_page), getString(R.string.move_left), getString(R.string.move_right), getString(R.string.ocr), getString(R.string.delete) },
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int which) {
                        Store.Pg pe = doc.pages.get(index);
                        // Rotation adds one quarter turn modulo 4 (3 wraps to 0) and makes a new
                        // thumbnail before saving, so the saved document holds the new thumbnail
                        // path. Moves remove and reinsert one place lower or higher and are
                        // skipped at the first or last index.
                        if (which == 0) { pe.r = (pe.r + 1) % 4; refreshThumb(pe); Store.save(DocActivity.this, doc); adapter.notifyDataSetChanged(); }
                        else if (which == 1 && index > 0) { doc.pages.remove(index); doc.pages.add(index - 1, pe); Store.save(DocActivity.this, doc); adapter.notifyDataSetChanged(); }
                        else if (which == 2 && index < doc.pages.size() - 1) { doc.pages.remove(index); doc.pages.add(index + 1, pe); Store.save(DocActivity.this, doc); adapter.notifyDataSetChanged(); }
                        else if (which == 3) { runOcr(pe); }
                        else if (which == 4) { confirmDeletePage(index); }
                    }
                }).show();
    }

    /**
     * Renders the page with 420 as the size argument into a new thumbnail file for this document,
     * deletes the old thumbnail file and points pe.t at the new one; the caller must save the
     * document for the path to persist. Any failure is swallowed, and one before the assignment
     * leaves pe.t unchanged.
     */
    public void refreshThumb(Store.Pg pe) {
        try {
            Bitmap th = Bitmaps.renderPage(pe, 420);
            java.io.File f = Store.newThumbFile(this, docId);
            Bitmaps.saveJpeg(th, f.getAbsolutePath(), 82);
            // امسح المصغّرة القديمة ثم استبدلها (تجنّب تراكم الملفات)
            if (pe.t != null) { java.io.File old = new java.io.File(pe.t); if (old.exists()) old.delete(); thumbs.remove(pe.t); }
            pe.t = f.getAbsolutePath();
            th.recycle();
        } catch (Throwable ignored) {}
    }

    /**
     * After confirmation, takes the page out of the list, deletes its image file and its thumbnail
     * file if present, then saves and rebuilds the screen.
     */
    public void confirmDeletePage(final int index) {
        new AlertDialog.Builder(this).setMessage(getString(R.string.delete_page_q))
            .setNegativeButton(getString(R.string.cancel), null)
            .setPositiveButton(getString(R.string.delete), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface d, int which) {
                    Store.Pg pe = doc.pages.remove(index);
                    java.io.File f = new java.io.File(pe.f); if (f.exists()) f.delete();
                    if (pe.t != null) { java.io.File f2 = new java.io.File(pe.t); if (f2.exists()) f2.delete(); }
                    Store.save(DocActivity.this, doc);
                    // The counts and the layout follow the new page count, as in onResume.
                    buildUi();
                }}).show();
    }

    /**
     * After confirmation, calls Store.delete for this document id and closes the screen.
     */
    public void confirmDeleteDoc() {
        new AlertDialog.Builder(this).setMessage(getString(R.string.delete_doc_q))
            .setNegativeButton(getString(R.string.cancel), null)
            .setPositiveButton(getString(R.string.delete), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface d, int which) { Store.delete(DocActivity.this, docId); finish(); }}).show();
    }

    /** يختار صفحة لتشغيل OCR عليها (زر 6). */
    public void pickPageForOcr(){
        // With no pages the button does nothing; otherwise the labels are 1-based and the dialog's
        // 0-based position is used directly as the page index.
        if (doc.pages.isEmpty()) return;
        int n = doc.pages.size();
        String[] labels = new String[n];
        for (int i=0;i<n;i++) labels[i] = getString(R.string.page)+" "+(i+1);
        new AlertDialog.Builder(this).setTitle(getString(R.string.ocr_pick_page))
            .setItems(labels, new DialogInterface.OnClickListener(){
                public void onClick(DialogInterface d, int which){ runOcr(doc.pages.get(which)); }})
            .show();
    }

    /** يفتح صفحة في شاشة OCR. */
    public void runOcr(Store.Pg pe){
        // Shows a non-cancelable progress dialog, then gives Bg.run two tasks: the first renders
        // the page with 2000 as the size argument and writes it as a quality-92 JPEG to a temp
        // file, the second dismisses the dialog and opens OcrActivity with that path in the
        // "image" extra.
        final ProgressDialog pd = new ProgressDialog(this);
        pd.setMessage(getString(R.string.ocr_running)); pd.setCancelable(false); pd.show();
        final java.io.File tmp = Files.tempJpeg(this, "ocr");
        Bg.run(this, new Runnable(){ public void run(){
            Bitmap b = Bitmaps.renderPage(pe, 2000);
            Bitmaps.saveJpeg(b, tmp.getAbsolutePath(), 92);
            b.recycle();
        }}, new Runnable(){ public void run(){
            pd.dismiss();
            android.content.Intent i = new android.content.Intent(DocActivity.this, OcrActivity.class);
            i.putExtra("image", tmp.getAbsolutePath());
            startActivity(i);
        }});
    }

    public void exportPdf(final boolean openAfter) {
        if (doc.pages.isEmpty()) { Ui.toast(this, getString(R.string.empty_docs)); return; }
        // Copies the page list first so the pages handed to the PDF writer do not change if
        // doc.pages is edited while export runs.
        final ArrayList<Store.Pg> pages = new ArrayList<>(doc.pages);
        // خيارات التصدير قبل التوليد
        ExportOptions.show(this, new ExportOptions.Cb() { public void go(final ExportOptions.Opts opts){
            final ProgressDialog pd = new ProgressDialog(DocActivity.this);
            pd.setMessage(getString(R.string.exporting)); pd.setCancelable(false); pd.show();
            // شغّل التوليد في خيط خلفي
            final java.io.File out = Exports.newFile(DocActivity.this, "ibmscan-" + doc.name.replaceAll("[^\\p{L}\\p{N}]+", "-"), ".pdf");
            // A one-element array lets the background task report success to the completion task,
            // since anonymous classes can only capture final locals.
            final boolean[] ok = {false};
            Bg.run(DocActivity.this, new Runnable(){ public void run(){ try{ ExportOptions.writePdf(DocActivity.this, pages, out, opts); ok[0]=true; }catch(Throwable e){ e.printStackTrace(); ok[0]=false; } } }, new Runnable(){ public void run(){
                pd.dismiss();
                // Export counts as done only when writePdf returned without throwing and
                // PdfSaver.complete accepts the file; otherwise an incomplete-save toast is shown.
                boolean complete = ok[0] && PdfSaver.complete(out);
                if (complete) {
                    // openAfter=true يأتي من زر المشاركة.
                    if (!openAfter) Exports.resultDialog(DocActivity.this, out);
                    else Exports.share(DocActivity.this, out);
                } else Ui.toast(DocActivity.this, getString(R.string.save_failed_incomplete));
            }});
        }});
    }

    @Override protected void onActivityResult(int req, int res, android.content.Intent data) {
        super.onActivityResult(req, res, data);
        if (ExportFolder.handle(this, req, res, data) || SaveAs.handle(this, req, res, data)) return;
        if (res != RESULT_OK || data == null) return;
        // A picked picture is copied in first; capture and crop results carry their file path.
        java.io.File picked = req == REQ_ADD_PICTURE && data.getData() != null
                ? Files.fromUri(this, data.getData(), "pick-" + System.currentTimeMillis()) : null;
        String path = picked != null ? picked.getAbsolutePath() : data.getStringExtra("path");
        if (path == null) return;
        // As on the main screen: pictures and auto-cropped captures go through cropping, then the
        // page screen appends the page to this document.
        if (req == REQ_ADD_PICTURE || (req == REQ_CAPTURE && Prefs.autoCrop(this))) {
            startActivityForResult(new android.content.Intent(this, CropActivity.class).putExtra("path", path), REQ_CROP);
        } else {
            startActivity(new android.content.Intent(this, PageActivity.class).putExtra("image", path).putExtra("docId", docId));
        }
    }
}

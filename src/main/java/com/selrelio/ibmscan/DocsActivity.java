/*
 * Shows the saved documents as a searchable, category-filtered, sortable list or two-column grid,
 * and offers actions on one document (open, rename, category, tags, delete) or on a
 * multi-selection (delete, tag, merge into one PDF). render rebuilds the whole view tree from the
 * activity's fields and then calls the four fill methods; the smaller fill methods redraw only the
 * toolbar, selection bar or list when one of those fields changes. Each edit writes the document
 * through Store.save and then re-renders, so the screen is rebuilt from storage rather than
 * patched in place. Merging writes the PDF in one runnable handed to Bg.run and judges the result
 * from the output file in a second runnable.
 */
package com.selrelio.ibmscan;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;

/**
 * Only the fields below survive a rebuild; every view is recreated by render, so the view fields
 * always point at the latest tree.
 */
public class DocsActivity extends Activity {
    static final int REQ_CAPTURE = 401, REQ_CROP = 402;

    // state
    private String query = "";
    /**
     * Index of the selected category chip; 0 is the first chip and turns category filtering off in
     * filtered, and any other value is compared directly with Doc.cat, so the chip order must
     * match the stored category numbers.
     */
    private int cat = 0;
    private int sort = 0;         // 0 الأحدث - 1 الأقدم - 2 الاسم
    /**
     * Reset from Ui.wide on every render, so a toggle from the grid button lasts only until the
     * next full rebuild (resume, category tap, rename and so on).
     */
    private boolean grid = false;
    /**
     * While true, a tap on a document toggles its membership in sel instead of opening it.
     */
    private boolean selecting = false;
    /**
     * Holds document ids; insertion order is kept, so mergeSelected concatenates pages in the
     * order the documents were picked, and an id can appear only once.
     */
    private final LinkedHashSet<String> sel = new LinkedHashSet<String>();

    /**
     * Reassigned by every render; the fill methods assume render has already created them.
     */
    private EditText search;
    private LinearLayout listBox, toolBar, selBar;
    private TextView countLabel, folderRow;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        Ui.apply(this);
        // onResume also renders, so edits made in other screens appear on return.
        render();
    }

    @Override protected void onResume() {
        super.onResume();
        render();
    }

    // ---- الصفحة ----
    public void render() {
        LinearLayout root = Ui.column(this);
        root.setBackgroundColor(Ui.BG);
        root.addView(Ui.header(this, s(R.string.my_docs), true));

        LinearLayout body = Ui.column(this);
        body.setPadding(Ui.dp(this, 12), Ui.dp(this, 10), Ui.dp(this, 12), 0);

        // بحث
        search = new EditText(this);
        search.setSingleLine(true);
        search.setHint(s(R.string.search_hint));
        search.setTextSize(14f);
        search.setTextColor(Ui.TEXT);
        search.setHintTextColor(Ui.MUTED);
        search.setBackground(Ui.roundStroke(Ui.SURFACE, Ui.BORDER, 14, this));
        search.setPadding(Ui.dp(this, 14), Ui.dp(this, 9), Ui.dp(this, 14), Ui.dp(this, 9));
        // Restores the typed query after a rebuild; this runs before the watcher is attached, so
        // it does not call fillList while listBox still points at the old tree or is null on the
        // first render.
        search.setText(query);
        search.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence a, int b, int c, int d) {}
            public void onTextChanged(CharSequence s, int a, int b, int c) {}
            // Only the list is refilled, not the page, so the search field keeps its focus and
            // cursor while typing.
            public void afterTextChanged(Editable e) { query = e.toString().trim(); fillList(); }
        });
        body.addView(search);

        // أين تحفظ الملفات
        folderRow = Ui.text(this, "", 11f, Ui.MUTED, false);
        folderRow.setPadding(0, Ui.dp(this, 7), 0, 0);
        folderRow.setClickable(false); folderRow.setFocusable(false);
        folderRow.setCompoundDrawablePadding(0);
        body.addView(folderRow);

        // شريط الأصناف
        HorizontalScrollView catScroll = new HorizontalScrollView(this);
        catScroll.setHorizontalScrollBarEnabled(false);
        LinearLayout catRow = Ui.row(this);
        catRow.setPadding(0, Ui.dp(this, 10), 0, 0);
        String[] cats = { s(R.string.cat_all), s(R.string.cat_id), s(R.string.cat_note),
                s(R.string.cat_work), s(R.string.cat_other) };
        // Chip colours are fixed when each chip is built from the current cat, which is why a tap
        // re-renders the whole page rather than just the list.
        for (int i = 0; i < cats.length; i++) {
            final int idx = i;
            TextView chip = Ui.text(this, cats[i], 13f, cat == idx ? Color.WHITE : Ui.TEXT, cat == idx);
            chip.setPadding(Ui.dp(this, 14), Ui.dp(this, 8), Ui.dp(this, 14), Ui.dp(this, 8));
            chip.setBackground(cat == idx ? Ui.round(Ui.PRIMARY, 14, this)
                    : Ui.roundStroke(Ui.SURFACE, Ui.BORDER, 14, this));
            chip.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) { cat = idx; render(); }
            });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.setMarginEnd(Ui.dp(this, 8));
            catRow.addView(chip, lp);
        }
        catScroll.addView(catRow);
        body.addView(catScroll);

        // ترتيب + شبكة
        toolBar = Ui.row(this);
        toolBar.setPadding(0, Ui.dp(this, 10), 0, Ui.dp(this, 8));
        body.addView(toolBar);

        // شريط الاختيار
        selBar = Ui.row(this);
        selBar.setVisibility(View.GONE);
        body.addView(selBar);

        root.addView(body);

        // القائمة
        ScrollView scroll = new ScrollView(this);
        // Layout mode starts from the screen width on each rebuild.
        grid = Ui.wide(this);
        listBox = Ui.column(this);
        listBox.setPadding(Ui.dp(this, 12), Ui.dp(this, 4), Ui.dp(this, 12), Ui.dp(this, 16));
        scroll.addView(listBox);
        // Zero height with weight 1 lets the scroll area take whatever space remains between the
        // top controls and the bottom button.
        root.addView(scroll,
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        // زر مسح جديد
        LinearLayout newScan = Ui.row(this);
        newScan.setGravity(Gravity.CENTER);
        newScan.setPadding(0, Ui.dp(this, 14), 0, Ui.dp(this, 14));
        newScan.setBackground(Ui.round(Ui.PRIMARY, 16, this));
        IconView cam = Ui.icon(this, IconView.CAMERA, 18, Ui.ON_ACCENT);
        LinearLayout.LayoutParams pl = new LinearLayout.LayoutParams(Ui.dp(this, 18), Ui.dp(this, 18));
        pl.setMarginEnd(Ui.dp(this, 8));
        newScan.addView(cam, pl);
        TextView label = Ui.text(this, s(R.string.new_scan), 15f, Ui.ON_ACCENT, true);
        label.setPadding(Ui.dp(this, 8), 0, 0, 0);
        newScan.addView(label);
        newScan.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivityForResult(new Intent(DocsActivity.this, CaptureActivity.class), REQ_CAPTURE);
            }
        });
        LinearLayout bottom = Ui.column(this);
        bottom.setPadding(Ui.dp(this, 12), Ui.dp(this, 6), Ui.dp(this, 12), Ui.dp(this, 12));
        bottom.addView(newScan);
        root.addView(bottom);

        // The toolbar must be filled before the list, because fillList writes into countLabel,
        // which fillToolBar creates.
        setContentView(root);
        fillFolderRow();
        fillToolBar();
        fillSelBar();
        fillList();
    }

    private void fillFolderRow() {
        if (folderRow == null) return;
        String name = ExportFolder.name(this);
        // Yields "caption: name" or, when the grant is transient, "caption: name — short note";
        // with no folder it shows the "none" text and the transient suffix is skipped.
        folderRow.setText(s(R.string.folder_caption) + ": "
                + (name == null ? s(R.string.folder_none) : name)
                + (name != null && ExportFolder.transientGrant(this)
                   ? " — " + s(R.string.folder_transient_short) : ""));
    }

    @Override protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        // The caption is refreshed only when ExportFolder.handle reports that it consumed this
        // result.
        if (ExportFolder.handle(this, req, res, data)) { fillFolderRow(); return; }
        if (SaveAs.handle(this, req, res, data)) return;
        String path = res == RESULT_OK && data != null ? data.getStringExtra("path") : null;
        if (path == null) return;
        // A new scan goes on as from the main screen: cropping when auto crop is on, then the page
        // screen, which saves it as a new document.
        if (req == REQ_CAPTURE && Prefs.autoCrop(this)) {
            startActivityForResult(new Intent(this, CropActivity.class).putExtra("path", path), REQ_CROP);
        } else {
            startActivity(new Intent(this, PageActivity.class).putExtra("image", path).putExtra("docId", ""));
        }
    }

    /**
     * countLabel is recreated empty here, so every call is followed by fillList, which fills in
     * the count.
     */
    public void fillToolBar() {
        toolBar.removeAllViews();
        String[] sorts = { s(R.string.sort_newest), s(R.string.sort_oldest), s(R.string.sort_name) };
        TextView sortBtn = chip(s(R.string.sort_label) + ": " + sorts[sort]);
        sortBtn.setOnClickListener(new View.OnClickListener() {
            // Cycles 0 → 1 → 2 → 0 and redraws the label and the order.
            public void onClick(View v) { sort = (sort + 1) % 3; fillToolBar(); fillList(); }
        });
        toolBar.addView(sortBtn);
        // The button shows the mode it switches to, not the current one.
        TextView gridBtn = chip(s(grid ? R.string.list_view : R.string.grid_view));
        gridBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { grid = !grid; fillToolBar(); fillList(); }
        });
        LinearLayout.LayoutParams gp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        gp.setMarginStart(Ui.dp(this, 8));
        toolBar.addView(gridBtn, gp);
        countLabel = Ui.text(this, "", 12f, Ui.MUTED, false);
        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        countLabel.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        toolBar.addView(countLabel, cp);
    }

    /**
     * render hides the bar, and this call makes it visible again; the counts in the button labels
     * are taken from sel at build time, which is why decorate calls this again after each toggle.
     */
    public void fillSelBar() {
        selBar.removeAllViews();
        selBar.setVisibility(View.VISIBLE);
        TextView selBtn = chip(selecting ? s(R.string.cancel_select) : s(R.string.select));
        selBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                selecting = !selecting;
                // Leaving selection mode drops the selection so that highlighted borders disappear
                // on the refill.
                if (!selecting) sel.clear();
                fillToolBar(); fillSelBar(); fillList();
            }
        });
        selBar.addView(selBtn);
        if (selecting) {
            TextView del = chip(s(R.string.delete) + " (" + Ui.num(sel.size()) + ")");
            del.setTextColor(0xFFDC2626);
            del.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) { deleteSelected(); }
            });
            LinearLayout.LayoutParams dp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            dp.setMarginStart(Ui.dp(this, 8));
            selBar.addView(del, dp);
            TextView tag = chip(s(R.string.tags_label) + " (" + Ui.num(sel.size()) + ")");
            LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            tp.setMarginStart(Ui.dp(this, 8));
            tag.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) { tagSelected(); }
            });
            selBar.addView(tag, tp);
            // دمج أكثر من ملف PDF
            if (sel.size() >= 2) {
                TextView mergeBtn = chip(s(R.string.merge_pdf) + " (" + Ui.num(sel.size()) + ")");
                LinearLayout.LayoutParams mp = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                mp.setMarginStart(Ui.dp(this, 8));
                mergeBtn.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) { mergeSelected(); }
                });
                selBar.addView(mergeBtn, mp);
            }
        }
    }

    /**
     * Loads each selected id and appends its pages in selection order; ids that no longer load are
     * skipped, and if no pages remain at all it shows the empty message instead of the export
     * dialog.
     */
    public void mergeSelected() {
        final ArrayList<Store.Pg> list = new ArrayList<Store.Pg>();
        for (String id : sel) {
            Store.Doc d = Store.load(this, id);
            if (d != null) list.addAll(d.pages);
        }
        if (list.isEmpty()) { Ui.toast(this, s(R.string.empty_docs)); return; }
        ExportOptions.show(this, new ExportOptions.Cb() {
            public void go(final ExportOptions.Opts opt) {
                final ProgressDialog pd = new ProgressDialog(DocsActivity.this);
                pd.setMessage(s(R.string.exporting));
                pd.setCancelable(false);
                pd.show();
                // The output file is chosen on the UI thread before the background write, so both
                // runnables refer to the same file.
                final File out = Exports.newFile(DocsActivity.this,
                        "ibmscan-merged-" + Exports.stamp(), ".pdf");
                Bg.run(DocsActivity.this, new Runnable() {
                    public void run() {
                        // Errors are only printed; success is judged afterwards from the file
                        // itself.
                        try { ExportOptions.writePdf(DocsActivity.this, list, out, opt); }
                        catch (Throwable t) { t.printStackTrace(); }
                    }
                }, new Runnable() {
                    public void run() {
                        pd.dismiss();
                        // A missing or zero-length file is treated as a failed export.
                        if (!out.exists() || out.length() == 0) {
                            Ui.toast(DocsActivity.this, s(R.string.error)); return;
                        }
                        Ui.toast(DocsActivity.this, s(R.string.merge_done));
                        Exports.resultDialog(DocsActivity.this, out);
                    }
                });
            }
        });
    }

    /**
     * Outlined, muted pill used for toolbar and selection-bar buttons; the category chips are
     * built separately because they change colour when active.
     */
    private TextView chip(String txt) {
        TextView c = Ui.text(this, txt, 13f, Ui.MUTED, false);
        c.setPadding(Ui.dp(this, 12), Ui.dp(this, 7), Ui.dp(this, 12), Ui.dp(this, 7));
        c.setBackground(Ui.roundStroke(Ui.SURFACE, Ui.BORDER, 14, this));
        return c;
    }

    // ---- القائمة ----
    private List<Store.Doc> filtered() {
        ArrayList<Store.Doc> out = new ArrayList<Store.Doc>();
        String q = query.toLowerCase();
        for (Store.Doc d : Store.list(this)) {
            if (cat != 0 && d.cat != cat) continue;
            if (q.length() > 0 && !d.name.toLowerCase().contains(q)) continue;
            out.add(d);
        }
        Collections.sort(out, new Comparator<Store.Doc>() {
            public int compare(Store.Doc a, Store.Doc b) {
                if (sort == 2) return a.name.compareToIgnoreCase(b.name);
                // The sort key is the later of creation and last opening, e.g. created 100 and
                // opened 500 gives 500, so opening a document moves it to the top under
                // newest-first.
                long ta = Math.max(a.created, a.opened), tb = Math.max(b.created, b.opened);
                // Explicit comparisons return -1, 0 or 1; subtracting two longs and casting to int
                // could overflow and flip the order.
                if (sort == 1) return ta < tb ? -1 : (ta > tb ? 1 : 0);
                return ta > tb ? -1 : (ta < tb ? 1 : 0);
            }
        });
        return out;
    }

    public void fillList() {
        listBox.removeAllViews();
        List<Store.Doc> docs = filtered();
        // The count label shows the total number of stored documents, not how many pass the
        // filter.
        int all = Store.list(this).size();
        if (countLabel != null)
            countLabel.setText(Ui.docs(all));
        // The empty message also appears when documents exist but the search or category excludes
        // all of them.
        if (docs.isEmpty()) {
            TextView none = Ui.text(this, s(R.string.empty_docs), 15f, Ui.MUTED, false);
            none.setPadding(Ui.dp(this, 10), Ui.dp(this, 30), Ui.dp(this, 10), 0);
            listBox.addView(none);
            return;
        }
        if (grid) {
            LinearLayout row = null;
            for (int i = 0; i < docs.size(); i++) {
                // A new row starts at every even index, so three documents give rows [0, 1] and
                // [2, filler].
                if (i % 2 == 0) {
                    row = Ui.row(this);
                    listBox.addView(row);
                }
                View cell = gridCell(docs.get(i));
                row.addView(cell, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                // A filler view with the same weight keeps a lone last cell at half width instead
                // of stretching across the row.
                if (i == docs.size() - 1 && docs.size() % 2 == 1) {
                    View fill = new View(this);
                    row.addView(fill, new LinearLayout.LayoutParams(0, 1, 1));
                }
            }
        } else {
            for (Store.Doc d : docs) listBox.addView(listRow(d));
        }
    }

    private String n(int v) { return Ui.pages(v); }

    /**
     * Uses the first page only; its t path is preferred when non-empty and present on disk,
     * otherwise f is decoded, and a document with no pages gives null, leaving the image view
     * blank.
     */
    private Bitmap thumb(Store.Doc d, int size) {
        if (d.pages.isEmpty()) return null;
        Store.Pg f = d.pages.get(0);
        String src = f.t != null && f.t.length() > 0 && new File(f.t).exists() ? f.t : f.f;
        return Bitmaps.decode(src, size);
    }

    /**
     * In selection mode a tap toggles the id and redraws the bar and list so counts and borders
     * update; otherwise it opens the document. A long press always opens the options dialog, even
     * while selecting.
     */
    private void decorate(View v, final Store.Doc d) {
        v.setOnClickListener(new View.OnClickListener() {
            public void onClick(View x) {
                if (selecting) {
                    if (sel.contains(d.id)) sel.remove(d.id); else sel.add(d.id);
                    fillSelBar(); fillList();
                } else open(d);
            }
        });
        v.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View x) { options(d); return true; }
        });
    }

    private View listRow(final Store.Doc d) {
        LinearLayout row = Ui.row(this);
        row.setPadding(Ui.dp(this, 10), Ui.dp(this, 10), Ui.dp(this, 10), Ui.dp(this, 10));
        // A selected document gets the primary colour as its border.
        row.setBackground(Ui.roundStroke(Ui.SURFACE, sel.contains(d.id) ? Ui.PRIMARY : Ui.BORDER, 16, this));

        FrameLayout t = new FrameLayout(this);
        t.setBackground(Ui.round(Ui.SURFACE2, 12, this));
        t.setPadding(Ui.dp(this, 6), Ui.dp(this, 6), Ui.dp(this, 6), Ui.dp(this, 6));
        ImageView iv = new ImageView(this);
        Bitmap bmp = thumb(d, 320);
        if (bmp != null) iv.setImageBitmap(bmp);
        iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
        t.addView(iv, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        row.addView(t, new LinearLayout.LayoutParams(Ui.dp(this, 62), Ui.dp(this, 80)));

        LinearLayout meta = Ui.column(this);
        meta.setPadding(Ui.dp(this, 12), 0, 0, 0);
        TextView nm = Ui.text(this, d.name, 15f, Ui.TEXT, true);
        nm.setMaxLines(2);
        meta.addView(nm);
        // The date uses the same later-of-two timestamp as sorting, formatted with an Arabic
        // locale.
        TextView sub = Ui.text(this, n(d.pages.size()) + " · "
                + new SimpleDateFormat("d MMM yyyy  HH:mm", new Locale("ar"))
                        .format(new Date(Math.max(d.created, d.opened))), 12f, Ui.MUTED, false);
        sub.setPadding(0, Ui.dp(this, 4), 0, 0);
        sub.setSingleLine(true); sub.setEllipsize(TextUtils.TruncateAt.END);
        meta.addView(sub);
        if (!d.tags.isEmpty()) {
            TextView tv = Ui.text(this, TextUtils.join(" · ", d.tags), 12f, Ui.PRIMARY, false);
            tv.setPadding(0, Ui.dp(this, 4), 0, 0);
            meta.addView(tv);
        }
        row.addView(meta, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        // While selecting, the row shows a check or empty circle; otherwise it shows a menu button
        // that opens the same options as a long press.
        if (selecting) {
            TextView mark = Ui.text(this, sel.contains(d.id) ? "✓" : "○", 20f, Ui.PRIMARY, true);
            row.addView(mark);
        } else {
            TextView more = Ui.text(this, "⋮", 20f, Ui.MUTED, true);
            more.setGravity(Gravity.CENTER);
            more.setPadding(Ui.dp(this, 6), Ui.dp(this, 10), Ui.dp(this, 6), Ui.dp(this, 10));
            more.setOnClickListener(new View.OnClickListener() {
                public void onClick(View x) { options(d); }
            });
            row.addView(more);
        }
        decorate(row, d);
        // The outer column supplies the gap between rows, since the row's own padding is inside
        // its border.
        LinearLayout cell = Ui.column(this);
        cell.setPadding(0, 0, 0, Ui.dp(this, 8));
        cell.addView(row);
        return cell;
    }

    private View gridCell(final Store.Doc d) {
        LinearLayout cell = Ui.column(this);
        cell.setPadding(Ui.dp(this, 8), Ui.dp(this, 8), Ui.dp(this, 8), Ui.dp(this, 8));
        cell.setBackground(Ui.roundStroke(Ui.SURFACE,
                sel.contains(d.id) ? Ui.PRIMARY : Ui.BORDER, 16, this));
        FrameLayout st = new FrameLayout(this);
        ImageView iv = new ImageView(this);
        Bitmap bmp = thumb(d, 480);
        if (bmp != null) iv.setImageBitmap(bmp);
        iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
        iv.setBackground(Ui.round(Ui.SURFACE2, 12, this));
        // Clipping to the outline makes the rounded background also round the thumbnail's corners.
        iv.setClipToOutline(true);
        st.setBackground(Ui.round(Ui.SURFACE2, 12, this));
        st.setClipToOutline(true);
        st.addView(iv, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        cell.addView(st, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(this, 150)));
        TextView nm = Ui.text(this, d.name, 13f, Ui.TEXT, true);
        nm.setMaxLines(1);
        nm.setPadding(0, Ui.dp(this, 6), 0, 0);
        cell.addView(nm);
        cell.addView(Ui.text(this, n(d.pages.size()), 11f, Ui.MUTED, false));
        decorate(cell, d);
        // The wrapper's side padding creates the gap between the two grid columns.
        LinearLayout wrap = new LinearLayout(this);
        wrap.setPadding(Ui.dp(this, 4), 0, Ui.dp(this, 4), Ui.dp(this, 8));
        wrap.addView(cell, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return wrap;
    }

    // ---- عمليات ----
    public void open(Store.Doc d) {
        d.opened = System.currentTimeMillis();
        Store.save(this, d);
        Intent i = new Intent(this, DocActivity.class);
        i.putExtra("docId", d.id);
        startActivity(i);
    }

    /**
     * The index w follows the order of items, so the array and the branches below must change
     * together; "select" enters selection mode with this document already chosen.
     */
    public void options(final Store.Doc d) {
        String[] items = { s(R.string.open_file), s(R.string.rename), s(R.string.category),
                s(R.string.tags_label), s(R.string.select), s(R.string.delete) };
        new AlertDialog.Builder(this)
                .setTitle(d.name)
                .setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface di, int w) {
                        if (w == 0) open(d);
                        else if (w == 1) rename(d);
                        else if (w == 2) pickCategory(d);
                        else if (w == 3) editTags(d);
                        else if (w == 4) { selecting = true; sel.add(d.id); render(); }
                        else confirmDelete(d);
                    }
                }).show();
    }

    /**
     * The cursor is placed at the end of the current name; a blank name after trimming is ignored
     * and the document is left unchanged.
     */
    public void rename(final Store.Doc d) {
        final EditText in = new EditText(this);
        in.setSingleLine(true);
        in.setInputType(InputType.TYPE_CLASS_TEXT);
        in.setText(d.name);
        in.setSelection(d.name.length());
        new AlertDialog.Builder(this)
                .setTitle(s(R.string.rename))
                .setView(in)
                .setNegativeButton(s(R.string.cancel), null)
                .setPositiveButton(s(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface di, int w) {
                        String v = in.getText().toString().trim();
                        if (v.length() == 0) return;
                        d.name = v;
                        Store.save(DocsActivity.this, d);
                        render();
                    }
                }).show();
    }

    /**
     * The checked item is d.cat, and the list includes the "all" entry at 0, so a document set to
     * 0 shows only under the first chip; a choice is saved and the dialog closed at once.
     */
    public void pickCategory(final Store.Doc d) {
        String[] c = { s(R.string.cat_all), s(R.string.cat_id), s(R.string.cat_note),
                s(R.string.cat_work), s(R.string.cat_other) };
        new AlertDialog.Builder(this)
                .setTitle(s(R.string.category))
                .setSingleChoiceItems(c, d.cat, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface di, int w) {
                        d.cat = w;
                        Store.save(DocsActivity.this, d);
                        di.dismiss();
                        render();
                    }
                }).show();
    }

    public void editTags(final Store.Doc d) {
        LinearLayout wrap = Ui.column(this);
        wrap.setPadding(Ui.dp(this, 16), Ui.dp(this, 8), Ui.dp(this, 16), 0);
        if (d.tags.isEmpty())
            wrap.addView(Ui.text(this, s(R.string.no_tags), 13f, Ui.MUTED, false));
        else for (final String t : new ArrayList<String>(d.tags)) {
            TextView tv = Ui.text(this, t + "   ✕", 14f, Ui.TEXT, false);
            tv.setPadding(0, Ui.dp(this, 8), 0, Ui.dp(this, 8));
            tv.setOnClickListener(new View.OnClickListener() {
                // Removal is saved and the page re-rendered immediately, without waiting for the
                // dialog's buttons.
                public void onClick(View x) { d.tags.remove(t); Store.save(DocsActivity.this, d); render(); }
            });
            wrap.addView(tv);
        }
        final EditText in = new EditText(this);
        in.setSingleLine(true);
        in.setHint(s(R.string.tag_hint));
        wrap.addView(in);
        new AlertDialog.Builder(this)
                .setTitle(s(R.string.tags_label))
                .setView(wrap)
                .setNegativeButton(s(R.string.cancel), null)
                .setPositiveButton(s(R.string.add_tag), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface di, int w) {
                        String v = in.getText().toString().trim();
                        // Blank or duplicate tags are not added, but the document is saved either
                        // way.
                        if (v.length() > 0 && !d.tags.contains(v)) d.tags.add(v);
                        Store.save(DocsActivity.this, d);
                        render();
                    }
                }).show();
    }

    /**
     * Adds one tag to every selected document, reloading each by id and skipping ids that no
     * longer load; a tag already present is not duplicated, and the selection stays active
     * afterwards.
     */
    public void tagSelected() {
        final EditText in = new EditText(this);
        in.setSingleLine(true);
        in.setHint(s(R.string.tag_hint));
        new AlertDialog.Builder(this)
                .setTitle(s(R.string.add_tag) + " (" + Ui.num(sel.size()) + ")")
                .setView(in)
                .setNegativeButton(s(R.string.cancel), null)
                .setPositiveButton(s(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface di, int w) {
                        String v = in.getText().toString().trim();
                        if (v.length() == 0) return;
                        for (String id : sel) {
                            Store.Doc d = Store.load(DocsActivity.this, id);
                            if (d == null) continue;
                            if (!d.tags.contains(v)) d.tags.add(v);
                            Store.save(DocsActivity.this, d);
                        }
                        render();
                    }
                }).show();
    }

    /**
     * Does nothing with an empty selection; after deleting, it clears the selection and leaves
     * selection mode.
     */
    public void deleteSelected() {
        if (sel.isEmpty()) return;
        new AlertDialog.Builder(this)
                .setMessage(s(R.string.delete_n_q) + " (" + Ui.num(sel.size()) + ")")
                .setNegativeButton(s(R.string.cancel), null)
                .setPositiveButton(s(R.string.delete), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface di, int w) {
                        // Iterates a copy of the set rather than sel itself while deleting.
                        for (String id : new ArrayList<String>(sel)) Store.delete(DocsActivity.this, id);
                        sel.clear();
                        selecting = false;
                        render();
                    }
                }).show();
    }

    public void confirmDelete(final Store.Doc d) {
        new AlertDialog.Builder(this)
                .setMessage(s(R.string.delete_doc_q))
                .setNegativeButton(s(R.string.cancel), null)
                .setPositiveButton(s(R.string.delete), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface di, int w) {
                        // The id is also dropped from sel so a deleted document is not counted or
                        // acted on later; selection mode itself is left as it was.
                        Store.delete(DocsActivity.this, d.id);
                        sel.remove(d.id);
                        render();
                    }
                }).show();
    }

    /**
     * Shorthand for resource strings, used throughout the screen.
     */
    private String s(int res) { return getString(res); }
}

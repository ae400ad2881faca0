/*
 * Builds the app's main screen in code: a weighted content area sits above a fixed four-item
 * bottom bar, and show swaps in one pane per tab (documents, camera, tools, me). The documents
 * pane reads Store on every rebuild and filters it by the search text. The camera, tools and me
 * panes route taps to other activities or to the system image picker. Camera, gallery and OCR
 * picks come back through onActivityResult, which adds a crop step or opens the page or text
 * screen, depending on the request code and preferences. The selected tab survives recreation
 * through the saved-instance Bundle, and onResume rebuilds the current pane so changes made on
 * other screens show up.
 */
package com.selrelio.ibmscan;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * MainActivity — الواجهة الرئيسية مبنية برمجياً بدون XML.
 *
 * البنية: عمود جذري يحوي content (FrameLayout) + شريط تنقّل سفلي ثابت.
 *
 * الأقسام الأربعة (0=الكل / 1=الكاميرا / 2=الأدوات / 3=أنا). البحث يقرأ المستندات من Store مباشرة.
 */
public class MainActivity extends Activity {

    /**
     * Request codes for startActivityForResult. Each must stay distinct because onActivityResult
     * branches on these values alone; the capture code also clears the cameraOpening guard.
     */
    static final int REQ_CAPTURE  = 101;
    static final int REQ_CROP     = 102; // نتيجة شاشة القص
    static final int REQ_PICK     = 103; // استيراد صورة من المعرض ثم القص
    static final int REQ_PICK_OCR = 104; // استيراد صورة لاستخراج النص (OCR)

    /** الأيقونات الأربع للتنقّل وتسمياتها. */
    private final int[] NAV_ICON  = { IconView.DOCS, IconView.CAMERA, IconView.SLIDERS, IconView.GEAR };
    /**
     * Parallel arrays indexed by tab number 0 to 3. NAV_TOKEN gives the Lang key used for the bar
     * label and the pane header, and NAV_LABEL_RES holds the matching string resources. Every loop
     * over the bar assumes exactly four entries, matching navIc and navTx.
     */
    private final String[] NAV_TOKEN = { "tab.home", "tab.camera", "tab.tools", "tab.me" };
    private final int[] NAV_LABEL_RES = { R.string.sec_docs, R.string.sec_camera, R.string.sec_tools, R.string.sec_settings };

    /**
     * Points at the list container of the most recently built documents pane. refreshDocs redraws
     * into it, and it stays null until the documents tab has been shown once.
     */
    private LinearLayout docsBox;   // صندوق عناصر الكل القابل لإعادة الرسم
    private EditText search;        // مربع البحث
    /**
     * Trimmed search text. An empty string means no filter, so every document is listed.
     */
    private String query = "";

    private FrameLayout content;
    private LinearLayout nav;
    /**
     * Index of the selected tab, 0 to 3. It is saved under the key "tab" and reused by onResume
     * and by result handling to rebuild the same pane.
     */
    private int tab = 0;
    /** يمنع فتح عدّة كاميرات إذا كبس المستخدم كاميرا الشريط أكثر من مرة. */
    private boolean cameraOpening;
    /**
     * Filled by navItem so that show can recolor the selected item; the indexes match the tab
     * numbers.
     */
    private final IconView[] navIc = new IconView[4];
    private final TextView[] navTx = new TextView[4];

    @Override protected void onCreate(Bundle st) {
        super.onCreate(st);
        // Lang.load and Ui.apply run before buildShell because the bar labels come from Lang.t and
        // the colors from Ui.
        Lang.load(this);
        Ui.apply(this);
        // A saved Bundle wins over the start-with-camera preference, so a recreated activity keeps
        // the tab the user was on. The preference only selects the camera pane; it does not launch
        // capture.
        if (st != null) {
            tab = st.getInt("tab", 0);
        } else if (Prefs.startWithCamera(this)) {
            tab = 1; // تفضيل: افتح على الكاميرا عند كل تشغيل (new instance لا عند تدوير الشاشة)
        }
        setContentView(buildShell());
        show(tab);
    }

    @Override protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        // Stores the tab so onCreate can restore it after recreation.
        out.putInt("tab", tab);
    }

    @Override protected void onResume() {
        super.onResume();
        // Rebuilds the pane each time the activity returns to the foreground, which rereads Store
        // so that renamed, added or deleted documents appear. content is null only before
        // buildShell has run.
        if (content != null) show(tab); // تحديث عند العودة من شاشات أخرى
    }

    private View buildShell() {
        LinearLayout root = Ui.column(this);
        root.setBackgroundColor(Ui.BG);

        content = new FrameLayout(this);
        // Height 0 with weight 1 gives the content all the height the bar leaves over, which keeps
        // the bar pinned to the bottom.
        root.addView(content, new LinearLayout.LayoutParams(-1, 0, 1f));

        nav = Ui.row(this);
        nav.setBackgroundColor(Ui.SURFACE);
        nav.setPadding(Ui.dp(this, 6), Ui.dp(this, 6), Ui.dp(this, 6), Ui.dp(this, 6));
        // Width 0 with weight 1 gives the four items equal shares of the bar width.
        for (int i = 0; i < 4; i++) nav.addView(navItem(i), new LinearLayout.LayoutParams(0, -2, 1));
        root.addView(nav, new LinearLayout.LayoutParams(-1, -2));

        // مسافة من حواف النظام: يسار/يمين وأسفل.
        root.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
            @Override public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                // Replaces the bar padding with the 6dp base plus the left, right and bottom
                // system insets so the items clear the system bars. The top padding stays at 6dp,
                // and the insets are returned unconsumed.
                nav.setPadding(Ui.dp(MainActivity.this, 6) + insets.getSystemWindowInsetLeft(),
                        Ui.dp(MainActivity.this, 6),
                        Ui.dp(MainActivity.this, 6) + insets.getSystemWindowInsetRight(),
                        Ui.dp(MainActivity.this, 6) + insets.getSystemWindowInsetBottom());
                return insets;
            }
        });
        return root;
    }

    /** عنصر شريط تنقّل بأيقونة صغيرة وتسمية أصغر. */
    private View navItem(final int i) {
        // Builds one bar item and records its icon and label at index i so show can recolor them.
        // The final i is captured by the click listener to select that tab.
        LinearLayout b = Ui.column(this);
        b.setGravity(Gravity.CENTER);
        b.setPadding(0, Ui.dp(this, 6), 0, Ui.dp(this, 4));
        IconView ic = new IconView(this, NAV_ICON[i], 0xFFB7C3D0);
        b.addView(ic, new LinearLayout.LayoutParams(Ui.dp(this, 23), Ui.dp(this, 23)));
        TextView tv = Ui.text(this, Lang.t(NAV_TOKEN[i]), 11, Ui.MUTED, false);
        tv.setGravity(Gravity.CENTER);
        tv.setPadding(0, Ui.dp(this, 3), 0, 0);
        b.addView(tv);
        navIc[i] = ic; navTx[i] = tv;
        b.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { selectTab(i); }
        });
        return b;
    }

    public void selectTab(int i) {
        // Choosing the camera tab shows its pane and launches capture, but only when no capture is
        // pending. While cameraOpening is set, another tap just shows the pane again.
        // onActivityResult clears the flag for REQ_CAPTURE. Other tabs only switch panes.
        if (i == 1 && !cameraOpening) { cameraOpening = true; show(i); startCapture(); return; }
        show(i);
    }

    public void show(int i) {
        tab = i;
        // The selected item gets PRIMARY and the other three get MUTED. The null checks cover
        // items not yet built.
        for (int j = 0; j < 4; j++) {
            int c = (j == tab) ? Ui.PRIMARY : Ui.MUTED;
            if (navIc[j] != null) navIc[j].setColor(c);
            if (navTx[j] != null) navTx[j].setTextColor(c);
        }
        // The pane is rebuilt from scratch on every call, so it rereads Store, preferences and
        // permission state. This needs content from buildShell.
        content.removeAllViews();
        content.addView(pane(tab));
    }

    // ══════════ الأقسام ══════════

    private View pane(int i) {
        // Tab 0 has its own layout with a floating button. The other tabs share a scroll view with
        // a header titled by the tab's Lang key.
        if (i == 0) return docsShell();
        ScrollView sv = new ScrollView(this);
        sv.setBackgroundColor(Ui.BG);
        // setFillViewport makes the box at least as tall as the viewport. The weighted centerer
        // below needs that height to center its content vertically.
        sv.setFillViewport(true);
        LinearLayout box = Ui.column(this);
        box.addView(Ui.header(this, Lang.t(NAV_TOKEN[i]), false));
        LinearLayout body = Ui.column(this);
        body.setPadding(Ui.gutter(this), 0, Ui.gutter(this), Ui.dp(this, 96));
        // Camera and me are always centered vertically. Tools is centered only when Ui.wide
        // reports a wide screen; otherwise its long grid starts at the top of the scroll view.
        if (i == 1 || i == 3 || (i == 2 && Ui.wide(this))) {
            // الكاميرا وأنا، والأدوات على الشاشات العريضة: المحتوى في منتصف الشاشة عمودياً.
            FrameLayout centerer = new FrameLayout(this);
            centerer.addView(body, new FrameLayout.LayoutParams(-1, -2, Gravity.CENTER_VERTICAL));
            box.addView(centerer, new LinearLayout.LayoutParams(-1, 0, 1f));
        } else {
            box.addView(body);
        }
        // Any index other than 1 or 2 falls through to the settings pane, including 3.
        if (i == 1)      cameraPane(body);
        else if (i == 2) toolsPane(body);
        else             settingsPane(body);
        sv.addView(box);
        return sv;
    }

    // ──────── الكل: الرئيسية ────────

    /** شاشة الرئيسية: بحث + صف ميزات سريعة + أحدث المستندات + زر مسح عائم. */
    private View docsShell() {
        // Stacks the scrolling content and the floating scan button in one FrameLayout, so the
        // button stays fixed while the list scrolls.
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Ui.BG);

        ScrollView sv = new ScrollView(this);
        sv.setBackgroundColor(Ui.BG);
        sv.setFillViewport(true);
        LinearLayout box = Ui.column(this);
        int g = Ui.gutter(this);
        // The 96dp bottom padding exceeds the 60dp button plus its 18dp margin (78dp), so the last
        // document row can scroll out from under the button.
        box.setPadding(g, Ui.dp(this, 6), g, Ui.dp(this, 96));

        box.addView(searchRow());
        box.addView(quickRow());
        box.addView(recentHeader());
        // docsBox is replaced on every rebuild. refreshDocs later draws into whichever box was
        // assigned last.
        box.addView(docsBox = Ui.column(this));
        docsPane(docsBox);
        sv.addView(box);
        root.addView(sv, new FrameLayout.LayoutParams(-1, -1));

        // زر المسح العائم — حجم وموقع ثابتان.
        FrameLayout fab = new FrameLayout(this);
        fab.setBackground(Ui.round(Ui.PRIMARY, 30, this));
        fab.addView(Ui.icon(this, IconView.CAMERA, 26, Ui.ON_ACCENT),
                new FrameLayout.LayoutParams(Ui.dp(this, 26), Ui.dp(this, 26), Gravity.CENTER));
        fab.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { startCapture(); }
        });
        FrameLayout.LayoutParams fp = new FrameLayout.LayoutParams(Ui.dp(this, 60), Ui.dp(this, 60),
                Gravity.END | Gravity.BOTTOM);
        // A margin of 18dp from the end and bottom edges. Gravity.END follows layout direction, so
        // the button moves to the left side in right-to-left layouts.
        fp.setMargins(0, 0, Ui.dp(this, 18), Ui.dp(this, 18));
        root.addView(fab, fp);
        return root;
    }

    private View searchRow() {
        LinearLayout r = Ui.row(this);
        r.setGravity(Gravity.CENTER_VERTICAL);

        LinearLayout box = Ui.row(this);
        box.setGravity(Gravity.CENTER_VERTICAL);
        box.setBackground(Ui.round(Ui.SURFACE2, 22, this));
        // Zero minimum widths on the box and the field let them shrink to the width the weights
        // give them.
        box.setMinimumWidth(0);
        box.setPadding(Ui.dp(this, 14), 0, Ui.dp(this, 12), 0);
        box.addView(Ui.icon(this, IconView.SEARCH, 17, Ui.MUTED));
        search = new EditText(this);
        search.setHint(getString(R.string.search_hint));
        search.setHintTextColor(Ui.MUTED);
        search.setTextColor(Ui.TEXT);
        search.setTextSize(14f);
        search.setSingleLine(true);
        search.setMinWidth(0);
        search.setMinimumWidth(0);
        search.setBackgroundColor(Color.TRANSPARENT);
        search.setPadding(Ui.dp(this, 10), 0, 0, 0);
        Ui.font(search, false);
        search.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            // Each edit trims the text and redraws the list from Store, so the list filters as the
            // user types. Text made only of spaces trims to empty and shows the full list.
            @Override public void afterTextChanged(Editable s) {
                query = s.toString().trim(); refreshDocs();
            }
        });
        box.addView(search, new LinearLayout.LayoutParams(0, Ui.dp(this, 44), 1f));
        r.addView(box, new LinearLayout.LayoutParams(0, -2, 1f));

        // زر الكاميرا الدائري.
        FrameLayout cam = new FrameLayout(this);
        cam.setBackground(Ui.round(Ui.PRIMARY, 22, this));
        cam.addView(Ui.icon(this, IconView.SCAN, 20, Ui.ON_ACCENT),
                new FrameLayout.LayoutParams(Ui.dp(this, 20), Ui.dp(this, 20), Gravity.CENTER));
        cam.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { startCapture(); }
        });
        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(Ui.dp(this, 44), Ui.dp(this, 44));
        // A start margin follows layout direction, so the 10dp gap sits between the field and the
        // button in both right-to-left and left-to-right layouts.
        cp.setMarginStart(Ui.dp(this, 10));
        r.addView(cam, cp);
        return r;
    }

    /** صف الأيقونات السريعة (الهوية / نص / PDF / المزيد). */
    private View quickRow() {
        LinearLayout r = Ui.row(this);
        r.setPadding(0, Ui.dp(this, 16), 0, Ui.dp(this, 2));
        // The first and third items open activities directly, the second picks a picture to read.
        // The fourth switches to the tools tab in place.
        r.addView(quick(IconView.ID, 0xFF3B82F6, getString(R.string.quick_id),
                new View.OnClickListener() { @Override public void onClick(View v) {
                    startActivity(new Intent(MainActivity.this, IdActivity.class)); } }), qp(true));
        r.addView(quick(IconView.TEXT, 0xFFF97316, getString(R.string.quick_text),
                new View.OnClickListener() { @Override public void onClick(View v) { pickForOcr(); } }), qp(false));
        r.addView(quick(IconView.PDF, 0xFF0EA5A4, getString(R.string.quick_pdf),
                new View.OnClickListener() { @Override public void onClick(View v) {
                    startActivity(new Intent(MainActivity.this, PdfToolsActivity.class)); } }), qp(false));
        r.addView(quick(IconView.GRID, 0xFF8B5CF6, getString(R.string.quick_more),
                new View.OnClickListener() { @Override public void onClick(View v) { show(2); } }), qp(false));
        return r;
    }
    private LinearLayout.LayoutParams qp(boolean first) {
        // Equal-weight params. Every item except the first gets a 4dp start margin, so gaps appear
        // only between items.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -2, 1f);
        if (!first) lp.setMarginStart(Ui.dp(this, 4));
        return lp;
    }
    /** إنشاء عنصر سريع: مربع بخلفية ملوّنة مستديرة الزوايا + تسمية. */
    private View quick(int icon, final int color, String label, final View.OnClickListener click) {
        // Builds a 48dp rounded square in the given color with a centered white icon, and a label
        // of up to two lines below it. The whole column is the click target.
        LinearLayout col = Ui.column(this);
        col.setGravity(Gravity.CENTER);
        FrameLayout sq = new FrameLayout(this);
        sq.setBackground(Ui.round(color, 15, this));
        sq.addView(Ui.icon(this, icon, 22, 0xFFFFFFFF),
                new FrameLayout.LayoutParams(Ui.dp(this, 22), Ui.dp(this, 22), Gravity.CENTER));
        col.addView(sq, new LinearLayout.LayoutParams(Ui.dp(this, 48), Ui.dp(this, 48)));
        TextView tv = Ui.text(this, label, 10.5f, Ui.MUTED, false);
        tv.setGravity(Gravity.CENTER);
        tv.setMaxLines(2);
        tv.setPadding(Ui.dp(this, 2), Ui.dp(this, 7), Ui.dp(this, 2), 0);
        col.addView(tv);
        col.setOnClickListener(click);
        return col;
    }

    private View recentHeader() {
        LinearLayout r = Ui.row(this);
        r.setGravity(Gravity.CENTER_VERTICAL);
        r.setPadding(0, Ui.dp(this, 18), 0, Ui.dp(this, 8));
        r.addView(Ui.text(this, getString(R.string.recent_docs), 15, Ui.TEXT, true));
        // A zero-width weighted spacer pushes the icon to the end of the row.
        r.addView(new View(this), new LinearLayout.LayoutParams(0, 1, 1f));
        FrameLayout more = new FrameLayout(this);
        more.addView(Ui.icon(this, IconView.SORT, 20, Ui.MUTED),
                new FrameLayout.LayoutParams(Ui.dp(this, 20), Ui.dp(this, 20), Gravity.CENTER));
        more.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Opens the full documents screen; the home list shows at most 40 cards.
                startActivity(new Intent(MainActivity.this, DocsActivity.class));
            }
        });
        r.addView(more, new LinearLayout.LayoutParams(Ui.dp(this, 34), Ui.dp(this, 34)));
        return r;
    }

    /** يعيد رسم صندوق عناصر الكل يدوياً (بعد تغيير محتوى Store). */
    public void refreshDocs() {
        // Returns early until the documents pane has been built once. It is called after search
        // edits, renames and deletes so the list reflects Store without rebuilding the whole tab.
        if (docsBox == null) return;
        docsBox.removeAllViews();
        docsPane(docsBox);
    }

    private void docsPane(LinearLayout box) {
        // Reads all documents from Store and draws one of three states: a prompt with a capture
        // button when the store is empty, a no-match message when the search filters everything
        // out, or up to 40 cards.
        List<Store.Doc> docs = Store.list(this);
        if (docs.isEmpty()) {
            LinearLayout empty = Ui.column(this);
            empty.setGravity(Gravity.CENTER);
            empty.setMinimumHeight(Ui.dp(this, 380));
            empty.setPadding(0, Ui.dp(this, 40), 0, Ui.dp(this, 24));
            empty.addView(Ui.icon(this, IconView.DOCS, 54, Ui.MUTED));
            TextView hint = Ui.text(this, getString(R.string.empty_docs), 14, Ui.MUTED, false);
            hint.setGravity(Gravity.CENTER);
            hint.setPadding(0, Ui.dp(this, 14), 0, Ui.dp(this, 18));
            empty.addView(hint);
            Button cta = Ui.button(this, getString(R.string.empty_docs_cta), true);
            cta.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) { startCapture(); }
            });
            empty.addView(cta);
            box.addView(empty);
            return;
        }
        ArrayList<Store.Doc> shown = new ArrayList<Store.Doc>();
        for (Store.Doc d : docs) {
            // The match is a case-insensitive substring test on the name, using the default
            // locale. For example, the query "inv" matches "Invoice".
            if (query.isEmpty() || d.name.toLowerCase().contains(query.toLowerCase())) shown.add(d);
        }
        if (shown.isEmpty()) { // بحث بلا نتائج: رسالة بدل شاشة فارغة
            TextView none = Ui.text(this, getString(R.string.search_none), 14, Ui.MUTED, false);
            none.setPadding(0, Ui.dp(this, 26), 0, Ui.dp(this, 26));
            box.addView(none);
            return;
        }
        int n = 0;
        // Wide screens get two cards per row. n counts placed cards, and a new row starts when n
        // is odd (1, 3, 5...). With 5 matches, rows begin at cards 1, 3 and 5, which leaves one
        // card in the last row.
        if (Ui.wide(this)) {
            LinearLayout pair = null;
            for (Store.Doc d : shown) {
                // The check runs before the increment, so the loop stops after 40 cards, the same
                // cap as the narrow list.
                if (n >= 40) break;
                n++;
                if ((n - 1) % 2 == 0) {
                    pair = Ui.row(this);
                    LinearLayout.LayoutParams pp = new LinearLayout.LayoutParams(-1, -2);
                    pp.bottomMargin = Ui.dp(this, 8);
                    box.addView(pair, pp);
                }
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -2, 1f);
                // The end margin of 8dp separates the two cards in a row.
                lp.setMarginEnd(Ui.dp(this, 8));
                pair.addView(docRow(d), lp);
            }
            // An odd count leaves a half-filled row. A weighted empty view takes the second slot,
            // so the lone card keeps half the width instead of stretching.
            if (pair != null && n % 2 == 1) {
                pair.addView(new View(this), new LinearLayout.LayoutParams(0, 1, 1f));
            }
            return;
        }
        for (Store.Doc d : shown) {
            // n is read before it is incremented, so cards 1 to 40 are added and the 41st match
            // breaks the loop.
            if (n++ >= 40) break; // سقف أمان يمنع رسم قوائم ضخمة
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
            lp.bottomMargin = Ui.dp(this, 8);
            box.addView(docRow(d), lp);
        }
    }

    /** صف مستند: صورة مصغّرة للصفحة الأولى + الاسم + عدد الصفحات والتاريخ + قائمة ⋮. */
    private View docRow(final Store.Doc d) {
        // Card for one document. Wide screens get larger padding, thumbnail, decode size and
        // title.
        boolean wide=Ui.wide(this);
        LinearLayout row = Ui.row(this);
        row.setBackground(Ui.roundStroke(Ui.SURFACE, Ui.BORDER, 16, this));
        row.setPadding(Ui.dp(this, wide?12:10), Ui.dp(this, wide?12:9), Ui.dp(this, wide?12:10), Ui.dp(this, wide?12:9));

        // صورة مصغّرة لأول صفحة داخل إطار.
        FrameLayout frame = new FrameLayout(this);
        frame.setBackground(Ui.round(0xFFF2F4F7, 10, this));
        frame.setPadding(Ui.dp(this, 4), Ui.dp(this, 4), Ui.dp(this, 4), Ui.dp(this, 4));
        ImageView iv = new ImageView(this);
        iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // Only the first page is used for the thumbnail. A document with no pages shows an empty
        // frame.
        if (!d.pages.isEmpty()) {
            Store.Pg pe = d.pages.get(0);
            // الملف t إن وُجد على القرص، وإلا ملف الصفحة f.
            String f = (pe.t != null && new File(pe.t).exists()) ? pe.t : pe.f;
            // The decode call gets 560 on wide screens and 320 otherwise. A null result leaves the
            // ImageView blank.
            Bitmap bm = Bitmaps.decode(f, wide?560:320);
            if (bm != null) iv.setImageBitmap(bm);
        }
        frame.addView(iv, new FrameLayout.LayoutParams(-1, -1));
        // المقاس حسب العرض: أكبر على الشاشات العريضة، وأصغر تحت 360dp.
        int sw=getResources().getConfiguration().screenWidthDp;
        // Thumbnail size in dp: 132 by 176 on wide screens, 50 by 66 when the screen is narrower
        // than 360dp, and 62 by 80 otherwise.
        row.addView(frame, new LinearLayout.LayoutParams(Ui.dp(this, wide?132:sw<360?50:62),Ui.dp(this, wide?176:sw<360?66:80)));

        LinearLayout meta = Ui.column(this);
        meta.setPadding(Ui.dp(this, 12), 0, 0, 0);
        meta.setGravity(Gravity.CENTER_VERTICAL); // الاسم والبيانات في منتصف البطاقة عمودياً.
        meta.addView(Ui.text(this, d.name, wide?18:15, Ui.TEXT, true));
        // Shows the later of the creation time and the last-open time. For created 1000 and opened
        // 5000, the card shows 5000.
        long ts = Math.max(d.created, d.opened);
        // The date is formatted with a fixed Arabic locale whatever the app language, then passed
        // through Ui.num.
        String w = new SimpleDateFormat("d MMM · h:mm a", new Locale("ar")).format(new Date(ts));
        TextView info = Ui.text(this, Ui.pages(d.pages.size()) + " · " + Ui.num(w), 13.5f, Ui.MUTED, false);
        info.setPadding(0, Ui.dp(this, 4), 0, 0);
        info.setSingleLine(true);
        // A single line with an end ellipsis keeps long page-count and date text from wrapping.
        info.setEllipsize(TextUtils.TruncateAt.END);
        meta.addView(info);
        row.addView(meta, new LinearLayout.LayoutParams(0, -2, 1f));

        // زر إجراءات ⋮ بمساحة لمس مريحة.
        TextView more = Ui.text(this, "\u22EE", 20, Ui.MUTED, true);
        more.setGravity(Gravity.CENTER);
        more.setPadding(Ui.dp(this, 6), Ui.dp(this, 10), Ui.dp(this, 6), Ui.dp(this, 10));
        more.setOnClickListener(new View.OnClickListener() {
            // The overflow button opens the menu anchored to itself. A tap anywhere else on the
            // card opens the document.
            @Override public void onClick(View v) { docMenu(v, d); }
        });
        row.addView(more, new LinearLayout.LayoutParams(-2, -2));
        row.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { openDoc(d); }
        });
        return row;
    }

    public void openDoc(Store.Doc d) {
        Intent i = new Intent(this, DocActivity.class);
        // The document is passed by id under "docId", not as an object.
        i.putExtra("docId", d.id);
        startActivity(i);
    }

    /** قائمة إجراءات العنصر: فتح / إعادة تسمية / حذف. */
    public void docMenu(View anchor, final Store.Doc d) {
        // Item ids 1 to 3 are matched in the listener. The order argument keeps open, rename and
        // delete in that sequence.
        PopupMenu pm = new PopupMenu(this, anchor);
        pm.getMenu().add(0, 1, 0, getString(R.string.menu_open));
        pm.getMenu().add(0, 2, 1, getString(R.string.menu_rename));
        pm.getMenu().add(0, 3, 2, getString(R.string.menu_delete));
        pm.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override public boolean onMenuItemClick(MenuItem mi) {
                if (mi.getItemId() == 1) openDoc(d);
                else if (mi.getItemId() == 2) renameDoc(d);
                else if (mi.getItemId() == 3) deleteDoc(d);
                // Every click returns true to mark the event as handled, including ids that match
                // no branch.
                return true;
            }
        });
        pm.show();
    }

    /** إعادة تسمية العنصر. */
    public void renameDoc(final Store.Doc d) {
        // Opens a dialog prefilled with the current name inside a padded frame.
        final EditText et = new EditText(this);
        et.setText(d.name);
        et.setTextColor(Ui.TEXT);
        et.setHintTextColor(Ui.MUTED);
        et.setBackground(Ui.roundStroke(Ui.SURFACE2, Ui.BORDER, 12, this));
        et.setPadding(Ui.dp(this, 12), Ui.dp(this, 10), Ui.dp(this, 12), Ui.dp(this, 10));
        Ui.font(et, false);
        FrameLayout pad = new FrameLayout(this);
        pad.setPadding(Ui.dp(this, 18), Ui.dp(this, 8), Ui.dp(this, 18), 0);
        pad.addView(et);
        new AlertDialog.Builder(this)
                .setTitle(R.string.menu_rename)
                .setView(pad)
                .setPositiveButton(R.string.save_name, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dlg, int w) {
                        String nm = et.getText().toString().trim();
                        // The input is trimmed, and an empty result is ignored. Otherwise the name
                        // is set on this same Doc object, saved through Store, and the list is
                        // redrawn. Cancel changes nothing.
                        if (!nm.isEmpty()) { d.name = nm; Store.save(MainActivity.this, d); refreshDocs(); }
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /** حذف العنصر بعد التأكيد. */
    public void deleteDoc(final Store.Doc d) {
        // Asks for confirmation and shows the document's name. Only the positive button deletes,
        // by id through Store, and then redraws the list.
        new AlertDialog.Builder(this)
                .setTitle(R.string.menu_delete)
                .setMessage(getString(R.string.delete_doc_named, d.name))
                .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dlg, int w) {
                        Store.delete(MainActivity.this, d.id);
                        refreshDocs();
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    // ──────── الكاميرا ────────

    private void cameraPane(LinearLayout box) {
        // The permission card appears only while CAMERA is not granted. Its tap starts capture
        // just like the main card. Because the pane is rebuilt on resume, the card is gone once
        // the permission is granted.
        if (checkSelfPermission(android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
            lp.bottomMargin = Ui.dp(this, 12);
            box.addView(Ui.card(this, IconView.CAMERA, getString(R.string.allow_camera),
                    getString(R.string.camera_need_permission),
                    new View.OnClickListener() { @Override public void onClick(View v) { startCapture(); } }), lp);
        }
        box.addView(Ui.hero(this, IconView.CAMERA, getString(R.string.new_scan), getString(R.string.new_scan_sub),
                new View.OnClickListener() { @Override public void onClick(View v) { startCapture(); } }));
        LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(-1, -2);
        lp2.topMargin = Ui.dp(this, 12);
        // The gallery card leads to pickImage. Its result comes back as REQ_PICK and goes on to
        // cropping.
        box.addView(Ui.card(this, IconView.GALLERY, getString(R.string.import_gallery), getString(R.string.import_gallery_sub),
                new View.OnClickListener() { @Override public void onClick(View v) { pickImage(); } }), lp2);
        TextView note = Ui.text(this, getString(R.string.camera_note), 12, Ui.MUTED, false);
        note.setPadding(0, Ui.dp(this, 14), 0, 0);
        box.addView(note);
    }

    // ──────── الأدوات ────────

    /** شبكة الأدوات: أقسام تحت عناوين، كل خلية:
     *  أيقونة دائرية + تسمية + "غير متاح" إن لم تُبنَ بعد. الجاهز يفتح فعلياً. */
    private void toolsPane(LinearLayout box) {
        // Each row is {title string resource, action key or null, icon code}. A null action marks
        // the tool as not built: it is drawn dimmed with an unavailable label, and a tap only
        // shows a toast.
        gridSection(box, R.string.sec_format, new Object[][]{
                {R.string.tool_pdf_to_word, null, IconView.TEXT},
                {R.string.tool_pdf_to_excel, null, IconView.GRID},
                {R.string.tool_pdf_to_ppt, null, IconView.LIST},
                {R.string.tool_pdf_to_images, null, IconView.GALLERY},
                {R.string.tool_pdf_long_image, null, IconView.SCAN}});
        gridSection(box, R.string.sec_process, new Object[][]{
                {R.string.tool_import_files, "import", IconView.FOLDER},
                {R.string.tool_pdf_signature, null, IconView.PEN},
                {R.string.tool_pdf_watermark, null, IconView.STAMP},
                {R.string.tool_pdf_merge, "merge", IconView.MERGE},
                {R.string.tool_pdf_extract, "extract", IconView.SORT},
                {R.string.tool_page_adjust, null, IconView.SLIDERS},
                {R.string.tool_pdf_password, null, IconView.WARN}});
        gridSection(box, R.string.sec_scan, new Object[][]{
                {R.string.tool_scan_id, "id", IconView.ID},
                {R.string.tool_image_to_text, "ocr", IconView.TEXT},
                {R.string.tool_id_photo, null, IconView.CAMERA},
                {R.string.tool_to_excel, null, IconView.COMPRESS},
                {R.string.tool_question_book, null, IconView.DOCS},
                {R.string.tool_book, null, IconView.LIST},
                {R.string.tool_ppt, null, IconView.PDF},
                {R.string.tool_import_picture, "picture", IconView.GALLERY}});
        gridSection(box, R.string.sec_others, new Object[][]{
                {R.string.tool_qr, null, IconView.SEARCH}});
    }

    /** قسم في شبكة الأدوات: عنوان + صفوف خلايا (4 أعمدة). {مورد العنوان,إجراء,رمز أيقونة}. */
    private void gridSection(LinearLayout box, int titleRes, Object[][] tools) {
        // Lays the tools out four per row. Index i goes to column i % 4, and column 0 opens a new
        // row, with 10dp top padding for every row after the first.
        box.addView(Ui.section(this, getString(titleRes)));
        LinearLayout row = null;
        for (int i = 0; i < tools.length; i++) {
            int c = i % 4;
            if (c == 0) {
                row = Ui.row(this); row.setGravity(Gravity.TOP);
                if (i > 0) row.setPadding(0, Ui.dp(this, 10), 0, 0);
                box.addView(row);
            }
            // The casts rely on each row being {Integer, String or null, Integer}; any other
            // element type throws ClassCastException.
            View cell = toolCell(getString((Integer) tools[i][0]), (String) tools[i][1], (Integer) tools[i][2]);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -2, 1f);
            if (c != 0) lp.setMarginStart(Ui.dp(this, 4));
            row.addView(cell, lp);
        }
        // Pads the last row with weighted spacers up to four children. With 5 tools, the second
        // row holds one cell and three spacers, so that cell stays one quarter wide. With 7 tools,
        // one spacer is added.
        if (row != null) while (row.getChildCount() < 4) { // ثبّت الأعمدة حتى لا تتمدد الخلايا الناقصة
            View spacer = new View(this);
            LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(0, 1, 1f);
            sp.setMarginStart(Ui.dp(this, 4));
            row.addView(spacer, sp);
        }
    }

    /** خلية أداة: أيقونة دائرية + تسمية + "غير متاح" إن لم تُبنَ. action يحدد الفتح الفعلي. */
    private View toolCell(final String label, final String action, final int icon) {
        // A cell counts as ready exactly when an action key was given.
        final boolean ready = action != null;
        LinearLayout col = Ui.column(this);
        col.setGravity(Gravity.CENTER_HORIZONTAL);
        col.setPadding(Ui.dp(this, 2), Ui.dp(this, 14), Ui.dp(this, 2), Ui.dp(this, 2));
        FrameLayout circ = new FrameLayout(this);
        circ.setBackground(Ui.round(Ui.SURFACE2, 22, this));
        IconView iv = Ui.icon(this, icon, 21, ready ? Ui.PRIMARY : Ui.MUTED);
        if (!ready) iv.setAlpha(0.45f); // الميزات غير المبنية تظهر باهتة لكن واضحة الأيقونة.
        circ.addView(iv, new FrameLayout.LayoutParams(Ui.dp(this, 21), Ui.dp(this, 21), Gravity.CENTER));
        col.addView(circ, new LinearLayout.LayoutParams(Ui.dp(this, 44), Ui.dp(this, 44)));
        TextView tv = Ui.text(this, label, 10, ready ? Ui.TEXT : Ui.MUTED, false);
        tv.setGravity(Gravity.CENTER);
        tv.setMaxLines(2);
        tv.setPadding(0, Ui.dp(this, 5), 0, 0);
        col.addView(tv);
        if (!ready) {
            TextView soon = Ui.text(this, getString(R.string.tool_unavailable), 8.5f, Ui.MUTED, false);
            soon.setGravity(Gravity.CENTER);
            soon.setAlpha(0.75f);
            soon.setPadding(0, Ui.dp(this, 2), 0, 0);
            col.addView(soon);
        }
        col.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Cells that are not ready only show a toast. For ready cells, import and picture
                // pick an image for cropping, merge and extract open the PDF tools with op 1 and
                // op 2, id opens IdActivity, and ocr picks an image for text extraction.
                if (!ready) { Ui.toast(MainActivity.this, getString(R.string.not_built_here)); return; }
                if ("import".equals(action) || "picture".equals(action)) { pickImage(); }
                else if ("merge".equals(action)) openPdfOp(1);
                else if ("extract".equals(action)) openPdfOp(2);
                else if ("id".equals(action)) startActivity(new Intent(MainActivity.this, IdActivity.class));
                else if ("ocr".equals(action)) pickForOcr();
            }
        });
        return col;
    }

    /** فتح أدوات PDF على عملية بعينها (1=دمج، 2=استخراج). */
    public void openPdfOp(int op) {
        Intent i = new Intent(this, PdfToolsActivity.class);
        // The op is passed as an int extra under "op". openTool computes the same value for ids 9
        // and above.
        i.putExtra("op", op);
        startActivity(i);
    }

    /** قسم: عنوان (نص محلي) + شبكة صفوف من أربع أدوات؛ خلايا فارغة لضبط المحاذاة. */
    private void toolSection(LinearLayout box, String titleToken, int[][] tools) {
        // Uses the same four-column layout as gridSection, but each entry is {icon, color, tool
        // id} drawn with quick. Labels come from toolName and taps go through openTool.
        box.addView(Ui.section(this, Lang.t(titleToken)));
        LinearLayout row = null;
        for (int i = 0; i < tools.length; i++) {
            int c = i % 4;
            if (c == 0) {
                row = Ui.row(this);
                if (i > 0) row.setPadding(0, Ui.dp(this, 12), 0, 0);
                box.addView(row);
            }
            // Copied to a final local so each listener keeps its own id.
            final int id = tools[i][2];
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -2, 1f);
            if (c != 0) lp.setMarginStart(Ui.dp(this, 4));
            row.addView(quick(tools[i][0], tools[i][1], toolName(id),
                    new View.OnClickListener() { @Override public void onClick(View v) { openTool(id); } }), lp);
        }
        // Pads the last row with spacers up to four children, as in gridSection.
        if (row != null) while (row.getChildCount() < 4) { // ثبّت الأعمدة حتى لا تتمدد الخلايا الناقصة
            View spacer = new View(this);
            LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(0, 1, 1f);
            sp.setMarginStart(Ui.dp(this, 4));
            row.addView(spacer, sp);
        }
    }

    /** اسم الأداة باللغة المختارة. */
    private String toolName(int id) {
        // Maps a tool id to a Lang key through chained comparisons. Ids 2, 3, 5, 6, 7, 9, 10 and
        // 11 have their own keys; any other id, including 1 and 4, gets "tool.not_built".
        return Lang.t(id==2?"tool.image_to_text":id==3?"tool.crop_image":id==5?"tool.id_card"
                :id==6?"tool.import_picture":id==7?"tool.camera":id==9?"tool.pdf_merge"
                :id==10?"tool.pdf_extract":id==11?"tool.pdf_compress":"tool.not_built");
    }

    private LinearLayout.LayoutParams tileParams(boolean ms) {
        // Weighted params with a fixed 170dp height. Setting ms adds a 10dp end margin.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, Ui.dp(this, 170), 1f);
        if (ms) lp.setMarginEnd(Ui.dp(this, 10));
        return lp;
    }

    /** نسخة عريضة للأدوات المبنية فعلاً: بطاقات كبيرة في صفوف من ثلاث. {أيقونة، رمز الأداة}. */
    private void toolsPaneWide(LinearLayout box) {
        // Entries are {icon, tool id}, laid out three per row at 152dp high, each with a 10dp end
        // margin. The seven entries make rows of 3, 3 and 1.
        int[][] t={{IconView.MERGE,9},{IconView.GRID,10},{IconView.COMPRESS,11},
                {IconView.ID,5},{IconView.TEXT,2},{IconView.GALLERY,6},{IconView.CROP,3}};
        LinearLayout r=null;
        for(int i=0;i<t.length;i++){
            if(i%3==0){r=Ui.row(this); if(i>0)r.setPadding(0,Ui.dp(this,10),0,0); box.addView(r);}
            final int id=t[i][1]; LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(0,Ui.dp(this,152),1f);
            lp.setMarginEnd(Ui.dp(this,10)); r.addView(Ui.tile(this,t[i][0],toolName(id),getString(R.string.tool_sub),
                    new View.OnClickListener(){public void onClick(View v){openTool(id);}}),lp);
        }
        // Pads the last row to three children. With seven entries it adds two spacers, so the lone
        // tile keeps one third of the width.
        if(r!=null)while(r.getChildCount()<3){View sp=new View(this);LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(0,1,1f);lp.setMarginEnd(Ui.dp(this,10));r.addView(sp,lp);}
    }

    public void openTool(int id) {
        // Ids 1 to 7 each have a fixed target. Ids 3 and 6 both lead to the image picker and then
        // to cropping.
        switch (id) {
            case 1: startActivity(new Intent(this, PdfToolsActivity.class)); break;   // أدوات PDF
            case 2: pickForOcr(); break;                                              // استخراج النص
            case 3: pickImage(); break;                                               // قص الصورة
            case 4: startActivity(new Intent(this, CollageActivity.class)); break;    // كولاج صور
            case 5: startActivity(new Intent(this, IdActivity.class)); break;         // الهوية
            case 6: pickImage(); break;                                               // استيراد صورة
            case 7: startCapture(); break;                                            // كاميرا
            default:
                // Ids 9 and above become PDF ops by subtracting 8: 9 gives op 1, 10 gives op 2,
                // and 11 gives op 3.
                if (id >= 9) {                                                        // عمليات PDF بحسب الرمز
                    Intent i=new Intent(this,PdfToolsActivity.class);i.putExtra("op",id-8);startActivity(i);
                    break;
                }
                // Every remaining id, such as 0, 8 or any negative number, opens SelfTestActivity.
                startActivity(new Intent(this, SelfTestActivity.class));               // الفحص الذاتي
        }
    }

    // ──────── الإعدادات ("أنا") ────────

    private void settingsPane(LinearLayout box) {
        // The pane is rebuilt on each show, so counts, storage, theme state and the folder name
        // are read fresh every time.
        box.addView(profileCard());
        box.addView(planCard());
        box.addView(tileRow());

        box.addView(Ui.section(this, getString(R.string.me_account)));
        box.addView(settingRow(IconView.ID, getString(R.string.me_account),
                getString(R.string.me_account_sub), null,
                new View.OnClickListener() { @Override public void onClick(View v) {
                    info(getString(R.string.me_account), getString(R.string.me_account_sub)); } }));
        box.addView(settingRow(IconView.SPINNER, getString(R.string.me_sync),
                getString(R.string.me_sync_sub), null,
                new View.OnClickListener() { @Override public void onClick(View v) {
                    info(getString(R.string.me_sync), getString(R.string.me_sync_sub)); } }));
        // إعدادات الماسح.
        box.addView(settingRow(IconView.SCAN, getString(R.string.scan_settings),
                getString(R.string.row_scan_sub), null,
                new View.OnClickListener() { @Override public void onClick(View v) {
                    startActivity(new Intent(MainActivity.this, ScanSettingsActivity.class)); } }));
        // إدارة المستندات — إحصاء العدد والمساحة.
        box.addView(settingRow(IconView.DOCS, getString(R.string.me_doc_manage),
                getString(R.string.row_docs_sub), null,
                new View.OnClickListener() { @Override public void onClick(View v) {
                    info(getString(R.string.me_doc_manage), storageBody());
                } }));
        box.addView(settingRow(IconView.SLIDERS, getString(R.string.more_title),
                getString(R.string.row_more_sub), null,
                new View.OnClickListener() { @Override public void onClick(View v) {
                    startActivity(new Intent(MainActivity.this, MoreActivity.class)); } }));
        // الوضع الداكن: تبديل بين تشغيل وإيقاف.
        box.addView(settingRow(IconView.MOON, getString(R.string.dark_mode),
                getString(R.string.dark_mode_sub),
                getString(Theme.dark(this) ? R.string.on : R.string.off),
                new View.OnClickListener() { @Override public void onClick(View v) {
                    // Flips the dark preference and reapplies Ui before show rebuilds the pane.
                    // The rebuilt row then shows the new on or off value.
                    Theme.setDark(MainActivity.this, !Theme.dark(MainActivity.this));
                    Ui.apply(MainActivity.this); show(tab);
                } }));
        box.addView(settingRow(IconView.TEXT, Lang.t("language"), Lang.t("language_sub"),
                Lang.get() == Lang.EN ? "English" : "العربية",
                new View.OnClickListener() { @Override public void onClick(View v) {
                    Lang.set(MainActivity.this, Lang.get() == Lang.EN ? Lang.AR : Lang.EN); recreate();
                } }));
        String ver = "";
        // Any failure while reading the package info leaves the version empty.
        try { ver = getPackageManager().getPackageInfo(getPackageName(), 0).versionName; } catch (Throwable ignored) {}
        // خمس نقرات سريعة على الإصدار تفتح شاشة الفحص الذاتي.
        View vrow=settingRow(IconView.GRID, getString(R.string.version_label), null, Ui.num(ver), null);
        vrow.setOnClickListener(new View.OnClickListener(){
            private long last;
            private int taps;
            @Override public void onClick(View v){ long t=System.currentTimeMillis();
                // A tap within 1500ms of the previous one adds to the count, and a longer gap
                // restarts it at 1. The first tap always restarts because last starts at 0. Taps
                // at 0, 1.0, 1.8, 2.5 and 3.9 seconds reach 5, open SelfTestActivity and reset the
                // count.
                taps=(t-last<1500?taps+1:1);last=t;
                if(taps>=5){taps=0;startActivity(new Intent(MainActivity.this,SelfTestActivity.class));}
            }});
        box.addView(vrow);
        TextView small = Ui.text(this, getString(R.string.offline_note), 12, Ui.MUTED, false);
        small.setPadding(0, Ui.dp(this, 14), 0, 0);
        box.addView(small);

        box.addView(Ui.section(this, getString(R.string.sec_more)));
        box.addView(settingRow(IconView.SEARCH, getString(R.string.me_help),
                getString(R.string.me_help_sub), null,
                new View.OnClickListener() { @Override public void onClick(View v) {
                    info(getString(R.string.me_help), getString(R.string.help_body)); } }));
        box.addView(settingRow(IconView.COLLAGE, getString(R.string.me_suggest),
                getString(R.string.me_suggest_sub), null,
                new View.OnClickListener() { @Override public void onClick(View v) {
                    info(getString(R.string.me_suggest), getString(R.string.me_suggest_sub)); } }));
        box.addView(settingRow(IconView.TEXT, getString(R.string.me_feedback),
                getString(R.string.me_feedback_sub), null,
                new View.OnClickListener() { @Override public void onClick(View v) {
                    info(getString(R.string.me_feedback), getString(R.string.me_feedback_sub)); } }));
        box.addView(settingRow(IconView.DOCS, getString(R.string.row_about),
                getString(R.string.row_about_sub), null,
                new View.OnClickListener() { @Override public void onClick(View v) {
                    info(getString(R.string.row_about), aboutBody()); } }));
        // مجلد التصدير: يُعرض اسمه إن وُجد.
        box.addView(settingRow(IconView.FOLDER, getString(R.string.folder_label),
                ExportFolder.name(this) == null ? getString(R.string.folder_none) : ExportFolder.name(this), null,
                new View.OnClickListener() { @Override public void onClick(View v) { ExportFolder.pick(MainActivity.this); } }));
    }

// ══════════ Me screen ══════════

    /** بطاقة الخطة: عنوان ووصف، تفتح نافذة حول التطبيق. */
    private View planCard() {
        // A tap opens the same about dialog as the About row further down.
        LinearLayout card = Ui.row(this);
        card.setBackground(Ui.roundStroke(Ui.SURFACE, Ui.BORDER, 18, this));
        card.setPadding(Ui.dp(this, 14), Ui.dp(this, 14), Ui.dp(this, 14), Ui.dp(this, 14));
        card.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout texts = Ui.column(this);
        texts.addView(Ui.text(this, getString(R.string.plan_card_title), 15, Ui.PRIMARY, true));
        TextView s = Ui.text(this, getString(R.string.plan_card_sub), 12, Ui.MUTED, false);
        s.setPadding(0, Ui.dp(this, 3), 0, 0);
        texts.addView(s);
        card.addView(texts, new LinearLayout.LayoutParams(0, -2, 1f));
        card.addView(Ui.text(this, "›", 22, Ui.MUTED, false));
        card.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            info(getString(R.string.row_about), aboutBody()); } });
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        // The card sets its own layout params because settingsPane adds it without any. addView
        // then uses these params, which keeps the 10dp top margin.
        lp.topMargin = Ui.dp(this, 10); card.setLayoutParams(lp);
        return card;
    }

    /** شريط إحصاءات: عدد المستندات والصفحات والمساحة المستخدمة ومجلد التصدير. */
    private View tileRow() {
        // Builds four equal tiles: document count, total pages summed over all documents, storage
        // used, and export folder. Only the storage and folder tiles respond to taps.
        List<Store.Doc> docs = Store.list(this);
        int px = 0;
        for (Store.Doc d : docs) px += d.pages.size();
        String fname = ExportFolder.name(this);
        LinearLayout row = Ui.row(this);
        row.setPadding(0, Ui.dp(this, 10), 0, 0);
        row.addView(tile(Ui.num(docs.size()), getString(R.string.tile_docs), null));
        row.addView(tile(Ui.num(px), getString(R.string.tile_pages), null));
        row.addView(tile(storageUsed(), getString(R.string.tile_space),
                new View.OnClickListener() { public void onClick(View v) {
                    info(getString(R.string.more_storage), storageBody()); } }));
        // Shows a dash when no export folder name is available.
        row.addView(tile(fname != null ? fname : "—", getString(R.string.tile_folder),
                new View.OnClickListener() { public void onClick(View v) {
                    ExportFolder.pick(MainActivity.this); } }));
        return row;
    }
    private View tile(String num, String label, View.OnClickListener click) {
        LinearLayout col = Ui.column(this);
        col.setGravity(Gravity.CENTER);
        col.setBackground(Ui.roundStroke(Ui.SURFACE, Ui.BORDER, 14, this));
        col.setPadding(Ui.dp(this, 6), Ui.dp(this, 10), Ui.dp(this, 6), Ui.dp(this, 10));
        // The value is limited to one line with an end ellipsis, because folder names and sizes
        // can be wider than a quarter of the row.
        TextView nTv = Ui.text(this, num, 14, Ui.TEXT, true);
        nTv.setGravity(Gravity.CENTER);
        nTv.setMaxLines(1);
        nTv.setEllipsize(TextUtils.TruncateAt.END);
        col.addView(nTv, new LinearLayout.LayoutParams(-1, -2));
        TextView lTv = Ui.text(this, label, 10.5f, Ui.MUTED, false);
        lTv.setGravity(Gravity.CENTER);
        lTv.setPadding(0, Ui.dp(this, 3), 0, 0);
        col.addView(lTv);
        if (click != null) col.setOnClickListener(click);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -2, 1f);
        // Every tile gets a 6dp start margin, including the first. The params are set on the view
        // because tileRow adds tiles without params.
        lp.setMarginStart(Ui.dp(this, 6));
        col.setLayoutParams(lp);
        return col;
    }

    /** نافذة معلومات بعنوان ونص وزر إغلاق. */
    public void info(String title, String body) {
        // The close button has no listener, so it only dismisses the dialog.
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(body)
                .setPositiveButton(getString(R.string.close), null)
                .show();
    }

    private String storageUsed() {
        // Sums the bytes under files/docs, plus the export directory when Exports.dir returns one.
        long b = sizeOf(new File(getFilesDir(), "docs"));
        File out = Exports.dir(this); if (out != null) b += sizeOf(out);
        // Above 1,048,576 bytes it shows whole megabytes; otherwise it shows whole kilobytes with
        // a floor of 1. For 3,500,000 bytes, 3.34 rounds to 3. For 300 bytes, 0.29 rounds to 0 and
        // is raised to 1. Exactly 1,048,576 bytes shows 1024 kilobytes.
        return b > 1_048_576 ? Ui.num(Math.round(b / 1_048_576f)) + " م.ب"
                : Ui.num(Math.max(1, Math.round(b / 1024f))) + " ك.ب";
    }
    private long sizeOf(File f) {
        // Recursively adds file lengths. A null or missing path counts as 0, and a directory whose
        // listFiles returns null adds nothing.
        long n = 0;
        if (f == null || !f.exists()) return 0;
        if (f.isFile()) return f.length();
        File[] ch = f.listFiles();
        if (ch != null) for (File c : ch) n += sizeOf(c);
        return n;
    }
    /** نص إحصاء التخزين. */
    public String storageBody() {
        // Builds the document and page counts on one line, then the storage sentence formatted
        // with storageUsed.
        List<Store.Doc> docs = Store.list(this);
        int pages = 0;
        for (Store.Doc d : docs) pages += d.pages.size();
        return Ui.num(docs.size()) + " " + getString(R.string.docs_word) + " · "
                + Ui.num(pages) + " " + getString(R.string.pages) + "\n"
                + getString(R.string.more_storage_body, storageUsed());
    }
    public String aboutBody() {
        String v = "";
        // A failed version lookup leaves an empty version in the about text.
        try { v = getPackageManager().getPackageInfo(getPackageName(), 0).versionName; } catch (Throwable ignored) {}
        return getString(R.string.about_body, Ui.num(v));
    }

    /** بطاقة الحساب: أفاتار + اسم + سطر وصفي + أزرار سريعة. */
    private View profileCard() {
        // The avatar letter and the name come from fixed values. Two icon buttons at the end start
        // capture and open OCR directly.
        LinearLayout card = Ui.row(this);
        card.setBackground(Ui.roundStroke(Ui.SURFACE, Ui.BORDER, 18, this));
        card.setPadding(Ui.dp(this, 14), Ui.dp(this, 14), Ui.dp(this, 14), Ui.dp(this, 14));
        card.setGravity(Gravity.CENTER_VERTICAL);
        FrameLayout avatar = new FrameLayout(this);
        avatar.setBackground(Ui.round(Ui.PRIMARY, 20, this));
        TextView init = Ui.text(this, "إ", 19, Ui.ON_ACCENT, true);
        init.setGravity(Gravity.CENTER);
        avatar.addView(init, new FrameLayout.LayoutParams(-1, -1));
        card.addView(avatar, new LinearLayout.LayoutParams(Ui.dp(this, 40), Ui.dp(this, 40)));
        LinearLayout texts = Ui.column(this);
        texts.setPadding(Ui.dp(this, 10), 0, 0, 0);
        // الاسم + شارة العمل بلا اتصال في سطر واحد.
        LinearLayout nameRow = Ui.row(this); nameRow.setGravity(Gravity.CENTER_VERTICAL);
        TextView title = Ui.text(this, getString(R.string.profile_name), 19, Ui.TEXT, true);
        title.setMaxLines(1); title.setEllipsize(TextUtils.TruncateAt.END);
        nameRow.addView(title, new LinearLayout.LayoutParams(0, -2, 1f));
        TextView cloud = Ui.text(this, getString(R.string.me_offline_badge), 9.5f, Ui.ON_ACCENT, true);
        cloud.setSingleLine(true); cloud.setMaxLines(1); // سطر واحد حتى لا تنقسم الشارة
        cloud.setGravity(Gravity.CENTER);
        cloud.setPadding(Ui.dp(this, 6), Ui.dp(this, 2), Ui.dp(this, 6), Ui.dp(this, 2));
        cloud.setBackground(Ui.round(Ui.PRIMARY, 8, this));
        LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(-2, -2);
        clp.setMarginStart(Ui.dp(this, 6));
        nameRow.addView(cloud, clp);
        texts.addView(nameRow);
        TextView sub = Ui.text(this, getString(R.string.profile_sub), 12, Ui.MUTED, false);
        sub.setPadding(0, Ui.dp(this, 3), 0, 0);
        texts.addView(sub);
        card.addView(texts, new LinearLayout.LayoutParams(0, -2, 1f));
        FrameLayout scan = new FrameLayout(this);
        scan.addView(Ui.icon(this, IconView.SCAN, 20, Ui.MUTED),
                new FrameLayout.LayoutParams(Ui.dp(this, 20), Ui.dp(this, 20), Gravity.CENTER));
        scan.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { startCapture(); } });
        card.addView(scan, new LinearLayout.LayoutParams(Ui.dp(this, 36), Ui.dp(this, 36)));
        FrameLayout txt = new FrameLayout(this);
        txt.addView(Ui.icon(this, IconView.TEXT, 20, Ui.MUTED),
                new FrameLayout.LayoutParams(Ui.dp(this, 20), Ui.dp(this, 20), Gravity.CENTER));
        txt.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { pickForOcr(); } });
        card.addView(txt, new LinearLayout.LayoutParams(Ui.dp(this, 36), Ui.dp(this, 36)));
        return card;
    }

    /** صف إعداد: أيقونة + عنوان + عنوان فرعي + قيمة (إن وُجدا). */
    private View settingRow(int icon, String title, String sub, String value, View.OnClickListener click) {
        // A null sub, value or click is simply left out, so the same builder serves plain rows,
        // the dark-mode toggle and the version row.
        LinearLayout row = Ui.row(this);
        row.setBackground(Ui.roundStroke(Ui.SURFACE, Ui.BORDER, 14, this));
        row.setPadding(Ui.dp(this, 12), Ui.dp(this, 12), Ui.dp(this, 12), Ui.dp(this, 12));
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.addView(Ui.icon(this, icon, 20, Ui.MUTED));
        LinearLayout inner = Ui.column(this);
        inner.setPadding(Ui.dp(this, 12), 0, 0, 0);
        inner.addView(Ui.text(this, title, 14, Ui.TEXT, true));
        if (sub != null) {
            TextView sTv = Ui.text(this, sub, 12, Ui.MUTED, false);
            sTv.setPadding(0, Ui.dp(this, 3), 0, 0);
            inner.addView(sTv);
        }
        row.addView(inner, new LinearLayout.LayoutParams(0, -2, 1f));
        if (value != null) row.addView(Ui.text(this, value, 12, Ui.PRIMARY, true));
        if (click != null) row.setOnClickListener(click);
        // The row sets its own params with an 8dp bottom margin because settingsPane adds rows
        // without params.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.bottomMargin = Ui.dp(this, 8);
        row.setLayoutParams(lp);
        return row;
    }

    // ══════════ الكاميرا والاستيراد (نتائج) ══════════

    public void startCapture() {
        // The result comes back as REQ_CAPTURE. Only selectTab sets cameraOpening, but any capture
        // result clears it.
        startActivityForResult(new Intent(this, CaptureActivity.class), REQ_CAPTURE);
    }

    public void pickImage() {
        // Asks the system for any openable image through a chooser. If no app can handle it, the
        // exception becomes an error toast. The result arrives as REQ_PICK and leads to cropping.
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.setType("image/*");
        i.addCategory(Intent.CATEGORY_OPENABLE);
        try {
            startActivityForResult(Intent.createChooser(i, getString(R.string.import_gallery)), REQ_PICK);
        } catch (Exception e) {
            Ui.toast(this, getString(R.string.error));
        }
    }

    /** استيراد صورة ثم فتح شاشة استخراج النص. */
    public void pickForOcr() {
        // Uses the same picker as pickImage but tagged REQ_PICK_OCR, so the chosen file goes
        // straight to OcrActivity without cropping.
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.setType("image/*");
        i.addCategory(Intent.CATEGORY_OPENABLE);
        try {
            startActivityForResult(Intent.createChooser(i, getString(R.string.ocr)), REQ_PICK_OCR);
        } catch (Exception e) {
            Ui.toast(this, getString(R.string.error));
        }
    }


    @Override protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        if (ExportFolder.handle(this, req, res, data)) return; // onResume shows the new folder
        // Clears the capture guard before checking the result, so even a cancelled capture lets
        // the camera tab launch again.
        if (req == REQ_CAPTURE) cameraOpening = false; // تم الإغلاق (تصوير أو رجوع)
        // Cancelled or empty results just rebuild the current pane. On success the pane is rebuilt
        // in onResume, which follows this callback.
        if (res != RESULT_OK || data == null) { show(tab); return; }
        if (req == REQ_CAPTURE) {
            String path = data.getStringExtra("path");
            // القص التلقائي مفعّل: افتح شاشة القص أولاً.
            if (path != null && Prefs.autoCrop(this)) { openCrop(path); return; }
            if (path != null) {
                Intent i = new Intent(this, PageActivity.class);
                i.putExtra("image", path);
                i.putExtra("docId", "");
                startActivity(i);
            }
        } else if (req == REQ_PICK || req == REQ_PICK_OCR) {
            Uri uri = data.getData();
            if (uri != null) {
                // Copies the picked content to a local file named with the current milliseconds.
                // If the URI is null or the copy returns null, nothing opens and the method ends
                // without rebuilding.
                File f = Files.fromUri(this, uri, "pick-" + System.currentTimeMillis());
                if (f != null) {
                    if (req == REQ_PICK_OCR) {
                        Intent i = new Intent(this, OcrActivity.class);
                        i.putExtra("image", f.getAbsolutePath());
                        startActivity(i);
                    } else {
                        // A plain gallery import always passes through cropping, whatever the crop
                        // preferences are.
                        openCrop(f.getAbsolutePath());
                    }
                    return;
                }
            }
        } else if (req == REQ_CROP) {
            // The cropped image path goes to PageActivity with an empty docId, the same way as the
            // uncropped capture path.
            String path = data.getStringExtra("path");
            if (path != null) {
                Intent i = new Intent(this, PageActivity.class);
                i.putExtra("image", path);
                i.putExtra("docId", "");
                startActivity(i);
            }
        }
    }

    private void openCrop(String path) {
        Intent i = new Intent(this, CropActivity.class);
        i.putExtra("path", path);
        // The result returns as REQ_CROP, which onActivityResult forwards to PageActivity.
        startActivityForResult(i, REQ_CROP);
    }

}

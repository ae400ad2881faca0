/*
 * Builds the app's whole view tree in code from static helpers that share one mutable palette and
 * one optional font. apply(Activity) should run before any widgets are built: it reads the dark
 * flag from Theme, loads the Cairo font once, overwrites every color field and paints the system
 * bars. Each helper reads the color fields at the moment it builds a view, so views built before a
 * later apply() keep their old colors. Layout helpers return RTL LinearLayouts and rounded
 * drawables sized in dp, and header, card, hero, tile and pill are built from them. Formatting
 * helpers build Arabic count phrases with Arabic-Indic digits and wrap text in LTR isolates.
 */
package com.selrelio.ibmscan;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

/**
 * IBM Scan design system.
 *
 * All UI is built in code so the whole app is one consistent identity.
 * Light/dark palettes, a spacing scale, type scale, adaptive tablet
 * layouts, RTL everywhere, and Cairo for Arabic text.
 */
public final class Ui {
    /**
     * Null when the asset failed to load or apply() has not run yet; every helper checks FONT
     * before using FONT_BOLD and otherwise keeps the platform typeface.
     */
    public static Typeface FONT = null;
    public static Typeface FONT_BOLD = null;

    // ── palette (mutable per theme, set by apply())
    public static int PRIMARY    = 0xFF16B98A;
    /**
     * These starting values hold only until apply() runs, since both of its branches assign every
     * color field.
     */
    public static int PRIMARY_DARK = 0xFF0E8C68;
    public static int TEXT       = 0xFFE8EEF5;
    public static int MUTED      = 0xFF93A1B0;
    public static int BG         = 0xFF0E1116;
    public static int SURFACE    = 0xFF171C24;
    public static int SURFACE2   = 0xFF20262F;
    public static int BORDER     = 0xFF2A323D;
    public static int ON_ACCENT  = 0xFF07120E;
    public static int DANGER     = 0xFFE5484D;
    public static boolean DARK   = true;

    // ── spacing scale (dp, on a 4pt grid)
    public static final int S1 = 4, S2 = 8, S3 = 12, S4 = 16, S5 = 20, S6 = 24;

    // ── type scale (sp)
    public static final float T_META  = 13.5f;
    public static final float T_SMALL = 12f;
    public static final float T_BODY  = 14f;
    public static final float T_HEAD  = 15f;
    public static final float T_TITLE = 19f;
    public static final float T_HERO  = 26f;

    /** Apply theme colors + brand font + system bar colors. */
    public static void apply(Activity a) {
        // DARK must be set first because the palette branch below depends on it.
        DARK = Theme.dark(a);
        // The fields are static, so the asset is read once per process and reused by later
        // activities; on any failure both fields are reset to null so text falls back to the
        // default face.
        if (FONT == null) {
            try {
                FONT = Typeface.createFromAsset(a.getAssets(), "fonts/Cairo.ttf");
                FONT_BOLD = Typeface.create(FONT, Typeface.BOLD);
            } catch (Throwable ignored) { FONT = null; FONT_BOLD = null; }
        }

        // Each branch assigns all ten color fields, so switching themes leaves no color from the
        // previous palette behind.
        if (DARK) {
            PRIMARY = 0xFF19BC9C; PRIMARY_DARK = 0xFF0E8C68;
            TEXT = 0xFFFFFFFF; MUTED = 0xFF9C9C9C;
            BG = 0xFF171717; SURFACE = 0xFF1C1C1C; SURFACE2 = 0xFF242424;
            BORDER = 0xFF2E2E2E; ON_ACCENT = 0xFF06231C; DANGER = 0xFFE5484D;
        } else {
            PRIMARY = 0xFF19BC9C; PRIMARY_DARK = 0xFF0B7A63;
            TEXT = 0xFF212121; MUTED = 0xFF7F878E;
            BG = 0xFFECF0F1; SURFACE = 0xFFFFFFFF; SURFACE2 = 0xFFF4F7F8;
            BORDER = 0xFFDFDFDF; ON_ACCENT = 0xFFFFFFFF; DANGER = 0xFFC0392B;
        }

        Window w = a.getWindow();
        // Status and navigation bars take the background color so they blend with the header,
        // which also uses BG.
        w.setStatusBarColor(BG);
        w.setNavigationBarColor(BG);
        // On a light background the light-status-bar flag asks for dark status icons so they stay
        // visible.
        if (!DARK) w.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
    }

    /** Tablet = smallest width 600dp+ (sw600dp). */
    public static boolean wide(Context c) {
        // smallestScreenWidthDp is the shorter screen side, so rotating the device does not change
        // the result.
        return c.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /** Horizontal padding for screens: 16dp on narrow screens; wider
     *  screens center a 760dp column. */
    public static int gutter(Context c) {
        int width = c.getResources().getConfiguration().screenWidthDp;
        // Example: at 1000dp wide, (1000 - 760) / 2 = 120, giving 136dp per side; at 400dp, max(0,
        // -360) = 0, giving the plain 16dp.
        int wide = Math.max(0, width - 760) / 2;
        return dp(c, 16 + wide);
    }

    public static int dp(Context c, float v) {
        // Converts with the display density and rounds to whole pixels, e.g. 16dp at density 2.625
        // is 42px.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v,
                c.getResources().getDisplayMetrics()));
    }

    public static GradientDrawable round(int color, float radiusDp, Context c) {
        // A new drawable is made on each call, so each view gets its own background.
        GradientDrawable d = new GradientDrawable();
        d.setColor(color);
        d.setCornerRadius(dp(c, radiusDp));
        return d;
    }

    public static GradientDrawable roundStroke(int fill, int stroke, float radiusDp, Context c) {
        GradientDrawable d = round(fill, radiusDp, c);
        // The border is always 1dp wide, whatever the corner radius.
        d.setStroke(dp(c, 1), stroke);
        return d;
    }

    /** LinearLayout in full RTL so every activity mirrors automatically. */
    public static LinearLayout column(Context c) {
        LinearLayout l = new LinearLayout(c);
        l.setOrientation(LinearLayout.VERTICAL);
        // RTL is forced on the layout itself, so it mirrors even when the device locale is
        // left-to-right.
        l.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        return l;
    }

    public static LinearLayout row(Context c) {
        LinearLayout l = new LinearLayout(c);
        l.setOrientation(LinearLayout.HORIZONTAL);
        l.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        l.setGravity(Gravity.CENTER_VERTICAL);
        return l;
    }

    public static TextView text(Context c, String s, float sp, int color, boolean bold) {
        TextView t = new TextView(c);
        t.setText(s);
        // The single-argument setTextSize treats the value as sp.
        t.setTextSize(sp);
        t.setTextColor(color);
        // Cairo is used only when the string has a letter or digit. Symbol-only text, such as the
        // back chevron, keeps the platform face and gets bold through the style flag instead.
        if (FONT != null && hasWord(s)) t.setTypeface(bold ? FONT_BOLD : FONT);
        else if (bold) t.setTypeface(t.getTypeface(), Typeface.BOLD);
        return t;
    }

    /** True when the text has a letter or digit. */
    public static boolean hasWord(String s) {
        // Null and empty strings both give false, so text() skips the brand font for them.
        if (s == null) return false;
        for (int i = 0; i < s.length(); i++) {
            if (Character.isLetterOrDigit(s.charAt(i))) return true;
        }
        return false;
    }

    public static void font(TextView t, boolean bold) {
        // Unlike text(), this applies the font whatever the content, and does nothing at all when
        // the font is missing, so bold is then not added.
        if (FONT != null) t.setTypeface(bold ? FONT_BOLD : FONT);
    }

    public static Button button(Context c, String label, boolean primary) {
        Button b = new Button(c);
        b.setText(label);
        if (FONT != null) b.setTypeface(FONT_BOLD);
        b.setTextSize(T_HEAD);
        b.setAllCaps(false);
        // Primary buttons are filled with the accent color; the others are outlined surface
        // buttons.
        if (primary) {
            b.setTextColor(ON_ACCENT);
            b.setBackground(round(PRIMARY, 14, c));
        } else {
            b.setTextColor(TEXT);
            b.setBackground(roundStroke(SURFACE, BORDER, 14, c));
        }
        // Padding is 18 by 10dp, and the minimum height is set to 48dp.
        b.setPadding(dp(c, 18), dp(c, 10), dp(c, 18), dp(c, 10));
        b.setMinHeight(dp(c, 48));
        return b;
    }

    /**
     * Styles for pill(): only 0 and 2 are tested, so any other value, including 1, renders as the
     * quiet outlined style.
     */
    public static final int STYLE_QUIET = 1, STYLE_DANGER = 2, STYLE_PRIMARY = 0;

    // ── shared widgets
    /** Top bar: optional back button + title and optional subtitle. */
    public static LinearLayout header(final Activity a, String title, String subtitle, boolean back) {
        LinearLayout bar = row(a);
        bar.setBackgroundColor(BG);
        bar.setPadding(dp(a, 16), dp(a, 16), dp(a, 16), dp(a, 12));

        if (back) {
            // The back control is a TextView showing a chevron in a 40dp outlined square, and
            // tapping it finishes the activity.
            TextView closeButton = text(a, "\u2039", 26, TEXT, true);
            closeButton.setGravity(Gravity.CENTER);
            closeButton.setBackground(roundStroke(SURFACE, BORDER, 12, a));
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    a.finish();
                }
            });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(a, 40), dp(a, 40));
            // In this RTL row the end margin is on the left, which puts the gap between the back
            // control and the titles.
            lp.setMarginEnd(dp(a, 12));
            bar.addView(closeButton, lp);
        }

        LinearLayout titles = column(a);
        titles.addView(text(a, title, T_TITLE, TEXT, true));
        if (subtitle != null) {
            TextView t = text(a, subtitle, T_SMALL, MUTED, false);
            // Giving the subtitle view id 1 lets findViewById(1) on the bar match it.
            t.setId(1);
            t.setPadding(0, dp(a, 2), 0, 0);
            titles.addView(t);
        }
        // Width 0 with weight 1 makes the title column take all remaining row width; -2 is
        // WRAP_CONTENT.
        bar.addView(titles, new LinearLayout.LayoutParams(0, -2, 1));

        return bar;
    }

    public static LinearLayout header(Activity a, String title, boolean back) {
        return header(a, title, null, back);
    }

    /** Colored icon badge + title/subtitle card button. */
    public static View card(final Activity a, int glyph, String title, String subtitle, View.OnClickListener go) {
        LinearLayout card = row(a);
        card.setBackground(roundStroke(SURFACE, BORDER, 16, a));
        card.setPadding(dp(a, 16), dp(a, 12), dp(a, 16), dp(a, 12));
        card.setElevation(dp(a, 1));

        // The params (-1 is MATCH_PARENT) go on the card itself, so a caller adding it with plain
        // addView keeps the 12dp gap between stacked cards.
        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(-1, -2);
        cp.bottomMargin = dp(a, 12);
        card.setLayoutParams(cp);

        LinearLayout badge = column(a);
        badge.setGravity(Gravity.CENTER);
        badge.setBackground(round(SURFACE2, 12, a));
        // icon() sizes the glyph at 20dp, and the badge centers it inside its 42dp square.
        badge.addView(icon(a, glyph, 20, PRIMARY));
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(dp(a, 42), dp(a, 42));
        bp.setMarginEnd(dp(a, 12));
        card.addView(badge, bp);

        LinearLayout texts = column(a);
        texts.addView(text(a, title, T_HEAD, TEXT, true));
        TextView sub = text(a, subtitle, T_SMALL, MUTED, false);
        sub.setPadding(0, dp(a, 2), 0, 0);
        texts.addView(sub);
        card.addView(texts, new LinearLayout.LayoutParams(0, -2, 1));

        card.setOnClickListener(go);
        return card;
    }

    /** Accent hero card. */
    public static View hero(Activity a, int glyph, String title, String subtitle, View.OnClickListener go) {
        LinearLayout hero = row(a);
        hero.setBackground(round(PRIMARY, 20, a));
        hero.setPadding(dp(a, 20), dp(a, 20), dp(a, 20), dp(a, 20));
        hero.setElevation(dp(a, 4));

        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(dp(a, 46), dp(a, 46));
        // The 30dp params that icon() sets are replaced by bp when the view is added, so the glyph
        // view ends up 46dp square.
        IconView glyphView = icon(a, glyph, 30, ON_ACCENT);
        bp.setMarginEnd(dp(a, 16));
        hero.addView(glyphView, bp);

        LinearLayout texts = column(a);
        // The title uses a literal 20sp rather than a size from the type scale.
        texts.addView(text(a, title, 20, ON_ACCENT, true));
        TextView sub = text(a, subtitle, T_SMALL, ON_ACCENT, false);
        // The subtitle shares the title's color, and the 0.75 alpha sets it apart.
        sub.setAlpha(0.75f);
        sub.setPadding(0, dp(a, 3), 0, 0);
        texts.addView(sub);
        hero.addView(texts, new LinearLayout.LayoutParams(0, -2, 1));

        hero.setOnClickListener(go);
        return hero;
    }

    /** Feature tile: colored badge over label on a bordered card. */
    public static View tile(Activity a, int glyph, String title, String subtitle, View.OnClickListener go) {
        LinearLayout tile = column(a);
        tile.setBackground(roundStroke(SURFACE, BORDER, 16, a));
        tile.setPadding(dp(a, S4), dp(a, S4), dp(a, S4), dp(a, S4));

        LinearLayout badge = column(a);
        badge.setGravity(Gravity.CENTER);
        badge.setBackground(round(SURFACE2, 12, a));
        badge.addView(icon(a, glyph, 22, PRIMARY));
        tile.addView(badge, new LinearLayout.LayoutParams(dp(a, 44), dp(a, 44)));

        TextView t = text(a, title, T_HEAD, TEXT, true);
        t.setPadding(0, dp(a, 12), 0, 0);
        t.setMaxLines(2);
        // The title is cut to two lines with an ellipsis; the subtitle below is also limited to
        // two lines, but without setting an ellipsis.
        t.setEllipsize(TextUtils.TruncateAt.END);
        tile.addView(t);

        // T_SMALL - 1f gives 11sp, a step below the scale's smallest size.
        TextView s = text(a, subtitle, T_SMALL - 1f, MUTED, false);
        s.setPadding(0, dp(a, 2), 0, 0);
        s.setMaxLines(2);
        tile.addView(s);

        tile.setOnClickListener(go);
        return tile;
    }

    /** Small section label. */
    public static TextView section(Context c, String s) {
        TextView t = text(c, s, T_SMALL, MUTED, true);
        t.setLetterSpacing(0.04f);
        t.setPadding(dp(c, S1), dp(c, S5), dp(c, S1), dp(c, S2));
        return t;
    }

    /** Tinted icon glyph sized in dp (see IconView). */
    public static IconView icon(Context c, int glyph, int sizeDp, int tint) {
        IconView v = new IconView(c, glyph, tint);
        // These params apply only when the caller adds the view without its own, unlike in hero().
        v.setLayoutParams(new LinearLayout.LayoutParams(dp(c, sizeDp), dp(c, sizeDp)));
        return v;
    }

    public static TextView pill(Context c, String s, int style) {
        // Text color: ON_ACCENT for primary, DANGER for danger, TEXT for anything else.
        TextView t = text(c, s, T_BODY, style == STYLE_PRIMARY ? ON_ACCENT
                : style == STYLE_DANGER ? DANGER : TEXT, true);
        t.setGravity(Gravity.CENTER);
        t.setPadding(dp(c, 8), dp(c, 12), dp(c, 8), dp(c, 12));
        // Primary pills are filled with the accent color; danger pills get a DANGER border on the
        // surface color, and all others a BORDER one.
        t.setBackground(style == STYLE_PRIMARY
                ? round(PRIMARY, 12, c)
                : roundStroke(SURFACE, style == STYLE_DANGER ? DANGER : BORDER, 12, c));
        return t;
    }

    // ── formatting
    public static String count(int n, String one, String two, String few, String many) {
        // Trace: 0 gives the prefix plus few, 1 gives one, 2 gives two, 3 to 10 give num(n) plus
        // few, and 11 or more give num(n) plus many. For example, docs(5) is the digit ٥ followed
        // by the few form. Negative n also falls into the few branch.
        return n == 0 ? "مفيش " + few : n == 1 ? one : n == 2 ? two
                : n <= 10 ? num(n) + " " + few : num(n) + " " + many;
    }

    public static String docs(int n) {
        return count(n, "مستند واحد", "مستندين", "مستندات", "مستند");
    }

    public static String pages(int n) {
        return count(n, "صفحة واحدة", "صفحتين", "صفحات", "صفحة");
    }

    /** Western digits → Arabic-Indic. */
    public static String num(Object o) {
        String s = String.valueOf(o);
        StringBuilder out = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            // Each ASCII digit is shifted to U+0660 + digit, e.g. '7' becomes U+0667; every other
            // character, such as a minus sign, is copied unchanged.
            out.append((char) (ch >= '0' && ch <= '9' ? 0x0660 + (ch - '0') : ch));
        }
        return out.toString();
    }

    /** LTR-isolate text that must read left-to-right inside RTL UI
     *  so bidi never reorders digits/words. */
    public static String ltr(String s) { return "\u2066" + s + "\u2069"; }

    public static void toast(Context c, String s) {
        // The toast is shown with the short duration.
        Toast.makeText(c, s, Toast.LENGTH_SHORT).show();
    }

    public static View spacer(Context c, int dpH) {
        View v = new View(c);
        // The view is 1px wide and dpH dp tall, which adds a fixed vertical gap inside a column.
        v.setLayoutParams(new LinearLayout.LayoutParams(1, dp(c, dpH)));
        return v;
    }
}

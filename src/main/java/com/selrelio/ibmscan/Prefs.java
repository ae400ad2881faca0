/*
 * Static getters and setters over one private SharedPreferences file. Each getter reads a key with
 * a default, and each setter writes with apply(), so the new value is visible in memory at once
 * and saved to disk asynchronously. Defaults are: high quality, auto crop and batch trim on; start
 * with camera and document backup off; export size and quality 0.
 */
package com.selrelio.ibmscan;

import android.content.Context;
import android.content.SharedPreferences;

/** Scanner settings (SharedPreferences). High quality is ON by default. */
public final class Prefs {

    private static final String PREFS = "ibmscan_scan";
    private static final String HIGH = "high_quality";
    private static final String CROP = "auto_crop";
    private static final String CAM = "start_camera";
    private static final String BATCH = "batch_trim";
    private static final String DOCS_BACKUP = "docs_backup";

    private static SharedPreferences sp(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** جودة قصوى: ON by default. */
    public static boolean highQuality(Context c) {
        return sp(c).getBoolean(HIGH, true);
    }

    public static void setHighQuality(Context c, boolean v) {
        sp(c).edit().putBoolean(HIGH, v).apply();
    }

    public static boolean autoCrop(Context c) {
        return sp(c).getBoolean(CROP, true);
    }

    public static void setAutoCrop(Context c, boolean v) {
        sp(c).edit().putBoolean(CROP, v).apply();
    }

    public static boolean startWithCamera(Context c) {
        return sp(c).getBoolean(CAM, false);
    }

    public static void setStartWithCamera(Context c, boolean v) {
        sp(c).edit().putBoolean(CAM, v).apply();
    }

    // Filter amount per key: stored clamped to 0..100, default 100.
    public static int filterAmount(Context c, int key) {
        // The key is built per filter, so key 3 reads fa_3; a key never set reads as 100.
        return sp(c).getInt("fa_" + key, 100);
    }

    public static void setFilterAmount(Context c, int key, int v) {
        // For example, 150 is saved as 100 and -5 as 0.
        sp(c).edit().putInt("fa_" + key, Math.max(0, Math.min(100, v))).apply();
    }

    /** الاقتصاص التلقائي عند المعالجة الدفعية (الافتراضي: مُفعّل). */
    public static boolean batchTrim(Context c) {
        return sp(c).getBoolean(BATCH, true);
    }

    public static void setBatchTrim(Context c, boolean v) {
        sp(c).edit().putBoolean(BATCH, v).apply();
    }

    // ---- إعدادات التصدير: الحجم + الجودة ----
    public static int exportSize(Context c) {
        // Unset export size and quality read as 0; their setters store whatever value they are
        // given, with no range check.
        return sp(c).getInt("exp_size", 0);
    }

    public static void setExportSize(Context c, int v) {
        sp(c).edit().putInt("exp_size", v).apply();
    }

    public static int exportQuality(Context c) {
        return sp(c).getInt("exp_q", 0);
    }

    public static void setExportQuality(Context c, int v) {
        sp(c).edit().putInt("exp_q", v).apply();
    }

    /** كلمة مرور PDF الافتراضية (فارغة = بلا). */
    public static String pdfPassword(Context c) {
        return sp(c).getString("pdf_pw", "");
    }

    public static void setPdfPassword(Context c, String v) {
        // Null is stored as an empty string, so after this setter the getter does not return null.
        sp(c).edit().putString("pdf_pw", v == null ? "" : v).apply();
    }

    /** النسخ الاحتياطي للمستندات (الافتراضي: مُعطّل). */
    public static boolean docsBackup(Context c) {
        return sp(c).getBoolean(DOCS_BACKUP, false);
    }

    public static void setDocsBackup(Context c, boolean v) {
        sp(c).edit().putBoolean(DOCS_BACKUP, v).apply();
    }

}

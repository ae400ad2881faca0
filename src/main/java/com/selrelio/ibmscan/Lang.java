/*
 * Keeps one app-wide language choice in a static field, saves it in a private SharedPreferences
 * file, and turns string keys into Arabic or English text from a fixed table in the code. load
 * copies the saved value into the field, set updates both the field and the preferences, and t
 * looks a key up in the table. Until load or set runs, the field holds AR, so every lookup returns
 * Arabic text. Each table row holds the key, then the Arabic text, then the English text.
 */
package com.selrelio.ibmscan;

import android.content.Context;

/**
 * توطين بسيط عربى / إنجليزي — يحفظ الاختيار فى SharedPreferences
 * ويُرجِع نص المفتاح حسب اللغة الحالية.
 */
public final class Lang {
    /**
     * The private constructor blocks instances, since all state and behaviour are static.
     */
    private Lang() {}

    /**
     * Only EN selects the English column; AR and any other integer fall back to the Arabic column
     * in both t overloads.
     */
    public static final int AR = 0;
    public static final int EN = 1;

    /**
     * The preferences file name and the key inside it must stay unchanged, or a previously saved
     * choice is no longer found and load falls back to AR.
     */
    private static final String PREFS = "ibmscan_lang";
    private static final String KEY = "lang";

    /**
     * Shared by every caller in the process; it changes only through load or set, and it is read
     * by the one-argument t.
     */
    private static int lang = AR;

    /** حمّل اللغة المحفوظة. */
    public static void load(Context c) {
        // If nothing has been saved under KEY yet, the default AR is used, so a first launch shows
        // Arabic.
        lang = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt(KEY, AR);
    }

    /** غيّر اللغة واحفظها. */
    public static void set(Context c, int l) {
        // The field changes before the write is queued, so t calls made right after set already
        // use the new language.
        lang = l;
        // apply() writes to disk in the background, so set returns without waiting for the write.
        // The value is stored unchecked; for example, 5 is saved and later read back as Arabic.
        c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putInt(KEY, l).apply();
    }

    /**
     * Returns the in-memory value, which may still be AR if load has not been called yet.
     */
    public static int get() { return lang; }

    /** مصدر النصوص: مفتاح → { العربية، الإنجليزية }. أضف مفاتيح جديدة هنا مع ترجمتها. */
    private static final String[][] T = {
        // tabs
        {"tab.home", "المستندات", "Home"},
        {"tab.camera", "الكاميرا", "Camera"},
        {"tab.tools", "الأدوات", "Tools"},
        {"tab.me", "الإعدادات", "Me"},
        // section labels
        {"sec.convert", "تحويل الصيغ", "Format conversion"},
        {"sec.process", "معالجة الملفات", "Process Files"},
        {"sec.scan", "المسح", "Scan"},
        {"sec.others", "أخرى", "Others"},
        // tool names (رئيسية)
        {"tool.pdf_to_word", "PDF إلى Word", "PDF to Word"},
        {"tool.pdf_to_excel", "PDF إلى Excel", "PDF to Excel"},
        {"tool.pdf_to_ppt", "PDF إلى PPT", "PDF to PPT"},
        {"tool.pdf_to_images", "تصدير PDF إلى صور", "PDF Export to Images"},
        {"tool.pdf_long_image", "تصدير PDF إلى صورة طويلة", "PDF Export to Long Picture"},
        {"tool.import_files", "استيراد ملفات", "Import Files"},
        {"tool.pdf_signature", "توقيع PDF", "PDF Signature"},
        {"tool.pdf_watermark", "إضافة علامة مائية PDF", "PDF Add Watermark"},
        {"tool.pdf_merge", "دمج PDF", "PDF Merge"},
        {"tool.pdf_compress", "ضغط PDF", "PDF Compress"},
        {"tool.pdf_extract", "استخراج PDF", "File extracting"},
        {"tool.pdf_adjust", "تعديل صفحة PDF", "File page adjustment"},
        {"tool.pdf_password", "تشفير PDF", "PDF Password"},
        {"tool.id_card", "مسح بطاقة الهوية", "Scan ID Card"},
        {"tool.image_to_text", "صورة إلى نص", "Image to Text"},
        {"tool.id_photo", "صورة الهوية", "ID Photo"},
        {"tool.to_excel", "إلى Excel", "To Excel"},
        {"tool.question_book", "دفتر الأسئلة", "Question book"},
        {"tool.book", "كتاب", "Book"},
        {"tool.ppt", "PPT", "PPT"},
        {"tool.import_picture", "استيراد صورة", "Import Picture"},
        {"tool.qr", "رمز QR", "QR Code"},
        {"tool.camera", "الكاميرا", "Camera"},
        {"tool.crop_image", "قص صورة", "Crop image"},
        {"tool.not_built", "لسه مش موجود فى النسخة دى", "Not in this build yet"},
        // home (المستندات)
        {"docs.all", "كل المستندات", "All docs"},
        {"docs.new_folder", "مجلد جديد", "New folder"},
        {"docs.sort", "ترتيب", "Sort"},
        {"docs.grid", "شبكة", "Grid"},
        {"docs.list", "قائمة", "List"},
        {"docs.export", "تنزيل", "Download"},
        {"docs.promo_collage", "التلصيق", "Collage"},
        {"docs.promo_collage_sub", "أكتر من صورة فى صفحة واحدة. جرّبها", "Multiple pictures on one page. Have a try"},
        // me (الاعدادات الرئيسية)
        {"me.account", "حسابي", "Account"},
        {"me.sync", "المزامنة", "Sync"},
        {"me.scan", "مسح ضوئي", "Scan"},
        {"me.doc_manage", "إدارة المستندات", "Doc Management"},
        {"me.more_settings", "المزيد من الإعدادات", "More settings"},
        {"me.recommend", "رشّح التطبيق", "Recommend"},
        {"me.help", "مساعدة", "Help"},
        {"me.feedback", "رأيك", "Feedback"},
        // شاشة المزيد من الإعدادات
        {"more.title", "المزيد من الإعدادات", "More settings"},
        {"more.doc_export", "تصدير المستند", "Doc Export"},
        {"more.security", "الأمان والنسخ الاحتياطي", "Security & Backup"},
        {"more.free_memory", "أفرغ الذاكرة", "Free Up Memory"},
        {"more.image_to_text", "صورة إلى نص", "Image to Text"},
        {"more.notifications", "إعدادات الإشعارات", "Notification settings"},
        // شاشة إعدادات المسح
        {"scan.title", "مسح ضوئي", "Scan"},
        {"scan.high_quality", "مسح ضوئي بجودة عالية", "High-quality Scan"},
        {"scan.high_quality_sub", "الصفحات تتحفظ بجودة أعلى وحجم أكبر", "Pages are saved at a higher quality and a bigger size"},
        {"scan.auto_crop", "مساواة الصورة تلقائياً", "Auto Crop Image"},
        {"scan.auto_crop_sub", "التطبيق بيقص الحواف لوحده بعد كل صورة", "Auto-crop images after each shot"},
        {"scan.trim_range", "اضبط نطاق القص أثناء المسح بدفعات", "Adjust the trimming range during batch scanning"},
        {"scan.trim_range_sub", "عدّل الصورة بعد كل صورة فى المسح المتعدد", "Adjust the picture after each shot"},
        {"scan.enhance", "وضع التعزيز", "Enhance Mode"},
        {"scan.start_with_camera", "ابدأ بالكاميرا", "Start with Camera"},
        {"scan.start_with_camera_sub", "التطبيق يفتح على الكاميرا", "The app opens on the camera"},
        {"scan.system_camera", "استخدام كاميرا النظام", "Use System Camera"},
        {"scan.system_camera_sub", "مسح صورة واحدة بس لما تكون شغالة", "Only single-mode scanning works when it is on"},
        {"scan.import_gallery", "استيراد من معرض صور الهاتف", "Import from Phone Gallery"},
        {"scan.import_gallery_sub", "الإعدادات بتتطبق لما تستخدم المسح الفردى", "Applied when you use single-mode scanning"},
        {"scan.auto_save", "حفظ تلقائي إلى الألبوم", "Auto Save to Album"},
        {"scan.auto_save_sub", "الصفحات بتتحفظ فى الاستوديو لوحدها", "Save the scans to the gallery automatically"},
        {"scan.double_focus", "التركيز المزدوج", "Double-focus"},
        {"scan.double_focus_sub", "بيركّز تانى قبل كل تصوير، وممكن يبطّأ التصوير", "Refocuses before every shot, which may slow it down"},
        {"ok", "تمام", "OK"},
        {"cancel", "إلغاء", "Cancel"},
        {"back", "رجوع", "Back"},
        {"on", "مفتوح", "On"},
        {"off", "مقفول", "Off"},
        // شاشة الاعدادات - اللغة
        {"language", "اللغة", "Language"},
        {"language_sub", "عربي / English", "Arabic / English"},
    };

    /** أرجع النص حسب اللغة الحالية. إن غاب المفتاح أرجعه كما هو. */
    public static String t(String key) {
        // Scans rows in order and returns on the first match, so a duplicated key always resolves
        // to its earlier row. For example, t("ok") returns "OK" when lang is EN and the Arabic
        // text otherwise. Each lookup is linear in the table size.
        for (String[] row : T) if (row[0].equals(key)) return row[lang == EN ? 2 : 1];
        // A key with no row is returned unchanged, so a missing translation shows the raw key,
        // such as "tool.unknown". A null key matches no row and comes back as null.
        return key;
    }

    /** أرجع النص حسب لغة معيّنة (1=EN) بغض النظر عن اللغة الحالية. */
    public static String t(String key, int language) {
        // Same scan as the one-argument form, but the column comes from the argument and not from
        // the shared field, so the current choice is neither read nor changed.
        for (String[] row : T) if (row[0].equals(key)) return row[language == EN ? 2 : 1];
        // Falls back to the key itself, exactly like the one-argument form.
        return key;
    }
}

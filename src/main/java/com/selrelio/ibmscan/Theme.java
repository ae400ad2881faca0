/*
 * Stores one boolean in private SharedPreferences and reads it back, returning true when it was
 * never set.
 */
package com.selrelio.ibmscan;

import android.content.Context;

/** Light/dark theme flag, persisted. Default is dark. */
public final class Theme {
    private static final String PREFS = "ibmscan_theme";
    private static final String KEY = "dark";

    public static boolean dark(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY, true);
    }

    public static void setDark(Context c, boolean dark) {
        // apply writes to disk in the background, but dark sees the new value immediately.
        c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY, dark).apply();
    }
}

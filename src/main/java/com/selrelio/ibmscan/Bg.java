/*
 * Runs work on a background thread, then done on the UI thread unless the activity is finishing
 * by then. A failure in work is printed and done still runs, so the screen can show its state.
 */
package com.selrelio.ibmscan;

import android.app.Activity;

public final class Bg {
    public static void run(final Activity a, final Runnable work, final Runnable done) {
        new Thread(new Runnable() {
            @Override public void run() {
                try { work.run(); } catch (Throwable t) { t.printStackTrace(); }
                if (done == null) return;
                a.runOnUiThread(new Runnable() {
                    @Override public void run() { if (!a.isFinishing()) done.run(); }
                });
            }
        }).start();
    }
}

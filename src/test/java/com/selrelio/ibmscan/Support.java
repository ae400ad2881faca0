/*
 * Helpers shared by the Robolectric tests: building activities, drawing a synthetic photographed
 * page and saving documents made from it, driving the main looper while background threads finish,
 * searching the view tree by text or type, tapping, pressing dialog buttons and running the
 * external qpdf tool. View searches run depth-first from the given root. tap, press and await all
 * idle the main looper, so posted work runs before the caller checks results. Files are written
 * under the application's files or cache directories reached through ctx().
 */
package com.selrelio.ibmscan;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Shared test helpers: a photographed page, waiting for background work, finding views. */
final class Support {
    /** Corners of the page in {@link #photo}: TL, TR, BR, BL. */
    static final float[][] PAGE = {{110, 90}, {500, 120}, {480, 700}, {90, 680}};

    /**
     * The Robolectric application context, through which every helper resolves resources and
     * directories.
     */
    static Context ctx() { return RuntimeEnvironment.getApplication(); }

    static <T extends Activity> T start(Class<T> c, Intent i) {
        // setup() takes the activity through create, start and resume, so its views exist when the
        // caller gets it.
        return Robolectric.buildActivity(c, i).setup().get();
    }

    /** A 600x800 photo of a white page with dark text lying on a dark table. */
    static File photo(String name, String... lines) {
        Bitmap b = Bitmap.createBitmap(600, 800, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        // A dark grey table is filled first, and the white page quad from PAGE is drawn over it,
        // which gives edge detection a sharp contrast.
        c.drawColor(0xFF3A3A3A);
        Path p = new Path();
        p.moveTo(PAGE[0][0], PAGE[0][1]);
        // Lines run to corners 1 to 3, and close() returns to corner 0, tracing TL, TR, BR and BL
        // in order.
        for (int i = 1; i < 4; i++) p.lineTo(PAGE[i][0], PAGE[i][1]);
        p.close();
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        c.drawPath(p, paint);
        paint.setColor(Color.BLACK);
        paint.setTextSize(34);
        // Each line starts at x=150 with its baseline at 250 plus 60 per line, so the third line
        // sits at 370, inside the page quad.
        for (int i = 0; i < lines.length; i++) c.drawText(lines[i], 150, 250 + 60 * i, paint);
        File dir = new File(ctx().getFilesDir(), "pics");
        dir.mkdirs();
        // The same name overwrites an earlier file; doc() reuses p.jpg for every page, which works
        // because each photo is decoded and copied right away.
        File f = new File(dir, name);
        Bitmaps.saveJpeg(b, f.getPath(), 95);
        return f;
    }

    /** A saved document with the given number of photographed pages. */
    static Store.Doc doc(String name, int pages) {
        // Creating the record first gives the id that newPageFile and newThumbFile name their
        // files under.
        Store.Doc d = Store.create(ctx(), name);
        for (int i = 0; i < pages; i++) {
            Store.Pg p = new Store.Pg();
            p.f = Store.newPageFile(ctx(), d.id).getPath();
            // Each page is a fresh photo whose text is the document name and its 1-based page
            // number, decoded in full and saved at quality 90 as the page file.
            Bitmaps.saveJpeg(Bitmaps.decodeFull(photo("p.jpg", name + " " + (i + 1)).getPath()), p.f, 90);
            p.t = Store.newThumbFile(ctx(), d.id).getPath();
            // The thumbnail is decoded from the page file with 420 passed to decode, then saved at
            // quality 82.
            Bitmaps.saveJpeg(Bitmaps.decode(p.f, 420), p.t, 82);
            d.pages.add(p);
        }
        // Saved once, after every page is attached, so the stored document lists all of them.
        Store.save(ctx(), d);
        return d;
    }

    /** Runs the main looper until the condition holds, letting background threads work. */
    static void await(BooleanSupplier done) {
        // Background work gets 60 seconds; after that the assertion fails the test with the
        // message timed out.
        long end = System.currentTimeMillis() + 60_000;
        while (true) {
            // Idling before the check means a condition already met by pending main-thread work
            // returns without sleeping, so await(() -> true) amounts to a single idle.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Short sleeps let worker threads move on between idles; an interrupt is rethrown
            // unchecked.
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }

    static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        // Depth-first texts of v and all its descendants that are TextViews, which includes
        // buttons and edit fields since they extend TextView.
        if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(texts(((ViewGroup) v).getChildAt(i)));
        return out;
    }

    static TextView find(View v, String text) {
        // Returns the first exact match in depth-first order, or null, so a repeated label later
        // in the tree is never reached.
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return (TextView) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView t = find(((ViewGroup) v).getChildAt(i), text);
                if (t != null) return t;
            }
        return null;
    }

    /** Taps the view showing this text, as a person would: the nearest clickable view takes it. */
    static void tap(View root, String text) {
        View v = find(root, text);
        // After the check, climbs from the label to the nearest ancestor with a click listener, so
        // labels inside clickable rows behave like a user's tap.
        assertTrue("no view shows " + text, v != null);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
        // Idles once so that work the click posted runs before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static <V extends View> List<V> all(View v, Class<V> type) {
        List<V> out = new ArrayList<>();
        // Matches by isInstance, so subclasses of the requested type are collected too, in
        // depth-first order with v first.
        if (type.isInstance(v)) out.add(type.cast(v));
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(all(((ViewGroup) v).getChildAt(i), type));
        return out;
    }

    /**
     * The latest AlertDialog that Robolectric recorded, or null if none has been shown.
     */
    static AlertDialog dialog() { return ShadowAlertDialog.getLatestAlertDialog(); }

    /** Presses a dialog button once the dialog has settled, then lets its action run. */
    static void press(AlertDialog d, int which) {
        // Idling first lets the dialog finish showing so its buttons exist; idling afterwards runs
        // whatever the click posted.
        await(() -> true);
        d.getButton(which).performClick();
        await(() -> true);
    }

    /** What qpdf prints, or "failed: …" when it exits with an error. */
    static String qpdf(String... args) throws Exception {
        String[] cmd = new String[args.length + 1];
        cmd[0] = "qpdf";
        System.arraycopy(args, 0, cmd, 1, args.length);
        // stderr is merged into stdout so error text appears in the result; the output is read to
        // end of stream before waitFor.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes()).trim();
        // Exit code 0 returns the trimmed output; any other exit code prefixes it with failed:.
        return p.waitFor() == 0 ? out : "failed: " + out;
    }

    static String s(int res) { return ctx().getString(res); }
}

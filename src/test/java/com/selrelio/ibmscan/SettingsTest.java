/*
 * Drives the settings screens through their views the way a user would, using the Support helpers
 * to find rows by their resource text and tap the nearest clickable ancestor. One test flips the
 * high-quality scan switch, then runs a backup whose zip target comes back through a faked
 * document-creation result. Another works the Me tab for dark mode, about, help and language. A
 * third fills the cache with a page picture that must be kept and a 3 MB junk file before freeing
 * memory. The last fakes storage stats, checks each self-test verdict, then picks an export
 * folder.
 */
package com.selrelio.ibmscan;

import static com.selrelio.ibmscan.Support.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** Scan settings and backup, the Me tab, free memory and the self-test. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Runs after every test: the language test switches the app to English, so resetting to Arabic
     * keeps later tests from inheriting that choice.
     */
    @After public void arabicAgain() { Lang.set(ctx(), Lang.AR); }

    /**
     * Message of the most recently shown alert dialog, so it is only meaningful after a tap has
     * opened one.
     */
    private static String message() { return shadowOf(dialog()).getMessage().toString(); }

    /** The pass/fail word on the self-test row with this title. */
    private static String verdict(View root, int title) {
        // Climbs from the title TextView to its row and reads the row's third child, so the
        // verdict must stay at child index 2 of that row; if no view shows the title, find returns
        // null and this line throws.
        return ((TextView) ((ViewGroup) find(root, s(title)).getParent()).getChildAt(2)).getText().toString();
    }

    @Test public void settingsSwitchIsSavedAndBackupZipsEveryDocumentWherePicked() throws Exception {
        // Two saved documents exist before the screen opens, so the backup has more than one
        // document to put in the zip.
        Store.Doc one = doc("One", 1), two = doc("Two", 2);
        ScanSettingsActivity a = start(ScanSettingsActivity.class, null);
        View root = a.findViewById(android.R.id.content);
        // Reads the current value first so the check below holds for either default; the switch is
        // taken as child 1 of the label's grandparent, so the test depends on that layout.
        boolean hq = Prefs.highQuality(a);
        ((Switch) ((ViewGroup) find(root, s(R.string.scan_hq)).getParent().getParent()).getChildAt(1)).performClick();
        assertEquals(!hq, Prefs.highQuality(a));

        tap(root, s(R.string.backup_now));
        // await idles the main looper again and again until the picker request is recorded, so the
        // request may be posted during or after the tap.
        await(() -> shadowOf(a).peekNextStartedActivityForResult() != null);
        IntentForResult save = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, save.intent.getAction());
        File picked = new File(ctx().getCacheDir(), "picked.zip");
        // Answers the picker with a file URI in the cache directory, so the backup lands in a real
        // file that the test can open as a zip.
        shadowOf(a).receiveResult(save.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        Set<String> names = new HashSet<>();
        try (ZipInputStream z = new ZipInputStream(new java.io.FileInputStream(picked))) {
            // Collects every entry name; each document must appear as docs/<id>/doc.json, keyed by
            // the id that Store gave it.
            for (ZipEntry e; (e = z.getNextEntry()) != null; ) names.add(e.getName());
        }
        assertTrue(names.contains("docs/" + one.id + "/doc.json"));
        assertTrue(names.contains("docs/" + two.id + "/doc.json"));
        // Only the latest toast is checked, so this must come after the backup has finished.
        assertEquals(s(R.string.saved_to_folder), ShadowToast.getTextOfLatestToast());
    }

    @Test public void meTabFlipsDarkModeAndLanguageAndShowsAboutAndHelp() {
        MainActivity a = start(MainActivity.class, null);
        // Index 3 is the tab this test uses as the Me tab; its rows are then searched from the
        // content root.
        a.show(3);
        View root = a.findViewById(android.R.id.content);
        // Captured before the tap so the expected state is its opposite, whichever theme the run
        // starts in.
        boolean dark = Theme.dark(a);
        tap(root, s(R.string.dark_mode));
        assertEquals(!dark, Theme.dark(a));
        // dark is the state before the tap: if it was true the theme is now light and the row must
        // show the off label, otherwise the on label.
        assertNotNull(find(root, s(dark ? R.string.off : R.string.on)));

        tap(root, s(R.string.row_about));
        // The about text is built by the activity's own aboutBody, so it is compared with that
        // rather than with a fixed string.
        assertEquals(a.aboutBody(), message());
        tap(root, s(R.string.me_help));
        assertEquals(s(R.string.help_body), message());

        // The language row's label comes from the Lang table, not from a resource; starting from
        // Arabic, one tap is expected to switch to English.
        tap(root, Lang.t("language"));
        assertEquals(Lang.EN, Lang.get());
        // Reloading from storage must still give English, which shows the choice was persisted
        // rather than only held in memory.
        Lang.load(ctx());
        assertEquals(Lang.EN, Lang.get());
        MainActivity again = start(MainActivity.class, null);
        // A fresh MainActivity must show the English label Me, so newly started screens use the
        // saved language.
        assertNotNull(find(again.findViewById(android.R.id.content), "Me"));
    }

    @Test public void freeMemoryKeepsLivePagePicturesAndClearsTheRest() throws Exception {
        // in/ holds a page picture that must survive; old/junk.bin sits in a directory that must
        // disappear entirely.
        File in = new File(ctx().getCacheDir(), "in"), junk = new File(ctx().getCacheDir(), "old/junk.bin");
        in.mkdirs();
        junk.getParentFile().mkdirs();
        File live = new File(in, "page.jpg");
        try (FileOutputStream o = new FileOutputStream(live)) { o.write(new byte[4096]); }
        // 3 * 1024 * 1024 = 3,145,728 bytes, which the app reports as 3 in the toast below;
        // changing this size changes the expected text.
        try (FileOutputStream o = new FileOutputStream(junk)) { o.write(new byte[3 * 1024 * 1024]); }
        MoreActivity a = start(MoreActivity.class, null);
        tap(a.findViewById(android.R.id.content), s(R.string.more_free_memory));
        assertTrue(live.exists());
        // The whole old directory must be gone, not just the file inside it.
        assertFalse(junk.getParentFile().exists());
        // The expected text is built the same way the app formats numbers, with Ui.num(3) followed
        // by the unit suffix.
        assertEquals(a.getString(R.string.more_freed, Ui.num(3) + " م.ب"), ShadowToast.getTextOfLatestToast());
    }

    @Test public void selfTestPassesItsChecksAndPicksTheMissingExportFolder() {
        // Fakes StatFs for the files directory with 100,000 total blocks and 60,000 free and
        // available ones, so the storage check has room to report.
        ShadowStatFs.registerStats(ctx().getFilesDir(), 100_000, 60_000, 60_000);
        SelfTestActivity a = start(SelfTestActivity.class, null);
        View root = a.findViewById(android.R.id.content);
        // Waits for the edges row to appear before any verdict is read.
        await(() -> find(root, s(R.string.check_edges)) != null);
        // Each listed check must read pass; the check's own title is the assertion message, so a
        // failure names the row.
        for (int c : new int[] {R.string.check_storage, R.string.check_ocr, R.string.check_pdf,
                R.string.check_filters, R.string.check_edges})
            assertEquals(s(c), s(R.string.pass), verdict(root, c));
        // No export folder has been chosen in this fresh test, so the folder check must fail and
        // offer the pick button.
        assertEquals(s(R.string.fail), verdict(root, R.string.check_folder));

        tap(root, s(R.string.check_pick_folder));
        IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.intent.getAction());
        // Answers the tree picker with a storage-documents tree URI ending in Download, which
        // ExportFolder.name must then report.
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(
                Uri.parse("content://com.android.externalstorage.documents/tree/primary%3ADownload")));
        assertEquals("Download", ExportFolder.name(a));
        // Once a folder is stored, the pick button must be removed and the folder row must change
        // to pass.
        await(() -> find(root, s(R.string.check_pick_folder)) == null);
        assertEquals(s(R.string.pass), verdict(root, R.string.check_folder));
    }
}

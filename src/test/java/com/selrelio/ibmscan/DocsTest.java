/*
 * Robolectric tests that drive the document list, the document screen and PDF export through the
 * same methods the screens call, then check the results on disk through Store and in the exports
 * folder. Tests build documents with the shared helpers, start an activity, and answer the alert
 * dialogs it opens by typing into their EditText and pressing a button. Where saving or exporting
 * runs in the background, await polls until a dialog title or finishing state shows that the work
 * is done. PDFs are checked with qpdf page counts and syntax checks. Share, the LAN link and
 * save-to-folder are checked by reading back the bytes they deliver.
 */
package com.selrelio.ibmscan;

import static com.selrelio.ibmscan.Support.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.io.File;
import java.io.InputStream;
import java.net.Socket;
import java.nio.file.Files;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The document list, document screen and export, as the app opens them. */
@RunWith(RobolectricTestRunner.class)
public class DocsTest {

    /**
     * Takes the first EditText under v, so each dialog and the list screen must put their text
     * field before any other one.
     */
    private static EditText edit(View v) { return all(v, EditText.class).get(0); }

    /** Types into the dialog's field and presses its positive button. */
    private static void answer(AlertDialog d, String text) {
        edit(shadowOf(d).getView()).setText(text);
        press(d, DialogInterface.BUTTON_POSITIVE);
    }

    /**
     * Builds a one-page document, then overwrites its created time and category and saves it
     * again. The list then sorts and filters on values the test controls rather than on the moment
     * the helper ran.
     */
    private static Store.Doc aged(String name, long created, int cat) {
        Store.Doc d = doc(name, 1);
        d.created = created;
        d.cat = cat;
        Store.save(ctx(), d);
        return d;
    }

    /**
     * Created times are Invoice March 1000, invoice april 2000 and Bank letter 3000. The order
     * asserted first is newest first: 3000, 2000, 1000.
     */
    @Test public void listSearchesSortsAndFiltersByCategory() {
        aged("Invoice March", 1000, 4);
        aged("Bank letter", 3000, 2);
        aged("invoice april", 2000, 4);
        DocsActivity a = start(DocsActivity.class, null);
        View root = a.getWindow().getDecorView();
        List<String> t = texts(root);
        assertTrue(t.indexOf("Bank letter") < t.indexOf("invoice april"));
        assertTrue(t.indexOf("invoice april") < t.indexOf("Invoice March"));

        // The sort button is found by a label that names the order in force. Tapping it while it
        // reads newest gives oldest first, so Invoice March (1000) now comes before Bank letter
        // (3000).
        tap(root, s(R.string.sort_label) + ": " + s(R.string.sort_newest));
        t = texts(root);
        assertTrue(t.indexOf("Invoice March") < t.indexOf("Bank letter"));
        // The label now reads oldest, and a second tap brings back newest first.
        tap(root, s(R.string.sort_label) + ": " + s(R.string.sort_oldest));
        t = texts(root);
        assertTrue(t.indexOf("Bank letter") < t.indexOf("invoice april"));
        assertTrue(t.indexOf("invoice april") < t.indexOf("Invoice March"));

        // Upper-case INVOICE matches both invoice titles, so the search ignores case. The await
        // whose condition holds at once is only a settling step before the texts are read.
        edit(root).setText("INVOICE");
        await(() -> true);
        t = texts(root);
        assertFalse(t.contains("Bank letter"));
        assertTrue(t.contains("Invoice March") && t.contains("invoice april"));

        // The search is cleared so that only the category filter applies. Bank letter was saved
        // with category 2 and both invoices with 4, and the note chip keeps Bank letter alone.
        edit(root).setText("");
        tap(root, s(R.string.cat_note));
        t = texts(root);
        assertEquals(List.of(true, false), List.of(t.contains("Bank letter"), t.contains("Invoice March")));
    }

    @Test public void renameIgnoresAnEmptyNameThenRenamesDeletesAndTags() {
        Store.Doc d = doc("Draft", 1);
        MainActivity main = start(MainActivity.class, null);
        // Each check reloads through Store.load, so it tests what reached disk and not the
        // in-memory d.
        main.renameDoc(d);
        // A name of spaces only is ignored. The next answer is stored trimmed, as Contract.
        answer(dialog(), "   ");
        assertEquals("Draft", Store.load(ctx(), d.id).name);
        main.renameDoc(d);
        answer(dialog(), " Contract ");
        assertEquals("Contract", Store.load(ctx(), d.id).name);
        assertTrue(texts(main.getWindow().getDecorView()).contains("Contract"));

        DocsActivity docs = start(DocsActivity.class, null);
        // Given a fresh load, because d still holds the old name.
        docs.editTags(Store.load(ctx(), d.id));
        answer(dialog(), "work");
        assertEquals(List.of("work"), Store.load(ctx(), d.id).tags);

        main.deleteDoc(Store.load(ctx(), d.id));
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertNull(Store.load(ctx(), d.id));
        // The document's doc.json under Store.root must be gone too, not just hidden from load.
        assertFalse(new File(Store.root(ctx()), d.id + "/doc.json").exists());
    }

    /**
     * Alpha has 1 page and Beta 2, so their merge must give 1 + 2 = 3 pages. Gamma is never
     * selected and must be the only document left after the group delete.
     */
    @Test public void selectedDocumentsAreTaggedMergedAndDeletedTogether() throws Exception {
        Store.Doc a = doc("Alpha", 1), b = doc("Beta", 2);
        doc("Gamma", 1);
        DocsActivity docs = start(DocsActivity.class, null);
        View root = docs.getWindow().getDecorView();
        // In select mode, tapping a title marks it. The action labels carry the selected count
        // formatted by Ui.num, so the test builds the same string to find them.
        tap(root, s(R.string.select));
        tap(root, "Alpha");
        tap(root, "Beta");
        tap(root, s(R.string.tags_label) + " (" + Ui.num(2) + ")");
        answer(dialog(), "tax");
        assertEquals(List.of("tax"), Store.load(ctx(), a.id).tags);
        assertEquals(List.of("tax"), Store.load(ctx(), b.id).tags);

        tap(root, s(R.string.merge_pdf) + " (" + Ui.num(2) + ")");
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        await(() -> s(R.string.pdf_saved).equals(shadowOf(dialog()).getTitle().toString()));
        // The merged PDF is told apart from other exports by the word merged in its name.
        File merged = Exports.dir(ctx()).listFiles((f, n) -> n.contains("merged"))[0];
        assertEquals("3", qpdf("--show-npages", merged.getPath()));

        tap(root, s(R.string.delete) + " (" + Ui.num(2) + ")");
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, Store.list(ctx()).size());
        assertEquals("Gamma", Store.list(ctx()).get(0).name);
    }

    /** Exports through the options dialog and returns the result dialog and its file. */
    private static File export(DocActivity a, String password) {
        // Runs the export for the document. The dialog's text field takes the password, and an
        // empty answer means none.
        a.exportPdf(false);
        answer(dialog(), password);
        await(() -> s(R.string.pdf_saved).equals(String.valueOf(shadowOf(dialog()).getTitle())));
        File[] pdfs = Exports.dir(ctx()).listFiles((f, n) -> n.endsWith(".pdf"));
        // Exactly one PDF may be in the exports folder, so a test that exports twice must delete
        // the earlier file first.
        assertEquals(1, pdfs.length);
        return pdfs[0];
    }

    @Test public void pdfExportsWithAndWithoutPasswordAndIsSharedServedAndSaved() throws Exception {
        Store.Doc d = doc("Report", 2);
        DocActivity a = start(DocActivity.class, new Intent(ctx(), DocActivity.class).putExtra("docId", d.id));
        File plain = export(a, "");
        assertEquals("2", qpdf("--show-npages", plain.getPath()));
        assertTrue(qpdf("--check", plain.getPath()).contains("No syntax or stream encoding errors"));
        // The result dialog's items used here are share at 0, the LAN link at 2 and save to folder
        // at 3.
        AlertDialog result = dialog();

        // Share hands the file on through the app's own provider.
        shadowOf(result).clickOnItem(0);
        // Share starts a chooser whose inner intent carries the stream URI. Reading that URI
        // through the content resolver must give as many bytes as the file holds.
        Intent chooser = shadowOf(a).getNextStartedActivity();
        Uri uri = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        try (InputStream in = ctx().getContentResolver().openInputStream(uri)) {
            assertEquals(plain.length(), in.readAllBytes().length);
        }

        // The LAN link serves the file while its dialog stays open, copying included.
        a.exportPdf(false);
        // Cancelling the options dialog must write no PDF. The later export's one-file count would
        // fail if it did.
        press(dialog(), DialogInterface.BUTTON_NEGATIVE);
        Exports.resultDialog(a, plain);
        shadowOf(dialog()).clickOnItem(2);
        AlertDialog link = dialog();
        // The port is captured from the dotted-number address in the message so the test can
        // connect to it.
        Matcher m = Pattern.compile("http://[0-9.]+:(\\d+)/").matcher(shadowOf(link).getMessage());
        assertTrue(m.find());
        // The positive button copies the link but leaves the dialog showing. The connection is
        // made before dismiss, while the link dialog is still open.
        press(link, DialogInterface.BUTTON_POSITIVE);
        assertTrue(link.isShowing());
        assertTrue(((ClipboardManager) ctx().getSystemService(Context.CLIPBOARD_SERVICE))
                .getPrimaryClip().getItemAt(0).getText().toString().startsWith("http://"));
        // Connects over loopback on the captured port. readAllBytes returns only when the other
        // side closes, and the reply must start with status 200 and be longer than the file, since
        // the headers precede the body.
        try (Socket s = new Socket("127.0.0.1", Integer.parseInt(m.group(1)))) {
            s.getOutputStream().write("GET / HTTP/1.1\r\n\r\n".getBytes());
            byte[] got = s.getInputStream().readAllBytes();
            assertTrue(new String(got, 0, 15).startsWith("HTTP/1.1 200"));
            assertTrue(got.length > plain.length());
        }
        link.dismiss();

        // Save to folder with none chosen asks where, then writes the file there.
        Exports.resultDialog(a, plain);
        // With no folder chosen, item 3 asks with ACTION_CREATE_DOCUMENT. The test answers with a
        // file URI in the cache folder and then compares the bytes exactly.
        shadowOf(dialog()).clickOnItem(3);
        IntentForResult saveAs = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, saveAs.intent.getAction());
        File picked = new File(ctx().getCacheDir(), "picked.pdf");
        shadowOf(a).receiveResult(saveAs.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        assertArrayEquals(Files.readAllBytes(plain.toPath()), Files.readAllBytes(picked.toPath()));

        // Deleted so that the export helper's one-PDF check sees only the password-protected file.
        plain.delete();
        File locked = export(a, "s3cret");
        // Without the password qpdf cannot open the file, and the helper's output then starts with
        // failed. With the password, it reads two pages and a clean structure check.
        assertTrue(qpdf("--show-npages", locked.getPath()).startsWith("failed"));
        assertEquals("2", qpdf("--password=s3cret", "--show-npages", locked.getPath()));
        assertTrue(qpdf("--password=s3cret", "--check", locked.getPath()).contains("No syntax or stream encoding errors"));
    }

    /**
     * Page option items used: 0 turns the page, so r becomes 1 quarter turn. 1 moves the page left
     * and does nothing on the first page. 2 moves it right, swapping the first two. 4 deletes
     * after a confirmation.
     */
    @Test public void pagesAreRotatedMovedAndDeleted() {
        Store.Doc d = doc("Pages", 3);
        String first = d.pages.get(0).f, second = d.pages.get(1).f;
        DocActivity a = start(DocActivity.class, new Intent(ctx(), DocActivity.class).putExtra("docId", d.id));
        // Scrolling may hand the collage card, in the slot after the pages, to a page for reuse.
        GridView g = all(a.getWindow().getDecorView(), GridView.class).get(0);
        // Position 2 holds no data item. Its view, passed back as the recycled view for position
        // 0, must not be reused for that page.
        assertNull(g.getAdapter().getItem(2));
        View promo = g.getAdapter().getView(2, null, g);
        assertNotSame(promo, g.getAdapter().getView(0, promo, g));
        a.pageOptions(0);
        shadowOf(dialog()).clickOnItem(0);
        assertEquals(1, Store.load(ctx(), d.id).pages.get(0).r);
        a.pageOptions(0);
        shadowOf(dialog()).clickOnItem(1);   // first page cannot move left
        a.pageOptions(0);
        shadowOf(dialog()).clickOnItem(2);
        assertEquals(List.of(second, first), List.of(Store.load(ctx(), d.id).pages.get(0).f,
                Store.load(ctx(), d.id).pages.get(1).f));
        a.pageOptions(1);
        // After the swap, index 1 holds the original first page, so deleting it must also remove
        // that page's image file.
        shadowOf(dialog()).clickOnItem(4);
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(2, Store.load(ctx(), d.id).pages.size());
        assertFalse(new File(first).exists());
    }

    @Test public void documentScreenAddsAPickedPictureAsAPage() {
        Store.Doc d = doc("Album", 1);
        DocActivity a = start(DocActivity.class, new Intent(ctx(), DocActivity.class).putExtra("docId", d.id));
        // Item 0 starts a picture pick. The picked file then goes to CropActivity for cropping.
        a.sheetAction(0);
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(photo("added.jpg", "ADDED"))));
        IntentForResult crop = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(CropActivity.class.getName(), crop.intent.getComponent().getClassName());
        // Cleared so that the next started activity is the page screen that follows the crop
        // result, not an earlier record.
        shadowOf(a).clearNextStartedActivities();
        // Answers the crop request with its own input path, without running the crop screen.
        shadowOf(a).receiveResult(crop.intent, Activity.RESULT_OK,
                new Intent().putExtra("path", crop.intent.getStringExtra("path")));
        Intent page = shadowOf(a).getNextStartedActivity();
        // The page screen is told which document to add to.
        assertEquals(d.id, page.getStringExtra("docId"));
        PageActivity p = start(PageActivity.class, page);
        p.savePage(false);
        // Saving runs in the background, so the test waits for the page screen to finish. The
        // single-page album then has 2 pages.
        await(p::isFinishing);
        assertEquals(2, Store.load(ctx(), d.id).pages.size());
    }
}

/*
 * Opens the tool screens with the intents and menu paths the app itself uses, then checks the
 * files they write. Documents come from Support.doc and photo. newest finds exported files by
 * scanning the export directory for the latest file with a given suffix, and pages verifies PDFs
 * with qpdf. Image results are judged by counting pixels inside a rectangle, with dark or with
 * changed between two bitmaps. The viewer test runs filter, signature, page edit and a failing
 * signature on one page, followed by collage, ID sheet, PDF merge and split, and OCR.
 */
package com.selrelio.ibmscan;

import static com.selrelio.ibmscan.Support.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.selrelio.ibmscan.core.Filters;
import com.selrelio.ibmscan.core.PdfWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Viewer and ink, collage, ID sheet, PDF tools and OCR, each opened as the app opens it. */
@RunWith(RobolectricTestRunner.class)
public class ToolsTest {

    private static File newest(String suffix) {
        File best = null;
        for (File f : Exports.dir(ctx()).listFiles())
            if (f.getName().endsWith(suffix) && (best == null || f.lastModified() >= best.lastModified())) best = f;
        return best;
    }

    private static int pages(File pdf) throws Exception {
        // Fails unless qpdf's check prints its no-errors line, then parses the --show-npages
        // output as the page count.
        assertTrue(qpdf("--check", pdf.getPath()).contains("No syntax or stream encoding errors"));
        return Integer.parseInt(qpdf("--show-npages", pdf.getPath()));
    }

    private static int dark(Bitmap b, int x0, int y0, int x1, int y1) {
        int n = 0;
        // Counts pixels whose low byte, the blue channel, is below 90 in the half-open rectangle
        // [x0,x1) by [y0,y1); on grey or black pixels blue follows brightness.
        for (int y = y0; y < y1; y++) for (int x = x0; x < x1; x++) if ((b.getPixel(x, y) & 0xFF) < 90) n++;
        return n;
    }

    private static int changed(Bitmap a, Bitmap b, int x0, int y0, int x1, int y1) {
        int n = 0;
        for (int y = y0; y < y1; y++)
            for (int x = x0; x < x1; x++) {
                int p = a.getPixel(x, y), q = b.getPixel(x, y), d = 0;
                // Sums absolute differences of blue, green and red at shifts 0, 8 and 16, leaving
                // out alpha; a pixel counts as changed when the sum exceeds 90, so 40+30+25=95
                // counts.
                for (int k = 0; k < 24; k += 8) d += Math.abs(((p >> k) & 0xFF) - ((q >> k) & 0xFF));
                if (d > 90) n++;
            }
        return n;
    }

    @Test public void viewerBakesItsFilterInkStampsASignatureAndEditRewritesThePage() {
        Store.Doc d = doc("Signed", 1);
        // Overwrites the page picture with solid red so the grey filter's effect can be measured
        // at the centre pixel.
        Bitmap red = Bitmap.createBitmap(600, 800, Bitmap.Config.ARGB_8888);
        red.eraseColor(0xFFD02020);
        Bitmaps.saveJpeg(red, d.pages.get(0).f, 95);
        // Opening on docId and index 0 is reused for every viewer below.
        Intent open = new Intent(ctx(), ViewerActivity.class).putExtra("docId", d.id).putExtra("index", 0);
        ViewerActivity v = start(ViewerActivity.class, open);
        // Clicks the parent of the thumbnail tagged with the GRAY filter, the way a user picks a
        // filter.
        for (ImageView iv : all(v.getWindow().getDecorView(), ImageView.class))
            if (Integer.valueOf(Filters.GRAY).equals(iv.getTag())) ((View) iv.getParent()).performClick();
        v.applyFilterThenFinish();
        // Waits for the viewer to finish, then reloads the page from storage.
        await(v::isFinishing);
        Store.Pg pg = Store.load(ctx(), d.id).pages.get(0);
        // fl must read 0 after baking, while the picture itself has turned grey.
        assertEquals(0, pg.fl);
        int c = Bitmaps.decodeFull(pg.f).getPixel(300, 400);
        // Grey: the red page now has equal channels, well below its red.
        assertEquals((c >> 16) & 0xFF, c & 0xFF, 3);
        assertEquals((c >> 16) & 0xFF, (c >> 8) & 0xFF, 3);
        // The red channel was 0xD0, which is 208, and must now be below 160 with all three
        // channels within 3 of each other.
        assertTrue(((c >> 16) & 0xFF) < 160);

        // A second viewer on the same intent starts the signature flow, and its started intent is
        // replayed into InkActivity.
        ViewerActivity v2 = start(ViewerActivity.class, open);
        v2.ink("signature");
        InkActivity ink = start(InkActivity.class, shadowOf(v2).getNextStartedActivity());
        // The page as it was before signing, kept for comparing regions afterwards.
        Bitmap before = Bitmaps.decodeFull(pg.f);
        // The drawing pad is found by a class name ending in $Pad.
        View pad = all(ink.getWindow().getDecorView(), View.class).stream()
                .filter(x -> x.getClass().getName().endsWith("$Pad")).findFirst().get();
        long t = SystemClock.uptimeMillis();
        float y = pad.getHeight() / 2f;
        // Draws a zigzag along the pad's middle from 10% to 90% of its width, with moves at 20% to
        // 90% dropping 8 px on odd steps and every event sharing the down time t.
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, pad.getWidth() * 0.1f, y, 0));
        for (int i = 2; i <= 9; i++)
            pad.dispatchTouchEvent(MotionEvent.obtain(t, t + i, MotionEvent.ACTION_MOVE, pad.getWidth() * i / 10f, y + (i % 2) * 8, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, pad.getWidth() * 0.9f, y, 0));
        tap(ink.getWindow().getDecorView(), s(R.string.ink_save));
        await(ink::isFinishing);
        Bitmap after = Bitmaps.decodeFull(pg.f);
        // The stamp goes to the bottom-right of the page; the top-left stays as it was.
        assertTrue(changed(before, after, 360, 680, 570, 770) > 100);
        assertTrue(changed(before, after, 0, 0, 300, 400) < 20);

        // Edit page from the menu rewrites this page instead of adding one.
        tap(v2.getWindow().getDecorView(), "⋮");
        Menu m = ShadowPopupMenu.getLatestPopupMenu().getMenu();
        // Finds the popup item titled Edit page and fires it as if selected.
        for (int i = 0; i < m.size(); i++)
            if (m.getItem(i).getTitle().equals(s(R.string.edit_page))) m.performIdentifierAction(m.getItem(i).getItemId(), 0);
        PageActivity p = start(PageActivity.class, shadowOf(v2).getNextStartedActivity());
        tap(p.getWindow().getDecorView(), s(R.string.rotate));
        // After one rotate tap, savePage(false) must leave a single page whose r is 1.
        p.savePage(false);
        await(p::isFinishing);
        assertEquals(1, Store.load(ctx(), d.id).pages.size());
        assertEquals(1, Store.load(ctx(), d.id).pages.get(0).r);

        // A page that can no longer be read is not signed: the screen says so and stays open.
        v2.ink("signature");
        InkActivity failing = start(InkActivity.class, shadowOf(v2).getNextStartedActivity());
        // The page file is deleted after the ink screen opened, so saving fails when the page is
        // read.
        new File(pg.f).delete();
        tap(failing.getWindow().getDecorView(), s(R.string.ink_save));
        // The error toast is awaited first, then the screen must still be open.
        await(() -> s(R.string.error).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(failing.isFinishing());
    }

    @Test public void collageFollowsTheChosenTemplateAndExportsJpegAndPdf() throws Exception {
        // Three pages supply three pictures for the templates.
        Store.Doc d = doc("Pics", 3);
        CollageActivity c = start(CollageActivity.class, new Intent(ctx(), CollageActivity.class).putExtra("docId", d.id));
        // Tab index 2 is where the template shapes (CellView) are picked in this test.
        c.selectTab(2);
        // Templates: 1x1 puts each of the three pictures on its own page, 1x3 puts all on one.
        all(c.getWindow().getDecorView(), CellView.class).get(0).performClick();
        assertEquals(3, c.pageCount());
        // A cell picked on one page leaves the handle on another page to size the whole grid.
        ImageView preview = all(c.getWindow().getDecorView(), ImageView.class).stream()
                .filter(i -> i.getScaleType() == ImageView.ScaleType.MATRIX).findFirst().get();
        // The resize handle is taken as child 2 of the preview's parent and awaited until visible.
        View handle = ((ViewGroup) preview.getParent()).getChildAt(2);
        await(() -> handle.getVisibility() == View.VISIBLE);
        c.rotateActive();
        // Ui.num(2) formats 2 the way the app shows numbers, so the tap finds the label as
        // displayed.
        tap(c.getWindow().getDecorView(), Ui.num(2));
        long t = SystemClock.uptimeMillis();
        // A 120 px diagonal drag on the handle must leave cell 0 at zoom 100.
        handle.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, 0, 0));
        handle.dispatchTouchEvent(MotionEvent.obtain(t, t + 5, MotionEvent.ACTION_MOVE, 120, 120, 0));
        handle.dispatchTouchEvent(MotionEvent.obtain(t, t + 9, MotionEvent.ACTION_UP, 120, 120, 0));
        assertEquals(100, c.zoomOf(0));
        // A zoomed picture keeps its zoom when the page before it is dropped and when it moves.
        c.setCellZoom(1, 150);
        // After dropPage(0), the former cell 1 becomes cell 0, so its 150 reads back at index 0.
        c.dropPage(0);
        assertEquals(150, c.zoomOf(0));
        all(c.getWindow().getDecorView(), CellView.class).get(2).performClick();
        assertEquals(1, c.pageCount());
        c.moveCell(0);
        // Item 2 of the move dialog sends cell 0 to position 2: zooms go from 150, 100, 100 to
        // 100, 100, 150, so index 0 reads 100 and index 2 reads 150.
        shadowOf(dialog()).clickOnItem(2);
        assertEquals(List.of(100, 150), List.of(c.zoomOf(0), c.zoomOf(2)));
        List<CellView> shapes = all(c.getWindow().getDecorView(), CellView.class);
        // The template clicked last stays selected and the first one does not.
        assertTrue(shapes.get(2).isSelected() && !shapes.get(0).isSelected());

        c.export(false);
        // Waits for both a JPEG in the export folder and the saved state label.
        await(() -> newest(".jpg") != null && find(c.getWindow().getDecorView(), s(R.string.state_saved)) != null);
        Bitmap sheet = Bitmaps.decodeFull(newest(".jpg").getPath());
        // A4 portrait is 297 by 210, about 1.414 height to width, and the sheet must match within
        // 0.02.
        assertEquals(297 / 210.0, sheet.getHeight() / (double) sheet.getWidth(), 0.02);
        c.export(true);
        await(() -> newest(".pdf") != null && newest(".pdf").length() > 0);
        // The PDF must hold one page per collage page, which is 1 after the last template pick.
        assertEquals(c.pageCount(), pages(newest(".pdf")));
    }

    @Test public void idCardSheetPutsBothSidesOnOneA4Page() throws Exception {
        IdActivity id = start(IdActivity.class, null);
        for (int side = 0; side < 2; side++) {
            // For each side, opens the chooser and takes item 1, whose picker is answered with a
            // photo labelled with that side.
            id.choose(side);
            shadowOf(dialog()).clickOnItem(1);
            IntentForResult pick = shadowOf(id).getNextStartedActivityForResult();
            shadowOf(id).receiveResult(pick.intent, Activity.RESULT_OK,
                    new Intent().setData(Uri.fromFile(photo("side" + side + ".jpg", "SIDE " + side))));
        }
        id.export(true);
        // PDF export counts as done when the latest dialog's title is the pdf_saved text;
        // String.valueOf turns a missing title into a string rather than null.
        await(() -> s(R.string.pdf_saved).equals(String.valueOf(shadowOf(dialog()).getTitle())));
        assertEquals(1, pages(newest(".pdf")));
        // The JPEG export is awaited both as a file and by the same completion title before the
        // sheet is read.
        id.export(false);
        await(() -> newest(".jpg") != null);
        await(() -> s(R.string.pdf_saved).equals(String.valueOf(shadowOf(dialog()).getTitle())));
        Bitmap sheet = Bitmaps.decodeFull(newest(".jpg").getPath());
        assertEquals(297 / 210.0, sheet.getHeight() / (double) sheet.getWidth(), 0.02);
        // Two cards: dark pixels of the photos' tables lie in both the top and the bottom half.
        assertTrue(dark(sheet, 0, 0, sheet.getWidth(), sheet.getHeight() / 2) > 1000);
        assertTrue(dark(sheet, 0, sheet.getHeight() / 2, sheet.getWidth(), sheet.getHeight()) > 1000);
    }

    /**
     * Builds an n-page PDF through PdfSaver from 600x800 JPEGs of generated photos, without the
     * UI, to feed the merge and split tools.
     */
    private static File pdf(String name, int n) throws Exception {
        List<PdfWriter.Page> pages = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            ByteArrayOutputStream jpg = new ByteArrayOutputStream();
            Bitmaps.decodeFull(photo("pg.jpg", name + i).getPath()).compress(Bitmap.CompressFormat.JPEG, 80, jpg);
            pages.add(new PdfWriter.Page(jpg.toByteArray(), 600, 800));
        }
        File f = new File(ctx().getCacheDir(), name + ".pdf");
        assertTrue(PdfSaver.write(f, pages));
        return f;
    }

    @Test public void pdfToolsMergeAndExtractAClampedRange() throws Exception {
        File a = pdf("a", 1), b = pdf("b", 2);
        MainActivity main = start(MainActivity.class, null);
        // In this test openPdfOp(1) opens merge and openPdfOp(2) opens split; each started intent
        // is replayed into PdfToolsActivity.
        main.openPdfOp(1);
        PdfToolsActivity merge = start(PdfToolsActivity.class, shadowOf(main).getNextStartedActivity());
        // The tool requests files on its own, so the test waits for that picker request before
        // answering.
        await(() -> shadowOf(merge).peekNextStartedActivityForResult() != null);
        Intent both = new Intent();
        // Both files come back as ClipData, as a multi-select picker returns them, with a before
        // b.
        ClipData clip = ClipData.newRawUri("pdfs", Uri.fromFile(a));
        clip.addItem(new ClipData.Item(Uri.fromFile(b)));
        both.setClipData(clip);
        shadowOf(merge).receiveResult(shadowOf(merge).getNextStartedActivityForResult().intent, Activity.RESULT_OK, both);
        await(() -> find(merge.getWindow().getDecorView(), s(R.string.state_saved)) != null);
        // 1 page from a plus 2 from b gives 3.
        assertEquals(3, pages(newest(".pdf")));

        main.openPdfOp(2);
        PdfToolsActivity split = start(PdfToolsActivity.class, shadowOf(main).getNextStartedActivity());
        await(() -> shadowOf(split).peekNextStartedActivityForResult() != null);
        shadowOf(split).receiveResult(shadowOf(split).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(b)));
        // Asking for pages 2 to 9 of two pages keeps what exists: page 2 alone.
        ((EditText) shadowOf(dialog()).getView()).setText("2-9");
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        await(() -> find(split.getWindow().getDecorView(), s(R.string.state_saved)) != null);
        File out = newest(".pdf");
        // The split output is named with the split prefix, which also tells it apart from the
        // merged file.
        assertTrue(out.getName().startsWith("split"));
        assertEquals(1, pages(out));
    }

    private static File textImage(String name, String text, boolean arabic) {
        // Black text of size 64 on a 900x240 white image with its baseline at (60,150); Arabic
        // text uses the bundled Cairo font.
        Bitmap b = Bitmap.createBitmap(900, 240, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        c.drawColor(0xFFFFFFFF);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(0xFF000000);
        p.setTextSize(64);
        if (arabic) p.setTypeface(android.graphics.Typeface.createFromAsset(ctx().getAssets(), "fonts/Cairo.ttf"));
        c.drawText(text, 60, 150, p);
        File f = new File(ctx().getFilesDir(), name);
        Bitmaps.saveJpeg(b, f.getPath(), 95);
        return f;
    }

    /** Reads the image as a user would: Home ▸ "To text", or Me ▸ More ▸ "Image to text". */
    private static String ocr(File image, boolean viaMore) {
        MainActivity main = start(MainActivity.class, null);
        Activity from = main;
        if (viaMore) {
            main.show(3);
            tap(main.findViewById(android.R.id.content), s(R.string.more_title));
            // The More screen is started from the intent that MainActivity recorded.
            from = start(MoreActivity.class, shadowOf(main).getNextStartedActivity());
            tap(from.findViewById(android.R.id.content), s(R.string.more_image_to_text));
        } else tap(main.findViewById(android.R.id.content), s(R.string.quick_text));
        IntentForResult pick = shadowOf(from).getNextStartedActivityForResult();
        // Clears recorded starts so the next started activity read below is the one the picked
        // result launches.
        shadowOf(from).clearNextStartedActivities();
        shadowOf(from).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        OcrActivity o = start(OcrActivity.class, shadowOf(from).getNextStartedActivity());
        ClipboardManager cm = (ClipboardManager) ctx().getSystemService(Context.CLIPBOARD_SERVICE);
        // An enabled Copy button is taken as the sign that recognition has finished.
        await(() -> find(o.getWindow().getDecorView(), s(R.string.copy)) != null
                && find(o.getWindow().getDecorView(), s(R.string.copy)).isEnabled());
        tap(o.getWindow().getDecorView(), s(R.string.copy));
        String text = cm.getPrimaryClip().getItemAt(0).getText().toString();
        tap(o.getWindow().getDecorView(), s(R.string.share_text));
        // Share goes through a chooser, so the inner intent is read from EXTRA_INTENT and must
        // carry the copied text.
        Intent share = shadowOf(o).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(text, share.getStringExtra(Intent.EXTRA_TEXT));
        return text;
    }

    @Test public void ocrReadsEnglishAndArabicTextAndCopiesAndSharesIt() {
        // English must come back whole.
        assertTrue(ocr(textImage("en.jpg", "INVOICE TOTAL 42", false), false).contains("INVOICE TOTAL 42"));
        String ar = ocr(textImage("ar.jpg", "مرحبا بالعالم", true), true);
        // For the Arabic line, either of its two words is enough.
        assertTrue(ar, ar.contains("مرحبا") || ar.contains("بالعالم"));
    }
}

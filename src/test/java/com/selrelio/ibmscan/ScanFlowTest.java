/*
 * Robolectric tests that follow a picture from capture or import through cropping to a saved page.
 * Each activity is stepped by hand: the started intent is taken from the shadow, the target
 * activity is started on it, and its answer is fed back with receiveResult. The crop helper also
 * checks that the corners survive a new layout. The save helper waits for PageActivity to finish,
 * because saving runs in the background. Outcomes are checked in Store and in the saved images.
 */
package com.selrelio.ibmscan;

import static com.selrelio.ibmscan.Support.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.SeekBar;

import com.selrelio.ibmscan.core.Filters;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.io.File;
import java.util.List;

/** Capture, import, crop and page saving, as MainActivity and PageActivity chain them. */
@RunWith(RobolectricTestRunner.class)
public class ScanFlowTest {

    /** The activity that a started for its result; the record of started activities is shared. */
    private static IntentForResult sent(Activity a) {
        IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
        // Clearing the record after taking the request keeps later lookups from returning this or
        // an older request.
        shadowOf(a).clearNextStartedActivities();
        return r;
    }

    /** Runs the crop screen on the intent it was sent and taps one of its buttons. */
    private Intent crop(IntentForResult sent, String button) {
        assertEquals(CropActivity.class.getName(), sent.intent.getComponent().getClassName());
        CropActivity c = start(CropActivity.class, sent.intent);
        // The picture loads in the background, so the test waits until the accept button exists
        // and the corners are placed.
        await(() -> find(c.getWindow().getDecorView(), s(R.string.crop_accept)) != null && quadShown(c));
        // Turning the screen lays the view out anew; the corners stay on the same image pixels.
        CropView v = all(c.getWindow().getDecorView(), CropView.class).get(0);
        double[][] q = v.getQuadImage();
        // Swapping width and height lays the view out as after a turn. Each corner in image pixels
        // must stay within 1.
        v.layout(0, 0, v.getHeight(), v.getWidth());
        for (int i = 0; i < 4; i++) assertArrayEquals(q[i], v.getQuadImage()[i], 1);
        tap(c.getWindow().getDecorView(), button);
        await(c::isFinishing);
        // Only an OK result yields an intent, so cancel gives null.
        return shadowOf(c).getResultCode() == Activity.RESULT_OK ? shadowOf(c).getResultIntent() : null;
    }

    private static boolean quadShown(Activity a) {
        List<CropView> v = all(a.getWindow().getDecorView(), CropView.class);
        // A positive third value from cornersView is taken to mean the corners have been placed on
        // the view.
        return !v.isEmpty() && v.get(0).cornersView()[2] > 0;
    }

    private void savePage(Intent sent) {
        PageActivity p = start(PageActivity.class, sent);
        p.savePage(false);
        await(p::isFinishing);
    }

    @Test public void captureFallsBackToAPickedPictureAndGoesToCrop() {
        // Auto crop alone sends a capture to cropping; the batch setting has no say here.
        Prefs.setBatchTrim(ctx(), false);
        MainActivity main = start(MainActivity.class, null);
        main.startCapture();
        IntentForResult capture = sent(main);
        CaptureActivity cap = start(CaptureActivity.class, capture.intent);
        // Picks from the gallery instead of using the camera. The result must name a non-empty
        // file written for it.
        cap.pickGallery();
        IntentForResult gal = sent(cap);
        shadowOf(cap).receiveResult(gal.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(photo("shot.jpg", "CAPTURE"))));
        assertTrue(cap.isFinishing());
        Intent back = shadowOf(cap).getResultIntent();
        assertTrue(new File(back.getStringExtra("path")).length() > 0);
        // Given the capture result, MainActivity must send that same path on to CropActivity.
        shadowOf(main).receiveResult(capture.intent, Activity.RESULT_OK, back);
        IntentForResult toCrop = sent(main);
        assertEquals(CropActivity.class.getName(), toCrop.intent.getComponent().getClassName());
        assertEquals(back.getStringExtra("path"), toCrop.intent.getStringExtra("path"));
    }

    @Test public void importedPictureIsCroppedToThePageAndSavedAsANewDocument() {
        MainActivity main = start(MainActivity.class, null);
        main.pickImage();
        IntentForResult pick = sent(main);
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(photo("in.jpg", "IMPORTED"))));
        IntentForResult toCrop = sent(main);
        Intent cropped = crop(toCrop, s(R.string.crop_accept));
        Bitmap out = Bitmaps.decodeFull(cropped.getStringExtra("path"));
        // The page quad is about 390 x 590 px: only the page is left, with no table around it.
        assertEquals(390, out.getWidth(), 12);
        assertEquals(590, out.getHeight(), 12);
        // Both near-corner pixels are light in their low byte, above 200, so none of the dark
        // surroundings were kept.
        assertTrue((out.getPixel(4, 4) & 0xFF) > 200);
        assertTrue((out.getPixel(out.getWidth() - 5, out.getHeight() - 5) & 0xFF) > 200);

        // Feeding the crop result back starts the page screen. Saving makes one document with one
        // page whose width equals the cropped picture's, so saving does not rescale it.
        shadowOf(main).receiveResult(toCrop.intent, Activity.RESULT_OK, cropped);
        Intent toPage = shadowOf(main).getNextStartedActivity();
        savePage(toPage);
        List<Store.Doc> docs = Store.list(ctx());
        assertEquals(1, docs.size());
        assertEquals(1, docs.get(0).pages.size());
        Bitmap page = Bitmaps.decodeFull(docs.get(0).pages.get(0).f);
        assertEquals(out.getWidth(), page.getWidth());
    }

    @Test public void cancellingTheCropAddsNothing() {
        MainActivity main = start(MainActivity.class, null);
        main.pickImage();
        IntentForResult pick = sent(main);
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(photo("in.jpg", "X"))));
        IntentForResult toCrop = sent(main);
        assertNull(crop(toCrop, s(R.string.cancel)));
        // A cancelled crop starts nothing further and stores no document.
        shadowOf(main).receiveResult(toCrop.intent, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(main).getNextStartedActivity());
        assertTrue(Store.list(ctx()).isEmpty());
    }

    @Test public void nextPageCapturesCropsAndAddsToTheSameDocument() {
        Store.Doc d = doc("Letter", 1);
        Intent edit = new Intent(ctx(), PageActivity.class).putExtra("image", photo("n.jpg", "TWO").getPath())
                .putExtra("docId", d.id);
        PageActivity page = start(PageActivity.class, edit);
        // Saving with true must also request a capture for the next page, so the test waits until
        // that request appears.
        page.savePage(true);
        await(() -> shadowOf(page).peekNextStartedActivityForResult() != null);
        IntentForResult capture = sent(page);
        assertEquals(CaptureActivity.class.getName(), capture.intent.getComponent().getClassName());
        shadowOf(page).receiveResult(capture.intent, Activity.RESULT_OK,
                new Intent().putExtra("path", photo("three.jpg", "THREE").getPath()));
        IntentForResult toCrop = sent(page);
        // The captured picture is cropped, and the result opens a page screen for the same
        // document. After that save, the one-page letter has 3 pages.
        shadowOf(page).receiveResult(toCrop.intent, Activity.RESULT_OK, crop(toCrop, s(R.string.crop_accept)));
        Intent next = shadowOf(page).getNextStartedActivity();
        assertEquals(d.id, next.getStringExtra("docId"));
        savePage(next);
        assertEquals(3, Store.load(ctx(), d.id).pages.size());
    }

    @Test public void pageFilterAndRotationAreSavedOnce() {
        PageActivity p = start(PageActivity.class, new Intent(ctx(), PageActivity.class)
                .putExtra("image", photo("f.jpg", "GREY").getPath()).putExtra("docId", ""));
        tap(p.getWindow().getDecorView(), s(R.string.filter_gray));
        tap(p.getWindow().getDecorView(), s(R.string.rotate));
        p.savePage(false);
        await(p::isFinishing);
        Store.Doc doc = Store.list(ctx()).get(0);
        Store.Pg pg = doc.pages.get(0);
        assertEquals(1, pg.r);
        // The grey filter is in the pixels; the record must not apply it a second time.
        assertEquals(0, pg.fl);
        Bitmap shown = Bitmaps.renderPage(pg, 0);
        // Width 800 after a stored quarter turn means the picture was 800 tall. Red and blue
        // within 3 at (400,300) show the grey is in the pixels. The page's t file must also exist.
        assertEquals(800, shown.getWidth());
        int c = shown.getPixel(400, 300);
        assertEquals((c >> 16) & 0xFF, c & 0xFF, 3);
        assertTrue(new File(pg.t).exists());

        // A page stored with a filter opens with that filter's own saved strength.
        Prefs.setFilterAmount(ctx(), Filters.GRAY, 40);
        pg.fl = Filters.GRAY;
        Store.save(ctx(), doc);
        PageActivity e = start(PageActivity.class, new Intent(ctx(), PageActivity.class)
                .putExtra("image", pg.f).putExtra("docId", doc.id).putExtra("index", 0));
        assertEquals(40, all(e.getWindow().getDecorView(), SeekBar.class).get(0).getProgress());
    }
}

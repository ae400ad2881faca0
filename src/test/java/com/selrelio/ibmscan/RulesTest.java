/*
 * Robolectric tests of the rules beneath the screens: edge detection, filters, collage layout,
 * Store loading and listing, PDF sheet sizes and export naming. Each test builds its input in
 * memory or writes raw JSON and bytes, calls the rule directly, and checks numbers, pixels or
 * output text without starting any activity.
 */
package com.selrelio.ibmscan;

import static com.selrelio.ibmscan.Support.*;
import static org.junit.Assert.*;

import android.graphics.Bitmap;

import com.selrelio.ibmscan.core.Collage;
import com.selrelio.ibmscan.core.EdgeDetect;
import com.selrelio.ibmscan.core.Filters;
import com.selrelio.ibmscan.core.Img;
import com.selrelio.ibmscan.core.PdfWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;

/** The rules the jobs rest on: edges, filters, collage layout, the document store, PDF sheets, exports. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    /**
     * A picture in one flat colour, used where a test needs an image with no edges.
     */
    private static Img solid(int w, int h, int rgb) {
        Img i = new Img(w, h);
        i.fill(rgb);
        return i;
    }

    /**
     * The scaled pass expects the corners at PAGE times 2, so 1200 by 1600 is twice the loaded
     * picture. The tolerance grows with it, from 12 to 24 px.
     */
    @Test public void edgeDetectFindsThePageInSmallAndLargePhotosAndNothingWithoutEdges() {
        Img img = Bitmaps.loadUpright(photo("e.jpg", "EDGES").getPath(), 2000);
        for (int scale = 1; scale <= 2; scale++) {
            double[][] q = EdgeDetect.detect(scale == 1 ? img : Bitmaps.toImg(Bitmap.createScaledBitmap(Bitmaps.toBitmap(img), 1200, 1600, true)));
            assertNotNull(q);
            for (int i = 0; i < 4; i++) {
                assertEquals(PAGE[i][0] * scale, q[i][0], 12 * scale);
                assertEquals(PAGE[i][1] * scale, q[i][1], 12 * scale);
            }
        }
        // A flat grey picture and a tiny black square give null. CropActivity then falls back to
        // the full frame.
        assertNull(EdgeDetect.detect(solid(300, 400, Img.rgb(200, 200, 200))));
        assertNull(EdgeDetect.detect(solid(30, 30, Img.rgb(0, 0, 0))));
    }

    /**
     * The left half is a dull (150,140,160) and the right half a light (235,230,225). A dark bar
     * fills x 48 to 53 and y 40 to 159, and one black dot sits at (150,20).
     */
    @Test public void filtersGrayBinarizeDespeckleAndLiftShadedPaper() {
        Img src = new Img(200, 200);
        for (int y = 0; y < 200; y++)
            for (int x = 0; x < 200; x++) src.set(x, y, x < 100 ? Img.rgb(150, 140, 160) : Img.rgb(235, 230, 225));
        for (int y = 40; y < 160; y++) for (int x = 48; x < 54; x++) src.set(x, y, Img.rgb(10, 10, 10));
        src.set(150, 20, Img.rgb(0, 0, 0));

        // The ORIGINAL filter gives a separate copy: writing its first pixel leaves src unchanged.
        Img orig = Filters.apply(src, Filters.ORIGINAL);
        orig.px[0] = 0;
        assertNotEquals(0, src.px[0]);

        int g = Filters.apply(src, Filters.GRAY).get(20, 20);
        assertTrue(((g >> 16) & 255) == (g & 255) && ((g >> 8) & 255) == (g & 255));

        // Black and white leaves only pure black or pure white. The bar at (50,100) stays black,
        // while the lone dot at (150,20) becomes white.
        Img bw = Filters.apply(src, Filters.BW);
        for (int p : bw.px) assertTrue((p & 0xFFFFFF) == 0 || (p & 0xFFFFFF) == 0xFFFFFF);
        assertEquals(0, bw.get(50, 100) & 255);
        assertEquals(255, bw.get(150, 20) & 255);

        // Colour levels each channel on its own: a dull grey ramp spreads to the full range and stays grey.
        Img ramp = new Img(128, 1);
        // Values run from 60 to 187. Per-channel levels must stretch them to below 10 and above
        // 245, with R, G and B within 2 of each other.
        for (int x = 0; x < 128; x++) ramp.set(x, 0, Img.rgb(60 + x, 60 + x, 60 + x));
        Img vivid = Filters.apply(ramp, Filters.COLOR);
        for (int x : new int[] {0, 127}) {
            int p = vivid.get(x, 0);
            assertEquals(p & 255, (p >> 16) & 255, 2);
            assertEquals(p & 255, (p >> 8) & 255, 2);
        }
        assertTrue((vivid.get(0, 0) & 255) < 10 && (vivid.get(127, 0) & 255) > 245);

        // Shadow lifting turns both the dull half at (20,100) and the light half at (180,100) near
        // white, above 245, while the bar stays below 100.
        Img clean = Filters.apply(src, Filters.NO_SHADOW);
        assertTrue((clean.get(20, 100) & 255) > 245);
        assertTrue((clean.get(180, 100) & 255) > 245);
        assertTrue((clean.get(50, 100) & 255) < 100);
    }

    @Test public void collageCellsSplitTheRestRightToLeftAndIdCardsCentreAsOneBlock() {
        // Three cells in one row: widths 3, 3 and 4 with gaps of 2, x falling from 16 to 11 to 5.
        // The leftover unit goes to the last, leftmost cell.
        int[][] cells = Collage.cellRects(24, 17, 3, 1, 5, 2);
        assertArrayEquals(new int[] {16, 5, 3, 7}, cells[0]);
        assertArrayEquals(new int[] {11, 5, 3, 7}, cells[1]);
        assertArrayEquals(new int[] {5, 5, 4, 7}, cells[2]);

        // The sheet is A4, 210 by 297 mm through mmToPx at the same 100. A single card covers the
        // centre. With two cards, the centre falls in the white gap and a point 20 mm above it is
        // red, so the pair is centred as one block.
        Img red = solid(856, 540, Img.rgb(220, 0, 0));
        Img one = Collage.a4Id(100, red, null, 10);
        assertEquals(Collage.mmToPx(210, 100), one.w);
        assertEquals(Collage.mmToPx(297, 100), one.h);
        assertEquals(Img.rgb(220, 0, 0), one.get(one.w / 2, one.h / 2));
        Img both = Collage.a4Id(100, red, red, 10);
        assertEquals(Img.rgb(255, 255, 255), both.get(both.w / 2, both.h / 2));
        assertEquals(Img.rgb(220, 0, 0), both.get(both.w / 2, both.h / 2 - Collage.mmToPx(20, 100)));
    }

    @Test public void storeDropsPagesWithoutAFileSkipsCorruptDocumentsAndListsNewestFirst() throws Exception {
        Store.Doc old = doc("Old", 1);
        old.created = 100;
        Store.save(ctx(), old);
        Store.Doc young = doc("Young", 0);
        young.created = 200;
        Store.save(ctx(), young);
        // The first page has no f and must be dropped, leaving one page whose r of 90 is read as
        // stored.
        String json = "{\"name\":\"Half\",\"created\":300,\"pages\":[{\"t\":\"x\"},{\"f\":\"/p.jpg\",\"r\":90}]}";
        File half = Store.docDir(ctx(), "half");
        try (FileOutputStream o = new FileOutputStream(new File(half, "doc.json"))) { o.write(json.getBytes("UTF-8")); }
        File broken = Store.docDir(ctx(), "broken");
        // Cut-off JSON loads as null and is left out of the list, as is an id with no folder.
        try (FileOutputStream o = new FileOutputStream(new File(broken, "doc.json"))) { o.write("{\"pages\":".getBytes()); }

        Store.Doc h = Store.load(ctx(), "half");
        assertEquals(1, h.pages.size());
        assertEquals(90, h.pages.get(0).r);
        assertNull(Store.load(ctx(), "broken"));
        assertNull(Store.load(ctx(), "none"));
        List<Store.Doc> all = Store.list(ctx());
        assertEquals(3, all.size());
        // The list is newest first by created time: 300, 200, 100.
        assertEquals(Arrays.asList("Half", "Young", "Old"),
                Arrays.asList(all.get(0).name, all.get(1).name, all.get(2).name));
    }

    @Test public void pdfSheetsFollowThePageOrientationUnlessASizeIsGiven() throws Exception {
        // The bytes are only JPEG start and end markers. Each Page carries its own size, landscape
        // 400 by 300 and portrait 300 by 400.
        byte[] jpg = {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9};
        List<PdfWriter.Page> pages = Arrays.asList(new PdfWriter.Page(jpg, 400, 300), new PdfWriter.Page(jpg, 300, 400));
        ByteArrayOutputStream a4 = new ByteArrayOutputStream(), a5 = new ByteArrayOutputStream();
        PdfWriter.write(a4, pages);
        PdfWriter.write(a5, pages, PdfWriter.A5_W, PdfWriter.A5_H, "");
        String s = a4.toString("ISO-8859-1");
        // With no size given, each sheet follows its page: A4 landscape 841.89 by 595.28 points,
        // then portrait.
        assertTrue(s.contains("/MediaBox [0 0 841.89 595.28]"));
        assertTrue(s.contains("/MediaBox [0 0 595.28 841.89]"));
        String t = a5.toString("ISO-8859-1");
        // With A5 given, both sheets are 419.53 by 595.28, counted by splitting on the box text.
        // The empty password adds no /Encrypt.
        assertEquals(2, t.split("/MediaBox \\[0 0 419.53 595.28\\]", -1).length - 1);
        assertFalse(t.contains("/Encrypt"));
    }

    @Test public void exportFilesGetTheirNameInTheExportsFolderAndTheTypeFromTheirExtension() {
        File f = Exports.newFile(ctx(), "scan", ".pdf");
        assertEquals(Exports.dir(ctx()), f.getParentFile());
        // Names are the prefix, eight digits, a dash, four digits and the extension. The type
        // follows the extension in any case, and any other extension gives octet-stream.
        assertTrue(f.getName().matches("scan-\\d{8}-\\d{4}\\.pdf"));
        assertEquals("application/pdf", Exports.mime(new File("A.PDF")));
        assertEquals("image/jpeg", Exports.mime(new File("a.jpeg")));
        assertEquals("application/zip", Exports.mime(new File("b.zip")));
        assertEquals("application/octet-stream", Exports.mime(new File("c.png")));
    }
}

/*
 * Rasterises PDF pages through the platform PdfRenderer into PdfWriter.Page entries that hold JPEG
 * bytes and pixel size, and counts the pages in a PDF. Callers feed these pages back into
 * PdfWriter to rebuild PDFs.
 */
package com.selrelio.ibmscan;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.selrelio.ibmscan.core.PdfWriter;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/** Renders PDF pages to {@link PdfWriter.Page} (image + pixel size) for re-assembly. */
public final class PdfUtil {

    /**
     * Renders pages [first..last] (0-based, inclusive; last<0 → till end) of {@code uri}
     * to JPEG pages, scaled so the render width is {@code maxWidthPx}.
     */
    public static List<PdfWriter.Page> render(Context c, Uri uri, int first, int last,
                                              int maxWidthPx, int quality) throws Exception {
        ArrayList<PdfWriter.Page> out = new ArrayList<PdfWriter.Page>();
        // Opened read-only through the content resolver, so content URIs returned by the document
        // picker can be read.
        try (ParcelFileDescriptor pfd = c.getContentResolver().openFileDescriptor(uri, "r")) {
            if (pfd == null) throw new Exception("cannot open pdf");
            try (PdfRenderer pr = new PdfRenderer(pfd)) {
                int count = pr.getPageCount();
                // Clamps the range: a last below 0 or past the end becomes the final page, and a
                // negative first becomes 0. If first ends up after last, the list comes back empty.
                if (last < 0 || last >= count) last = count - 1;
                if (first < 0) first = 0;
                for (int i = first; i <= last && i < count; i++) {
                    PdfRenderer.Page p = pr.openPage(i);
                    // Scale is taken from page width alone, which keeps the aspect ratio: a 612 x
                    // 792 page at 1600 px gives a scale of about 2.61, so the bitmap is 1600 x
                    // 2071.
                    float scale = maxWidthPx / (float) p.getWidth();
                    int w = Math.max(1, Math.round(p.getWidth() * scale));
                    int h = Math.max(1, Math.round(p.getHeight() * scale));
                    Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                    // The bitmap is filled white first, so transparent page areas do not turn
                    // black in the JPEG, which has no alpha channel.
                    bmp.eraseColor(0xFFFFFFFF);
                    p.render(bmp, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                    p.close();
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    bmp.compress(Bitmap.CompressFormat.JPEG, quality, baos);
                    out.add(new PdfWriter.Page(baos.toByteArray(), w, h));
                    // Each bitmap is recycled once compressed, so only one full-size bitmap is
                    // held at a time.
                    bmp.recycle();
                }
            }
        }
        return out;
    }

    /**
     * Returns 0 when the URI cannot be opened or parsed, which callers treat as an unreadable PDF.
     */
    public static int pageCount(Context c, Uri uri) {
        try (ParcelFileDescriptor pfd = c.getContentResolver().openFileDescriptor(uri, "r")) {
            if (pfd == null) return 0;
            try (PdfRenderer pr = new PdfRenderer(pfd)) {
                return pr.getPageCount();
            }
        } catch (Throwable t) {
            return 0;
        }
    }
}

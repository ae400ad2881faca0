package com.selrelio.ibmscan;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.awt.image.BufferedImage;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Stand-in for the platform PDF renderer, which the host (Robolectric) lacks: a shadow of
 * PdfRenderer and its Page in which PDFBox reads and draws the pages. robolectric.properties
 * registers it for every run of the host.
 */
@Implements(PdfRenderer.class)
public class ShadowPdfRenderer {
    @RealObject PdfRenderer real;
    PDDocument doc;

    @Implementation protected void __constructor__(ParcelFileDescriptor in) throws IOException {
        doc = Loader.loadPDF(new FileInputStream(in.getFileDescriptor()).readAllBytes());
    }

    @Implementation protected int getPageCount() { return doc.getNumberOfPages(); }

    /**
     * The platform throws IllegalStateException while another page is open; here, pages open
     * freely and the index goes unchecked.
     */
    @Implementation protected PdfRenderer.Page openPage(int index) {
        return ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
                ClassParameter.from(PdfRenderer.class, real), ClassParameter.from(int.class, index));
    }

    /**
     * Closes only the PDFBox document; the platform renderer also closes the ParcelFileDescriptor
     * it owns.
     */
    @Implementation protected void close() throws IOException { doc.close(); }

    @Implements(PdfRenderer.Page.class)
    public static class ShadowPage {
        ShadowPdfRenderer owner;
        int index;

        @Implementation protected void __constructor__(PdfRenderer r, int index) {
            owner = Shadow.extract(r);
            this.index = index;
        }

        @Implementation protected int getWidth() { return (int) owner.doc.getPage(index).getMediaBox().getWidth(); }

        @Implementation protected int getHeight() { return (int) owner.doc.getPage(index).getMediaBox().getHeight(); }

        /**
         * Ignores clip, m and mode, unlike the platform; pages are scaled only to the bitmap's
         * width.
         */
        @Implementation protected void render(Bitmap b, Rect clip, Matrix m, int mode) throws IOException {
            BufferedImage img = new PDFRenderer(owner.doc).renderImage(index, b.getWidth() / (float) getWidth());
            int w = Math.min(b.getWidth(), img.getWidth()), h = Math.min(b.getHeight(), img.getHeight());
            b.setPixels(img.getRGB(0, 0, w, h, null, 0, w), 0, w, 0, 0, w, h);
        }

        @Implementation protected void close() { }
    }
}

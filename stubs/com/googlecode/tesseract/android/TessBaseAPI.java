/*
 * Stand-in for the Android Tesseract library's TessBaseAPI, which no registry here serves. It
 * keeps only the members the app calls and does the real recognition by handing on to Tesseract
 * itself (Debian's libtesseract) through tess4j's JNA binding.
 */
package com.googlecode.tesseract.android;

import android.graphics.Bitmap;

import com.sun.jna.Pointer;

import net.sourceforge.tess4j.ITessAPI;
import net.sourceforge.tess4j.TessAPI1;

import java.io.File;
import java.nio.ByteBuffer;

public class TessBaseAPI {
    private ITessAPI.TessBaseAPI handle = TessAPI1.TessBaseAPICreate();

    /** dataPath is the folder that holds tessdata/; language like "ara+eng". */
    public boolean init(String dataPath, String language) {
        return TessAPI1.TessBaseAPIInit3(handle, new File(dataPath, "tessdata").getPath(), language) == 0;
    }

    public void setImage(Bitmap b) {
        int w = b.getWidth(), h = b.getHeight();
        int[] px = new int[w * h];
        b.getPixels(px, 0, w, 0, 0, w, h);
        ByteBuffer buf = ByteBuffer.allocateDirect(w * h * 3);
        for (int p : px) buf.put((byte) (p >> 16)).put((byte) (p >> 8)).put((byte) p);
        buf.flip();
        TessAPI1.TessBaseAPISetImage(handle, buf, w, h, 3, w * 3);
    }

    public String getUTF8Text() {
        Pointer p = TessAPI1.TessBaseAPIGetUTF8Text(handle);
        if (p == null) return null;
        String s = p.getString(0, "UTF-8");
        TessAPI1.TessDeleteText(p);
        return s;
    }

    public void end() {
        if (handle == null) return;
        TessAPI1.TessBaseAPIEnd(handle);
        TessAPI1.TessBaseAPIDelete(handle);
        handle = null;
    }
}

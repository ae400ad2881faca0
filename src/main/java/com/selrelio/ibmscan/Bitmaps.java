/*
 * Bitmap helpers shared by every screen: sampled decoding that turns the picture upright by its
 * EXIF orientation, rotation, JPEG saving, conversion to and from the core Img pixel buffer, the
 * page render (saved rotation and filter applied) and a text watermark.
 */
package com.selrelio.ibmscan;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.ExifInterface;

import com.selrelio.ibmscan.core.Filters;
import com.selrelio.ibmscan.core.Img;

import java.io.FileOutputStream;

public final class Bitmaps {

    /** Decode with the longest side at most maxPx (0 or less: full size), upright; null on failure. */
    public static Bitmap decode(String path, int maxPx) {
        if (path == null) return null;
        try {
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, o);
            if (o.outWidth <= 0 || o.outHeight <= 0) return null;
            int longSide = Math.max(o.outWidth, o.outHeight), sample = 1;
            // Power-of-two sampling first, while the result stays at least maxPx; an exact scale follows.
            while (maxPx > 0 && longSide / (sample * 2) >= maxPx) sample *= 2;
            o = new BitmapFactory.Options();
            o.inSampleSize = sample;
            Bitmap b = BitmapFactory.decodeFile(path, o);
            if (b == null) return null;
            int l = Math.max(b.getWidth(), b.getHeight());
            if (maxPx > 0 && l > maxPx) {
                float s = maxPx / (float) l;
                Bitmap sc = Bitmap.createScaledBitmap(b, Math.max(1, Math.round(b.getWidth() * s)),
                        Math.max(1, Math.round(b.getHeight() * s)), true);
                if (sc != b) b.recycle();
                b = sc;
            }
            int deg = exifDegrees(path);
            if (deg == 0) return b;
            Bitmap r = rotate(b, deg);
            if (r != b) b.recycle();
            return r;
        } catch (Throwable t) {
            return null;
        }
    }

    public static Bitmap decodeFull(String path) { return decode(path, 0); }

    public static Img loadUpright(String path, int maxPx) {
        Bitmap b = decode(path, maxPx);
        if (b == null) return null;
        Img im = toImg(b);
        b.recycle();
        return im;
    }

    /** The page picture as it is shown: stored quarter turns, then the stored filter. */
    public static Bitmap renderPage(Store.Pg p, int maxPx) {
        Bitmap b = decode(p.f, maxPx);
        if (b == null) return null;
        if (p.r != 0) { Bitmap r = rotate(b, p.r * 90); if (r != b) b.recycle(); b = r; }
        if (p.fl == Filters.ORIGINAL) return b;
        Bitmap out = toBitmap(Filters.apply(toImg(b), p.fl));
        b.recycle();
        return out;
    }

    public static Bitmap rotate(Bitmap b, int degrees) {
        if (degrees % 360 == 0) return b;
        Matrix m = new Matrix();
        m.postRotate(degrees);
        return Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), m, true);
    }

    public static void saveJpeg(Bitmap b, String path, int quality) {
        try (FileOutputStream out = new FileOutputStream(path)) {
            if (!b.compress(Bitmap.CompressFormat.JPEG, quality, out)) throw new RuntimeException("jpeg " + path);
        } catch (java.io.IOException e) {
            throw new RuntimeException(e);
        }
    }

    public static Bitmap toBitmap(Img im) {
        return Bitmap.createBitmap(im.px, im.w, im.h, Bitmap.Config.ARGB_8888).copy(Bitmap.Config.ARGB_8888, true);
    }

    public static Img toImg(Bitmap b) {
        Img im = new Img(b.getWidth(), b.getHeight());
        b.getPixels(im.px, 0, im.w, 0, 0, im.w, im.h);
        return im;
    }

    /** A copy with the text drawn large, diagonally and half transparent across the middle. */
    public static Bitmap withWatermark(Bitmap b, String text) {
        Bitmap out = b.copy(Bitmap.Config.ARGB_8888, true);
        Canvas c = new Canvas(out);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(0x59808080);
        if (Ui.FONT_BOLD != null) p.setTypeface(Ui.FONT_BOLD);
        float diag = (float) Math.hypot(out.getWidth(), out.getHeight());
        p.setTextSize(out.getWidth() / 8f);
        float tw = p.measureText(text);
        if (tw > diag * 0.8f) { p.setTextSize(p.getTextSize() * diag * 0.8f / tw); tw = p.measureText(text); }
        c.rotate((float) -Math.toDegrees(Math.atan2(out.getHeight(), out.getWidth())),
                out.getWidth() / 2f, out.getHeight() / 2f);
        c.drawText(text, (out.getWidth() - tw) / 2f, out.getHeight() / 2f + p.getTextSize() / 3f, p);
        return out;
    }

    private static int exifDegrees(String path) {
        try {
            int o = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            return o == ExifInterface.ORIENTATION_ROTATE_90 ? 90
                    : o == ExifInterface.ORIENTATION_ROTATE_180 ? 180
                    : o == ExifInterface.ORIENTATION_ROTATE_270 ? 270 : 0;
        } catch (Throwable t) {
            return 0;
        }
    }
}

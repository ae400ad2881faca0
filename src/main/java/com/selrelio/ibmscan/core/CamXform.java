/*
 * Builds 3x3 row-major affine matrices that map camera-frame points into preview-view coordinates.
 * matrix composes three steps: a source-to-view placement, then a uniform scale about the view
 * center sized from the rotated source bounds, then a rotation about that same center. It chains
 * them with mul, so the rightmost factor acts first on a column vector.
 */
package com.selrelio.ibmscan.core;

/**
 * Camera-frame <-> preview-view coordinate math for PreviewView, which KEEPS THE
 * ASPECT RATIO and CENTER-CROPS the sensor to fill the view.
 * Consequently a screen reading is a non-linear map around a fixed center
 * (x = scale * (sensor - center) + center), NOT a flat affine fit of two points.
 * Quad semantics stay [TL, TR, BR, BL].
 * Layer: core (pure Java, android-free).
 */
public final class CamXform {
    private CamXform() {}

    /** Axis-aligned size of a {@code srcW}x{@code srcH} box rotated by {@code rotationDeg}. */
    public static float[] rotatedSize(float srcW, float srcH, int rotationDeg) {
        // Folds any angle into 0..359 first, so -90 becomes 270. The absolute cos and sin then
        // give the bounding box: 640x480 at 90 degrees yields 480x640.
        double r = Math.toRadians((rotationDeg % 360 + 360) % 360);
        double c = Math.abs(Math.cos(r)), s = Math.abs(Math.sin(r));
        return new float[] {(float) (srcW * c + srcH * s), (float) (srcW * s + srcH * c)};
    }

    /**
     * 3x3 matrix for center-crop + rotation about the view center.
     * Returns the identity when any dimension is not positive.
     */
    public static float[] matrix(int viewW, int viewH, int srcW, int srcH, int rotationDeg) {
        if (viewW <= 0 || viewH <= 0 || srcW <= 0 || srcH <= 0) return new float[] {1,0,0, 0,1,0, 0,0,1};
        float vcx = viewW / 2f, vcy = viewH / 2f;
        // Points come in as the buffer lies stretched over the view, as TextureView draws it and
        // as CaptureActivity.toView scales them, so pre undoes that stretch, giving the source its
        // own pixel size, and centres it: the view centre stays the view centre.
        float sx = srcW / (float) viewW, sy = srcH / (float) viewH;
        float[] pre = new float[] {sx, 0, vcx - srcW/2f, 0, sy, vcy - srcH/2f, 0, 0, 1};
        float[] rs = rotatedSize(srcW, srcH, rotationDeg);
        // Max rather than min makes the rotated source cover the whole view. A 1080x1920 view with
        // a 640x480 source at 90 degrees gives max(1080/480, 1920/640) = 3.
        float k = Math.max(viewW / rs[0], viewH / rs[1]);
        float[] crop = scaleAbout(k, vcx, vcy);
        float[] rot = rotateAbout(rotationDeg, vcx, vcy);
        return mul(rot, mul(crop, pre));
    }

    /** 3x3 row-major matrix product. */
    public static float[] mul(float[] a, float[] b) {
        float[] o = new float[9];
        for (int r = 0; r < 3; r++)
            for (int cc = 0; cc < 3; cc++) {
                float s = 0;
                for (int i = 0; i < 3; i++) s += a[r*3+i] * b[i*3+cc];
                o[r*3+cc] = s;
            }
        return o;
    }

    static float[] scaleAbout(float k, float cx, float cy) {
        // The translation cx - k*cx keeps (cx, cy) fixed while every other point moves away from
        // or toward it.
        return new float[] {k, 0, cx - k*cx, 0, k, cy - k*cy, 0, 0, 1};
    }

    static float[] rotateAbout(int deg, float cx, float cy) {
        double r = Math.toRadians(deg);
        float cos = (float) Math.cos(r), sin = (float) Math.sin(r);
        // A rotation wrapped in translations so the center stays put; with y pointing down, a
        // positive angle turns points clockwise on screen.
        return new float[] {cos, -sin, cx - cos*cx + sin*cy,
                            sin,  cos, cy - sin*cx - cos*cy, 0, 0, 1};
    }

}

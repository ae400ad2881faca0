package com.selrelio.ibmscan.core;

/** Four-corner perspective (homography) unwarp, bilinear resampled. */
public final class Warp {

    /**
     * Map the quad (corners quad[0]=TL, quad[1]=TR, quad[2]=BR, quad[3]=BL, each {x,y} in
     * this image's pixels) to an axis-aligned rectangle, optionally capped to a
     * max side. Returns a new Img. Degenerate quads fall back to a plain copy.
     */
    public static Img quadToRect(Img src, double[][] quad, int maxSide) {
        double widthTop = dist(quad[0], quad[1]);
        double widthBot = dist(quad[3], quad[2]);
        double hLeft = dist(quad[0], quad[3]);
        double hRight = dist(quad[1], quad[2]);
        int outW = (int) Math.round(Math.max(widthTop, widthBot));
        int outH = (int) Math.round(Math.max(hLeft, hRight));
        if (outW < 8 || outH < 8) return src.copy();

        double scale = maxSide <= 0 ? 1.0 : Math.min(1.0, maxSide / (double) Math.max(outW, outH));
        outW = Math.max(8, (int) Math.round(outW * scale));
        outH = Math.max(8, (int) Math.round(outH * scale));

        // Solve homography mapping dest rect corners -> quad corners, then sample.
        double[][] dst = {{0, 0}, {outW, 0}, {outW, outH}, {0, outH}};
        // Solve for H mapping dst->src (note: build equations dst -> quad).
        double[][] A = new double[8][9];
        for (int i = 0; i < 4; i++) {
            double x = dst[i][0], y = dst[i][1];
            double u = quad[i][0], v = quad[i][1];
            int r = 2 * i;
            A[r] = new double[]{x, y, 1, 0, 0, 0, -x * u, -y * u, u};
            A[r + 1] = new double[]{0, 0, 0, x, y, 1, -x * v, -y * v, v};
        }
        double[] h = solve(A);
        if (h == null) return src.copy();

        Img out = new Img(outW, outH);
        for (int y = 0; y < outH; y++) {
            double cy = y + 0.5;
            for (int x = 0; x < outW; x++) {
                double cx = x + 0.5;
                double den = h[6] * cx + h[7] * cy + 1.0;
                if (Math.abs(den) < 1e-9) den = 1e-9;
                double sx = (h[0] * cx + h[1] * cy + h[2]) / den;
                double sy = (h[3] * cx + h[4] * cy + h[5]) / den;
                out.px[y * outW + x] = src.sample(sx, sy);
            }
        }
        return out;
    }

    static double dist(double[] a, double[] b) { return Math.hypot(a[0] - b[0], a[1] - b[1]); }

    /** Gaussian elimination for an 8x8 system with a 9th augmented column. */
    static double[] solve(double[][] m) {
        int n = 8;
        for (int col = 0; col < n; col++) {
            int piv = col;
            for (int r = col + 1; r < n; r++) if (Math.abs(m[r][col]) > Math.abs(m[piv][col])) piv = r;
            if (Math.abs(m[piv][col]) < 1e-12) return null;
            double[] t = m[col]; m[col] = m[piv]; m[piv] = t;
            double div = m[col][col];
            for (int c = col; c <= n; c++) m[col][c] /= div;
            for (int r = 0; r < n; r++) {
                if (r == col) continue;
                double f = m[r][col];
                if (f == 0) continue;
                for (int c = col; c <= n; c++) m[r][c] -= f * m[col][c];
            }
        }
        double[] res = new double[n];
        for (int i = 0; i < n; i++) res[i] = m[i][n];
        return res;
    }
}

/*
 * Holds a packed ARGB pixel buffer in row-major order (index y*w+x) and builds the pixel
 * operations on it: clamped reads, bounds-checked writes, luma conversion, box-average
 * downscaling, quarter-turn rotation, bilinear sampling and aspect-preserving compositing. blit
 * relies on sample for its interpolation. gray, scaledTo and sample read only the low 24 bits, and
 * rgb always returns opaque pixels, so alpha is dropped on those paths. copy, scaledTo and
 * rotate90 each return an image with a newly allocated buffer.
 */
package com.selrelio.ibmscan.core;

import java.util.Arrays;

/**
 * Tiny RGB image and pixel-buffer helpers.
 */
public final class Img {
    public final int w, h;
    /**
     * Expected to hold exactly w*h entries; the three-argument constructor takes whatever array it
     * is given.
     */
    public final int[] px;            // 0xAARRGGBB

    public Img(int w, int h) { this.w = w; this.h = h; this.px = new int[w * h]; }
    /**
     * Wraps px directly, so writes through either reference are visible to both.
     */
    public Img(int w, int h, int[] px) { this.w = w; this.h = h; this.px = px; }

    public Img copy() { return new Img(w, h, px.clone()); }
    public void fill(int argb) { Arrays.fill(px, argb); }

    /**
     * Out-of-range coordinates are clamped to the nearest edge pixel, so get(-5, 0) returns the
     * pixel at (0, 0).
     */
    public int get(int x, int y) {
        if (x < 0) x = 0; else if (x >= w) x = w - 1;
        if (y < 0) y = 0; else if (y >= h) y = h - 1;
        return px[y * w + x];
    }
    public void set(int x, int y, int argb) {
        // Unlike get, out-of-range writes are silently dropped rather than clamped.
        if (x < 0 || y < 0 || x >= w || y >= h) return;
        px[y * w + x] = argb;
    }

    public static int rgb(int r, int g, int b) {
        // Each channel is clamped before shifting, so rgb(300, -1, 10) gives 0xFFFF000A; alpha is
        // forced to 0xFF.
        return 0xFF000000 | (clamp(r) << 16) | (clamp(g) << 8) | clamp(b);
    }
    public static int clamp(int v) { return v < 0 ? 0 : (v > 255 ? 255 : v); }

    /** Grayscale (luma) buffer, 0..255. */
    public int[] gray() {
        int[] g = new int[w * h];
        for (int i = 0; i < g.length; i++) {
            int p = px[i];
            int r = (p >> 16) & 0xFF, gg = (p >> 8) & 0xFF, b = p & 0xFF;
            // Integer Rec. 601 weights summing to 1000; white gives 255000 / 1000 = 255, so
            // results stay in 0..255.
            g[i] = (299 * r + 587 * gg + 114 * b) / 1000;
        }
        return g;
    }

    /** Area (box-average) downscale so the longest side is <= maxSide. */
    public Img scaledTo(int maxSide) {
        int longSide = Math.max(w, h);
        // An image that is already small enough still comes back as a copy, so callers always get
        // a distinct buffer.
        if (longSide <= maxSide) return copy();
        double s = maxSide / (double) longSide;
        // Example: 4000x3000 with maxSide 1000 gives s = 0.25 and a 1000x750 result, each output
        // pixel averaging a 4x4 block; max(1, ...) keeps very thin images at least one pixel wide.
        int nw = Math.max(1, (int) Math.round(w * s));
        int nh = Math.max(1, (int) Math.round(h * s));
        Img out = new Img(nw, nh);
        // box-average sampling for speed + decent antialias.
        double sx = w / (double) nw, sy = h / (double) nh;
        for (int y = 0; y < nh; y++) {
            // Output row y averages source rows [y0, y1); forcing y1 >= y0 + 1 keeps the span
            // non-empty when it truncates to nothing, and the clamp keeps the last span inside the
            // image.
            int y0 = (int) (y * sy), y1 = Math.max(y0 + 1, (int) ((y + 1) * sy));
            if (y1 > h) y1 = h;
            for (int x = 0; x < nw; x++) {
                int x0 = (int) (x * sx), x1 = Math.max(x0 + 1, (int) ((x + 1) * sx));
                if (x1 > w) x1 = w;
                long rr = 0, gg = 0, bb = 0, n = 0;
                for (int yy = y0; yy < y1; yy++)
                    for (int xx = x0; xx < x1; xx++) {
                        int p = px[yy * w + xx];
                        rr += (p >> 16) & 0xFF; gg += (p >> 8) & 0xFF; bb += p & 0xFF; n++;
                    }
                if (n == 0) n = 1;
                out.px[y * nw + x] = rgb((int) (rr / n), (int) (gg / n), (int) (bb / n));
            }
        }
        return out;
    }

    /** Rotate 90-degree CW "quarters" times (taken modulo 4). */
    public Img rotate90(int quarters) {
        // Also normalises negative counts: quarters = -1 gives ((-1 % 4) + 4) % 4 = 3 clockwise
        // turns, which is one counter-clockwise turn.
        int q = ((quarters % 4) + 4) % 4;
        if (q == 0) return copy();
        Img cur = this;
        for (int k = 0; k < q; k++) {
            // rotate 90 cw: new(x,y) = src(y, h-1-x) with new dims (h,w)
            Img out = new Img(cur.h, cur.w);
            for (int y = 0; y < cur.h; y++)
                for (int x = 0; x < cur.w; x++)
                    out.px[x * out.w + (cur.h - 1 - y)] = cur.px[y * cur.w + x];
            cur = out;
        }
        return cur;
    }

    /** Sample a bilinear pixel at fractional coords; clamps to edges. */
    public int sample(double fx, double fy) {
        // Clamping to [0, w-1] keeps all four neighbour reads in bounds; on the last column x1
        // collapses onto x0.
        if (fx < 0) fx = 0; else if (fx > w - 1) fx = w - 1;
        if (fy < 0) fy = 0; else if (fy > h - 1) fy = h - 1;
        int x0 = (int) fx, y0 = (int) fy;
        int x1 = Math.min(x0 + 1, w - 1), y1 = Math.min(y0 + 1, h - 1);
        // Example: fx = 2.25 blends columns 2 and 3 with weights 0.75 and 0.25.
        double dx = fx - x0, dy = fy - y0;
        int p00 = px[y0 * w + x0], p10 = px[y0 * w + x1];
        int p01 = px[y1 * w + x0], p11 = px[y1 * w + x1];
        double r1 = ((p00 >> 16) & 0xFF) * (1 - dx) + ((p10 >> 16) & 0xFF) * dx;
        double r2 = ((p01 >> 16) & 0xFF) * (1 - dx) + ((p11 >> 16) & 0xFF) * dx;
        double g1 = ((p00 >> 8) & 0xFF) * (1 - dx) + ((p10 >> 8) & 0xFF) * dx;
        double g2 = ((p01 >> 8) & 0xFF) * (1 - dx) + ((p11 >> 8) & 0xFF) * dx;
        double b1 = (p00 & 0xFF) * (1 - dx) + (p10 & 0xFF) * dx;
        double b2 = (p01 & 0xFF) * (1 - dx) + (p11 & 0xFF) * dx;
        // The cast truncates rather than rounds.
        int R = (int) (r1 * (1 - dy) + r2 * dy);
        int G = (int) (g1 * (1 - dy) + g2 * dy);
        int B = (int) (b1 * (1 - dy) + b2 * dy);
        return rgb(R, G, B);
    }

    /**
     * Composite {@code src} into the box (ox, oy, boxW, boxH) of this image, aspect kept:
     * with {@code fit} the source is cropped to fill the box, otherwise it is letterboxed
     * (edge pixels repeat outside the source).
     */
    public void blit(Img src, int ox, int oy, int boxW, int boxH, boolean fit) {
        if (boxW <= 0 || boxH <= 0) return;
        // regionW/regionH/offx/offy: the source region (in source pixels) mapped onto the box.
        double regionW = src.w, regionH = src.h, offx = 0, offy = 0;
        double sa = regionW / regionH, ba = boxW / (double) boxH;
        // The width is cropped when filling the box with a relatively wider source, or when
        // letterboxing a relatively narrower one. Example: a 200x100 source into a 100x100 box
        // with fit takes the centred 100x100 region (offx = 50). Without fit, regionH becomes 200
        // and offy = -50, and sample clamps the rows outside the source to its edge.
        if (fit == (sa > ba)) { double cw = ba * regionH; offx = (regionW - cw) / 2; regionW = cw; }
        else { double ch = regionW / ba; offy = (regionH - ch) / 2; regionH = ch; }
        for (int y = 0; y < boxH; y++) {
            int dy = oy + y;
            // Destination rows outside this image are skipped, so the box may extend past the
            // image edges.
            if (dy < 0 || dy >= h) continue;
            // Samples at pixel centres (y + 0.5) so the box spans the region evenly.
            double fy = offy + (y + 0.5) * regionH / boxH;
            for (int x = 0; x < boxW; x++) {
                int dx = ox + x;
                if (dx < 0 || dx >= w) continue;
                double fx = (x + 0.5) * regionW / boxW + offx;
                px[dy * w + dx] = src.sample(fx, fy);
            }
        }
    }
}

/*
 * Turns a scanned page image into filtered results chosen by an integer mode: apply maps each mode
 * constant to one routine, and every public routine except blendInPlace returns an Img instead of
 * changing its input. The adaptive filters (whiten, magic, blackWhite) take the gray levels of the
 * image and let windows stream the mean and standard deviation of each pixel's clipped square
 * neighbourhood into a Win callback, which writes that pixel's output. The global filters
 * (enhanceColor, gray) stretch levels between histogram percentiles. adjust and the blend methods
 * mix per channel and carry over the base alpha.
 */
package com.selrelio.ibmscan.core;

/** Pixel filters: color/gray auto-levels, adaptive black&white, whitening, sharpen, manual adjust. */
public final class Filters {
    /**
     * Mode codes for apply; any value it does not match, ORIGINAL included, reaches the default
     * branch and yields a plain copy.
     */
    public static final int ORIGINAL = 0, COLOR = 1, BW = 2, GRAY = 3, SHARPEN = 4, NO_SHADOW = 5, MAGIC = 6, SOFT = 7;
    /**
     * Display labels indexed by mode code, so the eight entries must stay in the same order as the
     * constants above.
     */
    public static final String[] NAMES_AR = {
        "أصلي", "ملوّن محسّن", "أبيض وأسود", "رمادي", "توضيح", "بدون الظل", "إضاءة عالية", "تدرّج ناعم"
    };

    public static Img apply(Img src, int mode) {
        switch (mode) {
            case COLOR: return enhanceColor(src);
            case GRAY: return gray(src);
            case BW: return blackWhite(src);
            case SHARPEN: return sharpen(src);
            // The three whitening presets differ only in thresholds and ink tone; NO_SHADOW keeps
            // pixels at 90% or more of their local mean pure white, fully inks those at 66% or
            // less, paints ink around gray 55 and multiplies chroma by 2.4.
            case NO_SHADOW: return whiten(src, 0.90f, 0.66f, 55, 2.4f);
            case MAGIC: return whiten(src, 0.93f, 0.60f, 65, 3.2f);
            case SOFT: return whiten(src, 0.95f, 0.48f, 70, 2.0f);
            default: return src.copy();
        }
    }

    /**
     * Shadow removal: estimate the paper brightness on a coarse grid (95th
     * percentile of luminance per cell, at least 60), interpolate it
     * bilinearly and scale each pixel's channels by 255 / estimate (capped
     * at 3x), so color ratios are kept while shaded paper is lifted.
     */
    private static Img removeShadow(Img src) {
        Img out = src.copy();
        int w = out.w, h = out.h;

        // Cell side is at least 48 px, otherwise a fourteenth of the shorter side; a 1400x2000
        // image gives cell 100, cols 14 and rows 20, and the ceiling division lets the last cell
        // in each direction be partial.
        final int cell = Math.max(48, Math.min(w, h) / 14);
        final int cols = (w + cell - 1) / cell;
        final int rows = (h + cell - 1) / cell;
        final float[] paper = new float[cols * rows];
        for (int gy = 0; gy < rows; gy++) for (int gx = 0; gx < cols; gx++) {
            // Each cell gets a fresh histogram, and n counts only the pixels inside the possibly
            // clipped cell.
            int[] h256 = new int[256]; int n = 0;
            int y2 = Math.min(h, (gy + 1) * cell), x2 = Math.min(w, (gx + 1) * cell);
            for (int y = gy * cell; y < y2; y++) for (int x = gx * cell; x < x2; x++, n++) {
                int c = out.px[y * w + x];
                // Luma weights 77, 150 and 29 sum to 256, so the shift by 8 keeps the bin index
                // within 0..255.
                h256[((c >> 16 & 255) * 77 + (c >> 8 & 255) * 150 + (c & 255) * 29) >> 8]++;
            }
            // With n of 100 the target is 95, and the first level where the running count reaches
            // it becomes the estimate, floored at 60 so a dark cell cannot produce a huge gain.
            int target = (int) (n * 0.95), acc = 0, lvl = 255;
            for (int i = 0; i < 256; i++) {
                acc += h256[i];
                if (acc >= target) { lvl = Math.max(60, i); break; }
            }
            paper[gy * cols + gx] = lvl;
        }

        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) {
            // bilinear interpolation of the four surrounding cell estimates
            float fx = x / (float) cell - 0.5f, fy = y / (float) cell - 0.5f;
            // Cell centres sit half a cell in, so subtracting 0.5 puts coordinates on the grid of
            // centres; pixels before the first centre get negative values that gridAt clamps.
            float est = sampleGrid(paper, cols, rows, fx, fy);
            // Gain is 255 over the estimate, capped at 3: an estimate of 200 gives 1.275, and any
            // estimate of 85 or less hits the cap.
            float mult = Math.min(3f, 255f / Math.max(60f, est));
            int p = y * w + x, c = out.px[p];
            // Alpha is kept and all three channels get the same factor, clipped at 255, which
            // preserves their ratios until one saturates.
            out.px[p] = (c & 0xFF000000)
                    | (Math.min(255, (int) ((c >> 16 & 255) * mult)) << 16)
                    | (Math.min(255, (int) ((c >> 8 & 255) * mult)) << 8)
                    |  Math.min(255, (int) ((c & 255) * mult));
        }
        return out;
    }

    /**
     * Mixes the four grid values around (fx, fy) by the fractional offsets tx and ty, each in
     * [0,1); for fx 2.25 the horizontal mix takes 75% of column 2 and 25% of column 3.
     */
    private static float sampleGrid(float[] g, int cols, int rows, float fx, float fy) {
        int x0 = (int) Math.floor(fx), y0 = (int) Math.floor(fy);
        float tx = fx - x0, ty = fy - y0;
        float v00 = gridAt(g, cols, rows, x0, y0), v10 = gridAt(g, cols, rows, x0 + 1, y0);
        float v01 = gridAt(g, cols, rows, x0, y0 + 1), v11 = gridAt(g, cols, rows, x0 + 1, y0 + 1);
        return (v00 * (1 - tx) + v10 * tx) * (1 - ty) + (v01 * (1 - tx) + v11 * tx) * ty;
    }

    /**
     * Clamping the indexes repeats the border cell for samples past the outer centres instead of
     * reading outside the array.
     */
    private static float gridAt(float[] g, int cols, int rows, int x, int y) {
        if (x < 0) x = 0; else if (x >= cols) x = cols - 1;
        if (y < 0) y = 0; else if (y >= rows) y = rows - 1;
        return g[y * cols + x];
    }

    /** Exact (clamped) box mean via an integral image. */
    private static int[] boxMean(int[] v, int w, int h, int r) {
        // Summed-area table with an extra leading zero row and column, so entry (y+1, x+1) holds
        // the sum of every value at or above and left of (x, y).
        long[] s = new long[(w + 1) * (h + 1)];
        for (int y = 0; y < h; y++) {
            long row = 0;
            // row is the running sum of the current row; adding the entry directly above extends
            // it to a full rectangle sum.
            for (int x = 0; x < w; x++) { row += v[y * w + x]; s[(y + 1) * (w + 1) + x + 1] = s[y * (w + 1) + x + 1] + row; }
        }
        int[] out = new int[w * h];
        for (int y = 0; y < h; y++) {
            // The window is clipped at the borders, so edge pixels average fewer samples rather
            // than padding.
            int y0 = Math.max(0, y - r), y1 = Math.min(h - 1, y + r);
            for (int x = 0; x < w; x++) {
                int x0 = Math.max(0, x - r), x1 = Math.min(w - 1, x + r);
                // Inclusion-exclusion over the four corners gives the sum of the clipped window;
                // with r 1 at (0,0) it covers a 2x2 block and divides by 4.
                long sum = s[(y1 + 1) * (w + 1) + x1 + 1] - s[y0 * (w + 1) + x1 + 1] - s[(y1 + 1) * (w + 1) + x0] + s[y0 * (w + 1) + x0];
                out[y * w + x] = (int) (sum / (Math.max(1, (x1 - x0 + 1) * (y1 - y0 + 1))));
            }
        }
        return out;
    }

    /**
     * Compares each pixel's gray level to its local window mean: pixels close
     * to the mean become white, darker ones get the color gained by
     * 0.55 * 255 / mean, with a smooth transition in between.
     */
    public static Img magic(Img src) {
        int w = src.w, h = src.h;
        int[] g = src.gray();
        Img out = new Img(w, h);
        final int[] srcPx = src.px;
        final int[] gray = g;
        // Radius is at least 8, otherwise a twentieth of the shorter side; a 1000x1400 page uses r
        // 50, a 101x101 window.
        final int r = Math.max(8, Math.min(w, h) / 20);
        windows(g, w, h, r, new Win() {
            @Override public void onWindow(int i, int mean, int std) {
                int c = srcPx[i];
                int rr = c >> 16 & 255, gg = c >> 8 & 255, bb = c & 255;
                // Flooring the mean at 20 keeps the ratio and the gain from exploding in very dark
                // neighbourhoods.
                double ref = Math.max(20, mean);
                double ratio = gray[i] / ref, amount;
                // smoothstep between 0.55 (full ink) and 0.90 (paper)
                if (ratio >= 0.90) amount = 0;
                else if (ratio <= 0.55) amount = 1;
                else { double t = (0.90 - ratio) / 0.35; amount = t * t * (3 - 2 * t); }
                // Pixels near their local mean skip the colour math and become pure white.
                if (amount <= 0) { out.px[i] = Img.rgb(255, 255, 255); return; }

                // The 0.55 factor maps a pixel equal to its mean to about 140; with mean 200 a
                // channel of 100 gives 100 * 1.275 * 0.55, about 70, before mixing.
                double gain = 255.0 / ref;
                // (x - 255) * amount + 255 mixes linearly from white at amount 0 to x at amount 1.
                int cr = clamp((int) ((clamp((int) (rr * gain * 0.55)) - 255) * amount + 255.0));
                int cg = clamp((int) ((clamp((int) (gg * gain * 0.55)) - 255) * amount + 255.0));
                int cb = clamp((int) ((clamp((int) (bb * gain * 0.55)) - 255) * amount + 255.0));
                out.px[i] = Img.rgb(cr, cg, cb);
            }
        });
        return out;
    }

    /**
     * Adaptive whitening: each pixel's gray level is compared to the mean of
     * its local window. Pixels at or above highT of the mean become white,
     * those at or below lowT get targetWhite plus the pixel's chroma scaled by
     * chromaKeep, with a smoothstep blend in between.
     */
    public static Img whiten(Img src, final float highT, final float lowT, final int targetWhite, final float chromaKeep) {
        int w = src.w, h = src.h;
        int[] g = src.gray(), p = src.px;
        Img out = new Img(w, h);
        // Same window radius rule as magic: at least 8, otherwise a twentieth of the shorter side.
        final int r = Math.max(8, Math.min(w, h) / 20);
        final int[] srcPx = p;
        final int[] gray = g;
        windows(g, w, h, r, new Win() {
            @Override public void onWindow(int i, int mean, int std) {
                int c = srcPx[i];
                int rr = c >> 16 & 255, gg = c >> 8 & 255, bb = c & 255;
                double ratio = gray[i] / (double) Math.max(20, mean), amount;
                // The blend branch runs only when lowT < ratio < highT; with MAGIC's 0.93 and 0.60
                // a ratio of 0.765 gives t 0.5 and amount 0.5. If highT is not above lowT the two
                // tests cover every ratio and pixels are only white or full ink.
                if (ratio >= highT) amount = 0;
                else if (ratio <= lowT) amount = 1;
                else { double t = (highT - ratio) / (highT - lowT); amount = t * t * (3 - 2 * t); }
                if (amount <= 0) { out.px[i] = Img.rgb(255, 255, 255); return; }

                // Integer Rec. 601 luma; channel minus luma leaves chroma, scaled by chromaKeep
                // around targetWhite. NO_SHADOW ink (120,80,80) has lum 91, so red becomes 55 + 29
                // * 2.4 = 124 and green and blue 55 - 11 * 2.4 = 28.
                int lum = (rr * 299 + gg * 587 + bb * 114) / 1000;
                int cr = clamp((int) (targetWhite + (rr - lum) * chromaKeep));
                int cg = clamp((int) (targetWhite + (gg - lum) * chromaKeep));
                int cb = clamp((int) (targetWhite + (bb - lum) * chromaKeep));
                // The ink colour is then mixed with white by amount, as in magic.
                out.px[i] = Img.rgb(clamp((int) ((cr - 255) * amount + 255.0)),
                        clamp((int) ((cg - 255) * amount + 255.0)),
                        clamp((int) ((cb - 255) * amount + 255.0)));
            }
        });
        return out;
    }

    /** Blend another same-size image into base in-place: 0=base, 100=top
     *  (ARGB ints; blends RGB only, keeps base alpha). */
    public static void blendInPlace(Img base, Img top, int pct) {
        // At 100 or more the whole top array, alpha included, is copied over base; top must be at
        // least as long as base.
        if (pct >= 100) { System.arraycopy(top.px, 0, base.px, 0, base.px.length); return; }
        if (pct <= 0) return;
        // pct 25 with base 200 and top 100 gives 200 * 0.75 + 100 * 0.25 = 175, truncated toward
        // zero.
        double f = pct / 100.0;
        for (int i = 0; i < base.px.length; i++) {
            int a = base.px[i], b = top.px[i];
            base.px[i] = (a & 0xFF000000)
                    | ((int) (((a >> 16 & 255) * (1 - f) + (b >> 16 & 255) * f)) << 16)
                    | ((int) (((a >> 8 & 255) * (1 - f) + (b >> 8 & 255) * f)) << 8)
                    | (int) ((a & 255) * (1 - f) + (b & 255) * f);
        }
    }

    /** Blend another same-size image: 0=base, 100=top. */
    public static Img blend(Img base, Img top, int pct) {
        // The extreme cases return an input object itself, not a copy, so changing the result
        // changes that input.
        if (pct >= 100) return top;
        if (pct <= 0) return base;
        // The copy supplies the alpha and the array; the RGB bytes are overwritten below.
        Img o = base.copy();
        double f = pct / 100.0;
        for (int i = 0; i < o.px.length; i++) {
            int a = base.px[i], b = top.px[i];
            o.px[i] = (a & 0xFF000000)
                    | ((int) (((a >> 16 & 255) * (1 - f) + (b >> 16 & 255) * f)) << 16)
                    | ((int) (((a >> 8 & 255) * (1 - f) + (b >> 8 & 255) * f)) << 8)
                    | (int) ((a & 255) * (1 - f) + (b & 255) * f);
        }
        return o;
    }

    // 256-bin histogram of the byte at the given bit shift
    private static int[] hist(int[] v, int shift) {
        int[] h = new int[256];
        for (int x : v) h[(x >> shift) & 255]++;
        return h;
    }

    /**
     * Returns the first level whose cumulative count reaches the truncated n * p, for example 500
     * for n 1000 and p 0.5; 255 comes back only when the histogram holds fewer counts than the
     * target.
     */
    private static int percentile(int[] h, int n, double p) {
        int target = (int) (n * p), acc = 0;
        for (int i = 0; i < 256; i++) { acc += h[i]; if (acc >= target) return i; }
        return 255;
    }

    /** Manual adjust: contrast ±100, brightness ±100, sharpen 0..100. */
    public static Img adjust(Img src, int contrast, int brightness, int sharpenAmt) {
        Img out = src.copy();
        if (contrast != 0 || brightness != 0) {
            // Contrast becomes a factor from 0 to 2 that is squared, so -100 flattens every
            // channel to 128 plus brightness, 0 leaves it, and +100 multiplies the distance from
            // 128 by 4.
            double c = (contrast + 100.0) / 100.0;
            double cf = c * c;
            // Brightness ±100 becomes an offset of ±127, since 100 * 255 / 200 truncates 127.5.
            int b = brightness * 255 / 200;
            for (int i = 0; i < out.px.length; i++) {
                int p = out.px[i];
                int r = (int) ((((p >> 16) & 255) - 128) * cf + 128.0 + b);
                int g = (int) ((((p >> 8) & 255) - 128) * cf + 128.0 + b);
                int bl = (int) (((p & 255) - 128) * cf + 128.0 + b);
                out.px[i] = (p & 0xFF000000) | (clamp(r) << 16) | (clamp(g) << 8) | clamp(bl);
            }
        }
        if (sharpenAmt > 0) {
            // Sharpening runs on the already contrast-adjusted copy and is blended back by k, so
            // 50 mixes the two half and half.
            Img sharp = sharpen(out);
            double k = Math.min(1.0, sharpenAmt / 100.0);
            for (int i = 0; i < out.px.length; i++) {
                int a = out.px[i], b = sharp.px[i];
                out.px[i] = (a & 0xFF000000)
                        | (clamp((int) ((a >> 16 & 255) * (1 - k) + (b >> 16 & 255) * k)) << 16)
                        | (clamp((int) ((a >> 8 & 255) * (1 - k) + (b >> 8 & 255) * k)) << 8)
                        | clamp((int) ((a & 255) * (1 - k) + (b & 255) * k));
            }
        }
        return out;
    }

    public static int clamp(int v) { return v < 0 ? 0 : (v > 255 ? 255 : v); }

    /** Per-channel auto-levels (1.5%–98.5%) + mild saturation boost → vivid color. */
    public static Img enhanceColor(Img src) {
        int n = src.w * src.h;
        int[] r = new int[n], gch = new int[n], b = new int[n];
        for (int i = 0; i < n; i++) {
            int p = src.px[i];
            r[i] = p >> 16 & 255; gch[i] = p >> 8 & 255; b[i] = p & 255;
        }
        // Each channel is stretched on its own histogram, which can shift colour casts as well as
        // contrast.
        int[] hr = hist(r, 0), hg = hist(gch, 0), hb = hist(b, 0);
        int rLo = percentile(hr, n, 0.015), rHi = percentile(hr, n, 0.985);
        int gLo = percentile(hg, n, 0.015), gHi = percentile(hg, n, 0.985);
        int bLo = percentile(hb, n, 0.015), bHi = percentile(hb, n, 0.985);
        // A channel spanning under 20 levels keeps the full 0..255 range rather than being
        // stretched, which also keeps the divisor below from becoming zero or tiny.
        if (rHi - rLo < 20) { rLo = 0; rHi = 255; }   // tiny dynamic range → leave it
        if (gHi - gLo < 20) { gLo = 0; gHi = 255; }
        if (bHi - bLo < 20) { bLo = 0; bHi = 255; }
        Img out = new Img(src.w, src.h);
        double sat = 1.18; // boost chroma away from gray
        for (int i = 0; i < n; i++) {
            // Linear stretch mapping Lo to 0 and Hi to 255; with rLo 30 and rHi 230, red 130
            // becomes 100 * 255 / 200 = 127.
            int rr = Img.clamp((r[i] - rLo) * 255 / (rHi - rLo));
            int gg = Img.clamp((gch[i] - gLo) * 255 / (gHi - gLo));
            int bb = Img.clamp((b[i] - bLo) * 255 / (bHi - bLo));
            int lum = (rr * 299 + gg * 587 + bb * 114) / 1000; // saturation boost around luma
            // Each channel moves 18% further from luma; luma 100 and red 150 give 100 + 50 * 1.18
            // = 159.
            rr = Img.clamp((int) (lum + (rr - lum) * sat));
            gg = Img.clamp((int) (lum + (gg - lum) * sat));
            bb = Img.clamp((int) (lum + (bb - lum) * sat));
            out.px[i] = Img.rgb(rr, gg, bb);
        }
        return out;
    }

    /** Auto-levelled (1%–99%) grayscale. */
    public static Img gray(Img src) {
        int n = src.w * src.h;
        int[] g = src.gray();
        int[] h = new int[256];
        // Gray levels index the histogram directly, so src.gray() must yield values in 0..255.
        for (int v : g) h[v]++;
        int lo = percentile(h, n, 0.01), hi = percentile(h, n, 0.99);
        if (hi - lo < 20) { lo = 0; hi = 255; }
        Img out = new Img(src.w, src.h);
        for (int i = 0; i < n; i++) {
            // Same stretch as enhanceColor, using the 1% and 99% levels and the same 20-level
            // guard.
            int v = Img.clamp((g[i] - lo) * 255 / (hi - lo));
            out.px[i] = Img.rgb(v, v, v);
        }
        return out;
    }

    /**
     * windows calls it once per pixel in row-major order with the pixel index and the truncated
     * mean and standard deviation of its window.
     */
    private interface Win { void onWindow(int i, int mean, int std); }

    /**
     * Adaptive binarization (Sauvola-style) on local window statistics:
     * ink threshold T = m * (1 + k*(s/R - 1)) with k = 0.34, R = 128,
     * followed by a despeckle pass that removes isolated dark pixels.
     */
    public static Img blackWhite(Img src) {
        int w = src.w, h = src.h;
        int[] g = src.gray();
        Img out = new Img(w, h);
        // Radius is half the window side, and the side is at least 21; small images use r 10, and
        // a shorter side of 1800 gives 100 / 2 = 50.
        final int r = Math.max(21, Math.min(w, h) / 18) / 2;
        final int[] gray = g;
        windows(g, w, h, r, new Win() {
            @Override public void onWindow(int i, int mean, int std) {
                // Mean 200 and std 20 give a threshold of 200 * (1 + 0.34 * (0.156 - 1)), about
                // 143, so gray 140 turns black; low-variance areas drop the threshold well below
                // the mean and stay white.
                out.px[i] = gray[i] < mean * (1 + 0.34 * (std / 128.0 - 1)) ? Img.rgb(0, 0, 0) : Img.rgb(255, 255, 255);
            }
        });
        despeckle(out);
        return out;
    }

    /** Turns dark pixels without any dark 8-neighbour white. */
    private static void despeckle(Img bw) {
        int w = bw.w, h = bw.h;
        // Reads come from a snapshot, so pixels whitened earlier in the scan still count as dark
        // neighbours for later ones.
        int[] cur = bw.px.clone();
        final int thr = 60; // "black enough to be ink"
        // Skipping the outer ring keeps all eight neighbour reads in bounds, and edge pixels are
        // never changed.
        for (int y = 1; y < h - 1; y++) for (int x = 1; x < w - 1; x++) {
            int i = y * w + x;
            // Only the blue byte is tested, which suffices because the thresholded image holds
            // pure black and white.
            if ((cur[i] & 255) > thr) continue; // not ink
            int dark = 0;
            for (int dy = -1; dy <= 1; dy++) for (int dx = -1; dx <= 1; dx++)
                if ((dx != 0 || dy != 0) && (cur[i + dy * w + dx] & 255) < thr) dark++;
            if (dark == 0) bw.px[i] = Img.rgb(255, 255, 255); // isolated speck → clean paper
        }
    }

    /** Unsharp mask on luminance. */
    public static Img sharpen(Img src) {
        int w = src.w, h = src.h;
        int[] g = src.gray();
        int[] blur = EdgeDetect.boxBlur(g, w, h, 1);
        Img out = new Img(w, h);
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) {
            int i = y * w + x;
            int p = src.px[i];
            // Detail is gray minus blurred gray times 1.1 with integer division, added equally to
            // all three channels; gray 120 against blur 100 adds 22.
            int hi = (g[i] - blur[i]) * 11 / 10;
            out.px[i] = Img.rgb(Img.clamp((p >> 16 & 255) + hi),
                    Img.clamp((p >> 8 & 255) + hi),
                    Img.clamp((p & 255) + hi));
        }
        return out;
    }

    /**
     * Sliding-window mean/deviation over a (2r+1)x(2r+1) window clipped to the
     * image, using running per-column sums so only two w-sized arrays are needed.
     */
    private static void windows(int[] g, int w, int h, int r, Win win) {
        // running sums per column over the current vertical window
        long[] colSum = new long[w], colSq = new long[w];
        // Loads column sums with rows 0..r, the clipped vertical window of row 0.
        int y0 = -r, y1 = r;
        for (int y = Math.max(0, y0); y <= Math.min(h - 1, y1); y++)
            for (int x = 0; x < w; x++) { long v = g[y * w + x]; colSum[x] += v; colSq[x] += v * v; }
        for (int y = 0; y < h; y++) {
            // horizontal sliding window over colSum/colSq
            int top = y - r, bot = y + r;
            int vy0 = Math.max(0, top), vy1 = Math.min(h - 1, bot);
            int hx0 = -r, hx1 = r;
            long s = 0, sq = 0;
            // Loads the horizontal sum with columns 0..r, the window of x = 0.
            for (int x = 0; x <= Math.min(w - 1, hx1); x++) { s += colSum[x]; sq += colSq[x]; }
            for (int x = 0; x < w; x++) {
                int a = Math.max(0, x + hx0), b = Math.min(w - 1, x + hx1);
                // Area counts only the clipped window; with r 8 the top-left pixel covers 9x9 = 81
                // values.
                long area = (long) (b - a + 1) * (vy1 - vy0 + 1);
                long mean = s / area;
                // Variance is the mean of squares minus the squared mean, both truncated; clamping
                // at zero absorbs the slightly negative results that truncation can give.
                long var = Math.max(0L, sq / area - mean * mean);
                win.onWindow(y * w + x, (int) mean, (int) Math.sqrt(var));
                // After the callback the window slides right: column x+r+1 enters and column x-r
                // leaves, each only when it lies inside the image.
                if (x + hx1 + 1 < w) { s += colSum[x + hx1 + 1]; sq += colSq[x + hx1 + 1]; }
                if (x + hx0 >= 0) { s -= colSum[x + hx0]; sq -= colSq[x + hx0]; }
            }
            // advance vertical window: add row y+1+r, remove row y-r
            int newRow = y + 1 + r;
            // Adding row y+1+r and removing row y-r leaves the column sums covering rows
            // y+1-r..y+1+r, the vertical window of the next row.
            if (newRow < h) for (int x = 0; x < w; x++) { long v = g[newRow * w + x]; colSum[x] += v; colSq[x] += v * v; }
            int oldRow = y - r;
            if (oldRow >= 0) for (int x = 0; x < w; x++) { long v = g[oldRow * w + x]; colSum[x] -= v; colSq[x] -= v * v; }
        }
    }

}

/*
 * Looks for a document outline in a photo with a Hough transform. detect works on a copy shrunk to
 * at most 720 px on the long side: it blurs the grey values, takes Sobel gradient magnitudes, and
 * lets each pixel above an adaptive threshold vote for every line through it. The strongest
 * distinct lines are sorted into near-vertical and near-horizontal sets. Each pair from each set
 * forms a candidate quad whose corners are line intersections. Candidates pass area, convexity and
 * bounds tests before a score built from votes, area and squareness ranks them, and any chosen
 * corners are scaled back by the shrink factor.
 */
package com.selrelio.ibmscan.core;

import java.util.ArrayList;
import java.util.List;

/**
 * Offline document-edge detection (pure Java, no Android): downscale -> blur ->
 * Sobel -> Hough lines -> quadrilateral selection.
 */
public final class EdgeDetect {

    /** @return quad corners [TL,TR,BR,BL] in ORIGINAL image pixels, or null. */
    public static double[][] detect(Img source) {
        Img img = source;
        double scale = 1.0;
        int longSide = Math.max(img.w, img.h);
        int target = 720;
        if (longSide > target) {
            // A 3000x4000 photo gives scale 0.18, and the chosen corners are divided by it at the
            // end.
            scale = target / (double) longSide;
            img = source.scaledTo(target);
        }
        int w = img.w, h = img.h;
        if (w < 40 || h < 40) return null;

        int[] smooth = boxBlur(img.gray(), w, h, 1);
        // Sobel magnitude (interior pixels only)
        float[] mag = new float[w * h];
        double sum = 0, sumSq = 0;
        int interior = 0;
        // Border rows and columns keep magnitude 0, so they never pass the threshold (at least 50)
        // in the voting loop.
        for (int y = 1; y < h - 1; y++)
            for (int x = 1; x < w - 1; x++, interior++) {
                int i = y * w + x;
                int gx = -smooth[i - w - 1] - 2 * smooth[i - 1] - smooth[i + w - 1]
                        + smooth[i - w + 1] + 2 * smooth[i + 1] + smooth[i + w + 1];
                int gy = -smooth[i - w - 1] - 2 * smooth[i - w] - smooth[i - w + 1]
                        + smooth[i + w - 1] + 2 * smooth[i + w] + smooth[i + w + 1];
                mag[i] = (float) Math.sqrt(gx * (double) gx + gy * (double) gy);
                double m = mag[i];
                sum += m;
                sumSq += m * m;
            }
        double mean = sum / interior;
        double var = Math.max(0, sumSq / interior - mean * mean);
        // The threshold is the mean plus 1.1 standard deviations, floored at 50. A mean of 20 with
        // deviation 30 gives 53; a mean of 10 with deviation 20 would give 32 and is raised to 50.
        double threshold = Math.max(50, mean + 1.1 * Math.sqrt(var));

        // Hough accumulator; theta step is 2 degrees
        int thetaBins = 90;
        double maxRho = Math.ceil(Math.sqrt(w * (double) w + h * (double) h));
        // Rho = x cos(theta) + y sin(theta) lies within plus or minus the diagonal, so shifting by
        // rhoOffset makes it a non-negative index, and the extra bins absorb rounding. A 540x720
        // image has a diagonal of 900 and 1803 rho bins.
        int rhoOffset = (int) maxRho;
        int rhoBins = rhoOffset * 2 + 3;
        int[][] acc = new int[thetaBins][rhoBins];
        double[] cosTbl = new double[thetaBins], sinTbl = new double[thetaBins];
        for (int t = 0; t < thetaBins; t++) {
            double theta = t * 0.03490658503988659;
            cosTbl[t] = Math.cos(theta);
            sinTbl[t] = Math.sin(theta);
        }
        int edges = 0;
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) {
                if (mag[y * w + x] <= threshold) continue;
                edges++;
                for (int t = 0; t < thetaBins; t++) {
                    int rho = (int) Math.round(x * cosTbl[t] + y * sinTbl[t]) + rhoOffset;
                    if (rho >= 0 && rho < rhoBins) acc[t][rho]++;
                }
            }
        // Fewer than 60 edge pixels are too few to trust any line.
        if (edges < 60) return null;

        // strong local peaks {theta bin, rho bin, votes}
        List<int[]> peaks = new ArrayList<>();
        int peakMax = 0;
        for (int t = 0; t < thetaBins; t++)
            for (int r = 0; r < rhoBins; r++) peakMax = Math.max(peakMax, acc[t][r]);
        // A peak must reach 28 percent of the strongest bin and at least 12 votes.
        int minVotes = Math.max(12, (int) (peakMax * 0.28));
        for (int t = 0; t < thetaBins; t++)
            for (int r = 1; r < rhoBins - 1; r++) {
                int v = acc[t][r];
                // Local maximum along rho only, with ties allowed, so a flat run yields several
                // peaks that the de-duplication below merges.
                if (v >= minVotes && v >= acc[t][r - 1] && v >= acc[t][r + 1])
                    peaks.add(new int[]{t, r, v});
            }
        // Strongest first, so de-duplication keeps the best line of each cluster and the cap of
        // six per direction later keeps the strongest lines.
        peaks.sort((p1, p2) -> p2[2] - p1[2]);
        // de-duplicate near-identical (theta,rho) lines
        List<int[]> kept = new ArrayList<>();
        for (int[] p : peaks) {
            boolean dup = false;
            for (int[] k : kept) {
                int dTheta = Math.abs(p[0] - k[0]);
                // Theta distance wraps around, so bins 0 and 89 count as 1 apart. Lines within 3
                // bins (6 degrees) and 14 rho bins are treated as one.
                if (Math.min(dTheta, thetaBins - dTheta) <= 3 && Math.abs(p[1] - k[1]) <= 14) {
                    dup = true;
                    break;
                }
            }
            if (!dup) kept.add(p);
            if (kept.size() >= 28) break;
        }
        if (kept.size() < 3) return null;

        // classify
        List<double[]> vertical = new ArrayList<>(), horizontal = new ArrayList<>();
        for (int[] p : kept) {
            double theta = p[0] * 0.03490658503988659;
            double c = cosTbl[p[0]], s = sinTbl[p[0]];
            double rho = p[1] - rhoOffset;
            // Theta is the line's normal, so |cos| > 0.8 means a normal near the x axis and
            // therefore a near-vertical line. Lines at roughly 37 to 53 degrees fit neither set
            // and are dropped.
            if (Math.abs(c) > 0.8 && Math.abs(c) >= Math.abs(s))
                vertical.add(new double[]{theta, rho, p[2]});
            else if (Math.abs(s) > 0.8)
                horizontal.add(new double[]{theta, rho, p[2]});
        }
        if (vertical.size() < 2 || horizontal.size() < 2) return null;
        while (vertical.size() > 6) vertical.remove(vertical.size() - 1);
        while (horizontal.size() > 6) horizontal.remove(horizontal.size() - 1);

        // best quadrilateral by score
        double imgArea = (double) w * h;
        double[][] best = null;
        double bestScore = -1;
        for (int i = 0; i < vertical.size(); i++)
            for (int j = 0; j < vertical.size(); j++) {
                if (i == j) continue;
                double[] vl = vertical.get(i), vr = vertical.get(j);
                // Both orders of each pair are tried, and this check keeps only the one with the
                // first line left of the second at mid-height, giving a consistent TL, TR, BR, BL
                // corner order.
                if (!(xAt(vl, h / 2.0) < xAt(vr, h / 2.0))) continue; // left before right
                for (int a = 0; a < horizontal.size(); a++)
                    for (int b = 0; b < horizontal.size(); b++) {
                        if (a == b) continue;
                        double[] ht = horizontal.get(a), hb = horizontal.get(b);
                        if (yAt(ht, w / 2.0) >= yAt(hb, w / 2.0)) continue; // top before bottom
                        double[][] q = {inter(vl, ht), inter(vr, ht), inter(vr, hb), inter(vl, hb)};
                        double area = polyArea(q);
                        // Keeps quads covering between 12 and 105 percent of the working image.
                        if (area < imgArea * 0.12 || area > imgArea * 1.05) continue;
                        if (!convex(q)) continue;
                        if (!inside(q, w, h, 0.06)) continue;
                        double votes = vl[2] + vr[2] + ht[2] + hb[2];
                        // Example: 400 total votes, a quad covering half the image, and right
                        // angles give 400 * 1.175 * 1.15, about 540.
                        double score = votes * (1.0 + 0.35 * (area / imgArea)) * rectScore(q);
                        if (score > bestScore) {
                            bestScore = score;
                            best = q;
                        }
                    }
            }
        if (best == null) return null;
        // back to original image pixels
        for (double[] pt : best) {
            pt[0] /= scale;
            pt[1] /= scale;
        }
        return best;
    }

    /** Centered fraction-of-full-frame quad [TL,TR,BR,BL]. */
    public static double[][] frame(int w, int h, double frac) {
        // The -1 puts the far corners on the last pixel index: 1000x800 with frac 0.1 gives
        // corners (100, 80) and (899, 719).
        double l = w * frac, t = h * frac, r = w - 1 - l, b = h - 1 - t;
        return new double[][]{{l, t}, {r, t}, {r, b}, {l, b}};
    }

    private static double xAt(double[] line, double y) {
        double theta = line[0], rho = line[1];
        double c = Math.cos(theta), s = Math.sin(theta);
        // Solves x cos + y sin = rho for x. A line with zero cos is horizontal and has no single
        // x, so NaN is returned.
        if (Math.abs(c) < 1e-6) return Double.NaN;
        return (rho - y * s) / c;
    }

    private static double yAt(double[] line, double x) {
        double theta = line[0], rho = line[1];
        double c = Math.cos(theta), s = Math.sin(theta);
        if (Math.abs(s) < 1e-6) return Double.NaN;
        return (rho - x * c) / s;
    }

    private static double[] inter(double[] l1, double[] l2) {
        double c1 = Math.cos(l1[0]), s1 = Math.sin(l1[0]);
        double c2 = Math.cos(l2[0]), s2 = Math.sin(l2[0]);
        // Cramer's rule on the two normal-form equations; a near-zero determinant means the lines
        // are parallel, and the corner becomes NaN.
        double det = c1 * s2 - s1 * c2;
        if (Math.abs(det) < 1e-9) return new double[]{Double.NaN, Double.NaN};
        double x = (l1[1] * s2 - s1 * l2[1]) / det;
        double y = (c1 * l2[1] - l1[1] * c2) / det;
        return new double[]{x, y};
    }

    static double polyArea(double[][] p) {
        double s = 0;
        for (int i = 0; i < p.length; i++) {
            double[] a = p[i], b = p[(i + 1) % p.length];
            // Shoelace sum; the absolute value makes the result independent of corner winding.
            s += a[0] * b[1] - b[0] * a[1];
        }
        return Math.abs(s) / 2;
    }

    static boolean convex(double[][] q) {
        int sign = 0;
        for (int i = 0; i < 4; i++) {
            double[] a = q[i], b = q[(i + 1) % 4], c = q[(i + 2) % 4];
            // Cross product of consecutive edges. All four must share a sign, and a near-zero
            // value (three collinear corners) rejects the quad.
            double cross = (b[0] - a[0]) * (c[1] - b[1]) - (b[1] - a[1]) * (c[0] - b[0]);
            if (Math.abs(cross) < 1e-6) return false;
            int s = cross > 0 ? 1 : -1;
            if (sign == 0) sign = s;
            else if (s != sign) return false;
        }
        return true;
    }

    /** True when every corner lies in the image, widened on each side by margin of its size. */
    private static boolean inside(double[][] q, int w, int h, double margin) {
        for (double[] p : q) {
            // NaN corners (parallel lines) fail these comparisons and reject the quad.
            if (!(p[0] >= -margin * w && p[0] <= w * (margin + 1.0)
                    && p[1] >= -margin * h && p[1] <= h * (margin + 1.0))) return false;
        }
        return true;
    }

    private static double rectScore(double[][] q) {
        double minSide = Double.MAX_VALUE;
        for (int i = 0; i < 4; i++) {
            double[] a = q[i], b = q[(i + 1) % 4];
            minSide = Math.min(minSide, Math.hypot(b[0] - a[0], b[1] - a[1]));
        }
        // Quads with a side shorter than 20 px get a flat 0.2 factor before angles are considered.
        if (minSide < 20) return 0.2;
        double maxCos = 0;
        for (int i = 0; i < 4; i++) {
            double[] prev = q[(i + 3) % 4], cur = q[i], next = q[(i + 1) % 4];
            double ax = prev[0] - cur[0], ay = prev[1] - cur[1];
            double bx = next[0] - cur[0], by = next[1] - cur[1];
            // Absolute cosine of the corner angle, 0 at a right angle; the 1e-9 guards against
            // coincident corners. A 60-degree corner gives 0.5 and a factor of 0.9.
            double c = Math.abs((ax * bx + ay * by) / (Math.hypot(ax, ay) * Math.hypot(bx, by) + 1e-9));
            maxCos = Math.max(maxCos, c);
        }
        return 1.15 - 0.5 * maxCos; // ~1.15 for a true rectangle, ~0.65 for very skewed
    }

    static int[] boxBlur(int[] src, int w, int h, int radius) {
        // A radius of 0 or less returns src itself, not a copy.
        if (radius <= 0) return src;
        int[] tmp = new int[w * h], out = new int[w * h];
        for (int y = 0; y < h; y++) {
            int sum = 0, c = 0;
            // Separable sliding window: the sum is primed with clamped neighbours, then each step
            // adds the entering pixel and drops the leaving one, both clamped to the edge. At x =
            // 0 with radius 1 the window holds src[0] twice and src[1]. Integer division truncates
            // each average.
            for (int x = -radius; x <= radius; x++) { sum += src[y * w + Math.min(w - 1, Math.max(0, x))]; c++; }
            for (int x = 0; x < w; x++) {
                tmp[y * w + x] = sum / c;
                int add = Math.min(w - 1, x + radius + 1), sub = Math.max(0, x - radius);
                sum += src[y * w + add] - src[y * w + sub];
            }
        }
        for (int x = 0; x < w; x++) {
            int sum = 0, c = 0;
            for (int y = -radius; y <= radius; y++) { sum += tmp[Math.min(h - 1, Math.max(0, y)) * w + x]; c++; }
            for (int y = 0; y < h; y++) {
                out[y * w + x] = sum / c;
                int add = Math.min(h - 1, y + radius + 1), sub = Math.max(0, y - radius);
                sum += tmp[add * w + x] - tmp[sub * w + x];
            }
        }
        return out;
    }
}

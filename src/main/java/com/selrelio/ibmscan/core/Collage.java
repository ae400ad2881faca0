/*
 * Composes printable page images in memory: page sizes in millimetres become pixels at a given
 * DPI, the page is filled with a background colour, and source images are drawn onto it. The grid
 * path splits the area inside the margins into cells with cellRects, draws crop i into cell i
 * through cell, and then draws an optional dark border in the margin. The ID path centres up to
 * two card images in a vertical stack, each letterboxed by drawContain.
 */
package com.selrelio.ibmscan.core;

/** Pure-Java A4-style page composer. No Android deps. */
public final class Collage {
    public static final float A4_W_MM = 210f, A4_H_MM = 297f;
    public static final float A5_W_MM = 148f, A5_H_MM = 210f;
    public static final float LETTER_W_MM = 215.9f, LETTER_H_MM = 279.4f;

    /**
     * Rounds to the nearest pixel: A4 at 300 dpi turns 210 mm into 2480 px and 297 mm into 3508
     * px.
     */
    public static int mmToPx(float mm, int dpi) { return Math.round(mm / 25.4f * dpi); }

    /** a4Grid with explicit page dims + scale convenience. cols<1 or rows<1 -> empty page. */
    public static Img gridPage(int dpi, float pageWmm, float pageHmm, Img[] crops, int cols, int rows,
                               float marginMm, float gapMm, boolean fitIntoCell, float scale,
                               float frameMm, int bgColor) {
        // A null cellScale makes every crop use the shared scale.
        return gridPage(dpi, pageWmm, pageHmm, crops, cols, rows, marginMm, gapMm, fitIntoCell, scale,
                null, frameMm, bgColor);
    }

    /** a4Grid with explicit page dims and per-cell scale overrides. */
    public static Img gridPage(int dpi, float pageWmm, float pageHmm, Img[] crops, int cols, int rows,
                               float marginMm, float gapMm, boolean fitIntoCell, float scale,
                               float[] cellScale, float frameMm, int bgColor) {
        int pw = mmToPx(pageWmm, dpi), ph = mmToPx(pageHmm, dpi);
        Img page = new Img(pw, ph);
        page.fill(bgColor);
        // Checked before cellRects, which sizes arrays by cols and rows and would throw on
        // negative counts; the page is still returned filled with the background.
        if (cols < 1 || rows < 1) return page;
        int m = mmToPx(marginMm, dpi), gap = mmToPx(gapMm, dpi);
        int[][] cells = cellRects(pw, ph, cols, rows, m, gap);
        for (int i = 0; i < cells.length; i++) {
            // Crops are matched to cells by index: a null or missing entry leaves that cell as
            // background, and crops beyond rows*cols are ignored.
            Img src = (crops != null && i < crops.length) ? crops[i] : null;
            if (src == null) continue;
            // An override applies only when positive, so 0 or a negative entry falls back to
            // scale.
            float itemScale = (cellScale != null && i < cellScale.length && cellScale[i] > 0f)
                    ? cellScale[i] : scale;
            int[] c = cells[i];
            cell(page, src, c[0], c[1], c[2], c[3], fitIntoCell, itemScale, bgColor);
        }
        int fw = mmToPx(frameMm, dpi);
        if (fw > 0) {
            // The frame's outer edge sits fw pixels outside the margin line, so the border lies
            // just outside the cells. For example, a 10 mm margin and a 2 mm frame at 300 dpi give
            // m = 118, fw = 24 and fl = 94, with the innermost ring at 117. Max(0, ...) keeps it
            // on the page when the frame is wider than the margin.
            int fl = Math.max(0, m - fw), ft = Math.max(0, m - fw);
            frame(page, fl, ft, pw - fl * 2, ph - ft * 2, fw, Img.rgb(40, 40, 40));
        }
        return page;
    }

    /** Cell rects {x, y, w, h}, row by row, columns filled right to left. */
    public static int[][] cellRects(int pw, int ph, int cols, int rows, int m, int gap) {
        // Space left after margins and gaps is split evenly, and the remainder goes one pixel each
        // to the lowest column and row indices: 10 px over 3 columns gives widths 4, 3, 3.
        int usableW = pw - 2 * m - (cols - 1) * gap;
        int usableH = ph - 2 * m - (rows - 1) * gap;
        int baseW = usableW / Math.max(1, cols), extraW = usableW % Math.max(1, cols);
        int baseH = usableH / Math.max(1, rows), extraH = usableH % Math.max(1, rows);
        int[] cw = new int[cols], cx = new int[cols]; int at = m;
        for (int c = 0; c < cols; c++) { cw[c] = baseW + (c < extraW ? 1 : 0); cx[c] = at; at += cw[c] + gap; }
        int[] rh = new int[rows], ry = new int[rows]; int yy = m;
        for (int r = 0; r < rows; r++) { rh[r] = baseH + (r < extraH ? 1 : 0); ry[r] = yy; yy += rh[r] + gap; }
        int[][] out = new int[rows * cols][];
        for (int i = 0; i < out.length; i++) {
            // The cell index runs row by row but the column is mirrored, so index 0 is the
            // top-right cell and index cols-1 is the top-left.
            int r = i / cols, cRaw = i % cols, c = (cols - 1) - cRaw;
            out[i] = new int[] {cx[c], ry[r], cw[c], rh[r]};
        }
        return out;
    }

    private static void frame(Img img, int x, int y, int w, int h, int width, int color) {
        // Each pass draws one 1-pixel ring and steps one pixel inward on every side. The loop
        // stops once a ring would have no width or height, and each pixel is bounds-checked, so a
        // frame partly off the page is clipped.
        for (int i = 0; i < width; i++) {
            int l = x + i, t = y + i, rw = w - i * 2, rh = h - i * 2;
            if (rw <= 0 || rh <= 0) break;
            for (int px = l; px < l + rw; px++) {
                if (px < 0 || px >= img.w) continue;
                if (t >= 0 && t < img.h) img.set(px, t, color);
                int b = t + rh - 1;
                if (b >= 0 && b < img.h) img.set(px, b, color);
            }
            for (int py = t; py < t + rh; py++) {
                if (py < 0 || py >= img.h) continue;
                if (l >= 0 && l < img.w) img.set(l, py, color);
                int r = l + rw - 1;
                if (r >= 0 && r < img.w) img.set(r, py, color);
            }
        }
    }

    /** A4 grid on a white page, no frame, scale 1. */
    public static Img a4Grid(int dpi, Img[] crops, int cols, int rows, float marginMm, float gapMm,
                             boolean fitIntoCell) {
        return a4Grid(dpi, crops, cols, rows, marginMm, gapMm, fitIntoCell, 1f);
    }

    public static Img a4Grid(int dpi, Img[] crops, int cols, int rows, float marginMm, float gapMm,
                             boolean fitIntoCell, float scale) {
        // A 0 mm frame rounds to 0 pixels, so gridPage draws no border.
        return gridPage(dpi, A4_W_MM, A4_H_MM, crops, cols, rows, marginMm, gapMm, fitIntoCell,
                scale, 0f, Img.rgb(255, 255, 255));
    }

    /** Vertical stack front then back, each ID-1 card rendered at 53.98/85.6 ratio. */
    public static Img a4Id(int dpi, Img front, Img back, float marginMm) {
        int pw = mmToPx(A4_W_MM, dpi), ph = mmToPx(A4_H_MM, dpi);
        Img page = new Img(pw, ph);
        page.fill(Img.rgb(255, 255, 255));
        int m = mmToPx(marginMm, dpi);
        int cardW = pw - 2 * m;
        // Height follows from the full usable width and the card ratio: at 300 dpi with a 10 mm
        // margin, cardW = 2244 and cardH = round(2244 * 53.98 / 85.6) = 1415.
        int cardH = Math.round(cardW * 53.98f / 85.6f);
        int gap = mmToPx(20f, dpi);
        int cards = (front != null ? 1 : 0) + (back != null ? 1 : 0);
        if (cards == 0) return page;
        int totalH = cards * cardH + (cards - 1) * gap;
        int x = (pw - cardW) / 2;
        // The cards and the 20 mm gap are centred vertically as one block; with a single card
        // there is no gap.
        int y = (ph - totalH) / 2;
        if (front != null) { drawContain(page, front, x, y, cardW, cardH); y += cardH + gap; }
        if (back != null) { drawContain(page, back, x, y, cardW, cardH); }
        return page;
    }

    public static void drawContain(Img dst, Img src, int cx, int cy, int cw, int ch) {
        if (src == null || cw <= 0 || ch <= 0) return;
        double ar = src.w / (double) src.h;
        double target = cw / (double) ch;
        int dw, dh;
        // A source wider than the box fits the width and shrinks the height; otherwise the height
        // is fitted. A 400x200 image in a 300x300 box becomes 300x150, offset 75 px down. Max(1,
        // ...) keeps an extreme aspect ratio from producing a zero size.
        if (ar > target) { dw = cw; dh = Math.max(1, (int) Math.round(cw / ar)); }
        else { dh = ch; dw = Math.max(1, (int) Math.round(ch * ar)); }
        int ox = cx + (cw - dw) / 2, oy = cy + (ch - dh) / 2;
        dst.blit(src, ox, oy, dw, dh, true);
    }

    private static void cell(Img dst, Img src, int cx, int cy, int cw, int ch, boolean fit, float scale, int bgColor) {
        int dw, dh;
        if (fit) {
            // fit stretches the crop over the whole cell, ignoring its aspect ratio; otherwise the
            // same contain rule as drawContain applies.
            dw = cw; dh = ch;
        } else {
            double ar = src.w / (double) src.h;
            double target = cw / (double) ch;
            if (ar > target) { dw = cw; dh = Math.max(1, (int) Math.round(cw / ar)); }
            else { dh = ch; dw = Math.max(1, (int) Math.round(ch * ar)); }
        }
        // Scale applies after fitting, so 0.5 on a 300x150 fit draws 150x75 centred in the cell.
        dw = Math.max(1, Math.round(dw * scale));
        dh = Math.max(1, Math.round(dh * scale));
        // Copies directly only when stretching at scale 1. Every other case is composed on a
        // cell-sized buffer pre-filled with bgColor, so the area around a smaller image shows
        // background.
        if (dw == cw && dh == ch && fit) { dst.blit(src, cx, cy, cw, ch, true); return; }
        Img cellImg = new Img(cw, ch);
        cellImg.fill(bgColor);
        int ox = (cw - dw) / 2, oy = (ch - dh) / 2;
        cellImg.blit(src, ox, oy, dw, dh, true);
        dst.blit(cellImg, cx, cy, cw, ch, true);
    }

}

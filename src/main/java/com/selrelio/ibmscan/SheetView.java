/*
 * Draws a scaled A4 preview: either a cols×rows grid of dashed slots inset by a margin and
 * separated by gaps, or two stacked card-shaped slots with front and back labels. setGrid and
 * setIdSlots store their values and request a redraw. onDraw then works out the sheet rectangle
 * from the current size and passes it to drawGrid or drawIdSlots. The four paints are set up once
 * in the constructor and shared by every draw.
 */
package com.selrelio.ibmscan;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

/**
 * Miniature of an A4 sheet: a grid of slots for fixed layouts,
 * or the two ID-card slots.
 */
public class SheetView extends View {

    private int cols = 2, rows = 2, margin = 10, gap = 5;
    /**
     * setGrid does not clear this flag, so after setIdSlots the view keeps drawing card slots.
     */
    private boolean idMode = false;
    private String frontLabel = "", backLabel = "";

    private final Paint pSheet = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pEdge = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pSlot = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pText = new Paint(Paint.ANTI_ALIAS_FLAG);

    public SheetView(Context c) {
        super(c);
        pSheet.setStyle(Paint.Style.FILL);
        pSheet.setColor(Ui.SURFACE2);
        pEdge.setStyle(Paint.Style.STROKE);
        pEdge.setStrokeWidth(Ui.dp(c, 1.5f));
        pEdge.setColor(Ui.BORDER);
        pSlot.setStyle(Paint.Style.STROKE);
        pSlot.setStrokeWidth(Ui.dp(c, 1.5f));
        pSlot.setPathEffect(new DashPathEffect(
                new float[]{Ui.dp(c, 6), Ui.dp(c, 5)}, 0));
        pSlot.setColor(Ui.MUTED);
        pText.setColor(Ui.MUTED);
        pText.setTextAlign(Paint.Align.CENTER);
        pText.setTextSize(Ui.dp(c, 11));
        if (Ui.FONT_BOLD != null) pText.setTypeface(Ui.FONT_BOLD);
    }

    public void setGrid(int c, int r, int marginMm, int gapMm) {
        // Clamping to at least one keeps drawGrid from dividing by zero; a negative margin or gap
        // is stored as given and clamped to zero only when drawn.
        this.cols = Math.max(1, c);
        this.rows = Math.max(1, r);
        this.margin = marginMm;
        this.gap = gapMm;
        invalidate();
    }

    public void setIdSlots(String front, String back) {
        idMode = true;
        frontLabel = front;
        backLabel = back;
        invalidate();
    }

    // A4 paper mapped to the view, keeping aspect ratio
    private RectF sheetRect() {
        float pad = Ui.dp(getContext(), 6);
        float w = getWidth() - pad * 2, h = getHeight() - pad * 2;
        // Before layout, or when the view is smaller than its padding, an empty rectangle is
        // returned and onDraw draws nothing.
        if (w <= 0 || h <= 0) return new RectF();
        float ratio = 210f / 297f;
        // Width is limited by whichever side is tighter: with 200×200 of padded space, sheetW is
        // min(200, 200 × 0.707 ≈ 141.4) = 141.4 and sheetH is 200, leaving about 29.3 px on each
        // side.
        float sheetW = Math.min(w, h * ratio);
        float sheetH = sheetW / ratio;
        float left = pad + (w - sheetW) / 2f;
        float top = pad + (h - sheetH) / 2f;
        return new RectF(left, top, left + sheetW, top + sheetH);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        RectF sheet = sheetRect();
        if (sheet.width() <= 0) return;

        canvas.drawRoundRect(sheet, Ui.dp(getContext(), 3), Ui.dp(getContext(), 3), pSheet);
        canvas.drawRoundRect(sheet, Ui.dp(getContext(), 3), Ui.dp(getContext(), 3), pEdge);

        if (!idMode) {
            drawGrid(canvas, sheet);
        } else {
            drawIdSlots(canvas, sheet);
        }
    }

    private void drawIdSlots(Canvas canvas, RectF sheet) {
        float slotW = sheet.width() * (210f - 40f) / 210f;        // 20/210 margin on each side
        float slotH = 54f * slotW / 85.6f;                        // card aspect
        // Subtracting the slot height and half the gap centres the pair vertically: on a 210 px
        // sheet the slots are 170 × about 107.2 with a 20 px gap, so the front spans centreY−117.2
        // to centreY−10 and the back spans centreY+10 to centreY+117.2.
        float top = sheet.centerY() - slotH - sheet.width() * 20f / 210f / 2f;
        float tbGap = sheet.width() * 20f / 210f;

        RectF f = new RectF(sheet.left + (sheet.width() - slotW) / 2f, top,
                sheet.left + (sheet.width() - slotW) / 2f + slotW, top + slotH);
        RectF b = new RectF(f.left, f.bottom + tbGap, f.right, f.bottom + tbGap + slotH);
        slot(canvas, f, frontLabel);
        slot(canvas, b, backLabel);
    }

    private void slot(Canvas canvas, RectF r, String label) {
        canvas.drawRoundRect(r, Ui.dp(getContext(), 8), Ui.dp(getContext(), 8), pSlot);
        // Ascent is negative, so this moves the baseline until the visual middle of the text sits
        // on the slot centre.
        float cy = r.centerY() - (pText.ascent() + pText.descent()) / 2f;
        canvas.drawText(label, r.centerX(), cy, pText);
    }

    private void drawGrid(Canvas canvas, RectF sheet) {
        // Each mm unit becomes one two-hundred-tenth of the sheet width, as A4 is 210 mm wide: a
        // 210 px sheet with margin 10 and gap 5 gives 190 px of content and, for two columns,
        // cells of (190 − 5) / 2 = 92.5 px.
        float mm = sheet.width() / 210f;     // scale for margin and gap
        float m = Math.max(0, margin) * mm, g = Math.max(0, gap) * mm;
        RectF content = new RectF(sheet.left + m, sheet.top + m,
                sheet.right - m, sheet.bottom - m);

        float cellW = (content.width() - g * (cols - 1)) / cols;
        float cellH = (content.height() - g * (rows - 1)) / rows;
        if (cellW <= 0 || cellH <= 0) return;

        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) {
                float l = content.left + c * (cellW + g);
                float t = content.top + r * (cellH + g);
                RectF cell = new RectF(l, t, l + cellW, t + cellH);
                canvas.drawRoundRect(cell, Ui.dp(getContext(), 4), Ui.dp(getContext(), 4), pSlot);
                // Only cells wider than 70dp and taller than 26dp get the hint text; smaller cells
                // stay as empty dashed boxes.
                if (cellW > Ui.dp(getContext(), 70) && cellH > Ui.dp(getContext(), 26)) {
                    float cy = cell.centerY() - (pText.ascent() + pText.descent()) / 2f;
                    canvas.drawText(getContext().getString(R.string.slot_hint),
                            cell.centerX(), cy, pText);
                }
            }
        }
    }
}

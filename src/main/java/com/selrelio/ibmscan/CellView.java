/*
 * A small picture of one collage template: a page outline split into cols x rows cells. The
 * selected template is drawn with filled cells in the primary colour, the others as outlines.
 */
package com.selrelio.ibmscan;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

public class CellView extends View {
    private int cols = 1, rows = 1;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CellView(Context c) { super(c); }

    public void setCells(int cols, int rows) {
        this.cols = Math.max(1, cols);
        this.rows = Math.max(1, rows);
        invalidate();
    }

    @Override protected void onDraw(Canvas c) {
        float gap = Ui.dp(getContext(), 2), w = getWidth() - 2 * gap, h = getHeight() - 2 * gap;
        float cw = (w - gap * (cols - 1)) / cols, ch = (h - gap * (rows - 1)) / rows;
        paint.setStyle(isSelected() ? Paint.Style.FILL : Paint.Style.STROKE);
        paint.setStrokeWidth(Ui.dp(getContext(), 1));
        paint.setColor(isSelected() ? Ui.PRIMARY : Ui.MUTED);
        for (int y = 0; y < rows; y++)
            for (int x = 0; x < cols; x++) {
                float l = gap + x * (cw + gap), t = gap + y * (ch + gap);
                c.drawRect(l, t, l + cw, t + ch, paint);
            }
    }
}

/*
 * View that draws a detected four-corner outline over a camera preview. setQuad stores the
 * normalized corners and the steady flag, then invalidates the view. onDraw scales the corners by
 * the current view size, dims everything outside the shape, strokes the outline and draws a round
 * handle at each corner.
 */
package com.selrelio.ibmscan;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

/**
 * Draws the auto-detected quadrilateral over the preview. Coordinates are
 * normalized 0..1, mapped here to view pixels.
 * Solid outline = steady, translucent = still stabilizing.
 */
public class QuadOverlay extends View {

    private final Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint dim = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint handle = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint handleIn = new Paint(Paint.ANTI_ALIAS_FLAG);

    private float[] quad; // 4 corners as x,y pairs, normalized; null = none
    private boolean steady;

    public QuadOverlay(Context c) {
        super(c);
        line.setStyle(Paint.Style.STROKE);
        line.setStrokeWidth(Ui.dp(c, 3));
        line.setStrokeJoin(Paint.Join.ROUND);
        line.setColor(0xFF16B98A);
        dim.setStyle(Paint.Style.FILL);
        dim.setColor(0x66000000);
        handle.setStyle(Paint.Style.FILL);
        handle.setColor(0xFFFFFFFF);
        handleIn.setStyle(Paint.Style.FILL);
        handleIn.setColor(0xFF16B98A);
    }

    /** @param q normalized x,y pairs of the 4 corners, in drawing order, or null */
    public void setQuad(float[] q, boolean steady) {
        this.quad = q;
        this.steady = steady;
        // Steady outlines use full alpha, unsteady ones alpha 0xCC, about 80 percent opaque.
        line.setColor(steady ? 0xFF16B98A : 0xCC16B98A);
        invalidate();
    }

    public boolean isSteady() {
        return steady;
    }

    @Override
    protected void onDraw(Canvas cv) {
        // Nothing is drawn when there is no quad or it holds fewer than 8 values.
        if (quad == null || quad.length < 8) return;
        int w = getWidth(), h = getHeight();
        float[] x = new float[4], y = new float[4];
        for (int i = 0; i < 4; i++) {
            // Corners are scaled per axis: x 0.5 on a view 1080 px wide maps to 540.
            x[i] = quad[i * 2] * w;
            y[i] = quad[i * 2 + 1] * h;
        }
        Path rect = new Path();
        rect.moveTo(x[0], y[0]);
        rect.lineTo(x[1], y[1]);
        rect.lineTo(x[2], y[2]);
        rect.lineTo(x[3], y[3]);
        rect.close();

        // dim everything outside the quad
        Path outside = new Path();
        outside.addRect(0, 0, w, h, Path.Direction.CW);
        // Subtracting the quad from a full-view rectangle leaves only the outside area, which is
        // filled with the translucent dim paint.
        outside.op(rect, Path.Op.DIFFERENCE);
        cv.drawPath(outside, dim);

        cv.drawPath(rect, line);
        // Each handle is a white circle of 9 dp radius with a filled inner circle of half that
        // radius in the line color.
        float r = Ui.dp(getContext(), 9);
        for (int i = 0; i < 4; i++) {
            cv.drawCircle(x[i], y[i], r, handle);
            cv.drawCircle(x[i], y[i], r * 0.5f, handleIn);
        }
    }
}

/*
 * Shows a bitmap fitted inside the view with padding and lets the user drag a four-corner
 * quadrilateral over it, keeping the corners in view coordinates. layoutImage computes the fit
 * scale and offset that every coordinate conversion relies on: setQuad maps image pixels into the
 * view, and getQuadImage maps back by the inverse, so both depend on the current layout.
 * onSizeChanged lays the image out and seeds a full-image quad the first time. onTouchEvent uses
 * nearest to pick a handle, then moves one corner or a whole edge, clamped to the displayed image.
 * onDraw dims everything outside the quad and draws the handles.
 */
package com.selrelio.ibmscan;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.MotionEvent;
import android.view.View;

/**
 * Simple draggable 4-corner crop editor. Corners are dragged individually and
 * dragging an edge midpoint moves both corners of that edge. Coordinates are
 * converted to ORIGINAL image pixels for cropping.
 */
public class CropView extends View {

    /**
     * Image being edited; while it is null nothing is drawn and touches are not consumed.
     */
    private Bitmap bmp;
    // 4 corners in VIEW coords, order TL,TR,BR,BL
    private final float[] qx = new float[4];
    private final float[] qy = new float[4];
    /**
     * Image-to-view mapping set by layoutImage: viewX = imageX * scale + offX, and the same with
     * offY for y.
     */
    private float scale = 1f, offX = 0, offY = 0;
    /**
     * Active handle: -1 for none, 0 to 3 for a corner, 4 to 7 for the midpoint of the edge from
     * corner drag-4 to the next corner.
     */
    private int drag = -1;
    /**
     * Previous touch position, used only by midpoint drags to turn absolute positions into deltas.
     */
    private float lastX, lastY;

    private final Paint pImg = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint pLine = new Paint();
    private final Paint pFill = new Paint();
    private final Paint pHandle = new Paint();
    private final Paint pHandleIn = new Paint();

    /**
     * Holds the same scale and offset as the fields above, so the bitmap is drawn exactly where
     * the quad math assumes it is.
     */
    private final Matrix mtx = new Matrix();
    private final Paint pDim = new Paint();

    /**
     * Radius in dp of the corner handle circles; midpoint handles use 10 dp.
     */
    static final float HANDLE_DP = 13f;

    public CropView(Context c) {
        super(c);
        pLine.setStyle(Paint.Style.STROKE);
        pLine.setStrokeWidth(Ui.dp(c, 2.5f));
        pLine.setColor(0xFF00E676);
        pLine.setAntiAlias(true);
        pFill.setStyle(Paint.Style.FILL);
        pFill.setColor(0x3300E676);
        pHandle.setStyle(Paint.Style.FILL);
        pHandle.setColor(0xFFFFFFFF);
        pHandle.setAntiAlias(true);
        pHandleIn.setStyle(Paint.Style.FILL);
        pHandleIn.setColor(0xFF0F766E);
        pHandleIn.setAntiAlias(true);
        pDim.setColor(0x99000000);
        pDim.setStyle(Paint.Style.FILL);
    }

    /**
     * Does not touch the quad; if the view has no size yet, layoutImage returns early and
     * onSizeChanged repeats the layout later.
     */
    public void setImage(Bitmap b) { bmp = b; layoutImage(); invalidate(); }

    private void layoutImage() {
        if (bmp == null) return;
        float pad = Ui.dp(getContext(), 19f); // margin so handles at corners stay on-screen
        // Area left for the image once the padding is removed on every side.
        float vw = getWidth() - 2 * pad, vh = getHeight() - 2 * pad;
        // Before the view is measured the width and height are 0, so this is negative; the
        // previous scale and offsets are kept.
        if (vw <= 0 || vh <= 0) return;
        // Fit by the tighter axis. Example: a 980x1820 area and a 3000x4000 bitmap give min(0.327,
        // 0.455) = 0.327, so the image is about 980x1307 and is centred vertically with about 256
        // px of extra top offset.
        scale = Math.min(vw / bmp.getWidth(), vh / bmp.getHeight());
        float w = bmp.getWidth() * scale, h = bmp.getHeight() * scale;
        offX = pad + (vw - w) / 2f;
        offY = pad + (vh - h) / 2f;
        // Scale first, then translate, matching qx = x * scale + offX.
        mtx.reset();
        mtx.postScale(scale, scale);
        mtx.postTranslate(offX, offY);
    }

    /**
     * Puts the four corners on the corners of the displayed image rectangle, in TL, TR, BR, BL
     * order.
     */
    public void setQuadToImage() {
        if (bmp == null) return;
        float w = bmp.getWidth() * scale, h = bmp.getHeight() * scale;
        qx[0] = offX;        qy[0] = offY;
        qx[1] = offX + w;    qy[1] = offY;
        qx[2] = offX + w;    qy[2] = offY + h;
        qx[3] = offX;        qy[3] = offY + h;
        invalidate();
    }

    /** Current corners in view coordinates as x,y pairs, order TL,TR,BR,BL. */
    public float[] cornersView() { float[] a = new float[8]; for (int i = 0; i < 4; i++) { a[i*2]=qx[i]; a[i*2+1]=qy[i]; } return a; }

    /**
     * Expects at least four [x, y] rows in image pixels, ordered TL, TR, BR, BL; the values are
     * not clamped to the image.
     */
    public void setQuad(double[][] corners) {
        if (bmp == null || corners == null) return;
        for (int i = 0; i < 4; i++) {
            qx[i] = (float) corners[i][0] * scale + offX;
            qy[i] = (float) corners[i][1] * scale + offY;
        }
        invalidate();
    }

    /** Returns corners in ORIGINAL image pixel coords, order TL,TR,BR,BL. */
    public double[][] getQuadImage() {
        // Inverse of setQuad; before the first layout, scale is 1 and the offsets are 0, so view
        // and image coordinates coincide.
        double[][] c = new double[4][2];
        for (int i = 0; i < 4; i++) {
            c[i][0] = (qx[i] - offX) / scale;
            c[i][1] = (qy[i] - offY) / scale;
        }
        return c;
    }

    @Override
    protected void onSizeChanged(int w, int h, int ow, int oh) {
        super.onSizeChanged(w, h, ow, oh);
        // The arrays start at zero, so a TR corner at (0,0) counts as "no quad yet"; later resizes
        // keep the existing corners on the same image pixels under the new layout.
        boolean had = qx[1] != 0 || qy[1] != 0;
        double[][] q = had ? getQuadImage() : null;
        layoutImage();
        if (had) setQuad(q);
        else if (bmp != null) setQuadToImage(); // default quad covers the whole image
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bmp == null) return;
        canvas.drawBitmap(bmp, mtx, pImg);

        // Dim outside quad
        Path poly = new Path();
        poly.moveTo(qx[0], qy[0]);
        for (int i = 1; i < 4; i++) poly.lineTo(qx[i], qy[i]);
        poly.close();
        // Full-view rectangle minus the quad leaves only the region outside it, which is then
        // dimmed.
        Path all = new Path();
        all.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
        all.op(poly, Path.Op.DIFFERENCE);
        canvas.drawPath(all, pDim);
        // The outline is drawn after the dimming so it stays visible on top.
        canvas.drawPath(poly, pLine);

        float cornerR = Ui.dp(getContext(), HANDLE_DP), midR = Ui.dp(getContext(), 10f);
        for (int i = 0; i < 4; i++) {
            // Edge i runs from corner i to corner i+1, wrapping from BL (3) back to TL (0).
            int n = (i + 1) % 4;
            float mx = (qx[i] + qx[n]) / 2f, my = (qy[i] + qy[n]) / 2f;
            canvas.drawCircle(mx, my, midR, pHandle);
            canvas.drawCircle(mx, my, midR * 0.5f, pHandleIn);
        }
        // Larger corner handles.
        for (int i = 0; i < 4; i++) {
            // Corners are drawn after the midpoints, so a corner stays on top where the two
            // overlap.
            canvas.drawCircle(qx[i], qy[i], cornerR, pHandle);
            canvas.drawCircle(qx[i], qy[i], cornerR * 0.55f, pHandleIn);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (bmp == null) return false;
        float x = e.getX(), y = e.getY();
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                // Returning false when no handle is close enough means this view does not receive
                // the rest of the gesture.
                drag = nearest(x, y);
                lastX = x; lastY = y;
                return drag >= 0;
            }
            case MotionEvent.ACTION_MOVE: {
                if (drag < 0) return false;
                // Clamp bounds are the displayed image rectangle, so no corner can leave the
                // image.
                float lo_x = offX, hi_x = offX + bmp.getWidth() * scale;
                float lo_y = offY, hi_y = offY + bmp.getHeight() * scale;
                // A corner jumps to the finger position itself, clamped to the image.
                if (drag < 4) {
                    qx[drag] = Math.max(lo_x, Math.min(hi_x, x));
                    qy[drag] = Math.max(lo_y, Math.min(hi_y, y));
                } else {
                    // midpoint drag: move the two corners of that edge together
                    int i = drag - 4, n = (i + 1) % 4;
                    // A midpoint drag applies the same delta to both corners, but each one is
                    // clamped separately, so at an image border one corner can stop while the
                    // other keeps moving.
                    float dx = x - lastX, dy = y - lastY;
                    qx[i] = Math.max(lo_x, Math.min(hi_x, qx[i] + dx));
                    qy[i] = Math.max(lo_y, Math.min(hi_y, qy[i] + dy));
                    qx[n] = Math.max(lo_x, Math.min(hi_x, qx[n] + dx));
                    qy[n] = Math.max(lo_y, Math.min(hi_y, qy[n] + dy));
                }
                lastX = x; lastY = y;
                invalidate();
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Ends the drag, so further MOVE events are ignored until the next DOWN.
                drag = -1;
                return true;
        }
        return false;
    }

    /**
     * Returns a corner index within 34 dp, replaced by a midpoint index (4 + edge) if any midpoint
     * is within 28 dp, or -1. Example: a touch 10 dp from TL and 20 dp from the top-edge midpoint
     * returns 4, so the whole top edge moves.
     */
    private int nearest(float x, float y) {
        // corners are checked first; a close enough edge-midpoint takes over and moves that whole edge
        float best = Ui.dp(getContext(), 34f);
        int idx = -1;
        for (int i = 0; i < 4; i++) {
            float d = (float) Math.hypot(x - qx[i], y - qy[i]);
            if (d < best) { best = d; idx = i; }
        }
        // The midpoint threshold starts fresh instead of from the best corner distance, which is
        // why a near midpoint wins even when a corner is closer.
        float mbest = Ui.dp(getContext(), 28f);
        for (int i = 0; i < 4; i++) {
            int n = (i + 1) % 4;
            float mx = (qx[i] + qx[n]) / 2f, my = (qy[i] + qy[n]) / 2f;
            float d = (float) Math.hypot(x - mx, y - my);
            if (d < mbest) { mbest = d; idx = 4 + i; }
        }
        return idx;
    }
}

/*
 * Draws small line icons on a Canvas, picked by an integer type constant and stroked in one color.
 * Every size and offset in onDraw is a fraction of s, the view's shorter side, so each icon stays
 * square and centred whatever the view's aspect ratio. A single Paint is shared by every shape,
 * and the setters change that Paint or the type and then invalidate so the view redraws. Types
 * with no case of their own fall to the default branch, which draws three dots.
 */
package com.selrelio.ibmscan;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;

public class IconView extends View {
    /**
     * MORE has no case in onDraw and reaches the default three-dot branch, as does any other
     * value.
     */
    public static final int CAMERA=0, GALLERY=1, DOCS=2, COLLAGE=3, ID=4, PDF=5, TEXT=6,
            BACK=7, CHECK=8, SEARCH=9, GRID=10, LIST=11, SORT=12, FOLDER=13,
            SUN=14, MOON=15, CROP=16, FILTER=17, MORE=18, GEAR=19, SCAN=20, MERGE=21, COMPRESS=22,
            SPINNER=23, SLIDERS=24, WARN=25, STAMP=26, PEN=27, ROTATE=28;
    /**
     * Holds color, stroke width and caps for every shape, so a case that changes the width must
     * restore it.
     */
    private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int type;
    /**
     * Stroke style with round caps and joins means every icon is outlined, never filled, and open
     * path ends look rounded.
     */
    public IconView(Context c, int type, int color) { super(c); this.type=type; p.setColor(color); p.setStyle(Paint.Style.STROKE); p.setStrokeCap(Paint.Cap.ROUND); p.setStrokeJoin(Paint.Join.ROUND); }
    public void setType(int t){ type=t; invalidate(); }
    public void setColor(int c){ p.setColor(c); invalidate(); }
    @Override protected void onDraw(Canvas cv) {
        // Using the shorter side keeps icons square; a 200×100 view gives s=100.
        float W=getWidth(), H=getHeight(), s=Math.min(W,H);
        // The width is 8.5% of s with a floor of 2px, so s=48 gives about 4.08 and s=20 gives 2.
        float cx=W/2f, cy=H/2f; p.setStrokeWidth(Math.max(2,s*0.085f));
        // m serves as corner radius, inner margin and small radius; e is a slightly larger inset.
        // With s=100 they are 10 and 12.
        float m=s*0.1f, e=s*0.12f;
        // The box is first built for a square of side s at the origin, then shifted to the view
        // centre. For s=100 it is (12,18,88,82); in a 200×100 view cx=100, so it shifts by 50 and
        // becomes (62,18,138,82).
        RectF r=new RectF(e, s*0.18f, s*0.88f, s*0.82f); r.offset(cx-s/2, cy-s/2);
        switch(type){
            case CHECK: {
                // The tick runs from the box's left edge at mid-height down to just left of
                // centre, then up to the top right.
                Path pth=new Path(); pth.moveTo(r.left+s*0.08f, cy); pth.lineTo(cx-s*0.02f, r.bottom-s*0.14f); pth.lineTo(r.right-s*0.08f, r.top+s*0.16f); cv.drawPath(pth,p); break; }
            case CAMERA: {
                cv.drawRoundRect(new RectF(r.left, r.top+m, r.right, r.bottom), m,m,p);
                float bump=s*0.14f; cv.drawRoundRect(new RectF(cx-bump, r.top, cx+bump, r.top+m), m,m,p);
                cv.drawCircle(cx, cy+s*0.05f, s*0.17f, p); break; }
            case GALLERY: {
                cv.drawRoundRect(r, m,m,p);
                cv.drawCircle(r.left+s*0.22f, r.top+s*0.2f, s*0.06f, p);
                Path pth=new Path(); pth.moveTo(r.left+s*0.06f, r.bottom-m); pth.lineTo(r.left+s*0.34f, r.top+s*0.34f); pth.lineTo(r.right-m, r.bottom-m); cv.drawPath(pth,p); break; }
            case DOCS: {
                float o=s*0.16f; cv.drawRoundRect(new RectF(r.left+o, r.top, r.right, r.top+s*0.42f), m*0.8f,m*0.8f,p);
                cv.drawRoundRect(new RectF(r.left+s*0.08f, r.top+s*0.18f, r.right-s*0.08f, r.top+s*0.6f), m*0.8f,m*0.8f,p);
                cv.drawRoundRect(new RectF(r.left, r.top+s*0.36f, r.right-o, r.bottom), m*0.8f,m*0.8f,p); break; }
            case COLLAGE: {
                // Splits r into a 2×2 grid with gap g. With s=100, r is 76 by 64 and g is 4, so
                // each cell is 36 by 30.
                float g=s*0.04f; float cw=(r.width()-g)/2f, ch=(r.height()-g)/2f;
                for (int y=0;y<2;y++) for (int x=0;x<2;x++) cv.drawRoundRect(new RectF(r.left+x*(cw+g), r.top+y*(ch+g), r.left+x*(cw+g)+cw, r.top+y*(ch+g)+ch), m*0.7f,m*0.7f,p);
                break; }
            case ID: {
                cv.drawRoundRect(r, m,m,p);
                cv.drawCircle(r.left+s*0.28f, cy, m, p);
                Path pth=new Path(); pth.moveTo(r.left+s*0.46f, cy-m); pth.lineTo(r.right-s*0.08f, cy-m);
                pth.moveTo(r.left+s*0.46f, cy+m); pth.lineTo(r.right-s*0.14f, cy+m); cv.drawPath(pth,p); break; }
            case PDF: {
                Path pth=new Path(); float f=s*0.06f;
                pth.moveTo(r.left+f, r.top); pth.lineTo(r.right-s*0.22f, r.top); pth.lineTo(r.right-f, r.top+s*0.18f);
                pth.lineTo(r.right-f, r.bottom); pth.lineTo(r.left+f, r.bottom); pth.close(); cv.drawPath(pth,p);
                Path lines=new Path(); lines.moveTo(r.left+s*0.18f, r.top+s*0.34f); lines.lineTo(r.right-s*0.2f, r.top+s*0.34f);
                lines.moveTo(r.left+s*0.18f, r.top+s*0.5f); lines.lineTo(r.right-s*0.2f, r.top+s*0.5f); cv.drawPath(lines,p); break; }
            case TEXT: {
                Path pth=new Path(); pth.moveTo(r.left+s*0.16f, r.top+m); pth.lineTo(r.right-s*0.16f, r.top+m);
                pth.moveTo(cx, r.top+m); pth.lineTo(cx, r.bottom-s*0.06f); cv.drawPath(pth,p); break; }
            case BACK: {
                Path pth=new Path(); pth.moveTo(cx+m, cy-s*0.22f); pth.lineTo(cx-e, cy); pth.lineTo(cx+m, cy+s*0.22f); cv.drawPath(pth,p); break; }
            case SEARCH: {
                cv.drawCircle(cx-s*0.05f, cy-s*0.05f, s*0.22f, p);
                Path pth=new Path(); pth.moveTo(cx+s*0.11f, cy+s*0.11f); pth.lineTo(cx+s*0.28f, cy+s*0.28f); cv.drawPath(pth,p); break; }
            case GRID: {
                // Same 2×2 layout as COLLAGE, with a wider gap (0.05s) and smaller corner radius.
                float g=s*0.05f; float cw=(r.width()-g)/2f, ch=(r.height()-g)/2f;
                for (int y=0;y<2;y++) for (int x=0;x<2;x++) cv.drawRoundRect(new RectF(r.left+x*(cw+g), r.top+y*(ch+g), r.left+x*(cw+g)+cw, r.top+y*(ch+g)+ch), m*0.6f,m*0.6f,p);
                break; }
            case LIST: {
                Path pth=new Path();
                // Three rows at 0.14s, 0.34s and 0.54s below r.top, each made of a short dash then
                // a long line, drawn as one path.
                for (int i=0;i<3;i++){ float y=r.top+s*0.14f+i*s*0.2f; pth.moveTo(r.left+s*0.02f, y); pth.lineTo(r.left+m, y); pth.moveTo(r.left+s*0.24f, y); pth.lineTo(r.right-s*0.04f, y); }
                cv.drawPath(pth,p); break; }
            case SORT: {
                Path pth=new Path();
                // A vertical shaft on the left with an arrowhead at its bottom, plus two
                // horizontal bars on the right, the lower one shorter.
                pth.moveTo(cx-s*0.2f, r.top+s*0.06f); pth.lineTo(cx-s*0.2f, r.bottom-s*0.06f);
                pth.moveTo(cx-s*0.3f, r.bottom-s*0.18f); pth.lineTo(cx-s*0.2f, r.bottom-s*0.06f); pth.lineTo(cx-m, r.bottom-s*0.18f);
                pth.moveTo(cx+s*0.06f, r.top+m); pth.lineTo(cx+s*0.3f, r.top+m);
                pth.moveTo(cx+s*0.06f, cy); pth.lineTo(cx+s*0.24f, cy); cv.drawPath(pth,p); break; }
            case FOLDER: {
                Path pth=new Path();
                // Outline with a raised tab along the top-left edge, closed back to the start
                // point.
                pth.moveTo(r.left, r.top+m); pth.lineTo(cx-s*0.02f, r.top+m); pth.lineTo(cx+s*0.06f, r.top+s*0.22f);
                pth.lineTo(r.right, r.top+s*0.22f); pth.lineTo(r.right, r.bottom); pth.lineTo(r.left, r.bottom); pth.close();
                cv.drawPath(pth,p); break; }
            case SUN: {
                cv.drawCircle(cx, cy, s*0.18f, p);
                // Eight rays, one every 45°, from 0.28s to 0.38s out from the centre, leaving a
                // gap after the 0.18s disc.
                for (int i=0;i<8;i++){ double a=i*Math.PI/4; cv.drawLine((float)(cx+Math.cos(a)*s*0.28f), (float)(cy+Math.sin(a)*s*0.28f), (float)(cx+Math.cos(a)*s*0.38f), (float)(cy+Math.sin(a)*s*0.38f), p); }
                break; }
            case MOON: {
                // The arc starts at 60° and sweeps 240° clockwise (y points down); close adds the
                // straight chord that completes the crescent.
                Path pth=new Path(); pth.addArc(new RectF(cx-s*0.26f, cy-s*0.26f, cx+s*0.26f, cy+s*0.26f), 60, 240); pth.close(); cv.drawPath(pth,p); break; }
            case COMPRESS: {
                float pd=s*0.04f; RectF body=new RectF(r.left+pd, r.top, r.right-pd, r.bottom);
                cv.drawRoundRect(body, m,m,p);
                // The two short lines run in from the body's sides and stop m short of centre,
                // where the inward-pointing chevrons begin.
                cv.drawLine(body.left+m, cy, cx-m, cy, p); cv.drawLine(body.right-m, cy, cx+m, cy, p);
                Path pth=new Path();
                pth.moveTo(cx-s*0.16f, cy-s*0.07f); pth.lineTo(cx-s*0.08f, cy); pth.lineTo(cx-s*0.16f, cy+s*0.07f);
                pth.moveTo(cx+s*0.16f, cy-s*0.07f); pth.lineTo(cx+s*0.08f, cy); pth.lineTo(cx+s*0.16f, cy+s*0.07f);
                cv.drawPath(pth,p); break; }
            case MERGE: {
                float off=s*0.26f;
                // Two equal offset cards: the back one shifted down and left by off, the front one
                // up and right.
                RectF back=new RectF(r.left, r.top+m, r.right-off, r.bottom); RectF front=new RectF(r.left+off, r.top, r.right, r.bottom-m);
                cv.drawRoundRect(back, m*0.8f,m*0.8f,p); cv.drawRoundRect(front, m*0.8f,m*0.8f,p); break; }
            case SCAN: {
                float pp=s*0.06f; RectF sheet=new RectF(r.left+pp, r.top, r.right-s*0.2f, r.bottom);
                cv.drawRoundRect(sheet, m,m,p);
                for (int i=0;i<3;i++){ float y=sheet.top+s*0.16f+i*s*0.16f; cv.drawLine(sheet.left+m, y, i==2?sheet.right-s*0.16f:sheet.right-pp, y, p); }
                // The circle at the lower right overlaps the sheet's corner.
                cv.drawCircle(r.right-s*0.14f, r.bottom-s*0.14f, s*0.13f, p); break; }
            case GEAR: {
                float gr=s*0.17f, go=s*0.29f;
                cv.drawCircle(cx, cy, gr, p); cv.drawCircle(cx, cy, s*0.065f, p);
                // Eight teeth drawn as radial lines from the rim (0.17s) out to 0.29s, every 45°.
                for (int i=0;i<8;i++){ double a=Math.toRadians(i*45); float dx=(float)Math.cos(a), dy=(float)Math.sin(a);
                    cv.drawLine(cx+dx*gr, cy+dy*gr, cx+dx*go, cy+dy*go, p); }
                break; }
            case CROP: {
                Path pth=new Path(); float f=s*0.06f; float ov=s*0.02f;
                // Two L shapes that cross; ov pushes each free end 0.02s past r, so the corners
                // overhang like crop marks.
                pth.moveTo(r.left+f, r.top-ov); pth.lineTo(r.left+f, r.bottom-f); pth.lineTo(r.right+ov, r.bottom-f);
                pth.moveTo(r.left-ov, r.top+f); pth.lineTo(r.right-f, r.top+f); pth.lineTo(r.right-f, r.bottom+ov); cv.drawPath(pth,p); break; }
            case FILTER: {
                cv.drawCircle(cx, cy, s*0.26f, p); cv.drawCircle(cx-e, cy-m, m, p); cv.drawCircle(cx+e, cy+m, m, p); break; }
            case SPINNER: {
                RectF rr=new RectF(cx-s*0.3f, cy-s*0.3f, cx+s*0.3f, cy+s*0.3f);
                // The arc starts at the top (-90°) and sweeps 280°, leaving an 80° gap. The
                // thinner width is restored afterwards because the Paint is shared and later draws
                // rely on the usual width.
                p.setStrokeWidth(Math.max(2,m)); cv.drawArc(rr, -90, 280, false, p); p.setStrokeWidth(Math.max(2,s*0.085f)); break; }
            case SLIDERS: {
                float w=s*0.62f; float x1=cx-w/2, x2=cx+w/2;
                for (int i=0;i<3;i++){ float y=cy-s*0.22f+i*s*0.22f; cv.drawLine(x1, y, x2, y, p);
                    // Each of the three tracks gets its knob at a different x: left of centre,
                    // right of centre, then just left.
                    float kx = i==0? cx-s*0.16f : (i==1? cx+s*0.14f : cx-s*0.04f);
                    cv.drawCircle(kx, y, s*0.075f, p); }
                break; }
            case WARN: {
                Path pth=new Path(); pth.moveTo(cx, cy-s*0.28f); pth.lineTo(cx+s*0.3f, cy+s*0.24f); pth.lineTo(cx-s*0.3f, cy+s*0.24f); pth.close(); cv.drawPath(pth,p);
                // The exclamation mark is a short vertical line plus a tiny circle that the stroke
                // width renders as a dot.
                cv.drawLine(cx, cy-s*0.06f, cx, cy+s*0.08f, p); cv.drawCircle(cx, cy+s*0.17f, s*0.012f, p); break; }
            case PEN: {
                Path pth=new Path(); pth.moveTo(r.left+m, r.bottom-s*0.08f); pth.lineTo(r.left+s*0.22f, r.top+m);
                // A closed four-point outline slanted from the lower left to the upper right.
                pth.lineTo(r.right-s*0.14f, r.top+s*0.26f); pth.lineTo(r.right-s*0.34f, r.bottom-s*0.02f); pth.close();
                cv.drawPath(pth,p); break; }
            case STAMP: {
                cv.drawRoundRect(new RectF(cx-s*0.3f, cy-s*0.2f, cx+s*0.3f, cy+s*0.2f), m*0.6f,m*0.6f,p);
                cv.drawLine(cx-s*0.16f, cy+s*0.02f, cx+s*0.16f, cy+s*0.02f, p);
                // Inside the rounded pad, a long line sits just below centre and a shorter one of
                // width 2m above it.
                cv.drawLine(cx-m, cy-s*0.09f, cx+m, cy-s*0.09f, p); break; }
            case ROTATE: {
                RectF rr=new RectF(cx-s*0.26f, cy-s*0.26f, cx+s*0.26f, cy+s*0.26f);
                // The arc starts at 40° and sweeps 280°, leaving the upper-right gap where the
                // arrowhead sits.
                cv.drawArc(rr, 40, 280, false, p);
                Path ar=new Path(); float tipx=cx+m, tipy=cy-s*0.34f;
                // The arrowhead is a closed triangle: its tip is above centre, it reaches out to
                // the right, and it returns to cy-e.
                ar.moveTo(tipx, tipy); ar.lineTo(cx+s*0.30f, cy-s*0.22f); ar.lineTo(tipx, cy-e); ar.close();
                cv.drawPath(ar,p); break; }
            // MORE and any unknown type: three dots
            default: for (int i=0;i<3;i++) cv.drawCircle(cx+(i-1)*s*0.2f, cy, s*0.06f, p); break;
        }
    }
}

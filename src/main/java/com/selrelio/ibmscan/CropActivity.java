/*
 * Crop screen for one picture (extra "path"). The picture is shown in a CropView with the page
 * quad that EdgeDetect finds, or the full frame when it finds none. Rotate turns the picture a
 * quarter and looks again; apply unwarps the quad from the full-size picture with Warp, saves the
 * JPEG in the app's files and returns its path under "path". Cancel and back return nothing.
 */
package com.selrelio.ibmscan;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selrelio.ibmscan.core.EdgeDetect;
import com.selrelio.ibmscan.core.Img;
import com.selrelio.ibmscan.core.Warp;

import java.io.File;

public class CropActivity extends Activity {

    private String path;
    private CropView crop;
    /** Picture as decoded for the screen, before rotation. */
    private Bitmap base;
    /** Quarter turns clockwise, 0 to 3. */
    private int rot;
    private Bitmap shown;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        Ui.apply(this);
        path = getIntent().getStringExtra("path");
        LinearLayout root = Ui.column(this);
        root.setBackgroundColor(Ui.BG);
        root.addView(Ui.header(this, getString(R.string.crop_title), true));
        crop = new CropView(this);
        root.addView(crop, new LinearLayout.LayoutParams(-1, 0, 1f));

        LinearLayout tools = Ui.row(this);
        tools.setPadding(Ui.gutter(this), Ui.dp(this, 8), Ui.gutter(this), 0);
        tools.addView(pill(R.string.crop_rot_left, Ui.STYLE_QUIET, v -> turn(3)));
        tools.addView(pill(R.string.crop_fit, Ui.STYLE_QUIET, v -> crop.setQuadToImage()));
        tools.addView(pill(R.string.crop_rot_right, Ui.STYLE_QUIET, v -> turn(1)));
        root.addView(tools);
        LinearLayout actions = Ui.row(this);
        actions.setPadding(Ui.gutter(this), Ui.dp(this, 8), Ui.gutter(this), Ui.dp(this, 16));
        actions.addView(pill(R.string.cancel, Ui.STYLE_QUIET, v -> finish()));
        actions.addView(pill(R.string.crop_accept, Ui.STYLE_PRIMARY, v -> apply()));
        root.addView(actions);
        setContentView(root);

        Bg.run(this, () -> base = Bitmaps.decode(path, 1600), () -> {
            if (base == null) { Ui.toast(this, getString(R.string.error)); finish(); return; }
            show();
        });
    }

    private TextView pill(int label, int style, View.OnClickListener l) {
        TextView t = Ui.pill(this, getString(label), style);
        t.setOnClickListener(l);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -2, 1f);
        lp.setMarginEnd(Ui.dp(this, 8));
        t.setLayoutParams(lp);
        return t;
    }

    private void turn(int quarters) {
        if (base == null) return;
        rot = (rot + quarters) % 4;
        show();
    }

    /** Shows the rotated picture with the quad found on it (the full frame when none). */
    private void show() {
        shown = Bitmaps.rotate(base, rot * 90);
        double[][] q = EdgeDetect.detect(Bitmaps.toImg(shown));
        crop.setImage(shown);
        crop.post(() -> { if (q != null) crop.setQuad(q); else crop.setQuadToImage(); });
    }

    private void apply() {
        if (shown == null) return;
        final double[][] q = crop.getQuadImage();
        final int w = shown.getWidth(), turns = rot;
        final String[] out = {null};
        Bg.run(this, () -> {
            Img full = Bitmaps.loadUpright(path, 0).rotate90(turns);
            double s = full.w / (double) w;
            for (double[] p : q) { p[0] *= s; p[1] *= s; }
            File f = new File(getFilesDir(), "crop-" + System.currentTimeMillis() + ".jpg");
            Bitmaps.saveJpeg(Bitmaps.toBitmap(Warp.quadToRect(full, q, 0)), f.getAbsolutePath(),
                    Prefs.highQuality(this) ? 95 : 88);
            out[0] = f.getAbsolutePath();
        }, () -> {
            if (out[0] == null) { Ui.toast(this, getString(R.string.error)); return; }
            setResult(RESULT_OK, new Intent().putExtra("path", out[0]));
            finish();
        });
    }
}

/*
 * Runs a full-screen Camera2 capture screen that opens the back camera, or else the first one
 * listed, and hands the caller the path of a JPEG through setResult. openCamera picks the stream
 * sizes, and once the device opens on the background thread, startPreview builds one session whose
 * repeating request feeds the preview and, when configured, a YUV analysis reader. analyzeFrame
 * turns throttled frames into a normalised page quad, updateQuad smooths it and fires the shutter
 * once it holds still, and handleImage writes, rotates and returns the JPEG. updateTransform
 * publishes texMatrix and the view size, which the camera thread reads to place the overlay.
 * closeCamera runs on pause and openCamera again on resume, while the gallery and system-camera
 * fallbacks return a path the same way.
 */
package com.selrelio.ibmscan;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.provider.MediaStore;
import android.util.Size;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.WindowInsets;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selrelio.ibmscan.core.CamXform;
import com.selrelio.ibmscan.core.EdgeDetect;
import com.selrelio.ibmscan.core.Img;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Live camera screen. Previews through the Camera2 API, detects the page edges on a small
 * analysis stream and captures a JPEG, automatically once the page has held still.
 */
public class CaptureActivity extends Activity implements TextureView.SurfaceTextureListener {

    // One capture session carries the preview, the JPEG reader and, when the device allows it,
    // a small YUV reader for page detection.  If the session cannot be configured with that
    // third stream, it is dropped and only manual capture remains.
    // ------------------------------------------------------------------------
    private TextureView preview;
    /**
     * Receives the smoothed quad and the steady flag from updateQuad, as fractions of the view's
     * width and height.
     */
    private QuadOverlay overlay;
    private TextView statusChip;
    private TextView autoBtn;
    private LinearLayout topBar;
    private FrameLayout bottomBar;

    /**
     * Handler on the "cam" thread; camera callbacks, both ImageReader listeners and still captures
     * run here, so analyzeFrame, updateQuad and handleImage work off the UI thread and post view
     * changes through runOnUiThread.
     */
    private Handler bg;
    private HandlerThread bgThread;
    private CameraDevice device;
    private CameraCaptureSession session;
    private String cameraId;
    private Size captureSize;        // JPEG capture size
    private Size previewSize;        // the preview stream size
    private Size analyzeSize;        // small YUV for edge detection
    private ImageReader reader;      // JPEG output
    private ImageReader analyzer;    // YUV output for analysis
    /**
     * Used until openCamera reads SENSOR_ORIENTATION, and kept at 90 when the device does not
     * report it.
     */
    private int sensorOrientation = 90;
    /**
     * Set by fireShutter before a still is requested and cleared only on failure; while it is
     * true, analysis frames are dropped and further shutter requests are ignored.
     */
    private boolean taking = false;
    /**
     * File the next JPEG is written to; fireShutter and systemCamera each replace it, and
     * handleImage and onActivityResult read it.
     */
    private File target;

    /**
     * Request codes that tell system-camera and gallery results apart in onActivityResult; the
     * permission request uses code 1 instead.
     */
    private final int REQ_SYS = 9001, REQ_GAL = 9002;

    /**
     * Once set by a failed session configuration it stays true for the activity's life, so later
     * openCamera calls after a resume skip the analysis size entirely.
     */
    private boolean noAnalyzer = false;

    /**
     * Time of the last frame actually analysed; frames arriving sooner than ANALYZE_EVERY_MS after
     * it are closed unread.
     */
    private long lastAnalyzeAt = 0;
    /**
     * Zero means the quad is not currently still; otherwise the time the drift first fell below
     * the threshold in an unbroken run.
     */
    private long stableSince = 0;
    /**
     * Null until the first quad after a camera open; closeCamera resets it so a new session does
     * not blend with old corners.
     */
    private float[] smooth; // smoothed quad, normalised, source-image space
    /**
     * Toggled on the UI thread and read on the camera thread in updateQuad, hence volatile.
     */
    private volatile boolean autoCapture = true;
    // Minimum gap between analysed frames.
    private static final long ANALYZE_EVERY_MS = 110;
    // How long the page must hold still before it counts as steady.
    private static final long STEADY_MS = 550;

    // ------------------------------------------------------------------------
    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        Ui.apply(this);
        
        // The background thread must exist before the surface listener is set, because openCamera
        // passes this handler to the camera manager.
        bgThread = new HandlerThread("cam"); bgThread.start();
        bg = new Handler(bgThread.getLooper());

        setContentView(buildUi());
        // When the texture becomes ready the camera opens; if permission is still missing,
        // openCamera returns early and onRequestPermissionsResult opens it after a grant.
        preview.setSurfaceTextureListener(this);

        // Request code 1 is the one matched in onRequestPermissionsResult.
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, 1);
        }
    }

    /**
     * Stacks preview, overlay, top bar and bottom bar in one FrameLayout; later children draw on
     * top, so the bars stay above the overlay and the overlay above the preview.
     */
    private View buildUi() {
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(0xFF000000);
            // With the root right-to-left, START and END gravities and the horizontal rows inside
            // it resolve mirrored, which places the close and gallery row and the status chip
            // accordingly.
            root.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);

        // Keep the TextureView left-to-right so the transform matrix is not mirrored.
        preview = new TextureView(this);
        preview.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        root.addView(preview, new FrameLayout.LayoutParams(-1, -1));

        // The transform matrix depends on the TextureView's width and height,
        // which may change here.  Fix the geometry then.
        preview.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            public void onLayoutChange(View v, int l, int t, int r, int bo,
                                       int ol, int ot, int or, int ob) {
                // Only a real change in width or height refits the transform; a pure move with the
                // same size is ignored.
                if ((r - l) != (or - ol) || (bo - t) != (ob - ot)) updateTransform();
            }
        });

        // Added after the preview and matching its full size, so quad fractions from toView map
        // onto the same area.
        overlay = new QuadOverlay(this);
        root.addView(overlay, new FrameLayout.LayoutParams(-1, -1));

        topBar = Ui.row(this);
        topBar.setPadding(Ui.dp(this, 16), Ui.dp(this, 10), Ui.dp(this, 16), Ui.dp(this, 10));
        statusChip = Ui.text(this, getString(R.string.detecting), 12, 0xFFFFFFFF, true);
        statusChip.setPadding(Ui.dp(this, 12), Ui.dp(this, 7), Ui.dp(this, 12), Ui.dp(this, 7));
        statusChip.setBackground(Ui.round(0x99000000, 20, this));
        topBar.addView(statusChip);
        // Weighted zero-width spacer takes all free space, pushing the auto button to the far end
        // of the row.
        topBar.addView(new View(this), new LinearLayout.LayoutParams(0, 1, 1));
        autoBtn = Ui.text(this, getString(R.string.auto_on), 12, 0xFFFFFFFF, true);
        autoBtn.setPadding(Ui.dp(this, 14), Ui.dp(this, 7), Ui.dp(this, 14), Ui.dp(this, 7));
        autoBtn.setBackground(Ui.round(0xCC16B98A, 20, this));
        autoBtn.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            // The toggle only affects later checks in updateQuad; a capture already in flight
            // continues.
            autoCapture = !autoCapture;
            autoBtn.setText(getString(autoCapture ? R.string.auto_on : R.string.auto_off));
            autoBtn.setBackground(Ui.round(autoCapture ? 0xCC16B98A : 0x99000000, 20, CaptureActivity.this));
        }});
        topBar.addView(autoBtn);
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
        FrameLayout.LayoutParams tlp = new FrameLayout.LayoutParams(-1, -2);
        tlp.gravity = Gravity.TOP;
        root.addView(topBar, tlp);

        bottomBar = new FrameLayout(this);
        bottomBar.setBackgroundColor(0x99000000);
        bottomBar.setPadding(Ui.dp(this, 16), Ui.dp(this, 10), Ui.dp(this, 16), Ui.dp(this, 10));
        // shutter, centered
        TextView shutter = Ui.text(this, "\u25C9", 46, 0xFFFFFFFF, false);
        shutter.setGravity(Gravity.CENTER);
        // Goes through takePicture, which ignores taps while a still is in progress or the camera
        // is not ready.
        shutter.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { takePicture(); }});
        bottomBar.addView(shutter, new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER));

        // close X + the two fallbacks
        LinearLayout side = Ui.row(this);
        TextView close = Ui.text(this, "\u2715", 22, 0xFFFFFFFF, true);
        close.setGravity(Gravity.CENTER);
        close.setPadding(Ui.dp(this, 10), Ui.dp(this, 8), Ui.dp(this, 10), Ui.dp(this, 8));
        close.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { finish(); }});
        side.addView(close);
        // Fixed 20 dp gap between the close button and the gallery link.
        side.addView(new View(this), new LinearLayout.LayoutParams(Ui.dp(this, 20), 1));
        TextView gallery = Ui.text(this, getString(R.string.gallery), 14, 0xFFFFFFFF, true);
        gallery.setPadding(Ui.dp(this, 4), Ui.dp(this, 8), Ui.dp(this, 4), Ui.dp(this, 8));
        gallery.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { pickGallery(); }});
        side.addView(gallery);
        bottomBar.addView(side, new FrameLayout.LayoutParams(-2, -2, Gravity.START | Gravity.CENTER_VERTICAL));
        TextView other = Ui.text(this, getString(R.string.system_camera), 12, 0xFFCCCCCC, false);
        other.setPadding(Ui.dp(this, 4), Ui.dp(this, 8), Ui.dp(this, 4), Ui.dp(this, 8));
        other.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { systemCamera(); }});
        bottomBar.addView(other, new FrameLayout.LayoutParams(-2, -2, Gravity.END | Gravity.CENTER_VERTICAL));

        FrameLayout.LayoutParams blp = new FrameLayout.LayoutParams(-1, -2);
        blp.gravity = Gravity.BOTTOM;
        root.addView(bottomBar, blp);
        // pad the bars under the status bar / navigation bar 
        root.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
            public WindowInsets onApplyWindowInsets(View v, WindowInsets i) {
                topBar.setPadding(Ui.dp(CaptureActivity.this, 16) + i.getSystemWindowInsetLeft(),
                        Ui.dp(CaptureActivity.this, 10) + i.getSystemWindowInsetTop(),
                        Ui.dp(CaptureActivity.this, 16) + i.getSystemWindowInsetRight(),
                        Ui.dp(CaptureActivity.this, 10));
                bottomBar.setPadding(Ui.dp(CaptureActivity.this, 16) + i.getSystemWindowInsetLeft(),
                        Ui.dp(CaptureActivity.this, 10),
                        Ui.dp(CaptureActivity.this, 16) + i.getSystemWindowInsetRight(),
                        Ui.dp(CaptureActivity.this, 10) + i.getSystemWindowInsetBottom());
                return i;
            }
        });
        return root;
    }

    @Override public void onRequestPermissionsResult(int code, String[] perms, int[] res) {
        super.onRequestPermissionsResult(code, perms, res);
        // A denial only shows a toast; the screen stays open with the gallery and system-camera
        // links still usable.
        if (code == 1 && res.length > 0 && res[0] == PackageManager.PERMISSION_GRANTED) openCamera();
        else if (code == 1) Ui.toast(this, getString(R.string.camera_permission));
    }

    // ---- TextureView callbacks ---------------------------------------------------------

    @Override public void onSurfaceTextureAvailable(SurfaceTexture st, int w, int h) { openCamera(); }
    /**
     * A new texture size changes the fit, so the matrix is recomputed.
     */
    @Override public void onSurfaceTextureSizeChanged(SurfaceTexture s, int w, int h) { updateTransform(); }
    /**
     * Returning true lets the TextureView release the SurfaceTexture itself.
     */
    @Override public boolean onSurfaceTextureDestroyed(SurfaceTexture s) { return true; }
    @Override public void onSurfaceTextureUpdated(SurfaceTexture s) {}

    // ---- camera open ---------------------------------------------------------------------

    private void openCamera() {
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) return;
        // onSurfaceTextureAvailable, onResume and the permission result can all call this; an
        // already open device is left as is.
        if (device != null) return;
        try {
            CameraManager cm = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
            // prefer the back camera
            String chosen = null;
            // The first back-facing camera in the list wins.
            for (String id : cm.getCameraIdList()) {
                CameraCharacteristics ch = cm.getCameraCharacteristics(id);
                Integer face = ch.get(CameraCharacteristics.LENS_FACING);
                if (face != null && face == CameraCharacteristics.LENS_FACING_BACK) { chosen = id; break; }
            }
            // With no back camera the first listed id is used; an empty list falls through to the
            // failure dialog.
            if (chosen == null && cm.getCameraIdList().length > 0) chosen = cm.getCameraIdList()[0];
            if (chosen == null) { cameraFailed(); return; }
            cameraId = chosen;

            CameraCharacteristics ch = cm.getCameraCharacteristics(cameraId);
            Integer so = ch.get(CameraCharacteristics.SENSOR_ORIENTATION);
            sensorOrientation = so == null ? 90 : so;
            StreamConfigurationMap map = ch.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            if (map == null) { cameraFailed(); return; }

            // Sizes are chosen before opening so startPreview can use them; a null analyzeSize
            // leaves the session with only preview and JPEG outputs.
            captureSize = pickCapture(map.getOutputSizes(ImageFormat.JPEG));
            previewSize = pickPreview(map.getOutputSizes(SurfaceTexture.class));
            analyzeSize = noAnalyzer ? null : pickAnalyze(map.getOutputSizes(ImageFormat.YUV_420_888), previewSize);

            // Callbacks run on the bg thread; disconnect and error both clear device so a later
            // openCamera can reopen, and only an error shows the dialog.
            cm.openCamera(cameraId, new CameraDevice.StateCallback() {
                public void onOpened(CameraDevice d) {
                    device = d;
                    startPreview();
                }
                public void onDisconnected(CameraDevice d) { d.close(); device = null; }
                public void onError(CameraDevice d, int e) { d.close(); device = null; cameraFailed(); }
            }, bg);
        } catch (Throwable t) { cameraFailed(); }
    }

    /** Largest capture size up to about 12 MP whose short side is at least 1000 px. */
    private Size pickCapture(Size[] sizes) {
        // 1920x1080 is used when the device lists no JPEG sizes.
        if (sizes == null || sizes.length == 0) return new Size(1920, 1080);
        ArrayList<Size> list = new ArrayList<Size>(Arrays.asList(sizes));
        // Sorts largest pixel count first; the long products avoid int overflow on large sensors.
        Collections.sort(list, new Comparator<Size>() {
            public int compare(Size a, Size b) {
                return Long.compare((long) b.getWidth() * b.getHeight(), (long) a.getWidth() * a.getHeight());
            }
        });
        // largest that stays within ~12 MP
        for (Size s : list) {
            long mp = (long) s.getWidth() * s.getHeight();
            // 4000x3000 is exactly 12,000,000 and passes, while 4032x3024 is 12,192,768 and is
            // skipped.
            if (mp <= 12_000_000 && Math.min(s.getWidth(), s.getHeight()) >= 1000) return s;
        }
        // When no size fits both limits, the largest one is used.
        return list.get(0);
    }

    private Size pickPreview(Size[] sizes) {
        if (sizes == null || sizes.length == 0) return new Size(1280, 720);
        // Score is aspect distance from 4:3 times 1000 plus, for widths up to 1920, the width gap
        // divided by 20; the lowest wins and ties keep the earlier entry.
        Size best = sizes[0]; int bestScore = Integer.MAX_VALUE;
        for (Size s : sizes) {
            // prefer ~4:3, and among widths up to 1920 the ones closest to 1920
            int score = (int) (Math.abs(((double) s.getWidth() / s.getHeight()) - 4.0 / 3.0) * 1000);
            // Example: 1440x1080 scores 0 + 480/20 = 24, 1920x1080 scores 444 + 0 = 444; a 4:3
            // size wider than 1920 gets no width term and scores 0.
            if (s.getWidth() <= 1920) score += Math.abs(1920 - s.getWidth()) / 20;
            if (score < bestScore) { bestScore = score; best = s; }
        }
        return best;
    }

    /** A small analysis frame close to the preview's own shape, so the quad maps straight through. */
    private Size pickAnalyze(Size[] sizes, Size preview) {
        // Null means no analysis stream; startPreview then builds a two-output session.
        if (sizes == null || sizes.length == 0) return null;
        double target = (double) preview.getWidth() / preview.getHeight();
        Size best = null; int bestScore = Integer.MAX_VALUE;
        for (Size s : sizes) {
            double ar = (double) s.getWidth() / s.getHeight();
            // Score is aspect gap times 10000 plus the long side's distance from 640; with a
            // 1440x1080 preview, 640x480 scores 0 and 320x240 scores 320.
            int score = (int) (Math.abs(ar - target) * 10000) + Math.abs(Math.max(s.getWidth(), s.getHeight()) - 640);
            // The penalty ranks mismatched shapes after every size within 0.03, but still lets one
            // win when no size matches.
            if (Math.abs(ar - target) > 0.03) score += 100000; // must share the preview's shape
            if (score < bestScore) { bestScore = score; best = s; }
        }
        return best;
    }

    /**
     * Builds the capture session; called from onOpened and again from onConfigureFailed after the
     * analyzer is dropped, and it needs device, previewSize and captureSize already set.
     */
    @SuppressWarnings("deprecation")
    public void startPreview() {
        try {
            final SurfaceTexture st = preview.getSurfaceTexture();
            // Without a surface texture nothing is built; a later openCamera cannot help while
            // device is still set.
            if (st == null) return;
            // Sizing the buffer to previewSize makes the stream match the dimensions passed to
            // CamXform.matrix.
            st.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
            // Read only by recordGeometry for the diagnostics record.
            bufferSet = true;
            updateTransform();
            // if an earlier attempt to position the preview was too early (view not yet measured), try
            // again now that it has had a chance to lay out.
            preview.post(new Runnable() { public void run() { updateTransform(); } });
            // The same Surface is both a session output and the repeating request's target.
            final Surface surface = new Surface(st);

            // Two JPEG buffers; each finished still reaches handleImage on the bg thread.
            reader = ImageReader.newInstance(captureSize.getWidth(), captureSize.getHeight(), ImageFormat.JPEG, 2);
            reader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
                public void onImageAvailable(ImageReader r) { handleImage(r); }
            }, bg);

            List<Surface> outs = new ArrayList<Surface>();
            outs.add(surface);
            outs.add(reader.getSurface());
            if (analyzeSize != null) {
                // reuse an existing analyzer
                if (analyzer == null) {
                    analyzer = ImageReader.newInstance(analyzeSize.getWidth(), analyzeSize.getHeight(),
                            ImageFormat.YUV_420_888, 3);
                    analyzer.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
                        public void onImageAvailable(ImageReader r) { analyzeFrame(r); }
                    }, bg);
                }
                outs.add(analyzer.getSurface());
            }

            device.createCaptureSession(outs, new CameraCaptureSession.StateCallback() {
                public void onConfigured(CameraCaptureSession s) {
                    session = s;
                    try {
                        // The repeating request targets the preview and analyzer but never the
                        // JPEG reader; stills come only from fireShutter's single capture.
                        CaptureRequest.Builder b = device.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                        b.addTarget(surface);
                        if (analyzer != null) b.addTarget(analyzer.getSurface());
                        // continuous autofocus
                        b.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
                        // No capture callback, so per-frame results are not tracked.
                        s.setRepeatingRequest(b.build(), null, bg);
                    } catch (Throwable t) {
                        cameraFailed();
                    }
                }
                public void onConfigureFailed(CameraCaptureSession s) {
                    // If the session with the analyzer could not be configured, drop the
                    // analyzer and try with just preview + capture.
                    if (analyzer != null) {
                        // noAnalyzer also makes future openCamera calls skip pickAnalyze.
                        noAnalyzer = true;
                        analyzeSize = null;
                        try { analyzer.close(); } catch (Throwable ignored) {}
                        analyzer = null;
                        // The retry rebuilds the session with two outputs; if that fails too,
                        // analyzer is null and the else branch shows the failure dialog.
                        startPreview();
                    } else {
                        cameraFailed();
                    }
                }
            }, bg);
        } catch (Throwable t) { cameraFailed(); }
    }

    /** Rotates and fits the sensor-oriented preview buffer into the view. */
    public void updateTransform() {
        // Returns until the view is measured; the post in startPreview gives it a second chance
        // after layout.
        if (preview == null || previewSize == null) return;
        int vw = preview.getWidth(), vh = preview.getHeight();
        if (vw == 0 || vh == 0) return;
        // Published for toView, which reads them on the camera thread.
        viewW = vw;
        viewH = vh;
        // rotation between the sensor and the display
        int disp = displayRotationDegrees();
        // Sensor 90 with display rotation 0 gives 90; display 90 gives 0; sensor 270 with display
        // 90 gives 180.
        int rot = ((sensorOrientation - disp) + 360) % 360;
        Matrix m = new Matrix();
        m.setValues(CamXform.matrix(vw, vh, previewSize.getWidth(), previewSize.getHeight(), rot));
        // Copied under the lock because toView maps points with it on the camera thread.
        synchronized (texMatrix) { texMatrix.set(m); }
        preview.setTransform(m);
        recordGeometry(m, vw, vh, rot, previewSize);
    }

    /** Store the live preview geometry in shared preferences for diagnostics. */
    private void recordGeometry(Matrix m, int vw, int vh, int rot, Size ps) {
        try {
            // Maps the four view corners through the matrix; l, r, t and b are the bounding box
            // where the buffer lands, stored in view pixels.
            float[] pts = new float[]{0, 0, vw, 0, vw, vh, 0, vh};
            m.mapPoints(pts);
            float l = Math.min(Math.min(pts[0], pts[2]), Math.min(pts[4], pts[6]));
            float r = Math.max(Math.max(pts[0], pts[2]), Math.max(pts[4], pts[6]));
            float t = Math.min(Math.min(pts[1], pts[3]), Math.min(pts[5], pts[7]));
            float b = Math.max(Math.max(pts[1], pts[3]), Math.max(pts[5], pts[7]));
            // Parent size is stored as 0 when the parent is not a View; the whole write is
            // asynchronous through apply and any error is swallowed.
            View parent = (preview.getParent() instanceof View) ? (View) preview.getParent() : null;
            getSharedPreferences("camdiag", MODE_PRIVATE).edit()
                    .putInt("vw", vw).putInt("vh", vh)
                    .putInt("paw", parent == null ? 0 : parent.getWidth())
                    .putInt("pah", parent == null ? 0 : parent.getHeight())
                    .putInt("pl", preview.getLeft()).putInt("pt", preview.getTop())
                    .putInt("pw", ps.getWidth()).putInt("ph", ps.getHeight())
                    .putInt("deg", rot)
                    .putInt("rl", Math.round(l)).putInt("rr", Math.round(r))
                    .putInt("rt", Math.round(t)).putInt("rb", Math.round(b))
                    .putBoolean("avail", preview.isAvailable())
                    .putBoolean("bufset", bufferSet)
                    .apply();
        } catch (Throwable ignored) {}
    }

    /**
     * Written on the UI thread by updateTransform and read on the camera thread, hence volatile.
     */
    private volatile int viewW = 0, viewH = 0;
    private volatile boolean bufferSet = false;

    // ---- live edge detection ----------------------------------------------------------------

    /**
     * Runs on the camera thread for each analysis frame.  Finds the page quad and trips
     * the auto-shutter when the page has been held still long enough.
     */
    @SuppressWarnings("deprecation")
    public void analyzeFrame(ImageReader r) {
        Image img = null;
        try {
            // Each frame is acquired and closed in finally even when skipped, so the three-buffer
            // reader keeps flowing.
            img = r.acquireNextImage();
            if (img == null) return;
            long now = System.currentTimeMillis();
            // Dropping frames while taking stops quads and auto-shutter triggers after a still has
            // been requested.
            if (taking || now - lastAnalyzeAt < ANALYZE_EVERY_MS) return;
            lastAnalyzeAt = now;

            // Build a grey ARGB image from the Y plane only.
            int w = img.getWidth(), h = img.getHeight();
            Image.Plane yp = img.getPlanes()[0];
            ByteBuffer y = yp.getBuffer();
            // Index of a pixel is yy*row + xx*ps, which skips row padding and interleaved bytes.
            int row = yp.getRowStride();
            int ps = yp.getPixelStride();
            int[] px = new int[w * h];
            for (int yy = 0; yy < h; yy++) {
                int offset = yy * row;
                // Example: w=640, h=480, row=640, ps=1; the last row needs 306560+639+1 = 307200
                // bytes; a row that would read past the limit ends the loop, leaving the rest of
                // px zero.
                if (offset + (w - 1) * ps + 1 > y.limit()) break;
                int rowOff = yy * w;
                for (int xx = 0; xx < w; xx++) {
                    int v = y.get(offset + xx * ps) & 0xff;
                    // The luma byte is copied into red, green and blue with full alpha.
                    px[rowOff + xx] = 0xff000000 | (v << 16) | (v << 8) | v;
                }
            }
            Img gray = new Img(w, h, px);
            // A smaller frame is faster to analyse.
            if (w > 520) gray = gray.scaledTo(480);

            double[][] q = EdgeDetect.detect(gray);

            // A null result or fewer than four corners counts as no page.
            if (q == null || q.length < 4) { unstable(); return; }

            // corners normalised against the analysed image
            float[] norm = new float[8];
            // Dividing by the analysed image's own size makes the fractions independent of
            // scaling: x=240 in a 480-wide image gives 0.5.
            for (int i = 0; i < 4; i++) {
                norm[i * 2]     = (float) (q[i][0] / gray.w);
                norm[i * 2 + 1] = (float) (q[i][1] / gray.h);
            }
            updateQuad(norm);
        } catch (Throwable t) {
            // Any error drops this frame only; the finally still closes the image.
            t.printStackTrace();
        } finally {
            if (img != null) img.close();
        }
    }

    /** No document in frame right now — clear the steady window and say so. */
    private void unstable() {
        // Keeps smooth, so the next detection blends with the old quad; the overlay keeps its last
        // quad.
        stableSince = 0;
        runOnUiThread(new Runnable() { public void run() {
            setStatus(getString(R.string.detecting));
        }});
    }

    /** A document IS in frame — count how long it has held still, then fire if configured. */
    private void updateQuad(float[] norm) {
        boolean steady;
        float[] toDraw;
        steady = false;
        long now = System.currentTimeMillis();
        if (smooth == null) {
            // The first quad is taken as-is and no steady time starts yet.
            smooth = norm.clone();
            stableSince = 0;
        } else {
            float drift = 0f;
            // Drift is the largest single-coordinate change from the smoothed quad, measured
            // before blending.
            for (int i = 0; i < 8; i++) drift = Math.max(drift, Math.abs(norm[i] - smooth[i]));
            // Moves each coordinate 45% toward the new value: smooth 0.50 and new 0.60 give drift
            // 0.10, which resets the timer, and smooth becomes 0.545.
            for (int i = 0; i < 8; i++) smooth[i] += (norm[i] - smooth[i]) * 0.45f;
            // Drift under 2% of the frame starts the timer only on the first still frame, so the
            // window measures unbroken stillness.
            if (drift < 0.02f) { if (stableSince == 0) stableSince = now; }
            else stableSince = 0;
        }
        // Still from t=1000 makes it steady at t=1550; at 110 ms per analysed frame that is about
        // six frames.
        if (stableSince != 0 && (now - stableSince) >= STEADY_MS) steady = true;

        toDraw = toView(smooth);
        final float[] fq = toDraw;
        final boolean fst = steady;
        runOnUiThread(new Runnable() { public void run() {
            if (overlay != null) overlay.setQuad(fq, fst);
            setStatus(getString(fst ? R.string.page_steady : R.string.detecting));
        }});

        if (fst && autoCapture && !taking) {
            // Resetting first means that after a failed capture the page must hold still another
            // 550 ms; fireShutter repeats its own guard.
            stableSince = 0;
            fireShutter();
        }
    }

    /** Normalised image-space quad -> view pixels, through the SAME matrix the buffer uses. */
    private float[] toView(float[] norm) {
        // Geometry unknown: the analysed-image fractions come back unchanged.
        float[] out = norm.clone();
        int vw = viewW, vh = viewH;
        if (previewSize == null || vw == 0 || vh == 0) return out;
        float[] pts = new float[8];
        for (int i = 0; i < 4; i++) {
            // Scales by the view size, not the buffer size, maps through the preview's matrix,
            // then divides back: x 0.5 with vw 1080 becomes 540 before mapping.
            pts[i * 2]     = norm[i * 2]     * vw;
            pts[i * 2 + 1] = norm[i * 2 + 1] * vh;
        }
        synchronized (texMatrix) { texMatrix.mapPoints(pts); }
        for (int i = 0; i < 8; i++) pts[i] /= (i % 2 == 0 ? vw : vh);
        return pts;
    }

    /**
     * Also the lock shared by updateTransform and toView.
     */
    private final Matrix texMatrix = new Matrix();

    /** Updates the status chip only when the text changes. */
    public void setStatus(String text) {
        // Skipping identical text avoids needless relayouts, since this runs for every analysed
        // frame.
        if (statusChip == null || text.contentEquals(statusChip.getText())) return;
        statusChip.setText(text);
    }

    // ---- capture --------------------------------------------------------------------------

    /** Fire the still now, from the shutter button. */
    public void takePicture() {
        // Manual route with the same readiness guard as fireShutter.
        if (taking || device == null || session == null || reader == null) return;
        fireShutter();
    }

    private void fireShutter() {
        if (taking || device == null || session == null || reader == null) return;
        // Set before any request so analyzeFrame on the camera thread stops at once.
        taking = true;
        runOnUiThread(new Runnable() { public void run() { setStatus(getString(R.string.page_steady)); }});
        try {
            // The file exists before the request, so handleImage always has a target to write.
            target = Files.tempJpeg(this, "shot");
            CaptureRequest.Builder b = device.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
            b.addTarget(reader.getSurface());
            b.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
            // JPEG quality is 95 or 82 depending on Prefs.highQuality.
            b.set(CaptureRequest.JPEG_QUALITY, (byte) (Prefs.highQuality(this) ? 95 : 82));
            // One capture on the bg thread; its JPEG arrives through the reader listener in
            // handleImage.
            session.capture(b.build(), null, bg);
        } catch (Throwable t) {
            // On failure the flag is cleared so the shutter works again after the dialog.
            taking = false;
            cameraFailed();
        }
    }

    public void handleImage(ImageReader r) {
        Image img = null;
        try {
            // For JPEG, plane 0 holds the whole compressed file.
            img = r.acquireNextImage();
            ByteBuffer buf = img.getPlanes()[0].getBuffer();
            byte[] data = new byte[buf.remaining()];
            buf.get(data);
            FileOutputStream out = new FileOutputStream(target);
            out.write(data); out.close();
        } catch (Throwable t) { t.printStackTrace(); }
        finally { if (img != null) img.close(); }

        // A missing or empty file clears taking on the UI thread and shows the dialog, so a retry
        // is possible.
        if (target == null || !target.exists() || target.length() == 0) {
            runOnUiThread(new Runnable() { public void run() { taking = false; cameraFailed(); }});
            return;
        }
        // Rotate the saved JPEG upright if needed.
        try {
            Bitmap bm = Bitmaps.decodeFull(target.getAbsolutePath());
            // Same rotation as the preview: sensor 90 with display rotation 0 turns the still 90
            // degrees.
            int deg = ((sensorOrientation - displayRotationDegrees()) + 360) % 360;
            // The rotated copy replaces the decoded bitmap, which is recycled at once.
            if (deg != 0) { Bitmap rot = Bitmaps.rotate(bm, deg); bm.recycle(); bm = rot; }
            // Re-encoded at 95 or 88, so the lower setting differs from the 82 used at capture.
            Bitmaps.saveJpeg(bm, target.getAbsolutePath(), Prefs.highQuality(this) ? 95 : 88);
            bm.recycle();
        } catch (Throwable t) { t.printStackTrace(); }

        final String path = target.getAbsolutePath();
        // Result extra "path" is the same key the fallbacks use.
        runOnUiThread(new Runnable() { public void run() {
            Intent back = new Intent();
            back.putExtra("path", path);
            setResult(RESULT_OK, back);
            finish();
        }});
    }

    /**
     * Maps the Surface.ROTATION_* constants to degrees; ROTATION_0 and anything else give 0.
     */
    private int displayRotationDegrees() {
        int rot = getWindowManager().getDefaultDisplay().getRotation();
        if (rot == android.view.Surface.ROTATION_90) return 90;
        if (rot == android.view.Surface.ROTATION_180) return 180;
        if (rot == android.view.Surface.ROTATION_270) return 270;
        return 0;
    }

    // ---- fallbacks -------------------------------------------------------------------------

    public void cameraFailed() {
        // Posted to the UI thread because most callers run on the camera thread; cancel closes the
        // screen, the other two buttons start a fallback.
        runOnUiThread(new Runnable() { public void run() {
            new AlertDialog.Builder(CaptureActivity.this)
                    .setMessage(getString(R.string.camera_error))
                    .setPositiveButton(getString(R.string.gallery), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface d, int w) { pickGallery(); }})
                    .setNeutralButton(getString(R.string.system_camera), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface d, int w) { systemCamera(); }})
                    .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface d, int w) { finish(); }})
                    .show();
        }});
    }

    public void pickGallery() {
        // Any openable image through a chooser; the result returns with REQ_GAL.
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.setType("image/*");
        i.addCategory(Intent.CATEGORY_OPENABLE);
        startActivityForResult(Intent.createChooser(i, getString(R.string.gallery)), REQ_GAL);
    }

    public void systemCamera() {
        try {
            // A fresh temp file is shared through ShareProvider with write and read grants so the
            // camera app can fill it.
            // In the files dir, which ShareProvider serves (the cache dir it does not).
            target = new File(getFilesDir(), "sys-" + System.currentTimeMillis() + ".jpg");
            Uri uri = ShareProvider.uriFor(target);
            Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            i.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            i.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivityForResult(i, REQ_SYS);
        } catch (Throwable t) { Ui.toast(this, getString(R.string.error)); }
    }

    @Override protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        // System camera success needs only that the target file exists.
        if (req == REQ_SYS && res == RESULT_OK && target != null && target.exists()) {
            Intent back = new Intent();
            back.putExtra("path", target.getAbsolutePath());
            setResult(RESULT_OK, back);
            finish();
            return;
        }
        // The chosen content is copied to a file named with a timestamp; a null copy keeps the
        // screen open, as do cancelled results.
        if (req == REQ_GAL && res == RESULT_OK && data != null && data.getData() != null) {
            File f = Files.fromUri(this, data.getData(), "gal-" + System.currentTimeMillis());
            if (f != null) {
                Intent back = new Intent();
                back.putExtra("path", f.getAbsolutePath());
                setResult(RESULT_OK, back);
                finish();
            }
        }
    }

    // ---- lifecycle ------------------------------------------------------------------------

    @Override protected void onPause() { super.onPause(); closeCamera(); }

    @Override protected void onResume() {
        super.onResume();
        // Reopens only when the texture is already available; otherwise onSurfaceTextureAvailable
        // does it.
        if (preview != null && preview.isAvailable()) openCamera();
    }

    private void closeCamera() {
        try {
            // Session closes before device, then readers; clearing smooth and stableSince makes
            // detection start fresh.
            if (session != null) { session.close(); session = null; }
            if (device != null) { device.close(); device = null; }
            if (reader != null) { reader.close(); reader = null; }
            if (analyzer != null) { analyzer.close(); analyzer = null; }
            smooth = null; stableSince = 0;
        } catch (Throwable ignored) {}
    }

    /**
     * quitSafely lets work already queued on the bg thread finish before it stops.
     */
    @Override protected void onDestroy() { super.onDestroy(); closeCamera(); if (bgThread != null) bgThread.quitSafely(); }
}

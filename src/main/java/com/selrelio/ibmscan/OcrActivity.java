/*
 * Turns one image into text with Tesseract, using Arabic and English models; the image path
 * arrives as the "image" intent extra. onCreate builds a body slot with three stacked views
 * (loader, empty/failed state, scrolling text) plus a copy/share row, then calls startOcr.
 * startOcr shows the loader and runs runOcr off the UI thread. runOcr makes sure the language
 * files are installed, preprocesses the image and reads it, and records in failKind why it
 * returned null. showResult then makes one view visible and enables the actions only when text
 * came back.
 */
package com.selrelio.ibmscan;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.googlecode.tesseract.android.TessBaseAPI;
import com.selrelio.ibmscan.core.Filters;
import com.selrelio.ibmscan.core.Img;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/** Image-to-text screen. On-device OCR via the Tesseract engine.
 *  Opening the screen starts the scan right away; a spinning loader
 *  shows until the result is revealed in one step. */
public class OcrActivity extends Activity {
    /**
     * Path of the image to read. Required, and set once in onCreate.
     */
    private String image;
    private TextView body;
    private TextView copyBtn, shareBtn;
    private LinearLayout actionsRow;
    private LinearLayout loadingBox;
    private ScrollView scroller;
    private LinearLayout stateBox;
    private IconView stateIcon;
    private TextView stateTitle, stateHint;

    /** Why the scan failed: "data" (language files), "engine", or null. */
    private String failKind;
    private LinearLayout failActions;
    private TextView stateHelp;
    /** Turns the loader's icon while a scan runs; startOcr starts it and showResult stops it. */
    private ObjectAnimator spin;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        Ui.apply(this);
        image = getIntent().getStringExtra("image");
        // Without a path there is nothing to scan, so the screen closes.
        if (image == null) { finish(); return; }

        LinearLayout root = Ui.column(this);
        root.setBackgroundColor(Ui.BG);

        root.addView(Ui.header(this, getString(R.string.ocr_title), true));

        // Body — one slot that shows exactly one of: loader / empty state
        // / the extracted text.
        FrameLayout bodyBox = new FrameLayout(this);

        // Hidden at first. showResult shows it only for non-blank text.
        scroller = new ScrollView(this);
        scroller.setVisibility(View.GONE);
        body = Ui.text(this, "", 16, Ui.TEXT, false);
        int p = Ui.dp(this, 16);
        body.setPadding(p, p, p, p);
        // Selectable, so the user can copy part of the text by hand as well as using the Copy
        // button.
        body.setTextIsSelectable(true);
        body.setLineSpacing(0, 1.35f);
        scroller.addView(body);
        bodyBox.addView(scroller, new FrameLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));

        // Loading state: a spinning icon + waiting text.
        loadingBox = Ui.column(this);
        loadingBox.setGravity(Gravity.CENTER);
        loadingBox.setPadding(Ui.dp(this, 32), 0, Ui.dp(this, 32), 0);
        IconView wave = Ui.icon(this, IconView.SPINNER, 44, Ui.PRIMARY);
        loadingBox.addView(wave, new LinearLayout.LayoutParams(
                Ui.dp(this, 44), Ui.dp(this, 44)));
        // The icon turns once every 900 ms and repeats until the scan ends.
        spin = ObjectAnimator.ofFloat(wave, "rotation", 0f, 360f);
        spin.setDuration(900);
        spin.setRepeatCount(ObjectAnimator.INFINITE);
        TextView waitTxt = Ui.text(this, getString(R.string.ocr_waiting),
                14, Ui.MUTED, false);
        waitTxt.setGravity(Gravity.CENTER);
        waitTxt.setPadding(0, Ui.dp(this, 16), 0, 0);
        loadingBox.addView(waitTxt);
        bodyBox.addView(loadingBox, new FrameLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));

        // Empty / failed state.
        stateBox = Ui.column(this);
        stateBox.setGravity(Gravity.CENTER);
        stateBox.setPadding(Ui.dp(this, 32), 0, Ui.dp(this, 32), 0);
        // Hidden until showResult finds no text.
        stateBox.setVisibility(View.GONE);
        stateIcon = Ui.icon(this, IconView.SCAN, 46, Ui.MUTED);
        stateBox.addView(stateIcon, new LinearLayout.LayoutParams(
                Ui.dp(this, 46), Ui.dp(this, 46)));
        stateTitle = Ui.text(this, "", 14, Ui.TEXT, true);
        stateTitle.setGravity(Gravity.CENTER);
        stateTitle.setPadding(0, Ui.dp(this, 16), 0, Ui.dp(this, 8));
        stateBox.addView(stateTitle);
        stateHint = Ui.text(this, "", 12, Ui.MUTED, false);
        stateHint.setGravity(Gravity.CENTER);
        stateBox.addView(stateHint);

        // Failure actions: retry runs the scan again; reinstall deletes the
        // language data so it is copied fresh from assets, then retries.
        failActions = Ui.row(this);
        failActions.setGravity(Gravity.CENTER);
        failActions.setPadding(0, Ui.dp(this, 16), 0, 0);
        TextView retryBtn = Ui.pill(this, getString(R.string.ocr_retry), Ui.STYLE_PRIMARY);
        retryBtn.setTextSize(15);
        retryBtn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { startOcr(); }
        });
        failActions.addView(retryBtn);
        TextView reinstallBtn = Ui.pill(this, getString(R.string.ocr_reinstall),
                Ui.STYLE_QUIET);
        reinstallBtn.setTextSize(15);
        reinstallBtn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // The order matters: deleting first makes ensureTrainedData copy both files again
                // during the scan that follows.
                dropLanguageData();
                startOcr();
            }
        });
        LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // Start margin separates the two pills.
        rp.setMarginStart(Ui.dp(this, 8));
        failActions.addView(reinstallBtn, rp);
        failActions.setVisibility(View.GONE);
        stateBox.addView(failActions);

        // Engine help text, shown only when the failure has a known kind.
        stateHelp = Ui.text(this, getString(R.string.ocr_engine_help),
                12, Ui.MUTED, false);
        stateHelp.setGravity(Gravity.CENTER);
        stateHelp.setPadding(0, Ui.dp(this, 14), 0, 0);
        stateHelp.setVisibility(View.GONE);
        stateBox.addView(stateHelp);

        bodyBox.addView(stateBox, new FrameLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));

        // Height 0 with weight 1 makes the body fill the space between the header and the action
        // row.
        root.addView(bodyBox, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

        // Bottom actions — copy / share, hidden and disabled until there is text.
        LinearLayout actions = Ui.row(this);
        actionsRow = actions;
        actions.setPadding(Ui.dp(this, 12), Ui.dp(this, 6),
                Ui.dp(this, 12), Ui.dp(this, 12));
        copyBtn = btn(getString(R.string.copy), Ui.STYLE_PRIMARY, new View.OnClickListener() {
            public void onClick(View v) { copyText(); }
        });
        shareBtn = btn(getString(R.string.share_text), Ui.STYLE_QUIET, new View.OnClickListener() {
            public void onClick(View v) { shareText(); }
        });
        actions.addView(copyBtn);
        actions.addView(shareBtn);
        root.addView(actions);
        // The row starts hidden and disabled, since there is no text yet.
        setActionsEnabled(false);

        setContentView(root);
        // Runs after setContentView, so every view startOcr and showResult touch already exists.
        startOcr();
    }

    /** Run the scan in the background, then reveal in one step. */
    public void startOcr() {
        // Back to the loader, and failKind is cleared so an earlier failure does not turn on the
        // help text for this run.
        loadingBox.setVisibility(View.VISIBLE);
        spin.start();
        scroller.setVisibility(View.GONE);
        stateBox.setVisibility(View.GONE);
        failKind = null;
        // runOcr runs inside the Runnable given to Bg.run. Its result comes back through
        // runOnUiThread because showResult changes views.
        Bg.run(this, new Runnable() {
            public void run() {
                final String text = runOcr();
                runOnUiThread(new Runnable() {
                    public void run() { showResult(text); }
                });
            }
        }, null);
    }

    public void showResult(String text) {
        loadingBox.setVisibility(View.GONE);
        spin.cancel();
        // Only text with at least one non-whitespace char counts. For example, "  \n" is treated
        // as no text.
        boolean hasText = text != null && text.trim().length() > 0;
        scroller.setVisibility(hasText ? View.VISIBLE : View.GONE);
        stateBox.setVisibility(hasText ? View.GONE : View.VISIBLE);

        if (hasText) body.setText(text);
        else {
            // null means the scan failed. Empty or blank text means it ran but found nothing.
            stateTitle.setText(getString(text == null ? R.string.ocr_failed : R.string.ocr_none));
            stateHint.setText(getString(R.string.ocr_hint));
            // Retry and reinstall are offered for both failure and empty results.
            failActions.setVisibility(View.VISIBLE);
            // The engine help only appears when a failure kind was recorded.
            stateHelp.setVisibility(failKind != null ? View.VISIBLE : View.GONE);
        }
        setActionsEnabled(hasText);
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        // A screen closed mid-scan stops its loader too; spin is null when onCreate closed early.
        if (spin != null) spin.cancel();
    }

    private void setActionsEnabled(boolean on) {
        // Guards calls made before the buttons exist.
        if (copyBtn == null) return;
        // Off hides the whole row and also dims both buttons to 40% alpha.
        if (actionsRow != null) actionsRow.setVisibility(on ? View.VISIBLE : View.GONE);
        copyBtn.setEnabled(on);
        shareBtn.setEnabled(on);
        copyBtn.setAlpha(on ? 1f : 0.4f);
        shareBtn.setAlpha(on ? 1f : 0.4f);
    }

    private TextView btn(String label, int kind, View.OnClickListener l) {
        TextView t = Ui.pill(this, label, kind);
        t.setTextSize(15);
        t.setOnClickListener(l);
        // Width 0 with weight 1 gives both buttons an equal share of the row.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        lp.setMarginEnd(Ui.dp(this, 8));
        t.setLayoutParams(lp);
        return t;
    }

    /** Runs on a background thread. OCRs a downscaled, filtered copy of
     *  the image. Every step is guarded: any engine problem sets failKind
     *  and returns null, never a crash. */
    public String runOcr() {
        try {
            // The language files must be in place before init. The "data" kind tells this apart
            // from engine errors.
            if (!ensureTrainedData()) { failKind = "data"; return null; }
            // The Tesseract data path is the parent folder that holds tessdata, which
            // ensureTrainedData fills.
            String dataPath = getFilesDir().getAbsolutePath();

            TessBaseAPI api = new TessBaseAPI();
            try {
                // "ara+eng" loads both models, so both .traineddata files must be present.
                if (!api.init(dataPath, "ara+eng")) {
                    failKind = "engine";
                    api.end();
                    return null;
                }

                // Decode downscaled to ~2200px and filter before reading.
                Bitmap bm = Bitmaps.decode(image, 2200);
                Img in = Filters.apply(Bitmaps.toImg(bm), Filters.GRAY);
                // The decoded bitmap is recycled once it is converted. Only the filtered Img is
                // used after this.
                bm.recycle();
                Bitmap cleaned = Bitmaps.toBitmap(in);
                api.setImage(cleaned);
                String text = api.getUTF8Text();
                cleaned.recycle();
                // Releases the native engine on the success path. The catch below does the same on
                // failure.
                api.end();
                return text;
            } catch (Throwable t) {        // Throwable: catch native too
                try {
                    t.printStackTrace();
                    failKind = "engine";
                } finally {
                    api.end();
                }
                return null;
            }
        } catch (Throwable t) {
            // Catches anything outside the engine block, such as errors from ensureTrainedData or
            // the TessBaseAPI constructor.
            failKind = "engine";
            return null;
        }
    }

    /** Copy the bundled Arabic + English language files to internal
     *  storage if missing. Returns false if setup failed. */
    private boolean ensureTrainedData() {
        File dir = new File(getFilesDir(), "tessdata");
        // Fails when the folder is missing and cannot be created.
        if (!dir.exists() && !dir.mkdirs()) return false;
        String[] langs = { "ara", "eng" };
        boolean ready = true;
        for (String lang : langs) {
            File out = new File(dir, lang + ".traineddata");
            // A file over 1000 bytes counts as installed. For example, a 0-byte partial copy is
            // copied again.
            if (out.exists() && out.length() > 1000) continue;
            try (InputStream in = getAssets().open("tessdata/" + lang + ".traineddata");
                 FileOutputStream os = new FileOutputStream(out)) {
                byte[] buf = new byte[65536];
                int n;
                while ((n = in.read(buf)) > 0) os.write(buf, 0, n);
            } catch (Throwable t) {    // Throwable: catch native too
                t.printStackTrace();
                // One failing language does not stop the other from being tried, but the result is
                // false.
                ready = false;
            }
        }
        return ready;
    }

    /** Deletes the installed language files (including any corrupt or
     *  partial copy) so the next ensureTrainedData() rewrites them
     *  fresh from assets — the "reinstall" repair action. */
    public void dropLanguageData() {
        File dir = new File(getFilesDir(), "tessdata");
        File[] files = dir.listFiles();
        // Deletes only files directly inside tessdata. If the folder is missing, listFiles returns
        // null and nothing happens.
        if (files != null) for (File f : files) f.delete();
    }

    public void copyText() {
        ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        // Copies the whole result, not just the current selection.
        cm.setPrimaryClip(ClipData.newPlainText("ibmscan", body.getText().toString()));
        Ui.toast(this, "تم النسخ");
    }

    public void shareText() {
        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("text/plain");
        i.putExtra(Intent.EXTRA_TEXT, body.getText().toString());
        // The chooser lets the user pick the target app each time.
        startActivity(Intent.createChooser(i, getString(R.string.share_text)));
    }
}

/*
 * Screen offering three PDF operations: merge, split and compress. Each one opens the system
 * document picker. When the chosen files come back, their pages are rasterised with PdfUtil.render
 * at a width and JPEG quality set per operation, then written through PdfSaver to a new file from
 * Exports.newFile. A StateOverlay over the content shows a working state, then either a saved
 * state with open and share actions or an error. An intent extra op of 1, 2 or 3 starts the
 * matching operation at once.
 */
package com.selrelio.ibmscan;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selrelio.ibmscan.core.PdfWriter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** أدوات PDF داخل التطبيق: دمج • تقسيم • ضغط، مع حماية الحفظ. */
public class PdfToolsActivity extends Activity {

    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult to choose the
     * operation.
     */
    static final int REQ_MERGE = 601;
    static final int REQ_SPLIT = 602;
    static final int REQ_COMPRESS = 603;

    private StateOverlay overlay;
    /**
     * Result of the most recent PdfSaver.write call, set inside the work runnables and set to
     * false on any exception.
     */
    private volatile boolean lastWriteOk;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        Ui.apply(this);

        final LinearLayout root = Ui.column(this);
        root.setBackgroundColor(Ui.BG);
        root.addView(Ui.header(this, getString(R.string.pdf_tools), true));

        LinearLayout col = Ui.column(this);
        col.setPadding(Ui.dp(this, 14), Ui.dp(this, 14), Ui.dp(this, 14), Ui.dp(this, 14));
        TextView note = Ui.text(this, getString(R.string.pdf_tools_note), 12, Ui.MUTED, false);
        note.setPadding(Ui.dp(this, 4), 0, Ui.dp(this, 4), Ui.dp(this, 10));
        col.addView(note);

        col.addView(Ui.card(this, IconView.MERGE, getString(R.string.pdf_merge), getString(R.string.pdf_merge_sub),
                new View.OnClickListener() { public void onClick(View v) { pick(REQ_MERGE, true); } }));
        col.addView(Ui.card(this, IconView.CROP, getString(R.string.pdf_split), getString(R.string.pdf_split_sub),
                new View.OnClickListener() { public void onClick(View v) { pick(REQ_SPLIT, false); } }));
        col.addView(Ui.card(this, IconView.COMPRESS, getString(R.string.pdf_compress), getString(R.string.pdf_compress_sub),
                new View.OnClickListener() { public void onClick(View v) { pick(REQ_COMPRESS, false); } }));
        root.addView(col);

        overlay = new StateOverlay(this);
        FrameLayout stack = new FrameLayout(this);
        // The overlay is added after root, and both fill the frame (-1 is MATCH_PARENT), so the
        // overlay draws on top of the tool cards.
        stack.addView(root, new FrameLayout.LayoutParams(-1, -1));
        stack.addView(overlay, new FrameLayout.LayoutParams(-1, -1));
        setContentView(stack);

        // انطلاق مباشر حسب قيمة "op" في الـ Intent
        final int start = getIntent().getIntExtra("op", 0);
        // Values outside 1..3, including the default 0 when there is no extra, just show the menu.
        // Posting runs the picker from the view's message queue instead of inside onCreate.
        if (start >= 1 && start <= 3) {
            root.post(new Runnable() {
                public void run() {
                    if (start == 1) pick(REQ_MERGE, true);
                    else if (start == 2) pick(REQ_SPLIT, false);
                    else pick(REQ_COMPRESS, false);
                }
            });
        }
    }

    /** يفتح منتقي المستندات لاختيار ملف/ملفات PDF. */
    public void pick(int req, boolean multiple) {
        // Requests openable PDF documents; multiple selection is only asked for when merging.
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        i.setType("application/pdf");
        i.addCategory(Intent.CATEGORY_OPENABLE);
        if (multiple) i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        try {
            startActivityForResult(i, req);
        } catch (Throwable t) {
            Ui.toast(this, getString(R.string.error));
        }
    }

    @Override
    protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        // ExportFolder and SaveAs see the result first; if either returns true, the result was
        // theirs and nothing else runs. Only after that are cancelled or empty results dropped.
        if (ExportFolder.handle(this, req, res, data)) return;
        if (SaveAs.handle(this, req, res, data)) return;
        if (res != RESULT_OK || data == null) return;

        if (req == REQ_MERGE) {
            final List<Uri> uris = new ArrayList<Uri>();
            // A multi-file selection arrives in ClipData, while a single pick may only set
            // getData(), so both sources are read.
            if (data.getClipData() != null) {
                for (int k = 0; k < data.getClipData().getItemCount(); k++)
                    uris.add(data.getClipData().getItemAt(k).getUri());
            } else if (data.getData() != null) uris.add(data.getData());
            // With fewer than two files, including a single pick from getData, a toast is shown
            // and nothing is merged.
            if (uris.size() < 2) Ui.toast(this, "اختار ملفين على الأقل");
            else merge(uris);
        } else if (req == REQ_SPLIT && data.getData() != null) {
            split(data.getData());
        } else if (req == REQ_COMPRESS && data.getData() != null) {
            compress(data.getData());
        }
    }

    // ===================== الدمج =====================

    private void merge(final List<Uri> uris) {
        // progress() puts the overlay into its working state and returns null, so pd is null here.
        final ProgressDialog pd = progress();
        // The output file is chosen before the work is handed to Bg.run, so the work runnable and
        // done() refer to the same file.
        final File out = Exports.newFile(this, "merged", ".pdf");
        Bg.run(this, new Runnable() {
            public void run() {
                try {
                    ArrayList<PdfWriter.Page> all = new ArrayList<PdfWriter.Page>();
                    for (Uri u : uris)
                        all.addAll(PdfUtil.render(PdfToolsActivity.this, u, 0, -1, 1600, 80));
                    lastWriteOk = PdfSaver.write(out, all);
                } catch (Throwable t) {
                    t.printStackTrace();
                    lastWriteOk = false;
                }
            }
        }, done(pd, out));
    }

    // ===================== التقسيم =====================

    private void split(final Uri uri) {
        // Reading the page count first means an unreadable PDF shows an error state instead of the
        // range dialog; pageCount returns 0 on any error.
        final int total = PdfUtil.pageCount(this, uri);
        if (total <= 0) {
            overlay.error(getString(R.string.state_pdf_unreadable),
                    getString(R.string.state_pdf_unreadable_hint));
            return;
        }
        final EditText in = new EditText(this);
        in.setInputType(InputType.TYPE_CLASS_TEXT);
        in.setHint(Ui.num(1) + "-" + Ui.num(total));
        new AlertDialog.Builder(this).setTitle(getString(R.string.pdf_split))
                .setMessage(getString(R.string.pages_range) + "  (" + Ui.num(1) + "-" + Ui.num(total) + ")")
                .setView(in)
                .setNegativeButton(getString(R.string.cancel), null)
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int w) {
                        // Parses a 1-based range: 3-5 gives 3 to 5, a single 7 gives 7 to 7, and
                        // empty text keeps 1 to total. Any parse error, such as letters or 5-
                        // where split leaves no second part, falls back to the whole document.
                        String s = in.getText().toString().trim();
                        int from = 1, to = total;
                        try {
                            if (s.contains("-")) {
                                String[] p = s.split("-");
                                from = Integer.parseInt(p[0].trim());
                                to = Integer.parseInt(p[1].trim());
                            } else if (s.length() > 0) {
                                from = Integer.parseInt(s);
                                to = from;
                            }
                        } catch (Throwable ignored) {
                            from = 1;
                            to = total;
                        }
                        // Clamps into 1..total: with total 10, input 0-20 becomes 1 to 10, and
                        // doSplit then receives 0 and 9 as 0-based indices. An end before the
                        // start, as in 5-3 or 3-0, ends at the start page.
                        from = Math.max(1, Math.min(total, from));
                        to = Math.max(from, Math.min(total, to));
                        doSplit(uri, from - 1, to - 1);
                    }
                }).show();
    }

    /**
     * Takes 0-based inclusive page indices; the split dialog passes the user's numbers minus one.
     */
    public void doSplit(final Uri uri, final int from, final int to) {
        final ProgressDialog pd = progress();
        final File out = Exports.newFile(this, "split", ".pdf");
        Bg.run(this, new Runnable() {
            public void run() {
                try {
                    // Split output is rendered at 2480 px wide and quality 92, larger and finer
                    // than merge or compress.
                    List<PdfWriter.Page> pages = PdfUtil.render(PdfToolsActivity.this, uri, from, to, 2480, 92);
                    lastWriteOk = PdfSaver.write(out, pages);
                } catch (Throwable t) {
                    t.printStackTrace();
                    lastWriteOk = false;
                }
            }
        }, done(pd, out));
    }

    // ===================== الضغط =====================

    private void compress(final Uri uri) {
        new AlertDialog.Builder(this).setTitle(getString(R.string.quality))
                .setItems(new String[]{
                        "ضغط خفيف (جودة عالية)", "ضغط متوسط", "ضغط قوي (حجم أصغر)"
                }, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int which) {
                        int maxW;
                        int q;
                        // Maps the chosen row to a render width and JPEG quality: light is 1500
                        // and 75, medium 1100 and 65, strong 800 and 55; any other index takes the
                        // strong branch.
                        if (which == 0) { maxW = 1500; q = 75; }
                        else if (which == 1) { maxW = 1100; q = 65; }
                        else { maxW = 800; q = 55; }
                        doCompress(uri, maxW, q);
                    }
                }).show();
    }

    /**
     * Takes a width in pixels and a JPEG quality on the 0..100 scale that Bitmap.compress uses.
     */
    public void doCompress(final Uri uri, final int maxW, final int q) {
        final ProgressDialog pd = progress();
        final File out = Exports.newFile(this, "compressed", ".pdf");
        Bg.run(this, new Runnable() {
            public void run() {
                try {
                    // The whole document (0 to -1) is re-rendered at the chosen width, so every
                    // output page is a JPEG image whatever its original content was.
                    List<PdfWriter.Page> pages = PdfUtil.render(PdfToolsActivity.this, uri, 0, -1, maxW, q);
                    lastWriteOk = PdfSaver.write(out, pages);
                } catch (Throwable t) {
                    t.printStackTrace();
                    lastWriteOk = false;
                }
            }
        }, done(pd, out));
    }

    // ===================== مشترك (شريط + نتيجة) =====================

    private ProgressDialog progress() {
        overlay.working(getString(R.string.working), getString(R.string.state_wait));
        return null;
    }

    /**
     * Builds the completion runnable passed to Bg.run. Success is judged from the output file: if
     * it exists and is non-empty, the saved state is shown with open and share actions bound to
     * that file; otherwise the failure state is shown.
     */
    private Runnable done(final ProgressDialog pd, final File out) {
        return new Runnable() {
            public void run() {
                if (out.exists() && out.length() != 0) {
                    overlay.done(getString(R.string.state_saved), out.getName(),
                            new View.OnClickListener() {
                                public void onClick(View v) { Exports.open(PdfToolsActivity.this, out); }
                            },
                            new View.OnClickListener() {
                                public void onClick(View v) { Exports.share(PdfToolsActivity.this, out); }
                            });
                } else overlay.error(getString(R.string.state_failed), getString(R.string.state_failed_hint));
            }
        };
    }
}

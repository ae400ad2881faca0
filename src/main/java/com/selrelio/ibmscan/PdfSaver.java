/*
 * Writes PDF output so that a target file is only replaced by a complete copy. Output from a Sink
 * goes to a hidden temporary file beside the target. complete() checks that file for the %%EOF
 * marker, and only then does move() put it in place, by rename or by copying. The page-list
 * write() wraps PdfWriter in a Sink, and complete() is public, so any existing file can be checked
 * too. Each failure path returns false instead of throwing.
 */
package com.selrelio.ibmscan;

import com.selrelio.ibmscan.core.PdfWriter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.List;

/**
 * كاتب PDF <b>آمن</b> — يكتب إلى ملف مؤقت ثم ينقله فقط بعد اكتمال «%%EOF»،
 * فلا يُحفظ ملف تالف ولا تُستبدَل نسخة قديمة بأخرى ناقصة.
 */
public final class PdfSaver {

    private PdfSaver() {
    }

    /** مصدر يكتب خرج PDF إلى تيار. */
    public interface Sink {
        /**
         * Implementations may throw anything; write() catches every Throwable and reports it as
         * false.
         */
        void writeTo(OutputStream os) throws Exception;
    }

    /** يكتب الصفحات (صورة JPEG) إلى <code>target</code> بأمان. */
    public static boolean write(final File target, final List<PdfWriter.Page> pages) {
        return write(target, new Sink() {
            public void writeTo(OutputStream os) throws Exception {
                PdfWriter.write(os, pages);
            }
        });
    }

    /**
     * يكتب عبر {@code sink} إلى <code>target</code> بأمان:
     *  1) إلى ملف مؤقت  2) تحقُّق أن الملف ينتهي بـ «%%EOF»
     *  3) نقل للمكان النهائي.<br>
     * يُعيد <code>true</code> عند النجاح فقط (وإلا يُحذف المؤقت).
     */
    public static boolean write(File target, Sink sink) {
        if (target == null || sink == null) return false;
        // For target scan.pdf the temporary file is .scan.pdf.tmp in the same directory, so the
        // later rename stays within one directory.
        File tmp = new File(target.getParentFile(), "." + target.getName() + ".tmp");
        boolean ok = false;
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(tmp);
            sink.writeTo(fos);
            fos.flush();
            fos.close();
            // Nulling the stream tells the finally block it is already closed; the file has to be
            // closed before complete() reads it back.
            fos = null;
            ok = complete(tmp);
        } catch (Throwable ignored) {
            ok = false;
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (Throwable ignored) {
                }
            }
        }
        // Only a verified temporary file is moved; if the move or any earlier step failed, the
        // temporary file is deleted so no partial copy remains.
        if (ok) ok = move(tmp, target);
        if (!ok) tmp.delete();
        return ok;
    }

    /** ينقل tmp إلى target: إعادة تسمية إن أمكن، وإلا نسخ ثم التحقق من اكتمال النسخة. */
    private static boolean move(File tmp, File target) {
        // An existing target is set aside first because File.renameTo does not reliably overwrite;
        // where it cannot be moved it is deleted, and if that fails too, false is returned and
        // write() removes the temporary file.
        File old = new File(target.getParentFile(), "." + target.getName() + ".old");
        if (target.exists() && !target.renameTo(old) && !target.delete()) return false;
        // When rename fails, the code falls back to a 64 KB buffered copy.
        boolean ok = tmp.renameTo(target);
        FileInputStream in = null;
        FileOutputStream out = null;
        if (!ok) try {
            in = new FileInputStream(tmp);
            out = new FileOutputStream(target);
            byte[] buf = new byte[65536];
            int r;
            while ((r = in.read(buf)) > 0) out.write(buf, 0, r);
            out.flush();
            out.close();
            out = null;
            in.close();
            in = null;
            // The copy is checked for the marker in the same way as the temporary file.
            ok = complete(target);
        } catch (Throwable t) {
            ok = false;
        } finally {
            if (out != null) try {
                out.close();
            } catch (Throwable ignored) {
            }
            if (in != null) try {
                in.close();
            } catch (Throwable ignored) {
            }
        }
        // A failed copy is removed and the set-aside target put back; after success it is dropped.
        if (ok) old.delete();
        else { target.delete(); old.renameTo(target); }
        return ok;
    }

    private static final byte[] END = {'%', '%', 'E', 'O', 'F'};

    /** تحقُّق أن ملف PDF مكتمل: ينتهي بـ «%%EOF» ضمن آخر ~2KB (يتسامح مع سطر/CRLF إضافي). */
    public static boolean complete(File f) {
        // Files under 32 bytes are rejected without being opened.
        if (f == null || !f.isFile() || f.length() < 32) return false;
        RandomAccessFile raf = null;
        try {
            raf = new RandomAccessFile(f, "r");
            long len = raf.length();
            // Only the last 2048 bytes are read; for a 1000-byte file, tail is 1000 and the seek
            // goes to offset 0.
            int tail = (int) Math.min(len, 2048);
            byte[] buf = new byte[tail];
            raf.seek(len - tail);
            raf.readFully(buf);
            // The scan goes backwards from the last offset where all five marker bytes fit, so
            // extra bytes after %%EOF inside the tail still allow a match.
            for (int i = buf.length - END.length; i >= 0; i--) {
                boolean m = true;
                for (int j = 0; j < END.length; j++) {
                    if (buf[i + j] != END[j]) {
                        m = false;
                        break;
                    }
                }
                if (m) return true;
            }
            return false;
        } catch (Throwable t) {
            return false;
        } finally {
            try {
                if (raf != null) raf.close();
            } catch (Throwable ignored) {
            }
        }
    }
}

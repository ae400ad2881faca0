/*
 * Builds a complete PDF in memory and only then copies it to the stream. The document holds a
 * catalog, a page tree and three objects per page: a page dictionary, a content stream that scales
 * the image to the full media box, and an image XObject carrying the JPEG bytes under /DCTDecode.
 * When a password is given, an encryption dictionary is added last. Each object's list index plus
 * one is its object number, so the numbers computed up front must match the order of the adds. Enc
 * derives a file key from the password and document ID, and each stream is RC4-encrypted with its
 * own per-object key before its /Length is written.
 */
package com.selrelio.ibmscan.core;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Writes a simple multi-page PDF where each page is a full-bleed
 * JPEG image (/DCTDecode passthrough — the JPEG bytes are embedded
 * verbatim). Optionally encrypts with RC4-128 (PDF standard security
 * handler, Revision 3).
 *
 * Page size: unless a size is given, each page is A4 in the orientation of
 * its image (landscape when wider than tall), and the image fills the page.
 */
public final class PdfWriter {

    public static final float A4_W = 210f, A4_H = 297f;          // mm
    public static final float A5_W = 148f, A5_H = 210f;          // mm
    /**
     * Letter size in mm, like the A4 and A5 constants.
     */
    public static final float LETTER_W = 215.9f, LETTER_H = 279.4f;

    /** One page: its JPEG bytes and pixel size. */
    public static final class Page {
        /**
         * Embedded as is; the image dictionary declares it /DeviceRGB at 8 bits per component,
         * with w and h as /Width and /Height.
         */
        public final byte[] jpeg;
        public final int w, h;
        public Page(byte[] jpeg, int w, int h) { this.jpeg = jpeg; this.w = w; this.h = h; }
    }

    public static void write(OutputStream out, List<Page> pages) throws IOException {
        // Unencrypted, with each page A4 in its image's orientation.
        write(out, pages, 0, 0, null);
    }

    /**
     * @param pageW output sheet width in mm, or 0 for A4 in the page's own orientation.
     * @param pageH output sheet height in mm, or 0 (same as above).
     * @param password non-empty => the whole document is RC4-128 encrypted;
     *                 empty/null => no encryption.
     */
    public static void write(OutputStream out, List<Page> pages, float pageW, float pageH, String password) throws IOException {
        boolean encrypt = (password != null && password.length() > 0);

        byte[] id = new byte[16];
        // Without encryption the ID is a fixed byte pattern, so the same pages produce the same
        // output.
        for (int i = 0; i < 16; i++) id[i] = (byte) ((i * 37 + 11) & 0xFF);
        if (encrypt) {
            try {
                MessageDigest md = MessageDigest.getInstance("MD5");
                // With encryption the ID is the MD5 of the nanosecond clock; if MD5 is unavailable
                // the fixed pattern stays. The same array is hashed into the file key and written
                // as the trailer /ID, so the two always agree.
                md.update(Long.toString(System.nanoTime()).getBytes("ISO-8859-1"));
                System.arraycopy(md.digest(), 0, id, 0, 16);
            } catch (Exception ignored) {}
        }
        Enc enc = encrypt ? new Enc(password, id) : null;

        int n = pages.size();

        // Object numbering
        int catalogId = 1, pagesId = 2;
        int firstPageId = 3;                                                     // pages occupy 3..2+3n
        // For n = 2 the page objects are 3..8 and this is object 9, which is the 3 + 3n-th add.
        int infoId = 3 + 3 * n;            // encryption dictionary, after the last page's objects

        List<byte[]> objs = new ArrayList<byte[]>();
        StringBuilder kidsRef = new StringBuilder();
        // Page dictionaries are every third object from 3, e.g. "3 0 R 6 0 R 9 0 R" for three
        // pages.
        for (int i = 0; i < n; i++) kidsRef.append(firstPageId + i * 3).append(" 0 R ");

        objs.add(ascii("<< /Type /Catalog /Pages " + pagesId + " 0 R >>"));          // 1
        objs.add(ascii("<< /Type /Pages /Kids [" + kidsRef.toString().trim() + "] /Count " + n + " >>")); // 2

        for (int i = 0; i < n; i++) {
            Page p = pages.get(i);
            // Each side falls back to A4 on its own: a 4000x3000 image gets 297x210 mm, while a
            // square image gets portrait 210x297.
            float outW = pageW > 0 ? pageW : (p.w > p.h ? A4_H : A4_W);
            float outH = pageH > 0 ? pageH : (p.w > p.h ? A4_W : A4_H);
            // Converts mm to points: 210 / 25.4 * 72 = 595.28 pt.
            double ptW = outW / 25.4 * 72, ptH = outH / 25.4 * 72;
            int pid = firstPageId + i * 3, cid = pid + 1, iid = pid + 2;

            objs.add(ascii("<< /Type /Page /Parent " + pagesId + " 0 R /MediaBox [0 0 " + fmt(ptW) + " " + fmt(ptH)
                    + "] /Resources << /XObject << /Im0 " + iid + " 0 R >> >> /Contents " + cid + " 0 R >>"));

            // Content stream — encrypted in place (strings/streams are encrypted, not other objects).
            byte[] content = ("q " + fmt(ptW) + " 0 0 " + fmt(ptH) + " 0 0 cm /Im0 Do Q").getBytes("ISO-8859-1");
            // The key comes from cid, the number this stream is written under; a mismatch would
            // make it undecryptable.
            if (enc != null) content = Enc.rc4(enc.objectKey(cid), content);
            ByteArrayOutputStream cb = new ByteArrayOutputStream();
            // /Length is written after encryption, and RC4 leaves the byte count unchanged.
            cb.write(ascii("<< /Length " + content.length + " >>\nstream\n"));
            cb.write(content);
            cb.write(ascii("\nendstream"));
            objs.add(cb.toByteArray());

            byte[] img = p.jpeg;
            // Only stream bytes are encrypted; the dictionaries around them stay plain text.
            if (enc != null) img = Enc.rc4(enc.objectKey(iid), img);
            ByteArrayOutputStream ib = new ByteArrayOutputStream();
            ib.write(ascii("<< /Type /XObject /Subtype /Image /Width " + p.w + " /Height " + p.h
                    + " /ColorSpace /DeviceRGB /BitsPerComponent 8 /Filter /DCTDecode /Length " + img.length + " >>\nstream\n"));
            ib.write(img);
            ib.write(ascii("\nendstream"));
            objs.add(ib.toByteArray());
        }

        if (enc != null) {
            // These values come from Enc; /Length 128 matches its 16-byte key.
            objs.add(ascii("<< /Filter /Standard /V 2 /R 3 /Length 128 /P " + enc.permissions
                    + " /O <" + hex(enc.owner) + "> /U <" + hex(enc.user) + "> >>"));
        }

        // Serialize the objects, recording their offsets for the xref table.
        ByteArrayOutputStream body = new ByteArrayOutputStream(1 << 20);
        List<Integer> offsets = new ArrayList<Integer>();
        body.write(ascii("%PDF-1.4\n"));
        // A comment line of bytes above 127, marking the file as binary for readers.
        body.write(new byte[]{'%', (byte) 0xE2, (byte) 0xE3, (byte) 0xCF, (byte) 0xD3, '\n'});
        for (int i = 0; i < objs.size(); i++) {
            // The offset is taken before the "N 0 obj" header, as each xref entry must point
            // there.
            offsets.add(body.size());
            body.write(ascii((i + 1) + " 0 obj\n"));
            body.write(objs.get(i));
            body.write(ascii("\nendobj\n"));
        }
        int xrefPos = body.size();
        // Adds one for the free entry 0 at the head of the xref table.
        int total = objs.size() + 1;
        StringBuilder x = new StringBuilder("xref\n0 " + total + "\n0000000000 65535 f \n");
        // Each entry is exactly 20 bytes: a 10-digit offset, a space, a 5-digit generation, a
        // space, "n", a space and a newline.
        for (int off : offsets) x.append(String.format(Locale.US, "%010d 00000 n \n", off));
        body.write(ascii(x.toString()));
        body.write(ascii("trailer\n<< /Size " + total + " /Root " + catalogId + " 0 R"
                + (encrypt ? " /Encrypt " + infoId + " 0 R" : "")
                + " /ID [<" + hex(id) + "> <" + hex(id) + ">] >>\nstartxref\n" + xrefPos + "\n%%EOF\n"));

        // Nothing reaches out until the whole document is built, so an exception part-way writes
        // nothing.
        body.writeTo(out);
        out.flush();
    }

    /**
     * ISO-8859-1 maps each char below 256 to one byte, so string lengths equal the byte counts
     * used for offsets and /Length.
     */
    private static byte[] ascii(String s) throws IOException { return s.getBytes("ISO-8859-1"); }
    private static String hex(byte[] b) { StringBuilder s = new StringBuilder(); for (byte x : b) s.append(String.format("%02x", x & 0xFF)); return s.toString(); }
    /**
     * Near-integers drop their decimals: 595.0002 prints "595" and 841.89 prints "841.89";
     * Locale.US forces a dot separator.
     */
    static String fmt(double d) { return Math.abs(d - Math.rint(d)) < 0.001 ? Long.toString(Math.round(d)) : String.format(Locale.US, "%.2f", d); }

    /** PDF standard security handler, Revision 3 (RC4-128, "user password only"). */
    static final class Enc {
        static final byte[] PAD = {
            (byte) 0x28, (byte) 0xBF, (byte) 0x4E, (byte) 0x5E, (byte) 0x4E, (byte) 0x75, (byte) 0x8A, (byte) 0x41,
            (byte) 0x64, (byte) 0x00, (byte) 0x4E, (byte) 0x56, (byte) 0xFF, (byte) 0xFA, (byte) 0x01, (byte) 0x08,
            (byte) 0x2E, (byte) 0x2E, (byte) 0x00, (byte) 0xB6, (byte) 0xD0, (byte) 0x68, (byte) 0x3E, (byte) 0x80,
            (byte) 0x2F, (byte) 0x0C, (byte) 0xA9, (byte) 0xFE, (byte) 0x64, (byte) 0x53, (byte) 0x69, (byte) 0x7A};
        /**
         * permissions is hashed into the file key and written as /P, so both must use this same
         * value.
         */
        final byte[] key; final byte[] owner; final byte[] user; final int permissions = -1324;

        Enc(String userPassword, byte[] id) {
            try {
                MessageDigest md = MessageDigest.getInstance("MD5");
                // O entry (user-password-only, owner == user padded)
                byte[] up = pad(userPassword);
                md.update(up);
                byte[] k = md.digest();
                // The MD5 of the padded password is rehashed 50 more times, and its first 16 bytes
                // key the O computation.
                for (int i = 0; i < 50; i++) k = md.digest(k);               // R>=3 extra iterations
                byte[] okey = new byte[16]; System.arraycopy(k, 0, okey, 0, 16);
                byte[] tmp = rc4(okey, up);
                // Re-encrypts 19 more times, each with the key XORed by the round number 1..19.
                for (int i = 1; i <= 19; i++) tmp = rc4(xorKey(okey, (byte) i), tmp);
                owner = new byte[32]; System.arraycopy(tmp, 0, owner, 0, 32);

                // File key (128-bit)
                md.reset();
                md.update(up);
                md.update(owner);
                // Four little-endian bytes of the permissions value.
                md.update(new byte[]{(byte) permissions, (byte) (permissions >> 8), (byte) (permissions >> 16), (byte) (permissions >> 24)});
                md.update(id);
                byte[] fk = md.digest();
                // Same 50 extra MD5 rounds as for O, giving the 16-byte file key that objectKey
                // and U build on.
                for (int i = 0; i < 50; i++) fk = md.digest(fk);
                key = new byte[16]; System.arraycopy(fk, 0, key, 0, 16);

                // U entry
                md.reset();
                md.update(PAD);
                md.update(id);
                // U is built from MD5(PAD + ID) encrypted under the file key, then the same 19 XOR
                // rounds.
                byte[] v = rc4(key, md.digest());
                for (int i = 1; i <= 19; i++) v = rc4(xorKey(key, (byte) i), v);
                // Only the 16 digest-derived bytes are copied, since v has the length of an MD5
                // digest.
                user = new byte[32]; System.arraycopy(v, 0, user, 0, 16);
                // bytes 16..31 are arbitrary padding for use with V<5
                byte[] padpad = new byte[16]; System.arraycopy(PAD, 0, padpad, 0, 16);
                System.arraycopy(padpad, 0, user, 16, 16);
            } catch (Exception e) { throw new RuntimeException(e); }
        }

        byte[] objectKey(int objNum) {
            try {
                MessageDigest md = MessageDigest.getInstance("MD5");
                md.update(key);
                // Hashes the three low bytes of the object number, then two zero bytes for
                // generation 0. Per-object key length is min(16 + 5, 16) = 16, so the whole digest
                // is used.
                md.update(new byte[]{(byte) objNum, (byte) (objNum >> 8), (byte) (objNum >> 16), 0, 0});
                byte[] h = md.digest();
                byte[] n = new byte[16]; System.arraycopy(h, 0, n, 0, 16);
                return n;
            } catch (Exception e) { throw new RuntimeException(e); }
        }

        static byte[] pad(String pw) {
            byte[] pb = new byte[0]; try { pb = pw.getBytes("ISO-8859-1"); } catch (Exception ignored) {}
            byte[] out = new byte[32];
            // Passwords over 32 bytes are truncated; shorter ones are completed from the start of
            // PAD, e.g. a 5-byte password takes 27 PAD bytes.
            int n = Math.min(32, pb.length);
            System.arraycopy(pb, 0, out, 0, n);
            if (n < 32) System.arraycopy(PAD, 0, out, n, 32 - n);
            return out;
        }

        /**
         * Returns a new array, so the base key is unchanged between rounds.
         */
        static byte[] xorKey(byte[] key, byte v) { byte[] k = new byte[key.length]; for (int i = 0; i < key.length; i++) k[i] = (byte) (key[i] ^ v); return k; }

        /** RC4, symmetric (also serves as decrypt). */
        static byte[] rc4(byte[] key, byte[] data) {
            // The state is rebuilt on each call, so every call restarts the keystream; the
            // 19-round loops above depend on this.
            int[] s = new int[256];
            for (int i = 0; i < 256; i++) s[i] = i;
            int j = 0;
            for (int i = 0; i < 256; i++) {
                // The key bytes repeat cyclically over the 256 swaps.
                j = (j + s[i] + (key[i % key.length] & 0xFF)) & 0xFF;
                int t = s[i]; s[i] = s[j]; s[j] = t;
            }
            byte[] out = new byte[data.length];
            int i = 0; j = 0;
            for (int n = 0; n < data.length; n++) {
                i = (i + 1) & 0xFF;
                j = (j + s[i]) & 0xFF;
                int t = s[i]; s[i] = s[j]; s[j] = t;
                int K = s[(s[i] + s[j]) & 0xFF];
                // Each output byte is the input XORed with the next keystream byte, so output
                // length always equals input length.
                out[n] = (byte) (data[n] ^ K);
            }
            return out;
        }
    }
}

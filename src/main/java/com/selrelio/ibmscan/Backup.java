/*
 * Packs every saved document (files/docs/<id>/ with its doc.json and page images) into one zip
 * in the exports folder and returns it, for the settings screen to hand to SaveAs.
 */
package com.selrelio.ibmscan;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class Backup {
    public static File zip(Context c) throws IOException {
        File out = Exports.newFile(c, "backup", ".zip");
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(out))) {
            add(z, Store.root(c), "docs/");
        }
        return out;
    }

    private static void add(ZipOutputStream z, File dir, String prefix) throws IOException {
        File[] kids = dir.listFiles();
        if (kids == null) return;
        byte[] buf = new byte[65536];
        for (File k : kids) {
            if (k.isDirectory()) { add(z, k, prefix + k.getName() + "/"); continue; }
            z.putNextEntry(new ZipEntry(prefix + k.getName()));
            try (FileInputStream in = new FileInputStream(k)) {
                int n;
                while ((n = in.read(buf)) > 0) z.write(buf, 0, n);
            }
            z.closeEntry();
        }
    }
}

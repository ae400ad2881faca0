/*
 * Copies the content behind a Uri into an "in" folder under the app cache directory, and builds
 * timestamped JPEG file paths in that same folder. Both methods create the folder first if it is
 * missing.
 */
package com.selrelio.ibmscan;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public final class Files {
    /**
     * Returns null when the resolver gives no stream or when any step throws. A file that already
     * has the same name is truncated and overwritten.
     */
    public static File fromUri(Context ctx, Uri uri, String name) {
        try {
            File out = new File(new File(ctx.getCacheDir(), "in"), name);
            if (!out.getParentFile().exists()) out.getParentFile().mkdirs();
            try (InputStream in = ctx.getContentResolver().openInputStream(uri)) {
                if (in == null) return null;
                try (java.io.FileOutputStream fos = new java.io.FileOutputStream(out)) {
                    byte[] b = new byte[1 << 16];
                    int n;
                    while ((n = in.read(b)) > 0) fos.write(b, 0, n);
                }
            }
            return out;
        } catch (Exception e) { return null; }
    }
    public static File tempJpeg(Context ctx, String prefix) {
        File d = new File(ctx.getCacheDir(), "in");
        if (!d.exists()) d.mkdirs();
        // The millisecond timestamp keeps names from calls made at different milliseconds apart.
        // Only the path is built here; no file is created.
        return new File(d, prefix + "-" + System.currentTimeMillis() + ".jpg");
    }
}

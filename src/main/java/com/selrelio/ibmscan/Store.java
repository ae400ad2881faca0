/*
 * Keeps each document in its own directory under the app's files directory, with a doc.json
 * holding the Doc and its Pg entries. create assigns a random UUID and saves at once. save writes
 * every field, load reads them back with defaults, and list loads every subdirectory and sorts the
 * results. root and docDir create their directories whenever they are called, so even read paths
 * can create folders. save throws an unchecked exception on failure, while load returns null and
 * list leaves that document out.
 */
package com.selrelio.ibmscan;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * On-disk document library.
 *
 *   files/docs/<docId>/doc.json        - metadata (pages, rotation, filter)
 *   files/docs/<docId>/p_<t>.jpg       - page scans
 *   files/docs/<docId>/t_<t>.jpg       - page thumbnails
 *
 * Everything lives in the app's private space — no permission needed.
 */
public final class Store {

    // -------- model --------
    public static final class Pg {
        public String f;      // full-size jpg filename
        public String t;      // thumbnail jpg filename
        public int r;         // rotation
        public int fl;        // filter
    }

    public static final class Doc {
        public String id;
        public String name;
        public long created;
        public long opened;      // last-opened time
        public int cat;          // category index
        /**
         * Both lists start empty, so a new Doc can be saved and iterated without null checks.
         */
        public ArrayList<String> tags = new ArrayList<>();
        public ArrayList<Pg> pages = new ArrayList<>();
    }

    // -------- paths --------
    public static File root(Context ctx) {
        File r = new File(ctx.getFilesDir(), "docs");
        if (!r.exists()) r.mkdirs();
        return r;
    }

    public static File docDir(Context ctx, String id) {
        File d = new File(root(ctx), id);
        if (!d.exists()) d.mkdirs();
        return d;
    }

    /** Create a brand-new (empty) document and persist its metadata. */
    public static Doc create(Context ctx, String name) {
        Doc d = new Doc();
        d.id = UUID.randomUUID().toString();
        d.name = name;
        d.created = System.currentTimeMillis();
        docDir(ctx, d.id);
        save(ctx, d);
        return d;
    }

    // -------- persistence --------
    public static void save(Context ctx, Doc d) {
        try {
            JSONObject o = new JSONObject();
            // The keys written here must match the ones load reads, so a new field needs both
            // methods changed.
            o.put("id", d.id);
            o.put("name", d.name);
            o.put("created", d.created);
            o.put("opened", d.opened);
            o.put("cat", d.cat);
            JSONArray tg = new JSONArray();
            for (String t : d.tags) tg.put(t);
            o.put("tags", tg);
            JSONArray arr = new JSONArray();
            for (Pg p : d.pages) {
                JSONObject po = new JSONObject();
                po.put("f", p.f);
                po.put("t", p.t);
                po.put("r", p.r);
                po.put("fl", p.fl);
                arr.put(po);
            }
            o.put("pages", arr);
            try (FileOutputStream fos = new FileOutputStream(new File(docDir(ctx, d.id), "doc.json"))) {
                fos.write(o.toString().getBytes("UTF-8"));
            }
        } catch (Exception e) {
            // Any I/O or JSON failure reaches the caller as an unchecked RuntimeException.
            throw new RuntimeException(e);
        }
    }

    public static Doc load(Context ctx, String id) {
        try {
            File f = new File(docDir(ctx, id), "doc.json");
            if (!f.exists()) return null;
            byte[] buf = new byte[(int) f.length()];
            try (FileInputStream fis = new FileInputStream(f)) {
                fis.read(buf);
            }
            JSONObject o = new JSONObject(new String(buf, "UTF-8"));
            Doc d = new Doc();
            // Missing keys fall back to defaults: the directory name for id, a fixed default name,
            // and zero for created and cat.
            d.id = o.optString("id", id);
            d.name = o.optString("name", "مستند");
            d.created = o.optLong("created", 0);
            // Files without an opened time take the creation time instead.
            d.opened = o.optLong("opened", d.created);
            d.cat = o.optInt("cat", 0);
            JSONArray tg = o.optJSONArray("tags");
            if (tg != null) {
                for (int i = 0; i < tg.length(); i++) d.tags.add(tg.optString(i));
            }
            JSONArray arr = o.optJSONArray("pages");
            if (arr != null) {
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject po = arr.getJSONObject(i);
                    Pg p = new Pg();
                    p.f = po.optString("f", "");
                    p.t = po.optString("t", "");
                    p.r = po.optInt("r", 0);
                    p.fl = po.optInt("fl", 0);
                    // Entries with no full-size filename are dropped, so page positions after
                    // loading can differ from the stored array.
                    if (p.f.length() > 0) d.pages.add(p);
                }
            }
            return d;
        } catch (Exception e) {
            return null; // a corrupt/missing doc is simply skipped
        }
    }

    public static List<Doc> list(Context ctx) {
        ArrayList<Doc> out = new ArrayList<>();
        File[] dirs = root(ctx).listFiles();
        // listFiles returns null when the directory cannot be read, which yields an empty list.
        if (dirs == null) return out;
        for (File d : dirs) {
            if (!d.isDirectory()) continue;
            Doc doc = load(ctx, d.getName());
            // Documents that load rejects are left out rather than failing the whole listing.
            if (doc != null) out.add(doc);
        }
        Collections.sort(out, new Comparator<Doc>() {
            @Override public int compare(Doc a, Doc b) {
                // Comparing b to a reverses the order: with created times 200 and 100, the
                // document created at 200 comes first.
                return Long.compare(b.created, a.created); // newest first
            }
        });
        return out;
    }

    public static void delete(Context ctx, String id) {
        File d = new File(root(ctx), id);
        File[] kids = d.listFiles();
        // Only files directly inside the directory are removed before the directory itself is
        // deleted.
        if (kids != null) for (File f : kids) f.delete();
        d.delete();
    }

    // -------- page files --------
    /** Reserve a fresh filename for a full-size page. */
    public static File newPageFile(Context ctx, String docId) {
        // Builds the name from the current milliseconds and a random number from 0 to 998, for
        // example p_<millis>_417.jpg; nothing is written to disk here.
        return new File(docDir(ctx, docId), "p_" + System.currentTimeMillis() + "_" +
                (int) (Math.random() * 999) + ".jpg");
    }

    public static File newThumbFile(Context ctx, String docId) {
        // Uses the same naming scheme with a t_ prefix for thumbnails.
        return new File(docDir(ctx, docId), "t_" + System.currentTimeMillis() + "_" +
                (int) (Math.random() * 999) + ".jpg");
    }
}

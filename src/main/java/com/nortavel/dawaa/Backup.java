/*
 * Writes all stored data to a stream as one JSON envelope tagged with the app name, a kind, a
 * format number and a timestamp. It restores from such an envelope by replacing the store's data
 * and reporting how many records of each kind the store now holds. fileName gives a dated name for
 * the exported file.
 */
package com.nortavel.dawaa;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;

import org.json.JSONObject;

/** النسخة الاحتياطية: ملف JSON واحد. */
class Backup {
    static final String MIME = "application/json";

    static String fileName() {
        Calendar c = Calendar.getInstance();
        String m = String.valueOf(c.get(Calendar.MONTH) + 1);
        String d = String.valueOf(c.get(Calendar.DAY_OF_MONTH));
        // Month and day are zero-padded to two digits, so a month of 3 becomes 03 and the names
        // sort by date.
        return "dawaa-backup-" + c.get(Calendar.YEAR) + "-" + (m.length() < 2 ? "0" + m : m)
                + "-" + (d.length() < 2 ? "0" + d : d) + ".json";
    }

    /** بيكتب الداتا كلها في الـ stream. */
    static void export(Context x, OutputStream out) throws Exception {
        JSONObject f = new JSONObject();
        f.put("app", "dawaa");
        f.put("kind", "backup");
        f.put("v", 1);
        f.put("at", System.currentTimeMillis());
        // The store's data is round-tripped through its string form, so the envelope holds its own
        // copy.
        f.put("data", new JSONObject(Store.db(x).toString()));
        out.write(f.toString().getBytes("UTF-8"));
        out.flush();
    }

    /** بيقرأ ملف النسخة ويستبدل بيه الداتا - بيرمي Exception لأي ملف غلط. */
    static JSONObject restore(Context x, InputStream in) throws Exception {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] b = new byte[8192];
        int n;
        try { while ((n = in.read(b)) > 0) bo.write(b, 0, n); } finally { in.close(); }
        JSONObject file = new JSONObject(new String(bo.toByteArray(), "UTF-8"));
        if (!"dawaa".equals(file.optString("app")) || !file.has("data"))
            throw new Exception("الملف ده مش نسخة احتياطية من دوائي");
        JSONObject data = file.optJSONObject("data");
        if (data == null) throw new Exception("الملف مش مكتمل");
        // Both checks run before this call, so a file that fails them leaves the existing data
        // untouched.
        Store.replace(x, data);
        // The counts are read back from the store after the replace, so they describe what was
        // actually loaded.
        JSONObject sum = new JSONObject();
        sum.put("meds", Store.meds(x).length());
        sum.put("appts", Store.appts(x).length());
        sum.put("patients", Store.patients(x).length());
        sum.put("cases", Store.cases(x).length());
        return sum;
    }
}

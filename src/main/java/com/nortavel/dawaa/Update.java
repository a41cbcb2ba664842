/*
 * Checks a remote JSON file for a newer app version on a background thread, stores the result in
 * Store preferences, and lets screens read it back through small getters. checkIfDue runs check
 * only when the autoupd flag is on and six hours have passed since upd_last. check writes upd_last
 * only after a fetch that returns an https url. available compares the stored code with the
 * installed versionCode, and download opens the stored url. Results reach the caller through Done
 * on the main thread.
 */
package com.nortavel.dawaa;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/** In-app updater: checks version.json, offers download; automatic checks run at most every 6 hours. */
class Update {
    static final String URL_JSON = "https://app-updates.example/version.json";
    /** Where version.json is fetched from: the "upd_src" setting, URL_JSON unless set. */
    static String source(Context c) { return Store.sp(c).getString("upd_src", URL_JSON); }
    /**
     * Six hours in milliseconds: 21,600,000.
     */
    static final long EVERY = 6 * 3600 * 1000L;

    static int installedCode(Context c) {
        // Returns 0 if the package lookup fails, so available then reports any positive stored
        // code as newer.
        try { return c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionCode; } catch (Throwable e) { return 0; }
    }
    static String installedName(Context c) {
        try { return c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionName; } catch (Throwable e) { return "?"; }
    }
    static boolean auto(Context c) { return Store.sp(c).getBoolean("autoupd", true); }
    /**
     * Before any successful check the stored code defaults to 0, which keeps this false.
     */
    static boolean available(Context c) { return Store.sp(c).getInt("upd_code", 0) > installedCode(c); }
    static String latestName(Context c) { return Store.sp(c).getString("upd_name", ""); }
    static String latestUrl(Context c) { return Store.sp(c).getString("upd_url", ""); }
    static String notes(Context c) { return Store.sp(c).getString("upd_notes", ""); }

    /** Run only if auto-update is on and a check is due. */
    static void checkIfDue(Activity a, Done cb) {
        if (!auto(a)) return;
        // upd_last only advances on success, so after a failed fetch the next call checks again.
        if (System.currentTimeMillis() - Store.sp(a).getLong("upd_last", 0) < EVERY) return;
        check(a, cb);
    }

    /** Fetch version.json in background. cb(true) on UI thread if the info was fetched and stored. */
    static void check(Activity a, Done cb) {
        new Thread(() -> {
            boolean has = false;
            try {
                // The minute count in the query string gives requests made in different minutes
                // distinct URLs, alongside disabled caching.
                HttpURLConnection cn = (HttpURLConnection) new URL(source(a) + "?t=" + (System.currentTimeMillis() / Sched.MIN)).openConnection();
                cn.setConnectTimeout(8000); cn.setReadTimeout(8000); cn.setUseCaches(false);
                BufferedReader r = new BufferedReader(new InputStreamReader(cn.getInputStream(), "UTF-8"));
                StringBuilder sb = new StringBuilder(); String l;
                try { while ((l = r.readLine()) != null) sb.append(l); } finally { r.close(); }
                JSONObject o = new JSONObject(sb.toString());
                String url = o.optString("url");
                // Only https links are stored; otherwise nothing is written and the callback gets
                // false. Missing numeric fields become 0 and missing strings become empty through
                // the opt getters.
                if (url.startsWith("https://")) {
                    Store.sp(a).edit()
                            .putInt("upd_code", o.optInt("versionCode"))
                            .putString("upd_name", o.optString("versionName"))
                            .putString("upd_url", url)
                            .putString("upd_notes", o.optString("notes"))
                            .putLong("upd_last", System.currentTimeMillis()).apply();
                    has = true;
                }
            } catch (Throwable ignored) {}
            final boolean fhas = has;
            // Posted to the main looper so cb can touch views; skipped when cb is null or the
            // activity is finishing. Any exception above leaves fhas false.
            new Handler(Looper.getMainLooper()).post(() -> { if (cb != null && !a.isFinishing()) cb.on(fhas); });
        }).start();
    }

    /** Open the latest download link in a browser. */
    static void download(Activity a) {
        // Any failure to start the view intent, such as no app handling the link, is reported with
        // a toast.
        try { a.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(latestUrl(a)))); }
        catch (Throwable e) { Toast.makeText(a, "مفيش متصفح يفتح رابط التحميل", Toast.LENGTH_LONG).show(); }
    }

    interface Done { void on(boolean hasUpdate); }
}

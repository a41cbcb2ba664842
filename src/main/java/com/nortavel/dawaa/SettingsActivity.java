/*
 * Builds the app's settings screen entirely in code and rebuilds it after every change, so each
 * label always shows the stored value. Sections cover permission status, backup export and import,
 * theme choice, the two alarm tones, alarm timing, toggles, update checks and an about card.
 * Values are written straight to the shared preferences from click handlers, and timing changes
 * also call Sched.tick. The tone picker and the two document pickers all return through
 * onActivityResult, which tells them apart by request code. A single MediaPlayer field holds the
 * tone preview, and it is stopped whenever the screen pauses.
 */
package com.nortavel.dawaa;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.InputStream;
import java.io.OutputStream;

import org.json.JSONObject;

public class SettingsActivity extends Base {
    /**
     * Request codes for the document pickers; the tone picker uses the slot number (1 or 2) as its
     * request code, so these must stay different from those slots.
     */
    static final int REQ_EXPORT = 21, REQ_IMPORT = 22;
    MediaPlayer test;
    Handler handler = new Handler();

    @Override protected void onCreate(Bundle b) { super.onCreate(b); page("الإعدادات", -1); }
    /**
     * The screen is rebuilt on every resume, so it shows fresh values after returning from the
     * permissions screen or from other activities.
     */
    @Override protected void onResume() { super.onResume(); build(); }
    /**
     * Stops any tone preview so it does not keep sounding after the user leaves.
     */
    @Override protected void onPause() { super.onPause(); stopTest(); }

    /**
     * Returns the title of the stored tone for a slot; any failure, such as a URI that does not
     * resolve to a ringtone, falls back to the default label.
     */
    String toneName(int slot) {
        try { return RingtoneManager.getRingtone(this, Uri.parse(Store.tone(this, slot))).getTitle(this); }
        catch (Throwable e) { return "الافتراضية"; }
    }

    void build() {
        // Clears earlier content first, because build() is called again after every stepper,
        // toggle or picker change and would otherwise stack duplicate sections.
        body.removeAllViews();

        /* ===== صفحة الأذونات ===== */
        int miss = Perms.missingRequired(this);
        // The status line turns to a warning colour and shows the missing count whenever at least
        // one required permission is not granted.
        LinearLayout permsCard = U.card(this);
        permsCard.addView(U.tv(this, "الأذونات", 20, U.ACCENT, true));
        permsCard.addView(U.tv(this,
            miss == 0 ? "كل الأذونات مفعّلة"
                      : "فيه " + U.ar(String.valueOf(miss))
                            + " إذن ناقص — التنبيه ممكن ميجيش من غيره",
            17, miss == 0 ? U.OK : U.WARN, false), U.lp(this, -1, -2, 0, 1));
        permsCard.addView(U.softBtn(this, "افتح شاشة الأذونات",
            v -> startActivity(new Intent(this, PermsActivity.class))),
            U.lp(this, -1, -2, 0, 1));
        body.addView(permsCard, U.lp(this, -1, -2, 0, 3));

        /* ===== نسخة احتياطية ===== */
        LinearLayout backCard = U.card(this);
        backCard.addView(U.tv(this, "نسخة احتياطية", 20, U.ACCENT, true));
        backCard.addView(U.tv(this,
            "بيتصدّر ملف فيه كل الأدوية والمواعيد والسجل. لو مسحت التطبيق أو غيّرت الموبايل، استرد الملف وكل حاجة ترجع زي ما كانت.",
            16, U.MUTED, false), U.lp(this, -1, -2, 0, 1));
        backCard.addView(U.softBtn(this, "تصدير نسخة (ملف)", v -> exportBackup()),
            U.lp(this, -1, -2, 0, 2));
        backCard.addView(U.softBtn(this, "استرداد من ملف", v -> importBackup()),
            U.lp(this, -1, -2, 0, 1));
        body.addView(backCard, U.lp(this, -1, -2, 0, 3));

        /* ===== الثيمات ===== */
        LinearLayout themeCard = U.card(this);
        themeCard.addView(U.tv(this, "شكل التطبيق", 20, U.ACCENT, true));
        themeCard.addView(U.tv(this,
            "اختار الشكل اللي يريحك. بيتطبق على كل الشاشات.", 16, U.MUTED, false),
            U.lp(this, -1, -2, 0, 1));
        Flow flow = new Flow(this);
        for (int i = 0; i < U.THEMES.length; i++) {
            String label = U.THEMES[i];
            boolean on = U.themeId(this) == i;
            int idx = i;
            // Each chip stores its own index under "theme" and then recreates the activity so the
            // new theme is applied from the start.
            TextView ch = U.chip(this, label, on, v -> {
                Store.sp(this).edit().putInt("theme", idx).apply();
                recreate();
            });
            ViewGroup.MarginLayoutParams mlp = new ViewGroup.MarginLayoutParams(-2, -2);
            int mgp = U.dp(this, 3);
            mlp.setMargins(mgp, mgp, mgp, mgp);
            flow.addView(ch, mlp);
        }
        themeCard.addView(flow, U.lp(this, -1, -2, 0, 1));
        body.addView(themeCard, U.lp(this, -1, -2, 0, 3));

        /* ===== الصوت ===== */
        body.addView(U.head(this, "الصوت"));
        toneCard(1, "الرنة الأولى (وقت الدواء)");
        toneCard(2, "رنة التكرار (لو لسه ماخدتش)");

        /* ===== التنبيهات ===== */
        body.addView(U.head(this, "التنبيهات"));
        LinearLayout t = U.card(this);
        // Hold duration steps by 1 and is clamped to 2–10 seconds; unlike the timing rows below,
        // this one does not call Sched.tick after saving.
        t.addView(row("مدة الضغط للتأكيد", U.ar(String.valueOf(Store.hold(this))) + " ثواني",
            v -> { Store.sp(this).edit().putInt("hold", Math.max(2, Store.hold(this) - 1)).apply(); build(); },
            v -> { Store.sp(this).edit().putInt("hold", Math.min(10, Store.hold(this) + 1)).apply(); build(); }));
        t.addView(U.line(this), U.lp(this, -1, -2, 0, 2));
        // The dose window steps by 15 minutes within 30–240; for example, pressing minus at 30
        // gives max(30, 15) = 30, so the value stays put. Sched.tick runs after saving so
        // scheduling picks up the new window.
        t.addView(row("الوقت المسموح لأخذ الجرعة", U.ar(String.valueOf(Store.window(this))) + " دقيقة",
            v -> { Store.sp(this).edit().putInt("window", Math.max(30, Store.window(this) - 15)).apply(); Sched.tick(this); build(); },
            v -> { Store.sp(this).edit().putInt("window", Math.min(240, Store.window(this) + 15)).apply(); Sched.tick(this); build(); }));
        t.addView(U.tv(this, "بعد الوقت ده بتتسجل \"فات\". الرنة التانية بتيجي قبل نهايته بـ ١٥ دقيقة.", 15, U.MUTED, false));
        t.addView(U.line(this), U.lp(this, -1, -2, 0, 2));
        // Repeat interval steps by 5 minutes within 5–30, then reschedules and redraws.
        t.addView(row("التكرار لو لسه ماخدتش", U.ar(String.valueOf(Store.repeat(this))) + " دقيقة",
            v -> { Store.sp(this).edit().putInt("repeat", Math.max(5, Store.repeat(this) - 5)).apply(); Sched.tick(this); build(); },
            v -> { Store.sp(this).edit().putInt("repeat", Math.min(30, Store.repeat(this) + 5)).apply(); Sched.tick(this); build(); }));
        body.addView(t, U.lp(this, -1, -2, 0, 3));

        LinearLayout x = U.card(this);
        x.addView(toggle("تنبيه قبل ميعاد الدواء", "pre", Store.pre(this)));
        // Pre-reminder lead time steps by 5 minutes within 5–60; it is saved under "premin" even
        // while the "pre" toggle above is off.
        x.addView(row("قبل الميعاد بـ", U.ar(String.valueOf(Store.preMin(this))) + " دقيقة",
            v -> { Store.sp(this).edit().putInt("premin", Math.max(5, Store.preMin(this) - 5)).apply(); Sched.tick(this); build(); },
            v -> { Store.sp(this).edit().putInt("premin", Math.min(60, Store.preMin(this) + 5)).apply(); Sched.tick(this); build(); }));
        x.addView(U.line(this), U.lp(this, -1, -2, 0, 2));
        x.addView(toggle("إشعار دائم بالجرعة الجاية", "persist", Store.persist(this)));
        x.addView(U.line(this), U.lp(this, -1, -2, 0, 2));
        x.addView(toggle("تقرير اليوم الساعة ١٠ بالليل", "dailyrep", Store.dailyRep(this)));
        x.addView(U.line(this), U.lp(this, -1, -2, 0, 2));
        x.addView(toggle("رفع صوت المنبه للآخر وقت الرنة", "maxvol", Store.maxVol(this)));
        x.addView(U.line(this), U.lp(this, -1, -2, 0, 2));
        x.addView(toggle("اهتزاز مع الرنة", "vib", Store.vib(this)));
        body.addView(x, U.lp(this, -1, -2, 0, 3));

        /* ===== التحديثات ===== */
        body.addView(U.head(this, "التحديثات"));
        LinearLayout upd = U.card(this);
        String cur = U.ar(Update.installedName(this));
        String lat = Update.latestName(this);
        // The latest version name is appended only when an update is available and the name is
        // non-empty.
        String info = "النسخة المثبتة: " + cur
            + (Update.available(this) && !lat.isEmpty() ? "  ·  آخر نسخة: " + U.ar(lat) : "");
        upd.addView(U.tv(this, info, 17, U.TEXT, false));
        upd.addView(U.tv(this,
            Update.available(this) ? "في نسخة أحدث متاحة." : "أنت على آخر نسخة (حسب آخر فحص).",
            16, Update.available(this) ? U.OK : U.MUTED, false),
            U.lp(this, -1, -2, 0, 1));
        upd.addView(U.softBtn(this, "فحص التحديثات الآن",
            v -> Update.check(this, found -> {
                toast(found ? "تم الفحص" : "مفيش إنترنت أو الموقع مش متاح دلوقتي");
                build();
            })), U.lp(this, -1, -2, 0, 1));
        // The download button is added only while an update is marked available.
        if (Update.available(this)) {
            upd.addView(U.btn(this, "تحميل النسخة الأحدث", U.GREEN,
                v -> Update.download(this)), U.lp(this, -1, -2, 0, 1));
        }
        upd.addView(toggle("فحص تلقائي (كل ٦ ساعات لما يكون فيه نت)", "autoupd", Update.auto(this)));
        upd.addView(U.tv(this,
            "الإنترنت بيتستخدم لفحص التحديثات بس. مفيش أي بيانات منك أو من أدويتك بتطلع من الموبايل.",
            15, U.MUTED, false), U.lp(this, -1, -2, 0, 1));
        body.addView(upd, U.lp(this, -1, -2, 0, 3));

        /* ===== عن التطبيق (في الآخر) ===== */
        body.addView(U.head(this, "عن التطبيق"));
        LinearLayout ab = U.card(this);
        ab.setGravity(Gravity.CENTER_HORIZONTAL);
        ImageView logos = new ImageView(this);
        // The logo drawable is chosen to match a dark or light look.
        logos.setImageResource(U.dark() ? R.drawable.bunyan_logo_dark : R.drawable.bunyan_logo);
        logos.setAdjustViewBounds(true);
        logos.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // Logo width is the smaller of screen width minus 120dp and 210dp; on a 360dp-wide screen
        // that is min(240, 210) = 210dp, and on a 300dp screen it is 180dp. Height follows the
        // image because adjustViewBounds is on.
        LinearLayout.LayoutParams lga = new LinearLayout.LayoutParams(
            Math.min(U.screenW(this) - U.dp(this, 120), U.dp(this, 210)), -2);
        ab.addView(logos, lga);
        TextView about =
            U.tv(this, "تيم المثال بيعمل تطبيقات إسلامية وعربية مجانية.", 16, U.MUTED, false);
        about.setGravity(Gravity.CENTER); about.setPadding(0, U.dp(this, 4), 0, U.dp(this, 8));
        ab.addView(about);
        ab.addView(U.softBtn(this, "من نحن ›", v -> startActivity(new Intent(this, AboutActivity.class))),
            U.lp(this, -1, -2, 0, 2));
        ab.addView(U.softBtn(this, "شرح بالصور ›", v -> startActivity(new Intent(this, GuideActivity.class))), U.lp(this, -1, -2, 0, 2));
        body.addView(ab, U.lp(this, -1, -2, 0, 3));
    }

    /**
     * Builds a stepper row: a title and current value stacked in a column that takes all leftover
     * width via weight 1, followed by minus and plus chips that run the given handlers.
     */
    LinearLayout row(String title, String val, View.OnClickListener minus, View.OnClickListener plus) {
        LinearLayout r = U.row(this);
        LinearLayout txt = U.col(this);
        txt.addView(U.tv(this, title, 17, U.TEXT, true));
        txt.addView(U.tv(this, val, 15, U.MUTED, false));
        r.addView(txt, new LinearLayout.LayoutParams(0, -2, 1));
        r.addView(U.chip(this, "−", false, minus));
        r.addView(U.chip(this, "＋", false, plus), U.lp(this, -2, -2, 0, 3));
        return r;
    }

    TextView about(String k, String val) {
        TextView tv = U.tv(this, k + ": " + val, 17, U.MUTED, false);
        tv.setGravity(Gravity.CENTER_HORIZONTAL); tv.setPadding(0, U.dp(this, 5), 0, U.dp(this, 5));
        return tv;
    }

    /**
     * Returns a checkbox that saves its state as a boolean under the given key on every change and
     * then calls Sched.tick. The initial state is passed in by the caller rather than read here.
     */
    CheckBox toggle(String label, String key, boolean on) {
        CheckBox cb = new CheckBox(this);
        cb.setText(label); cb.setTextSize(17); cb.setTextColor(U.TEXT);
        cb.setButtonTintList(ColorStateList.valueOf(U.ACCENT));
        cb.setChecked(on);
        cb.setOnCheckedChangeListener((b, c) -> { Store.sp(this).edit().putBoolean(key, c).apply(); Sched.tick(this); });
        cb.setPadding(0, U.dp(this, 10), 0, U.dp(this, 10));
        return cb;
    }

    /**
     * Builds the card for one tone slot. The picker is launched with the slot as its request code,
     * and the currently stored URI is preselected.
     */
    void toneCard(int slot, String title) {
        LinearLayout c = U.card(this);
        c.addView(U.tv(this, title, 18, U.TEXT, true));
        c.addView(U.tv(this, "الحالية: " + toneName(slot), 16, U.MUTED, false),
            U.lp(this, -1, -2, 0, 1));
        LinearLayout r = U.row(this);
        r.addView(U.softBtn(this, "اختيار", v -> {
            Intent i = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
            i.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALL);
            i.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
            i.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(Store.tone(this, slot)));
            // The request code returned here is what onActivityResult uses to decide whether to
            // save to "tone1" or "tone2".
            startActivityForResult(i, slot);
        }), U.lp(this, 0, -2, 1, 1));
        r.addView(U.softBtn(this, "سماع", v -> playTest(slot)),
            U.lp(this, 0, -2, 1, 1));
        c.addView(r);
        body.addView(c, U.lp(this, -1, -2, 0, 2));
    }

    void playTest(int slot) {
        // Releases any earlier preview first, so only one MediaPlayer is ever held in the field.
        stopTest();
        try {
            test = new MediaPlayer();
            // Uses the alarm usage, so the preview plays on the same audio stream as a real alarm.
            test.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ALARM).build());
            test.setDataSource(this, Uri.parse(Store.tone(this, slot)));
            test.prepare(); test.start();
            // The preview stops on its own after 6 seconds.
            handler.postDelayed(this::stopTest, 6000);
        } catch (Throwable e) { toast("مش قادر أشغل الرنة دي"); }
    }

    void stopTest() {
        // Errors from stopping a player that is not in a playable state are swallowed. The player
        // is released and the field cleared either way, so repeat calls do nothing, and a pending
        // 6-second stop is dropped.
        handler.removeCallbacksAndMessages(null);
        try { if (test != null) test.stop(); } catch (Throwable ignore) {}
        if (test != null) test.release();
        test = null;
    }

    @Override protected void onActivityResult(int req, int res, Intent data) {
        // Tone picker result for slot 1 or 2. The request code equals the slot because toneCard
        // passes its slot as the code.
        if ((req == 1 || req == 2) && res == RESULT_OK && data != null) {
            Uri u = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
            // A null pick, which can come from choosing the default entry, is replaced with the
            // system default: the alarm tone for slot 1 and the ringtone for slot 2.
            if (u == null) u = RingtoneManager.getDefaultUri(req == 1
                ? RingtoneManager.TYPE_ALARM : RingtoneManager.TYPE_RINGTONE);
            // Stored under "tone" plus the slot, for example "tone1". The method then returns so
            // the backup branches below are not checked.
            Store.sp(this).edit().putString("tone" + req, u.toString()).apply();
            build();
            return;
        }
        if (req == REQ_EXPORT && res == RESULT_OK && data != null && data.getData() != null) {
            try {
                // Writes the backup into the document the user created. Any failure in opening,
                // writing or closing is reported with the exception message.
                OutputStream os = getContentResolver().openOutputStream(data.getData());
                try { Backup.export(this, os); } finally { os.close(); }
                toast("اتحفظت النسخة الاحتياطية");
            } catch (Throwable e) { toast("الحفظ مكملش: " + e.getMessage()); }
        } else if (req == REQ_IMPORT && res == RESULT_OK && data != null && data.getData() != null) {
            Uri u = data.getData();
            // Restore replaces existing data, so it runs only after the user confirms. The URI is
            // captured so the confirmation callback can open it later.
            D.confirm(this,
                "الاسترداد هيستبدل كل الأدوية والمواعيد اللي على التطبيق باللي في الملف. نكمل؟",
                "استرد", U.GREEN, () -> {
                    try {
                        InputStream is = getContentResolver().openInputStream(u);
                        // Rescheduling and a rebuild follow the restore. The toast reads the
                        // "meds" and "appts" counts from the returned object, and optInt yields 0
                        // for either key if it is absent.
                        JSONObject o = Backup.restore(this, is);
                        Sched.tick(this); build();
                        toast("رجعت: " + U.ar(String.valueOf(o.optInt("meds")))
                            + " دواء و" + U.ar(String.valueOf(o.optInt("appts"))) + " موعد");
                    } catch (Throwable e) { toast("الملف مش مقروء أو مش نسخة دوائي"); }
                });
        }
    }

    void exportBackup() {
        try {
            // Opens the system save dialog, suggesting a JSON file with the name from
            // Backup.fileName(). The result comes back with REQ_EXPORT, and a device with no
            // handler gets a toast instead of a crash.
            Intent i = new Intent(Intent.ACTION_CREATE_DOCUMENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType(Backup.MIME);
            i.putExtra(Intent.EXTRA_TITLE, Backup.fileName());
            startActivityForResult(i, REQ_EXPORT);
        } catch (Throwable e) { toast("مش قادر يفتح شاشة الحفظ على الجهاز ده"); }
    }

    void importBackup() {
        try {
            Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            // Any file type can be chosen; whether the file is a valid backup is checked only when
            // Backup.restore reads it, and failure there shows a toast.
            i.setType("*/*");
            startActivityForResult(i, REQ_IMPORT);
        } catch (Throwable e) { toast("مش قادر يفتح شاشة الملفات على الجهاز ده"); }
    }
}

/*
 * Describes the six settings the alarm needs, checks each one's live state against the system,
 * counts the required ones still missing, and opens the matching prompt or settings screen. The id
 * string is the only link between the three: all() supplies the ids, and ok() and request() each
 * switch on the same literals, so a new entry needs a case in both. An id with no case reads as
 * granted in ok() and does nothing in request(). "sound" is not a system permission but a check on
 * the alarm stream volume, which request() raises directly.
 */
package com.nortavel.dawaa;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.List;

/** التهيئة والأذونات — ويعرض ليه محتاج كل إذن والبديل إن رُفض. */
class Perms {

    /**
     * One row of the permissions screen: id is the key passed to ok() and request(), title, why
     * and ifNo are the texts shown, and action is the button label used while the entry is not
     * granted.
     */
    static class PermEntry {
        String id, title, why, ifNo, action;
        boolean required;  // الأذونات الأساسية بس هي اللي بتتحسب في missingRequired
    }

    /**
     * Request code for the notification runtime prompt; PermsActivity.onRequestPermissionsResult
     * matches on it to tell that answer apart.
     */
    static final int REQ_NOTIF = 77;

    /**
     * Builds a fresh list on every call, in the order the screen shows it; five entries are
     * required and only "fsi" is optional.
     */
    static List<PermEntry> all() {
        List<PermEntry> l = new ArrayList<>();
        l.add(e("notif", "الإشعارات",
                "عشان يظهرلك تنبيه الدواء على الشاشة وفي شريط الإشعارات وقت الجرعة.",
                "من غير الإشعارات مش هيظهرلك أي تنبيه ولا هتعرف إن ميعاد الدواء جه.",
                "السماح بالإشعارات", true));
        l.add(e("overlay", "العرض فوق التطبيقات الأخرى",
                "عشان شاشة الدواء الحمراء تفتح لوحدها فوق أي تطبيق شغال، حتى لو بتتفرج أو بتتصل.",
                "من غير الإذن ده التنبيه هيظهر كإشعار صغير بس، والشاشة الحمراء الكبيرة ممكن ماتفتحش لوحدها.",
                "السماح بالعرض فوق التطبيقات", true));
        l.add(e("fsi", "فتح الشاشة الكاملة والموبايل مقفول",
                "عشان شاشة الدواء تفتح كاملة حتى والموبايل مقفول.",
                "لو اتمنع، والموبايل مقفول هيظهر إشعار عادي بس من غير الشاشة الكاملة.",
                "السماح بالشاشة الكاملة", false));
        l.add(e("exact", "المنبهات الدقيقة",
                "عشان الرنة تيجي في الدقيقة بالظبط، مش متأخرة.",
                "من غير الإذن ده بعض الموبايلات ممكن تأخر التنبيه كام دقيقة.",
                "السماح بالمنبهات الدقيقة", true));
        l.add(e("sound", "صوت المنبه",
                "عشان الرنة تكون عالية ومسموعة. صوت المنبه لازم يكون مفتوح.",
                "لو صوت المنبه واطي أو مقفول هتيجي الرنة من غير صوت، وده خطر لو حد ماسمعهاش.",
                "رفع صوت المنبه للآخر", true));
        l.add(e("battery", "عدم تقييد البطارية",
                "عشان أندرويد ما يوقفش التطبيق في الخلفية لتوفير البطارية.",
                "من غير الإذن ده بعض الموبايلات (شاومي وسامسونج وغيرهم) ممكن توقف التطبيق وتنسى المنبه.",
                "السماح للتطبيق يشتغل في الخلفية", true));
        return l;
    }

    private static PermEntry e(String id, String t, String why, String no, String act, boolean req) {
        PermEntry x = new PermEntry(); x.id = id; x.title = t; x.why = why; x.ifNo = no; x.action = act; x.required = req; return x;
    }

    /** الإذن ده مُفعّل؟ */
    static boolean ok(Context c, String id) {
        // Each case answers for the running API level; versions where a grant does not exist count
        // as granted.
        switch (id) {
            case "notif":
                // From API 33 notifications are a runtime permission; below that there is nothing
                // to grant, so the user's per-app notification switch is read instead.
                if (Build.VERSION.SDK_INT >= 33)
                    return c.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
                return ((NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE)).areNotificationsEnabled();
            case "overlay":
                return Settings.canDrawOverlays(c);
            case "exact":
                // Exact-alarm access only needs granting from API 31, so older devices report
                // true.
                if (Build.VERSION.SDK_INT >= 31)
                    return ((AlarmManager) c.getSystemService(Context.ALARM_SERVICE)).canScheduleExactAlarms();
                return true;
            case "fsi":
                if (Build.VERSION.SDK_INT >= 34)
                    return ((NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE)).canUseFullScreenIntent();
                return true; // قبل 14 بيتمنح تلقائياً
            case "battery":
                // True only when the package is exempt from battery optimization.
                return ((PowerManager) c.getSystemService(Context.POWER_SERVICE))
                        .isIgnoringBatteryOptimizations(c.getPackageName());
            case "sound": {
                // صوت المنبه: لو القناة واطية المنبه هيرن من غير صوت مسموع
                AudioManager am = (AudioManager) c.getSystemService(Context.AUDIO_SERVICE);
                int max = am.getStreamMaxVolume(AudioManager.STREAM_ALARM);
                int cur = am.getStreamVolume(AudioManager.STREAM_ALARM);
                // Example: a max of 7 gives a threshold of 4.9, so a level of 5 passes and 4
                // fails; a max of 0 passes at level 0.
                return cur >= max * 0.7;   // أقل من 70% من الأقصى يعتبر واطي
            }
            default:
                return true;
        }
    }

    /** عدد الأذونات الأساسية الناقصة. */
    static int missingRequired(Context c) {
        int n = 0;
        // Only required entries count, so a refused "fsi" never raises the number.
        for (PermEntry p : all()) if (p.required && !ok(c, p.id)) n++;
        return n;
    }

    /** يفتح إعداد الإذن ده تحديداً. */
    static void request(Activity a, String id) {
        // Shared by the settings intents and by the fallback in the catch block.
        Uri pkg = Uri.parse("package:" + a.getPackageName());
        try {
            switch (id) {
                case "notif":
                    // The runtime prompt is shown at most once: the flag is saved before asking,
                    // so every later tap, and every tap below API 33, opens the app's notification
                    // settings page instead.
                    if (Build.VERSION.SDK_INT >= 33 && !Store.sp(a).getBoolean("asked_notif", false)) {
                        Store.sp(a).edit().putBoolean("asked_notif", true).apply();
                        // The answer comes back through onRequestPermissionsResult with REQ_NOTIF.
                        a.requestPermissions(new String[]{ Manifest.permission.POST_NOTIFICATIONS }, REQ_NOTIF);
                    } else {
                        a.startActivity(new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                                .putExtra(Settings.EXTRA_APP_PACKAGE, a.getPackageName()));
                    }
                    break;
                case "overlay":
                    a.startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, pkg)); break;
                case "fsi":
                    // If no screen handles this action, startActivity throws and the catch opens
                    // the app details page instead.
                    a.startActivity(new Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, pkg)); break;
                case "exact":
                    a.startActivity(new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, pkg)); break;
                case "battery":
                    a.startActivity(new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, pkg)); break;
                // No settings screen here; the volume is set to the stream maximum in place, which
                // makes the "sound" check in ok() pass.
                case "sound": {
                    // رفع صوت المنبه للأقصى مع إظهار شريط الصوت
                    AudioManager am = (AudioManager) a.getSystemService(Context.AUDIO_SERVICE);
                    am.setStreamVolume(AudioManager.STREAM_ALARM,
                            am.getStreamMaxVolume(AudioManager.STREAM_ALARM),
                            AudioManager.FLAG_SHOW_UI);
                    break;
                }
            }
        } catch (Throwable t) {
            // احتياطي: صفحة تفاصيل التطبيق
            try { a.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, pkg)); } catch (Throwable ignore) {}
        }
    }
}

/*
 * Builds dose instances from stored medication schedules and dose records, lets the user act on
 * them, and drives reminders, notifications and the next wake-up alarm. doses() expands each
 * medication's weekday mask and minute-of-day times over a time range, merges in saved records,
 * and gives each dose a status from the current time and the grace window. The action methods
 * change the shared JSON records and medication objects from Store, save, and then call tick() so
 * notifications and the alarm reflect the change at once. tick0() walks doses from two days back
 * to three days ahead and fires missed, pre-dose, ring, appointment and daily-report
 * notifications, using flags on the records to fire each once. It then arms one alarm for the
 * earliest moment that needs another pass.
 */
package com.nortavel.dawaa;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Record keys such as "taken", "ms", "snz", "n", "pre", "lr", "rc" and "dec" are the state shared
 * between the action methods and the engine.
 */
class Sched {

    /**
     * Status codes set by status(): a dose moves from UPCOMING to ACTIVE at its due time and to
     * MISSED when the grace window ends, unless its record says taken or marked missed.
     */
    static final int UPCOMING = 0, ACTIVE = 1, TAKEN = 2, MISSED = 3;

    /**
     * Snooze length in minutes, added to the current time when snooze() writes "snz".
     */
    static final int SNOOZE_MIN = 10;
    /**
     * Hour of day on the 24-hour clock at which the daily report becomes due, so 22 means 22:00
     * local time.
     */
    static final int REPORT_HOUR = 22;

    /**
     * One minute and one day in milliseconds; minute counts from settings are multiplied by MIN
     * before they are compared with epoch times.
     */
    static final long MIN = 60000L;
    static final long DAY = 86400000L;

    // ═══════════════════════════════════════════════════════════════
    // Doses
    // ═══════════════════════════════════════════════════════════════

    static class Dose {
        /**
         * Display fields come from the medication when the dose is scheduled, or from the saved
         * record when it is rebuilt from history; key is medId + "@" + due in epoch milliseconds.
         */
        String key, medId, name, dose, photo, kase, caseId, pid, pname;
        long due;
        /**
         * Saved record for this key, or null until rec() creates one.
         */
        JSONObject rec;
        int status;
        int pills = -1;   // رصيد الحبوب وقت توليد الجرعة؛ -1 = غير متتبَّع

        /**
         * Returns 0 when there is no record or the dose is not taken, so callers can treat 0 as
         * "not taken".
         */
        long takenAt() { return rec == null ? 0 : rec.optLong("taken"); }
        /**
         * True only while the stored "snz" deadline is still in the future; once it passes, the
         * dose rings again.
         */
        boolean snoozed(long now) { return rec != null && rec.optLong("snz") > now; }
    }

    /**
     * Record flags win over the clock: a taken time beats everything, then the "ms" mark, then
     * elapsed time. Example with win = 30 and due at 08:00: UPCOMING before 08:00, ACTIVE from
     * 08:00 to 08:29:59, MISSED from 08:30.
     */
    static int status(long now, Dose d, int win) {
        if (d.rec != null && d.rec.optLong("taken") > 0) return TAKEN;
        if (d.rec != null && d.rec.optBoolean("ms")) return MISSED;
        if (now >= d.due + win * MIN) return MISSED;
        if (now >= d.due) return ACTIVE;
        return UPCOMING;
    }

    /**
     * Each pause is a two-element array [start, end] in epoch milliseconds; the check includes
     * start and excludes end, and an end of 0 means the pause is still open.
     */
    static boolean pausedAt(JSONObject m, long t) {
        JSONArray ps = m.optJSONArray("pauses");
        for (int i = 0; ps != null && i < ps.length(); i++) {
            JSONArray p = ps.optJSONArray(i);
            long s = p.optLong(0), e = p.optLong(1);
            if (t >= s && (e == 0 || t < e)) return true;
        }
        return false;
    }

    static boolean isPaused(JSONObject m) {
        JSONArray ps = m.optJSONArray("pauses");
        // Only the last pause can be open, so the medication counts as paused when that entry's
        // end is 0.
        return ps != null && ps.length() != 0 && ps.optJSONArray(ps.length() - 1).optLong(1) == 0;
    }

    /**
     * Opens a pause starting now or closes the open one at now; a call that matches the current
     * state changes no pause but still saves and reschedules.
     */
    static void setPaused(Context c, JSONObject m, boolean paused) {
        JSONArray ps = m.optJSONArray("pauses");
        if (ps == null) { ps = new JSONArray(); Store.put(m, "pauses", ps); }
        long now = System.currentTimeMillis();
        if (paused && !isPaused(m)) {
            JSONArray p = new JSONArray(); p.put(now); p.put(0L); ps.put(p);
        } else if (!paused && isPaused(m)) {
            // Overwrites the open pause's 0 end marker with now, so doses due from now on are
            // scheduled again.
            try { ps.optJSONArray(ps.length() - 1).put(1, now); } catch (JSONException ignored) { }
        }
        // Calling tick() right after saving makes reminders and the alarm drop or pick up this
        // medication at once.
        Store.save(c); tick(c);
    }

    /**
     * Returns doses due within [from, to], gathered in a map so a dose appears once even when both
     * the schedule and a saved record produce it. Scheduled doses are built first, then records
     * add history that the schedule no longer yields.
     */
    static List<Dose> doses(Context c, long from, long to) {
        long now = System.currentTimeMillis();
        int win = Store.window(c);
        Map<String, Dose> byKey = new HashMap<>();
        JSONArray meds = Store.meds(c);
        JSONObject recs = Store.recs(c);

        for (int i = 0; i < meds.length(); i++) {
            JSONObject m = meds.optJSONObject(i);
            long createdAt = m.optLong("created");
            long ended = m.optLong("ended");
            long until = m.optLong("until", 0);
            // Bit n of days enables the weekday whose Calendar.DAY_OF_WEEK is n + 1, so bit 0 is
            // Sunday and bit 6 Saturday; the default 0b1111111 enables every day, and 0b0000010
            // would mean Mondays only.
            int days = m.optInt("days", 0b1111111);
            JSONArray times = m.optJSONArray("times");
            if (times == null) continue;

            Calendar day = Calendar.getInstance();
            // Starts at local midnight of from's day, so times earlier that day are generated and
            // then dropped by the range check below.
            day.setTimeInMillis(U.startOfDay(from));
            while (day.getTimeInMillis() <= to) {
                int dow = day.get(Calendar.DAY_OF_WEEK) - 1;
                boolean active = (days >> dow & 1) != 0;
                if (active) {
                    for (int t = 0; t < times.length(); t++) {
                        // Each entry is minutes after midnight; for example 510 becomes 08:30 on
                        // this day.
                        int min = times.optInt(t);
                        Calendar cal = (Calendar) day.clone();
                        cal.set(Calendar.HOUR_OF_DAY, min / 60);
                        cal.set(Calendar.MINUTE, min % 60);
                        long due = cal.getTimeInMillis();
                        // A dose is dropped when it is outside the range, before the medication
                        // was created, at or after its "ended" or "until" time, or inside a pause.
                        if (due < from || due > to) continue;
                        if (due < createdAt) continue;
                        if (ended > 0 && due >= ended) continue;
                        if (until > 0 && due >= until) continue;
                        if (pausedAt(m, due)) continue;

                        Dose d = new Dose();
                        d.medId = m.optString("id");
                        d.due = due;
                        // Ties the dose to its record in recs; a changed medication id or time
                        // gives a new key, and the old record no longer matches.
                        d.key = d.medId + "@" + due;
                        d.name = m.optString("name");
                        d.dose = m.optString("dose");
                        d.photo = m.optString("photo");
                        d.caseId = m.optString("caseId");
                        d.kase = Store.caseName(c, d.caseId);
                        d.pid = m.optString("patientId", "p0");
                        d.pname = Store.patientName(c, d.pid);
                        d.pills = m.optInt("pills", -1);
                        // Attaching the saved record lets its flags decide the status below.
                        d.rec = recs.optJSONObject(d.key);
                        byKey.put(d.key, d);
                    }
                }
                day.add(Calendar.DATE, 1);
            }
        }
        // سجلات محفوظة لجرعات لم تعد مجدولة تظهر إن كانت مأخوذة أو مُعلَّمة فائتة
        Iterator<String> ks = recs.keys();
        while (ks.hasNext()) {
            String k = ks.next();
            JSONObject r = recs.optJSONObject(k);
            long due = r.optLong("due");
            // A key the schedule already produced is skipped, so the scheduled copy with current
            // medication fields wins.
            if (due < from || due > to || byKey.containsKey(k)) continue;
            boolean evidence = r.optLong("taken") > 0 || r.optBoolean("ms");
            // A record holding only reminder or snooze flags has no outcome to show, so it is left
            // out.
            if (!evidence) continue;
            Dose d = new Dose();
            d.key = k; d.medId = r.optString("medId"); d.due = due;
            d.name = r.optString("name"); d.dose = r.optString("dose");
            d.photo = r.optString("photo"); d.kase = r.optString("kase");
            d.caseId = r.optString("cid"); d.rec = r;
            d.pid = r.optString("pid", "p0");
            d.pname = Store.patientName(c, d.pid);
            byKey.put(k, d);
        }
        List<Dose> out = new ArrayList<>(byKey.values());
        // Every status uses the same now and window, so all doses in one call agree.
        for (Dose d : out) d.status = status(now, d, win);
        // Sorted by due time, then by name for doses due at the same moment.
        Collections.sort(out, (a, b) -> a.due != b.due ? Long.compare(a.due, b.due) : a.name.compareTo(b.name));
        return out;
    }

    static List<Dose> active(Context c) { return active(c, false); }

    /**
     * The range starts one minute before the grace window so a dose whose window is just closing
     * is still fetched; status() then keeps only the ones still ACTIVE.
     */
    static List<Dose> active(Context c, boolean includeSnoozed) {
        long now = System.currentTimeMillis();
        List<Dose> all = doses(c, now - Store.window(c) * MIN - MIN, now);
        List<Dose> out = new ArrayList<>();
        for (Dose d : all) {
            if (d.status != ACTIVE) continue;
            // Snoozed doses stay ACTIVE but are left out unless includeSnoozed is true, which
            // pendingNote() asks for.
            if (!includeSnoozed && d.snoozed(now)) continue;
            out.add(d);
        }
        return out;
    }

    /**
     * Returns the earliest UPCOMING dose within eight days, or null; when Store.pf returns a
     * non-empty patient id, only that patient's doses qualify.
     */
    static Dose nextUpcoming(Context c) {
        long now = System.currentTimeMillis();
        String pf = Store.pf(c);
        for (Dose d : doses(c, now, now + 8 * DAY)) {
            if (d.status != UPCOMING) continue;
            if (pf.isEmpty() || pf.equals(d.pid)) return d;
        }
        return null;
    }

    // ═══════════════════════════════════════════════════════════════
    // Actions
    // ═══════════════════════════════════════════════════════════════

    static JSONObject rec(Context c, Dose d) {
        // Returns the record for this dose, creating it on first use with a snapshot of the dose's
        // display fields and taken = 0 and putting it into recs under the key. d.rec is updated so
        // callers can write flags through either reference; callers save afterwards.
        JSONObject recs = Store.recs(c);
        JSONObject r = recs.optJSONObject(d.key);
        if (r == null) {
            r = new JSONObject();
            Store.put(r, "key", d.key);
            Store.put(r, "medId", d.medId);
            Store.put(r, "due", d.due);
            Store.put(r, "name", d.name);
            Store.put(r, "dose", d.dose);
            Store.put(r, "photo", d.photo);
            Store.put(r, "kase", d.kase);
            Store.put(r, "cid", d.caseId);
            Store.put(r, "pid", d.pid);
            Store.put(r, "taken", 0L);
            Store.put(recs, d.key, r);
        }
        d.rec = r;
        return r;
    }

    /**
     * Changes the pill count by delta whole doses of "per" pills each, with per at least 1;
     * medications whose count is below 0 are not tracked and are left alone.
     */
    static void adjustPills(Context c, String medId, int delta) {
        JSONObject m = Store.med(c, medId);
        if (m == null) return;
        if (m.optInt("pills", -1) < 0) return;
        int per = Math.max(1, m.optInt("per", 1));
        int alert = m.optInt("alert", 5);
        // Clamped at zero. Example: pills 10 and per 2 give 8 for delta -1 and 12 for delta +1.
        int cur = Math.max(0, m.optInt("pills") + per * delta);
        Store.put(m, "pills", cur);
        // lowNoted makes the low-stock notice fire once per dip: it is set when a deduction leaves
        // the count at the alert level (default 5) or below, and cleared once the count rises
        // above it. Example: alert 5, per 2, pills 6: one dose leaves 4 and notifies, the next
        // leaves 2 silently.
        if (cur > alert) {
            Store.put(m, "lowNoted", false);
        } else if (delta < 0 && !m.optBoolean("lowNoted")) {
            Store.put(m, "lowNoted", true);
            lowNote(c, m, cur);
        }
    }

    /**
     * The "dec" flag records that this dose already took pills off the count, so marking it taken
     * twice deducts only once.
     */
    static void markTaken(Context c, Dose d, long when) {
        JSONObject r = rec(c, d);
        Store.put(r, "taken", when);
        Store.put(r, "ms", false);
        if (!r.optBoolean("dec")) {
            Store.put(r, "dec", true);
            adjustPills(c, d.medId, -1);
        }
        Store.save(c);
        tick(c);
    }

    /**
     * Also clears the taken time, so status() reports MISSED through the "ms" mark whatever the
     * clock says.
     */
    static void markNotTaken(Context c, Dose d) {
        JSONObject r = rec(c, d);
        Store.put(r, "taken", 0L);
        Store.put(r, "ms", true);
        // إن كان العدّاد قد خُصم عند تسجيل الجرعة، نتراجع ونعيد الحبة.
        if (r.optBoolean("dec")) {
            Store.put(r, "dec", false);
            adjustPills(c, d.medId, +1);
        }
        Store.save(c);
        tick(c);
    }

    /**
     * The dose stays ACTIVE; only its ringing and its place in active() are held back until "snz"
     * passes.
     */
    static void snooze(Context c, Dose d) {
        JSONObject r = rec(c, d);
        Store.put(r, "snz", System.currentTimeMillis() + SNOOZE_MIN * MIN);
        Store.save(c);
        tick(c);
    }

    // ═══════════════════════════════════════════════════════════════
    // Engine
    // ═══════════════════════════════════════════════════════════════

    static void tick(Context c) {
        // Any exception from the engine is printed and swallowed, so callers never fail because of
        // scheduling.
        try { tick0(c); } catch (Throwable t) { t.printStackTrace(); }
    }

    /**
     * Each pass recomputes everything from stored state; next collects the earliest future moment
     * that needs another pass.
     */
    private static void tick0(Context c) {
        long now = System.currentTimeMillis();
        int win = Store.window(c);
        // Repeat interval in minutes, never below 2.
        int rep = Math.max(2, Store.repeat(c));
        int preMin = Store.preMin(c);

        ensureChannels(c);
        long next = Long.MAX_VALUE;
        String ringMed = "";
        boolean firstRing = false, repeatRing = false;
        boolean changed = false;

        // Two days back covers doses whose missed notice may still be due; three days ahead finds
        // the next due or pre-alert time.
        for (Dose d : doses(c, now - 2 * DAY, now + 3 * DAY)) {
            if (d.status == TAKEN) continue;                     // الجرعة خلصت
            JSONObject rr = d.rec;
            if (rr != null && rr.optBoolean("ms")) continue;     // اتعلّمت "لم تُؤخذ"

            // End of the grace window; from here on the dose is missed.
            long graceEnd = d.due + win * MIN;

            if (now >= graceEnd) {
                // ── فاتت ──
                if (rr == null || !rr.optBoolean("n")) {
                    // The "n" flag makes the missed notice fire once; a dose whose window closed
                    // more than six hours ago is skipped without the flag being set.
                    if (now - graceEnd < 6 * 60 * MIN) {         // ما بينبّهش لجرعة قديمة أوي
                        rec(c, d);
                        Store.put(d.rec, "n", true);
                        missedNote(c, d);
                        changed = true;
                    }
                }
                continue;
            }
            if (now < d.due) {
                // ── لسه ──
                long cue = d.due - preMin * MIN;
                // When pre-alerts are on, a cue already reached notifies once through the "pre"
                // flag; a later cue becomes a wake-up candidate.
                if (Store.pre(c) && cue > 0) {
                    if (now >= cue) {
                        if (rr == null || !rr.optBoolean("pre")) {
                            rec(c, d);
                            Store.put(d.rec, "pre", true);
                            preNote(c, d);
                            changed = true;
                        }
                    } else next = Math.min(next, cue);
                }
                // The due time itself is always a wake-up candidate, so ringing starts on time.
                next = Math.min(next, d.due);
                continue;
            }

            // ── وقتها: بترن ──
            long snz = rr == null ? 0 : rr.optLong("snz");
            if (snz > now) {                                     // متأجلة
                // Wakes at the end of the snooze or of the grace window, whichever comes first.
                next = Math.min(next, Math.min(snz, graceEnd));
                continue;
            }
            if (snz > 0) {                                       // التأجيل خلص
                // Resetting "snz" to 0 means this branch runs once per snooze; the ring counts as
                // a repeat, and "lr" restarts the repeat interval.
                Store.put(rr, "snz", 0L); Store.put(rr, "lr", now);
                Store.put(rr, "rc", rr.optInt("rc") + 1);
                // ringMed keeps the medId of the first ringing dose in due order.
                if (ringMed.isEmpty()) ringMed = d.medId;
                repeatRing = true; changed = true;
            } else if (rr == null || rr.optLong("lr") == 0) {    // أول مرة
                // "lr" holds the last ring time and "rc" counts rings; the first ring sets rc to
                // 1.
                rr = rec(c, d); Store.put(rr, "lr", now); Store.put(rr, "rc", 1);
                if (ringMed.isEmpty()) ringMed = d.medId;
                firstRing = true; changed = true;
            } else if (now - rr.optLong("lr") >= rep * MIN - 5000) {  // تكرار كل كام دقيقة
                Store.put(rr, "lr", now); Store.put(rr, "rc", rr.optInt("rc") + 1);
                if (ringMed.isEmpty()) ringMed = d.medId;
                repeatRing = true; changed = true;
            }
            // The next ring is one interval after the last, but never past the grace end, where
            // the missed branch takes over.
            long nxt = rr.optLong("lr") + rep * MIN;
            next = Math.min(next, Math.min(nxt, graceEnd));
        }

        // ── تنبيهات المواعيد القادمة ──
        JSONArray appts = Store.appts(c);
        for (int i = 0; i < appts.length(); i++) {
            JSONObject a = appts.optJSONObject(i);
            if (a.optBoolean("done") || a.optBoolean("n")) continue;
            long when = a.optLong("when");
            // "remind" is minutes before the appointment, 60 by default; the "n" flag limits each
            // appointment to one notice.
            int before = a.optInt("remind", 60);
            long cue = when - before * MIN;
            // Appointments more than two hours in the past are ignored and never notified.
            if (now >= when + 120 * MIN) continue;               // فات من زمان
            if (now >= cue) {
                Store.put(a, "n", true);
                apptNote(c, a);
                changed = true;
            } else next = Math.min(next, cue);
        }

        // ── تقرير نهاية اليوم ──
        if (Store.dailyRep(c)) {
            // Today at REPORT_HOUR:00:00.000 local time.
            Calendar reportAt = Calendar.getInstance();
            reportAt.setTimeInMillis(now);
            reportAt.set(Calendar.HOUR_OF_DAY, REPORT_HOUR);
            reportAt.set(Calendar.MINUTE, 0); reportAt.set(Calendar.SECOND, 0); reportAt.set(Calendar.MILLISECOND, 0);
            String today = U.dayKey(now);
            if (now >= reportAt.getTimeInMillis()) {
                // "lastrep" holds the day key of the last report, so the report fires once per day
                // however often the engine runs after 22:00.
                if (!today.equals(Store.sp(c).getString("lastrep", ""))) {
                    Store.sp(c).edit().putString("lastrep", today).apply();
                    dailyNote(c);
                }
                // Once today's report time has passed, the wake-up candidate moves to the same
                // hour tomorrow.
                reportAt.add(Calendar.DATE, 1);
            }
            next = Math.min(next, reportAt.getTimeInMillis());
        }

        // One save covers every flag set above.
        if (changed) Store.save(c);

        // 1 = أول رنة، 2 = تكرار
        if (firstRing || repeatRing) {
            // A first ring in this pass outranks repeats from other doses.
            int kind = firstRing ? 1 : 2;
            try {
                RingService.start(c, kind, ringMed);
            } catch (Throwable t) { t.printStackTrace(); }
        }

        // The ongoing notifications are refreshed after the flags change, and the alarm is armed
        // last with the collected wake-up time.
        pendingNote(c);
        nextNote(c);
        arm(c, next);
    }

    /**
     * Long.MAX_VALUE means nothing is pending, so the tick alarm is cancelled; otherwise it is set
     * with weaker AlarmManager calls in turn until one succeeds.
     */
    static void arm(Context c, long when) {
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pi = tickPI(c);
        if (when == Long.MAX_VALUE) {
            am.cancel(pi);
        } else {
            // Never earlier than half a second from now, so a wake-up time already past still
            // gives a near-immediate tick.
            long t = Math.max(when, System.currentTimeMillis() + 500);
            // The system shows this as the alarm clock's target; tapping it opens MainActivity.
            PendingIntent open = PendingIntent.getActivity(c, 3,
                    new Intent(c, MainActivity.class),
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            boolean done = false;
            try {
                // setAlarmClock is tried first; if it throws, the exact idle-allowed alarm, then
                // the inexact idle-allowed one, then plain set are tried.
                am.setAlarmClock(new AlarmManager.AlarmClockInfo(t, open), pi);
                done = true;
            } catch (Throwable ignored) { }
            if (!done) {
                try { am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, t, pi); done = true; }
                catch (Throwable ignored) { }
            }
            if (!done) {
                try { am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, t, pi); }
                catch (Throwable ignored) {
                    try { am.set(AlarmManager.RTC_WAKEUP, t, pi); } catch (Throwable ignored2) { }
                }
            }
        }
        // شبكة أمان دورية كل 15 دقيقة
        am.setInexactRepeating(AlarmManager.RTC_WAKEUP,
                System.currentTimeMillis() + 15 * MIN, 15 * MIN, backupPI(c));
    }

    /**
     * Request code 1 with action TICK gives a matching PendingIntent on every call, so each arm()
     * replaces the earlier tick alarm instead of adding one.
     */
    static PendingIntent tickPI(Context c) {
        return PendingIntent.getBroadcast(c, 1,
                new Intent(c, AlarmReceiver.class).setAction("com.nortavel.dawaa.TICK"),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }
    /**
     * Request code 2 and action BACKUP keep the periodic alarm apart from the tick alarm.
     */
    static PendingIntent backupPI(Context c) {
        return PendingIntent.getBroadcast(c, 2,
                new Intent(c, AlarmReceiver.class).setAction("com.nortavel.dawaa.BACKUP"),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    // ═══════════════════════════════════════════════════════════════
    // القنوات والإشعارات
    // ═══════════════════════════════════════════════════════════════

    static final String CH_RING = "ring", CH_MISSED = "missed", CH_PENDING = "pending",
            CH_PRE = "pre", CH_NEXT = "next", CH_INFO = "info";

    /**
     * Channels exist only from API 26; creating one whose id already exists keeps the user's
     * settings for it, so running this on every tick leaves them as they are.
     */
    static void ensureChannels(Context c) {
        if (Build.VERSION.SDK_INT < 26) return;
        NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel ring = new NotificationChannel(CH_RING, "منبه الدواء", NotificationManager.IMPORTANCE_HIGH);
        // The ring channel has no sound or vibration of its own.
        ring.setSound(null, null); ring.enableVibration(false);
        ring.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        nm.createNotificationChannel(ring);

        nm.createNotificationChannel(new NotificationChannel(CH_MISSED, "دواء فات", NotificationManager.IMPORTANCE_HIGH));

        // قناة صامتة لتذكير الجرعات اللي لسه ما اتاخدتش
        NotificationChannel urg = new NotificationChannel(CH_PENDING, "دواء لسه ماتاخدش",
                NotificationManager.IMPORTANCE_DEFAULT);
        urg.setSound(null, null);
        nm.createNotificationChannel(urg);

        nm.createNotificationChannel(new NotificationChannel(CH_PRE, "تنبيه قبل الميعاد والمواعيد", NotificationManager.IMPORTANCE_HIGH));

        // قناة دائمة منخفضة الأولوية وبدون صوت
        NotificationChannel nxt = new NotificationChannel(CH_NEXT, "الجرعة الجاية (دائم)", NotificationManager.IMPORTANCE_LOW);
        nxt.setSound(null, null);
        nm.createNotificationChannel(nxt);

        nm.createNotificationChannel(new NotificationChannel(CH_INFO, "تقارير وتنبيهات العلبة", NotificationManager.IMPORTANCE_DEFAULT));
    }

    /**
     * The channel argument is used only from API 26, where the builder requires it.
     */
    static Notification.Builder nb(Context c, String ch) {
        return Build.VERSION.SDK_INT >= 26 ? new Notification.Builder(c, ch) : new Notification.Builder(c);
    }

    /**
     * The request code keeps each tap intent distinct; codes 5 to 10 are used by the notifications
     * below.
     */
    static PendingIntent openPI(Context c, Class<?> cls, int code) {
        return PendingIntent.getActivity(c, code, new Intent(c, cls),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * SINGLE_TOP reuses an AlarmActivity already on top instead of stacking another.
     */
    static PendingIntent openAlarmPI(Context c) {
        return PendingIntent.getActivity(c, 4, new Intent(c, AlarmActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    static NotificationManager nm(Context c) {
        return (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Patient-name suffix, added only when more than one patient is live.
     */
    static String who(Context c, Dose d) {
        return Store.livePatients(c).size() > 1 ? " (" + d.pname + ")" : "";
    }

    static void missedNote(Context c, Dose d) {
        Notification.Builder nb = nb(c, CH_MISSED)
                .setSmallIcon(android.R.drawable.ic_dialog_alert)
                .setContentTitle("فاتك دواء: " + d.name + who(c, d))
                .setContentText(U.ar("كان ميعاده " + U.clock(d.due) + ". لو خدته افتح السجل وعدّل."))
                .setContentIntent(openPI(c, LogActivity.class, 5))
                .setAutoCancel(true).setDefaults(Notification.DEFAULT_ALL);
        // The id hashes a type prefix plus the dose key, so each dose has its own missed and pre
        // notices, and posting again replaces rather than duplicates them.
        nm(c).notify(("m" + d.key).hashCode(), nb.build());
    }

    static void preNote(Context c, Dose d) {
        Notification.Builder nb = nb(c, CH_PRE)
                .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
                .setContentTitle("بعد " + U.ar(String.valueOf(Store.preMin(c)))
                        + " دقايق: " + d.name + who(c, d))
                .setContentText(U.ar((d.dose.isEmpty() ? "" : d.dose + " | ")
                        + "الميعاد " + U.clock(d.due)))
                .setContentIntent(openPI(c, MainActivity.class, 6))
                .setAutoCancel(true).setDefaults(Notification.DEFAULT_ALL);
        nm(c).notify(("p" + d.key).hashCode(), nb.build());
    }

    static final String[] APPT_TYPES = {"كشف", "إعادة", "متابعة"};

    static void apptNote(Context c, JSONObject a) {
        // The type is clamped into the array, so 5 maps to the last entry and -1 to the first.
        String type = APPT_TYPES[Math.max(0, Math.min(APPT_TYPES.length - 1, a.optInt("type", 0)))];
        String pp = Store.livePatients(c).size() > 1
                ? " | " + Store.patientName(c, a.optString("pid")) : "";
        Notification.Builder nb = nb(c, CH_PRE)
                .setSmallIcon(android.R.drawable.ic_menu_my_calendar)
                .setContentTitle("موعد " + type + ": " + a.optString("doctor"))
                .setContentText(U.ar(U.dayLabel(a.optLong("when")) + " "
                        + U.clock(a.optLong("when")) + pp))
                .setContentIntent(openPI(c, ApptsActivity.class, 7))
                .setAutoCancel(true).setDefaults(Notification.DEFAULT_ALL);
        nm(c).notify(("a" + a.optString("id")).hashCode(), nb.build());
    }

    static void lowNote(Context c, JSONObject m, int left) {
        // Channels are ensured here because adjustPills can reach this from an action before tick0
        // has run.
        ensureChannels(c);
        Notification.Builder nb = nb(c, CH_INFO)
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle((left == 0 ? "الدواء خلص: " : "الدواء قرب يخلص: ") + m.optString("name"))
                .setContentText(U.ar(left == 0
                        ? "مفيش حبوب باقية. اشتري علبة جديدة وحدّث العدد."
                        : "باقي " + U.ar(String.valueOf(left)) + " حبة بس."))
                .setContentIntent(openPI(c, MedsActivity.class, 8))
                .setAutoCancel(true).setDefaults(Notification.DEFAULT_ALL);
        nm(c).notify(("l" + m.optString("id")).hashCode(), nb.build());
    }

    /**
     * Counts today's doses from midnight to now that are no longer upcoming and posts the taken
     * share under the fixed id 77; nothing is posted when no dose is counted.
     */
    static void dailyNote(Context c) {
        long now = System.currentTimeMillis();
        int total = 0, taken = 0;
        for (Dose d : doses(c, U.startOfDay(now), now)) {
            if (d.status == UPCOMING) continue;
            if (d.status == ACTIVE && d.due > now) continue;
            total++;
            if (d.status == TAKEN) taken++;
        }
        if (total == 0) return;
        Notification.Builder nb = nb(c, CH_INFO)
                .setSmallIcon(android.R.drawable.ic_menu_agenda)
                .setContentTitle("تقرير النهاردة جاهز")
                .setContentText(U.ar("خدت " + U.ar(String.valueOf(taken)) + " من "
                        + U.ar(String.valueOf(total)) + " جرعة. اضغط للتفاصيل."))
                .setContentIntent(openPI(c, ReportsActivity.class, 9))
                .setAutoCancel(true);
        nm(c).notify(77, nb.build());
    }

    /**
     * Ongoing summary under id 2 listing every ringing dose, snoozed ones included; it is
     * cancelled once none remain.
     */
    static void pendingNote(Context c) {
        NotificationManager nm = nm(c);
        List<Dose> list = active(c, true);
        if (list.isEmpty()) {
            nm.cancel(2);
            return;
        }
        StringBuilder names = new StringBuilder();
        for (Dose d : list) {
            if (names.length() > 0) names.append("، ");
            names.append(d.name);
        }
        nm.notify(2, nb(c, CH_PENDING)
                .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
                .setContentTitle("لسه عندك دواء ماتاخدش")
                .setContentText(names.toString())
                .setContentIntent(openAlarmPI(c))
                .setOngoing(true).build());
    }

    /**
     * Ongoing notification id 3 showing the next upcoming dose within eight days, posted only
     * while Store.persist is true and cancelled otherwise. Doses arrive sorted, so the first
     * UPCOMING one is the earliest.
     */
    static void nextNote(Context c) {
        NotificationManager nm = nm(c);
        if (!Store.persist(c)) {
            nm.cancel(3);
            return;
        }
        long now = System.currentTimeMillis();
        Dose next = null;
        for (Dose d : doses(c, now, now + 8 * DAY)) {
            if (d.status == UPCOMING) { next = d; break; }
        }
        Notification.Builder nb = nb(c, CH_NEXT)
                .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
                .setOngoing(true)
                .setContentIntent(openPI(c, MainActivity.class, 10))
                .setShowWhen(false);
        if (next == null) {
            nb.setContentTitle("دوائي")
                    .setContentText(U.ar("مفيش جرعات جاية"));
        } else {
            nb.setContentTitle("الجرعة الجاية: " + next.name + who(c, next))
                    .setContentText(U.ar(U.dayLabel(next.due) + " " + U.clock(next.due)));
        }
        nm.notify(3, nb.build());
    }
}

/*
 * Builds a medication log screen that is rebuilt from scratch on every resume and after every
 * edit. build first computes adherence for the last seven days through adherence, which counts
 * doses from Sched. It then lists the doses of the selected day, narrowed by a medicine filter and
 * matchesFilter. The fields day, filterMed and filterName carry the view state between rebuilds.
 * Tapping a dose opens editDose, which records the change through Sched and then calls build again
 * to refresh the screen.
 */
package com.nortavel.dawaa;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class LogActivity extends Base {
    /**
     * Start of the day whose doses are listed; the navigation chips move it one day at a time.
     */
    long day = U.startOfDay(System.currentTimeMillis());
    /**
     * An empty filterMed means no medicine filter; filterName is only used for the chip label.
     */
    String filterMed = "", filterName = "";

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        page("السجل", 4);
    }

    @Override protected void onResume() { super.onResume(); build(); }

    /**
     * Returns {taken, total} for doses in [s, e] where e is capped at now, so future doses never
     * lower the rate. An empty pid counts every patient. Status 2 counts as taken; status 3 counts
     * only toward total; any other status is left out.
     */
    static int[] adherence(Activity a, long s, long e, String pid) {
        int taken = 0, total = 0;
        for (Sched.Dose d : Sched.doses(a, s, Math.min(e, System.currentTimeMillis()))) {
            if (!pid.isEmpty() && !pid.equals(d.pid)) continue;
            if (d.status == Sched.TAKEN) { taken++; total++; }
            else if (d.status == Sched.MISSED) total++;
        }
        return new int[]{taken, total};
    }

    void build() {
        // Clears earlier views so each rebuild does not stack a second copy of the page.
        body.removeAllViews();
        adSlot("log_banner");
        long now = System.currentTimeMillis();
        String pid = Store.pf(this);

        // شريط الالتزام العام
        LinearLayout rate = U.card(this);
        int[] wk = adherence(this, U.startOfDay(now) - 6 * Sched.DAY, now, pid);
        // Avoids dividing by zero when there are no counted doses; for example, 5 of 7 gives
        // round(71.43) = 71.
        int pct = wk[1] == 0 ? 0 : Math.round(wk[0] * 100f / wk[1]);
        LinearLayout row = U.row(this);
        row.addView(U.tv(this, "الالتزام آخر ٧ أيام", 21, U.DARK, true),
                new LinearLayout.LayoutParams(0, -2, 1));
        row.addView(U.tv(this, wk[1] == 0 ? "-" : U.ar(pct + "٪"), 30,
                pct >= 80 ? U.GREEN : pct >= 50 ? U.ORANGE : U.RED, true));
        rate.addView(row);
        rate.addView(U.bar(this, wk[1] == 0 ? 0 : pct / 100f,
                pct >= 80 ? U.GREEN : pct >= 50 ? U.ORANGE : U.RED),
                U.lp(this, -1, U.dp(this, 10), 0, 4));
        rate.addView(U.tv(this, wk[1] == 0 ? "لسه مفيش جرعات متسجلة."
                : "اتاخد " + U.ar(String.valueOf(wk[0])) + " من " + U.ar(String.valueOf(wk[1])) + " جرعة", 18, U.SUB, false));

        // التزام كل يوم من آخر ٧ أيام
        LinearLayout week = U.row(this);
        // Counts down from 6 to 0 so the oldest day is drawn first and today is drawn last.
        for (int i = 6; i >= 0; i--) {
            long ds = U.startOfDay(now) - i * Sched.DAY;
            int[] di = adherence(this, ds, ds + Sched.DAY - 1, pid);
            LinearLayout dc = U.col(this); dc.setGravity(Gravity.CENTER_HORIZONTAL);
            // -1 marks a day with no counted doses, and that day is drawn in gray with a dash.
            int p = di[1] == 0 ? -1 : Math.round(di[0] * 100f / di[1]);
            TextView t = U.tv(this, p < 0 ? "-" : U.ar(String.valueOf(p)), 16, -1, true);
            t.setGravity(Gravity.CENTER);
            t.setBackground(U.round(this, p < 0 ? U.GRAY : p >= 80 ? U.GREEN : p >= 50 ? U.ORANGE : U.RED, 20));
            dc.addView(t, new LinearLayout.LayoutParams(U.dp(this, 32), U.dp(this, 32)));
            Calendar c = Calendar.getInstance(); c.setTimeInMillis(ds);
            // DAY_OF_WEEK runs from 1 (Sunday) to 7, so subtracting 1 gives an index into DAYS.
            TextView dn = U.tv(this, U.DAYS[c.get(Calendar.DAY_OF_WEEK) - 1].replace("ال", ""), 13, U.SUB, false);
            dn.setGravity(Gravity.CENTER);
            dc.addView(dn);
            week.addView(dc, U.lp(this, 0, -2, 1, 1));
        }
        rate.addView(week, U.lp(this, -1, -2, 0, 4));
        body.addView(rate, U.lp(this, -1, -2, 0, 4));

        // تنقل الأيام
        LinearLayout nav = U.row(this);
        // Stepping back 12 hours (or forward 36 below) lands inside the neighbouring day, so
        // snapping to its start works even for 23- or 25-hour days.
        nav.addView(U.chip(this, "‹", false, x -> { day = U.startOfDay(day - 12 * 3600000L); build(); }));
        TextView dl = U.tv(this, U.dayLabel(day), 19, U.HEAD, true);
        dl.setGravity(Gravity.CENTER);
        nav.addView(dl, new LinearLayout.LayoutParams(0, -2, 1));
        nav.addView(U.chip(this, "›", false, x -> { day = U.startOfDay(day + 36 * 3600000L); build(); }));
        body.addView(nav, U.lp(this, -1, -2, 0, 3));

        String key = U.dayKey(day);

        // ملاحظة اليوم
        String note = Store.notes(this).optString(key);
        LinearLayout nc = U.card(this);
        nc.addView(U.tv(this, "ملاحظة اليوم", 17, U.HEAD, true));
        nc.addView(U.tv(this, note.isEmpty() ? "اضغط واكتب ملاحظتك" : note, 18,
                note.isEmpty() ? U.SUB : U.DARK, false));
        // Re-reads the note when the card is tapped rather than reusing note, so the dialog shows
        // the latest saved text; it saves and then rebuilds.
        nc.setOnClickListener(v -> U.ask(this, "ملاحظة اليوم", "اكتب ملاحظتك", Store.notes(this).optString(key), true, t -> {
            Store.put(Store.notes(this), key, t); Store.save(this); build();
        }));
        U.pressFx(nc);
        body.addView(nc, U.lp(this, -1, -2, 0, 4));

        // فلاتر
        LinearLayout f = U.row(this);
        f.addView(U.chip(this, filterMed.isEmpty() ? "كل الأدوية ▾" : "دواء: " + filterName + " ▾", false,
                v -> pickFilter()), U.lp(this, -2, -2, 0, 2));
        f.addView(U.chip(this, "تقارير", false, v -> startActivity(new Intent(this, ReportsActivity.class))),
                U.lp(this, -2, -2, 0, 2));
        body.addView(f, U.lp(this, -1, -2, 0, 1));

        // جرعات اليوم
        int count = 0;
        for (Sched.Dose d : Sched.doses(this, day, day + Sched.DAY - 1)) {
            // The medicine filter and the patient check both have to pass before a dose is shown
            // and counted.
            if (!filterMed.isEmpty() && !d.medId.equals(filterMed)) continue;
            if (!matchesFilter(d.pid)) continue;
            count++;
            LinearLayout c = U.card(this);
            c.addView(U.tv(this, d.name + (d.dose.isEmpty() ? "" : "  -  " + d.dose), 22, U.DARK, true));
            c.addView(U.tv(this, (showPatient() ? d.pname + "  |  " : "")
                    + (d.caseId.isEmpty() ? "" : d.kase + "  |  ") + "الميعاد " + U.clock(d.due), 18, U.SUB, false));
            String st; int col;
            switch (d.status) {
                case Sched.TAKEN: st = "اتاخد الساعة " + U.clock(d.takenAt()); col = U.GREEN; break;
                case Sched.MISSED: st = "فات ولم يُؤخذ"; col = U.RED; break;
                case Sched.ACTIVE: st = "دلوقتي، لسه ماتاخدش"; col = U.ORANGE; break;
                default: st = "قادم"; col = U.SUB;
            }
            c.addView(U.tv(this, st, 21, col, true));
            c.setOnClickListener(v -> editDose(this, d, this::build));
            U.pressFx(c);
            body.addView(c, U.lp(this, -1, -2, 0, 4));
        }
        // count only includes doses that passed the filters, so this message also appears when
        // filters hide every dose.
        if (count == 0) body.addView(U.tv(this, "مفيش جرعات في اليوم ده", 21, U.SUB, false),
                U.lp(this, -1, -2, 0, 10));
        body.addView(U.tv(this, "اضغط على أي جرعة لتعديلها لو خدتها وماسجلتش.",
                17, U.SUB, false), U.lp(this, -1, -2, 0, 8));
    }

    void pickFilter() {
        // ids and names are kept parallel, so the index the chooser returns picks both values;
        // index 0 (empty id) clears the filter.
        List<String> ids = new ArrayList<>(), names = new ArrayList<>();
        ids.add(""); names.add("كل الأدوية");
        JSONArray a = Store.meds(this);
        for (int i = 0; i < a.length(); i++) {
            JSONObject m = a.optJSONObject(i);
            // Offers only medicines whose patient passes matchesFilter.
            if (!matchesFilter(m.optString("patientId"))) continue;
            ids.add(m.optString("id")); names.add(m.optString("name"));
        }
        U.choose(this, "اختر الدواء", names.toArray(new String[0]), i -> {
            filterMed = ids.get(i); filterName = names.get(i); build();
        });
    }

    /**
     * Static so other screens can reuse it; onDone runs after each of the three choices records
     * its change.
     */
    static void editDose(Activity a, Sched.Dose d, Runnable onDone) {
        String[] opts = new String[]{"خدته دلوقتي", "خدته في ساعة معينة...", "ماخدتوش (فات)"};
        U.choose(a, d.name + " - " + U.clock(d.due), opts, i -> {
            if (i == 0) { Sched.markTaken(a, d, System.currentTimeMillis()); onDone.run(); }
            else if (i == 1) {
                Calendar c = Calendar.getInstance(); c.setTimeInMillis(d.due);
                // The picker opens at the dose's scheduled time, given in minutes since midnight.
                U.pickTime(a, c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE), mins -> {
                    Calendar t = Calendar.getInstance(); t.setTimeInMillis(d.due);
                    t.set(Calendar.HOUR_OF_DAY, mins / 60); t.set(Calendar.MINUTE, mins % 60);
                    t.set(Calendar.SECOND, 0); long ta = t.getTimeInMillis();
                    // Times more than 12 hours before due are moved to the next day; for example,
                    // due 23:30 and picked 00:15 becomes 00:15 the next day.
                    if (ta < d.due - 12 * 3600000L) ta += Sched.DAY;
                    Sched.markTaken(a, d, ta); onDone.run();
                });
            } else { Sched.markNotTaken(a, d); onDone.run(); }
        });
    }
}

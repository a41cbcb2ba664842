/*
 * Lists appointments for the patient chosen in the shared filter, upcoming ones soonest first and
 * past ones newest first. The list is rebuilt on every resume, so changes saved on the edit screen
 * show on return, and each row is drawn by card with its reminder text from remindText.
 */
package com.nortavel.dawaa;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ApptsActivity extends Base {
    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        page("المواعيد", 3);
    }

    @Override protected void onResume() { super.onResume(); build(); }

    void build() {
        body.removeAllViews();
        adSlot("appts_banner");
        body.addView(U.btn(this, "+ إضافة موعد دكتور", U.GREEN,
                v -> startActivity(new Intent(this, ApptEditActivity.class)
                        .putExtra("pid", Store.pf(this)))), U.lp(this, -1, -2, 0, 5));
        JSONArray all = Store.appts(this);
        long now = System.currentTimeMillis();
        List<JSONObject> up = new ArrayList<>(), done = new ArrayList<>();
        for (int i = 0; i < all.length(); i++) {
            JSONObject a = all.optJSONObject(i);
            if (!matchesFilter(a.optString("pid"))) continue;
            // An appointment counts as past when it is marked done or its time is more than
            // 3600000 ms (one hour) ago, so one set for 10:00 still shows as upcoming at 10:30 but
            // as past at 11:01.
            if (a.optBoolean("done") || a.optLong("when") < now - 3600000L) done.add(a);
            else up.add(a);
        }
        Collections.sort(up, (x, y) -> Long.compare(x.optLong("when"), y.optLong("when")));
        Collections.sort(done, (x, y) -> Long.compare(y.optLong("when"), x.optLong("when")));
        body.addView(U.title(this, "القادمة"));
        if (up.isEmpty()) body.addView(U.tv(this, "مفيش مواعيد جاية.", 20, U.SUB, false),
                U.lp(this, -1, -2, 0, 4));
        for (JSONObject a : up) body.addView(card(this, a,
                () -> startActivity(new Intent(this, ApptEditActivity.class).putExtra("id", a.optString("id")))),
                U.lp(this, -1, -2, 0, 4));
        if (!done.isEmpty()) {
            body.addView(U.title(this, "السابقة"));
            for (JSONObject a : done) body.addView(card(this, a,
                    () -> startActivity(new Intent(this, ApptEditActivity.class).putExtra("id", a.optString("id")))),
                    U.lp(this, -1, -2, 0, 4));
        }
    }

    /**
     * Picks the widest unit that fits: 1440 minutes or more reads as a day, 120 to 1439 as whole
     * hours by integer division (150 gives 2), exactly 60 as one hour, and anything else in
     * minutes, so 90 stays 90 minutes.
     */
    static String remindText(int min) {
        if (min >= 1440) return "قبلها بيوم";
        if (min >= 120) return "قبلها بـ " + U.ar(String.valueOf(min / 60)) + " ساعات";
        if (min == 60) return "قبلها بساعة";
        return "قبلها بـ " + U.ar(String.valueOf(min)) + " دقيقة";
    }

    static LinearLayout card(Activity a, JSONObject ap, Runnable edit) {
        LinearLayout c = U.card(a);
        LinearLayout top = U.row(a);
        top.addView(U.tv(a, ap.optString("doctor"), 25, U.DARK, true),
                new LinearLayout.LayoutParams(0, -2, 1));
        // Clamps the stored type into 0 to 2 so the APPT_TYPES lookup and the colour choice stay
        // in range; 5 becomes 2 and -1 becomes 0.
        int ty = Math.max(0, Math.min(2, ap.optInt("type")));
        top.addView(U.pill(a, Sched.APPT_TYPES[ty],
                ty == 0 ? U.BLUE : (ty == 1 ? U.ORANGE : U.GREEN)));
        c.addView(top);
        long when = ap.optLong("when");
        c.addView(U.tv(a, U.dayLabel(when) + "  |  " + U.clock(when), 21, U.HEAD, true));
        boolean done = ap.optBoolean("done");
        // The patient name prefix appears only when there is more than one live patient. Done rows
        // end there; others add a countdown for future times and the reminder text, which is 60
        // minutes if unset.
        String sub = (Store.livePatients(a).size() > 1 ? Store.patientName(a, ap.optString("pid")) + "  |  " : "")
                + (done ? "تم" : ((when > System.currentTimeMillis() ? U.until(when) + "  |  " : "")
                + remindText(ap.optInt("remind", 60))));
        c.addView(U.tv(a, sub, 18, U.SUB, false));
        if (!ap.optString("note").isEmpty())
            c.addView(U.tv(a, ap.optString("note"), 18, U.SUB, false));
        c.setOnClickListener(v -> edit.run());
        U.pressFx(c);
        if (done) c.setAlpha(0.7f);
        return c;
    }
}

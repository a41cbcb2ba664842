/*
 * Lists the active medicines, meaning those whose "ended" value is 0, as cards grouped by patient
 * and then by each patient's cases. Medicines with an empty caseId come last under a general
 * heading. build clears body and redraws everything from Store on every resume and after every
 * pause or resume action. medCard builds one card from the medicine's JSON fields, and tapping the
 * card goes through open to MedEditActivity. The patient id from Store.pf, when not empty, limits
 * the list to that patient and is also passed to the new-medicine screen.
 */
package com.nortavel.dawaa;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

/** الأدوية: كل دواء في كارت باسمه وجرعته ومواعيده وأيامه وعدد حباته. انضغط عليه تفتح شاشة تعديله.
 *  في المريض أكتر من مرض: الدواء ممكن يكون عام أو لمرض معين. */
public class MedsActivity extends Base {
    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        page("الأدوية", 2);
    }

    /**
     * Rebuilding on every resume picks up whatever was saved in MedEditActivity while this screen
     * was hidden.
     */
    @Override protected void onResume() { super.onResume(); build(); }

    void build() {
        // build runs many times on the same activity, so without this clear every rebuild would
        // append a second copy of the list.
        body.removeAllViews();
        adSlot("meds_banner");
        String onlyPid = Store.pf(this);
        JSONArray meds = Store.meds(this);
        // The header count uses matchesFilter on each medicine's patientId, not the patient loop
        // below, so it is computed apart from which cards actually get drawn.
        int total = 0; for (int i = 0; i < meds.length(); i++) { JSONObject m = meds.optJSONObject(i); if (m.optLong("ended") == 0 && matchesFilter(m.optString("patientId"))) total++; }

        LinearLayout head = U.row(this);
        // A zero total shows the no-medicines text; otherwise the count goes through U.ar before
        // the label is appended.
        head.addView(U.tv(this, total == 0 ? "مفيش أدوية" : U.ar(String.valueOf(total)) + " دواء شغال", 19, U.MUTED, false),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        head.addView(U.chip(this, "＋ دواء جديد", true,
                v -> startActivity(new Intent(this, MedEditActivity.class).putExtra("pid", onlyPid))));
        body.addView(head, U.lp(this, -1, -2, 0, 2));

        int shown = 0;
        for (JSONObject pt : Store.livePatients(this)) {
            String pid = pt.optString("id");
            // An empty onlyPid lets every live patient through; a non-empty one skips all others.
            if (!onlyPid.isEmpty() && !onlyPid.equals(pid)) continue;
            // أدوية المريض الحية
            java.util.List<JSONObject> ptMeds = new java.util.ArrayList<>();
            for (int i = 0; i < meds.length(); i++) { JSONObject m = meds.optJSONObject(i); if (m.optLong("ended") == 0 && m.optString("patientId").equals(pid)) ptMeds.add(m); }
            // A patient with no active medicines gets no heading and no group headings.
            if (ptMeds.isEmpty()) continue;
            // The patient name heading appears only when showPatient() is true and the list is not
            // already limited to one patient.
            if (showPatient() && onlyPid.isEmpty()) body.addView(U.head(this, pt.optString("name")));
            // نجمع الأدوية بحسب المرض: الأمراض ثم الأدوية العامة
            java.util.List<String> groups = new java.util.ArrayList<>();
            JSONArray cases = Store.cases(this);
            for (int i = 0; i < cases.length(); i++) if (cases.optJSONObject(i).optString("patientId").equals(pid)) groups.add(cases.optJSONObject(i).optString("id"));
            // The empty string is the group for medicines without a case, and adding it last puts
            // general medicines after every case group. A medicine whose caseId matches none of
            // this patient's cases and is not empty falls in no group and gets no card.
            groups.add("");
            for (String cid : groups) {
                boolean headDone = false;
                for (JSONObject m : ptMeds) {
                    if (!m.optString("caseId").equals(cid)) continue;
                    // Headings are added lazily before a group's first medicine, so a case with no
                    // medicines shows nothing. The general heading appears only if the patient has
                    // at least one case (groups.size() > 1); otherwise the case-less medicines are
                    // listed with no heading.
                    if (!headDone) { if (!cid.isEmpty()) body.addView(U.head(this, Store.caseName(this, cid)));
                        else if (groups.size() > 1) body.addView(U.head(this, "أدوية عامة")); headDone = true; }
                    body.addView(medCard(m), U.lp(this, -1, -2, 0, 3));
                    shown++;
                }
            }
        }

        // shown counts drawn cards, not total, so the empty-state card depends only on what the
        // loop above actually drew.
        if (shown == 0) {
            LinearLayout empty = U.card(this);
            empty.setGravity(Gravity.CENTER_HORIZONTAL);
            ImageView bigIco = new ImageView(this);
            bigIco.setImageResource(R.drawable.ic_pill);
            bigIco.setColorFilter(U.MUTED);
            int is = U.dp(this, 54);
            empty.addView(bigIco, new LinearLayout.LayoutParams(is, is));
            TextView et = U.tv(this, "لسه مفيش أدوية", 22, U.TEXT, true);
            et.setGravity(Gravity.CENTER); empty.addView(et);
            TextView ed = U.tv(this, "اضغط الزر الأخضر وابدأ: اسم الدواء، الجرعة، وكام مرة في اليوم. مش محتاج تكتب كتير.", 17, U.MUTED, false);
            ed.setGravity(Gravity.CENTER); ed.setPadding(0, U.dp(this, 4), 0, U.dp(this, 10)); empty.addView(ed);
            empty.addView(U.btn(this, "＋ إضافة أول دواء", U.GREEN,
                    v -> startActivity(new Intent(this, MedEditActivity.class).putExtra("pid", onlyPid))),
                    U.lp(this, -1, -2, 0, 2));
            body.addView(empty, U.lp(this, -1, -2, 0, 8));
        }
    }

    LinearLayout medCard(JSONObject m) {
        // Read once per card, this flag drives the paused pill, the chip's label and action, and
        // the dimmed alpha at the end.
        boolean paused = Sched.isPaused(m);
        LinearLayout box = U.card(this);

        // رأس الدواء: الصورة (لو فيه واحدة) أو أيقونة الحبة، بحواف مدورة.
        LinearLayout small = U.row(this);
        final int imgSize = U.dp(this, 60);
        FrameLayout iconWrap = new FrameLayout(this);
        final ImageView iconV = new ImageView(this);
        iconV.setScaleType(ImageView.ScaleType.CENTER_CROP);
        iconV.setClipToOutline(true);
        iconV.setBackground(U.round(this, U.FIELD, 16));
        // Clipping to this outline, which setClipToOutline enables, crops a photo to the same 16dp
        // rounded corners as the background.
        iconV.setOutlineProvider(new android.view.ViewOutlineProvider() {
            @Override public void getOutline(View v, android.graphics.Outline o) {
                o.setRoundRect(0, 0, v.getWidth(), v.getHeight(), U.dp(MedsActivity.this, 16));
            }
        });
        // When no bitmap comes back, a 26dp pill icon is laid centered over the empty 60dp rounded
        // square.
        Bitmap pic = U.photo(m.optString("photo"), 120);
        if (pic != null) iconV.setImageBitmap(pic);
        iconWrap.addView(iconV, new FrameLayout.LayoutParams(imgSize, imgSize));
        if (pic == null) {
            ImageView ph = new ImageView(this); ph.setImageResource(R.drawable.ic_pill); ph.setColorFilter(U.MUTED);
            int ps = U.dp(this, 26);
            iconWrap.addView(ph, new FrameLayout.LayoutParams(ps, ps, Gravity.CENTER));
        }
        small.addView(iconWrap, U.lp(this, imgSize, imgSize, 0, 3));
        LinearLayout info = U.col(this);
        info.addView(U.tv(this, m.optString("name"), 24, U.TEXT, true));
        if (!m.optString("dose").isEmpty()) info.addView(U.tv(this, m.optString("dose"), 17, U.MUTED, false));
        small.addView(info, U.lp(this, 0, -2, 1, 6));
        if (paused) small.addView(U.pill(this, "متوقف", U.GRAY));
        box.addView(small);

        // المواعيد كشارات (يلف للسطر الجديد)، والأيام، والكمية، والشريط
        Flow wl = new Flow(this);
        JSONArray times = m.optJSONArray("times");
        // A medicine without a "times" array gets an empty Flow; each entry is an int formatted by
        // U.time.
        for (int i = 0; times != null && i < times.length(); i++) {
            TextView t = U.tv(this, U.time(times.optInt(i)), 16, U.ACCENT, true);
            t.setPadding(U.dp(this, 10), U.dp(this, 5), U.dp(this, 10), U.dp(this, 5));
            t.setBackground(U.round(this, U.CARD2, 12));
            ViewGroup.MarginLayoutParams p = new ViewGroup.MarginLayoutParams(-2, -2);
            p.setMargins(U.dp(this, 2), U.dp(this, 2), U.dp(this, 2), U.dp(this, 2));
            wl.addView(t, p);
        }
        box.addView(wl, U.lp(this, -1, -2, 0, 1));
        // A missing "days" defaults to 127, all seven low bits set, which daysText renders as
        // every day.
        StringBuilder sub = new StringBuilder(daysText(m.optInt("days", 127)));
        long until = m.optLong("until", 0);
        // One millisecond is taken off until before formatting, so an until value sitting exactly
        // at the start of a day shows the date before it.
        if (until > 0) sub.append("  ·  لحد ").append(U.dateOnly(until - 1));
        box.addView(U.tv(this, sub.toString(), 16, U.MUTED, false), U.lp(this, -1, -2, 0, 1));
        // -1 marks a medicine whose pills are not counted, and then neither the count nor the bar
        // is shown.
        int pills = m.optInt("pills", -1);
        if (pills >= 0) {
            // Low means at or under the alert level, default 5, so 5 pills with no "alert" field
            // already shows in the warning color, bold.
            boolean low = pills <= m.optInt("alert", 5);
            box.addView(U.tv(this, "باقي " + U.ar(String.valueOf(pills)) + " حبة" + (low ? "  · قرب يخلص" : ""), 17,
                    low ? U.WARN : U.MUTED, low), U.lp(this, -1, -2, 0, 2));
            // full is at least pills, so the fraction never exceeds 1: pills 12 with full 30 gives
            // 0.4, and a missing full gives 1.0. full is 0 only when pills is 0, where a bar of 0
            // is used instead of dividing.
            int full = Math.max(pills, m.optInt("full", pills));
            box.addView(U.bar(this, full == 0 ? 0 : pills / (float) full, low ? U.WARN : U.OK),
                    U.lp(this, -1, U.dp(this, 7), 0, 1));
        }
        // إجراءات سريعة: إيقاف مؤقت + تعديل
        LinearLayout act = U.row(this);
        // Resuming happens at once while pausing asks for confirmation first; both rebuild so the
        // pill, chip and alpha update.
        act.addView(U.chip(this, paused ? "استئناف الدواء" : "إيقاف مؤقت", false, v -> {
            if (paused) { Sched.setPaused(this, m, false); build(); }
            else U.confirm(this, "إيقاف \"" + m.optString("name") + "\" مؤقتًا؟ مش هيرن لحد ما تستأنفه، وماهيتمسحش.",
                    "إيقاف", () -> { Sched.setPaused(this, m, true); build(); });
        }), new LinearLayout.LayoutParams(-2, -2));
        // A zero-width weighted spacer pushes the edit chip to the far end of the row.
        act.addView(new View(this), new LinearLayout.LayoutParams(0, 1, 1));
        act.addView(U.chip(this, "تعديل ›", false, v -> open(m.optString("id"))));
        box.addView(act, U.lp(this, -1, -2, 0, 2));
        box.setOnClickListener(v -> open(m.optString("id")));
        U.pressFx(box);
        if (paused) box.setAlpha(0.72f);
        return box;
    }

    void open(String id) { startActivity(new Intent(this, MedEditActivity.class).putExtra("id", id)); }

    /**
     * Bit d of bits selects U.DAYS[d], listed starting with bit 6 and then bits 0 to 5. For
     * example, 65 (bits 6 and 0) gives U.DAYS[6] then U.DAYS[0]; exactly 127 returns every day,
     * and 0 returns an empty string.
     */
    static String daysText(int bits) {
        if (bits == 127) return "كل يوم";
        StringBuilder sb = new StringBuilder();
        int[] order = {6, 0, 1, 2, 3, 4, 5};
        for (int d : order) if ((bits >> d & 1) != 0) { if (sb.length() > 0) sb.append("، "); sb.append(U.DAYS[d]); }
        return sb.toString();
    }
}

/*
 * Shows each live patient as a card with an active-medicine count, an optional note, and a section
 * that expands to list the patient's cases with their medicines, then the general medicines.
 * Expansion is tracked by patient id in the static set open, so it survives the constant rebuilds.
 * Each change, whether a toggle, an add or edit through the twoFields dialogs, or a delete, ends
 * in build, which clears body and redraws from Store. Medicine rows open MedEditActivity by
 * medicine id, and each case's add chip passes both pid and cid.
 */
package com.nortavel.dawaa;

import android.content.Intent;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

/** المريض فوق، جواه أمراضه (cases)، وكل مرض فيه أدويته. */
public class PatientsActivity extends Base {
    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        page("المرضى", 1);
    }

    /**
     * Rebuilding on resume shows medicines added or edited in MedEditActivity.
     */
    @Override protected void onResume() { super.onResume(); build(); }

    void build() {
        body.removeAllViews();
        adSlot("patients_banner");
        body.addView(U.btn(this, "+ إضافة مريض", U.GREEN, v -> editPatient(null)),
                U.lp(this, -1, -2, 0, 5));

        for (JSONObject p : Store.livePatients(this)) body.addView(patientCard(p), U.lp(this, -1, -2, 0, 5));
        body.addView(U.tv(this, "كل مريض له أمراضه، وكل مرض فيه أدويته وملاحظاته.", 17, U.SUB, false),
                U.lp(this, -1, -2, 0, 8));
    }

    /**
     * Counts a patient's medicines with "ended" at 0 whatever their case, paused ones included.
     */
    int countMeds(String pid) {
        JSONArray m = Store.meds(this); int c = 0;
        for (int i = 0; i < m.length(); i++) { JSONObject x = m.optJSONObject(i);
            if (x.optLong("ended") == 0 && x.optString("patientId").equals(pid)) c++; }
        return c;
    }

    /**
     * Being static, the set is shared by every instance of this activity and is not cleared on
     * destroy.
     */
    static final java.util.Set<String> open = new java.util.HashSet<>();   // المرضى المفتوحة

    LinearLayout patientCard(JSONObject p) {
        String pid = p.optString("id");
        LinearLayout c = U.card(this);
        LinearLayout name = U.row(this);
        name.addView(U.tv(this, p.optString("name"), 28, U.HEAD, true),
                new LinearLayout.LayoutParams(0, -2, 1));
        name.addView(U.pill(this, U.ar(String.valueOf(countMeds(pid))) + " دواء", U.GRAY));
        c.addView(name);
        if (!p.optString("note").isEmpty()) c.addView(U.tv(this, p.optString("note"), 18, U.SUB, false));

        JSONArray cases = Store.cases(this);
        int caseCount = 0;
        // The case count is worked out even for a collapsed card, because the closed chip shows
        // it.
        for (int i = 0; i < cases.length(); i++) if (cases.optJSONObject(i).optString("patientId").equals(pid)) caseCount++;
        boolean isOpen = open.contains(pid);
        // isOpen is fixed when the card is built; the click flips membership and rebuilds, so each
        // new chip captures the new state.
        c.addView(U.chip(this, isOpen ? "▴ إخفاء التفاصيل" : "▾ تفاصيل: " + U.ar(String.valueOf(caseCount)) + " أمراض",
                false, v -> { if (isOpen) open.remove(pid); else open.add(pid); build(); }),
                U.lp(this, -2, -2, 0, 3));

        if (isOpen) {
            for (int i = 0; i < cases.length(); i++) {
                JSONObject cs = cases.optJSONObject(i);
                if (!cs.optString("patientId").equals(pid)) continue;
                c.addView(caseBox(cs, pid), U.lp(this, -1, -2, 0, 4));
            }
        }
        // الأدوية العامة اللي مش تبع مرض معين
        java.util.List<JSONObject> shared = medsOf(pid, "");
        // General medicines are collected for every card but shown only when it is open and at
        // least one exists.
        if (isOpen && !shared.isEmpty()) {
            LinearLayout sb = box();
            sb.addView(U.tv(this, "أدوية عامة", 21, U.HEAD, true));
            for (JSONObject m : shared) sb.addView(medLine(m));
            c.addView(sb, U.lp(this, -1, -2, 0, 4));
        }

        LinearLayout act = U.row(this);
        act.addView(U.btn(this, "+ مرض", U.BLUE, v -> editCase(null, pid)), U.lp(this, 0, -2, 1, 3));
        act.addView(U.btn(this, "تعديل", U.GRAY, v -> editPatient(p)), U.lp(this, 0, -2, 1, 3));
        act.addView(U.btn(this, "حذف", U.RED, v -> {
            // Deleting is refused while one live patient or fewer remains, so the list never
            // becomes empty through this button.
            if (Store.livePatients(this).size() <= 1) { toast("لازم يفضل مريض واحد على الأقل"); return; }
            U.confirm(this, "حذف \"" + p.optString("name") + "\" وأدويته ومواعيده؟ السجل القديم بيفضل في التقارير.",
                    "احذف", () -> { Store.removePatient(this, pid); Sched.tick(this); build(); });
        }), U.lp(this, 0, -2, 1, 3));
        c.addView(act);
        return c;
    }

    LinearLayout box() {
        LinearLayout b = U.col(this);
        b.setBackground(U.round(this, U.FIELD, 14));
        b.setPadding(U.dp(this, 12), U.dp(this, 10), U.dp(this, 12), U.dp(this, 10));
        return b;
    }

    /**
     * Matches pid and cid exactly; with cid "" it selects medicines whose caseId is empty or
     * missing, since optString returns "" for an absent key.
     */
    java.util.List<JSONObject> medsOf(String pid, String cid) {
        java.util.List<JSONObject> r = new java.util.ArrayList<>();
        JSONArray m = Store.meds(this);
        for (int j = 0; j < m.length(); j++) { JSONObject x = m.optJSONObject(j);
            if (x.optLong("ended") == 0 && x.optString("patientId").equals(pid) && x.optString("caseId").equals(cid)) r.add(x); }
        return r;
    }

    LinearLayout caseBox(JSONObject cs, String pid) {
        String cid = cs.optString("id");
        LinearLayout b = box();
        LinearLayout h = U.row(this);
        h.addView(U.tv(this, cs.optString("name"), 22, U.HEAD, true),
                new LinearLayout.LayoutParams(0, -2, 1));
        h.addView(U.chip(this, "تعديل", false, v -> editCase(cs, pid)));
        // Confirming removes the case through Store.removeCase and redraws; the case's id is taken
        // from the case when the box is built.
        h.addView(U.chip(this, "حذف", false, v -> U.confirm(this,
                "حذف المرض \"" + cs.optString("name") + "\"؟ أدويته هتفضل وتتنقل لـ أدوية عامة.", "احذف",
                () -> { Store.removeCase(this, cid); build(); })),
                U.lp(this, -2, -2, 0, 3));
        b.addView(h);
        if (!cs.optString("note").isEmpty()) b.addView(U.tv(this, cs.optString("note"), 18, U.SUB, false));

        java.util.List<JSONObject> ms = medsOf(pid, cid);
        // A case with no active medicines gets a placeholder line, but its add chip still appears
        // below.
        if (ms.isEmpty()) b.addView(U.tv(this, "مفيش أدوية لسه", 18, U.SUB, false));
        for (JSONObject m : ms) b.addView(medLine(m));
        b.addView(U.chip(this, "+ دواء للمرض ده", false,
                v -> startActivity(new Intent(this, MedEditActivity.class).putExtra("pid", pid).putExtra("cid", cid))),
                U.lp(this, -2, -2, 0, 4));
        return b;
    }

    TextView medLine(JSONObject m) {
        // A name "X" with dose "10" reads "X  -  10", and a paused medicine gets a suffix as well;
        // an empty dose adds nothing.
        TextView t = U.tv(this, m.optString("name")
                + (m.optString("dose").isEmpty() ? "" : "  -  " + m.optString("dose"))
                + (Sched.isPaused(m) ? "  (متوقف)" : ""), 20, U.DARK, false);
        t.setPadding(0, U.dp(this, 7), 0, U.dp(this, 7));
        t.setOnClickListener(v -> startActivity(new Intent(this, MedEditActivity.class).putExtra("id", m.optString("id"))));
        return t;
    }

    /**
     * A null patient means create; the dialog starts with empty fields and a new-patient title.
     */
    void editPatient(JSONObject p) {
        twoFields(p == null ? "مريض جديد" : "تعديل المريض", "اسم المريض",
                p == null ? "" : p.optString("name"), "ملاحظات (اختياري)",
                p == null ? "" : p.optString("note"), (a, s) -> {
            JSONObject pt = p;
            // An empty name ends the callback with nothing saved and no redraw.
            if (a.isEmpty()) return;
            // A new patient gets a fresh id and is appended to Store.patients before its fields
            // are set, then everything is saved at once.
            if (pt == null) { pt = new JSONObject(); Store.put(pt, "id", Store.newId()); Store.patients(this).put(pt); }
            Store.put(pt, "name", a); Store.put(pt, "note", s);
            Store.save(this); build();
        });
    }

    void editCase(JSONObject cs, String pid) {
        twoFields(cs == null ? "مرض جديد" : "تعديل المرض", "اسم المرض (مثلاً: السكر)",
                cs == null ? "" : cs.optString("name"), "ملاحظات المرض",
                cs == null ? "" : cs.optString("note"), (a, s) -> {
            JSONObject c = cs;
            if (a.isEmpty()) return;
            // A new case also stores the owning patient's id, which the cards use to match cases
            // to patients.
            if (c == null) { c = new JSONObject(); Store.put(c, "id", Store.newId());
                Store.put(c, "patientId", pid); Store.cases(this).put(c); }
            Store.put(c, "name", a); Store.put(c, "note", s);
            Store.save(this); build();
        });
    }
}

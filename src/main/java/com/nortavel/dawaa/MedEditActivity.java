/*
 * Edits one medicine record through a form that is thrown away and rebuilt on every change. The
 * state lives in plain fields. onCreate fills them from saved instance state, from the stored
 * record named by the "id" extra, or from defaults plus intent extras, and build() turns them into
 * cards. Each chip or button handler first calls grab() to copy typed text back into the fields,
 * then changes a field and calls build() again, so the fields are what survives each rebuild.
 * save() writes the fields into the record, persists it through Store, reschedules with Sched.tick
 * and closes; photo and ringtone pickers report back through onActivityResult.
 */
package com.nortavel.dawaa;

import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** إضافة وتعديل الدواء. */
public class MedEditActivity extends Base {

    /**
     * Stored record being edited. It is the same object Store holds, so save(), delete and pause
     * change it in place.
     */
    JSONObject med;            /* null لو دواء جديد */
    /**
     * Id from the intent. Null means a new medicine, which also sets the page title, the save
     * label and whether the delete button appears.
     */
    String id;

    String name = "", dose = "", photo = "", caseId = "", pid = "", note = "", tone1 = "", tone2 = "";
    /**
     * mask holds one bit per day index 0–6, so 127 (all seven bits set) means every day. pills of
     * -1 means the pill counter is off. per is pills per dose, and alert is the remaining count
     * that triggers the low-stock warning.
     */
    int mask = 127, pills = -1, per = 1, alert = 5;
    /**
     * End of the course as epoch millis, exclusive; 0 means no end.
     */
    long until = 0;
    boolean adv = false;       /* إظهار الخيارات الإضافية */
    boolean coach = false;     /* وضع المعلّمة */
    /**
     * Set once the user picks a preset or taps a time. Only coachStep reads it, to move the tour
     * past the times step.
     */
    boolean timesTouched = false;
    /**
     * Dose times as minutes after midnight, e.g. 540 is 09:00.
     */
    ArrayList<Integer> times = new ArrayList<>();

    EditText etName, etDose, etNote;

    static final String[] DOSE_CHIPS = {"نصف قرص", "قرص", "قرصين", "ملعقة صغيرة", "٥ مل", "١٠ مل"};

    /* أوقات افتراضية بالدقائق من نص الليل لكل عدد مرات في اليوم */
    static final int[][] PRESETS = {{540}, {540, 1260}, {480, 840, 1200}, {480, 720, 960, 1200}};

    /**
     * Request codes for the photo pickers. The ringtone pickers use 11 and 12, so these must stay
     * distinct from those.
     */
    static final int REQ_CAM = 1, REQ_GAL = 2;

    @Override
    protected void onCreate(Bundle s) {
        super.onCreate(s);
        id = getIntent().getStringExtra("id");
        // The tour runs only when the caller asks for it and the "coach_done" preference is not
        // yet set.
        coach = getIntent().getBooleanExtra("coach", false) && !Store.sp(this).getBoolean("coach_done", false);
        // Restored state takes priority over the stored record, so unsaved edits survive
        // recreation. med itself is not restored here; it is reloaded further down.
        if (s != null) {
            id = s.getString("id");
            name = s.getString("name", "");
            dose = s.getString("dose", "");
            photo = s.getString("photo", "");
            pid = s.getString("pid", "");
            note = s.getString("note", "");
            caseId = s.getString("caseId", "");
            tone1 = s.getString("tone1", "");
            tone2 = s.getString("tone2", "");
            mask = s.getInt("mask", 127);
            pills = s.getInt("pills", -1);
            per = s.getInt("per", 1);
            alert = s.getInt("alert", 5);
            until = s.getLong("until", 0);
            adv = s.getBoolean("adv", false);
            // getIntegerArrayList returns null when the key is missing, hence the fallback to an
            // empty list.
            times = s.getIntegerArrayList("times");
            if (times == null) times = new ArrayList<>();
        } else if (id != null) {
            med = Store.med(this, id);
            if (med != null) {
                name = med.optString("name"); dose = med.optString("dose");
                photo = med.optString("photo"); caseId = med.optString("caseId");
                // Records without a patient get "p0".
                pid = med.optString("patientId", "p0");
                pills = med.optInt("pills", -1); per = med.optInt("per", 1);
                alert = med.optInt("alert", 5); note = med.optString("note");
                tone1 = med.optString("tone1"); tone2 = med.optString("tone2");
                mask = med.optInt("days", 127); until = med.optLong("until", 0);
                JSONArray t = med.optJSONArray("times");
                for (int i = 0; t != null && i < t.length(); i++) times.add(t.optInt(i));
                // The extra options start expanded when the record already uses any of them, so
                // existing settings are visible.
                adv = pills >= 0 || !photo.isEmpty() || !note.isEmpty() || !tone1.isEmpty() || !tone2.isEmpty() || mask != 127;
            }
        } else {
            times.add(540);  /* ٩ الصبح افتراضي */
            // A new medicine can be preset to a patient and case through the "pid" and "cid"
            // extras; if those extras are missing, both stay empty.
            pid = getIntent().getStringExtra("pid") == null ? "" : getIntent().getStringExtra("pid");
            caseId = getIntent().getStringExtra("cid") == null ? caseId : getIntent().getStringExtra("cid");
        }
        // With no patient chosen, this falls back to Store.pf, then to the first patient.
        if (pid.isEmpty()) pid = Store.pf(this).isEmpty() ? Store.firstPatientId(this) : Store.pf(this);
        // After a restore from saved state, med is still null, so the stored record is looked up
        // again for delete, pause and save.
        if (id != null && med == null) med = Store.med(this, id);

        page(id == null ? "دواء جديد" : "تعديل الدواء", -1);
        build();
    }

    @Override
    protected void onSaveInstanceState(Bundle s) {
        super.onSaveInstanceState(s);
        // Pulls in typed text first, because the fields only hold it after grab().
        grab();
        s.putString("id", id);
        s.putString("name", name); s.putString("dose", dose); s.putString("photo", photo);
        s.putString("pid", pid); s.putString("note", note); s.putString("caseId", caseId);
        s.putString("tone1", tone1); s.putString("tone2", tone2);
        s.putInt("mask", mask); s.putInt("pills", pills); s.putInt("per", per);
        s.putInt("alert", alert); s.putLong("until", until); s.putBoolean("adv", adv);
        s.putIntegerArrayList("times", times);
    }

    /* ---------- لحفظ ما كتبه المستخدم قبل إعادة بناء الواجهة ---------- */
    void grab() {
        // Each EditText is null until its card has been built once; etNote exists only after the
        // extra options have been expanded.
        if (etName != null) name = etName.getText().toString().trim();
        if (etDose != null) dose = etDose.getText().toString().trim();
        if (etNote != null) note = etNote.getText().toString().trim();
    }

    void build() {
        // Captures text before removeAllViews discards the old fields; the new EditTexts are then
        // prefilled from these values.
        grab();
        body.removeAllViews();
        if (coach) body.addView(coachCard(), U.lp(this, -1, -2, 0, 3));
        // During the tour, the card for the current coachStep is highlighted; at step 5 the save
        // button is marked instead.
        View vNm = nameCard(); if (coachStep() == 2) Coach.mark(vNm); body.addView(vNm, U.lp(this, -1, -2, 0, 3));
        View vDo = doseCard(); if (coachStep() == 3) Coach.mark(vDo); body.addView(vDo, U.lp(this, -1, -2, 0, 3));
        View vTi = timesCard(); if (coachStep() == 4) Coach.mark(vTi); body.addView(vTi, U.lp(this, -1, -2, 0, 3));
        body.addView(durationCard(), U.lp(this, -1, -2, 0, 3));
        if (showPatient()) body.addView(patientCard(), U.lp(this, -1, -2, 0, 3));
        body.addView(caseCard(), U.lp(this, -1, -2, 0, 3));
        body.addView(advCard(), U.lp(this, -1, -2, 0, 3));

        // Delete is offered only for a stored medicine. Confirming does not remove the record: it
        // stamps "ended" with the current time, saves, reschedules and closes, so past history
        // stays.
        if (id != null) {
            Button del = U.btn(this, "حذف الدواء", U.RED, view -> D.confirm(this,
                    "حذف \"" + name + "\"؟ السجل القديم هيفضل موجود.",
                    "احذف", U.RED, () -> { grab(); Store.put(med, "ended", System.currentTimeMillis()); Store.save(this); Sched.tick(this); finish(); }));
            body.addView(del, U.lp(this, -1, -2, 0, 8));
        }

        // New and existing records share one save path; only the label differs.
        Button save = U.btn(this, id == null ? "حفظ الدواء" : "حفظ التعديل", U.GREEN, view -> save());
        if (coachStep() == 5) Coach.mark(save);
        stick(save);
    }

    /* بطاقة الاسم + اقتراحات من الأدوية السابقة */
    View nameCard() {
        LinearLayout b = U.card(this);
        b.addView(U.tv(this, "اسم الدواء", 20, U.ACCENT, true));
        etName = U.field(this, "مثلاً: أوجمنتين", name);
        etName.setTextSize(22);
        etName.setInputType(android.text.InputType.TYPE_CLASS_TEXT);
        b.addView(etName, U.lp(this, -1, -2, 0, 3));

        // Tapping a suggestion replaces the name and rebuilds; the chip matching the current name
        // is shown selected.
        List<String> recent = recentNames();
        if (!recent.isEmpty()) {
            TextView hint = U.tv(this, "أدوية استخدمتها قبل كده:", 16, U.MUTED, false);
            hint.setPadding(0, U.dp(this, 8), 0, U.dp(this, 4));
            b.addView(hint);
            Flow f = new Flow(this);
            for (String n : recent) {
                TextView ch = U.chip(this, n, n.equals(name), view -> { grab(); name = n; etName.setText(n); build(); });
                ViewGroup.MarginLayoutParams lp = new ViewGroup.MarginLayoutParams(-2, -2);
                int dp = U.dp(this, 3); lp.setMargins(dp, dp, dp, dp);
                f.addView(ch, lp);
            }
            b.addView(f, -1, -2);
        }
        return b;
    }

    /* بطاقة الجرعة — اختيار سريع */
    View doseCard() {
        LinearLayout b = U.card(this);
        b.addView(U.tv(this, "الجرعة", 20, U.ACCENT, true));
        Flow f = new Flow(this);
        for (String d : DOSE_CHIPS) {
            // Picking a chip overwrites dose and puts it in the free-text field below, so either
            // input ends up in dose through grab().
            TextView ch = U.chip(this, d, d.equals(dose), view -> { grab(); dose = d; etDose.setText(d); build(); });
            ViewGroup.MarginLayoutParams lp = new ViewGroup.MarginLayoutParams(-2, -2);
            int dp = U.dp(this, 3); lp.setMargins(dp, dp, dp, dp);
            f.addView(ch, lp);
        }
        b.addView(f, U.lp(this, -1, -2, 0, 2));
        etDose = U.field(this, "أو اكتب الجرعة بنفسك (اختياري)", dose);
        etDose.setInputType(android.text.InputType.TYPE_CLASS_TEXT);
        b.addView(etDose, U.lp(this, -1, -2, 0, 3));
        return b;
    }

    /* بطاقة المواعيد */
    View timesCard() {
        LinearLayout b = U.card(this);
        b.addView(U.tv(this, "كام مرة في اليوم؟", 20, U.ACCENT, true));

        Flow presets = new Flow(this);
        // Chips 1–4 replace all times with the matching PRESETS row. A chip shows selected when
        // the current number of times equals its number, whether or not the times match the
        // preset.
        for (int i = 1; i <= 4; i++) {
            final int k = i;
            boolean current = (times.size() == i);
            TextView ch = U.chip(this, U.ar(String.valueOf(i)), current, view -> {
                grab(); applyPreset(k); timesTouched = true; build();
            });
            ViewGroup.MarginLayoutParams lp = new ViewGroup.MarginLayoutParams(-2, -2);
            int dp = U.dp(this, 3); lp.setMargins(dp, dp, dp, dp);
            presets.addView(ch, lp);
        }
        b.addView(presets, U.lp(this, -1, -2, 0, 2));

        /* الأوقات الحالية — كل وقت قابل للضغط للتغيير */
        Collections.sort(times);
        Flow tf = new Flow(this);
        for (int i = 0; i < times.size(); i++) {
            final int idx = i;
            LinearLayout chunk = U.row(this);
            chunk.addView(U.timePill(this, U.time(times.get(i)), true, view -> {
                grab(); timesTouched = true; pickTime(idx);
            }), U.lp(this, -2, -2, 0, 0));
            // The remove mark appears only when there are two or more times, so the list cannot be
            // emptied from here.
            if (times.size() > 1) {
                TextView x = U.tv(this, "✕", 17, U.MUTED, true);
                x.setPadding(U.dp(this, 8), U.dp(this, 10), U.dp(this, 2), U.dp(this, 10));
                // remove(int) removes by position, because idx is a primitive int.
                x.setOnClickListener(view -> { grab(); times.remove(idx); build(); });
                U.pressFx(x); chunk.addView(x, U.lp(this, -2, -2, 0, 0));
            }
            ViewGroup.MarginLayoutParams lp = new ViewGroup.MarginLayoutParams(-2, -2);
            int dp = U.dp(this, 3); lp.setMargins(dp, dp, dp, dp);
            tf.addView(chunk, lp);
        }
        // Adding stops at eight times.
        if (times.size() < 8) {
            TextView add = U.chip(this, "＋ وقت", false, view -> { grab(); pickTime(-1); });
            ViewGroup.MarginLayoutParams lp = new ViewGroup.MarginLayoutParams(-2, -2);
            int dp = U.dp(this, 3); lp.setMargins(dp, dp, dp, dp);
            tf.addView(add, lp);
        }
        b.addView(tf, U.lp(this, -1, -2, 0, 2));
        b.addView(U.tv(this, "اضغط على أي وقت تغيّره.", 16, U.MUTED, false), U.lp(this, -1, -2, 0, 0));
        return b;
    }

    /** الخطوة النشطة في جولة المعلّمة (0 لو مفيش جولة) */
    int coachStep() {
        // The order of these checks fixes the tour order: name, dose, times, then save. E.g. with
        // a name typed but no dose, the step is 3.
        if (!coach) return 0;
        if (name.isEmpty()) return 2;
        if (dose.isEmpty()) return 3;
        if (!timesTouched) return 4;
        return 5;
    }

    View coachCard() {
        String title, body;
        // The text follows the same step number as the highlighted card; anything past step 4 gets
        // the save prompt.
        switch (coachStep()) {
            case 2: title = "اكتب اسم الدوا"; body = "في الخانة المعلّمة فوق — مثلاً «أوجمنتين ١ جم».";
                break;
            case 3: title = "اختار الجرعة"; body = "قرص، نص قرص، أو ملعقة. دوس على اللي الدكتور قاله.";
                break;
            case 4: title = "كام مرة في اليوم؟"; body = "مبدئيًا مرة واحدة الساعة ٩ الصبح — دوس على ٢ أو ٣ لو الدكتور قال غير كده.";
                break;
            default: title = "دوس «حفظ الدواء»";
                body = "الزرار الأخضر تحت. أول ما تحفظ هرجع أأكدلك إن الدوا اتسجل والتنبيه اشتغل.";
        }
        return Coach.card(this, coachStep(), title, body, true);
    }

    void applyPreset(int n) {
        // Clamps n into 1..4 before indexing. So n=3 picks {480, 840, 1200}, i.e. 08:00, 14:00 and
        // 20:00, and any out-of-range n falls to the nearest row.
        int[] p = PRESETS[Math.max(0, Math.min(3, n - 1))];
        times.clear();
        for (int t : p) times.add(t);
    }

    void pickTime(int idx) {
        // An idx below zero means adding a new time, with the picker starting at 720 (12:00).
        int cur = idx >= 0 ? times.get(idx) : 720;
        U.pickTime(this, cur, t -> {
            grab();
            // Editing replaces the entry in place; adding skips a time already in the list. The
            // next build re-sorts the list.
            if (idx >= 0) times.set(idx, t);
            else if (!times.contains(t)) times.add(t);
            build();
        });
    }

    void pickPatient() {
        List<JSONObject> ps = Store.livePatients(this);
        String[] names = new String[ps.size()];
        for (int i = 0; i < names.length; i++) names[i] = ps.get(i).optString("name");
        U.choose(this, "اختر المريض", names, which -> {
            String chosen = ps.get(which).optString("id");
            // Changing patient clears the case, because caseCard only offers cases belonging to
            // the current patient.
            if (!chosen.equals(pid)) { pid = chosen; caseId = ""; }
            build();
        });
    }

    /** أسماء أدوية استخدمت قبل كده (ما عدا الدواء اللي بتعدّله) */
    List<String> recentNames() {
        List<String> out = new ArrayList<>();
        JSONArray all = Store.meds(this);
        // Walks the stored list from last to first and stops at six names. It skips empty names,
        // the name already in the field, repeats, and the record being edited.
        for (int i = all.length() - 1; i >= 0 && out.size() < 6; i--) {
            JSONObject m = all.optJSONObject(i);
            String nm = m.optString("name");
            if (nm.isEmpty() || nm.equals(name) || out.contains(nm)) continue;
            if (id != null && m.optString("id").equals(id)) continue;
            out.add(nm);
        }
        return out;
    }

    View patientCard() {
        LinearLayout b = U.card(this);
        b.addView(U.tv(this, "المريض", 20, U.ACCENT, true));
        b.addView(U.softBtn(this, Store.patientName(this, pid) + "  ▾", v -> { grab(); pickPatient(); }),
                U.lp(this, -1, -2, 0, 2));
        return b;
    }

    /* بطاقة المرض (اختياري) */
    View caseCard() {
        LinearLayout b = U.card(this);
        b.addView(U.tv(this, "المرض (اختياري)", 20, U.ACCENT, true));
        Flow f = new Flow(this);
        // "بدون" clears caseId; only cases whose patientId matches pid are listed after it.
        TextView none = U.chip(this, "بدون", caseId.isEmpty(), v -> { grab(); caseId = ""; build(); });
        ViewGroup.MarginLayoutParams nlp = new ViewGroup.MarginLayoutParams(-2, -2);
        int dp = U.dp(this, 3); nlp.setMargins(dp, dp, dp, dp);
        f.addView(none, nlp);
        JSONArray cs = Store.cases(this);
        for (int i = 0; i < cs.length(); i++) {
            JSONObject c = cs.optJSONObject(i);
            if (!c.optString("patientId").equals(pid)) continue;
            final String cid = c.optString("id");
            TextView ch = U.chip(this, c.optString("name"), cid.equals(caseId), v -> { grab(); caseId = cid; build(); });
            ViewGroup.MarginLayoutParams lp = new ViewGroup.MarginLayoutParams(-2, -2);
            lp.setMargins(dp, dp, dp, dp);
            f.addView(ch, lp);
        }
        TextView add = U.chip(this, "＋ جديد", false, v -> { grab(); newCase(); });
        ViewGroup.MarginLayoutParams alp = new ViewGroup.MarginLayoutParams(-2, -2);
        alp.setMargins(dp, dp, dp, dp);
        f.addView(add, alp);
        b.addView(f, U.lp(this, -1, -2, 0, 2));
        return b;
    }

    void newCase() {
        EditText e = U.field(this, "اسم المرض", "");
        e.setInputType(android.text.InputType.TYPE_CLASS_TEXT);
        D.sheet(this, "مرض جديد", e, "حفظ", U.GREEN, () -> {
            String n = e.getText().toString().trim();
            // An empty name creates nothing and leaves the current case selected.
            if (n.isEmpty()) return;
            JSONObject c = new JSONObject();
            // The new id is stored in the case and selected as caseId in one step. The case is
            // saved to Store at once, whether or not the medicine is saved later.
            Store.put(c, "id", caseId = Store.newId());
            Store.put(c, "name", n); Store.put(c, "patientId", pid);
            Store.cases(this).put(c); Store.save(this); build();
        }, "إلغاء");
    }

    /* بطاقة المدة */
    View durationCard() {
        LinearLayout b = U.card(this);
        b.addView(U.tv(this, "المدة", 20, U.ACCENT, true));
        Flow f = new Flow(this);
        // Options in days; 0 is the ongoing choice.
        int[] opts = {0, 5, 10, 14, 30};
        String[] labs = {"مستمر", "٥ أيام", "١٠ أيام", "١٤ يوم", "شهر"};
        for (int i = 0; i < opts.length; i++) {
            final int n = opts[i];
            // A chip is selected by counting whole days from the start of today to until. E.g.
            // picking 5 today sets until to today's midnight plus 5 × 86400000; the next day the
            // count is 4, so no chip shows selected.
            boolean on = n == 0 ? until == 0
                    : until > 0 && Math.abs((until - U.startOfDay(System.currentTimeMillis())) / Sched.DAY) == n;
            TextView ch = U.chip(this, labs[i], on, v -> {
                grab();
                // End dates are counted from the start of today, so until always falls on a
                // midnight boundary.
                until = n == 0 ? 0 : U.startOfDay(System.currentTimeMillis()) + n * Sched.DAY;
                build();
            });
            ViewGroup.MarginLayoutParams lp = new ViewGroup.MarginLayoutParams(-2, -2);
            int dp = U.dp(this, 3); lp.setMargins(dp, dp, dp, dp);
            f.addView(ch, lp);
        }
        b.addView(f, U.lp(this, -1, -2, 0, 2));
        // until is exclusive, so the last day shown is one millisecond earlier. With 5 days
        // picked, that is the fourth day after today.
        b.addView(U.tv(this, until == 0 ? "الدواء شغال لحد ما توقفه." : "آخر يوم: " + U.dateOnly(until - 1), 16, U.MUTED, false),
                U.lp(this, -1, -2, 0, 0));
        return b;
    }

    /* ============ الخيارات الإضافية ============ */
    View advCard() {
        LinearLayout b = U.card(this);
        LinearLayout head = U.row(this);
        TextView h = U.tv(this, "خيارات إضافية", 20, U.ACCENT, true);
        head.addView(h, new LinearLayout.LayoutParams(0, -2, 1.0F));
        TextView caret = U.tv(this, adv ? "▲" : "▼", 18, U.MUTED, true);
        head.addView(caret);
        head.setOnClickListener(v -> { grab(); adv = !adv; build(); });
        U.pressFx(head);
        b.addView(head);

        // The collapsed view shows only a summary and returns early, so none of the advanced
        // fields, including etNote, are built.
        if (!adv) {
            TextView sub = U.tv(this, "صورة الدواء، عدّاد الحبوب، رنات مخصصة، ملاحظات، أيام محددة.", 16, U.MUTED, false);
            sub.setPadding(0, U.dp(this, 4), 0, 0);
            b.addView(sub);
            return b;
        }

        b.addView(U.gap(this, 8));

        /* الصورة */
        LinearLayout ph = U.row(this);
        ImageView thumb = new ImageView(this);
        thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
        thumb.setBackground(U.round(this, U.FIELD, 14));
        // The thumbnail comes from U.photo on the stored path; when that returns null, the frame
        // stays empty.
        Bitmap bmp = U.photo(photo, 300);
        if (bmp != null) thumb.setImageBitmap(bmp);
        ph.addView(thumb, U.lp(this, U.dp(this, 64), U.dp(this, 64), 0, 2));
        LinearLayout pv = U.col(this);
        pv.addView(U.softBtn(this, photo.isEmpty() ? "صورة الدواء" : "تغيير الصورة", v -> { grab(); pickPhoto(); }), U.lp(this, -1, -2, 0, 1));
        if (!photo.isEmpty())
            pv.addView(U.softBtn(this, "شيل الصورة", v -> { grab(); photo = ""; build(); }), U.lp(this, -1, -2, 0, 1));
        ph.addView(pv, new LinearLayout.LayoutParams(0, -2, 1.0F));
        b.addView(ph);

        b.addView(U.gap(this, 6));
        /* عدّاد الحبوب */
        b.addView(U.tv(this, "عدّاد الحبوب", 18, U.TEXT, true));
        LinearLayout cR = U.row(this);
        // Turning the counter off stores -1. Turning it on starts at 20 only when it was off, so
        // an existing count is kept.
        cR.addView(U.chip(this, "مقفول", pills < 0, v -> { grab(); pills = -1; build(); }));
        cR.addView(U.chip(this, "مفتوح", pills >= 0, v -> { grab(); if (pills < 0) pills = 20; build(); }), U.lp(this, -2, -2, 0, 3));
        b.addView(cR, U.lp(this, -1, -2, 0, 1));
        if (pills >= 0) {
            // Both steppers stop at zero on the way down and have no upper bound.
            b.addView(stepper("العلبة فيها", String.valueOf(pills),
                    v -> { grab(); pills = Math.max(0, pills - 1); build(); },
                    v -> { grab(); pills++; build(); }));
            LinearLayout pR = U.row(this);
            pR.addView(U.tv(this, "حبوب كل جرعة", 17, U.MUTED, false), new LinearLayout.LayoutParams(0, -2, 1.0F));
            pR.addView(U.chip(this, "١", per == 1, v -> { grab(); per = 1; build(); }));
            pR.addView(U.chip(this, "٢", per == 2, v -> { grab(); per = 2; build(); }), U.lp(this, -2, -2, 0, 3));
            b.addView(pR, U.lp(this, -1, -2, 0, 2));
            b.addView(stepper("نبّهني لما يتبقى", String.valueOf(alert),
                    v -> { grab(); alert = Math.max(0, alert - 1); build(); },
                    v -> { grab(); alert++; build(); }));
        }

        b.addView(U.gap(this, 6));
        b.addView(U.tv(this, "أيام محددة", 18, U.TEXT, true));
        Flow f = new Flow(this);
        // Day chips are shown in this index order; each one toggles bit d of mask.
        int[] order = {6, 0, 1, 2, 3, 4, 5};
        for (final int d : order) {
            boolean on = (mask >> d & 1) != 0;
            // XOR flips the day. If that clears the last remaining day, the bit is set back, so
            // this toggle never leaves mask at zero. E.g. mask 4 (only day 2), tap day 2: 4 ^ 4 =
            // 0, which is reset to 4.
            TextView ch = U.chip(this, U.DAYS[d], on, v -> { grab(); mask ^= (1 << d); if (mask == 0) mask = (1 << d); build(); });
            ViewGroup.MarginLayoutParams lp = new ViewGroup.MarginLayoutParams(-2, -2);
            int dp = U.dp(this, 3); lp.setMargins(dp, dp, dp, dp);
            f.addView(ch, lp);
        }
        TextView all = U.chip(this, "كل يوم", mask == 127, v -> { grab(); mask = 127; build(); });
        ViewGroup.MarginLayoutParams alp = new ViewGroup.MarginLayoutParams(-2, -2);
        int ad = U.dp(this, 3); alp.setMargins(ad, ad, ad, ad);
        f.addView(all, alp);
        b.addView(f, U.lp(this, -1, -2, 0, 1));

        b.addView(U.gap(this, 6));
        b.addView(U.tv(this, "رنة مخصصة للدواء ده", 18, U.TEXT, true));
        b.addView(toneRow(1, tone1), U.lp(this, -1, -2, 0, 1));
        b.addView(toneRow(2, tone2), U.lp(this, -1, -2, 0, 1));

        b.addView(U.gap(this, 6));
        b.addView(U.tv(this, "ملاحظات", 18, U.TEXT, true));
        etNote = U.field(this, "مثلاً: بعد الأكل بنص ساعة", note);
        etNote.setMinLines(2);
        b.addView(etNote, U.lp(this, -1, -2, 0, 1));

        // Pause exists only for a stored record and takes effect at once through Sched.setPaused,
        // without waiting for save.
        if (med != null) {
            boolean pa = Sched.isPaused(med);
            b.addView(U.softBtn(this, pa ? "استئناف الدواء" : "إيقاف مؤقت (من غير مسح)",
                    v -> { grab(); Sched.setPaused(this, med, !pa); build(); }),
                    U.lp(this, -1, -2, 0, 4));
        }
        return b;
    }

    /**
     * A row of label, minus chip, value and plus chip; the caller's handlers change the value and
     * rebuild.
     */
    LinearLayout stepper(String label, String value, View.OnClickListener dec, View.OnClickListener inc) {
        LinearLayout r = U.row(this);
        TextView l = U.tv(this, label, 17, U.MUTED, false);
        r.addView(l, new LinearLayout.LayoutParams(0, -2, 1.0F));
        TextView minus = U.chip(this, "−", false, dec);
        TextView v = U.tv(this, value, 19, U.TEXT, true);
        v.setGravity(Gravity.CENTER);
        v.setMinWidth(U.dp(this, 40));
        TextView plus = U.chip(this, "＋", false, inc);
        r.addView(minus);
        r.addView(v);
        r.addView(plus);
        return r;
    }

    /** صف اختيار رنة: اسمها الحالي + الرجوع للعامة */
    View toneRow(int which, String uri) {
        LinearLayout r = U.row(this);
        r.addView(U.softBtn(this, (which == 1 ? "الرنة الأولى" : "الرنة التانية") + ": " + toneTitle(uri), v -> {
            grab();
            // The picker's request code is 10 + which, giving 11 or 12, which onActivityResult
            // maps back to tone1 or tone2.
            Intent it = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
            it.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALL);
            it.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, false);
            String cur = which == 1 ? tone1 : tone2;
            // With no custom tone set, the picker opens on the general tone from Store.tone for
            // this slot.
            it.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI,
                    Uri.parse(cur.isEmpty() ? Store.tone(this, which) : cur));
            startActivityForResult(it, 10 + which);
        }), new LinearLayout.LayoutParams(0, -2, 1.0F));
        // The "العامة" chip appears only when a custom tone is set; it clears that tone so the
        // general one applies again.
        if (!uri.isEmpty()) {
            r.addView(U.chip(this, "العامة", false, v -> {
                grab(); if (which == 1) tone1 = ""; else tone2 = ""; build();
            }), U.lp(this, -2, -2, 0, 3));
        }
        return r;
    }

    String toneTitle(String uri) {
        if (uri.isEmpty()) return "العامة";
        // Any failure while resolving the title, including a null ringtone, shows the generic
        // "مخصصة" label.
        try { return RingtoneManager.getRingtone(this, Uri.parse(uri)).getTitle(this); }
        catch (Throwable e) { return "مخصصة"; }
    }

    /* ============ الصورة ============ */
    void pickPhoto() {
        U.choose(this, "صورة الدواء", new String[]{"كاميرا", "من المعرض"}, which -> {
            if (which == 0) camera(); else gallery();
        });
    }

    void camera() {
        try {
            // Creates an empty cap.jpg in cache/cap, replacing the previous capture. The content
            // URI given to the camera names the same cap/cap.jpg path, and onActivityResult reads
            // that file back.
            File dir = new File(getCacheDir(), "cap");
            dir.mkdirs();
            File f = new File(dir, "cap.jpg");
            if (f.exists()) f.delete();
            f.createNewFile();
            Uri u = Uri.parse("content://" + PhotoProvider.AUTH + "/cap/cap.jpg");
            Intent it = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
            it.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, u);
            // ClipData plus the grant flags pass read and write access on the URI to the camera
            // app.
            it.setClipData(ClipData.newRawUri("", u));
            it.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            startActivityForResult(it, REQ_CAM);
        } catch (Throwable e) {
            toast("مش قادر أفتح الكاميرا. جرّب \"من المعرض\".");
        }
    }

    void gallery() {
        try {
            startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT)
                    .setType("image/*").addCategory(Intent.CATEGORY_OPENABLE), REQ_GAL);
        } catch (Throwable e) { toast("مفيش معرض صور متاح."); }
    }

    @Override
    protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        // A cancelled picker changes nothing.
        if (res != RESULT_OK) return;
        /* الرنات */
        if (req == 11 || req == 12) {
            // If no URI was picked, for example when silent is chosen, an empty string is stored,
            // which means the general tone.
            Uri u = data == null ? null : data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
            String sel = u == null ? "" : u.toString();
            if (req == 11) tone1 = sel; else tone2 = sel;
            build();
            return;
        }
        // Any request other than the ringtone codes and REQ_CAM is treated as a gallery result
        // read from data.getData(). Any exception here, including a missing result, ends in the
        // error toast.
        try {
            File out = new File(getFilesDir(), "photos");
            out.mkdirs();
            // Each photo is re-encoded as JPEG at quality 88 under a new id in files/photos. photo
            // then points at that copy, not at the source.
            File target = new File(out, Store.newId() + ".jpg");
            Bitmap bmp;
            if (req == REQ_CAM) {
                File cap = new File(getCacheDir(), "cap/cap.jpg");
                bmp = decode(new FileInputStream(cap), cap.getAbsolutePath());
            } else {
                Uri u = data.getData();
                bmp = decode(getContentResolver().openInputStream(u), null);
            }
            if (bmp == null) { toast("الصورة ماتحملتش"); return; }
            FileOutputStream fos = new FileOutputStream(target);
            bmp.compress(Bitmap.CompressFormat.JPEG, 88, fos);
            fos.close();
            photo = target.getAbsolutePath();
            // Expands the extra options so the new photo is visible.
            adv = true;
            build();
        } catch (Throwable e) {
            toast("حصلت مشكلة في الصورة");
        }
    }

    /** تحميل الصورة مصغّرة مع تصحيح اتجاهها من الـ EXIF */
    Bitmap decode(InputStream in, String srcPath) throws IOException {
        // Reads the whole stream into memory so it can be decoded twice and also parsed for EXIF.
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] buf = new byte[16 * 1024]; int n;
        try { while ((n = in.read(buf)) > 0) bo.write(buf, 0, n); } finally { in.close(); }
        byte[] all = bo.toByteArray();

        BitmapFactory.Options bb = new BitmapFactory.Options();
        // The first pass reads only the dimensions.
        bb.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(all, 0, all.length, bb);
        int max = Math.max(bb.outWidth, bb.outHeight);
        int sample = 1;
        while (max / sample > 2048) sample *= 2;
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inSampleSize = sample;
        Bitmap b = BitmapFactory.decodeByteArray(all, 0, all.length, o);
        // Returns null when the bytes cannot be decoded; the caller reports this with a toast.
        if (b == null) return null;

        /* تصحيح الاتجاه */
        int rot = 0;
        try {
            ExifInterface ex = new ExifInterface(new ByteArrayInputStream(all));
            // EXIF orientations 6, 3 and 8 become clockwise rotations of 90, 180 and 270 degrees.
            // Any other value, mirrored ones included, leaves the image as it is.
            int ori = ex.getAttributeInt(ExifInterface.TAG_ORIENTATION, 1);
            if (ori == 6) rot = 90;
            else if (ori == 3) rot = 180;
            else if (ori == 8) rot = 270;
        } catch (Throwable e) { /* نكمل من غير تصحيح */ }
        if (rot != 0) {
            Matrix m = new Matrix();
            m.postRotate(rot);
            // createBitmap with the matrix returns a rotated copy, with filtering on.
            b = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), m, true);
        }
        return b;
    }

    /* ============ حفظ ============ */
    void save() {
        grab();
        // The name is the only required field. If it is empty, focus moves to it and nothing is
        // saved.
        if (name.isEmpty()) { toast("اكتب اسم الدواء الأول"); if (etName != null) etName.requestFocus(); return; }
        // An empty times list gets 09:00.
        if (times.isEmpty()) times.add(540);

        boolean fresh = (med == null);
        // A new record gets an id, a created time set to the current minute with seconds and
        // milliseconds zeroed, and ended 0. It is appended to Store.meds before the other fields
        // are filled, and the later puts change that same object.
        if (fresh) {
            med = new JSONObject();
            Store.put(med, "id", Store.newId());
            Calendar c = Calendar.getInstance(); c.set(Calendar.SECOND, 0); c.set(Calendar.MILLISECOND, 0);
            Store.put(med, "created", c.getTimeInMillis());
            Store.put(med, "ended", 0L);
            Store.meds(this).put(med);
        }
        Collections.sort(times);
        /* لو الأيام أو الأوقات اتغيرت، نحدّث وقت الإنشاء */
        JSONArray old = med.optJSONArray("times");
        boolean scheduleChanged = old != null && (med.optInt("days", 127) != mask
                || !new JSONArray(times).toString().equals(old.toString()));
        // Changed days or times move created to the current minute.
        if (!fresh && scheduleChanged) {
            Calendar c = Calendar.getInstance(); c.set(Calendar.SECOND, 0); c.set(Calendar.MILLISECOND, 0);
            Store.put(med, "created", c.getTimeInMillis());
        }
        Store.put(med, "name", name); Store.put(med, "dose", dose); Store.put(med, "photo", photo);
        Store.put(med, "caseId", caseId); Store.put(med, "patientId", pid);
        Store.put(med, "days", mask);
        // When the count changes, "full" records the new count, and lowNoted is reset if the new
        // count exceeds alert.
        if (pills != med.optInt("pills", -1)) {
            Store.put(med, "full", pills);
            if (pills > alert) Store.put(med, "lowNoted", false);
        }
        // per is kept at 1 or more and alert at 0 or more.
        Store.put(med, "pills", pills); Store.put(med, "per", Math.max(1, per));
        Store.put(med, "alert", Math.max(0, alert));
        Store.put(med, "note", note); Store.put(med, "tone1", tone1); Store.put(med, "tone2", tone2);
        Store.put(med, "until", until);
        JSONArray ta = new JSONArray(); for (int t : times) ta.put(t);
        Store.put(med, "times", ta);

        Store.save(this);
        Sched.tick(this);
        // During the tour, the saved record's id is stored under "coach_pending" before closing.
        if (coach) Store.sp(this).edit().putString("coach_pending", med.optString("id")).apply();
        finish();
    }
}

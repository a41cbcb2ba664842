/*
 * Creates or edits one appointment, held as a JSONObject in Store.appts. onCreate loads an
 * existing record from the "id" extra or sets defaults. build redraws the whole form from the
 * fields each time a choice changes, and grab first copies the typed text back so a redraw keeps
 * it. save, the done toggle and delete each write with Store.save, call Sched.tick and finish.
 */
package com.nortavel.dawaa;

import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ApptEditActivity extends Base {

    /**
     * Reminder offsets in minutes, matched by index to the labels in REML, so both arrays must
     * keep the same length; the default of 60 is the second entry.
     */
    static final int[] REM = {30, 60, 180, 1440};
    static final String[] REML = {"٣٠ دقيقة", "ساعة", "٣ ساعات", "يوم"};

    /**
     * null while creating; save makes the record and appends it.
     */
    JSONObject ap;
    String id;
    String pid = "";
    String doctor = "", note = "";
    long when;
    /**
     * type indexes Sched.APPT_TYPES, of which build offers only the first three.
     */
    int type = 0, remind = 60;
    EditText etDoc, etNote;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        id = getIntent().getStringExtra("id");
        // A missing id, or an id with no stored record, opens the form as a new appointment.
        ap = id == null ? null : Store.appt(this, id);
        if (ap != null) {
            pid = ap.optString("pid");
            doctor = ap.optString("doctor");
            note = ap.optString("note");
            when = ap.optLong("when");
            type = ap.optInt("type");
            remind = ap.optInt("remind", 60);
        } else {
            String fp = getIntent().getStringExtra("pid");
            // Patient fallback order: the "pid" extra, then Store.pf if non-empty, then
            // Store.firstPatientId.
            pid = fp == null || fp.isEmpty() ? (Store.pf(this).isEmpty() ? Store.firstPatientId(this) : Store.pf(this)) : fp;
            // default: tomorrow at 10:00
            Calendar c = Calendar.getInstance();
            // The day is added before the fields are set, so 21:30 on the 5th becomes 10:00 on the
            // 6th.
            c.add(Calendar.DAY_OF_MONTH, 1);
            c.set(Calendar.HOUR_OF_DAY, 10);
            c.set(Calendar.MINUTE, 0);
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);
            when = c.getTimeInMillis();
        }
        page(ap == null ? "موعد جديد" : "تعديل الموعد", -1);
        build();
    }

    /**
     * etDoc is null before the first build; after that, both fields exist because one build
     * creates both of them.
     */
    void grab() {
        if (etDoc != null) {
            doctor = etDoc.getText().toString().trim();
            note = etNote.getText().toString().trim();
        }
    }

    void build() {
        // Every rebuild makes new fields filled from doctor and note, which is why each handler
        // calls grab before changing state.
        body.removeAllViews();
        etDoc = U.field(this, "اسم الدكتور", doctor);
        etDoc.setInputType(InputType.TYPE_CLASS_TEXT);
        body.addView(U.label(this, "الدكتور"));
        body.addView(etDoc, U.lp(this, -1, -2, 0, 3));

        // patient picker, only when showPatient() allows it
        if (showPatient()) {
            body.addView(U.label(this, "المريض"));
            body.addView(U.btn(this, Store.patientName(this, pid) + "  ▾", U.BLUE, v -> {
                grab();
                List<JSONObject> ps = Store.livePatients(this);
                String[] names = new String[ps.size()];
                // Names follow the order of livePatients, so the chosen index maps straight back
                // to ps.
                for (int i = 0; i < names.length; i++) names[i] = ps.get(i).optString("name");
                U.choose(this, "اختر المريض", names, idx -> {
                    pid = ps.get(idx).optString("id");
                    build();
                });
            }), U.lp(this, -1, -2, 0, 3));
        }

        body.addView(U.label(this, "التاريخ والوقت"));
        LinearLayout row = U.row(this);
        row.addView(U.btn(this, U.dateOnly(when), U.BLUE, v -> { grab(); pickDate(); }),
                U.lp(this, 0, -2, 1, 3));
        row.addView(U.btn(this, U.clock(when), U.BLUE, v -> { grab(); pickTime(); }),
                U.lp(this, 0, -2, 1, 3));
        body.addView(row);
        body.addView(U.tv(this, U.dayLabel(when), 18, U.SUB, false));

        body.addView(U.label(this, "النوع"));
        Flow tf = new Flow(this);
        tf.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        for (int i = 0; i < 3; i++) {
            final int idx = i;
            tf.addView(U.chip(this, Sched.APPT_TYPES[i], type == i, v -> {
                grab(); type = idx; build();
            }), U.lp(this, -2, -2, 0, 3));
        }
        body.addView(tf, -1, -2);

        body.addView(U.label(this, "نبّهني قبل الموعد بـ"));
        Flow rf = new Flow(this);
        rf.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        for (int i = 0; i < REM.length; i++) {
            final int idx = i;
            // A chip is selected only on an exact match, so a stored remind value outside REM
            // leaves no chip selected.
            rf.addView(U.chip(this, REML[i], remind == REM[idx], v -> {
                grab(); remind = REM[idx]; build();
            }), U.lp(this, -2, -2, 0, 3));
        }
        body.addView(rf, -1, -2);

        body.addView(U.label(this, "ملاحظات"));
        etNote = U.field(this, "مثلاً: ناخد التحاليل معانا", note);
        etNote.setMinLines(2);
        body.addView(etNote, U.lp(this, -1, -2, 0, 3));

        body.addView(U.btn(this, "حفظ", U.GREEN, v -> save()),
                U.lp(this, -1, -2, 0, 10));
        if (ap != null) {
            body.addView(U.btn(this, ap.optBoolean("done") ? "رجّعه موعد قادم" : "تم الموعد", U.GRAY, v -> {
                // Flips done and saves it at once; changes typed in the form but not yet saved are
                // not written.
                Store.put(ap, "done", !ap.optBoolean("done"));
                Store.save(this);
                Sched.tick(this);
                finish();
            }), U.lp(this, -1, -2, 0, 4));
            body.addView(U.btn(this, "حذف الموعد", U.RED, v -> U.confirm(this,
                    "حذف موعد \"" + doctor + "\"؟", "احذف", () -> {
                        // Deletes by copying every record with a different id into a new array and
                        // replacing "appts" with it.
                        JSONArray all = Store.appts(this), keep = new JSONArray();
                        for (int i = 0; i < all.length(); i++)
                            if (!all.optJSONObject(i).optString("id").equals(id)) keep.put(all.optJSONObject(i));
                        Store.put(Store.db(this), "appts", keep);
                        Store.save(this);
                        Sched.tick(this);
                        finish();
                    })), U.lp(this, -1, -2, 0, 4));
        }
    }

    void pickDate() {
        // z.set(y, m, d) changes only the date, so the hour and minute of when are kept.
        D.pickDate(this, when, (y, m, d) -> {
            Calendar z = Calendar.getInstance();
            z.setTimeInMillis(when);
            z.set(y, m, d);
            when = z.getTimeInMillis();
            build();
        });
    }

    void pickTime() {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(when);
        // Passes minutes since midnight, so 14:30 becomes 870, and the callback splits it back as
        // 870/60 = 14 and 870%60 = 30.
        U.pickTime(this, c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE), mins -> {
            Calendar z = Calendar.getInstance();
            z.setTimeInMillis(when);
            z.set(Calendar.HOUR_OF_DAY, mins / 60);
            z.set(Calendar.MINUTE, mins % 60);
            z.set(Calendar.SECOND, 0);
            z.set(Calendar.MILLISECOND, 0);
            when = z.getTimeInMillis();
            build();
        });
    }

    void save() {
        grab();
        // A doctor name is required; when it is empty, nothing is stored.
        if (doctor.isEmpty()) { toast("اكتب اسم الدكتور الأول"); return; }
        boolean isNew = ap == null;
        if (isNew) {
            ap = new JSONObject();
            // A new record gets a fresh id and is appended to the appts array before its fields
            // are set.
            Store.put(ap, "id", Store.newId());
            Store.appts(this).put(ap);
        }
        // clear "n" when the appointment is new or its time or reminder offset changed
        boolean resched = isNew || ap.optLong("when") != when || ap.optInt("remind", 60) != remind;
        Store.put(ap, "pid", pid);
        Store.put(ap, "doctor", doctor);
        Store.put(ap, "note", note);
        Store.put(ap, "when", when);
        Store.put(ap, "type", type);
        Store.put(ap, "remind", remind);
        if (resched) Store.put(ap, "n", false);
        // Saving before Sched.tick lets the scheduler read the updated appointment.
        Store.save(this);
        Sched.tick(this);
        finish();
    }
}

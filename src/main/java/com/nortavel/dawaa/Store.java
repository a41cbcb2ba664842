/*
 * Keeps the app's data as one JSON tree, cached in a static field, loaded on first use from the
 * "db" preferences file and always written back whole. Accessors hand out live references into
 * that tree, so callers edit the returned objects in place and must call save afterwards, or the
 * edit stays in memory only. The removal helpers follow that pattern and save themselves. User
 * settings are read separately from a "settings" preferences file and are never part of the tree.
 */
package com.nortavel.dawaa;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.RingtoneManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** In-app data store. One JSON document kept in preferences under key "d". */
class Store {

    static final int VERSION = 2;
    /**
     * Shared cache of the whole tree; null means the next db call reloads it from preferences.
     */
    private static JSONObject root;

    /**
     * Loads lazily: a missing entry or unparsable text both give an empty object, which ensure
     * then fills with the default containers.
     */
    static synchronized JSONObject db(Context c) {
        if (root == null) {
            try {
                String s = c.getApplicationContext().getSharedPreferences("db", Context.MODE_PRIVATE).getString("d", null);
                root = s == null ? new JSONObject() : new JSONObject(s);
            } catch (Exception e) {
                root = new JSONObject();
            }
            ensure(root);
        }
        return root;
    }

    /**
     * Adds each missing top-level container; the default patient "p0" and the tagging of untagged
     * cases and meds happen only when "patients" is absent, so a tree that already has patients is
     * never retagged. A JSONException skips every later step, including the version stamp.
     */
    private static void ensure(JSONObject o) {
        try {
            if (!o.has("cases")) o.put("cases", new JSONArray());
            if (!o.has("meds")) o.put("meds", new JSONArray());
            if (!o.has("recs")) o.put("recs", new JSONObject());
            if (!o.has("appts")) o.put("appts", new JSONArray());
            if (!o.has("notes")) o.put("notes", new JSONObject());
            if (!o.has("patients")) {
                JSONArray ps = new JSONArray();
                JSONObject p = new JSONObject(); p.put("id", "p0"); p.put("name", "المريض الأول"); p.put("note", "");
                ps.put(p); o.put("patients", ps);
                // migration: attach every existing case and medication to the first patient
                JSONArray cs = o.getJSONArray("cases");
                for (int i = 0; i < cs.length(); i++) if (!cs.getJSONObject(i).has("patientId")) cs.getJSONObject(i).put("patientId", "p0");
                JSONArray ms = o.getJSONArray("meds");
                for (int i = 0; i < ms.length(); i++) if (!ms.getJSONObject(i).has("patientId")) ms.getJSONObject(i).put("patientId", "p0");
            }
            o.put("v", VERSION);
        } catch (JSONException e) { /* ignore */ }
    }

    /**
     * Drops the cache without saving, so unsaved in-memory edits are lost and the next access
     * rereads stored data.
     */
    static synchronized void reset() { root = null; }

    static synchronized void replace(Context c, JSONObject o) {
        // The toString round trip makes a separate copy, so later edits to the caller's object
        // don't reach the store.
        try { root = new JSONObject(o.toString()); } catch (Throwable t) { root = new JSONObject(); }
        ensure(root);
        save(c);
    }

    /**
     * Serialises the entire tree on each call; apply writes asynchronously.
     */
    static synchronized void save(Context c) {
        c.getApplicationContext().getSharedPreferences("db", Context.MODE_PRIVATE).edit()
                .putString("d", db(c).toString()).apply();
    }

    /**
     * Swallows JSONException, for example for a NaN number or a null key, leaving the object
     * unchanged.
     */
    static void put(JSONObject o, String k, Object v) { try { o.put(k, v); } catch (JSONException e) { /* ignore */ } }

    /**
     * These return null if the key holds a value of the wrong type, which ensure does not correct
     * because it checks only presence.
     */
    static JSONArray cases(Context c) { return db(c).optJSONArray("cases"); }
    static JSONArray meds(Context c) { return db(c).optJSONArray("meds"); }
    static JSONArray patients(Context c) { return db(c).optJSONArray("patients"); }
    static JSONArray appts(Context c) { return db(c).optJSONArray("appts"); }
    static JSONObject notes(Context c) { return db(c).optJSONObject("notes"); }
    static JSONObject recs(Context c) { return db(c).optJSONObject("recs"); }

    /**
     * The random part is 0..1295, which is one or two base-36 digits because 36 squared is 1296;
     * for example 5 gives "5" and 1295 gives "zz".
     */
    static String newId() { return Long.toString(System.currentTimeMillis(), 36) + Integer.toString(new Random().nextInt(1296), 36); }

    /**
     * Linear scan returning the first match; a null array or no match gives null.
     */
    static JSONObject byId(JSONArray a, String id) {
        for (int i = 0; a != null && i < a.length(); i++) if (a.optJSONObject(i).optString("id").equals(id)) return a.optJSONObject(i);
        return null;
    }
    static JSONObject med(Context c, String id) { return byId(meds(c), id); }
    static JSONObject patient(Context c, String id) { return byId(patients(c), id); }
    static JSONObject kase(Context c, String id) { return byId(cases(c), id); }
    static JSONObject appt(Context c, String id) { return byId(appts(c), id); }

    static String caseName(Context c, String caseId) {
        JSONObject k = kase(c, caseId);
        // A missing case, such as the empty caseId left on meds by removeCase, falls back to a
        // fixed label.
        return k == null ? "أدوية عامة" : k.optString("name");
    }
    static String patientName(Context c, String patientId) {
        JSONObject p = patient(c, patientId);
        return p == null ? "مريض محذوف" : p.optString("name");
    }
    static List<JSONObject> livePatients(Context c) {
        List<JSONObject> r = new ArrayList<>();
        JSONArray ps = patients(c);
        // Soft-deleted patients stay in the array and are filtered here.
        for (int i = 0; i < ps.length(); i++) if (!ps.optJSONObject(i).optBoolean("deleted")) r.add(ps.optJSONObject(i));
        return r;
    }
    /**
     * Falls back to "p0" when no live patient exists, even if "p0" itself is flagged deleted.
     */
    static String firstPatientId(Context c) { List<JSONObject> ps = livePatients(c); return ps.isEmpty() ? "p0" : ps.get(0).optString("id"); }

    static void removeCase(Context c, String caseId) {
        JSONArray a = cases(c); JSONArray n = new JSONArray();
        // Rebuilds the array without the case, then detaches its medications by clearing caseId
        // rather than deleting them.
        for (int i = 0; i < a.length(); i++) if (!a.optJSONObject(i).optString("id").equals(caseId)) n.put(a.optJSONObject(i));
        put(db(c), "cases", n);
        JSONArray m = meds(c); for (int i = 0; i < m.length(); i++) if (m.optJSONObject(i).optString("caseId").equals(caseId)) put(m.optJSONObject(i), "caseId", "");
        save(c);
    }

    static void removePatient(Context c, String patientId) {
        JSONObject p = patient(c, patientId);
        // Patients are only flagged deleted, so patientName still resolves their name.
        if (p != null) put(p, "deleted", true);
        long now = System.currentTimeMillis();
        // stop (never delete) all of that patient's medications
        JSONArray m = meds(c);
        for (int i = 0; i < m.length(); i++) {
            JSONObject mm = m.optJSONObject(i);
            // optLong yields 0 for a missing "ended", so medications without it count as running;
            // already-ended ones keep their original time.
            if (mm.optString("patientId").equals(patientId) && mm.optLong("ended") == 0) put(mm, "ended", now);
        }
        // remove that patient's appointments
        JSONArray a = appts(c); JSONArray n = new JSONArray();
        // Appointments link to patients through "pid", not "patientId".
        for (int i = 0; i < a.length(); i++) if (!a.optJSONObject(i).optString("pid").equals(patientId)) n.put(a.optJSONObject(i));
        put(db(c), "appts", n);
        if (sp(c).getString("pf", "").equals(patientId)) setPf(c, "");
        save(c);
    }

    static SharedPreferences sp(Context c) { return c.getApplicationContext().getSharedPreferences("settings", Context.MODE_PRIVATE); }
    /**
     * Returns "" for a stored id whose patient is missing or deleted, without changing the stored
     * value.
     */
    static String pf(Context c) { String id = sp(c).getString("pf", ""); if (!id.isEmpty()) { JSONObject p = patient(c, id); if (p == null || p.optBoolean("deleted")) return ""; } return id; }
    static void setPf(Context c, String id) { sp(c).edit().putString("pf", id).apply(); }
    static int hold(Context c) { return sp(c).getInt("hold", 5); }
    static int window(Context c) { return sp(c).getInt("window", 60); }
    static int repeat(Context c) { return sp(c).getInt("repeat", 10); }
    static boolean maxVol(Context c) { return sp(c).getBoolean("maxvol", true); }
    static boolean vib(Context c) { return sp(c).getBoolean("vib", true); }
    static boolean pre(Context c) { return sp(c).getBoolean("pre", true); }
    static int preMin(Context c) { return sp(c).getInt("premin", 10); }
    static boolean persist(Context c) { return sp(c).getBoolean("persist", true); }
    static boolean dailyRep(Context c) { return sp(c).getBoolean("dailyrep", true); }
    static String tone(Context c, int slot) {
        // Slot 1 defaults to the system alarm sound; every other slot defaults to the ringtone.
        String def = (slot == 1 ? RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM) : RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)).toString();
        return sp(c).getString("tone" + slot, def);
    }
}

/*
 * Builds a medication adherence report as a flat list of styled text lines, then paints those
 * lines page by page onto canvases that a Sink supplies. build filters the doses from Sched.doses
 * by date range (capped at the current time), patient and case, and counts them. It then emits a
 * summary line, followed by a block for each patient with their case groups, per-day dose rows and
 * appointments. Each Line carries a kind code that paint and draw use to choose the typeface,
 * size, spacing and decoration. draw lays out each line right-to-left with StaticLayout. When a
 * line would reach the footer area, draw ends the page and opens the next one through the Sink.
 */
package com.nortavel.dawaa;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextDirectionHeuristics;
import android.text.TextPaint;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Builds a structured medication report and paginates it onto canvases supplied by a {@link Sink}. */
class Report {

    /**
     * Page geometry in pixels. draw moves a line to a new page once its bottom would pass PH -
     * FOOT, which is 1448.
     */
    static final int PW = 1080, PH = 1528, M = 60, HEADER = 190, FOOT = 80;
    static final int INK = 0xFF222222, GOLD = 0xFF9A7418, GRAYT = 0xFF555555;
    static final int GREEN = 0xFF2E7D32, ORANGE = 0xFFEF6C00, RED = 0xFFC62828;
    static final int BURG = 0xFF5A1024;

    String title = "تقرير الدواء", sub = "";
    final List<Line> lines = new ArrayList<>();
    /**
     * taken counts doses with status 2, and due counts status 2 or 3, so pending doses leave the
     * adherence figure unchanged.
     */
    int taken, due;

    /**
     * Kinds used here are 1 for patient heading, 2 for group heading, 3 for day label, 4 for
     * regular row, 5 for note and 6 for summary; the header title uses kind 0.
     */
    static class Line {
        String text; int kind; int color;
        Line(String t, int k, int c) { this.text = t; this.kind = k; this.color = c; }
    }

    /**
     * The percentage is rounded, so 2 taken of 3 due gives 66.67, shown as 67. A due of 0 returns
     * a dash instead of dividing by zero.
     */
    static String pctText(int taken, int due) {
        if (due == 0) return "-";
        return U.ar(Math.round(taken * 100f / due) + "٪");
    }
    static int pctColor(int taken, int due) {
        if (due == 0) return GRAYT;
        int p = Math.round(taken * 100f / due);
        // Thresholds are inclusive: 80 and up is green, 50 to 79 is orange, below 50 is red. For
        // example, 67 is orange.
        return p >= 80 ? GREEN : p >= 50 ? ORANGE : RED;
    }

    /** Constructs and returns the report content for a given range + filters. */
    static Report build(Context ctx, long a, long b, String pid, String cid, String subtitle) {
        Report r = new Report();
        long now = System.currentTimeMillis();
        StringBuilder sub = new StringBuilder(subtitle);
        if (!pid.isEmpty()) sub.append("  |  المريض: ").append(Store.patientName(ctx, pid));
        if (!cid.isEmpty()) sub.append("  |  المرض: ").append(Store.caseName(ctx, cid));
        r.sub = sub.toString();

        // status: 0 = not yet due, 2 = taken, 3 = missed, anything else = pending
        List<Sched.Dose> doses = new ArrayList<>();
        // The range end is capped at now, so future doses never enter the report. Status 0 doses
        // are dropped before the counts are made.
        for (Sched.Dose d : Sched.doses(ctx, a, Math.min(b, now)))
            if (d.status != Sched.UPCOMING && (pid.isEmpty() || pid.equals(d.pid))
                    && (cid.isEmpty() || cid.equals(d.caseId))) doses.add(d);
        for (Sched.Dose d : doses) {
            if (d.status == Sched.TAKEN) r.taken++;
            if (d.status == Sched.TAKEN || d.status == Sched.MISSED) r.due++;
        }
        r.lines.add(new Line("الإجمالي: اتاخد " + U.ar(String.valueOf(r.taken))
                + " من " + U.ar(String.valueOf(r.due)) + " جرعة  |  الالتزام "
                + pctText(r.taken, r.due), 6, pctColor(r.taken, r.due)));

        JSONArray pats = Store.patients(ctx);
        for (int i = 0; i < pats.length(); i++) {
            JSONObject p = pats.optJSONObject(i); String patientId = p.optString("id");
            // With a patient filter, every other patient is skipped. With no filter, every stored
            // patient is considered.
            if (!pid.isEmpty() && !pid.equals(patientId)) continue;
            List<Sched.Dose> pd = new ArrayList<>();
            for (Sched.Dose d : doses) if (d.pid.equals(patientId)) pd.add(d);
            List<JSONObject> pa = new ArrayList<>();
            // Appointments are matched by pid and time only, with no case link, so they are listed
            // only when no case filter is set. Their range uses b uncapped, so future appointments
            // inside the range still appear.
            if (cid.isEmpty()) {
                JSONArray apps = Store.appts(ctx);
                for (int j = 0; j < apps.length(); j++) {
                    JSONObject ap = apps.optJSONObject(j);
                    if (ap.optString("pid").equals(patientId) && ap.optLong("when") >= a && ap.optLong("when") <= b)
                        pa.add(ap);
                }
                Collections.sort(pa, (x, y) -> Long.compare(x.optLong("when"), y.optLong("when")));
            }
            // A patient with neither matching doses nor appointments gets no block at all.
            if (pd.isEmpty() && pa.isEmpty()) continue;
            int pt = 0, pdue = 0;
            for (Sched.Dose d : pd) { if (d.status == Sched.TAKEN) pt++;
                if (d.status == Sched.TAKEN || d.status == Sched.MISSED) pdue++; }
            r.lines.add(new Line("المريض: " + p.optString("name"), 1, BURG));
            if (!p.optString("note").isEmpty())
                r.lines.add(new Line(p.optString("note"), 5, GRAYT));
            r.lines.add(new Line("الالتزام: " + pctText(pt, pdue)
                    + "  (اتاخد " + U.ar(String.valueOf(pt))
                    + " من " + U.ar(String.valueOf(pdue)) + ")", 4, pctColor(pt, pdue)));

            List<String> groups = new ArrayList<>();
            JSONArray cs = Store.cases(ctx);
            for (int k = 0; k < cs.length(); k++)
                if (cs.optJSONObject(k).optString("patientId").equals(patientId))
                    groups.add(cs.optJSONObject(k).optString("id"));
            // The empty id collects doses whose case lookup returns null. A dose whose case exists
            // but belongs to another patient matches no group and is not listed.
            groups.add(""); // general medications group
            for (String g : groups) {
                List<Sched.Dose> gd = new ArrayList<>();
                for (Sched.Dose d : pd) if (d.caseId.equals(g)
                        || (g.isEmpty() && Store.kase(ctx, d.caseId) == null)) gd.add(d);
                if (gd.isEmpty()) continue;
                r.lines.add(new Line(g.isEmpty() ? "أدوية عامة"
                        : "المرض: " + Store.caseName(ctx, g), 2, GOLD));
                JSONObject kase = g.isEmpty() ? null : Store.kase(ctx, g);
                if (kase != null && !kase.optString("note").isEmpty())
                    r.lines.add(new Line("ملاحظات: " + kase.optString("note"), 5, GRAYT));
                // lastDay resets for each group, so a day label repeats across groups. Within a
                // group, a label is added only when the day key differs from the previous dose,
                // following the order Sched.doses returned.
                String lastDay = "";
                for (Sched.Dose d : gd) {
                    String dk = U.dayKey(d.due);
                    if (!dk.equals(lastDay)) {
                        lastDay = dk;
                        r.lines.add(new Line(U.dayLabel(d.due), 3, GRAYT));
                        // The day note is looked up by the same day key used for grouping, once
                        // for each new day in each group.
                        String note = Store.notes(ctx).optString(dk);
                        if (!note.isEmpty())
                            r.lines.add(new Line("ملاحظة اليوم: " + note, 5, GRAYT));
                    }
                    String st;
                    int col;
                    // Only taken doses show a time of intake. Missed and pending doses show a
                    // fixed word in red or orange.
                    if (d.status == Sched.TAKEN) { st = "اتاخد " + U.clock(d.takenAt());
                        col = GREEN; }
                    else if (d.status == Sched.MISSED) { st = "فات"; col = RED; }
                    else { st = "قيد الانتظار"; col = ORANGE; }
                    r.lines.add(new Line("● " + U.clock(d.due) + "  |  " + d.name
                            + (d.dose.isEmpty() ? "" : " (" + d.dose + ")") + "  |  " + st, 4, col));
                }
            }
            if (!pa.isEmpty()) {
                r.lines.add(new Line("مواعيد الدكتور", 2, GOLD));
                for (JSONObject ap : pa) {
                    // The type is clamped to 0..2 before indexing APPT_TYPES, so type 5 maps to 2
                    // and -1 maps to 0.
                    int ti = Math.max(0, Math.min(2, ap.optInt("type")));
                    r.lines.add(new Line("● " + U.dayLabel(ap.optLong("when")) + " "
                            + U.clock(ap.optLong("when")) + "  |  " + ap.optString("doctor")
                            + " (" + Sched.APPT_TYPES[ti] + ")"
                            + (ap.optBoolean("done") ? "  |  تم" : ""), 4, INK));
                    if (!ap.optString("note").isEmpty())
                        r.lines.add(new Line(ap.optString("note"), 5, GRAYT));
                }
            }
        }
        // This line depends only on the filtered doses, so it is added even when appointments were
        // listed.
        if (doses.isEmpty())
            r.lines.add(new Line("مفيش جرعات متسجلة في الفترة دي.", 4, GRAYT));
        return r;
    }

    private static TextPaint paint(int kind, int color) {
        TextPaint p = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(color);
        // Kinds 0, 1, 2, 3 and 6 are bold. Sizes are 56, 44, 38, 32, 28 for kind 5, and 36 for
        // kind 6. Kind 4 and any other kind get 31.
        boolean bold = kind == 0 || kind == 1 || kind == 2 || kind == 3 || kind == 6;
        p.setTypeface(bold ? U.BOLD : U.REG);
        float size = kind == 0 ? 56 : kind == 1 ? 44 : kind == 2 ? 38
                : kind == 3 ? 32 : kind == 5 ? 28 : kind == 6 ? 36 : 31;
        p.setTextSize(size);
        return p;
    }

    /** Draws the paginated report through the sink; returns the page count. */
    int draw(Context ctx, Bitmap logo, Sink sink) {
        U.fonts(ctx);
        int page = 1;
        Canvas c = sink.open(page);
        header(c, logo);
        float y = HEADER + 36;
        for (Line ln : lines) {
            TextPaint p = paint(ln.kind, ln.color);
            // Patient headings are 40 narrower because they are drawn 20 inward inside their box.
            int w = PW - 2 * M - (ln.kind == 1 ? 40 : 0);
            String txt = U.ar(ln.text);
            StaticLayout lay = StaticLayout.Builder.obtain(txt, 0, txt.length(), p, w)
                    .setAlignment(Layout.Alignment.ALIGN_NORMAL)
                    .setTextDirection(TextDirectionHeuristics.RTL)
                    .setIncludePad(false).setLineSpacing(0, 1.18f).build();
            float before = ln.kind == 1 ? 34 : ln.kind == 2 ? 24
                    : ln.kind == 3 ? 16 : ln.kind == 6 ? 4 : 8;
            float need = y + before + lay.getHeight() + (ln.kind == 1 ? 20 : 8);
            if (need > PH - FOOT) {           // start a fresh page
                footer(c, page);
                sink.close(page);
                page++;
                c = sink.open(page);
                header(c, logo);
                y = HEADER + 36;
                // The first line on a new page gets a fixed 4 spacing instead of its kind's usual
                // gap.
                before = 4f;
            }
            float top = y + before;
            if (ln.kind == 1) {
                Paint box = new Paint(Paint.ANTI_ALIAS_FLAG); box.setColor(0xFFF6EBD0);
                // The box extends 14 past each margin and 10 above and below the text.
                c.drawRoundRect(new RectF(M - 14, top - 10,
                        PW - M + 14, top + lay.getHeight() + 10), 18, 18, box);
                c.save(); c.translate(M + 20, top); lay.draw(c); c.restore();
                y = top + lay.getHeight() + 14;
            } else {
                c.save(); c.translate(M, top); lay.draw(c); c.restore();
                y = top + lay.getHeight();
                if (ln.kind == 4) { // subtle rule under each regular row
                    Paint r = new Paint(); r.setColor(0x14000000);
                    // The rule is one pixel tall, 4 below the text. y then advances 6 so the next
                    // line clears it.
                    c.drawRect(M, y + 4, PW - M, y + 5, r);
                    y += 6;
                }
            }
        }
        // The last page is always closed here, so the returned count is at least 1 and equals the
        // number of open calls.
        footer(c, page);
        sink.close(page);
        return page;
    }

    private void header(Canvas c, Bitmap logo) {
        Paint band = new Paint(); band.setColor(0xFF2A0610);
        c.drawRect(0, 0, PW, HEADER, band);
        Paint stripe = new Paint(); stripe.setColor(0xFFD4A437);
        c.drawRect(0, HEADER - 6, PW, HEADER, stripe);
        int textRight = PW - M;
        if (logo != null) {
            // The logo occupies 130 pixels at the right margin. The title and subtitle width then
            // shrinks to leave a 20 pixel gap.
            RectF dst = new RectF(PW - M - 130, 30, PW - M, HEADER - 30);
            c.drawBitmap(logo, null, dst, new Paint(Paint.FILTER_BITMAP_FLAG));
            textRight = PW - M - 150;
        }
        TextPaint tp = paint(0, 0xFFEBC862);
        String t = U.ar(title);
        StaticLayout tl = StaticLayout.Builder.obtain(t, 0, t.length(), tp, textRight - M)
                .setAlignment(Layout.Alignment.ALIGN_NORMAL).setTextDirection(TextDirectionHeuristics.RTL)
                .setIncludePad(false).build();
        c.save(); c.translate(M, 34); tl.draw(c); c.restore();

        TextPaint sp = paint(5, 0xFFF2DFB0);
        sp.setTextSize(27);
        String s = U.ar(sub.isEmpty() ? " " : sub);
        StaticLayout sl = StaticLayout.Builder.obtain(s, 0, s.length(), sp, textRight - M)
                .setAlignment(Layout.Alignment.ALIGN_NORMAL).setTextDirection(TextDirectionHeuristics.RTL)
                .setIncludePad(false).setMaxLines(2).setEllipsize(TextUtils.TruncateAt.END).build();
        c.save(); c.translate(M, 108); sl.draw(c); c.restore();
    }

    private void footer(Canvas c, int page) {
        TextPaint fp = paint(5, 0xFF888888);
        fp.setTextSize(24);
        fp.setTextAlign(Paint.Align.CENTER);
        // The page number is centered 34 above the bottom edge, inside the FOOT reserve that draw
        // keeps free.
        c.drawText("دوائي  |  صفحة " + U.ar(String.valueOf(page)),
                PW / 2f, PH - 34, fp);
    }

    /**
     * draw calls open before drawing on a page and close after that page's footer, with page
     * numbers starting at 1.
     */
    interface Sink { Canvas open(int page); void close(int page); }
}

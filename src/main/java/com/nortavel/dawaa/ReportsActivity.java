/*
 * Builds a report screen where the user picks a time period, an optional patient and an optional
 * case, previews the first page of the report and exports it as one PDF or as PNG images to share.
 * Each picker stores its choice in a field and calls build(), which clears the body and redraws
 * everything, including a fresh preview. range() turns the period index into a millisecond window,
 * and report() passes that window to Report.build. The same Report.draw callback is fed by three
 * Sink implementations: the preview, the PDF pages and one PNG per page. Exported files go to a
 * share folder in the cache directory and leave through an ACTION_SEND or ACTION_SEND_MULTIPLE
 * intent.
 */
package com.nortavel.dawaa;

import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReportsActivity extends Base {
    /**
     * Chip labels; each entry's index is the value stored in period and matched by the switch in
     * range(), so order matters: index 3 is the custom from–to range and any index above 3 falls
     * to the all-time case.
     */
    static final String[] PERIODS = {"اليوم", "٧ أيام", "الشهر", "من - إلى", "الكل"};
    int period = 0;
    /**
     * Day starts of the custom range, used only when period is 3; onCreate seeds them to today and
     * six days earlier, so the custom range begins as the last seven days.
     */
    long cFrom, cTo;
    /**
     * An empty string means no filter; choosing a patient also resets cid.
     */
    String pid = "", cid = "";
    /**
     * Bitmap shown in the preview; build() recycles the previous one before creating the next.
     */
    Bitmap preview;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        cTo = U.startOfDay(System.currentTimeMillis());
        cFrom = cTo - 6 * Sched.DAY;
        page("التقارير", 5);
    }

    @Override
    protected void onResume() { super.onResume(); build(); }

    /**
     * Returns {start, end} in epoch millis, both inclusive; end is the last millisecond of a day
     * (start of day + 86400000 - 1). For example, period 1 runs from six days before today's
     * midnight to the end of today, seven days in all.
     */
    long[] range() {
        long t = System.currentTimeMillis();
        long today = U.startOfDay(t);
        switch (period) {
            case 0:
                return new long[]{today, today + Sched.DAY - 1};
            case 1:
                return new long[]{today - 6 * Sched.DAY, today + Sched.DAY - 1};
            case 2:
                Calendar c = Calendar.getInstance();
                // Setting day 1 keeps the current time of day, so startOfDay trims the result to
                // midnight.
                c.set(Calendar.DAY_OF_MONTH, 1);
                return new long[]{U.startOfDay(c.getTimeInMillis()), today + Sched.DAY - 1};
            case 3:
                // min and max let the two ends be picked in either order, and the end day is
                // included in full.
                return new long[]{Math.min(cFrom, cTo), Math.max(cFrom, cTo) + Sched.DAY - 1};
            default:
                // All time starts at the earliest positive created stamp among the stored meds, or
                // at today if none has one.
                long min = today;
                JSONArray ms = Store.meds(this);
                for (int i = 0; i < ms.length(); i++) {
                    long cr = ms.optJSONObject(i).optLong("created");
                    if (cr > 0) min = Math.min(min, cr);
                }
                return new long[]{U.startOfDay(min), today + Sched.DAY - 1};
        }
    }

    /**
     * A single day gets a day label; other periods get a date pair whose end is capped at the
     * current time, so a custom end date in the future is shown as today.
     */
    String periodLabel() {
        long[] r = range();
        if (period == 0) return "تقرير يوم " + U.dayLabel(r[0]);
        return "من " + U.dateOnly(r[0]) + " إلى "
                + U.dateOnly(Math.min(r[1], System.currentTimeMillis()));
    }

    /**
     * Called once per preview and once per export, so each call uses the current range and
     * filters.
     */
    Report report() {
        long[] r = range();
        return Report.build(this, r[0], r[1], pid, cid, periodLabel());
    }

    void build() {
        // Everything is rebuilt from scratch; each chip, button or picker callback changes a field
        // and calls build() again.
        body.removeAllViews();
        adSlot("report_banner");
        U.fonts(this);
        body.addView(U.title(this, "تقرير الفترة"));

        Flow chips = new Flow(this);
        chips.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        for (int i = 0; i < PERIODS.length; i++) {
            final int p = i;
            chips.addView(U.chip(this, PERIODS[i], period == p,
                            v -> { period = p; build(); }),
                    U.lp(this, -2, -2, 0, 3));
        }
        body.addView(chips, -1, -2);
        // The from and to buttons appear only for the custom range.
        if (period == 3) {
            LinearLayout r = U.row(this);
            r.addView(U.btn(this, "من: " + U.dateOnly(cFrom), U.BLUE,
                            v -> pickDate(true)), U.lp(this, 0, -2, 1, 3));
            r.addView(U.btn(this, "إلى: " + U.dateOnly(cTo), U.BLUE,
                            v -> pickDate(false)), U.lp(this, 0, -2, 1, 3));
            body.addView(r);
        }
        Flow who = new Flow(this);
        who.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        // A filter chip is highlighted only while its filter is set.
        who.addView(U.chip(this, "المريض: " + (pid.isEmpty() ? "الكل"
                        : Store.patientName(this, pid)) + " ▾", !pid.isEmpty(),
                v -> pickPatient()), U.lp(this, -2, -2, 0, 3));
        who.addView(U.chip(this, "المرض: " + (cid.isEmpty() ? "الكل"
                        : Store.caseName(this, cid)) + " ▾", !cid.isEmpty(),
                v -> pickCase()), U.lp(this, -2, -2, 0, 3));
        body.addView(who, -1, -2);

        LinearLayout act = U.row(this);
        act.addView(U.btn(this, "PDF", U.GREEN, v -> export(true)),
                U.lp(this, 0, -2, 1, 4));
        act.addView(U.btn(this, "صورة", U.BLUE, v -> export(false)),
                U.lp(this, 0, -2, 1, 4));
        body.addView(act, U.lp(this, -1, -2, 0, 0));
        body.addView(U.tv(this,
                "تقرير اليوم بيتجهز لوحده وبييجيلك إشعار الساعة ١٠ بالليل. صدّره PDF أو صورة وابعته واتساب.",
                17, U.SUB, false), U.lp(this, -1, -2, 0, 3));

        body.addView(U.title(this, "معاينة (الصفحة الأولى)"));
        // Any failure while building or drawing the report shows a text line instead of the
        // preview.
        try {
            Report rep = report();
            if (preview != null) preview.recycle();
            // 1080x1528 is the same page size that makeImages draws, so the preview matches the
            // exported image.
            preview = Bitmap.createBitmap(Report.PW, Report.PH, Bitmap.Config.ARGB_8888);
            rep.draw(this, logo(), new Report.Sink() {
                Canvas cv;
                boolean first = true;

                @Override
                public Canvas open(int page) {
                    // Page 1 draws into the preview bitmap; later pages get a throwaway 1x1 canvas
                    // so Report can keep drawing without changing the preview.
                    if (page == 1) {
                        cv = new Canvas(preview);
                        cv.drawColor(0xFFFFFFFF);
                    } else {
                        // معاينة أول صفحة بس
                        cv = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
                    }
                    return cv;
                }

                // Nothing to finish, since the preview bitmap is kept and shown.
                @Override
                public void close(int page) {
                }
            });
            ImageView iv = new ImageView(this);
            iv.setImageBitmap(preview);
            iv.setAdjustViewBounds(true);
            iv.setBackground(U.round(this, 0xFFFFFFFF, 6));
            body.addView(iv, new LinearLayout.LayoutParams(-1, -2));
        } catch (Throwable e) {
            body.addView(U.tv(this, "تعذّر عرض المعاينة", 18, U.SUB, false));
        }
    }

    /**
     * Returns null if decoding throws, and that null is passed on to Report.draw.
     */
    Bitmap logo() {
        try {
            return BitmapFactory.decodeResource(getResources(), R.drawable.logo);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * The picked date is reduced to its start of day before it replaces cFrom or cTo, then the
     * screen is rebuilt.
     */
    void pickDate(boolean from) {
        D.pickDate(this, from ? cFrom : cTo, (y, m, d) -> {
            Calendar nc = Calendar.getInstance();
            nc.set(y, m, d);
            long t = U.startOfDay(nc.getTimeInMillis());
            if (from) cFrom = t;
            else cTo = t;
            build();
        });
    }

    void pickPatient() {
        List<JSONObject> l = Store.livePatients(this);
        // Index 0 is the no-filter entry, so list item i sits at index i + 1 and the callback
        // subtracts one.
        String[] n = new String[l.size() + 1];
        n[0] = "كل المرضى";
        for (int i = 0; i < l.size(); i++) n[i + 1] = l.get(i).optString("name");
        U.choose(this, "اختر المريض", n, which -> {
            pid = which == 0 ? "" : l.get(which - 1).optString("id");
            // Clearing the case keeps the case filter from pointing at another patient's case.
            cid = "";
            build();
        });
    }

    void pickCase() {
        List<JSONObject> l = new ArrayList<>();
        JSONArray cs = Store.cases(this);
        for (int i = 0; i < cs.length(); i++) {
            JSONObject o = cs.optJSONObject(i);
            // With a patient chosen, only that patient's cases are listed.
            if (pid.isEmpty() || o.optString("patientId").equals(pid)) l.add(o);
        }
        String[] n = new String[l.size() + 1];
        n[0] = "كل الأمراض";
        for (int i = 0; i < l.size(); i++) {
            // The patient name is prefixed only when no patient is selected and showPatient()
            // returns true.
            n[i + 1] = (pid.isEmpty() && showPatient()
                    ? Store.patientName(this, l.get(i).optString("patientId")) + " - "
                    : "") + l.get(i).optString("name");
        }
        U.choose(this, "اختر المرض", n, which -> {
            cid = which == 0 ? "" : l.get(which - 1).optString("id");
            build();
        });
    }

    /**
     * The first option sends straight to WhatsApp and the second opens the system chooser; any
     * error while making the files ends in a toast.
     */
    void export(boolean pdf) {
        U.choose(this, pdf ? "إرسال الـ PDF" : "إرسال الصورة",
                new String[]{"واتساب", "تطبيق آخر أو حفظ"}, which -> {
                    try {
                        ArrayList<Uri> uris = pdf ? makePdf() : makeImages();
                        share(uris, pdf ? "application/pdf" : "image/png", which == 0);
                    } catch (Throwable t) {
                        toast("حصلت مشكلة في إنشاء التقرير");
                    }
                });
    }

    /**
     * mkdirs returns false when the folder already exists, so its result is not checked.
     */
    File shareDir() {
        File d = new File(getCacheDir(), "share");
        d.mkdirs();
        return d;
    }

    Uri uriFor(File f) {
        // The URI carries only the file name under the share path; makePdf and makeImages write
        // their files directly in shareDir().
        return Uri.parse("content://" + PhotoProvider.AUTH + "/share/" + f.getName());
    }

    /**
     * Seconds since the epoch, used in exported file names.
     */
    String stamp() {
        return String.valueOf(System.currentTimeMillis() / 1000);
    }

    ArrayList<Uri> makePdf() throws Exception {
        final Report rep = report();
        final PdfDocument doc = new PdfDocument();
        // A one-element array lets the anonymous Sink hand the page started in open() over to
        // close().
        final PdfDocument.Page[] cur = new PdfDocument.Page[1];
        rep.draw(this, logo(), new Report.Sink() {
            @Override
            public Canvas open(int page) {
                // 595x842 points is A4, and the report draws at 1080x1528, so the canvas is scaled
                // by 595/1080 ≈ 0.5509 and 842/1528 ≈ 0.5510 to fit the page.
                PdfDocument.PageInfo pi = new PdfDocument.PageInfo.Builder(595, 842, page).create();
                cur[0] = doc.startPage(pi);
                Canvas cv = cur[0].getCanvas();
                cv.scale(595f / Report.PW, 842f / Report.PH);
                cv.drawColor(0xFFFFFFFF);
                return cv;
            }

            @Override
            public void close(int page) {
                // Each page must be finished before the next startPage, because PdfDocument allows
                // only one open page at a time.
                doc.finishPage(cur[0]);
            }
        });
        File f = new File(shareDir(), "Dawaa-report-" + stamp() + ".pdf");
        FileOutputStream os = new FileOutputStream(f);
        // Written only after draw returns, by which point every page has been finished.
        try { doc.writeTo(os); } finally { os.close(); doc.close(); }
        ArrayList<Uri> uris = new ArrayList<>();
        uris.add(uriFor(f));
        return uris;
    }

    ArrayList<Uri> makeImages() throws Exception {
        final Report rep = report();
        final ArrayList<Uri> uris = new ArrayList<>();
        final String st = stamp();
        final Bitmap[] bm = new Bitmap[1];
        // close() cannot throw checked exceptions, so a save failure is kept here and rethrown
        // after drawing ends; later pages are still written, and only the last failure is kept.
        final Exception[] err = new Exception[1];
        rep.draw(this, logo(), new Report.Sink() {
            @Override
            public Canvas open(int page) {
                bm[0] = Bitmap.createBitmap(Report.PW, Report.PH, Bitmap.Config.ARGB_8888);
                Canvas cv = new Canvas(bm[0]);
                cv.drawColor(0xFFFFFFFF);
                return cv;
            }

            @Override
            public void close(int page) {
                try {
                    // Pages share one stamp and differ by page number, for example
                    // report-<stamp>-2.png for page 2.
                    File f = new File(shareDir(), "report-" + st + "-" + page + ".png");
                    FileOutputStream os = new FileOutputStream(f);
                    bm[0].compress(Bitmap.CompressFormat.PNG, 100, os);
                    os.close();
                    uris.add(uriFor(f));
                } catch (Exception e) {
                    err[0] = e;
                }
                // Recycled whether or not the save worked, since open() creates a new bitmap for
                // each page.
                bm[0].recycle();
            }
        });
        if (err[0] != null) throw err[0];
        return uris;
    }

    void share(ArrayList<Uri> uris, String type, boolean wa) {
        Intent i;
        // A single file uses ACTION_SEND with one stream; several pages use ACTION_SEND_MULTIPLE
        // with the whole list.
        if (uris.size() == 1) {
            i = new Intent(Intent.ACTION_SEND);
            i.putExtra(Intent.EXTRA_STREAM, uris.get(0));
        } else {
            i = new Intent(Intent.ACTION_SEND_MULTIPLE);
            i.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        }
        i.setType(type);
        i.putExtra(Intent.EXTRA_TEXT, "تقرير الدواء");
        // The read grant covers the URIs in the ClipData, so every URI is added to it, not just
        // the first.
        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        ClipData cd = ClipData.newRawUri("", uris.get(0));
        for (int x = 1; x < uris.size(); x++) cd.addItem(new ClipData.Item(uris.get(x)));
        i.setClipData(cd);
        if (wa) {
            // Tries the regular package and then the business one; the first startActivity that
            // does not throw ends the method.
            for (String pkg : new String[]{"com.whatsapp", "com.whatsapp.w4b"}) {
                try {
                    Intent wi = new Intent(i);
                    wi.setPackage(pkg);
                    startActivity(wi);
                    return;
                } catch (Throwable t) {
                }
            }
            // If neither package starts, the code falls through to the chooser.
            toast("واتساب مش موجود، اختار تطبيق تاني");
        }
        try {
            startActivity(Intent.createChooser(i, "إرسال التقرير"));
        } catch (Throwable t) {
            toast("مفيش تطبيق يستقبل الملف");
        }
    }
}

/*
 * Builds the home screen from stored medicines, appointments and scheduled doses. The screen is
 * rebuilt from scratch on every resume, on a found update, after a dose is recorded and when the
 * walkthrough finishes. onCreate and onResume first let Sched.tick bring due doses up to date, and
 * onResume may route to the intro or permissions screen. build() then clears body and appends
 * cards in a fixed order: the verse and walkthrough cards, alert banners, the next-dose card,
 * today's progress, quick tiles, the next appointment, ad slots and the signature row. Refill,
 * progress and appointment data are narrowed by matchesFilter.
 */
package com.nortavel.dawaa;

import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Base {
    /**
     * Static, so it lasts for the whole process and resets only when the process restarts. It
     * ensures onResume launches the intro or permissions screen at most once per process, even
     * though returning from that screen triggers onResume again.
     */
    static boolean shownPerms;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        page("دوائي", 0);
        Sched.tick(this);        // materialize due events at app open
        welcomeOnce();
    }

    void welcomeOnce() {      // a small calm notice the first time (a centered card, tappable to close)
        // seen_welcome is written only when the dialog is closed with the checkbox ticked. If it
        // is closed any other way, the card appears again the next time the activity is created.
        if (Store.sp(this).getBoolean("seen_welcome", false)) return;
        LinearLayout card = U.col(this); card.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        card.setBackground(U.round(this, U.CARD, 24));
        card.setPadding(U.dp(this, 18), U.dp(this, 12), U.dp(this, 18), U.dp(this, 16));
        LinearLayout top = U.row(this);     // close X at the start (right in RTL)
        // Zero width with weight 1 lets the title take the free space and pushes the ✕ to the
        // row's far end.
        top.addView(U.tv(this, "قبل ما تبدأ", 21, U.TEXT, true), new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        TextView x = U.tv(this, "✕", 20, U.MUTED, true);
        x.setPadding(U.dp(this, 12), U.dp(this, 4), U.dp(this, 4), U.dp(this, 8)); x.setGravity(Gravity.CENTER);
        top.addView(x); card.addView(top, -1, WRAP_CONTENT);
        card.addView(bullet("التطبيق لا ينصح بأي دواء إلا بموافقة الطبيب."));
        card.addView(bullet("سجّل علاجك ومواعيد الكشف عند الدكتور في مكان واحد."));
        card.addView(bullet("هيوصلك تنبيه في ميعاد كل جرعة، حتى والموبايل مقفول."));
        CheckBox noShow = new CheckBox(this); noShow.setText(U.ar("عدم العرض مجددًا")); noShow.setTextSize(15);
        noShow.setTextColor(U.MUTED); noShow.setGravity(Gravity.CENTER_VERTICAL); noShow.setPadding(0, U.dp(this, 6), 0, 0);
        card.addView(noShow, -1, WRAP_CONTENT);

        Dialog dlg = new Dialog(this);
        dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The card sits inside a padded root so the rounded card keeps a margin once the window
        // background is made transparent.
        LinearLayout root = U.col(this); root.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        root.setPadding(U.dp(this, 18), U.dp(this, 18), U.dp(this, 18), U.dp(this, 18));
        root.addView(card, -1, WRAP_CONTENT);
        dlg.setContentView(root);
        // A transparent window background removes the default dialog frame so only the rounded
        // card shows. The 0.45 dim darkens the home screen behind it.
        if (dlg.getWindow() != null) { dlg.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT)); dlg.getWindow().setDimAmount(0.45f); }
        // A tap outside dismisses the dialog without running close, so the checkbox choice is not
        // saved on that path.
        dlg.setCanceledOnTouchOutside(true);
        // The ✕ and the button share this listener. The preference is written asynchronously with
        // apply() and only when the box is ticked.
        View.OnClickListener close = v -> { if (noShow.isChecked()) Store.sp(this).edit().putBoolean("seen_welcome", true).apply(); dlg.dismiss(); };
        x.setOnClickListener(close);
        // The button is added last, under the checkbox, because it needs close, which in turn
        // needs dlg to exist.
        card.addView(U.btn(this, "تمام", U.GREEN, close), U.lp(this, -1, WRAP_CONTENT, 0, 6));
        dlg.show();
    }

    /**
     * One bullet line: a 7dp rounded dot, pushed 6dp down to sit beside the first text line, then
     * weighted text that wraps in the remaining width.
     */
    View bullet(String text) {
        LinearLayout r = U.row(this); r.setGravity(Gravity.TOP); r.setPadding(0, U.dp(this, 7), 0, 0);
        View dot = new View(this); dot.setBackground(U.round(this, U.ACCENT, 4));
        LinearLayout.LayoutParams dl = new LinearLayout.LayoutParams(U.dp(this, 7), U.dp(this, 7));
        dl.setMargins(0, U.dp(this, 6), 0, 0); r.addView(dot, dl);
        TextView t = U.tv(this, text, 16, U.TEXT, false); t.setLineSpacing(0, 1.15f);
        LinearLayout.LayoutParams tl = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1); tl.setMargins(U.dp(this, 9), 0, 0, 0);
        r.addView(t, tl); return r;
    }

    void verseCard() {                     // calming Quran verse card
        LinearLayout v = U.card(this, U.CARD2); v.setGravity(Gravity.CENTER_HORIZONTAL);
        TextView az = U.tv(this, "﴿ وَإِذَا مَرِضْتُ فَهُوَ يَشْفِينِ ﴾", 24, U.ACCENT, false);
        az.setTypeface(U.VERSE); az.setGravity(Gravity.CENTER); v.addView(az, -1, WRAP_CONTENT);
        // Appended straight to body, so it must be called after body has been cleared. build()
        // calls it first.
        body.addView(v, U.lp(this, -1, WRAP_CONTENT, 0, 2));
    }

    @Override protected void onResume() {
        super.onResume();
        // The intro comes first. Because launching it sets shownPerms, the permissions screen
        // cannot also open in the same process. It opens on a later process start, once intro is
        // stored as true but onboarded is not.
        if (!Store.sp(this).getBoolean("intro", false) && !shownPerms) { shownPerms = true; startActivity(new Intent(this, IntroActivity.class)); }
        else if (!Store.sp(this).getBoolean("onboarded", false) && !shownPerms) { shownPerms = true; startActivity(new Intent(this, PermsActivity.class)); }
        // Runs before build() so the active-dose banner and card reflect the current time.
        Sched.tick(this);           // catch any missed doses
        build();
        // build() first runs with whatever update state is already known. The callback rebuilds
        // only when an update is found, which makes the update banner appear.
        Update.checkIfDue(this, hasUpdate -> { if (hasUpdate) build(); });
    }

    /**
     * Shared look for all top alerts: bold white text on a ripple of the given colour, with press
     * feedback.
     */
    TextView banner(String text, int color, View.OnClickListener go) {
        TextView b = U.tv(this, text, 17, 0xFFFFFFFF, true);
        b.setPadding(U.dp(this, 14), U.dp(this, 11), U.dp(this, 14), U.dp(this, 11));
        b.setBackground(U.ripple(this, color, 16)); b.setOnClickListener(go); U.pressFx(b); return b;
    }

    void build() {
        // Starting from an empty body keeps repeat calls from duplicating cards.
        body.removeAllViews();
        verseCard();
        coachCard();                   // first-run guided walkthrough card (clears itself when done)
        long now = System.currentTimeMillis();
        // This list drives both the red banner and the choice between the urgent and normal dose
        // card below.
        List<Sched.Dose> active = Sched.active(this, true);    // doses due right now

        if (!active.isEmpty()) {       // 1) an active reminder (opens full-screen)
            body.addView(banner("في دواء مستني دلوقتي — اضغط", 0xFFC62728,
                v -> startActivity(new Intent(this, AlarmActivity.class))), U.lp(this, -1, WRAP_CONTENT, 0, 5));
        }
        int missingPerms = Perms.missingRequired(this);
        if (missingPerms > 0) {        // 2) incomplete permissions (important only)
            body.addView(banner(U.ar("" + missingPerms) + " أذونات ناقصة — اضغط للتفعيل", U.ORANGE,
                v -> startActivity(new Intent(this, PermsActivity.class))), U.lp(this, -1, WRAP_CONTENT, 0, 5));
        }
        if (Update.available(this)) {  // 3) new update
            body.addView(banner("نسخة أحدث (" + U.ar(Update.latestName(this)) + ") — اضغط للتحميل", U.GREEN,
                v -> Update.download(this)), U.lp(this, -1, WRAP_CONTENT, 0, 5));
        }
        JSONArray meds = Store.meds(this);
        for (int i = 0; i < meds.length(); i++) {   // 3.5) a medicine nearly out — refill reminder
            JSONObject m = meds.optJSONObject(i);
            // A medicine is skipped if it has ended (a positive timestamp), is paused, or has no
            // stock count (a missing pills value reads as -1), or if its patientId fails the
            // filter.
            if (m.optLong("ended") > 0 || Sched.isPaused(m) || m.optInt("pills", -1) < 0 || !matchesFilter(m.optString("patientId"))) continue;
            // The threshold comes from alert and defaults to 5. For example, with pills 3 and no
            // alert, 3 ≤ 5 gives a "3 left" banner. With pills 0, the "finished" wording is used
            // instead.
            if (m.optInt("pills") <= m.optInt("alert", 5)) {
                final String mid = m.optString("id");
                String msg = m.optInt("pills") == 0 ? (m.optString("name") + " خلص") : (m.optString("name") + " قرب يخلص، باقي " + U.ar("" + m.optInt("pills")) + " حبة");
                body.addView(banner(msg, U.ORANGE, v -> startActivity(new Intent(this, MedEditActivity.class).putExtra("id", mid))), U.lp(this, -1, WRAP_CONTENT, 0, 2));
                // Only the first matching medicine in stored order gets a banner.
                break;
            }
        }

        // Today's dose card
        Sched.Dose next = !active.isEmpty() ? active.get(0) : Sched.nextUpcoming(this);
        // If any dose is active, the card takes the danger colour and shows the first active dose.
        // Otherwise it shows the next upcoming dose on the hero card.
        boolean urgent = !active.isEmpty();
        LinearLayout doseCard = urgent ? U.card(this, U.DANGER) : U.hero(this);
        doseCard.setPadding(U.dp(this, 18), U.dp(this, 16), U.dp(this, 18), U.dp(this, 16));
        doseCard.addView(U.tv(this, urgent ? "ميعاد الدوا دلوقتي" : "الجرعة الجاية", 17, 0xE0FFFFFF, false));
        // With no dose to show, the text separates "no medicines yet" from "medicines exist but
        // nothing is upcoming".
        if (next == null) {
            doseCard.addView(U.tv(this,
                    meds.length() == 0 ? "ابدأ بإضافة دواء" : "مفيش جرعات جاية", 27, 0xFFFFFFFF, true), U.lp(this, -1, -2, 0, 2));
            if (meds.length() == 0) doseCard.addView(U.tv(this,
                    "دقيقتين وتكون خلصت: اسم الدواء، الجرعة، وكام مرة في اليوم.", 17, 0xE0FFFFFF, false), U.lp(this, -1, -2, 0, 1));
            // If there are no medicines, an add button is always shown, whether or not the
            // walkthrough is running.
            if (meds.length() == 0) {         // explicit, always-available path to add the first dose
                // True only at walkthrough step 1. The button label then matches the step-1 card's
                // wording, and the button is highlighted with Coach.mark.
                boolean firstStep = coachStart();
                Button addFirst = U.btn(this, firstStep ? "＋ دوا جديد" : "＋ إضافة دواء", U.GREEN,
                    v -> startActivity(new Intent(this, MedEditActivity.class).putExtra("coach", Coach.pending(this))));
                // The if guards only the mark. addView runs in both cases.
                if (firstStep) Coach.mark(addFirst); doseCard.addView(addFirst, U.lp(this, -1, WRAP_CONTENT, 0, 2));
            }
        } else {
            LinearLayout top = U.row(this);
            top.addView(U.tv(this, U.clock(next.due), 34, urgent ? 0xFFFFFFFF : U.ACCENT, true),
                    new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
            top.addView(U.tv(this, U.until(next.due), 16, 0xE0FFFFFF, true));
            doseCard.addView(top, U.lp(this, -1, WRAP_CONTENT, 0, 1));
            // The dose text and its separator are added only when dose is non-empty.
            doseCard.addView(U.tv(this, next.name + (next.dose.isEmpty() ? "" : "  ·  " + next.dose), 26, 0xFFFFFFFF, true),
                    U.lp(this, -1, WRAP_CONTENT, 0, 1));
            // The patient name is appended only when showPatient() allows it.
            doseCard.addView(U.tv(this,
                    U.dayLabel(next.due) + (showPatient() ? "  ·  " + next.pname : ""), 15, 0xE0FFFFFF, false),
                    U.lp(this, -1, WRAP_CONTENT, 0, 0));
            // An urgent dose sends the user to the alarm screen. Otherwise the button records the
            // shown dose through takeNow.
            if (urgent) doseCard.addView(U.btn(this, "افتح شاشة الدواء", 0xFFC62728,
                v -> startActivity(new Intent(this, AlarmActivity.class))), U.lp(this, -1, WRAP_CONTENT, 0, 3));
            else doseCard.addView(U.btn(this, "خدت الجرعة", U.GREEN, v -> takeNow(next)),
                    U.lp(this, -1, WRAP_CONTENT, 0, 3));
        }
        body.addView(doseCard, U.lp(this, -1, WRAP_CONTENT, 0, 3));

        // Inclusive range covering the current day: s1 is the last millisecond, s0 + 86,400,000 −
        // 1.
        long s0 = U.startOfDay(now), s1 = s0 + Sched.DAY - 1;
        int tot = 0, ttk = 0;
        for (Sched.Dose d : Sched.doses(this, s0, s1)) {
            if (!matchesFilter(d.pid)) continue;
            // Status 2 is counted as taken. For example, 3 taken out of 4 doses gives a bar at
            // 0.75.
            tot++; if (d.status == Sched.TAKEN) ttk++;
        }
        LinearLayout prog = U.card(this);
        LinearLayout pr = U.row(this);
        pr.addView(U.tv(this,
                tot == 0 ? "مفيش جرعات النهاردة" : ("النهاردة: اتاخد " + U.ar("" + ttk) + " من " + U.ar("" + tot)), 18, U.TEXT, true),
                new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        // The chip switches to tab index 4.
        pr.addView(U.chip(this, "السجل ›", false, v -> goTab(4)));
        prog.addView(pr);
        // The bar is skipped when tot is 0, so there is no division by zero.
        if (tot > 0) prog.addView(U.bar(this, (float) ttk / tot, U.OK), U.lp(this, -1, U.dp(this, 8), 0, 2));
        body.addView(prog, U.lp(this, -1, WRAP_CONTENT, 0, 2));

        body.addView(U.head(this, "متابعة سريعة"));
        LinearLayout quick = U.row(this);
        // With baseline alignment off, tiles whose labels wrap differently stay aligned at the
        // top. Each tile gets weight 1 for equal width and matches the row's height.
        quick.setBaselineAligned(false);
        quick.addView(tile(R.drawable.ic_pill, "دواء جديد",
            v -> startActivity(new Intent(this, MedEditActivity.class).putExtra("coach", Coach.pending(this)))),
            U.lp(this, 0, -1, 1, 1));
        quick.addView(tile(R.drawable.ic_calendar, "موعد جديد",
            v -> startActivity(new Intent(this, ApptEditActivity.class))), U.lp(this, 0, -1, 1, 1));
        quick.addView(tile(R.drawable.ic_chart, "التقارير",
            v -> startActivity(new Intent(this, ReportsActivity.class))), U.lp(this, 0, -1, 1, 1));
        quick.addView(tile(R.drawable.ic_people, "المرضى",
            v -> startActivity(new Intent(this, PatientsActivity.class))), U.lp(this, 0, -1, 1, 1));
        body.addView(quick, U.lp(this, -1, WRAP_CONTENT, 0, 0));

        // Next appointment card
        JSONObject a = nextAppt();
        // The card shows the appointment chosen by nextAppt, or a placeholder when there is none.
        LinearLayout ap = U.card(this);
        LinearLayout ar = U.row(this);
        LinearLayout at = U.col(this);
        at.addView(U.tv(this, "الموعد الجاي", 15, U.MUTED, false));
        if (a == null) at.addView(U.tv(this, "مفيش مواعيد مسجلة", 18, U.TEXT, true));
        else {
            at.addView(U.tv(this, a.optString("doctor"), 20, U.TEXT, true));
            at.addView(U.tv(this, U.dayLabel(a.optLong("when")) + "  ·  " + U.clock(a.optLong("when")), 15, U.ACCENT, true));
        }
        ar.addView(at, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        ar.addView(U.tv(this, "›", 24, U.MUTED, true));
        ap.addView(ar);
        // With no appointment, a tap opens a blank editor. Otherwise it opens the editor with the
        // appointment's id.
        ap.setOnClickListener(v -> startActivity(a == null
            ? new Intent(this, ApptEditActivity.class)
            : new Intent(this, ApptEditActivity.class).putExtra("id", a.optString("id"))));
        U.pressFx(ap);
        body.addView(ap, U.lp(this, -1, WRAP_CONTENT, 0, 2));

        adSlot("home_strip");
        adSlot("home_card");

        // Muted maker signature — taps open the About screen.
        LinearLayout sig = U.row(this); sig.setGravity(Gravity.CENTER); sig.setPadding(0, U.dp(this, 14), 0, U.dp(this, 10));
        // The drawable is chosen to suit the current dark or light theme.
        ImageView mark = new ImageView(this); mark.setImageResource(U.dark() ? R.drawable.bunyan_mark_dark : R.drawable.bunyan_mark);
        mark.setAlpha(0.92f); mark.setAdjustViewBounds(true);        // keep the mark's aspect (no stretch)
        sig.addView(mark, new LinearLayout.LayoutParams(U.dp(this, 34), U.dp(this, 24)));
        TextView an = U.tv(this, "مِثال", 17, U.MUTED, true);
        an.setPadding(U.dp(this, 8), 0, 0, 0); sig.addView(an);
        sig.setOnClickListener(v -> startActivity(new Intent(this, AboutActivity.class)));
        U.pressFx(sig); body.addView(sig, -1, WRAP_CONTENT);
    }

    /**
     * True only at the walkthrough's first step: the walkthrough is pending and no medicine id has
     * been stored under coach_pending yet.
     */
    boolean coachStart() {
        return Coach.pending(this) && Store.sp(this).getString("coach_pending", "").length() == 0;
    }

    /**
     * A non-empty coach_pending holds the id of the medicine added during the walkthrough. It
     * selects the final-step card instead of step 1.
     */
    void coachCard() {                 // first-run guided walkthrough — appears at the top of Home, clears itself
        if (!Coach.pending(this)) return;
        String mid = Store.sp(this).getString("coach_pending", "");
        if (mid.length() == 0) {       // step 1: add your first medicine
            body.addView(Coach.card(this, 1, "خلّينا نسجّل أول دوا",
                "دوس على «＋ دوا جديد» اللي معلّم عليه. ٥ خطوات صغيرة وبعدها الدوا متسجل والتنبيه شغال.", true),
                U.lp(this, -1, WRAP_CONTENT, 0, 3));
            return;
        }
        // If that medicine no longer exists, the key is removed so the next build falls back to
        // step 1.
        JSONObject m = Store.med(this, mid); if (m == null) { Store.sp(this).edit().remove("coach_pending").apply(); return; }
        String name = m.optString("name"); Sched.Dose next = Sched.nextUpcoming(this);
        // Compares names with the single soonest dose overall. A medicine whose first dose is not
        // the soonest gets the second wording.
        boolean onClock = next != null && name.equals(next.name);
        LinearLayout card = Coach.card(this, 5,
            onClock ? "تمام، الدوا اتسجل" : "الدوا اتسجل",
            onClock
                ? ("اتسجل «" + name + "» ✓ والتنبيه متظبط على " + U.clock(next.due) + " " + U.dayLabel(next.due) +
                   ". هتلاقي الدوا في تبويب «الأدوية»، وكل جرعة هتسجّلها بضغطة.")
                : ("اتسجل «" + name + "» ✓ بس مفيش تنبيه متظبط — افتح الدوا وزوّد ميعاد جرعة."), false);
        // Closes the walkthrough and rebuilds so the card drops once Coach.pending stops reporting
        // true.
        card.addView(U.btn(this, "تمام", U.GREEN, v -> { Coach.done(this); build(); }), U.lp(this, -1, WRAP_CONTENT, 0, 2));
        body.addView(card, U.lp(this, -1, WRAP_CONTENT, 0, 3));
    }

    // Render one ad card.
    LinearLayout adCard(final Ads.Ad a) {
        // An ad card: an "ad" tag, then an optional image, title and body, each added only when
        // non-empty. The card is clickable only when a link is present.
        LinearLayout card = U.card(this);
        card.setPadding(U.dp(this, 12), U.dp(this, 12), U.dp(this, 12), U.dp(this, 12));
        // The image is decoded only when a reference is given. A null result just omits the image.
        final Bitmap bmp = a.image.isEmpty() ? null : Ads.bitmap(a.image);
        // Image height in dp: "small" gives 100, "large" gives 200, and any other value gives 150.
        int imgDp = a.size.equals("small") ? 100 : (a.size.equals("large") ? 200 : 150);
        TextView ad = U.tv(this, "إعلان", 11, U.MUTED, false);
        ad.setBackground(U.round(this, U.CARD2, 6));
        ad.setPadding(U.dp(this, 6), U.dp(this, 1), U.dp(this, 6), U.dp(this, 1));
        card.addView(ad, U.lp(this, WRAP_CONTENT, WRAP_CONTENT, 0, 1));
        if (bmp != null) {          // optional image
            ImageView iv = new ImageView(this);
            iv.setImageBitmap(bmp);
            iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
            card.addView(iv, U.lp(this, -1, U.dp(this, imgDp), 0, 1));
        }
        if (!a.title.isEmpty()) card.addView(U.tv(this, a.title, 18, U.TEXT, true), U.lp(this, -1, WRAP_CONTENT, 0, 1));
        if (!a.body.isEmpty())  card.addView(U.tv(this, a.body, 15, U.MUTED, false), U.lp(this, -1, WRAP_CONTENT, 0, 0));
        if (!a.link.isEmpty()) {
            final String link = a.link;
            // Any failure to open the link, such as no app able to handle it, is swallowed, so the
            // tap does nothing.
            card.setOnClickListener(v -> { try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link))); } catch (Throwable ignore) {} });
            U.pressFx(card);
        }
        return card;
    }

    /**
     * A quick-action tile: a 26dp icon tinted with the accent colour above a centered bold label.
     * The whole tile is clickable.
     */
    LinearLayout tile(int iconRes, String label, View.OnClickListener go) {
        LinearLayout t = U.card(this); t.setGravity(Gravity.CENTER_HORIZONTAL);
        t.setPadding(U.dp(this, 6), U.dp(this, 14), U.dp(this, 6), U.dp(this, 12));
        ImageView ic = new ImageView(this);
        ic.setImageResource(iconRes);
        ic.setColorFilter(U.ACCENT);
        t.addView(ic, new LinearLayout.LayoutParams(U.dp(this, 26), U.dp(this, 26)));
        TextView l = U.tv(this, label, 14, U.TEXT, true); l.setGravity(Gravity.CENTER); l.setPadding(0, U.dp(this, 8), 0, 0);
        t.addView(l, U.lp(this, -1, WRAP_CONTENT, 0, 0));
        t.setOnClickListener(go); U.pressFx(t); return t;
    }

    /**
     * A text-only tile with three centered lines: a large accent title, a message and a muted
     * subtitle.
     */
    LinearLayout tile(String title, String msg, String sub, View.OnClickListener go) {   // text-only tile
        LinearLayout t = U.card(this); t.setGravity(Gravity.CENTER_HORIZONTAL);
        t.setPadding(U.dp(this, 8), U.dp(this, 14), U.dp(this, 8), U.dp(this, 12));
        TextView big = U.tv(this, title, 24, U.ACCENT, true); big.setGravity(Gravity.CENTER);
        t.addView(big);
        TextView l = U.tv(this, msg, 17, U.TEXT, true); l.setGravity(Gravity.CENTER);
        t.addView(l, U.lp(this, -1, WRAP_CONTENT, 0, 0));
        TextView s = U.tv(this, sub, 14, U.MUTED, false); s.setGravity(Gravity.CENTER);
        t.addView(s);
        t.setOnClickListener(go); U.pressFx(t); return t;
    }

    /**
     * "Early" means due more than one hour (3,600,000 ms) from now. A dose due in 90 minutes asks
     * for confirmation first. One due in 30 minutes, or already past, is recorded at once.
     */
    void takeNow(final Sched.Dose d) {
        final boolean early = d.due - System.currentTimeMillis() > 3600000L;
        // Records the dose as taken at the current time, shows a toast and rebuilds so the cards
        // and progress update.
        Runnable rec = () -> {
            Sched.markTaken(this, d, System.currentTimeMillis()); toast("اتسجلت الجرعة"); build();
        };
        if (early) U.confirm(this, "الجرعة لسه بعيدة (" + U.until(d.due) + "). تسجلها اتاخدت دلوقتي؟", "أيوه خدتها", rec);
        else rec.run();
    }

    /**
     * Returns the earliest appointment that is not done, not more than one hour in the past, and
     * passes the patient filter. At 10:00, an appointment at 9:15 still qualifies and one at 8:50
     * is skipped.
     */
    JSONObject nextAppt() {
        JSONArray arr = Store.appts(this); long now = System.currentTimeMillis();
        JSONObject best = null;
        for (int i = 0; i < arr.length(); i++) {
            JSONObject a = arr.optJSONObject(i);
            if (a.optBoolean("done") || a.optLong("when") < now - 3600000L || !matchesFilter(a.optString("pid"))) continue;
            // A strict < keeps the first stored entry when two appointments share the same time.
            if (best == null || a.optLong("when") < best.optLong("when")) best = a;
        }
        return best;
    }
}

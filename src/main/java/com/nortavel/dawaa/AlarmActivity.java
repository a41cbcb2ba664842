/*
 * Shows a full-screen alarm over the lock screen for the first dose that Sched.active returns, and
 * records it as taken only after a finger stays down for Store.hold seconds. build creates the
 * views once, and load fills them on every resume, and on new intents while not confirmed, or
 * finishes when nothing is due. A press starts tickRun, which polls every 30 ms to advance the bar
 * and calls done once the hold time is reached. Lifting the finger clears downAt, which stops the
 * loop. done and snooze both stop RingService, then either load the next due dose or close.
 */
package com.nortavel.dawaa;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

/** The full-screen ring. Hold anywhere for the configured seconds, so a
 *  short tap can't dismiss it. */
public class AlarmActivity extends Activity {

    private LinearLayout root;
    private TextView title, sub, hint, name, dose, count;
    private ImageView img, bigIcon;
    private ProgressBar bar;
    private Button snz;

    /**
     * The dose on screen; it stays null until load finds one, and touch and snooze ignore input
     * while it is null.
     */
    private Sched.Dose cur;
    /**
     * The required hold in milliseconds, taken as Store.hold seconds times 1000, so 3 gives 3000.
     */
    private int holdMs;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The uptime at which the press began; 0 means no finger is down, and tickRun stops as soon as
     * it sees 0.
     */
    private long downAt = 0;
    /**
     * Set by done; it blocks touches, snooze and reloads from onNewIntent until load clears it
     * again.
     */
    private boolean confirmed = false;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        // These activity methods exist from API 27 on; the window flags below are added on every
        // version.
        if (Build.VERSION.SDK_INT >= 27) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        build();
    }

    private void build() {
        root = U.col(this);
        root.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        int p = U.dp(this, 20);
        root.setPadding(p, U.dp(this, 26), p, U.dp(this, 18));

        // header
        FrameLayout iconDot = new FrameLayout(this);
        iconDot.setBackground(U.round(this, 0x2EFFFFFF, 40));
        ImageView pill = new ImageView(this);
        pill.setImageResource(R.drawable.ic_pill);
        pill.setColorFilter(Color.WHITE);
        int s = U.dp(this, 30);
        iconDot.addView(pill, new FrameLayout.LayoutParams(s, s, Gravity.CENTER));
        root.addView(iconDot, new LinearLayout.LayoutParams(U.dp(this, 76), U.dp(this, 76)));
        LinearLayout.LayoutParams ip = (LinearLayout.LayoutParams) iconDot.getLayoutParams();
        ip.bottomMargin = U.dp(this, 12);

        title = U.tv(this, "حان وقت الدواء", 30, Color.WHITE, true);
        title.setGravity(Gravity.CENTER);
        sub = U.tv(this, "", 15, 0xCCFFFFFF, false);
        sub.setGravity(Gravity.CENTER);
        root.addView(title, -1, -2);
        root.addView(sub, U.lp(this, -1, -2, 0, 4));

        // photo card
        LinearLayout card = U.col(this);
        card.setGravity(Gravity.CENTER);
        GradientDrawable cd = U.round(this, 0x1FFFFFFF, 28);
        cd.setStroke(U.dp(this, 1), 0x33FFFFFF);
        card.setBackground(cd);
        img = new ImageView(this);
        img.setScaleType(ImageView.ScaleType.FIT_CENTER);
        bigIcon = new ImageView(this);
        bigIcon.setImageResource(R.drawable.ic_pill);
        bigIcon.setColorFilter(0x99FFFFFF);
        FrameLayout photo = new FrameLayout(this);
        photo.addView(img, new FrameLayout.LayoutParams(-1, -1, Gravity.CENTER));
        int bs = U.dp(this, 88);
        photo.addView(bigIcon, new FrameLayout.LayoutParams(bs, bs, Gravity.CENTER));
        card.addView(photo, new LinearLayout.LayoutParams(-1, -1));
        // Zero height with weight 1 lets the photo card take whatever vertical space the other
        // rows leave.
        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(-1, 0, 1);
        cp.topMargin = cp.bottomMargin = U.dp(this, 14);
        root.addView(card, cp);

        // info
        name = U.tv(this, "", 34, Color.WHITE, true);
        name.setGravity(Gravity.CENTER);
        dose = U.tv(this, "", 21, 0xE6FFFFFF, false);
        dose.setGravity(Gravity.CENTER);
        count = U.tv(this, "", 14, 0xAAFFFFFF, false);
        count.setGravity(Gravity.CENTER);
        root.addView(name, -1, -2);
        root.addView(dose, U.lp(this, -1, -2, 0, 4));
        root.addView(count, U.lp(this, -1, -2, 0, 4));

        // hold bar card
        LinearLayout hold = U.col(this);
        GradientDrawable hd = U.round(this, 0x26FFFFFF, 20);
        hd.setStroke(U.dp(this, 1), 0x33FFFFFF);
        hold.setBackground(hd);
        hold.setPadding(U.dp(this, 16), U.dp(this, 12), U.dp(this, 16), U.dp(this, 12));
        hint = U.tv(this, "", 17, Color.WHITE, true);
        hint.setGravity(Gravity.CENTER);
        bar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        // The bar runs from 0 to 1000, so progress is thousandths of the hold time, as tickRun
        // computes it.
        bar.setMax(1000);
        bar.setProgressTintList(ColorStateList.valueOf(Color.WHITE));
        bar.setProgressBackgroundTintList(ColorStateList.valueOf(0x3DFFFFFF));
        hold.addView(hint, -1, -2);
        hold.addView(bar, U.lp(this, -1, U.dp(this, 18), 0, 10));
        root.addView(hold, U.lp(this, -1, -2, 0, 8));

        // snooze
        snz = U.btn(this, "تأجيل " + U.ar(String.valueOf(Sched.SNOOZE_MIN)) + " دقايق",
                0x33FFFFFF, v -> snooze());
        root.addView(snz, U.lp(this, -1, -2, 0, 8));

        // The listener sits on the root so a press anywhere counts; touch returns true so the root
        // goes on receiving UP and CANCEL.
        root.setOnTouchListener((v, ev) -> touch(ev));
        setContentView(root);
    }

    /**
     * Reloading on every resume refreshes the screen whenever the activity comes back to the
     * front.
     */
    @Override protected void onResume() { super.onResume(); load(); }

    @Override protected void onNewIntent(Intent i) {
        super.onNewIntent(i);
        setIntent(i);
        // Skipped while confirmed so the green success screen stays up until done's delayed
        // callback decides what comes next.
        if (!confirmed) load();
    }

    /**
     * Resets all hold state for the first due dose, or stops the ring and closes when nothing is
     * due.
     */
    private void load() {
        List<Sched.Dose> due = Sched.active(this);
        if (due.isEmpty()) {
            Toast.makeText(this, "مفيش دواء مطلوب دلوقتي", Toast.LENGTH_SHORT).show();
            RingService.stop(this);
            finish();
            return;
        }
        cur = due.get(0);
        holdMs = Store.hold(this) * 1000;
        confirmed = false;
        downAt = 0;
        setColor(U.RED);
        title.setText("حان وقت الدواء");
        // The patient name is shown only when more than one live patient exists.
        String lead = Store.livePatients(this).size() > 1 ? cur.pname + "  |  " : "";
        // The case label is added only when the dose has a non-empty caseId.
        sub.setText(lead + (cur.caseId.isEmpty() ? "" : cur.kase + "  |  ")
                + "ميعاده " + U.clock(cur.due));
        snz.setVisibility(View.VISIBLE);

        name.setText(cur.name);
        dose.setText(cur.dose);
        // With three doses due, a "1 of 3" part is added; a pills value below 0 leaves out the
        // remaining-pills part.
        count.setText((due.size() > 1 ? "دواء ١ من " + U.ar(String.valueOf(due.size())) + "   " : "")
                + (cur.pills >= 0 ? "باقي " + U.ar(String.valueOf(cur.pills)) + " حبة" : ""));
        hint.setText("اضغط بإصبعك على أي مكان في الشاشة واستمر "
                + U.ar(String.valueOf(Store.hold(this))) + " ثواني");
        bar.setProgress(0);

        // When U.photo gives no bitmap, the large pill icon is shown in place of the photo.
        Bitmap bm = U.photo(cur.photo, 900);
        if (bm != null) {
            img.setImageBitmap(bm);
            img.setVisibility(View.VISIBLE);
            bigIcon.setVisibility(View.GONE);
        } else {
            img.setVisibility(View.GONE);
            bigIcon.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Draws a three-stop vertical gradient, 6% toward white at the top, the base colour in the
     * middle and 22% toward black at the bottom, and tints both system bars.
     */
    private void setColor(int c) {
        GradientDrawable g = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{U.blend(c, Color.WHITE, 0.06f), c,
                        U.blend(c, Color.BLACK, 0.22f)});
        root.setBackground(g);
        getWindow().setStatusBarColor(c);
        getWindow().setNavigationBarColor(c);
    }

    private boolean touch(MotionEvent ev) {
        // Events are still consumed while ignored, so the gesture stays with the root.
        if (confirmed || cur == null) return true;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downAt = SystemClock.uptimeMillis();
                handler.post(tickRun);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Clearing downAt ends tickRun at its next run, so a release before the hold time
                // records nothing.
                downAt = 0;
                bar.setProgress(0); // releasing early resets the hold
                break;
        }
        return true;
    }

    private final Runnable tickRun = new Runnable() {
        @Override public void run() {
            if (downAt == 0 || confirmed) return;
            // For example, with holdMs 3000 and 1500 ms held, the bar gets 1500*1000/3000 = 500,
            // which is half; the value is capped at 1000.
            long ms = SystemClock.uptimeMillis() - downAt;
            bar.setProgress((int) Math.min(1000, ms * 1000 / holdMs));
            if (ms >= holdMs) done();
            else handler.postDelayed(this, 30);
        }
    };

    private void done() {
        // confirmed is set first so that further touches, tickRun and snooze all stop at once.
        confirmed = true;
        Sched.markTaken(this, cur, System.currentTimeMillis());
        RingService.stop(this);
        // A vibration failure is swallowed so that the recorded dose still gets the success
        // screen.
        try { ((Vibrator) getSystemService(VIBRATOR_SERVICE)).vibrate(300); } catch (Throwable ig) {}
        setColor(U.GREEN);
        snz.setVisibility(View.GONE);
        title.setText("تم التسجيل");
        hint.setText("اتسجل إنك خدت: " + cur.name);
        bar.setProgress(1000);
        // After 1.6 s the screen either shows the next due dose or closes if none is left.
        handler.postDelayed(() -> {
            if (Sched.active(this).isEmpty()) finish();
            else load();
        }, 1600);
    }

    private void snooze() {
        if (cur == null || confirmed) return;
        Sched.snooze(this, cur);
        RingService.stop(this);
        Toast.makeText(this, "هيرن تاني بعد " + U.ar(String.valueOf(Sched.SNOOZE_MIN)) + " دقايق", Toast.LENGTH_LONG).show();
        // Re-checks what is due so another pending dose rings at once rather than being dropped.
        if (Sched.active(this).isEmpty()) finish();
        else load();
    }

    @Override protected void onDestroy() {
        // Drops any pending tickRun or done callback so none of them runs after destruction.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override public void onBackPressed() {
        // Back stops the ringing without marking the dose taken or snoozing it.
        RingService.stop(this);
        super.onBackPressed();
    }
}

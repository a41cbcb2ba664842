/*
 * Decides whether the step-by-step guide should still run, marks it finished, and builds the two
 * pieces shown while it runs: a highlight ring around a target view and an inline guide card. Its
 * state lives in the SharedPreferences returned by Store.sp. "coach_done" ends the guide for good,
 * a non-empty "coach_pending" keeps it running, and otherwise it runs only while Store.meds has
 * length zero. The card's skip link calls done and then recreates the activity, so pending reads
 * false when the screen is rebuilt.
 */
package com.nortavel.dawaa;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

class Coach {
    static final int STEPS = 5;
    /**
     * The done flag is checked first, so a leftover "coach_pending" string is ignored once the
     * guide has finished.
     */
    static boolean pending(Context c){
        SharedPreferences sp = Store.sp(c);
        if(sp.getBoolean("coach_done", false)) return false;
        if(sp.getString("coach_pending","").length() > 0) return true;
        return Store.meds(c).length() == 0;
    }
    static void done(Context c){
        // Setting the flag and removing the pending key in one editor keeps the two from ever
        // disagreeing after apply.
        Store.sp(c).edit().putBoolean("coach_done", true)
          .remove("coach_pending").apply();
    }
    /** حلقة تمييز حول العنصر عبر foreground بلون التمييز مع رفع خفيف. */
    static void mark(View v){
        if(v == null) return;
        Context c = v.getContext();
        // The fill is fully transparent, so only the 4dp accent stroke is drawn over the view's
        // content.
        GradientDrawable ring = new GradientDrawable();
        ring.setShape(GradientDrawable.RECTANGLE);
        ring.setCornerRadius(U.dp(c,16));
        ring.setColor(0x00000000);
        ring.setStroke(U.dp(c,4), U.ACCENT);
        v.setForeground(ring);
        v.setElevation(U.dp(c,6));
    }
    /** بطاقة الإرشاد المضمّنة فوق الصفحة. skippable = زر «تخطّي». */
    static LinearLayout card(final Activity a, int step, String title, String body, boolean skippable){
        LinearLayout c = U.col(a);
        c.setBackground(U.round(a, U.CARD2, 18));
        c.setPadding(U.dp(a,16), U.dp(a,12), U.dp(a,16), U.dp(a,14));
        // شريط: شارة الخطوة + فاصل + تخطي.
        LinearLayout top = U.row(a);
        // The step number is shown exactly as passed, next to the fixed STEPS total.
        TextView badge = U.tv(a, "خطوة "+U.ar(String.valueOf(step))+" من "+U.ar(String.valueOf(STEPS)), 13, U.ONACCENT, true);
        badge.setBackground(U.round(a, U.ACCENT, 10));
        badge.setPadding(U.dp(a,9), U.dp(a,3), U.dp(a,9), U.dp(a,3));
        top.addView(badge, U.lp(a,-2,-2,0,0));
        View sp = new View(a);
        // This zero-width spacer with weight 1 takes the free space, pushing the skip link to the
        // far end of the row.
        top.addView(sp, new LinearLayout.LayoutParams(0, 1, 1));
        if(skippable){
            TextView sk = U.tv(a, "تخطّي", 15, U.MUTED, true);
            sk.setPadding(U.dp(a,14), U.dp(a,4), U.dp(a,4), U.dp(a,6));
            // Recreating the activity rebuilds the screen, and pending now returns false, so the
            // card is not built again.
            sk.setOnClickListener(x -> { done(a); a.recreate(); });
            U.pressFx(sk);
            top.addView(sk, U.lp(a,-2,-2,0,0));
        }
        c.addView(top, -1, -2);
        TextView tt = U.tv(a, title, 19, U.TEXT, true);
        c.addView(tt, U.lp(a,-1,-2,0,2));
        TextView bd = U.tv(a, body, 16, U.MUTED, false);
        bd.setLineSpacing(0, 1.2f);
        c.addView(bd, U.lp(a,-1,-2,0,0));
        return c;
    }
}

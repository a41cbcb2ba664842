/*
 * Screen that lists every entry from Perms.all() as a card showing its state, reason and
 * consequence of refusal, and rebuilds the whole list on each resume, after each request and after
 * a runtime permission answer. Every card's button first shows an explanation dialog, and only its
 * confirm action calls Perms.request. The bottom button saves the "onboarded" flag and closes the
 * screen.
 */
package com.nortavel.dawaa;

import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * شاشة التهيئة والأذونات — بتعرض حالة كل إذن وليه محتاجينه.
 */
public class PermsActivity extends Base {

    @Override protected void onCreate(Bundle b) { super.onCreate(b); page("الأذونات"); }

    /**
     * Rebuilding here makes the cards reflect anything the user changed in a settings screen
     * before returning.
     */
    @Override protected void onResume() { super.onResume(); build(); }

    void build() {
        // Cleared first so each rebuild replaces the cards instead of adding a second set.
        body.removeAllViews();
        // True until the bottom button has been pressed once; it only picks that button's label.
        boolean first = !Store.sp(this).getBoolean("onboarded", false);

        body.addView(U.tv(this, "عشان التنبيه يشتغل صح ويصحّيك في وقت الدواء لازم نفعّل كام إذن. تحت كل إذن مكتوب ليه محتاجينه وإيه اللي هيحصل لو رفضته.",
                20f, U.DARK, false), U.lp(this, -1, -2, 0, 6));

        for (Perms.PermEntry p : Perms.all()) {
            // Read live for each card; it sets the green or red title, whether the refusal text
            // shows, and which button label is used.
            boolean on = Perms.ok(this, p.id);
            LinearLayout card = U.card(this);
            card.addView(U.tv(this, p.title, 24f,
                    on ? U.GREEN : U.RED, true));
            card.addView(U.tv(this, "ليه محتاجينه: " + p.why, 19f, U.DARK, false));
            if (!on) card.addView(U.tv(this, "لو رفضته: " + p.ifNo, 19f, U.RED, false));
            if (!p.required) card.addView(U.tv(this, "(اختياري لكن مفيد)", 17f, U.SUB, false));

            if (on) {
                // A granted entry still gets a button so the user can reopen its setting, for
                // example to turn it off.
                card.addView(U.btn(this, "فتح الإعداد من جديد", U.GRAY,
                        v -> explainThenAsk(p)), U.lp(this, -1, -2, 0, 6));
            } else {
                card.addView(U.btn(this, p.action, U.BLUE,
                        v -> explainThenAsk(p)), U.lp(this, -1, -2, 0, 6));
            }
            body.addView(card, U.lp(this, -1, -2, 0, 6));
        }

        Button next = U.btn(this, first ? "تمام، ابدأ" : "رجوع", U.GREEN, v -> {
            // Saved on either label, so leaving by this button ends the first-run state.
            Store.sp(this).edit().putBoolean("onboarded", true).apply();
            finish();
        });
        body.addView(next, U.lp(this, -1, -2, 0, 8));
    }

    /** يشرح ليه الإذن + ماذا يحدث عند الرفض، ثم يطلبه. */
    void explainThenAsk(Perms.PermEntry p) {
        D.show(this, p.title,
                "ليه محتاجينه:\n" + p.why + "\n\nلو رفضته:\n" + p.ifNo,
                null, "متابعة", U.GREEN, () -> { Perms.request(this, p.id); build(); }, "مش دلوقتي");
    }

    @Override public void onRequestPermissionsResult(int req, String[] perms, int[] res) {
        // Only a denied notification prompt gets a toast; the list is rebuilt whatever the answer.
        if (req == Perms.REQ_NOTIF && res.length > 0 && res[0] != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            toast("رفضت الإشعارات: مش هيظهرلك تنبيه الدواء. تقدر تفعّلها بعدين من هنا.");
        }
        build();
    }
}

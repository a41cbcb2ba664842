/*
 * The About page, opened from the signature at the foot of home and from Settings: the team's logo
 * over the app's name with its installed version and a line on who makes it. It keeps no state.
 */
package com.nortavel.dawaa;

import android.os.Bundle;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class AboutActivity extends Base {
    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        page("من نحن");
        LinearLayout c = U.card(this); c.setGravity(Gravity.CENTER_HORIZONTAL);
        ImageView logo = new ImageView(this); logo.setImageResource(R.drawable.team_logo);
        logo.setAdjustViewBounds(true);
        c.addView(logo, new LinearLayout.LayoutParams(U.dp(this, 120), U.dp(this, 120)));
        TextView name = U.tv(this, "دوائي  ·  " + U.ar(Update.installedName(this)), 22, U.HEAD, true);
        name.setGravity(Gravity.CENTER); c.addView(name, U.lp(this, -1, -2, 0, 2));
        TextView who = U.tv(this, "تيم المثال بيعمل تطبيقات إسلامية وعربية مجانية.", 17, U.DARK, false);
        who.setGravity(Gravity.CENTER); c.addView(who, U.lp(this, -1, -2, 0, 1));
        body.addView(c, U.lp(this, -1, -2, 0, 3));
    }
}

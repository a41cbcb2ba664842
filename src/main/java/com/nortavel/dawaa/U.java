/*
 * Builds the app's right-to-left Arabic interface in code. applyTheme loads the stored theme id
 * into static palette fields, and the widget factories read those fields when they create a view,
 * so applyTheme must run before views are built, and views made earlier keep their old colours.
 * Text goes through ar, which swaps ASCII digits for Arabic-Indic ones, and fonts lazily loads
 * three typefaces that all factories share. Time helpers turn minutes since midnight or epoch
 * milliseconds into local-time Arabic labels and day keys. The picker helpers wrap the D dialogs,
 * adding field setup and a choice of confirm colour.
 */
package com.nortavel.dawaa;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Calendar;

/** Small Arabic-RTL UI kit: widgets, dialogs, time helpers. */
class U {
    static final int WRAP = ViewGroup.LayoutParams.WRAP_CONTENT;
    static final int MATCH = ViewGroup.LayoutParams.MATCH_PARENT;

    // Theme names, indexed by the stored "theme" id
    static final String[] THEMES = {"أخضر طبي", "ليلي", "أزرق هادئ", "أخضر غامق"};
    /**
     * Id applied by the last applyTheme call, cached so dark() needs no Context; it stays 0 until
     * applyTheme runs.
     */
    static int appliedThemeId = 0;
    /**
     * Reads the stored id, defaulting to 0; values outside 0–2 fall to the switch's default
     * palette in applyTheme.
     */
    static int themeId(Context c) { return Store.sp(c).getInt("theme", 0); }
    static boolean dark() { return appliedThemeId == 1; }

    /**
     * Palette slots that applyTheme overwrites wholesale; every theme branch assigns each one of
     * them.
     */
    static int BG, CARD, CARD2, TEXT, MUTED, ACCENT, ONACCENT, BAR, BARTXT, FIELD, STROKE, LINE;
    static int OK, WARN, DANGER, BLUE, GRAY;

    /**
     * Loads fonts first, then stores the id in appliedThemeId inside the switch expression so
     * dark() agrees with the chosen palette.
     */
    static void applyTheme(Context c) {
        fonts(c);
        switch (appliedThemeId = themeId(c)) {
            case 1: // ليلي — dark
                BG = 0xFF0B1412; CARD = 0xFF14201D; CARD2 = 0xFF1B2A26; TEXT = 0xFFEAF3F0; MUTED = 0xFF9FB5AF;
                ACCENT = 0xFF2FBF9F; ONACCENT = 0xFF06211B; BAR = 0xFF0F1A17; BARTXT = 0xFFEAF3F0;
                FIELD = 0xFF1B2A26; STROKE = 0x22FFFFFF; LINE = 0x1AFFFFFF;
                OK = 0xFF57B26A; WARN = 0xFFE0A44A; DANGER = 0xFFE05A5A; BLUE = 0xFF5A9BD8; GRAY = 0xFF4A5565; break;
            case 2: // أزرق هادئ
                BG = 0xFFF2F6FA; CARD = 0xFFFFFFFF; CARD2 = 0xFFEDF3F9; TEXT = 0xFF111E2B; MUTED = 0xFF56697C;
                ACCENT = 0xFF1F5F8B; ONACCENT = 0xFFFFFFFF; BAR = 0xFFFFFFFF; BARTXT = 0xFF111E2B;
                FIELD = 0xFFEFF5FA; STROKE = 0x14000000; LINE = 0xFFE0E9F1;
                OK = 0xFF1E8E5A; WARN = 0xFFB25E00; DANGER = 0xFFC0392B; BLUE = 0xFF1F5F8B; GRAY = 0xFF6B7280; break;
            // default sits before case 0 but only catches ids other than 0, 1 and 2; each branch
            // ends with break, so no palette falls through into another.
            default: // أخضر غامق
                BG = 0xFFF0F5F0; CARD = 0xFFFFFFFF; CARD2 = 0xFFF5FAF5; TEXT = 0xFF16281A; MUTED = 0xFF4E6653;
                ACCENT = 0xFF1F6B3A; ONACCENT = 0xFFFFFFFF; BAR = 0xFFFFFFFF; BARTXT = 0xFF16281A;
                FIELD = 0xFFF2F7F2; STROKE = 0x141F6B3A; LINE = 0xFFE1EBE2;
                OK = 0xFF1F6B3A; WARN = 0xFFB25E00; DANGER = 0xFFC62828; BLUE = 0xFF2E7D4F; GRAY = 0xFF5E7563; break;
            case 0: // أخضر طبي
                BG = 0xFFF4F7F6; CARD = 0xFFFFFFFF; CARD2 = 0xFFEEF4F2; TEXT = 0xFF0F1F1C; MUTED = 0xFF5C7370;
                ACCENT = 0xFF0E7C6B; ONACCENT = 0xFFFFFFFF; BAR = 0xFFFFFFFF; BARTXT = 0xFF0F1F1C;
                FIELD = 0xFFF1F5F4; STROKE = 0x14000000; LINE = 0xFFE3EBE8;
                OK = 0xFF1E8E5A; WARN = 0xFFB25E00; DANGER = 0xFFC0392B; BLUE = 0xFF2B6CB0; GRAY = 0xFF6B7280; break;
        }
        // neutrals tied to palette
        DARK = TEXT; SUB = MUTED; HEAD = ACCENT;
    }
    /**
     * Plain copies taken at the end of applyTheme, so they follow a theme change only after
     * applyTheme runs again.
     */
    static int DARK, SUB, HEAD;

    /**
     * Theme-independent colours; confirm picks RED or GREEN from these.
     */
    static final int GREEN = 0xFF2E7D32, RED = 0xFFC62828, ORANGE = 0xFFEF6C00;

    /**
     * Corner radii in dp, converted to pixels by round through dp.
     */
    static final int R_CARD = 22, R_BTN = 16, R_FIELD = 14, R_PILL = 26;

    /**
     * Rounds to the nearest pixel: 10 dp at density 2.625 gives 26.25 + 0.5, truncated to 26.
     */
    static int dp(Context c, float v) { return (int) (v * c.getResources().getDisplayMetrics().density + .5f); }
    static int screenW(Context c) { return c.getResources().getDisplayMetrics().widthPixels; }

    static Typeface REG, BOLD, VERSE;
    /**
     * Loads only once because later calls return at the REG null check; any failure switches all
     * three to platform defaults together, so no slot is left null.
     */
    static void fonts(Context c) {
        if (REG != null) return;
        try {
            REG = Typeface.createFromAsset(c.getAssets(), "Tajawal-Regular.ttf");
            BOLD = Typeface.createFromAsset(c.getAssets(), "Tajawal-Bold.ttf");
            VERSE = Typeface.createFromAsset(c.getAssets(), "Amiri-Regular.ttf");
        } catch (Throwable e) { REG = Typeface.DEFAULT; BOLD = Typeface.DEFAULT_BOLD; VERSE = Typeface.SERIF; }
    }

    /**
     * Shrinks the requested size by 0.88, so 22 becomes 19.36 sp, and converts the digits in s
     * with ar; fonts is called here so the typefaces exist even before applyTheme.
     */
    static TextView tv(Context c, String s, float sp, int color, boolean bold) {
        TextView t = new TextView(c);
        t.setText(ar(s));
        t.setTextSize(sp * .88f);
        t.setTextColor(color);
        fonts(c);
        t.setTypeface(bold ? BOLD : REG);
        return t;
    }

    /**
     * Row holding a 4×20 dp accent bar followed by an accent title with an 8 dp left margin;
     * colours come from the palette current at call time.
     */
    static LinearLayout head(Context c, String s) {
        LinearLayout h = row(c);
        View bar = new View(c); bar.setBackground(round(c, ACCENT, 3));
        h.addView(bar, new LinearLayout.LayoutParams(dp(c, 4), dp(c, 20)));
        TextView t = tv(c, s, 22, ACCENT, true);
        LinearLayout.LayoutParams lt = new LinearLayout.LayoutParams(WRAP, WRAP);
        lt.setMargins(dp(c, 8), 0, 0, 0);
        h.addView(t, lt);
        h.setPadding(dp(c, 2), dp(c, 12), 0, dp(c, 6));
        return h;
    }
    static TextView label(Context c, String s) { TextView t = tv(c, s, 17, MUTED, false); t.setPadding(0, dp(c, 8), 0, dp(c, 3)); return t; }
    static TextView title(Context c, String s) { TextView t = tv(c, s, 22, HEAD, true); t.setPadding(dp(c, 4), dp(c, 8), 0, dp(c, 3)); return t; }

    static LinearLayout col(Context c) { LinearLayout l = new LinearLayout(c); l.setOrientation(LinearLayout.VERTICAL); return l; }
    static LinearLayout row(Context c) { LinearLayout l = new LinearLayout(c); l.setOrientation(LinearLayout.HORIZONTAL); l.setGravity(Gravity.CENTER_VERTICAL); return l; }

    /**
     * The margin m is scaled by 0.6 before dp conversion and applied to all four sides, so m = 10
     * yields 6 dp on each side.
     */
    static LinearLayout.LayoutParams lp(Context c, int w, int h, float weight, int m) {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(w, h, weight);
        int md = dp(c, m * .6f); p.setMargins(md, md, md, md);
        return p;
    }
    static View gap(Context c, int h) { View v = new View(c); v.setLayoutParams(new LinearLayout.LayoutParams(MATCH, dp(c, h))); return v; }
    /**
     * The height is at least one pixel even where 1 dp would round to 0.
     */
    static View line(Context c) { View v = new View(c); v.setBackgroundColor(LINE); v.setLayoutParams(new LinearLayout.LayoutParams(MATCH, Math.max(1, dp(c,1)))); return v; }

    static GradientDrawable round(Context c, int color, int radDp) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(color); d.setCornerRadius(dp(c, radDp)); return d;
    }
    /**
     * Translucent white ripple over a rounded fill; the opaque rounded mask keeps the ripple
     * inside the same corners.
     */
    static Drawable ripple(Context c, int color, int radDp) {
        return new RippleDrawable(ColorStateList.valueOf(0x66FFFFFF), round(c, color, radDp), round(c, 0xFFFFFFFF, radDp));
    }

    static LinearLayout hero(Context c) {
        LinearLayout hc = col(c);
        // The gradient runs from top-left to bottom-right, from ACCENT to ACCENT moved 28% toward
        // white by blend.
        GradientDrawable g = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{ACCENT, blend(ACCENT, 0xFFFFFFFF, .28f)});
        g.setCornerRadius(dp(c, 26)); hc.setBackground(g); hc.setPadding(dp(c,18), dp(c,16), dp(c,18), dp(c,16)); hc.setElevation(dp(c,3)); return hc;
    }
    static LinearLayout card(Context c) { return card(c, CARD); }
    static LinearLayout card(Context c, int bg) {
        LinearLayout cc = col(c);
        // A 1 dp STROKE outline, 1 dp elevation and fixed padding are applied to every card,
        // whatever background colour is passed.
        GradientDrawable d = round(c, bg, R_CARD); d.setStroke(dp(c, 1), STROKE); cc.setBackground(d);
        cc.setElevation(dp(c, 1)); cc.setPadding(dp(c,14), dp(c,12), dp(c,14), dp(c,12));
        return cc;
    }
    static LinearLayout cardTitled(Context c, String t) { LinearLayout l = card(c); l.addView(tv(c, t, 20, ACCENT, true)); return l; }

    /**
     * White bold text on a ripple of the given colour; the minimum height is set through both the
     * TextView and the View setters.
     */
    static Button btn(Context c, String text, int color, View.OnClickListener click) {
        Button b = new Button(c);
        b.setText(ar(text)); b.setTextSize(19); b.setTextColor(0xFFFFFFFF); b.setAllCaps(false);
        fonts(c); b.setTypeface(BOLD);
        b.setBackground(ripple(c, color, R_BTN));
        b.setMinHeight(dp(c, 54)); b.setMinimumHeight(dp(c, 54)); b.setPadding(dp(c,12), dp(c,6), dp(c,12), dp(c,6));
        // Removing the state list animator and zeroing elevation keeps the button flat while
        // pressed.
        b.setStateListAnimator(null); b.setElevation(0f);
        // pressFx returns false from its touch listener, so the click listener set below still
        // fires.
        pressFx(b);
        if (click != null) b.setOnClickListener(click);
        return b;
    }
    static Button softBtn(Context c, String text, View.OnClickListener click) {
        Button b = new Button(c);
        b.setText(ar(text)); b.setTextSize(18); b.setTextColor(ACCENT); b.setAllCaps(false);
        fonts(c); b.setTypeface(BOLD);
        b.setBackground(ripple(c, CARD2, R_BTN));
        b.setMinHeight(dp(c, 50)); b.setMinimumHeight(dp(c, 50));
        b.setStateListAnimator(null); b.setElevation(0f); pressFx(b);
        if (click != null) b.setOnClickListener(click);
        return b;
    }

    /** tiny press feedback: scale down on touch then back */
    static void pressFx(View v) {
        // Replaces any touch listener already on v. Down shrinks the view to 96% in 90 ms; up or
        // cancel springs it back to full size over 220 ms with overshoot, so an aborted touch also
        // restores the scale.
        v.setOnTouchListener((w, e) -> {
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    w.animate().scaleX(.96f).scaleY(.96f).setDuration(90).start(); break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    w.animate().scaleX(1f).scaleY(1f).setDuration(220).setInterpolator(new OvershootInterpolator(3f)).start(); break;
            }
            // Returning false leaves the event unconsumed, so normal click and ripple handling
            // continue.
            return false;
        });
    }

    /**
     * Selected chips fill with ACCENT, use ONACCENT text and have no border; unselected ones use
     * FIELD with a STROKE border. The press animation is added only when a listener is given.
     */
    static TextView chip(Context c, String text, boolean sel, View.OnClickListener click) {
        TextView t = tv(c, text, 17, sel ? ONACCENT : TEXT, true); t.setGravity(Gravity.CENTER);
        t.setPadding(dp(c,16), dp(c,9), dp(c,16), dp(c,9));
        GradientDrawable d = round(c, sel ? ACCENT : FIELD, R_PILL);
        if (!sel) d.setStroke(dp(c, 1), STROKE);
        t.setBackground(d); t.setMinHeight(dp(c,42));
        if (click != null) { t.setOnClickListener(click); pressFx(t); }
        return t;
    }

    static TextView pill(Context c, String text, int bg) {
        TextView t = tv(c, text, 15, 0xFFFFFFFF, true);
        t.setPadding(dp(c,10), dp(c,4), dp(c,10), dp(c,4)); t.setBackground(round(c, bg, 12)); return t;
    }

    /** big time chip */
    static TextView timePill(Context c, String text, boolean sel, View.OnClickListener click) {
        TextView t = tv(c, text, 20, sel ? ONACCENT : TEXT, true); t.setGravity(Gravity.CENTER);
        t.setPadding(dp(c,16), dp(c,11), dp(c,16), dp(c,11));
        // Unlike chip, the border is always drawn, in ACCENT when selected so it merges with the
        // fill.
        GradientDrawable d = round(c, sel ? ACCENT : FIELD, R_BTN); d.setStroke(dp(c,1), sel ? ACCENT : STROKE);
        t.setBackground(d); if (click != null) { t.setOnClickListener(click); pressFx(t); }
        return t;
    }

    static EditText field(Context c, String hint, String value) {
        EditText e = new EditText(c);
        fonts(c); e.setTypeface(REG);
        e.setTextSize(19); e.setTextColor(TEXT); e.setHintTextColor(MUTED); e.setHint(hint); e.setText(value);
        GradientDrawable d = round(c, FIELD, R_FIELD); d.setStroke(dp(c,1), STROKE); e.setBackground(d);
        e.setPadding(dp(c,14), dp(c,11), dp(c,14), dp(c,11));
        // RTL layout direction is forced whatever the device locale.
        e.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        return e;
    }

    /** horizontal progress bar with given fraction */
    static View bar(Context c, float frac, int color) {
        LinearLayout track = new LinearLayout(c);
        track.setBackground(round(c, FIELD, 6));
        track.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        View fill = new View(c); fill.setBackground(round(c, color, 6));
        // frac is clamped to 0.02–1 and used as the fill weight, with the remainder going to an
        // empty view: 0.3 gives weights 0.3 and 0.7, 0 still shows a 2% sliver, and 1.5 fills the
        // track. Because the track is RTL, the fill starts at the right.
        track.addView(fill, new LinearLayout.LayoutParams(0, MATCH, Math.max(0.02f, Math.min(1f, frac))));
        View rest = new View(c); track.addView(rest, new LinearLayout.LayoutParams(0, MATCH, 1f - Math.max(0.02f, Math.min(1f, frac))));
        return track;
    }

    // ===== digits & time =====
    static String ar(String s) {
        StringBuilder sb = new StringBuilder();
        // Each ASCII digit is shifted into the Arabic-Indic block starting at U+0660, so '3'
        // becomes U+0663; all other characters pass through unchanged.
        for (char ch : s.toCharArray()) sb.append(ch >= '0' && ch <= '9' ? (char) (ch - '0' + 0x0660) : ch);
        return sb.toString();
    }
    /** minutes since midnight -> "٨:٣٠ ص" */
    static String time(int mins) {
        int h = mins / 60, m = mins % 60;
        String ap = h >= 12 ? "م" : "ص";
        // Hours 0 and 12 both display as 12: 750 minutes gives h = 12, so the suffix is the
        // afternoon one and the hour reads 12.
        int h12 = h % 12; if (h12 == 0) h12 = 12;
        // Minutes below 10 get a leading zero before digit conversion, so 485 becomes 8:05.
        return ar(h12 + ":" + (m < 10 ? "0" : "") + m) + " " + ap;
    }
    /**
     * Calendar.getInstance uses the device default time zone, as do the other date helpers below.
     */
    static String clock(long t) { Calendar c = Calendar.getInstance(); c.setTimeInMillis(t); return time(c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE)); }
    static final String[] DAYS = {"الأحد","الاثنين","الثلاثاء","الأربعاء","الخميس","الجمعة","السبت"};
    static String dayLabel(long t) { Calendar c = Calendar.getInstance(); c.setTimeInMillis(t);
        // DAY_OF_WEEK runs from 1 (Sunday) to 7, so subtracting 1 indexes DAYS, which starts with
        // Sunday; MONTH is zero-based, hence the +1.
        return DAYS[c.get(Calendar.DAY_OF_WEEK) - 1] + " " + ar(c.get(Calendar.DAY_OF_MONTH) + "/" + (c.get(Calendar.MONTH) + 1) + "/" + c.get(Calendar.YEAR)); }
    static String dateOnly(long t) { Calendar c = Calendar.getInstance(); c.setTimeInMillis(t);
        return ar(c.get(Calendar.DAY_OF_MONTH) + "/" + (c.get(Calendar.MONTH) + 1) + "/" + c.get(Calendar.YEAR)); }
    /**
     * Clears the hour, minute, second and millisecond in local time, giving midnight at the start
     * of t's day.
     */
    static long startOfDay(long t) { Calendar c = Calendar.getInstance(); c.setTimeInMillis(t); c.set(Calendar.HOUR_OF_DAY,0); c.set(Calendar.MINUTE,0); c.set(Calendar.SECOND,0); c.set(Calendar.MILLISECOND,0); return c.getTimeInMillis(); }
    /**
     * Year, month and day joined with '-' without zero padding; the month is shifted to 1-based.
     */
    static String dayKey(long t) { Calendar c = Calendar.getInstance(); c.setTimeInMillis(t); return c.get(Calendar.YEAR)+"-"+(c.get(Calendar.MONTH)+1)+"-"+c.get(Calendar.DAY_OF_MONTH); }

    /** e.g. "بعد ٣ ساعة و٢٠ دقيقة" */
    static String until(long when) {
        long d = when - System.currentTimeMillis();
        // Anything less than a minute ahead, past times included, returns the immediate label.
        if (d < Sched.MIN) return "دلوقتي";
        // Whole days take priority, then hours with the leftover minutes, otherwise minutes, each
        // truncated: 200 minutes ahead gives h = 3 with 20 left over, and 1500 gives 1 day.
        long m = d / Sched.MIN, h = m / 60, days = h / 24;
        if (days >= 1) return "بعد " + ar("" + days) + " يوم";
        if (h >= 1) return "بعد " + ar("" + h) + " ساعة" + (m % 60 > 0 ? " و" + ar("" + (m % 60)) + " دقيقة" : "");
        return "بعد " + ar("" + m) + " دقيقة";
    }

    static Bitmap photo(String path, int maxPx) {
        try {
            // Returns null for a null or empty path and, through the catch, for any decode
            // failure.
            if (path == null || path.isEmpty()) return null;
            // The first pass reads only the dimensions, without allocating pixels.
            BitmapFactory.Options o = new BitmapFactory.Options(); o.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, o);
            // Doubles the sample size until the longer side is at most twice maxPx: a 4000 px side
            // with maxPx 500 stops at s = 4 and decodes about 1000 px.
            int s = 1; while (Math.max(o.outWidth, o.outHeight) / s > maxPx * 2) s *= 2;
            BitmapFactory.Options o2 = new BitmapFactory.Options(); o2.inSampleSize = s;
            return BitmapFactory.decodeFile(path, o2);
        } catch (Throwable t) { return null; }
    }

    // ===== pickers =====
    interface TimeCb { void on(int mins); }
    static void pickTime(Activity a, int defMins, TimeCb cb) { D.pickTime(a, defMins, cb); }
    interface Pick { void on(int idx); }
    static void choose(Activity a, String title, String[] items, Pick cb) { D.choose(a, title, items, cb); }
    /**
     * Messages containing either deletion word get RED, all others GREEN, as the colour passed to
     * D.confirm.
     */
    static void confirm(Activity a, String title, String msg, Runnable yes) { D.confirm(a, title, msg, msg.contains("حذف") || msg.contains("احذف") ? RED : GREEN, yes); }
    interface TextCb { void on(String s); }
    /**
     * A null value starts the field empty; cb receives the field's text trimmed of surrounding
     * whitespace, read when D.form runs the given action.
     */
    static void ask(Activity a, String title, String hint, String value, boolean multi, TextCb cb) {
        EditText e = field(a, hint, value == null ? "" : value);
        // Multi-line mode shows at least 3 lines, anchors text top-start and allows line breaks;
        // otherwise plain single-line text input is used.
        if (multi) { e.setMinLines(3); e.setGravity(Gravity.TOP | Gravity.START); e.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_FLAG_MULTI_LINE); }
        else e.setInputType(android.text.InputType.TYPE_CLASS_TEXT);
        D.form(a, title, new EditText[]{e}, "حفظ", () -> cb.on(e.getText().toString().trim()));
    }

    /**
     * Mixes each RGB channel linearly by r and truncates, always returning full alpha: a channel
     * of 0 blended toward 255 at 0.28 gives 71.
     */
    static int blend(int c1, int c2, float r) {
        int a = 0xFF,
            r1 = (c1 >> 16) & 0xFF, g1 = (c1 >> 8) & 0xFF, b1 = c1 & 0xFF,
            r2 = (c2 >> 16) & 0xFF, g2 = (c2 >> 8) & 0xFF, b2 = c2 & 0xFF;
        return (a << 24) | (((int) (r1 + (r2 - r1) * r)) << 16) | (((int) (g1 + (g2 - g1) * r)) << 8) | ((int) (b1 + (b2 - b1) * r));
    }
}

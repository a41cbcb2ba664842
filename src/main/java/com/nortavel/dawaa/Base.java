/*
 * Builds the frame that every screen shares: a top bar, a scrolling body that subclasses fill, a
 * sticky action footer hidden until used, and, on tab screens, a bottom navigation bar. Subclasses
 * call page in onCreate before touching body, footerBar or bar, because those fields are only set
 * there. The patient filter kept in Store is shown and changed from the top bar and read by
 * subclasses through matchesFilter; changing the filter or the theme recreates the activity so the
 * page is built again. It also places refreshable ad cards into the body and offers small helpers
 * for toasts, buttons and a two-field form.
 */
package com.nortavel.dawaa;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

import org.json.JSONObject;

/** هيكل الصفحة المشترك لكل الشاشات. */
abstract class Base extends Activity {
    /**
     * TAB_NAMES, TABS and ICONS are parallel arrays indexed by tab number, so 3 means the
     * appointments name, class and icon together; tabIdx, navOrder and goTab all use these
     * indexes.
     */
    static final String[] TAB_NAMES = {"الرئيسية", "المرضى", "الأدوية", "المواعيد", "السجل", "التقارير", "الإعدادات"};
    static final Class<?>[] TABS = {MainActivity.class, PatientsActivity.class, MedsActivity.class,
            ApptsActivity.class, LogActivity.class, ReportsActivity.class, SettingsActivity.class};
    static final int[] ICONS = {R.drawable.ic_home, R.drawable.ic_people, R.drawable.ic_pill,
            R.drawable.ic_calendar, R.drawable.ic_log, R.drawable.ic_chart, R.drawable.ic_gear};

    // ترتيب تبويبات الشريط السفلي: مع مريض واحد التقارير في الآخر، ومع أكتر من مريض المرضى بداله.
    int[] navOrder() {
        // Settings, index 6, is never in the bottom bar and is reached through the gear in the top
        // bar. With two or more live patients, Patients (1) takes the last slot; otherwise Reports
        // (5) does.
        if (Store.livePatients(this).size() > 1) return new int[]{2, 3, 0, 4, 1};
        return new int[]{2, 3, 0, 4, 5};
    }

    LinearLayout body;       // منطقة المحتوى القابلة للتمرير
    LinearLayout footerBar;  // شريط أفعال ملتصق جوا الشاشة - بيظهر بس لما يتحط عليه حاجة (stick)
    LinearLayout bar;        // الشريط العلوي
    int tabIdx = -1;         // تبويب الشريط السفلي اللي الشاشة دي جزء منه (-1 = مفيش)
    /**
     * Stays -1 until page runs, and onStart skips the theme check while it is -1.
     */
    int themeAtCreate = -1;

    void page(String title, int tabIndexOrNeg1) {
        this.tabIdx = tabIndexOrNeg1;
        // The theme is applied before any colour field below is read, and its id is saved for the
        // comparison in onStart.
        U.applyTheme(this);
        themeAtCreate = U.themeId(this);
        LinearLayout root = U.col(this);
        root.setBackgroundColor(U.BG);
        root.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        getWindow().setStatusBarColor(U.BAR);
        // لون شريط النظام السفلي بيطابق شريط التنقل لو الشاشة فيها شريط تنقل.
        getWindow().setNavigationBarColor(tabIndexOrNeg1 >= 0 ? U.BAR : U.BG);

        bar = U.row(this);
        bar.setBackgroundColor(U.BAR);
        bar.setElevation(U.dp(this, 2));
        bar.setPadding(U.dp(this, 14), U.dp(this, 10), U.dp(this, 14), U.dp(this, 10));
        bar.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        // شاشات التبويب: شعار "د" واسم التطبيق؛ غير كده: عنوان الشاشة.
        LinearLayout titleBlock = U.col(this);
        LinearLayout titleRow = U.row(this);
        if (tabIndexOrNeg1 >= 0) {
            TextView logo = U.tv(this, "د", 19, U.ONACCENT, true);
            logo.setGravity(Gravity.CENTER);
            logo.setBackground(U.round(this, U.ACCENT, 14));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(U.dp(this, 40), U.dp(this, 40));
            titleRow.addView(logo, lp);
            TextView nameTv = U.tv(this, "دوائي", 21, U.TEXT, true);
            nameTv.setPadding(U.dp(this, 9), 0, 0, 0);
            titleRow.addView(nameTv);
        } else {
            titleRow.addView(U.tv(this, title, 20, U.TEXT, true));
        }
        titleBlock.addView(titleRow);
        // The short motto line appears only on the home tab, index 0.
        if (tabIndexOrNeg1 == 0) {
            TextView motto = U.tv(this, "متابعة الأدوية والمواعيد", 11.5f, U.MUTED, false);
            motto.setPadding(U.dp(this, 3), U.dp(this, 2), 0, 0);
            titleBlock.addView(motto);
        }
        bar.addView(titleBlock, new LinearLayout.LayoutParams(0, -2, 1));
        // فلتر المريض في الشريط العلوي - على شاشات التبويب غير شاشة المرضى، ولما يكون فيه أكتر من مريض.
        List<JSONObject> pts = Store.livePatients(this);
        if (tabIndexOrNeg1 >= 0 && tabIndexOrNeg1 != 1 && pts.size() > 1) {
            String pf = Store.pf(this);
            // An empty filter means all patients. Names longer than 8 characters are cut to 8
            // followed by an ellipsis.
            String lbl = pf.isEmpty() ? "الكل" : Store.patientName(this, pf);
            if (lbl.length() > 8) lbl = lbl.substring(0, 8) + "…";
            TextView filt = U.tv(this, lbl + " ▾", 13, U.ACCENT, true);
            filt.setPadding(U.dp(this, 11), U.dp(this, 7), U.dp(this, 11), U.dp(this, 7));
            filt.setBackground(U.round(this, U.CARD2, 20));
            filt.setOnClickListener(v -> pickPatientFilter());
            U.pressFx(filt);
            LinearLayout.LayoutParams flp = new LinearLayout.LayoutParams(-2, -2);
            flp.setMargins(0, 0, U.dp(this, 8), 0);
            bar.addView(filt, flp);
        }
        // زرار الإعدادات على شاشات التبويب، وزرار رجوع على غيرها.
        if (tabIndexOrNeg1 >= 0) {
            ImageView gearTop = new ImageView(this);
            gearTop.setImageResource(R.drawable.ic_gear);
            gearTop.setColorFilter(U.ACCENT);
            FrameLayout frame = new FrameLayout(this);
            frame.setBackground(U.round(this, U.CARD2, 14));
            frame.addView(gearTop, new FrameLayout.LayoutParams(U.dp(this, 20), U.dp(this, 20), Gravity.CENTER));
            frame.setOnClickListener(v -> startActivity(new Intent(this, SettingsActivity.class)));
            U.pressFx(frame);
            bar.addView(frame, new LinearLayout.LayoutParams(U.dp(this, 40), U.dp(this, 40)));
        } else {
            TextView back = U.tv(this, "→", 19, U.ACCENT, true);
            back.setGravity(Gravity.CENTER);
            FrameLayout frame = new FrameLayout(this);
            frame.setBackground(U.round(this, U.CARD2, 14));
            frame.addView(back, new FrameLayout.LayoutParams(-1, -1, Gravity.CENTER));
            frame.setOnClickListener(v -> finish());
            U.pressFx(frame);
            bar.addView(frame, new LinearLayout.LayoutParams(U.dp(this, 40), U.dp(this, 40)));
        }
        root.addView(bar, -1, -2);

        ScrollView sc = new ScrollView(this);
        sc.setFillViewport(false);
        body = U.col(this);
        int p = U.dp(this, 12);
        body.setPadding(p, U.dp(this, 6), p, U.dp(this, 16));
        sc.addView(body, -1, -2);
        // Height 0 with weight 1 lets the scroll area take whatever space the bar, footer and
        // bottom navigation leave, which keeps those pinned while the body scrolls.
        root.addView(sc, new LinearLayout.LayoutParams(-1, 0, 1));

        // شريط أفعال ملتصق - مخفي لحد ما stick() تحط عليه حاجة.
        footerBar = U.col(this);
        footerBar.setVisibility(View.GONE);
        footerBar.setBackgroundColor(U.BG);
        footerBar.setElevation(U.dp(this, 10));
        int fp = U.dp(this, 12);
        footerBar.setPadding(fp, U.dp(this, 8), fp, U.dp(this, 10));
        root.addView(footerBar, -1, -2);

        // شريط تنقل سفلي على شاشات التبويب بس، بالترتيب اللي في navOrder().
        if (tabIndexOrNeg1 >= 0) {
            View line = new View(this);
            line.setBackgroundColor(0x22000000);
            // Math.max keeps the divider at least one pixel tall even if the dp conversion rounds
            // down to zero.
            root.addView(line, -1, Math.max(1, U.dp(this, 1)));
            LinearLayout nav = U.row(this);
            nav.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
            nav.setBackgroundColor(U.BAR);
            nav.setElevation(U.dp(this, 8));
            nav.setPadding(U.dp(this, 4), U.dp(this, 6), U.dp(this, 4), U.dp(this, 10));
            int[] order = navOrder();
            for (int ti : order) {
                // Only the cell whose index equals the screen's own tab gets the accent colour and
                // the highlighted icon background.
                final boolean sel = (ti == tabIndexOrNeg1);
                LinearLayout cell = U.col(this);
                cell.setGravity(Gravity.CENTER_HORIZONTAL);
                ImageView iconView = new ImageView(this);
                iconView.setImageResource(ICONS[ti]);
                iconView.setColorFilter(sel ? U.ACCENT : U.MUTED);
                iconView.setBackground(U.round(this, sel ? U.CARD2 : 0, 14));
                cell.addView(iconView, new LinearLayout.LayoutParams(U.dp(this, 44), U.dp(this, 28)));
                TextView lbl = U.tv(this, TAB_NAMES[ti], 12, sel ? U.ACCENT : U.MUTED, true);
                lbl.setGravity(Gravity.CENTER);
                lbl.setSingleLine(true);
                lbl.setIncludeFontPadding(false);
                lbl.setPadding(0, U.dp(this, 4), 0, 0);
                cell.addView(lbl, new LinearLayout.LayoutParams(-1, -2));
                cell.setOnClickListener(v -> goTab(ti));
                nav.addView(cell, new LinearLayout.LayoutParams(0, -2, 1));
            }
            root.addView(nav, -1, -2);
        }
        setContentView(root);
    }

    /** خانة إعلان في المحتوى، بتتملى تاني لما الإعلانات تتجدد طالما لسه معروضة. */
    void adSlot(String slotId) {
        // The holder goes at the body's current end, so the ad's position depends on when the
        // subclass calls this during its build.
        LinearLayout holder = U.col(this);
        body.addView(holder, U.lp(this, -1, -2, 0, 2));
        fillAd(holder, slotId);
        // The refresh callback refills only while the holder still has a parent. After a rebuild
        // clears the body, older holders are detached and their callbacks do nothing.
        Ads.refresh(this, () -> {
            if (holder.getParent() != null) fillAd(holder, slotId);
        });
    }

    void fillAd(LinearLayout holder, String slotId) {
        if (holder == null) return;
        // Clearing first means a refill replaces the previous ad instead of stacking a second
        // card, and if no ad is picked the holder stays empty.
        holder.removeAllViews();
        Ads.Ad ad = Ads.pick(this, slotId);
        if (ad == null) return;
        LinearLayout c = U.card(this);
        c.setPadding(U.dp(this, 12), U.dp(this, 12), U.dp(this, 12), U.dp(this, 12));
        TextView tag = U.tv(this, "إعلان", 11, U.MUTED, false);
        tag.setBackground(U.round(this, U.CARD2, 6));
        tag.setPadding(U.dp(this, 6), U.dp(this, 1), U.dp(this, 6), U.dp(this, 1));
        c.addView(tag, U.lp(this, -2, -2, 0, 1));
        // An image value starting with http is fetched into an empty placeholder. Any other
        // non-empty value is decoded in place and skipped if it yields no bitmap.
        if (ad.image.startsWith("http")) {
            ImageView img = new ImageView(this);
            img.setScaleType(ImageView.ScaleType.CENTER_CROP);
            img.setBackground(U.round(this, U.FIELD, 14));
            c.addView(img, U.lp(this, -1, U.dp(this, 90), 0, 1));
            Ads.loadImage(this, ad.image, img);
        } else if (!ad.image.isEmpty()) {
            Bitmap bm = Ads.bitmap(ad.image);
            if (bm != null) {
                ImageView img = new ImageView(this);
                img.setImageBitmap(bm);
                img.setScaleType(ImageView.ScaleType.CENTER_CROP);
                c.addView(img, U.lp(this, -1, U.dp(this, 90), 0, 1));
            }
        }
        if (!ad.title.isEmpty()) c.addView(U.tv(this, ad.title, 17, U.TEXT, true), U.lp(this, -1, -2, 0, 1));
        if (!ad.body.isEmpty()) c.addView(U.tv(this, ad.body, 14, U.MUTED, false), U.lp(this, -1, -2, 0, 0));
        // The card becomes clickable, with press feedback, only when the ad has a link.
        if (!ad.link.isEmpty()) {
            String link = ad.link;
            c.setOnClickListener(v -> {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
                } catch (Throwable e) {
                    // مفيش تطبيق يفتح الرابط
                }
            });
            U.pressFx(c);
        }
        holder.addView(c, -1, -2);
    }

    /**
     * Non-tab screens get a back button instead of the gear, no patient filter and no bottom bar.
     */
    void page(String title) {
        page(title, -1);
    }

    /** بيحط صف أفعال في الشريط الملتصق ويظهره. */
    void stick(View row) {
        // Before page runs, footerBar is null and this returns without doing anything. Otherwise
        // any earlier row is removed first, so the footer holds at most one row.
        if (footerBar == null) return;
        footerBar.removeAllViews();
        footerBar.addView(row, new LinearLayout.LayoutParams(-1, -2));
        footerBar.setVisibility(View.VISIBLE);
    }

    /** بيفضي الشريط الملتصق ويخفيه. */
    void clearStick() {
        if (footerBar == null) return;
        footerBar.removeAllViews();
        footerBar.setVisibility(View.GONE);
    }

    @Override protected void onStart() {
        super.onStart();
        // لو الثيم اتغير من وقت إنشاء الشاشة، بتعيد رسم نفسها عشان تاخد الألوان الجديدة.
        if (themeAtCreate >= 0 && themeAtCreate != U.themeId(this)) recreate();
    }

    /** بينقل لتبويب في الشريط السفلي من غير أنيميشن؛ الرئيسية بترجع لنسختها الموجودة، والشاشة الحالية بتقفل لو هي والتبويب الجديد مش الرئيسية. */
    void goTab(int idx) {
        // Tapping the current tab does nothing.
        if (idx == tabIdx) return;
        Intent i = new Intent(this, TABS[idx]);
        // Going home uses CLEAR_TOP with SINGLE_TOP, so an existing home screen is brought forward
        // and the screens above it are removed rather than a new copy being started.
        if (idx == 0) i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(i);
        // The current screen is finished unless it is the home screen or the target is home, so
        // tab screens do not pile up behind each other. overridePendingTransition comes after
        // startActivity and finish to drop the transition animation.
        if (!(this instanceof MainActivity) && idx != 0) finish();
        overridePendingTransition(0, 0);
    }

    /** قايمة اختيار المريض لفلتر شريط العنوان. */
    void pickPatientFilter() {
        List<JSONObject> pts = Store.livePatients(this);
        // Label 0 is the all-patients choice and label i+1 is patient i, so choosing 2 stores the
        // id of the second live patient and choosing 0 stores an empty filter.
        String[] labels = new String[pts.size() + 1];
        labels[0] = "كل المرضى";
        for (int i = 0; i < pts.size(); i++) labels[i + 1] = pts.get(i).optString("name");
        U.choose(this, "اختر المريض", labels, idx -> {
            Store.setPf(this, idx == 0 ? "" : pts.get(idx - 1).optString("id"));
            // Recreating rebuilds the page, so the top bar label and any filtered list reflect the
            // new choice.
            recreate();
        });
    }

    /** true لو فيه أكتر من مريض. */
    boolean showPatient() {
        // This is the same test that navOrder and page use to decide on the Patients tab and the
        // filter chip.
        return Store.livePatients(this).size() > 1;
    }

    /** بيصفي على المريض المختار: "" = الكل. */
    boolean matchesFilter(String pid) {
        String pf = Store.pf(this);
        // An empty filter matches every pid. Otherwise only an exact match passes, so filter p1
        // keeps p1 and drops p2.
        return pf.isEmpty() || pf.equals(pid);
    }

    View.OnClickListener finishClick() { return v -> finish(); }

    /**
     * Messages pass through U.ar before display and stay up for the long toast duration.
     */
    void toast(String msg) { Toast.makeText(this, U.ar(msg), Toast.LENGTH_LONG).show(); }

    Button big(String label, int color, View.OnClickListener click) {
        return U.btn(this, label, color, click);
    }

    /**
     * Callback for twoFields, which receives the two entered values in field order.
     */
    interface Two { void on(String a, String b); }

    // الحقل الأول سطر واحد، والتاني متعدد الأسطر.
    void twoFields(String title, String hint1, String value1, String hint2, String value2, Two done) {
        EditText f1 = U.field(this, hint1, value1);
        EditText f2 = U.field(this, hint2, value2);
        f1.setInputType(InputType.TYPE_CLASS_TEXT);
        f2.setMinLines(3);
        f2.setGravity(Gravity.START | Gravity.TOP);
        f2.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        // Both values are trimmed before done runs, so surrounding spaces and blank lines are
        // dropped.
        D.form(this, title, new EditText[]{f1, f2}, "حفظ", () ->
                done.on(f1.getText().toString().trim(), f2.getText().toString().trim()));
    }
}

/*
 * Builds bottom-sheet dialogs and the time and date pickers shown inside them. sheet assembles
 * every dialog: a grab handle, an optional title, scrolling body, confirm button and cancel link,
 * with the window pinned to the bottom and dimmed behind. show, confirm, info, choose, form,
 * pickTime and pickDate each build a body view and hand it to sheet. The static cur holds the last
 * sheet shown, and each new sheet dismisses it first, so this class keeps one sheet open at a
 * time. Col is a spinner column stepped by arrow taps or long presses, and the pickers read its
 * value field when OK is pressed.
 */
package com.nortavel.dawaa;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Calendar;

/** النوافذ المنبثقة السفلية (أوراق) ومنتقيات الوقت والتاريخ. */
class D {
    /**
     * Last dialog returned by sheet; replaced on every call and never cleared.
     */
    static Dialog cur;

    /**
     * A null or empty title, null body, null okLabel or null cancelLabel each drop that part of
     * the sheet. okColor is used only when okLabel is set.
     */
    static Dialog sheet(final Activity a, String title, View body, String okLabel, int okColor, final Runnable onOk, String cancelLabel){
        U.applyTheme(a); // يطبّق الثيم قبل رسم النافذة المنبثقة
        // Closes the previous sheet before building a new one; any exception from dismissing is
        // swallowed so the new sheet still opens.
        if(cur != null && cur.isShowing()){ try{ cur.dismiss(); }catch(Throwable ignored){} }
        final Dialog d = new Dialog(a);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout w = U.col(a);
        w.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(U.CARD);
        float r = U.dp(a,24);
        // The radii go in pairs for top-left, top-right, bottom-right and bottom-left, so only the
        // two top corners are rounded and the bottom sits flush with the screen edge.
        bg.setCornerRadii(new float[]{r,r,r,r,0,0,0,0});
        bg.setStroke(U.dp(a,1), U.STROKE); // حد يرسم حافة الورقة
        w.setBackground(bg);
        w.setPadding(U.dp(a,18),U.dp(a,8),U.dp(a,18),U.dp(a,20));
        // مقبض أفقي يوحي بأن النافذة ورقة سفلية
        View grab = new View(a);
        grab.setBackground(U.round(a, U.LINE, 3));
        LinearLayout.LayoutParams gp = new LinearLayout.LayoutParams(U.dp(a,44), U.dp(a,5));
        gp.gravity = Gravity.CENTER_HORIZONTAL;
        gp.topMargin = U.dp(a,4); gp.bottomMargin = U.dp(a,10);
        w.addView(grab, gp);
        if(title != null && !title.isEmpty()){
            TextView tv = U.tv(a, title, 24, U.TEXT, true);
            tv.setGravity(Gravity.CENTER); tv.setPadding(0,0,0,U.dp(a,10));
            w.addView(tv, -1, -2);
        }
        if(body != null){
            ScrollView sv = new ScrollView(a);
            sv.setFillViewport(false);
            sv.addView(body, -1, -2);
            w.addView(sv, new LinearLayout.LayoutParams(-1, -2));
        }
        if(okLabel != null){
            // The dialog is dismissed before onOk runs, so onOk can open another sheet without
            // stacking on this one.
            Button ok = U.btn(a, okLabel, okColor, v -> { d.dismiss(); if(onOk != null) onOk.run(); });
            LinearLayout.LayoutParams op = new LinearLayout.LayoutParams(-1,-2);
            op.topMargin = U.dp(a,14);
            w.addView(ok, op);
        }
        if(cancelLabel != null){
            TextView c2 = U.tv(a, cancelLabel, 19, U.MUTED, true);
            c2.setGravity(Gravity.CENTER); c2.setPadding(0,U.dp(a,14),0,U.dp(a,6));
            c2.setOnClickListener(v -> d.dismiss());
            w.addView(c2, -1, -2);
        }
        d.setContentView(w);
        Window win = d.getWindow();
        if(win != null){
            // A transparent window background lets the rounded card edges show instead of a
            // rectangular frame.
            win.setBackgroundDrawable(new ColorDrawable(0));
            win.setGravity(Gravity.BOTTOM);
            win.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            win.setDimAmount(0.55f);
            // The window is as wide as the screen (-1) and as tall as its content (-2).
            win.setLayout(-1, -2);
            // تُظهر لوحة المفاتيح ويُعاد تحجيم النافذة فوقها
            win.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            win.setWindowAnimations(android.R.style.Animation_InputMethod); // انزلاق كحركة لوحة المفاتيح
        }
        // The sheet is shown before it is measured below. If that measurement throws, the sheet
        // stays open at its natural height.
        d.show();
        // حد أقصى ٨٦٪ من ارتفاع الشاشة: إن زاد المحتوى يُقصَّر جزء التمرير
        try{
            // For example, a screen 2000px tall gives maxH 1720. If the content measures taller,
            // the scroll area is set to 1720 minus 120dp, and its body scrolls inside that height.
            int maxH = (int)(a.getResources().getDisplayMetrics().heightPixels * 0.86f);
            w.measure(View.MeasureSpec.makeMeasureSpec(a.getResources().getDisplayMetrics().widthPixels, View.MeasureSpec.EXACTLY),
                      View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            // body's parent is the ScrollView added above whenever body is non-null, so this cast
            // holds for sheets that have a body.
            if(w.getMeasuredHeight() > maxH && body != null && body.getParent() instanceof ScrollView){
                ScrollView scv = (ScrollView)body.getParent();
                ViewGroup.LayoutParams lp = scv.getLayoutParams();
                lp.height = maxH - U.dp(a,120); // يترك مكان العنوان والأزرار والمقبض
                scv.setLayoutParams(lp);
            }
        }catch(Throwable ignored){}
        // cur is set only after the dialog is shown, so the next call to sheet can find and
        // dismiss it.
        cur = d;
        return d;
    }

    /** رسالة + محتوى اختياري في ورقة سفلية. */
    static Dialog show(Activity a, String title, String msg, View content, String okLabel, int okColor, Runnable onOk, String cancelLabel){
        // With no message, content becomes the body itself instead of being wrapped under a text
        // line.
        if(msg == null || msg.isEmpty()) return sheet(a, title, content, okLabel, okColor, onOk, cancelLabel);
        LinearLayout w = U.col(a);
        w.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        TextView tv = U.tv(a, msg, 21, U.TEXT, false);
        tv.setLineSpacing(0, 1.15f);
        w.addView(tv, U.lp(a,-1,-2,0,2));
        if(content != null) w.addView(content, U.lp(a,-1,-2,0,2));
        return sheet(a, title, w, okLabel, okColor, onOk, cancelLabel);
    }

    static void confirm(final Activity a, String msg, String okLabel, int okColor, final Runnable onOk){
        TextView msgTv = U.tv(a, msg, 21, U.TEXT, false);
        msgTv.setLineSpacing(0, 1.15f);
        // The confirm sheet has no title and always has a fixed cancel label.
        sheet(a, null, msgTv, okLabel, okColor, onOk, "إلغاء");
    }

    /** رسالة معلومات بنص واحد. */
    static void info(Activity a, String title, String msg, String okLabel, Runnable onOk, String cancelLabel){
        TextView tv = U.tv(a, msg, 21, U.TEXT, false);
        tv.setLineSpacing(0, 1.15f);
        // The confirm button always uses the fixed green color; callers can't choose it here.
        sheet(a, title, tv, okLabel, U.GREEN, onOk, cancelLabel);
    }

    static void choose(final Activity a, String title, String[] items, final U.Pick pick){
        LinearLayout col = U.col(a);
        // A one-slot array lets the row listeners reach the dialog, which is created only after
        // all rows exist.
        final Dialog[] h = new Dialog[1];
        for(int _i=0;_i<items.length;_i++){
            final int i=_i;
            LinearLayout r = U.row(a);
            r.setBackground(U.ripple(a, U.FIELD, 14));
            r.setPadding(U.dp(a,16),U.dp(a,14),U.dp(a,16),U.dp(a,14));
            TextView t = U.tv(a, items[i], 19, U.TEXT, false);
            r.addView(t, new LinearLayout.LayoutParams(0,-2,1));
            // Each row dismisses the sheet, then reports its own index in items. Cancel reports
            // nothing.
            r.setOnClickListener(v -> { if(h[0]!=null) h[0].dismiss(); pick.on(i); });
            U.pressFx(r);
            col.addView(r, U.lp(a,-1,-2,0,3));
        }
        // The sheet gets no confirm button: a choice is made by tapping a row. An empty items
        // array gives a sheet with only the cancel link.
        h[0] = sheet(a, title, col, null, 0, null, "إلغاء");
    }

    /** نموذج إضافة/تعديل في ورقة سفلية. */
    static void form(Activity a, String title, EditText[] fields, String okLabel, Runnable onOk){
        LinearLayout col = U.col(a);
        col.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        for(EditText f : fields){
            // الـ hint يصبح تسمية ثابتة فوق الحقل، إذ يختفي وقت الكتابة.
            CharSequence hint = f.getHint();
            if(hint != null && hint.length() > 0){
                col.addView(U.label(a, hint.toString()));
            }
            // The hint is cleared on the field itself, so passing the same fields to form again
            // shows no label.
            f.setHint("");
            if(f.getParent() != null) ((ViewGroup) f.getParent()).removeView(f);
            col.addView(f, U.lp(a,-1,-2,0,3));
        }
        sheet(a, title, col, okLabel, U.GREEN, onOk, "إلغاء");
    }

    /**
     * Vertical spinner column: an up arrow, the value formatted by fmt, and a down arrow. It holds
     * value within min..max.
     */
    static class Col extends LinearLayout {
        int min,max,value; Fmt fmt;
        boolean wrap = true;
        TextView valueView;
        Col(Activity a,int min,int max,int value,Fmt fmt){
            super(a);
            this.min=min; this.max=max; this.value=value; this.fmt=fmt;
            setOrientation(VERTICAL);
            setGravity(Gravity.CENTER_HORIZONTAL);
            addView(arrow(a,"▲",1), new LinearLayout.LayoutParams(U.dp(a,72),U.dp(a,46)));
            valueView = U.tv(a, "", 30, U.TEXT, true);
            valueView.setGravity(Gravity.CENTER);
            addView(valueView, new LinearLayout.LayoutParams(U.dp(a,72),U.dp(a,48)));
            addView(arrow(a,"▼",-1), new LinearLayout.LayoutParams(U.dp(a,72),U.dp(a,46)));
            upd();
        }
        void upd(){ valueView.setText(fmt.format(value)); }
        void step(int dir){
            value += dir;
            // With wrap on, stepping past an end jumps to the other end; for example, hour 12 plus
            // 1 gives 1. With wrap off, the value stays at the limit; for example, year 2100 plus
            // 1 stays 2100.
            if(value>max) value = wrap ? min : max;
            if(value<min) value = wrap ? max : min;
            upd();
        }
        View arrow(Activity a,String label,final int dir){
            TextView tv = U.tv(a, label, 20, U.TEXT, true);
            tv.setGravity(Gravity.CENTER);
            tv.setBackground(U.round(a, U.FIELD, 12));
            // The Handler is created on the thread building the view, so the repeated steps run
            // there.
            final Handler h = new Handler();
            // الضغط المطوّل يكرر الخطوة
            final Runnable rep = new Runnable(){ public void run(){ step(dir); h.postDelayed(this,90);} };
            tv.setOnTouchListener((v,e) -> {
                switch(e.getActionMasked()){
                    // A press steps once at once. If held, the repeat starts after 450ms and then
                    // steps every 90ms until release.
                    case MotionEvent.ACTION_DOWN: step(dir); h.postDelayed(rep,450); break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL: h.removeCallbacks(rep); break;
                }
                // Consuming every event keeps this view receiving the UP or CANCEL that stops the
                // repeat.
                return true;
            });
            return tv;
        }
    }
    interface Fmt { String format(int v); }
    interface Val { int get(); }
    /**
     * initialMinutes counts minutes from midnight. For example, 810 (13:30) gives hour 13%12=1,
     * minute 30 and the PM marker. Midnight (0) and noon (720) both show hour 12.
     */
    static void pickTime(Activity a, int initialMinutes, final U.TimeCb cb){
        int h = (initialMinutes/60)%12; if(h==0) h=12;
        final Col hh = new Col(a, 1,12, h, v -> U.ar(String.valueOf(v)));
        final Col mm = new Col(a, 0,59, initialMinutes%60, v -> U.ar( (v<10?"0":"")+v ));
        int pm = initialMinutes>=720 ? 1 : 0;
        final Col ap = new Col(a, 0,1, pm, v -> v==1 ? "م" : "ص");
        LinearLayout row = U.row(a);
        // Left-to-right order keeps hour, colon and minute reading as a clock even inside the RTL
        // sheet.
        row.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        row.setGravity(Gravity.CENTER);
        row.setPadding(0, U.dp(a,4), 0, U.dp(a,4));
        row.addView(hh);
        TextView colon = U.tv(a, ":", 30, U.TEXT, true);
        row.addView(colon, U.lp(a,-2,-2,0,4));
        row.addView(mm);
        row.addView(ap, U.lp(a,-2,-2,0,10));
        sheet(a, "اختر الميعاد", row, "تمام", U.GREEN, () -> {
            // For 12 PM: 12%12 + 12 = 12, which gives 720. For 12 AM: 12%12 + 0 = 0, which gives
            // 0. For 1:30 PM: 1 + 12 = 13, which gives 13*60 + 30 = 810.
            int hv = hh.value%12 + (ap.value==1?12:0);
            cb.on(hv*60 + mm.value);
        }, "إلغاء");
    }

    interface DateCb { void on(int y, int m0, int d); }
    static void pickDate(Activity a, long currentMillis, final DateCb cb){
        Calendar c = Calendar.getInstance(); c.setTimeInMillis(currentMillis);
        // The day column always spans 1..31 whatever month is chosen. The day is fitted to the
        // month only when OK is pressed.
        final Col dd = new Col(a,1,31, c.get(Calendar.DATE), v->U.ar(String.valueOf(v)));
        final Col mo = new Col(a,1,12, c.get(Calendar.MONTH)+1, v->U.ar(String.valueOf(v)));
        final Col yy = new Col(a,2020,2100, c.get(Calendar.YEAR), v->U.ar(String.valueOf(v)));
        yy.wrap = false; // السنة لا تلتف
        LinearLayout row = U.row(a);
        row.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        row.setGravity(Gravity.CENTER);
        Object[][] parts = {{dd,"يوم"},{mo,"شهر"},{yy,"سنة"}};
        for(Object[] p : parts){
            LinearLayout g = U.col(a); g.setGravity(Gravity.CENTER_HORIZONTAL);
            g.addView(U.tv(a, (String)p[1], 16, U.MUTED, false));
            g.addView((View)p[0]);
            row.addView(g, U.lp(a,-2,-2,0,5));
        }
        sheet(a, "اختر التاريخ", row, "تمام", U.GREEN, () -> {
            // يضبط اليوم بعد السنة والشهر ضمن طولهما (لا يتدحرج 30 فبراير إلى 1 مارس)
            Calendar cal = Calendar.getInstance(); cal.setLenient(true);
            // The month column is 1-based but Calendar months are 0-based, so 1 is subtracted here
            // and in the callback.
            cal.set(yy.value, mo.value-1, 1);
            int days = cal.getActualMaximum(Calendar.DATE);
            // For example, day 31 in month 2 of 2023: February has 28 days, so the callback gets
            // day 28 and month index 1.
            cb.on(yy.value, mo.value-1, Math.min(dd.value, days));
        }, "إلغاء");
    }

    interface Ok { void on(); }
}

/*
 * Builds a static help screen: for each row of ITEMS it adds one card to the inherited body
 * container, pairing a tinted drawable looked up by name with a bold title and a smaller
 * description. Nothing here responds to input or keeps state, so changing the guide means editing
 * the ITEMS table.
 */
package com.nortavel.dawaa;

import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class GuideActivity extends Base {
    /**
     * Each row is {drawable resource name, title, description}; the order here is the order the
     * cards appear, and index 0 must name a drawable in this package.
     */
    static final String[][] ITEMS = {
        {"ic_home", "الرئيسية", "الجرعة الجاية وزرار «خدت الجرعة»."},
        {"ic_people", "المرضى", "ضيف كل مريض وأمراضه، وجوّه كل مرض أدويته."},
        {"ic_pill", "الأدوية", "صورة الدوا، مواعيده، وعدد الأقراص اللي باقية."},
        {"ic_calendar", "المواعيد", "موعد الدكتور ونوعه، وتنبيه قبله."},
        {"ic_log", "السجل", "كل جرعة اتاخدت أو فاتت، وملاحظتك اليومية."},
        {"ic_chart", "التقارير", "تقرير يوم أو شهر، PDF أو صورة، وابعته واتساب."},
        {"ic_bell", "المنبه", "شاشة حمراء. اضغط مطوّلًا تبقى خضراء."},
        {"ic_gear", "الإعدادات", "الرنة والتكرار والشكل. من الأيقونة فوق على اليمين."},
    };
    /**
     * Resolves a drawable by name at runtime; getIdentifier returns 0 when no drawable has that
     * name, so a misspelled entry in ITEMS gives no valid resource id rather than a compile error.
     */
    int icon(String n){return getResources().getIdentifier(n,"drawable",getPackageName());}
    @Override protected void onCreate(Bundle b){
        super.onCreate(b);
        page("شرح بالصور",-1);
        for(String[] item:ITEMS){
            LinearLayout c=U.card(this);LinearLayout r=U.row(this);
            FrameLayout img=new FrameLayout(this);img.setBackground(U.round(this,U.FIELD,16));
            ImageView iv=new ImageView(this);iv.setImageResource(icon(item[0]));iv.setColorFilter(U.HEAD);
            // The icon gets a square of side s centered inside the frame, which is sized larger at
            // the next step so the rounded background shows around it.
            int s=U.dp(this,30);FrameLayout.LayoutParams ip=new FrameLayout.LayoutParams(s,s,Gravity.CENTER);img.addView(iv,ip);
            LinearLayout.LayoutParams lp=U.lp(this,U.dp(this,62),U.dp(this,62),0f,3);
            r.addView(img,lp);
            LinearLayout t=U.col(this);
            t.addView(U.tv(this,item[1],21,U.HEAD,true));
            t.addView(U.tv(this,item[2],17,U.DARK,false));
            r.addView(t,U.lp(this,0,ViewGroup.LayoutParams.WRAP_CONTENT,1f,4));
            c.addView(r);
            body.addView(c,U.lp(this,-1,-2,0f,3));
        }
    }
}

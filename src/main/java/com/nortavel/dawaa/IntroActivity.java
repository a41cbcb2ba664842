/*
 * Runs a walkthrough of the four PAGES, rebuilding the whole page inside one holder frame on each
 * step instead of using a pager. pageIndex is the only navigation state: show() reads it to pick
 * the icon, texts and highlighted dot, and the next button increments it and calls show() again.
 * The skip chip, the final button and back all leave through done(), which records that the intro
 * was seen and opens PermsActivity only while the "onboarded" flag is still unset.
 */
package com.nortavel.dawaa;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class IntroActivity extends Activity {
    /**
     * Rows are {drawable name, title, body}; reaching the last row is what makes show() swap the
     * button label and drop the skip chip.
     */
    static final String[][] PAGES = {
        {"ic_pill","أهلاً بيك في دوائي","منبه دواء بسيط وواضح. كله على موبايلك، من غير حساب ومن غير نت."},
        {"ic_people","المرضى والأدوية","ضيف المريض، وأمراضه، وأدويته بصورتها ومواعيدها وعدد الأقراص."},
        {"ic_bell","المنبه","الشاشة حمراء وقت الدواء. اضغط مطوّلًا لحد ما تبقى خضراء يعني خدته."},
        {"ic_log","السجل والتقارير","كل جرعة بتتسجل. وتقدر تطلّع تقرير للدكتور وتبعته واتساب."},
    };
    FrameLayout holder;
    int pageIndex=0;
    @Override protected void onCreate(Bundle b){
        super.onCreate(b);
        U.applyTheme(this);
        getWindow().setStatusBarColor(U.BG);
        getWindow().setNavigationBarColor(U.BG);
        LinearLayout root=U.col(this);
        root.setBackgroundColor(U.BG);
        root.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        root.setPadding(U.dp(this,20),U.dp(this,16),U.dp(this,20),U.dp(this,16));
        holder=new FrameLayout(this);
        // Height 0 with weight 1 lets the holder take all vertical space left in root.
        root.addView(holder,new LinearLayout.LayoutParams(-1,0,1f));
        setContentView(root);
        show();
    }
    void show(){
        // Clearing first is needed because show() runs once per page; without it each new page
        // would be stacked over the previous one in the FrameLayout.
        holder.removeAllViews();
        // With four pages, last is true only when pageIndex is 3.
        boolean last=pageIndex==PAGES.length-1;
        LinearLayout p=U.col(this);p.setGravity(Gravity.CENTER_HORIZONTAL);
        LinearLayout top=U.row(this);
        top.addView(new View(this),new LinearLayout.LayoutParams(0,1,1f));
        if(!last)top.addView(U.chip(this,"تخطي",false,v->done()));
        p.addView(top,-1,-2);
        // This spacer and the one added after the dots share leftover height equally, keeping the
        // icon, texts and dots centered with the button at the bottom.
        p.addView(new View(this),new LinearLayout.LayoutParams(1,0,1f));
        FrameLayout ico=new FrameLayout(this);ico.setBackground(U.round(this,U.CARD,90));
        ImageView img=new ImageView(this);
        img.setImageResource(getResources().getIdentifier(PAGES[pageIndex][0],"drawable",getPackageName()));
        img.setColorFilter(U.HEAD);
        int z=U.dp(this,56);FrameLayout.LayoutParams ip=new FrameLayout.LayoutParams(z,z,Gravity.CENTER);
        ico.addView(img,ip);
        int pad=U.dp(this,26);ico.setPadding(pad,pad,pad,pad);
        p.addView(ico,new LinearLayout.LayoutParams(-2,-2));
        TextView t=U.tv(this,PAGES[pageIndex][1],30,U.HEAD,true);
        t.setGravity(Gravity.CENTER);t.setPadding(0,U.dp(this,22),0,U.dp(this,8));
        p.addView(t,-1,-2);
        TextView s=U.tv(this,PAGES[pageIndex][2],22,U.DARK,false);
        s.setGravity(Gravity.CENTER);s.setLineSpacing(0,1.2f);
        p.addView(s,-1,-2);
        LinearLayout dots=U.row(this);dots.setGravity(Gravity.CENTER);
        for(int i=0;i<PAGES.length;i++){
            View d=new View(this);
            d.setBackground(U.round(this,i==pageIndex?U.HEAD:U.GRAY,8));
            // The current page's dot is drawn wider, 22 against 10; on page index 1, for example,
            // the second dot is the long one.
            dots.addView(d,U.lp(this,U.dp(this,i==pageIndex?22:10),U.dp(this,10),0f,4));
        }
        p.addView(dots,U.lp(this,-1,-2,0f,14));
        p.addView(new View(this),new LinearLayout.LayoutParams(1,0,1f));
        View b=U.btn(this,last?"يلا نبدأ":"التالي",U.GREEN,v->{
            // last was fixed when this page was built, so the click acts on the page shown;
            // incrementing before show() is what moves to the next page.
            if(last)done();else{pageIndex++;show();}
        });
        p.addView(b,U.lp(this,-1,-2,0f,0));
        holder.addView(p,new FrameLayout.LayoutParams(-1,-1));
    }
    void done(){
        // The intro flag is written before leaving, so skipping, finishing and pressing back all
        // mark the intro as seen.
        Store.sp(this).edit().putBoolean("intro",true).apply();
        // PermsActivity follows only if onboarding has not been recorded; either way this activity
        // finishes, so back from the next screen does not return here.
        if(!Store.sp(this).getBoolean("onboarded",false))
            startActivity(new Intent(this,PermsActivity.class));
        finish();
    }
    /**
     * Back never steps to the previous page; it ends the intro through done(), the same as skip.
     */
    @Override public void onBackPressed(){done();}
}

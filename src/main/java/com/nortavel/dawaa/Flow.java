/*
 * Lays out children left to right in rows, starting a new row when the next child would pass the
 * available width. In RTL direction it mirrors them from the right edge. onMeasure and onLayout
 * walk the children in the same order with the same break rule, so the rows measured match the
 * rows placed. Children must carry MarginLayoutParams, which the overrides here supply and check.
 * The measured width is always the full spec size, and the height is the sum of the tallest child
 * in each row plus padding.
 */
package com.nortavel.dawaa;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/** تخطيط لفّ (flow): يضع العناصر بالعرض ويلفّها لسطر جديد عند الامتلاء، مع دعم RTL. */
class Flow extends ViewGroup {
    Flow(Context c){ super(c); }
    @Override protected boolean checkLayoutParams(LayoutParams p){ return p instanceof MarginLayoutParams; }
    @Override protected LayoutParams generateDefaultLayoutParams(){ return new MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT); }
    @Override public LayoutParams generateLayoutParams(AttributeSet a){ return new MarginLayoutParams(getContext(), a); }
    @Override protected LayoutParams generateLayoutParams(LayoutParams p){ return new MarginLayoutParams(p); }

    @Override protected void onMeasure(int wSpec, int hSpec){
        int w = MeasureSpec.getSize(wSpec) - getPaddingLeft() - getPaddingRight();
        int x = 0, y = 0, lh = 0;
        for(int i = 0; i < getChildCount(); i++){
            View ch = getChildAt(i);
            if(ch.getVisibility() == GONE) continue;
            MarginLayoutParams lp = (MarginLayoutParams) ch.getLayoutParams();
            // Each child may be at most the row width. A height spec of 0 is UNSPECIFIED, so
            // children take their natural height.
            measureChildWithMargins(ch, MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(wSpec), MeasureSpec.AT_MOST), 0, 0, 0);
            int cw = ch.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
            int chh = ch.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
            // A break happens only when the row already holds something, so a child wider than the
            // row sits alone on its own line. For example, with w=300 and three 120-wide children,
            // the third gives 240+120>300 and wraps.
            if(x > 0 && x + cw > w){ x = 0; y += lh; lh = 0; }
            x += cw; lh = Math.max(lh, chh);
        }
        // y holds the rows already closed, and lh adds the last open row. With no visible children
        // both are 0, and only padding remains.
        setMeasuredDimension(MeasureSpec.getSize(wSpec), y + lh + getPaddingTop() + getPaddingBottom());
    }

    @Override protected void onLayout(boolean changed, int l, int t, int r, int b){
        int w = r - l - getPaddingLeft() - getPaddingRight();
        boolean rtl = getLayoutDirection() == LAYOUT_DIRECTION_RTL;
        int x = 0, y = getPaddingTop(), lh = 0;
        for(int i = 0; i < getChildCount(); i++){
            View ch = getChildAt(i);
            if(ch.getVisibility() == GONE) continue;
            MarginLayoutParams lp = (MarginLayoutParams) ch.getLayoutParams();
            int cw = ch.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
            int chh = ch.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
            if(x > 0 && x + cw > w){ x = 0; y += lh; lh = 0; }
            // In RTL, x is measured from the right edge. For example, with w=300, the first
            // 120-wide child gets left 180 and the next gets left 60.
            int cl = getPaddingLeft() + (rtl ? w - x - cw : x);
            ch.layout(cl + lp.leftMargin, y + lp.topMargin,
                      cl + lp.leftMargin + ch.getMeasuredWidth(), y + lp.topMargin + ch.getMeasuredHeight());
            x += cw; lh = Math.max(lh, chh);
        }
    }
}

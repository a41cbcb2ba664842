package com.nortavel.dawaa;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/** Test helper: finds text views below a root by part of their text. */
final class Views {
    private Views() {}

    static List<TextView> withText(View v, String part) {
        List<TextView> out = new ArrayList<>();
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(part)) out.add((TextView) v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(withText(((ViewGroup) v).getChildAt(i), part));
        return out;
    }

    static boolean has(View root, String part) { return !withText(root, part).isEmpty(); }

    /** Clicks the first view with that text, or its nearest clickable parent. */
    static void click(View root, String part) {
        View v = withText(root, part).get(0);
        while (!v.isClickable()) v = (View) v.getParent();
        v.performClick();
    }
}

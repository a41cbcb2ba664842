package com.nortavel.dawaa;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/** Test helper: finds views below a root by class, or text views by part of their text. */
final class Views {
    private Views() {}

    static List<TextView> withText(View v, String part) {
        List<TextView> out = all(v, TextView.class);
        out.removeIf(t -> !t.getText().toString().contains(part));
        return out;
    }

    /** Every view of that class below a root. */
    static <T extends View> List<T> all(View v, Class<T> cls) {
        List<T> out = new ArrayList<>();
        if (cls.isInstance(v)) out.add(cls.cast(v));
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(all(((ViewGroup) v).getChildAt(i), cls));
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

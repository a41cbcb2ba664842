package com.nortavel.dawaa;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.robolectric.shadows.ShadowDialog;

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

    /** Turns the wheels of the sheet shown last to these values, in order, and presses "تمام". */
    static void wheels(int... values) {
        View sheet = sheet();
        List<D.Col> cols = all(sheet, D.Col.class);
        for (int i = 0; i < values.length; i++) cols.get(i).value = values[i];
        click(sheet, "تمام");
    }

    /** Hour 1..12, minute and am/pm, as the time sheet shows them. */
    static void wheels(Calendar t) {
        int h = t.get(Calendar.HOUR_OF_DAY);
        wheels(h % 12 == 0 ? 12 : h % 12, t.get(Calendar.MINUTE), h >= 12 ? 1 : 0);
    }

    static boolean has(View root, String part) { return !withText(root, part).isEmpty(); }

    /** The first text view whose whole text is that text. */
    static TextView exact(View root, String text) {
        for (TextView t : all(root, TextView.class)) if (t.getText().toString().equals(text)) return t;
        throw new AssertionError("nothing reads " + text);
    }

    /** The sheet shown last. */
    static View sheet() { return ShadowDialog.getLatestDialog().getWindow().getDecorView(); }

    /** Clicks the first view with that text, or its nearest clickable parent. */
    static void click(View root, String part) {
        View v = withText(root, part).get(0);
        while (!v.isClickable()) v = (View) v.getParent();
        v.performClick();
    }
}

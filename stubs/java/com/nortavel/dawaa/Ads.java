/*
 * Stand-in for the ad service, which is not rebuilt here. It fetches nothing: pick serves one of
 * the house notices in ADS, chosen by the slot's name, so every ad slot shows a card; refresh never
 * brings anything new, loadImage leaves the placeholder empty and bitmap decodes base64 image data.
 */
package com.nortavel.dawaa;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.widget.ImageView;

class Ads {
    static class Ad {
        String image = "", title = "", body = "", link = "", size = "";
        Ad(String title, String body) { this.title = title; this.body = body; }
    }

    static final Ad[] ADS = {
        new Ad("خلّي الروشتة معاك", "صوّر الروشتة واحفظها مع الدوا عشان تلاقيها عند الدكتور."),
        new Ad("اشرب مية كفاية", "كوباية مية مع كل جرعة بتساعد الدوا يشتغل صح."),
    };

    static void refresh(Context c, Runnable changed) { }

    static Ad pick(Context c, String slot) { return ADS[Math.floorMod(slot.hashCode(), ADS.length)]; }

    static void loadImage(Context c, String url, ImageView into) { }

    static Bitmap bitmap(String data) {
        try {
            byte[] b = Base64.decode(data, Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(b, 0, b.length);
        } catch (IllegalArgumentException e) { return null; }
    }
}

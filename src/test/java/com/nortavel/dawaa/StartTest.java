/*
 * Launches the app through the package manager's launch intent and checks home's first-start
 * content. It also checks that the intro is started over home. It then draws the whole window into
 * a PNG under target. Fixed screen size and density qualifiers keep the saved picture the same
 * size from run to run.
 */
package com.nortavel.dawaa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as a launcher would: the manifest's launcher activity, then saves what it shows
 * to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h860dp-xhdpi")
public class StartTest {
    @Test public void launcherShowsHome() throws Exception {
        Store.reset();   // a fresh process holds no data from an earlier test
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.nortavel.dawaa");
        Activity a = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        // The launch intent naming MainActivity shows that it is the manifest's launcher activity.
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        View root = a.getWindow().getDecorView();
        assertTrue(Views.has(root, "الجرعة الجاية"));
        assertTrue(Views.has(root, "ابدأ بإضافة دواء"));
        assertTrue(Views.has(root, "متابعة سريعة"));
        // A first start also opens the walkthrough over home.
        assertEquals(IntroActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        // The bitmap takes the laid-out size of the window's root, and native graphics let draw
        // paint real pixels into it.
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        // "target" is resolved against the working directory; FileOutputStream throws if that
        // directory does not exist.
        try (FileOutputStream out = new FileOutputStream(new File("target", "start.png"))) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}

/*
 * Opens secondary screens the way users reach them, and holds the helpers that the other tests
 * share. onboarded() resets the store and sets the first-run flags. home() builds MainActivity.
 * next() checks which activity the last intent targets and builds it from that intent. Callers run
 * onboarded before home so that home opens without the intro, unless they clear those flags as the
 * first-start test does.
 */
package com.nortavel.dawaa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The permissions, About and guide screens opened from their callers, and the ad card on list screens. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    @Before public void seen() { onboarded(); }

    /** Fresh data, with the welcome, intro and permissions already behind the user. */
    static void onboarded() {
        Store.reset();
        // These flags mark the welcome, the intro and the permissions as done. Clearing them, as
        // firstStartWalksIntroIntoPermissions does, makes home start the intro.
        Store.sp(RuntimeEnvironment.getApplication()).edit().putBoolean("intro", true).putBoolean("onboarded", true)
                .putBoolean("seen_welcome", true).apply();
    }

    /** Follows the intent the activity started last, as Android would. */
    static <T extends Activity> T next(Activity from, Class<T> cls) {
        // Robolectric hands out each started intent once, so calling next twice on the same
        // activity follows its later starts in order.
        Intent i = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), i.getComponent().getClassName());
        return Robolectric.buildActivity(cls, i).setup().get();
    }

    static Activity home() {
        // shownPerms is static and outlives any one activity in the test run. Clearing it gives
        // every home the same starting value.
        MainActivity.shownPerms = false;
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test public void permissionsBannerExplainsThenAsks() {
        ((AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE))
                .setStreamVolume(AudioManager.STREAM_ALARM, 0, 0);
        Activity home = home();
        Views.click(home.getWindow().getDecorView(), "أذونات ناقصة");
        PermsActivity p = next(home, PermsActivity.class);
        Views.click(p.getWindow().getDecorView(), "السماح بالإشعارات");
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(Views.has(d.getWindow().getDecorView(), "لو رفضته"));
        // Nothing is requested while the explanation dialog is still up; the request comes only
        // after the user continues.
        assertNull(shadowOf(p).getLastRequestedPermission());
        Views.click(d.getWindow().getDecorView(), "متابعة");
        // Continuing requests POST_NOTIFICATIONS as the first permission of the request.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(p).getLastRequestedPermission().requestedPermissions[0]);

        // The alarm volume is raised in place, and its row turns green at once.
        assertEquals(0xFFC62828, Views.exact(p.getWindow().getDecorView(), "صوت المنبه").getCurrentTextColor());
        Views.click(p.getWindow().getDecorView(), "رفع صوت المنبه للآخر");
        Views.click(Views.sheet(), "متابعة");
        // Right after raising the volume, the row already shows the other colour, with no new
        // screen needed.
        assertEquals(0xFF2E7D32, Views.exact(p.getWindow().getDecorView(), "صوت المنبه").getCurrentTextColor());
    }

    @Test public void firstStartWalksIntroIntoPermissions() {
        // Clears every flag but the welcome, so home starts the intro and the test follows it with
        // next.
        Store.sp(RuntimeEnvironment.getApplication()).edit().clear().putBoolean("seen_welcome", true).apply();
        IntroActivity intro = next(home(), IntroActivity.class);
        // Skipping the intro records it as seen and opens the permissions screen, which finishes
        // once its start button is pressed.
        Views.click(intro.getWindow().getDecorView(), "تخطي");
        assertTrue(Store.sp(intro).getBoolean("intro", false));
        PermsActivity p = next(intro, PermsActivity.class);
        Views.click(p.getWindow().getDecorView(), "تمام، ابدأ");
        assertTrue(Store.sp(p).getBoolean("onboarded", false));
        assertTrue(p.isFinishing());
    }

    @Test public void aboutOpensFromHomeAndSettings() {
        Activity home = home();
        // The signature at the foot of home is the way into About.
        Views.click(home.getWindow().getDecorView(), "مِثال");
        AboutActivity about = next(home, AboutActivity.class);
        assertTrue(Views.has(about.getWindow().getDecorView(), "من نحن"));
        assertTrue(Views.has(about.getWindow().getDecorView(), "تيم المثال"));
        Activity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        Views.click(settings.getWindow().getDecorView(), "من نحن ›");
        next(settings, AboutActivity.class);
        Views.click(settings.getWindow().getDecorView(), "شرح بالصور ›");
        GuideActivity guide = next(settings, GuideActivity.class);
        // Every guide item's third entry must be on the screen; its second entry names the item if
        // the check fails.
        for (String[] item : GuideActivity.ITEMS) assertTrue(item[1], Views.has(guide.getWindow().getDecorView(), item[2]));
    }

    @Test public void listScreensShowAnAdCard() {
        // Each of the three list screens must show an ad card; its simple name labels a failure.
        for (Class<? extends Activity> c : new Class[]{MedsActivity.class, PatientsActivity.class, ApptsActivity.class}) {
            Activity a = Robolectric.buildActivity(c).setup().get();
            assertTrue(c.getSimpleName(), Views.has(a.getWindow().getDecorView(), "إعلان"));
        }
        // The guide screen is the counter-case and shows no ad card.
        assertFalse(Views.has(Robolectric.buildActivity(GuideActivity.class).setup().get().getWindow().getDecorView(), "إعلان"));
    }
}

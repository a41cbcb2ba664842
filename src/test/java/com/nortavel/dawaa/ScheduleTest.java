/*
 * Pins the clock to noon on a fixed day and seeds medicines straight into Store. It then checks
 * the log screen, the dose window set in Settings, and the notices that alarms trigger.
 * Instrumenting the app's package lets Robolectric's shadowed clock apply inside the app's own
 * classes. The helpers med, notices, titles and fireAlarm are static and are also used by
 * ListsTest and ReportTest.
 */
package com.nortavel.dawaa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import java.util.Calendar;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * Doses on a fixed day at noon: marking them in the log, the dose window set in Settings, and the
 * missed-dose and low-stock notices.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.nortavel.dawaa")
public class ScheduleTest {
    /**
     * Computed once when the class loads, in the default time zone.
     */
    static final long NOON = noon();

    static long noon() {
        Calendar c = Calendar.getInstance();
        // Sets the day, hour, minute and second. Milliseconds are cleared on the next line because
        // set leaves them as they were.
        c.set(2026, Calendar.MARCH, 10, 12, 0, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    @Before public void atNoon() {
        ScreensTest.onboarded();
        Store.sp(RuntimeEnvironment.getApplication()).edit().putBoolean("coach_done", true).apply();
        // Every test starts at NOON; tests that need later times move the clock forward
        // themselves.
        SystemClock.setCurrentTimeMillis(NOON);
    }

    /** A medicine of the first patient, stored since the day before, due at these minutes of the day. */
    static JSONObject med(String name, int... times) {
        Context app = RuntimeEnvironment.getApplication();
        JSONObject m = new JSONObject();
        Store.put(m, "id", Store.newId()); Store.put(m, "name", name); Store.put(m, "patientId", "p0");
        // Created one DAY before NOON so that today's doses count. An ended value of 0 marks the
        // medicine as still running, which ListsTest's delete check relies on.
        Store.put(m, "created", NOON - Sched.DAY); Store.put(m, "ended", 0L);
        JSONArray t = new JSONArray();
        // Each argument is a minute of the day; for example, 11 * 60 + 30 = 690 is 11:30.
        for (int time : times) t.put(time);
        Store.put(m, "times", t);
        Store.meds(app).put(m);
        Store.save(app);
        // Returns the stored object itself, so a test can change it afterwards, as the low-stock
        // test does with pills and alert.
        return m;
    }

    static NotificationManager notices() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    static List<String> titles() {
        // Gathers the EXTRA_TITLE of every posted notification, in posting order.
        return shadowOf(notices()).getAllNotifications().stream()
                .map(n -> n.extras.getString(Notification.EXTRA_TITLE)).collect(Collectors.toList());
    }

    /** Delivers the alarm armed soonest, as the system would when its time comes. */
    static void fireAlarm() {
        ShadowAlarmManager am = shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
        // Fires only the soonest armed alarm. Idling the main looper then lets the work it queued
        // run before the test checks the notices.
        am.fireAlarm(am.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test public void logMarksDosesTakenAndMissed() {
        // Two doses at 11:30 and 11:45, both before noon. Both rows read as now and not yet taken,
        // so each click takes the first such row.
        med("أملوديبين", 11 * 60 + 30, 11 * 60 + 45);
        Activity home = ScreensTest.home();
        Views.click(home.getWindow().getDecorView(), "السجل");
        View log = ScreensTest.next(home, LogActivity.class).getWindow().getDecorView();
        Views.click(log, "دلوقتي، لسه ماتاخدش");
        Views.click(Views.sheet(), "خدته دلوقتي");
        Views.click(log, "دلوقتي، لسه ماتاخدش");
        Views.click(Views.sheet(), "ماخدتوش (فات)");
        // One dose is marked taken and one missed, so the summary reads one of two taken.
        assertTrue(Views.has(log, "اتاخد الساعة"));
        assertTrue(Views.has(log, "فات ولم يُؤخذ"));
        assertTrue(Views.has(log, "اتاخد ١ من ٢ جرعة"));
    }

    @Test public void shorterWindowTurnsAnEarlierDoseMissed() {
        med("ميتفورمين", 11 * 60 + 10);
        Activity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The dose at 11:10 is 50 minutes before noon and still active under the starting window.
        assertEquals(Sched.ACTIVE, Sched.doses(settings, NOON - 3600000L, NOON).get(0).status);
        // The second minus on the screen is the window's. One press brings it to 45 minutes, and
        // 50 is more than 45, so the same dose turns MISSED.
        Views.withText(settings.getWindow().getDecorView(), "−").get(1).performClick();
        assertEquals(45, Store.window(settings));
        assertTrue(Views.has(settings.getWindow().getDecorView(), "٤٥ دقيقة"));
        assertEquals(Sched.MISSED, Sched.doses(settings, NOON - 3600000L, NOON).get(0).status);
    }

    @Test public void missedNoticeComesOnceAfterTheWindow() {
        med("أسبرين", 12 * 60 + 10);
        ScreensTest.home();
        // The dose is at 12:10, and the clock jumps to 13:15, which is 65 minutes past it, before
        // the next alarm fires.
        SystemClock.setCurrentTimeMillis(NOON + 75 * Sched.MIN);
        fireAlarm();
        assertTrue(titles().contains("فاتك دواء: أسبرين"));
        notices().cancelAll();
        // Firing again after clearing the notices must not bring back the missed notice for the
        // same dose.
        fireAlarm();
        assertFalse(titles().contains("فاتك دواء: أسبرين"));
    }

    @Test public void lowStockNoticeComesOnceAsPillsRunDown() {
        JSONObject m = med("إنسولين", 12 * 60 + 20, 12 * 60 + 40);
        // With 6 pills and an alert at 5, the first dose taken drops the count to the alert level
        // and posts the notice. The second drops it to 4 without posting it again.
        Store.put(m, "pills", 6); Store.put(m, "alert", 5);
        Activity home = ScreensTest.home();
        Views.exact(home.getWindow().getDecorView(), "خدت الجرعة").performClick();
        assertEquals(5, m.optInt("pills"));
        assertTrue(titles().contains("الدواء قرب يخلص: إنسولين"));
        notices().cancelAll();
        Views.exact(home.getWindow().getDecorView(), "خدت الجرعة").performClick();
        assertEquals(4, m.optInt("pills"));
        assertFalse(titles().contains("الدواء قرب يخلص: إنسولين"));
    }
}

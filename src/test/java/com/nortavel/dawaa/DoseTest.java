/*
 * Follows one medicine from creation to a recorded dose. It is added from home with a single time
 * set to the current minute and saved. The test expects saving to start RingService for it and arm
 * an alarm. It then runs that service, builds the alarm screen from the activity the application
 * started, and holds a touch on it until the dose is recorded. The main looper's clock is advanced
 * by hand, so the hold and the screen's closing delay pass without real waiting.
 */
package com.nortavel.dawaa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager.LayoutParams;
import android.widget.EditText;

import java.time.Duration;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A medicine added from home for this minute rings, and holding the alarm screen records the dose. */
@RunWith(RobolectricTestRunner.class)
public class DoseTest {
    @Test public void newMedicineRingsAndIsTakenByHolding() {
        Application app = RuntimeEnvironment.getApplication();
        ScreensTest.onboarded();
        // Marking the tour done keeps the editor free of the step hints that EditorTest's tour
        // test walks through.
        Store.sp(app).edit().putBoolean("coach_done", true).apply();
        Activity home = ScreensTest.home();
        Views.click(home.getWindow().getDecorView(), "دواء جديد");
        MedEditActivity edit = ScreensTest.next(home, MedEditActivity.class);
        Views.all(edit.getWindow().getDecorView(), EditText.class).get(0).setText("بانادول");

        Views.click(edit.getWindow().getDecorView(), "＋ وقت");
        Calendar now = Calendar.getInstance();
        // In the last five seconds of a minute, the test waits six seconds so that setting the
        // wheels and saving fall in the same minute. For example, at 12:00:57 it sleeps until
        // 12:01:03 and picks 12:01, so the dose is still due when the engine runs.
        if (now.get(Calendar.SECOND) > 55) { SystemClock.sleep(6000); now = Calendar.getInstance(); }
        Views.wheels(now);
        Views.click(edit.getWindow().getDecorView(), "حفظ الدواء");
        assertTrue(edit.isFinishing());

        // Saving ran the engine: the dose is due now, so the ring service starts and the next ring is armed.
        Intent ring = shadowOf(app).getNextStartedService();
        assertEquals(RingService.class.getName(), ring.getComponent().getClassName());
        // The service's "med" extra must be the id of the only stored medicine.
        assertEquals(Store.meds(app).optJSONObject(0).optString("id"), ring.getStringExtra("med"));
        assertNotNull(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm());
        // Robolectric records the started service without running it, so the test creates it and
        // delivers the start command itself.
        Robolectric.buildService(RingService.class, ring).create().startCommand(0, 1);
        assertTrue(RingService.running);

        // The alarm screen is built from the activity intent the application started last, which
        // is expected to come from the ring service.
        AlarmActivity alarm = Robolectric.buildActivity(AlarmActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        // The window itself asks to show over the lock screen and turn the screen on, as versions before 27 need.
        int lockFlags = LayoutParams.FLAG_SHOW_WHEN_LOCKED | LayoutParams.FLAG_TURN_SCREEN_ON;
        assertEquals(lockFlags, alarm.getWindow().getAttributes().flags & lockFlags);
        View root = ((ViewGroup) alarm.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(Views.has(root, "بانادول"));
        // Only ACTION_DOWN is sent and no ACTION_UP, so the finger counts as held. Idling
        // Store.hold(app) plus one second covers the hold with a second to spare.
        root.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(Store.hold(app) + 1));
        assertTrue(Views.has(root, "تم التسجيل"));
        // Doses are read from one minute before to one minute after the chosen time, and the first
        // must now be TAKEN.
        assertEquals(Sched.TAKEN, Sched.doses(app, now.getTimeInMillis() - Sched.MIN, now.getTimeInMillis() + Sched.MIN).get(0).status);
        // Two more seconds let the alarm screen finish on its own after the dose is recorded.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(alarm.isFinishing());
    }
}

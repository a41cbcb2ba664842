/*
 * Drives the new-appointment flow from home to the reminder, with Robolectric standing in for the
 * device. It types a doctor's name, sets the date and time wheels to half an hour from now, and
 * saves. It then checks three things: the posted notifications, a freshly built appointments list,
 * and the stored array. ScreensTest.onboarded runs first so that home opens straight to its own
 * content.
 */
package com.nortavel.dawaa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.widget.EditText;

import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** An appointment added from home for half an hour from now is listed and its reminder shows. */
@RunWith(RobolectricTestRunner.class)
public class ApptTest {
    @Test public void newAppointmentIsListedAndReminded() {
        Application app = RuntimeEnvironment.getApplication();
        ScreensTest.onboarded();
        Activity home = ScreensTest.home();
        Views.click(home.getWindow().getDecorView(), "موعد جديد");
        ApptEditActivity edit = ScreensTest.next(home, ApptEditActivity.class);
        Views.all(edit.getWindow().getDecorView(), EditText.class).get(0).setText("د. سامي");

        // The target moment is fixed before any picker opens. The date field is found by the text
        // U.dateOnly(edit.when) shows, so edit.when must still hold the editor's starting value
        // when it is clicked.
        Calendar at = Calendar.getInstance();
        at.add(Calendar.MINUTE, 30);
        Views.click(edit.getWindow().getDecorView(), U.dateOnly(edit.when));
        // Calendar.MONTH counts from 0, so one is added to give the 1 to 12 month the wheel
        // expects.
        Views.wheels(at.get(Calendar.DATE), at.get(Calendar.MONTH) + 1, at.get(Calendar.YEAR));
        Views.click(edit.getWindow().getDecorView(), U.clock(edit.when));
        Views.wheels(at);
        Views.click(edit.getWindow().getDecorView(), "حفظ");
        assertTrue(edit.isFinishing());

        List<Notification> shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        // Passes if any posted notification carries the appointment title, whatever else has been
        // posted.
        assertTrue(shown.stream().anyMatch(n -> "موعد كشف: د. سامي".equals(n.extras.getString(Notification.EXTRA_TITLE))));
        Activity list = Robolectric.buildActivity(ApptsActivity.class).setup().get();
        assertTrue(Views.has(list.getWindow().getDecorView(), "د. سامي"));
        // Exactly one stored appointment shows that saving added a single entry.
        assertEquals(1, Store.appts(app).length());
    }
}

/*
 * Covers the patients list and the medicines list through their confirmation sheets. Each test
 * starts from fresh onboarded data. Medicines are seeded straight into Store through
 * ScheduleTest.med, which files them under patient p0. The final part of the patients test checks
 * D.form directly with a field reused across two sheets.
 */
package com.nortavel.dawaa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The patients list with its cases, and the medicines list with pause and delete. */
@RunWith(RobolectricTestRunner.class)
public class ListsTest {
    @Before public void seen() { ScreensTest.onboarded(); }

    @Test public void patientsGetCasesAndTheLastOneStays() {
        Activity home = ScreensTest.home();
        Views.click(home.getWindow().getDecorView(), "المرضى");
        PatientsActivity list = ScreensTest.next(home, PatientsActivity.class);
        View root = list.getWindow().getDecorView();
        for (String name : new String[]{"أحمد", "سارة"}) {
            Views.click(root, "+ إضافة مريض");
            Views.all(Views.sheet(), EditText.class).get(0).setText(name);
            Views.exact(Views.sheet(), "حفظ").performClick();
        }
        // Three, not two: the fresh data already holds one patient before the two are added.
        assertEquals(3, Store.livePatients(list).size());
        // The third add-case button belongs to the third live patient, which the next assertion
        // checks through index 2.
        Views.withText(root, "+ مرض").get(2).performClick();
        Views.all(Views.sheet(), EditText.class).get(0).setText("السكر");
        Views.exact(Views.sheet(), "حفظ").performClick();
        assertEquals(Store.livePatients(list).get(2).optString("id"), Store.cases(list).optJSONObject(0).optString("patientId"));
        assertTrue(Views.has(root, "تفاصيل: ١ أمراض"));

        // Each delete takes the first delete button and confirms it in its sheet. After two
        // rounds, only the last added patient is left.
        for (int i = 0; i < 2; i++) {
            Views.exact(root, "حذف").performClick();
            Views.exact(Views.sheet(), "احذف").performClick();
        }
        assertEquals("سارة", Store.livePatients(list).get(0).optString("name"));
        // With one patient left, the delete is refused with a toast and no sheet, and the count
        // stays at one.
        Views.exact(root, "حذف").performClick();
        assertEquals("لازم يفضل مريض واحد على الأقل", ShadowToast.getTextOfLatestToast());
        assertEquals(1, Store.livePatients(list).size());

        // A form opened again on the same field, after its first sheet was cancelled, shows it again.
        EditText same = new EditText(list);
        // The same EditText goes into two forms in a row. The check passes only if, after the
        // first sheet is cancelled, the field is found in the second sheet too.
        for (int i = 0; i < 2; i++) {
            D.form(list, "مريض", new EditText[]{same}, "حفظ", () -> {});
            assertTrue(Views.all(Views.sheet(), EditText.class).contains(same));
            Views.exact(Views.sheet(), "إلغاء").performClick();
        }
    }

    @Test public void medsListCountsPausesAndDropsDeleted() {
        // Two active medicines due at 9:00 and 10:00, so the header counts two.
        JSONObject first = ScheduleTest.med("بانادول", 540);
        ScheduleTest.med("كونكور", 600);
        ActivityController<MedsActivity> c = Robolectric.buildActivity(MedsActivity.class).setup();
        View root = c.get().getWindow().getDecorView();
        assertTrue(Views.has(root, "٢ دواء شغال"));

        // The first pause button is the first medicine's, which the test keeps as first.
        Views.exact(root, "إيقاف مؤقت").performClick();
        Views.exact(Views.sheet(), "إيقاف").performClick();
        assertTrue(Sched.isPaused(first));
        assertTrue(Views.has(root, "متوقف"));
        // Resuming needs no confirmation sheet.
        Views.exact(root, "استئناف الدواء").performClick();
        assertFalse(Sched.isPaused(first));
        assertFalse(Views.has(root, "متوقف"));

        Views.exact(root, "تعديل ›").performClick();
        MedEditActivity edit = ScreensTest.next(c.get(), MedEditActivity.class);
        Views.exact(edit.getWindow().getDecorView(), "حذف الدواء").performClick();
        Views.exact(Views.sheet(), "احذف").performClick();
        // Deleting sets "ended" to a positive time on the stored object instead of removing it
        // from the array.
        assertTrue(first.optLong("ended") > 0);
        assertTrue(edit.isFinishing());
        // The count is read again only after the list activity is paused and resumed.
        c.pause().resume();
        assertTrue(Views.has(root, "١ دواء شغال"));
    }
}

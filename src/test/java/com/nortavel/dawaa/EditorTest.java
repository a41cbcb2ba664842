/*
 * Exercises MedEditActivity in two flows. Native graphics are on so that bitmaps are really
 * encoded and decoded. The first flow follows the tour's numbered step hints from home, through
 * the editor (recreating it midway), and back to home's confirmation. The second sends the photo
 * option to the camera, writes a JPEG through the output Uri the editor supplied, returns OK, and
 * checks that the saved medicine points to a file that decodes to that picture.
 */
package com.nortavel.dawaa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;

import java.io.File;
import java.io.OutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/** The medicine editor: the guided tour of a first medicine, and a photo taken with the camera. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorTest {
    @Test public void tourWalksFirstMedicineThroughItsSteps() {
        ScreensTest.onboarded();
        Activity home = ScreensTest.home();
        // coach_done is not set here, so home shows the first step hint.
        assertTrue(Views.has(home.getWindow().getDecorView(), "خطوة ١"));
        Views.exact(home.getWindow().getDecorView(), "＋ دوا جديد").performClick();
        // The controller is kept, not just the activity, so that recreate() can be called on it
        // later.
        ActivityController<MedEditActivity> c = Robolectric.buildActivity(MedEditActivity.class,
                shadowOf(home).getNextStartedActivity()).setup();
        assertTrue(Views.has(c.get().getWindow().getDecorView(), "خطوة ٢"));
        Views.all(c.get().getWindow().getDecorView(), EditText.class).get(0).setText("أوجمنتين");
        c.recreate();   // turning the phone rebuilds the form from the typed name

        // After recreate, c.get() is a new activity, so its views are read again rather than taken
        // from the old window.
        View form = c.get().getWindow().getDecorView();
        assertTrue(Views.has(form, "خطوة ٣"));
        Views.exact(form, "قرص").performClick();
        form = c.get().getWindow().getDecorView();
        assertTrue(Views.has(form, "خطوة ٤"));
        // Choosing a dose chip also writes the same word into the second text field and gives the
        // chip the accent text colour.
        assertEquals("قرص", Views.all(form, EditText.class).get(1).getText().toString());
        assertEquals(U.ONACCENT, Views.exact(form, "قرص").getCurrentTextColor());
        Views.exact(form, "٢").performClick();
        assertTrue(Views.has(c.get().getWindow().getDecorView(), "خطوة ٥"));
        Views.exact(c.get().getWindow().getDecorView(), "حفظ الدواء").performClick();
        // The chosen chip's word ends up in the medicine's "dose" field.
        assertEquals("قرص", Store.meds(home).optJSONObject(0).optString("dose"));

        // A new home stands in for returning after saving. It shows the confirmation, and its
        // button marks the tour done.
        View back = ScreensTest.home().getWindow().getDecorView();
        assertTrue(Views.has(back, "تمام، الدوا اتسجل"));
        Views.exact(back, "تمام").performClick();
        assertTrue(Store.sp(home).getBoolean("coach_done", false));
    }

    @Test public void cameraPhotoBecomesTheMedicinePhoto() throws Exception {
        ScreensTest.onboarded();
        // The tour is marked done so the editor opens without step hints.
        Store.sp(RuntimeEnvironment.getApplication()).edit().putBoolean("coach_done", true).apply();
        Activity home = ScreensTest.home();
        Views.click(home.getWindow().getDecorView(), "دواء جديد");
        MedEditActivity edit = ScreensTest.next(home, MedEditActivity.class);
        Views.all(edit.getWindow().getDecorView(), EditText.class).get(0).setText("فيتامين د");
        Views.click(edit.getWindow().getDecorView(), "خيارات إضافية");
        Views.click(edit.getWindow().getDecorView(), "صورة الدواء");
        Views.click(Views.sheet(), "كاميرا");

        Intent capture = shadowOf(edit).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Uri out = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The camera is asked to write to this fixed Uri under the app's provider authority.
        assertEquals("content://com.nortavel.dawaa.photos/cap/cap.jpg", out.toString());
        // The camera writes its picture through the provider, then answers OK.
        try (OutputStream os = edit.getContentResolver().openOutputStream(out)) {
            // A 40 by 30 picture, so its width can identify it once it is saved.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, os);
        }
        // The result carries no data, as the camera writes through EXTRA_OUTPUT, so the editor has
        // to read the picture from the Uri it handed out.
        shadowOf(edit).receiveResult(capture, Activity.RESULT_OK, null);
        Views.click(edit.getWindow().getDecorView(), "حفظ الدواء");

        JSONObject med = Store.meds(edit).optJSONObject(0);
        File photo = new File(med.optString("photo"));
        assertTrue(photo.getPath(), photo.isFile());
        // Decoding the file and finding width 40 shows it holds this picture, not just that some
        // file exists.
        assertEquals(40, BitmapFactory.decodeFile(photo.getPath()).getWidth());
    }
}

package com.nortavel.dawaa;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Settings' backup: export to a file the user picks, then restore from it after confirming. */
@RunWith(RobolectricTestRunner.class)
public class BackupTest {
    /** Clicks the button, then answers the document picker it opened with the file. */
    static void pick(Activity s, String button, String action, File f) {
        Views.click(s.getWindow().getDecorView(), button);
        Intent asked = shadowOf(s).getNextStartedActivityForResult().intent;
        assertEquals(action, asked.getAction());
        shadowOf(s).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
    }

    /** Presses the confirmation's "استرد" button (its message holds the word too). */
    static void confirm() {
        for (TextView t : Views.withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "استرد"))
            if (t.getText().toString().equals("استرد")) t.performClick();
    }

    @Test public void exportThenRestore() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Store.reset();
        Store.meds(app).put(new JSONObject().put("id", "m1").put("name", "بانادول"));
        Store.save(app);
        Activity s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        File f = File.createTempFile("backup", ".json");
        pick(s, "تصدير نسخة (ملف)", Intent.ACTION_CREATE_DOCUMENT, f);
        assertEquals("اتحفظت النسخة الاحتياطية", ShadowToast.getTextOfLatestToast());

        Store.meds(app).remove(0);
        Store.save(app);
        pick(s, "استرداد من ملف", Intent.ACTION_OPEN_DOCUMENT, f);
        confirm();
        assertEquals("رجعت: ١ دواء و٠ موعد", ShadowToast.getTextOfLatestToast());
        assertEquals("بانادول", Store.med(app, "m1").optString("name"));

        // A file that isn't a backup of this app leaves the data as it is.
        Files.writeString(f.toPath(), "{\"app\":\"other\",\"data\":{}}");
        pick(s, "استرداد من ملف", Intent.ACTION_OPEN_DOCUMENT, f);
        confirm();
        assertEquals("الملف مش مقروء أو مش نسخة دوائي", ShadowToast.getTextOfLatestToast());
        assertEquals(1, Store.meds(app).length());
    }
}

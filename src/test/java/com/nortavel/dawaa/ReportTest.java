/*
 * Seeds one medicine, opens reports from home, and exports the report as an image to another app.
 * It then unwraps the chooser to reach the SEND intent and reads the shared stream back through
 * the content resolver. Native graphics make the PNG real, so its pixel size can be checked.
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

import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The report exported as an image is shared as a PNG page that other apps can read. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReportTest {
    @Test public void imageExportSharesReadablePngPage() throws Exception {
        ScreensTest.onboarded();
        ScheduleTest.med("بانادول", 540);
        Activity home = ScreensTest.home();
        Views.click(home.getWindow().getDecorView(), "التقارير");
        ReportsActivity reports = ScreensTest.next(home, ReportsActivity.class);
        Views.exact(reports.getWindow().getDecorView(), "صورة").performClick();
        Views.click(Views.sheet(), "تطبيق آخر أو حفظ");

        // The started activity is a chooser, and the actual SEND intent travels inside it as
        // EXTRA_INTENT.
        Intent send = shadowOf(reports).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/png", send.getType());
        Uri page = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The Uri itself is the failure message, so a wrong authority or path shows up in the
        // report.
        assertTrue(page.toString(), page.toString().startsWith("content://com.nortavel.dawaa.photos/share/report-"));
        try (InputStream in = reports.getContentResolver().openInputStream(page)) {
            Bitmap b = BitmapFactory.decodeStream(in);
            // 1080 by 1528 pixels is the size the image export draws its page at.
            assertEquals(1080, b.getWidth());
            assertEquals(1528, b.getHeight());
        }
    }
}

/*
 * Tests the app's update check end to end against the UpdateServer stub. setUp starts that stub as
 * a separate JVM on a free loopback port and points the "upd_src" setting at its version.json.
 * Each test then writes that file with a chosen versionCode, triggers either Settings' check
 * button or home's automatic check, and asserts on the visible text, the toast and the stored
 * preferences. serve needs the folder setUp creates, and stop kills the server after each test.
 */
package com.nortavel.dawaa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Settings' update check and home's automatic one, against stubs/update/UpdateServer.java. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    File dir;
    Process server;

    @Before public void setUp() throws Exception {
        dir = Files.createTempDirectory("upd").toFile();
        int port;
        // Binding port 0 lets the OS choose a free port; the socket is closed at once so the stub
        // can bind that same port.
        try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
        server = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "stubs/update/UpdateServer.java", dir.getPath(), "" + port).redirectErrorStream(true).start();
        // Blocks until the stub prints its start line, which it does only after start(), so no
        // request is sent before it listens.
        new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();  // "serving ..."
        ScreensTest.onboarded();
        Store.sp(RuntimeEnvironment.getApplication()).edit().putString("upd_src", "http://127.0.0.1:" + port + "/version.json").apply();
    }

    @After public void stop() { server.destroy(); }

    void serve(int code) throws Exception {
        // The tests treat versionCode 2 as newer and 0 as older than the installed app.
        Files.writeString(new File(dir, "version.json").toPath(),
                "{\"versionCode\":" + code + ",\"versionName\":\"1.1\",\"url\":\"https://example.org/dawaa.apk\",\"notes\":\"\"}");
    }

    /** Clicks Settings' check button and waits for the toast it shows when the check ends. */
    static View checkFromSettings() throws Exception {
        Activity s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        Views.click(s.getWindow().getDecorView(), "فحص التحديثات الآن");
        // Polls up to 300 times at 50 ms, about 15 seconds, idling the main looper each pass so
        // the result the check posts can run and raise its toast.
        for (int i = 0; i < 300 && ShadowToast.getTextOfLatestToast() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return s.getWindow().getDecorView();
    }

    /** Home with its automatic check let finish (it stores upd_last when it has fetched). */
    static View home() throws Exception {
        Activity h = ScreensTest.home();
        // Waits up to 300 × 50 ms for the automatic check to store a nonzero upd_last, then idles
        // the looper once so its result reaches the screen.
        for (int i = 0; i < 300 && Store.sp(h).getLong("upd_last", 0) == 0; i++) Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idle();
        return h.getWindow().getDecorView();
    }

    @Test public void newerVersionShowsInSettingsAndHome() throws Exception {
        serve(2);
        View s = checkFromSettings();
        assertEquals("تم الفحص", ShadowToast.getTextOfLatestToast());
        assertTrue(Views.has(s, "في نسخة أحدث متاحة."));
        assertTrue(Views.has(s, "آخر نسخة: "));
        // Zeroing upd_last makes home()'s wait loop wait for a fresh fetch instead of returning at
        // once on the value stored by the Settings check.
        Store.sp(RuntimeEnvironment.getApplication()).edit().putLong("upd_last", 0).putInt("upd_code", 0).apply();
        assertTrue(Views.has(home(), "نسخة أحدث"));
    }

    @Test public void olderVersionShowsNoUpdate() throws Exception {
        serve(0);
        View s = checkFromSettings();
        assertEquals("تم الفحص", ShadowToast.getTextOfLatestToast());
        assertTrue(Views.has(s, "أنت على آخر نسخة"));
        Store.sp(RuntimeEnvironment.getApplication()).edit().putLong("upd_last", 0).apply();
        assertFalse(Views.has(home(), "نسخة أحدث"));
    }

    @Test public void stoppedServerStoresNothing() throws Exception {
        serve(2);
        // Waiting for exit ensures the port is closed before the check runs, so it fails and must
        // leave upd_last and upd_code unset.
        server.destroy();
        server.waitFor();
        View s = checkFromSettings();
        assertEquals("مفيش إنترنت أو الموقع مش متاح دلوقتي", ShadowToast.getTextOfLatestToast());
        assertTrue(Views.has(s, "أنت على آخر نسخة"));
        assertFalse(Store.sp(RuntimeEnvironment.getApplication()).contains("upd_last"));
        assertFalse(Store.sp(RuntimeEnvironment.getApplication()).contains("upd_code"));
    }
}

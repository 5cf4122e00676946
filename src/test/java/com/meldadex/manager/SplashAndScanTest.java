/*
 * Robolectric tests of the splash ad screen and the scan screen. Each test sets shared preferences
 * in the test application first, then builds the activity under test. Splash tests go through
 * openSplash, whose looper idle lets the SplashAd stub's posted callback reach the activity before
 * any check. The scan tests check the locale taken from the language setting and how ZXing's SCAN
 * action is resolved.
 */
package com.meldadex.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import com.baidu.mobads.SplashAd;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(AppTestRunner.class)
public class SplashAndScanTest {
    Context app = RuntimeEnvironment.getApplication();

    /**
     * Builds and sets up the splash activity, then runs pending main-looper tasks. Without the
     * idle, the stub's onAdPresent or onAdFailed would not have run yet.
     */
    SplashMsspActivity openSplash() {
        SplashMsspActivity splash = Robolectric.buildActivity(SplashMsspActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        return splash;
    }

    @Test
    public void managerStartsTheSplashWhenTheSettingIsOn() {
        // commit writes synchronously, so both flags are stored before Manager's onCreate runs in
        // the next line.
        app.getSharedPreferences(Manager.PREFS, 0).edit().putBoolean("privacy_policy_accepted", true).putBoolean("splash_ads", true).commit();
        Manager manager = Robolectric.buildActivity(Manager.class).setup().get();
        assertEquals(SplashMsspActivity.class.getName(), shadowOf(manager).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void presentedAdCountsDownAndFinishes() throws Exception {
        SplashMsspActivity splash = openSplash();
        List<String> shown = new ArrayList<>();
        // Allows at most 200 rounds of 25 ms sleep plus a looper idle, about 5 s of wall time, for
        // the countdown to run out.
        for (int i = 0; i < 200 && !splash.isFinishing(); i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
            String text = splash.skipView.getText().toString();
            // A reading is recorded only when it differs from the last one. For example, the
            // readings 2, 2, 1, 1, 0 give three entries.
            if (shown.isEmpty() || !shown.get(shown.size() - 1).equals(text)) {
                shown.add(text);
            }
        }
        assertTrue(splash.isFinishing());
        // The label must show each count from 2 down to 0 exactly once, in that order, before the
        // screen finishes.
        assertEquals(List.of("点击跳过 2", "点击跳过 1", "点击跳过 0"), shown);
    }

    @Test
    public void skipFinishesAtOnce() {
        SplashMsspActivity splash = openSplash();
        assertFalse(splash.isFinishing());
        // No looper idle follows the click, so the skip handler must finish the activity
        // synchronously.
        splash.skipView.performClick();
        assertTrue(splash.isFinishing());
    }

    @Test
    public void failedAdFinishes() {
        // The flag is consumed by the next SplashAd constructed, so only the ad built inside
        // openSplash reports onAdFailed.
        SplashAd.failNextForTest();
        assertTrue(openSplash().isFinishing());
    }

    @Test
    public void scanScreenUsesTheChosenLanguage() {
        app.getSharedPreferences(Manager.PREFS, 0).edit().putString("language", "ru").commit();
        ScanActivity scan = Robolectric.buildActivity(ScanActivity.class).setup().get();
        // Reads the first locale of the activity's own resources, so the setting must be applied
        // to the screen's configuration.
        assertEquals("ru", scan.getResources().getConfiguration().getLocales().get(0).getLanguage());
    }

    @Test
    public void scanIntentOpensTheScanScreen() {
        Intent scan = new Intent("com.google.zxing.client.android.SCAN");
        assertEquals(ScanActivity.class.getName(), app.getPackageManager().resolveActivity(scan, 0).activityInfo.name);
        assertFalse(Robolectric.buildActivity(ScanActivity.class, scan).setup().get().isFinishing());
    }
}

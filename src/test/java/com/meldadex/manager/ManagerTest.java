/*
 * Covers Manager's start-up: listing Wi-Fi scan results, the privacy dialog that controls
 * scanning, and the theme chosen by each launcher entry. setUp feeds Robolectric's WifiManager two
 * scan results and resets the static Manager.wifiAvailable, because static fields such as
 * wifiAvailable, viewPager and themeId carry over between tests. The first two tests differ only
 * in whether privacy_policy_accepted is stored beforehand. Without it, the network list stays
 * empty until the dialog's positive button is pressed.
 */
package com.meldadex.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.widget.ListView;


import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowScanResult;

@RunWith(AppTestRunner.class)
public class ManagerTest {
    Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Static, so a true value left by an earlier test would break
        // acceptingThePrivacyDialogStartsTheScan's first check.
        Manager.wifiAvailable = false;
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setScanResults(Arrays.asList(
                ShadowScanResult.newInstance("HomeNet", "00:1a:11:00:00:01", "[WPA2-PSK-CCMP][ESS]", -50, 2437),
                ShadowScanResult.newInstance("CafeFree", "00:50:56:00:00:02", "[ESS]", -70, 5180)));
    }

    static ListView networkList(Manager manager) {
        // The network list is the first page in manager.pages, shown as a ListView.
        return (ListView) manager.pages[0];
    }

    @Test
    public void startListsTheScanResults() {
        context.getSharedPreferences(Manager.PREFS, 0).edit().putBoolean("privacy_policy_accepted", true).commit();
        Manager manager = Robolectric.buildActivity(Manager.class).setup().get();
        ShadowLooper.idleMainLooper();

        ListView list = networkList(manager);
        assertEquals(2, list.getAdapter().getCount());
        // Entries keep the order of the scan results given in setUp, with each title taken from
        // the SSID.
        assertEquals("HomeNet", ((app.support.WifiEntry) list.getAdapter().getItem(0)).title);
        assertEquals("CafeFree", ((app.support.WifiEntry) list.getAdapter().getItem(1)).title);
        assertEquals(4, Manager.viewPager.getAdapter().getCount());
    }

    @Test
    public void acceptingThePrivacyDialogStartsTheScan() {
        Manager manager = Robolectric.buildActivity(Manager.class).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // Before acceptance the list is empty even though the shadow already holds two scan
        // results.
        assertEquals(0, networkList(manager).getAdapter().getCount());
        assertFalse(Manager.wifiAvailable);

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        assertTrue(Manager.wifiAvailable);
        assertTrue(context.getSharedPreferences(Manager.PREFS, 0).getBoolean("privacy_policy_accepted", false));
        assertEquals(2, networkList(manager).getAdapter().getCount());
    }

    @Test
    public void darkLauncherEntryLocksItsThemeAndManagerDoesNot() {
        List<String> entries = new ArrayList<>();
        for (ResolveInfo info : context.getPackageManager().queryIntentActivities(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName()), 0)) {
            entries.add(info.activityInfo.name + "|" + info.loadLabel(context.getPackageManager()));
        }
        // Exactly two launcher activities, in this order, with their labels; any added or renamed
        // entry fails this check.
        assertEquals(List.of(Manager.class.getName() + "|Wi-Fi Manager", ManagerDark.class.getName() + "|Wi-Fi Manager (dark)"), entries);

        // Theme preference "1" is stored before either activity is built so that both see the same
        // setting.
        context.getSharedPreferences(Manager.PREFS, 0).edit().putString("theme", "1").commit();
        Robolectric.buildActivity(ManagerDark.class).setup();
        // themeId is static and overwritten by each build, so it is read right after each one:
        // ManagerDark gives standard and Manager gives alternative under the same preference.
        assertEquals(app.support.ThemeIds.standard, Manager.themeId);
        Robolectric.buildActivity(Manager.class).setup();
        assertEquals(app.support.ThemeIds.alternative, Manager.themeId);
    }
}

/*
 * Checks that the settings screen copies each change into Manager's static fields and into system
 * state. It also checks that boot handling and the background service follow the saved
 * preferences. Each test starts Manager with the privacy flag set and opens SettingsActivity from
 * Manager's menu. tearDown resets the test purchase flag and the default locale, which are
 * process-wide, so one test's setup can't leak into the next.
 */
package com.meldadex.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;

import afzkl.development.colorpickerview.preference.ColorPickerPreference;

import billing.BillingService;

import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(AppTestRunner.class)
public class SettingsTest {
    Application app;
    Manager manager;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences(Manager.PREFS, 0).edit().putBoolean("privacy_policy_accepted", true).commit();
        manager = Robolectric.buildActivity(Manager.class).setup().get();
    }

    @After
    public void tearDown() {
        // Without this reset, a paid state or a Chinese locale from one test would change which
        // preferences the next one sees.
        BillingService.setPurchasedForTest(false);
        Locale.setDefault(Locale.US);
    }

    SettingsActivity openSettings() {
        shadowOf(manager).clickMenuItem(R.id.menu_settings);
        Intent intent = shadowOf(manager).getNextStartedActivity();
        // Confirms the menu item launches the settings screen before that screen is built from the
        // intent.
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
    }

    @Test
    public void checkboxListAndColourReachManager() {
        SettingsActivity settings = openSettings();

        ((CheckBoxPreference) settings.findPreference("show_bitrate")).setChecked(false);
        // The static copy follows setChecked at once, with no looper idle in between.
        assertFalse(Manager.showBitrate);
        ((CheckBoxPreference) settings.findPreference("show_bitrate")).setChecked(true);
        assertTrue(Manager.showBitrate);

        ListPreference policy = (ListPreference) settings.findPreference("preferred_list_info");
        policy.setValue("2");
        assertEquals("2", Manager.preferredListInfo);
        // Value "2" shows its entry, BSSID, as the summary.
        assertEquals("BSSID", policy.getSummary());

        ((ColorPickerPreference) settings.findPreference("highlight_connected_network_color")).setColor(0xFFFF8040);
        // 0xFFFF8040 splits into red 0xFF, green 0x80 and blue 0x40, while the full int, alpha
        // included, goes into the preferences.
        assertEquals(0xFF, Manager.highlightRed);
        assertEquals(0x80, Manager.highlightGreen);
        assertEquals(0x40, Manager.highlightBlue);
        assertEquals(0xFFFF8040, app.getSharedPreferences(Manager.PREFS, 0).getInt("highlight_connected_network_color", 0));
    }

    @Test
    public void resetMessageTurnsTheRepairBoxOffAgain() {
        SettingsActivity settings = openSettings();
        CheckBoxPreference repair = (CheckBoxPreference) settings.findPreference("fix_configured_network");
        repair.setChecked(true);
        assertTrue(Manager.fixConfiguredNetwork);
        // Message 0 on the static handler unchecks the repair box and clears Manager's copy once
        // the looper runs it.
        SettingsActivity.handler.sendEmptyMessage(0);
        ShadowLooper.idleMainLooper();
        assertFalse(repair.isChecked());
        assertFalse(Manager.fixConfiguredNetwork);
    }

    @Test
    public void backgroundServiceStartsAndStopsWifiService() {
        SettingsActivity settings = openSettings();
        CheckBoxPreference service = (CheckBoxPreference) settings.findPreference("background_service");

        service.setChecked(true);
        // Both switches go through startService: on with action start_service, off with action
        // stop_service.
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(WifiService.class.getName(), start.getComponent().getClassName());
        assertEquals("start_service", start.getAction());
        assertTrue(Manager.backgroundService);

        service.setChecked(false);
        assertEquals("stop_service", shadowOf(app).getNextStartedService().getAction());
    }

    @Test
    public void wifiServiceShowsItsNotificationUntilStopped() {
        ServiceController<WifiService> controller = Robolectric.buildService(WifiService.class,
                new Intent("start_service")).create().startCommand(0, 1);
        Notification notification = shadowOf(controller.get()).getLastForegroundNotification();
        assertNotNull(notification);
        // FLAG_ONGOING_EVENT keeps the notification from being swiped away.
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);

        // withIntent swaps the intent for the next command to the same service instance.
        controller.withIntent(new Intent("stop_service")).startCommand(0, 2);
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
    }

    @Test
    public void startOnBootSwitchesTheBootReceiver() {
        SettingsActivity settings = openSettings();
        PackageManager pm = app.getPackageManager();
        ComponentName receiver = new ComponentName(app, AutoStartReceiver.class);

        ((CheckBoxPreference) settings.findPreference("start_on_boot")).setChecked(true);
        // The boot receiver is switched in the package manager, not only stored as a preference.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(receiver));
        ((CheckBoxPreference) settings.findPreference("start_on_boot")).setChecked(false);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(receiver));
    }

    @Test
    public void bootStartsTheServiceOnlyWhenTheSettingIsOn() {
        new AutoStartReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        // With background_service unset, a boot starts no service.
        assertNull(shadowOf(app).getNextStartedService());

        app.getSharedPreferences(Manager.PREFS, 0).edit().putBoolean("background_service", true).commit();
        new AutoStartReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals("start_service", shadowOf(app).getNextStartedService().getAction());
    }

    @Test
    public void bootStartsTheServiceWithTheSavedNotificationSettings() throws Exception {
        ComponentName receiver = new ComponentName(app, AutoStartReceiver.class);
        app.getSharedPreferences(Manager.PREFS, 0).edit().putBoolean("background_service", true)
                .putBoolean("clearable_notification", true).putString("notification_info_type", "1").commit();
        assertFalse(((CheckBoxPreference) openSettings().findPreference("start_on_boot")).isChecked());
        // With start_on_boot not yet stored, the box is unchecked and the receiver stays disabled.
        assertFalse(app.getPackageManager().getReceiverInfo(receiver, PackageManager.MATCH_DISABLED_COMPONENTS).enabled);

        app.getSharedPreferences(Manager.PREFS, 0).edit().putBoolean("start_on_boot", true).commit();
        // Applies the stored start_on_boot to the receiver's enabled state.
        SettingsActivity.updateBootReceiver(app, AutoStartReceiver.class);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setRssi(-55);
        shadowOf(info).setLinkSpeed(72);
        shadowOf((WifiManager) app.getSystemService(Application.WIFI_SERVICE)).setConnectionInfo(info);
        // the setting copies as in a process where Manager never ran
        Manager.clearableNotification = false;
        // These resets make the service read clearable_notification and notification_info_type
        // from the preferences itself.
        Manager.notificationInfoType = null;
        // Sent as a real broadcast, so it reaches only a receiver that is now enabled; the idle
        // delivers it.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        Intent start = shadowOf(app).getNextStartedService();
        Notification notification = shadowOf(Robolectric.buildService(WifiService.class, start).create().startCommand(0, 1).get())
                .getLastForegroundNotification();
        // A stored clearable_notification of true leaves FLAG_ONGOING_EVENT clear.
        assertEquals(0, notification.flags & Notification.FLAG_ONGOING_EVENT);
        // With info type "1" the text is signal level and link speed, taken from the shadow
        // connection info set above.
        assertEquals("-55 dBm, 72 Mbps", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void adSettingsShowUntilTheStoreSaysPaid() {
        assertNotNull(openSettings().findPreference("less_ads"));
        BillingService.setPurchasedForTest(true);
        // Once purchased, less_ads is removed from the screen.
        assertNull(openSettings().findPreference("less_ads"));
    }

    @Test
    public void splashAdSettingShowsInChinaUntilPaid() {
        assertNull(openSettings().findPreference("splash_ads"));
        Locale.setDefault(Locale.SIMPLIFIED_CHINESE);
        // splash_ads appears only under a simplified Chinese default locale, and only while
        // unpaid.
        assertNotNull(openSettings().findPreference("splash_ads"));
        BillingService.setPurchasedForTest(true);
        assertNull(openSettings().findPreference("splash_ads"));
    }
}

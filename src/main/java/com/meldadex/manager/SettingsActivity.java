/*
 * Runs the settings screen built from R.xml.settings, keeping preference summaries in step with
 * stored values and copying every change into static fields of Manager. onCreate hides ad options
 * depending on region and unlock state, and syncs two checkboxes with outside state. onResume and
 * onPause bracket the change listener, so changes are handled only while the screen is in front.
 * onSharedPreferenceChanged routes each key to its branch, which may restart the app, send start
 * or stop actions to WifiService, toggle the boot receiver component or record a pending key.
 * ResetHandler later unchecks that pending box when message 0 arrives through the static handler.
 */
package com.meldadex.manager;

import afzkl.development.colorpickerview.preference.ColorPickerPreference;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.text.format.DateFormat;
import android.view.View;

import app.support.ThemeIds;
import app.support.ProVersion;
import support.NetUtils;

import java.util.Calendar;

public class SettingsActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * Current settings screen, also replaced by any activity passed to showRestartDialog; dialogs
	 * and summary strings read it.
	 */
	public static Activity activity;
	/**
	 * Key of the fix_configured_network or scan_as_root box that was last switched on; cleared
	 * once ResetHandler unchecks it.
	 */
	public static String pendingKey;
	/**
	 * Created in onCreate on the main thread, so its handleMessage runs there.
	 */
	public static ResetHandler handler;

    /**
     * Wraps the base context with the app's locale so resources load in the chosen language.
     */
    @Override
    public void attachBaseContext(Context newBase) {
        super.attachBaseContext(BaseActivity.LocaleContextWrapper.applyLocale(newBase));
    }

	public static void updateBootReceiver(Context context, Class<?> clazz) {

		// The stored checkbox value, default false, decides the receiver's state; DONT_KILL_APP
		// keeps the process alive across the change.
		boolean enabled = context.getSharedPreferences("com.meldadex.manager_preferences", Context.MODE_PRIVATE).getBoolean("start_on_boot", false);

		ComponentName receiver = new ComponentName(context, clazz);
		PackageManager pm = context.getPackageManager();

		pm.setComponentEnabledSetting(receiver,
				enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
				PackageManager.DONT_KILL_APP);
	}

	public static boolean isComponentEnabled(Context context, Class<?> clazz) {
		
		ComponentName receiver = new ComponentName(context, clazz);
		PackageManager pm = context.getPackageManager();

		// A bit test: the explicit enabled state 1 gives 1 & 1 = 1 and returns true, while the
		// disabled state 2 gives 0; the default state 0 also returns false, even if the manifest
		// enables the receiver.
		return (pm.getComponentEnabledSetting(receiver) & PackageManager.COMPONENT_ENABLED_STATE_ENABLED) == PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
	}
	
	public static void showRestartDialog(final Activity activity) {

		// Stored statically so the button callback restarts through this same activity.
		SettingsActivity.activity = activity;
        
		NetUtils.createDialogBuilder(activity)
						.setMessage(R.string.restartRequired)
						.setPositiveButton(R.string.restart,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										try {
											NetUtils.restartApp(SettingsActivity.activity);
										} catch (Exception e) {
											e.printStackTrace();
										}
									}
								}).show();
	}
	
	public void setPendingKey(String pendingKey) {
		SettingsActivity.pendingKey = pendingKey;
	}
	
	/**
	 * Message 0 shows the settingReset dialog and unchecks the box named by pendingKey; other
	 * codes are ignored.
	 */
	public class ResetHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				Manager.showResDialog(activity, R.string.settingReset);
				if (pendingKey != null) {
					// The box itself is cleared, and it stores false. While this screen is resumed,
					// that write comes back through onSharedPreferenceChanged. That clears the
					// Manager field without setting a pending key again, because the box is now off.
					((CheckBoxPreference) SettingsActivity.this.findPreference(pendingKey)).setChecked(false);
					pendingKey = null;
				}
			}
		}
	}
	
	/**
	 * Checked: the summary shows Manager.lessAdsUntil in the device's short date format, and
	 * withDialog also opens a dialog offering the market page or a purchase. Unchecked: the off
	 * summary, with no dialog.
	 */
	public void updateLessAdsSummary(CheckBoxPreference lessAds, boolean withDialog) {
		
		if (lessAds.isChecked()) {

			String until = DateFormat.getDateFormat(activity).format(Manager.lessAdsUntil);
			lessAds.setSummary(String.format(getString(R.string.lessAdsUntilSummary), until));

			if (withDialog) {
				NetUtils.createDialogBuilder(activity)
				.setMessage(getString(R.string.lessAdsMessage) + "\r\n" + getString(R.string.lessAdsMessageDetail))
				.setPositiveButton(R.string.openMarket,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						ProVersion.openMarket(activity);
					}
				})
				.setNeutralButton(R.string.purchase,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						ProVersion.startPurchase(activity);
					}
				})
				.setNegativeButton(R.string.cancel, null).show();
			}
		}
		else {
			lessAds.setSummary(R.string.lessAdsOffSummary);
		}
	}
	
	/**
	 * Walks only one level down, so items placed directly on the root screen that are not
	 * PreferenceScreens get no summary here.
	 */
	public final void updateSummaries() {
		
		SharedPreferences sharedPreferences = getPreferenceManager().getSharedPreferences();
		PreferenceScreen preferenceScreen = getPreferenceScreen();

		for (int i = 0; i < preferenceScreen.getPreferenceCount(); i++) {
			// Any exception inside a sub-screen silently ends that sub-screen's pass, and the loop
			// moves on to the next root item.
			try {
				Preference preference = preferenceScreen.getPreference(i);

				if (preference instanceof PreferenceScreen) {
					for (int j = 0; j < ((PreferenceScreen) preference).getPreferenceCount(); j++) {
						Preference pref = ((PreferenceScreen)preference).getPreference(j);
						String key = pref.getKey();

						// A list shows the label of its chosen entry; switch_time_threshold wraps
						// that label in its own summary format.
						if (pref instanceof ListPreference) {
							String value = ((ListPreference) pref).getEntry().toString();
							if (key.equals("switch_time_threshold")) {
								value = String.format(activity.getString(R.string.switchTimeThresholdSummary), value);
							}
							pref.setSummary(value);
						}

						// Signal thresholds show the stored string, falling back to "-85" when
						// unset.
						if (key.equals("switch_signal_threshold")) {
							pref.setSummary(String.format(
									activity.getString(R.string.switchSignalThresholdSummary),
									sharedPreferences.getString(key, "-85")));
						}

						if (key.equals("skip_poor_signal_networks_threshold")) {
							pref.setSummary(String.format(
									activity.getString(R.string.poorSignalThresholdSummary),
									sharedPreferences.getString(key, "-85")));
						}
					}
				}
			} catch (Exception e) {
			}

		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		// Both statics are set first so that dialogs and the reset message reach this instance.
		activity = SettingsActivity.this;
		handler = new ResetHandler();

		int sdkVersion = NetUtils.getSdkVersion();
		
		// Below ICE_CREAM_SANDWICH_MR1 the legacy theme is used; either way it is set before
		// super.onCreate so the views take it.
		if (sdkVersion < Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
			setTheme(ThemeIds.legacy);
		}
		else {			
			setTheme(Manager.themeId);
		}

		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.settings);
		
		PreferenceScreen miscPreference = (PreferenceScreen) findPreference("misc");
		CheckBoxPreference lessAds = (CheckBoxPreference) findPreference("less_ads");
		CheckBoxPreference splashAds = (CheckBoxPreference) findPreference("splash_ads");
		ListPreference adsPosition = (ListPreference) findPreference("ads_position");
		
		// When isChinaRegion(activity, true) holds, or once the app is unlocked, the less-ads and
		// ad-position options are removed; otherwise the checkbox mirrors Manager.lessAds and its
		// summary is set without a dialog.
		if (NetUtils.isChinaRegion(activity, true) || ProVersion.isUnlocked(activity)) {
			miscPreference.removePreference(lessAds);
			miscPreference.removePreference(adsPosition);
		}
		else {
			lessAds.setChecked(Manager.lessAds);
			updateLessAdsSummary(lessAds, false);
		}

		// The splash-ads option stays only when isChinaRegion(activity, false) is true and the app
		// is not unlocked.
		if (!NetUtils.isChinaRegion(activity, false) || ProVersion.isUnlocked(activity)) {
			miscPreference.removePreference(splashAds);
		}
		
		Preference checkUpdate = findPreference("check_update");
		checkUpdate.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// Starts the update check and closes settings; returning true marks the click as
				// handled.
				NetUtils.checkForUpdates(true);
				finish();
				return true;
			}
		});

		Preference rateApp = findPreference("rate_the_app");
		rateApp.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				startActivity(HelpActivity.getMarketIntent(activity));
				// Returning false lets default click handling continue after the market screen
				// starts.
				return false;
			}
		});

		// The checkbox follows the component's real state, and stores it. This write happens before
		// the listener is registered in onResume, so it does not call updateBootReceiver.
		boolean bootReceiver = isComponentEnabled(this, AutoStartReceiver.class);

		((CheckBoxPreference) findPreference("start_on_boot")).setChecked(bootReceiver);
		// Runs once all removals are done, so only the preferences still present get summaries.
		updateSummaries();
	}

	public void onResume() {
		super.onResume();
		// Registered here and removed in onPause, so the listener never fires for a paused screen.
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	public void onPause() {
		super.onPause();
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}

	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

		try {
			
			// Null for a key with no preference on this screen; a cast of null still passes, but
			// reading it throws, and the outer catch prints that.
			Preference pref = findPreference(key);

			// Has its own try so that a summary failure does not stop the setting branches below.
			try {
				
				if (pref instanceof ListPreference) {
					String value = ((ListPreference) pref).getEntry().toString();
					if (pref.getKey().equals("switch_time_threshold")) {
						value = String.format(activity.getString(R.string.switchTimeThresholdSummary), value);
					}
					pref.setSummary(value);
				}
				
				if (key.equals("switch_signal_threshold")) {
					pref.setSummary(String.format(activity.getString(R.string.switchSignalThresholdSummary), sharedPreferences.getString(key, "-85")));
				}
		
			} catch (Exception e) {
			
			}

			if (key.equals("language")) {
				NetUtils.createDialogBuilder(this)
								.setMessage(R.string.languageChanged)
								.setPositiveButton(R.string.restart,	new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										
										try {
											Intent manager = new Intent(activity, Manager.class);
											// FLAG_CANCEL_CURRENT replaces any earlier restart
											// intent with the same request code; FLAG_IMMUTABLE is
											// added from Android M on.
											int flags = PendingIntent.FLAG_CANCEL_CURRENT | (NetUtils.getSdkVersion() >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
											PendingIntent restart = PendingIntent.getActivity(activity, 693543, manager, flags);
											AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
											// The alarm launches Manager 100 ms from now, and
											// System.exit ends the process so the new language
											// applies from a fresh start.
											alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + 100, restart);
											System.exit(0);
										} catch (Exception e) {
											e.printStackTrace();
										}
									}
								}).show();
			}

			// These keys take effect only after a restart, so a dialog offers one.
			if (key.equals("theme") || key.equals("ads_position") || key.equals("hardware_acceleration")) {
				showRestartDialog(activity);
			}
			
			if (key.equals("highlight_connected_network_color")) {
				// Splits out the RGB channels and drops alpha: 0xFF3366CC gives red 0x33 (51),
				// green 0x66 (102) and blue 0xCC (204).
				int colorValue = ((ColorPickerPreference)pref).color;
				Manager.highlightRed = ( colorValue & 0x00FF0000 ) >> 16;
				Manager.highlightGreen = ( colorValue & 0x0000FF00 ) >> 8;
				Manager.highlightBlue = colorValue & 0x000000FF;
				Manager.uiHandler.sendEmptyMessage(15);
			}
			
			if (key.equals("show_bitrate")) {
				Manager.showBitrate = ((CheckBoxPreference) pref).isChecked();
			}

			if (key.equals("show_channel")) {
				Manager.showChannel = ((CheckBoxPreference) pref).isChecked();
			}

			if (key.equals("show_network_info")) {
				Manager.showNetworkInfo = ((CheckBoxPreference) pref).isChecked();
			}
	
			if (key.equals("hide_view_indicator")) {
				Manager.hideViewIndicator = ((CheckBoxPreference) pref).isChecked();
				// The indicator is shown or hidden at once, without a restart.
				Manager.viewPager.findViewById(R.id.viewIndicator).setVisibility(Manager.hideViewIndicator ? View.GONE : View.VISIBLE);
			}
			
			if (key.equals("fix_disable_network")) {
				Manager.fixDisableOpenNetwork = ((CheckBoxPreference) pref).isChecked();
			}
			
			if (key.equals("dhcp_timeout_check")) {
				Manager.dhcpTimeoutCheck = ((CheckBoxPreference) pref).isChecked();
			}
			
			if (key.equals("improve_scan_result")) {
				Manager.improveScanResult = ((CheckBoxPreference) pref).isChecked();
			}
			
			if (key.equals("extra_unicode_support")) {
				Manager.extraUnicodeSupport = ((CheckBoxPreference) pref).isChecked();
			}
			
			if (key.equals("ios_detect")) {
				Manager.iosDetect = ((CheckBoxPreference) pref).isChecked();
			}
			
			if (key.equals("merge_same_ssid")) {
				Manager.mergeSameSsid = ((CheckBoxPreference) pref).isChecked();
			}
						
			if (key.equals("fix_configured_network")) {
				Manager.fixConfiguredNetwork = ((CheckBoxPreference)pref).isChecked();
				// Only switching the box on records the key, so ResetHandler can later uncheck it;
				// switching it off leaves pendingKey as it is.
				if (Manager.fixConfiguredNetwork) {
					setPendingKey(key);
				}
			}
			
			if (key.equals("scan_as_root")) {
				Manager.scanAsRoot = ((CheckBoxPreference)pref).isChecked();
				if (Manager.scanAsRoot) {
					setPendingKey(key);
				}
			}
			
			if (key.equals("redirect_browser")) {
				Manager.redirectBrowserMode = ((ListPreference) pref).getValue();
				// Only the value "n" turns redirection off; every other value turns it on.
				if (Manager.redirectBrowserMode.equals("n")) {
					Manager.redirectEnabled = false;
				}
				else {
					Manager.redirectEnabled = true;
				}
			}

			if (key.equals("highlight_connected_network")) {
				Manager.highlightConnected = ((CheckBoxPreference) pref).isChecked();
			}

			if (key.equals("display_device_info_in_list")) {
				Manager.showDeviceInfo = ((CheckBoxPreference) pref).isChecked();
				Manager.uiHandler.sendEmptyMessage(15);
			}
			
			if (key.equals("preferred_list_info")) {
				Manager.preferredListInfo = ((ListPreference) pref).getValue();
				Manager.uiHandler.sendEmptyMessage(15);
			}

			if (key.equals("automatical_network_switch")) {
				Manager.autoNetworkSwitch = ((CheckBoxPreference) pref).isChecked();
			}
			
			if (key.equals("switch_time_threshold")) {
				// The stored list value must parse as an integer; if it does not, the outer catch
				// prints the error and the remaining branches are skipped.
				Manager.switchTimeThreshold = Integer.parseInt(((ListPreference) pref).getValue());
			}
			
			if (key.equals("network_switch_policy")) {
				Manager.switchPolicy = ((ListPreference) pref).getValue();
			}

			if (key.equals("skip_poor_signal_networks")) {
				Manager.skipPoorSignal = ((CheckBoxPreference) pref).isChecked();
			}
			
			if (key.equals("enable_wifi_when_wifi_ap_disabled")) {
				Manager.enableWifiWhenApDisabled = ((CheckBoxPreference) pref).isChecked();
			}
		
			// Sends start_service or stop_service to WifiService; stopping also resets the stored
			// interstitial_notified flag to false.
			if (key.equals("background_service")) {

				Manager.backgroundService = ((CheckBoxPreference) pref).isChecked();
				
				Intent wifiService = new Intent(this, WifiService.class);
				
				if (Manager.backgroundService) {
					wifiService.setAction("start_service");

                    ProVersion.isUnlocked(activity);
				}
				else {
					wifiService.setAction("stop_service");
					sharedPreferences.edit().putBoolean("interstitial_notified", false).apply();
				}

				startService(wifiService);
			}
			
			if (key.equals("clearable_notification")) {
				Manager.clearableNotification = ((CheckBoxPreference) pref).isChecked();
			}

			if (key.equals("notification_in_status_bar")) {
				Manager.notificationInStatusBar = ((CheckBoxPreference) pref).isChecked();
			}
			
			// clearable_notification and notification_in_status_bar reach this branch after their
			// fields are updated above, so those fields are already current when start_service is
			// sent again.
			if (key.equals("show_notification") || key.equals("clearable_notification") || key.equals("notification_in_status_bar")) {
				Intent wifiService = new Intent(this, WifiService.class);
				wifiService.setAction("start_service");
				startService(wifiService);
			}
			
			if (key.equals("notification_info_type")) {
				Manager.notificationInfoType = ((ListPreference) pref).getValue();
				Intent wifiService = new Intent(this, WifiService.class);
				wifiService.setAction("start_service");
				startService(wifiService);
			}
			
			if (key.equals("start_on_boot")) {
				// Enables or disables AutoStartReceiver to match the stored start_on_boot value.
				updateBootReceiver(this, AutoStartReceiver.class);
			}

			if (key.equals("rate_prompt")) {
				Manager.ratePromptEnabled = ((CheckBoxPreference) pref).isChecked();
			}
			
			// Each change, on or off, sets the end time to two days from now and stores it as
			// less_ads_until; a change on the 10th stores a time on the 12th. The dialog appears
			// only if the box is now checked, and then message 300 goes to Manager.uiHandler.
			if (key.equals("less_ads")) {
				Manager.lessAds = ((CheckBoxPreference) pref).isChecked();
				Calendar calendar = Calendar.getInstance();
				calendar.add(Calendar.DAY_OF_YEAR, 2);
				Manager.lessAdsUntil = calendar.getTime().getTime();
				sharedPreferences.edit().putLong("less_ads_until", Manager.lessAdsUntil).apply();
				updateLessAdsSummary((CheckBoxPreference)pref, true);
				Manager.uiHandler.sendEmptyMessage(300);
			}
						
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Runs after every change, including one whose branch threw, so the main views and all
		// summaries are refreshed.
		Manager.refreshViews();
		updateSummaries();
	}
}

/*
 * Runs the main screen and holds the app's shared state in static fields that other classes and
 * its own static helpers read. onCreate reads the settings, applies the theme, builds four pager
 * pages and, once the privacy policy is accepted, queues a scan and a refresh on uiHandler. Scan
 * broadcasts end as message 301, which runs refreshNetworks to rebuild visibleNetworks and
 * networksByKey, then refreshViews to copy them into the list on the main thread. Network-state
 * broadcasts go to recordConnection, which opens and closes connection history records with their
 * traffic.
 */
package com.meldadex.manager;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.appcompat.widget.SearchView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.support.AppState;
import app.support.NetworkTools;
import app.support.SearchResultsView;
import app.support.ThemeIds;
import app.support.WifiEntry;
import app.support.WifiListAdapter;
import app.support.WifiResetManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import support.NetUtils;

/**
 * The launcher: a pager with the network list, the spectrum, the network tools and the
 * connection history, a search box and a menu that opens the other screens. The other classes
 * reach the app's state through its static members.
 */
public class Manager extends BaseActivity {
    /**
     * WifiBackupManager and AutoStartReceiver open the same file by this name, so the two must
     * stay in step.
     */
    public static final String PREFS = "com.meldadex.manager_preferences";

    /**
     * Set in onCreate; refreshViews, showAlert, showResAlert and the fallback in resolveVendor
     * read it, and the two alerts need it set.
     */
    public static Manager instance;
    /**
     * Created in onCreate on the main thread, so its messages are handled there.
     */
    public static Handler uiHandler;
    public static int themeId = ThemeIds.themeResId;
    public static boolean themeLocked;
    /**
     * Created in onCreate; recordConnection writes through it, so no connection is recorded before
     * then.
     */
    public static AppState connectionHistory;
    /**
     * Both collections are replaced whole by refreshNetworks rather than changed in place, so a
     * reader holding the old ones keeps a complete set. networksByKey keys are the quoted SSID, a
     * newline and the security.
     */
    public static ArrayList<WifiEntry> visibleNetworks = new ArrayList<>();
    public static LinkedHashMap<String, WifiEntry> networksByKey = new LinkedHashMap<>();
    public static volatile boolean wifiAvailable;
    public static ViewPager viewPager;
    public static SearchView searchView;
    public static String searchQuery = "";
    /**
     * Bits 0 to 4 are all set, so every security type passes isNetworkVisible until the mask
     * changes.
     */
    public static int scanFilterMask = 0x1F;
    public static String charset;
    public static String systemCharset = Charset.defaultCharset().name();
    public static String[] charsetCodes = {"", "UTF-8", "GBK", "Big5", "Shift_JIS", "EUC-KR", "windows-1251", "ISO-8859-1"};
    /**
     * Null until resolveVendor first loads oui.txt.
     */
    public static HashMap<String, String> vendors;
    /**
     * SSID, newline, BSSID of the connection being recorded, or null when none; recordId is -1
     * with no open record, and recordRx and recordTx hold the traffic totals at its start.
     */
    public static String recordedNetwork;
    public static long recordId = -1, recordRx, recordTx;

    /**
     * Copies of the settings, filled by readSettings.
     */
    public static boolean iosDetect, lessAds, showBitrate, showChannel, showNetworkInfo, hideViewIndicator,
            fixDisableOpenNetwork, dhcpTimeoutCheck, improveScanResult, extraUnicodeSupport, mergeSameSsid,
            fixConfiguredNetwork, scanAsRoot, redirectEnabled, highlightConnected, showDeviceInfo,
            autoNetworkSwitch, skipPoorSignal, enableWifiWhenApDisabled, backgroundService,
            clearableNotification, notificationInStatusBar, ratePromptEnabled;
    public static long lessAdsUntil;
    public static int highlightRed, highlightGreen, highlightBlue, switchTimeThreshold;
    public static String redirectBrowserMode, preferredListInfo, switchPolicy, notificationInfoType;

    public WifiListAdapter listAdapter;
    public SpectrumView spectrumView;
    public View[] pages;
    /**
     * Registered by the first startScan and unregistered in onDestroy.
     */
    public BroadcastReceiver scanReceiver;

    /**
     * Only ManagerDark, whose constructor runs after this one, keeps the theme locked.
     */
    public Manager() {
        themeLocked = false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // instance and the settings come first because setTheme has to run before super.onCreate
        // and setContentView for the theme to apply.
        instance = this;
        SharedPreferences settings = getSharedPreferences(PREFS, MODE_PRIVATE);
        readSettings(settings);
        setTheme(themeId);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.manager);
        // uiHandler must exist before the messages below are sent and before the scan receiver
        // posts to it.
        uiHandler = new UiHandler();
        connectionHistory = new AppState(this);

        ListView networkList = new ListView(this);
        // The adapter gets a copy because refreshViews clears it and then adds visibleNetworks;
        // sharing the list would empty it before the add.
        listAdapter = new WifiListAdapter(this, 0, new ArrayList<>(visibleNetworks), false);
        networkList.setAdapter(listAdapter);
        spectrumView = new SpectrumView(this, null);
        // The order of pages must match titles, since both are indexed by pager position.
        pages = new View[]{networkList, spectrumView, new NetworkTools(this), new SearchResultsView(this)};
        final int[] titles = {R.string.page_networks, R.string.page_spectrum, R.string.page_tools, R.string.page_history};
        viewPager = (ViewPager) findViewById(R.id.viewPager);
        viewPager.findViewById(R.id.viewIndicator).setVisibility(hideViewIndicator ? View.GONE : View.VISIBLE);
        // Pages are built once and reused: instantiateItem adds and returns the same view object,
        // so isViewFromObject is an identity check, and destroyItem only detaches it.
        viewPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return pages.length;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                container.addView(pages[position]);
                return pages[position];
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return getString(titles[position]);
            }
        });

        if (settings.getBoolean("splash_ads", false)) {
            startActivity(new Intent(this, SplashMsspActivity.class));
        }
        // Both messages are queued and handled after onCreate returns, in order: 500 starts a scan
        // and 301 shows the scan results the device already holds.
        if (settings.getBoolean("privacy_policy_accepted", false)) {
            wifiAvailable = true;
            uiHandler.sendEmptyMessage(500);
            uiHandler.sendEmptyMessage(301);
        } else {
            // Until the policy is accepted nothing scans here and wifiAvailable is not set.
            NetUtils.showPrivacyDialog(this);
        }
    }

    /**
     * The setting copies that SettingsActivity keeps up to date while it runs.
     */
    public static void readSettings(SharedPreferences s) {
        // A locked theme always gets the standard one; otherwise theme "1" picks the alternative.
        if (!themeLocked && "1".equals(s.getString("theme", "0"))) {
            themeId = ThemeIds.alternative;
        } else {
            themeId = ThemeIds.standard;
        }
        showBitrate = s.getBoolean("show_bitrate", true);
        showChannel = s.getBoolean("show_channel", true);
        showNetworkInfo = s.getBoolean("show_network_info", true);
        hideViewIndicator = s.getBoolean("hide_view_indicator", false);
        fixDisableOpenNetwork = s.getBoolean("fix_disable_network", false);
        dhcpTimeoutCheck = s.getBoolean("dhcp_timeout_check", false);
        improveScanResult = s.getBoolean("improve_scan_result", false);
        extraUnicodeSupport = s.getBoolean("extra_unicode_support", false);
        iosDetect = s.getBoolean("ios_detect", true);
        mergeSameSsid = s.getBoolean("merge_same_ssid", false);
        fixConfiguredNetwork = s.getBoolean("fix_configured_network", false);
        scanAsRoot = s.getBoolean("scan_as_root", false);
        redirectBrowserMode = s.getString("redirect_browser", "n");
        redirectEnabled = !redirectBrowserMode.equals("n");
        highlightConnected = s.getBoolean("highlight_connected_network", true);
        // The colour is split into 8-bit parts and alpha dropped: 0xFF102030 gives red 0x10, green
        // 0x20 and blue 0x30.
        int color = s.getInt("highlight_connected_network_color", 0xFF33B5E5);
        highlightRed = (color & 0x00FF0000) >> 16;
        highlightGreen = (color & 0x0000FF00) >> 8;
        highlightBlue = color & 0x000000FF;
        showDeviceInfo = s.getBoolean("display_device_info_in_list", false);
        preferredListInfo = s.getString("preferred_list_info", "0");
        autoNetworkSwitch = s.getBoolean("automatical_network_switch", false);
        // Stored as text, so a non-numeric value throws NumberFormatException here.
        switchTimeThreshold = Integer.parseInt(s.getString("switch_time_threshold", "10"));
        switchPolicy = s.getString("network_switch_policy", "0");
        skipPoorSignal = s.getBoolean("skip_poor_signal_networks", false);
        enableWifiWhenApDisabled = s.getBoolean("enable_wifi_when_wifi_ap_disabled", false);
        backgroundService = s.getBoolean("background_service", false);
        clearableNotification = s.getBoolean("clearable_notification", false);
        notificationInStatusBar = s.getBoolean("notification_in_status_bar", true);
        notificationInfoType = s.getString("notification_info_type", "0");
        ratePromptEnabled = s.getBoolean("rate_prompt", true);
        lessAds = s.getBoolean("less_ads", false);
        lessAdsUntil = s.getLong("less_ads_until", 0);
    }

    /**
     * Message codes: 1 and 2 report an update check, 500 starts a scan, 14 and 301 reload the
     * networks and then the views, 15 and 300 redraw the views only; other codes are ignored. As
     * an inner class it holds the Manager that created it.
     */
    public class UiHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    showResAlert(R.string.update_available);
                    break;
                case 2:
                    showResAlert(R.string.no_update);
                    break;
                case 500:
                    startScan();
                    break;
                case 14:
                case 301:
                    refreshNetworks();
                    refreshViews();
                    break;
                case 15:
                case 300:
                    refreshViews();
                    break;
            }
        }
    }

    /**
     * Asks the Wi-Fi device for a scan; its results arrive as message 301. The connection changes
     * heard beside them go to the connection history.
     */
    public void startScan() {
        // The receiver is registered once, however often scans are started.
        if (scanReceiver == null) {
            scanReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(intent.getAction())) {
                        // Network-state changes go to the history; the filter's other action, scan
                        // results available, is shown through 301.
                        recordConnection(intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO));
                    } else {
                        uiHandler.sendEmptyMessage(301);
                    }
                }
            };
            IntentFilter filter = new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
            filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
            registerReceiver(scanReceiver, filter);
        }
        NetUtils.getWifiManager(this).startScan();
    }

    /**
     * Ends the recorded connection, with its traffic, when it is no longer the connected one, and
     * records a newly connected network (security from its saved configuration or scan result).
     */
    public static void recordConnection(NetworkInfo state) {
        WifiInfo info = getConnectionInfo();
        // The identity pairs SSID and BSSID, so moving to another access point of the same name
        // closes one record and opens another; null means not connected.
        String network = state != null && state.isConnected() && info != null ? info.getSSID() + "\n" + info.getBSSID() : null;
        // Repeated broadcasts for the same connection change nothing.
        if (network != null && network.equals(recordedNetwork)) {
            return;
        }
        // TrafficStats totals are device-wide and cumulative, so a record's traffic is the
        // difference since its start: rx 1000 at start and 6000 at end stores 5000.
        long rx = TrafficStats.getTotalRxBytes(), tx = TrafficStats.getTotalTxBytes();
        if (recordId != -1) {
            connectionHistory.end(recordId, rx - recordRx, tx - recordTx);
            recordId = -1;
        }
        recordedNetwork = network;
        if (network != null) {
            // The lookup needs current entries; the first entry whose quoted id equals the
            // connected SSID supplies the security, else it stays 0.
            refreshNetworks();
            int security = 0;
            for (WifiEntry entry : networksByKey.values()) {
                if (info.getSSID().equals(entry.id)) {
                    security = entry.security;
                    break;
                }
            }
            recordRx = rx;
            recordTx = tx;
            // Encoded as AppState.send expects, SSID, newline, security; the BSSID becomes the
            // subtitle.
            recordId = connectionHistory.send(AppState.encode((info.getSSID() + "\n" + security).getBytes()), info.getBSSID());
        }
    }

    @Override
    public void onDestroy() {
        if (scanReceiver != null) {
            unregisterReceiver(scanReceiver);
        }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.manager, menu);
        searchView = (SearchView) menu.findItem(R.id.menu_search).getActionView();
        // Each keystroke stores the text, never null, and redraws the views.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String text) {
                searchQuery = text != null ? text : "";
                refreshViews();
                return false;
            }
        });
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menu_settings) {
            startActivity(new Intent(this, SettingsActivity.class));
        } else if (id == R.id.menu_saved_networks) {
            startActivityForResult(new Intent(this, SavedNetworkManager.class), 1);
        } else if (id == R.id.menu_restore) {
            FileBrowser.mode = 12;
            startActivity(new Intent(this, FileBrowser.class));
        } else if (id == R.id.menu_spectrum_settings) {
            spectrumView.showSettingsDialog();
        } else if (id == R.id.menu_wifi_reset) {
            new WifiResetManager(this).configureAndConfirm(false, false);
        } else if (id == R.id.menu_wifi_reset_keep) {
            new WifiResetManager(this).configureAndConfirm(true, false);
        } else if (id == R.id.menu_help) {
            startActivity(new Intent(this, HelpActivity.class));
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any returning screen triggers a reload, since the saved networks screen can change
        // configurations.
        super.onActivityResult(requestCode, resultCode, data);
        refreshNetworks();
        refreshViews();
    }

    public static WifiInfo getConnectionInfo() {
        return NetUtils.getWifiManager(null).getConnectionInfo();
    }

    public static DhcpInfo getDhcp() {
        return NetUtils.getWifiManager(null).getDhcpInfo();
    }

    public static List<WifiConfiguration> getConfiguredNetworks() {
        return NetUtils.getWifiManager(null).getConfiguredNetworks();
    }

    /**
     * Reads the scan results into visibleNetworks (strongest first) and the scan results and saved
     * networks into networksByKey; saved networks that are not in range are marked notVisible.
     */
    public static void refreshNetworks() {
        WifiManager wm = NetUtils.getWifiManager(null);
        ArrayList<WifiEntry> visible = new ArrayList<>();
        LinkedHashMap<String, WifiEntry> byKey = new LinkedHashMap<>();
        // Each scan result becomes a visible row; a later result with the same SSID and security
        // replaces the earlier one in byKey, but both stay in visible.
        List<ScanResult> results = wm.getScanResults();
        if (results != null) {
            for (ScanResult result : results) {
                WifiEntry entry = new WifiEntry();
                entry.ssid = result.SSID;
                entry.title = result.SSID;
                entry.id = "\"" + result.SSID + "\"";
                entry.bssid = result.BSSID;
                entry.level = result.level;
                entry.frequency = result.frequency;
                entry.security = WifiEntry.securityOf(result.capabilities);
                entry.key = entry.id + "\n" + entry.security;
                entry.vendor = resolveVendor(instance, result.BSSID);
                visible.add(entry);
                byKey.put(entry.key, entry);
            }
        }
        List<WifiConfiguration> configs = getConfiguredNetworks();
        if (configs != null) {
            for (WifiConfiguration config : configs) {
                int security = WifiEntry.securityOf(config);
                // config.SSID carries quotes, the same form as the scan ids built above, so a
                // saved network in range finds its scan entry.
                String key = config.SSID + "\n" + security;
                WifiEntry entry = byKey.get(key);
                // A saved network out of range gets its own entry, with the quotes removed from
                // title and ssid but kept in id.
                if (entry == null) {
                    entry = new WifiEntry();
                    entry.title = config.SSID;
                    entry.ssid = config.SSID;
                    entry.id = config.SSID;
                    entry.resolve();
                    entry.security = security;
                    entry.key = key;
                    entry.notVisible = true;
                    byKey.put(key, entry);
                }
                entry.networkId = config.networkId;
                entry.priority = config.priority;
                entry.saved = true;
            }
        }
        // Strongest first: levels -40 and -70 compare as -70 - (-40) = -30, so -40 sorts ahead.
        Collections.sort(visible, (a, b) -> b.level - a.level);
        // Built in locals and published at the end, so readers never see a half-filled list.
        visibleNetworks = visible;
        networksByKey = byKey;
    }

    /**
     * Shows the current networks in the list and redraws the spectrum, on the main thread.
     */
    public static void refreshViews() {
        final Manager manager = instance;
        if (manager == null || manager.listAdapter == null) {
            return;
        }
        // Posting to the main looper lets any thread call this; visibleNetworks is read when the
        // post runs, not when it is queued.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Notifications are held off so clear and addAll do not each redraw;
                // notifyDataSetChanged then redraws once.
                manager.listAdapter.setNotifyOnChange(false);
                manager.listAdapter.clear();
                manager.listAdapter.addAll(visibleNetworks);
                manager.listAdapter.notifyDataSetChanged();
                manager.spectrumView.invalidate();
            }
        });
    }

    public static void setWifiEnabled(boolean enabled, boolean refresh) {
        NetUtils.getWifiManager(null).setWifiEnabled(enabled);
        if (refresh) {
            // Refreshing at once reads whatever scan results the device still holds.
            refreshNetworks();
        }
    }

    /**
     * Shown by a filter bit per security type: bit 0 open, 1 WEP, 2 WPA, 3 WPA2, 4 EAP.
     */
    public static boolean isNetworkVisible(WifiEntry entry) {
        // Example: security 3 tests bit 8; with the default 0x1F that bit is set and the entry
        // shows.
        return (scanFilterMask & (1 << entry.security)) != 0;
    }

    /**
     * The maker of a device from the first three bytes of its MAC address (assets/oui.txt: six hex
     * digits, a space, the name), or "unknown".
     */
    public static String resolveVendor(Context context, String mac) {
        // The class lock makes the file load once even when several threads ask first; later calls
        // only read the map.
        synchronized (Manager.class) {
            if (vendors == null) {
                vendors = new HashMap<>();
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                        (context != null ? context : instance).getAssets().open("oui.txt"), StandardCharsets.UTF_8))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        // Lines of seven characters or fewer are skipped; the key is the first six
                        // characters upper-cased, the name everything after index 6.
                        if (line.length() > 7) {
                            vendors.put(line.substring(0, 6).toUpperCase(), line.substring(7).trim());
                        }
                    }
                } catch (Exception e) {
                    // A failed read leaves the map empty but not null, so it is not retried and
                    // every lookup gives "unknown".
                    e.printStackTrace();
                }
            }
        }
        if (mac == null) {
            return "unknown";
        }
        // Separators of either style are removed and case ignored: "00:1a:2b:3c:4d:5e" looks up
        // "001A2B".
        String prefix = mac.replace(":", "").replace("-", "").toUpperCase();
        String vendor = prefix.length() >= 6 ? vendors.get(prefix.substring(0, 6)) : null;
        return vendor != null ? vendor : "unknown";
    }

    public static void showAlert(final String message) {
        showDialog(instance, message);
    }

    public static void showResAlert(int resId) {
        showDialog(instance, instance.getString(resId));
    }

    public static void showResDialog(Activity activity, int resId) {
        showDialog(activity, activity.getString(resId));
    }

    /**
     * runOnUiThread lets these be called from any thread; showAlert and showResAlert go through
     * instance, so onCreate must have run.
     */
    public static void showDialog(final Activity activity, final String message) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                NetUtils.createDialogBuilder(activity).setMessage(message).setPositiveButton(R.string.ok, null).show();
            }
        });
    }

    /**
     * AES-128 key bytes for a password: the first 16 bytes of its SHA-256.
     */
    public static byte[] getSeed(String key) {
        try {
            // Every Java platform must provide SHA-256, so the catch is not expected to run; a
            // password always gives the same 16 bytes.
            return Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8)), 16);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}

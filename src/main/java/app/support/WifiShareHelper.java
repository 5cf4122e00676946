/*
 * addNetwork builds and saves one WifiConfiguration; restorePending replays the backup entries
 * whose ids were put in pending, decrypting each password with AppState.SECRET before adding it.
 * It reads the networks again from WifiBackupManager, so the loaded file and its password must
 * still be in place, and handler and context must be set beforehand. snapshot, taken with
 * takeSnapshot before the restore, decides whether an entry replaces saved networks of the same
 * name.
 */
package app.support;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Handler;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import support.NetUtils;

/**
 * Adds networks to the device's saved networks. A backup password that ends in a newline is
 * encrypted (encode(AppState.encrypt(password)) then "\n"); those networks are restored last, by
 * restorePending.
 */
public class WifiShareHelper {
    /**
     * Ids in the quoted form of WifiEntry.id; restorePending adds only entries whose id is here.
     */
    public static ArrayList<String> pending = new ArrayList<>();
    /**
     * Holds WifiConfiguration.SSID values, which carry quotes, so they compare directly with
     * WifiEntry.id.
     */
    public static Set<String> snapshot = new HashSet<>();
    public static Handler handler;
    public static Context context;

    /**
     * The SSIDs saved before a restore starts.
     */
    public static Set<String> takeSnapshot() {
        Set<String> ssids = new HashSet<>();
        List<WifiConfiguration> configs = NetUtils.getWifiManager(null).getConfiguredNetworks();
        if (configs != null) {
            for (WifiConfiguration config : configs) {
                ssids.add(config.SSID);
            }
        }
        return ssids;
    }

    /**
     * Saves a configuration for the entry with the password; replaceExisting first removes saved
     * networks of the same name, connect enables the new one.
     */
    public static boolean addNetwork(Context ctx, WifiEntry entry, String password, boolean replaceExisting, boolean connect) {
        WifiManager wm = NetUtils.getWifiManager(ctx);
        // Unquoting first means both Home and "\"Home\"" end up as "\"Home\"".
        String ssid = "\"" + WifiEntry.unquote(entry.ssid) + "\"";
        List<WifiConfiguration> configs = wm.getConfiguredNetworks();
        if (replaceExisting && configs != null) {
            for (WifiConfiguration config : configs) {
                if (ssid.equals(config.SSID)) {
                    // Every saved network with this SSID is removed, whatever its security.
                    wm.removeNetwork(config.networkId);
                }
            }
        }
        WifiConfiguration config = new WifiConfiguration();
        config.SSID = ssid;
        // WEP and PSK take the password in quotes; the EAP case below gets it as it is.
        String quoted = "\"" + password + "\"";
        switch (entry.security) {
            case 1:
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                config.wepKeys[0] = quoted;
                break;
            case 2:
            case 3:
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
                // 2 selects the WPA protocol and 3 RSN, the numbers securityOf gives for such
                // configurations.
                config.allowedProtocols.set(entry.security == 2 ? WifiConfiguration.Protocol.WPA : WifiConfiguration.Protocol.RSN);
                config.preSharedKey = quoted;
                break;
            case 4:
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_EAP);
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.IEEE8021X);
                config.enterpriseConfig.setPassword(password);
                break;
            default:
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        }
        int id = wm.addNetwork(config);
        if (id < 0) {
            return false;
        }
        if (connect) {
            wm.enableNetwork(id, true);
        }
        // Reached only after a successful add, and after enableNetwork when connect is true.
        wm.saveConfiguration();
        return true;
    }

    /**
     * Restores the pending networks of the loaded backup with their decrypted passwords; the
     * handler gets 101 when all were added, else 102.
     */
    public static void restorePending() {
        ArrayList<WifiEntry> entries = WifiBackupManager.readNetworks();
        boolean ok = entries != null;
        if (entries != null) {
            for (WifiEntry entry : entries) {
                if (!pending.contains(entry.id) || entry.password == null) {
                    continue;
                }
                // trim drops the trailing newline that marks an encrypted password before Base64
                // decoding.
                byte[] plain = NetUtils.decryptAes(AppState.SECRET, AppState.decode(entry.password.trim()));
                // &= evaluates its right side every time, so entries after a failure are still
                // tried; inside it, && skips addNetwork when decryption gave null. snapshot
                // decides replaceExisting per entry.
                ok &= plain != null && addNetwork(context, entry, new String(plain, StandardCharsets.UTF_8), snapshot.contains(entry.id), false);
            }
        }
        // 102 also covers an unreadable file; with nothing pending the result is 101.
        handler.sendEmptyMessage(ok ? 101 : 102);
    }

    public static void closeDialog(Activity activity, Dialog dialog) {
        if (dialog != null && dialog.isShowing() && !activity.isFinishing()) {
            dialog.dismiss();
        }
    }
}

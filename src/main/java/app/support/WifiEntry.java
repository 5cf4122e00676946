/*
 * Holds the fields one list row needs; Manager.refreshNetworks and WifiBackupManager.readNetworks
 * fill them, and the two securityOf methods map a saved configuration or a scan's capabilities to
 * the same 0 to 4 numbers, so both kinds of entry share keys.
 */
package app.support;

import android.net.wifi.WifiConfiguration;

/**
 * One row of the network lists: a visible network, a saved configuration, a backup entry or a
 * separator row. id is the SSID as the configurations quote it; key is id, newline, security.
 */
public class WifiEntry {
    public String title;
    public String ssid;
    public String id;
    public String key;
    public int security;
    public String bssid;
    public double frequency;
    public int level;
    /**
     * -1 until a saved configuration's networkId is copied in.
     */
    public int networkId = -1;
    public int priority;
    public boolean notVisible;
    public boolean saved;
    public byte[] keyBytes;
    public String hash;
    public boolean separator;
    public String vendor;
    public boolean ignored;
    public boolean selected;
    public String password;
    public String comment;

    /**
     * Shows the name without the quotes that WifiConfiguration.SSID carries.
     */
    public void resolve() {
        title = unquote(title);
        ssid = unquote(ssid);
    }

    public static String unquote(String s) {
        // Strips only when both ends carry a quote: "\"Home\"" gives Home, while a lone quote or
        // null comes back unchanged.
        if (s != null && s.length() >= 2 && s.startsWith("\"") && s.endsWith("\"")) {
            return s.substring(1, s.length() - 1);
        }
        return s;
    }

    /**
     * 0 open, 1 WEP, 2 WPA, 3 WPA2, 4 802.1x EAP.
     */
    public static int securityOf(WifiConfiguration config) {
        // EAP is checked first, so a configuration allowing both EAP and PSK counts as 4.
        if (config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_EAP)
                || config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.IEEE8021X)) {
            return 4;
        }
        if (config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK)) {
            // WPA without RSN is 2; RSN alone, or both or neither protocol bit, gives 3.
            return config.allowedProtocols.get(WifiConfiguration.Protocol.WPA) && !config.allowedProtocols.get(WifiConfiguration.Protocol.RSN) ? 2 : 3;
        }
        return config.wepKeys != null && config.wepKeys[0] != null ? 1 : 0;
    }

    /**
     * The same numbers from a scan result's capabilities, such as "[WPA2-PSK-CCMP][ESS]".
     */
    public static int securityOf(String capabilities) {
        if (capabilities == null) {
            return 0;
        }
        if (capabilities.contains("EAP")) {
            return 4;
        }
        // Tested before WPA, so "[WPA-PSK-TKIP][WPA2-PSK-CCMP]", which holds both, counts as 3;
        // "[WPA2-EAP-CCMP]" is 4 because EAP is tested earlier.
        if (capabilities.contains("WPA2") || capabilities.contains("RSN")) {
            return 3;
        }
        if (capabilities.contains("WPA")) {
            return 2;
        }
        return capabilities.contains("WEP") ? 1 : 0;
    }
}

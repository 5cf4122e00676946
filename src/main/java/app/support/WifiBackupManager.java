/*
 * load parses a backup file into the static fields, and readNetworks later turns networkData into
 * entries, so load must succeed first and password must be set before readNetworks when the file
 * is encrypted. The fields are shared by every caller, so a second load replaces what the first
 * gave. Entries get the same id and key forms as Manager.refreshNetworks, which lets restored
 * networks match scanned and saved ones.
 */
package app.support;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

import support.NetUtils;

/**
 * Reads .wmb backup files. The format (README, "Backup files") is five text lines: "WMB1", the
 * info HTML, the encryption flag ("0" plain, "1" password), the networks and the extra data, the
 * last two Base64. Each network line is encode(ssid),security,encode(password),encode(comment);
 * with flag "1" the network lines are AES-encrypted with the password. The extra data lines
 * (encode(key),encode(value)) are always AES-encrypted, with an empty password for plain files.
 */
public class WifiBackupManager {
    public static final String MAGIC = "WMB1";
    public static String info;
    public static String encryptionFlag;
    public static String password;
    public static byte[] networkData;
    public static byte[] extraData;
    public static int restoredCount;
    public static int restoredExtraCount;
    public static boolean restoreEncrypted;

    /**
     * The backup_path setting, else WifiManager/ under external storage.
     */
    public static String getBackupDirectory(Context context, boolean create) {
        // The same preferences file as Manager.PREFS.
        String path = context.getSharedPreferences("com.meldadex.manager_preferences", Context.MODE_PRIVATE)
                .getString("backup_path", Environment.getExternalStorageDirectory() + "/WifiManager/");
        if (create) {
            NetUtils.createDirectoryAt(path);
        }
        return path;
    }

    public static boolean load(Context context, String path) {
        try {
            // The -1 limit keeps trailing empty lines, so a file ending in an empty extra line
            // still has five; trimming each line drops a trailing carriage return.
            String[] lines = new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8).split("\n", -1);
            // Fewer than four lines, or a first line other than MAGIC, is not a backup; the extra
            // line is optional.
            if (lines.length < 4 || !lines[0].trim().equals(MAGIC)) {
                return false;
            }
            info = lines[1];
            encryptionFlag = lines[2].trim();
            networkData = AppState.decode(lines[3].trim());
            // A missing or blank extra line leaves extraData null.
            extraData = lines.length > 4 && lines[4].trim().length() > 0 ? AppState.decode(lines[4].trim()) : null;
            return true;
        } catch (Exception e) {
            // Unreadable files and bad Base64 both end here and return false.
            e.printStackTrace();
            return false;
        }
    }

    /**
     * The networks of the loaded file, decrypted with password when the flag asks for it; null
     * when they cannot be read.
     */
    public static ArrayList<WifiEntry> readNetworks() {
        // Any flag other than "0" sends the data through decryptAes with password; a null from it
        // makes the whole result null.
        byte[] data = "0".equals(encryptionFlag) ? networkData : NetUtils.decryptAes(password, networkData);
        if (data == null) {
            return null;
        }
        ArrayList<WifiEntry> entries = new ArrayList<>();
        try {
            for (String line : new String(data, StandardCharsets.UTF_8).split("\n")) {
                if (line.trim().length() == 0) {
                    continue;
                }
                // The -1 limit keeps empty trailing fields, and an empty field decodes to null. A
                // line with fewer than four fields or a non-numeric security throws and makes the
                // whole result null, not only that line.
                String[] fields = line.split(",", -1);
                WifiEntry entry = new WifiEntry();
                entry.ssid = decodeField(fields[0]);
                entry.title = entry.ssid;
                entry.security = Integer.parseInt(fields[1].trim());
                entry.password = decodeField(fields[2]);
                entry.comment = decodeField(fields[3]);
                // Example: ssid Home with security 3 gives id "\"Home\"" and key "\"Home\"\n3".
                entry.id = "\"" + entry.ssid + "\"";
                entry.key = entry.id + "\n" + entry.security;
                entries.add(entry);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return entries;
    }

    public static String decodeField(String field) {
        return field.length() == 0 ? null : new String(AppState.decode(field), StandardCharsets.UTF_8);
    }
}

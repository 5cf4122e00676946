/*
 * Exercises restoring from a backup end to end. Each test writes a backup file into the external
 * storage folder, opens it from Manager's menu through the file browser, and checks what
 * RestoreActivity lists, adds to the Wi-Fi configuration or exports. Results that arrive later,
 * such as the list adapter, the closing alert and the activity finishing, are waited for by
 * polling with idleUntil. setUp stores the privacy flag first, so no dialog gets in the way of the
 * menu clicks.
 */
package com.meldadex.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.widget.EditText;
import android.widget.ListView;

import app.support.AppState;
import app.support.WifiEntry;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import support.NetUtils;

@RunWith(AppTestRunner.class)
public class RestoreTest {
    Context app;
    WifiManager wifi;
    Manager manager;
    File folder;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // commit writes synchronously, so Manager sees the flag when it is built later in the
        // test.
        app.getSharedPreferences(Manager.PREFS, 0).edit().putBoolean("privacy_policy_accepted", true).commit();
        wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // Backups and the exports subfolder live here; mkdirs simply returns false when the folder
        // already exists.
        folder = new File(Environment.getExternalStorageDirectory(), "WifiManager");
        folder.mkdirs();
    }

    static String enc(String text) {
        // null becomes an empty field, so a network with no password or comment writes nothing
        // between its commas.
        return text == null ? "" : AppState.encode(text.getBytes(StandardCharsets.UTF_8));
    }

    /** A backup in the format of README "Backup files"; password null makes a plain one. */
    static File backup(File dir, String password, String... networkLines) throws Exception {
        // Network lines are joined by newlines, and the block is encrypted only when a password is
        // given, matching the flag 1 written below.
        byte[] networks = String.join("\n", networkLines).getBytes(StandardCharsets.UTF_8);
        if (password != null) {
            networks = NetUtils.encryptAes(password, networks);
        }
        // The extra block is encrypted even in a plain backup, with an empty password then. It
        // holds one key,value pair whose key is the quoted SSID, a newline and the security
        // number, matching the lookup in decodedValues.
        byte[] extra = NetUtils.encryptAes(password == null ? "" : password,
                (enc("\"HomeNet\"\n3") + "," + enc("router in the hall")).getBytes(StandardCharsets.UTF_8));
        File file = new File(dir, "home.wmb");
        // Written line by line: header, a title with markup, the flag 0 or 1, then the two encoded
        // blocks. The name is always home.wmb, so a second call in one test overwrites the file.
        Files.write(file.toPath(), ("WMB1\n<b>Home</b> backup\n" + (password == null ? "0" : "1") + "\n"
                + AppState.encode(networks) + "\n" + AppState.encode(extra) + "\n").getBytes(StandardCharsets.UTF_8));
        return file;
    }

    static String network(String ssid, int security, String password, String comment) {
        // Four comma-separated fields: encoded SSID, security as plain digits, encoded password
        // and encoded comment; CAFE therefore ends in ",0,," because both nulls become empty.
        return enc(ssid) + "," + security + "," + enc(password) + "," + enc(comment);
    }

    static final String HOME = network("HomeNet", 3, "secret", "upstairs");
    static final String CAFE = network("CafeFree", 0, null, null);

    void addSaved(String ssid) {
        WifiConfiguration config = new WifiConfiguration();
        // Saved SSIDs carry quotes, the form savedSsids returns and the assertions expect.
        config.SSID = "\"" + ssid + "\"";
        config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        // A key different from the backup's "secret" lets the overwrite test see that it was
        // replaced.
        config.preSharedKey = "\"old\"";
        wifi.addNetwork(config);
    }

    static void idleUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
        // Polls up to 250 times with 20 ms pauses, about five seconds, draining the main looper
        // each round so posted results run. The last idle and the assert fail the test if the
        // condition never held.
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        ShadowLooper.idleMainLooper();
        assertTrue(done.getAsBoolean());
    }

    /** From Manager's menu: the file browser in mode 12, then a tap on the backup file. */
    RestoreActivity openFromMenu(File file) throws Exception {
        manager = Robolectric.buildActivity(Manager.class).setup().get();
        shadowOf(manager).clickMenuItem(R.id.menu_restore);
        Intent intent = shadowOf(manager).getNextStartedActivity();
        // FileBrowser.mode is static, so this reads the value set by the restore menu's launch.
        assertEquals(12, FileBrowser.mode);
        FileBrowser browser = Robolectric.buildActivity(FileBrowser.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        ListView list = browser.fileListView;
        int row = -1;
        // Keeps the last row whose name matches; if none matches, row stays -1 and getView fails.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((File) list.getAdapter().getItem(i)).getName().equals(file.getName())) {
                row = i;
            }
        }
        list.getAdapter().getView(row, null, list).performClick();
        // The browser passes the chosen path on in the "file" extra and finishes itself.
        Intent restore = shadowOf(browser).getNextStartedActivity();
        assertEquals(file.getAbsolutePath(), restore.getStringExtra("file"));
        assertTrue(browser.isFinishing());
        return Robolectric.buildActivity(RestoreActivity.class, restore).setup().get();
    }

    static List<String> listed(RestoreActivity restore) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < restore.listView.getAdapter().getCount(); i++) {
            // Reads the ssid of each WifiEntry in adapter order, so the list assertions also check
            // ordering.
            names.add(((WifiEntry) restore.listView.getAdapter().getItem(i)).ssid);
        }
        return names;
    }

    String latestAlert() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Null when no alert has been shown; otherwise the message as a String, so it compares
        // directly with getString.
        return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    @Test
    public void browserListsTheFolderAndOpensThePlainBackup() throws Exception {
        // A subfolder beside the backup gives the browser a second row that the name lookup must
        // pass over.
        new File(folder, "Old").mkdirs();
        RestoreActivity restore = openFromMenu(backup(folder, null, HOME, CAFE));
        idleUntil(() -> restore.listView.getAdapter() != null);
        assertEquals(List.of("HomeNet", "CafeFree"), listed(restore));
        // The decoded extra block is keyed by quoted SSID, newline and security number.
        assertEquals("router in the hall", restore.decodedValues.get("\"HomeNet\"\n3"));
    }

    @Test
    public void wrongPasswordEndsInReadFailed() throws Exception {
        RestoreActivity restore = openFromMenu(backup(folder, "right", HOME));
        ((EditText) restore.passwordField).setText("wrong");
        ((AlertDialog) RestoreActivity.passwordDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // A wrong password ends with the read-failed alert and the activity finishing, not with an
        // empty list.
        idleUntil(restore::isFinishing);
        assertEquals(app.getString(R.string.read_failed), latestAlert());
    }

    @Test
    public void rightPasswordListsTheNetworks() throws Exception {
        RestoreActivity restore = openFromMenu(backup(folder, "right", HOME, CAFE));
        restore.passwordField.setText("right");
        ((AlertDialog) RestoreActivity.passwordDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleUntil(() -> restore.listView.getAdapter() != null);
        assertEquals(List.of("HomeNet", "CafeFree"), listed(restore));
    }

    List<String> savedSsids() {
        List<String> ssids = new ArrayList<>();
        for (WifiConfiguration config : wifi.getConfiguredNetworks()) {
            ssids.add(config.SSID);
        }
        return ssids;
    }

    @Test
    public void restoreAddsTheNetworksAndSkipsExistingOnes() throws Exception {
        addSaved("HomeNet");
        RestoreActivity restore = openFromMenu(backup(folder, null, HOME, CAFE));
        idleUntil(() -> restore.listView.getAdapter() != null);
        restore.findViewById(R.id.restore).performClick();
        idleUntil(restore::isFinishing);

        // HomeNet was already saved, yet it appears only once below, with CafeFree appended after
        // it.
        assertEquals(app.getString(R.string.restore_result, "1", "1"), latestAlert());
        assertEquals(List.of("\"HomeNet\"", "\"CafeFree\""), savedSsids());
    }

    @Test
    public void overwriteReplacesTheExistingNetwork() throws Exception {
        addSaved("HomeNet");
        RestoreActivity restore = openFromMenu(backup(folder, null, HOME));
        idleUntil(() -> restore.listView.getAdapter() != null);
        restore.overwriteBox.setChecked(true);
        restore.findViewById(R.id.restore).performClick();
        idleUntil(restore::isFinishing);

        assertEquals(app.getString(R.string.restore_result, "1", "1"), latestAlert());
        // Only one entry is left, so overwrite replaced the old configuration instead of adding a
        // second; its key changes from "old" to "secret".
        assertEquals(List.of("\"HomeNet\""), savedSsids());
        assertEquals("\"secret\"", wifi.getConfiguredNetworks().get(0).preSharedKey);
    }

    @Test
    public void encryptedPasswordsAreRestoredAfterTheNotice() throws Exception {
        // The password field holds an already encrypted, encoded value with a trailing newline,
        // which the restore turns back into the plain key after its notice.
        String hidden = AppState.encode(AppState.encrypt("hidden-key".getBytes(StandardCharsets.UTF_8))) + "\n";
        RestoreActivity restore = openFromMenu(backup(folder, null, CAFE, network("Vault", 3, hidden, null)));
        idleUntil(() -> restore.listView.getAdapter() != null);
        restore.findViewById(R.id.restore).performClick();
        // The notice's positive button must be pressed before the restore goes on.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleUntil(restore::isFinishing);

        assertEquals(app.getString(R.string.restore_result, "2", "1"), latestAlert());
        assertEquals(List.of("\"CafeFree\"", "\"Vault\""), savedSsids());
        // Index 1 is Vault because the configurations come back in the order they were added.
        assertEquals("\"hidden-key\"", wifi.getConfiguredNetworks().get(1).preSharedKey);
    }

    /** The format dialog, then the file browser (mode 1) for the folder, left with the given button. */
    static void chooseFolder(RestoreActivity restore, int format, int button) {
        // Export first asks for a format in a list dialog; item 0 writes home.txt and item 1
        // writes home.csv, as export expects.
        restore.findViewById(R.id.export).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(format);
        Intent browse = shadowOf(restore).getNextStartedActivityForResult().intent;
        assertEquals(1, FileBrowser.mode);

        FileBrowser browser = Robolectric.buildActivity(FileBrowser.class, browse).setup().get();
        browser.findViewById(button).performClick();
        // The browser's result code and intent are handed to restore with receiveResult, as the
        // two activities were built separately.
        shadowOf(restore).receiveResult(browse, shadowOf(browser).getResultCode(), shadowOf(browser).getResultIntent());
    }

    /** Export: the folder chosen (after a cancelled choice, if asked), the written file. */
    String export(int format, boolean cancelFirst) throws Exception {
        RestoreActivity restore = openFromMenu(backup(folder, null, HOME, CAFE));
        idleUntil(() -> restore.listView.getAdapter() != null);
        File target = new File(folder, "exports");
        target.mkdirs();
        // The exports folder is stored under export_path before any folder choice, and the written
        // file is read from there.
        app.getSharedPreferences(Manager.PREFS, 0).edit().putString("export_path", target.getPath()).commit();
        if (cancelFirst) {
            chooseFolder(restore, format, R.id.cancel_button);
            ShadowLooper.idleMainLooper();
            assertFalse(restore.isFinishing());
            // A cancelled choice must leave the activity open and write nothing into the folder.
            assertEquals(0, target.list().length);
        }
        chooseFolder(restore, format, R.id.select_button);
        idleUntil(restore::isFinishing);
        assertEquals(app.getString(R.string.export_done), latestAlert());
        File written = new File(target, format == 0 ? "home.txt" : "home.csv");
        assertNotNull(written);
        return new String(Files.readAllBytes(written.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void exportWritesTheTextFile() throws Exception {
        // A byte-order mark, CRLF line ends and one block per network ending in a blank line;
        // empty fields such as CafeFree's password are left out, and extra data shows only for
        // HomeNet.
        assertEquals("\uFEFFSSID: HomeNet\r\nSecurity: WPA2\r\nPassword: secret\r\nComment: upstairs\r\nExtra data: router in the hall\r\n\r\n"
                + "SSID: CafeFree\r\nSecurity: Open network\r\n\r\n", export(0, false));
    }

    @Test
    public void exportWritesTheCsvFile() throws Exception {
        // The CSV keeps every column, so CafeFree's missing password, comment and extra data stay
        // as empty fields.
        assertEquals("\uFEFFSSID,Security,Password,Comment,Extra data\r\n"
                + "HomeNet,WPA2,secret,upstairs,router in the hall\r\nCafeFree,Open network,,,\r\n", export(1, false));
    }

    @Test
    public void cancelledFolderChoiceExportsNothingUntilAFolderIsChosen() throws Exception {
        // Only the header prefix is checked here; the checks on the cancelled choice run inside
        // export.
        assertTrue(export(1, true).startsWith("\uFEFFSSID,Security"));
    }
}

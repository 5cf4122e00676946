/*
 * Tests static NetUtils calls. setUp starts a plain HTTP server on a free loopback port and points
 * the manager.service.address system property at it. It then builds a Manager, whose static
 * instance awaitStored reads preferences through. The fetch calls store their results
 * asynchronously, so the fetch tests poll the preferences until the key appears. tearDown restores
 * every static value a test may change: the property, Manager.charset, NetUtils.deviceId and the
 * default locale, so no test leaks state into the next.
 */
package support;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;

import com.meldadex.manager.AppTestRunner;
import com.meldadex.manager.Manager;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Locale;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * NetUtils' public calls that no screen covers: the service fetches against a local server that the
 * service address setting points at, the dump files, text decoding, the device id, AES and wildcards.
 */
@RunWith(AppTestRunner.class)
public class NetUtilsTest {
    HttpServer http;
    Manager manager;
    /**
     * Captured when the test instance is created, before any test changes it, and restored in
     * tearDown.
     */
    Locale locale = Locale.getDefault();

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which is read back with getAddress().getPort().
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // /na.json gets a JSON object with new_native_ads true and /apd.txt gets "bottom".
            // Every other path, including the splash state request, gets "on".
            byte[] body = (path.equals("/na.json") ? "{\"new_native_ads\": true}" : path.equals("/apd.txt") ? "bottom" : "on").getBytes();
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        http.start();
        // Set before the Manager is built and before any fetch runs.
        System.setProperty("manager.service.address", "127.0.0.1:" + http.getAddress().getPort());
        // shareDumpArchive's chooser intent is later read from this activity's shadow.
        manager = Robolectric.buildActivity(Manager.class).setup().get();
    }

    @After
    public void tearDown() {
        http.stop(0);
        System.clearProperty("manager.service.address");
        // Cleared so that one test's charset setting and cached device id do not carry over. A
        // null deviceId makes the next getDeviceId look the id up again.
        Manager.charset = null;
        NetUtils.deviceId = null;
        Locale.setDefault(locale);
    }

    /**
     * Polls up to 500 rounds of 20 ms, about 10 s, for the key to be stored. The preferences are
     * returned even on timeout, so a timeout shows as the assertion reading the default value.
     */
    static SharedPreferences awaitStored(String key) throws InterruptedException {
        SharedPreferences prefs = Manager.instance.getSharedPreferences(Manager.PREFS, 0);
        for (int i = 0; i < 500 && !prefs.contains(key); i++) {
            Thread.sleep(20);
        }
        return prefs;
    }

    @Test
    public void splashStateIsStoredFromTheServer() throws Exception {
        NetUtils.fetchSplashState();
        assertEquals("on", awaitStored("splash_state_txt").getString("splash_state_txt", null));
    }

    @Test
    public void adsPositionIsStoredFromTheServer() throws Exception {
        NetUtils.fetchAdsPosition();
        assertEquals("bottom", awaitStored("ads_position_default").getString("ads_position_default", null));
    }

    @Test
    public void nativeAdsConfigIsStoredFromTheServer() throws Exception {
        NetUtils.fetchNativeAdsConfig(); // the same value as the default: no restart
        // If the key is never stored, getBoolean falls back to false and the assertion fails.
        assertTrue(awaitStored("new_native_ads").getBoolean("new_native_ads", false));
    }

    static File dumpFile(String name, String content) throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "Android/data/com.meldadex.manager/dump");
        // The folder may not exist yet; the result of mkdirs is not checked.
        dir.mkdirs();
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content.getBytes());
        }
        return file;
    }

    @Test
    public void clearDumpFilesDeletesOnlyTheBinFiles() throws Exception {
        File bin = dumpFile("1.bin", "raw");
        File notes = dumpFile("notes.txt", "kept");
        NetUtils.clearDumpFiles();
        // Only files ending in .bin are removed; notes.txt must survive.
        assertFalse(bin.exists());
        assertTrue(notes.exists());
    }

    @Test
    public void shareDumpArchiveZipsTheBinFilesOrSaysNothingWasCaptured() throws Exception {
        NetUtils.shareDumpArchive(); // before any dump folder exists
        // The dialog carries a fixed English message.
        assertEquals("No data captured...", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Clears the recorded dialog, so the next check sees the second call's dialog and not the
        // first one's.
        ShadowAlertDialog.reset();
        NetUtils.clearDumpFiles(); // makes the empty folder
        NetUtils.shareDumpArchive();
        // An existing but empty folder gives the same message as a missing one.
        assertEquals("No data captured...", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        dumpFile("1.bin", "raw data");
        // The .txt file must not be packed into the archive.
        dumpFile("notes.txt", "not sent");
        NetUtils.shareDumpArchive();
        Intent chooser = shadowOf(manager).getNextStartedActivity();
        // The archive is offered through a chooser wrapping an ACTION_SEND intent whose
        // EXTRA_STREAM points at the zip file.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        Uri archive = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        // The archive must hold exactly one entry, 1.bin, with its contents unchanged.
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(archive.getPath()))) {
            ZipEntry entry = zip.getNextEntry();
            assertEquals("1.bin", entry.getName());
            assertEquals("raw data", new String(zip.readAllBytes()));
            assertNull(zip.getNextEntry());
        }
    }

    @Test
    public void decodeTextKeepsAsciiHonoursTheCharsetSettingAndPicksGbkOrUtf8InChina() throws Exception {
        // Plain ASCII must come back unchanged. Manager.charset is null here because tearDown
        // resets it after each test.
        assertEquals("HomeNet", NetUtils.decodeText("HomeNet".getBytes("US-ASCII")));

        // A set charset overrides any detection, so windows-1251 bytes decode correctly.
        Manager.charset = "windows-1251";
        assertEquals("Сеть", NetUtils.decodeText("Сеть".getBytes("windows-1251")));

        Manager.charset = null;
        byte[] both = "陆路".getBytes("GBK"); // also valid UTF-8, for "½·"
        // With no charset set, under the starting default locale, these bytes are read as UTF-8.
        assertEquals("½·", NetUtils.decodeText(both));
        Locale.setDefault(Locale.SIMPLIFIED_CHINESE);
        // Under the Simplified Chinese default locale, the same bytes are read as GBK.
        assertEquals("陆路", NetUtils.decodeText(both));
        assertEquals("网络", NetUtils.decodeText("网络".getBytes("GBK")));
        // In that locale, UTF-8 input still decodes to the same text as its GBK form.
        assertEquals("网络", NetUtils.decodeText("网络".getBytes("UTF-8")));
    }

    @Test
    public void deviceIdIsCreatedOnceAndThenKept() {
        Context app = RuntimeEnvironment.getApplication();
        String id = NetUtils.getDeviceId(app);
        // UUID.fromString throws for anything that is not in UUID form, which fails the test.
        UUID.fromString(id);
        NetUtils.deviceId = null; // as after a restart
        // The same id after the static cache is cleared shows that the id is stored, not only held
        // in memory.
        assertEquals(id, NetUtils.getDeviceId(app));
    }

    @Test
    public void aesRoundTripsWithThePasswordsKeyOnly() {
        byte[] data = "ssid=HomeNet;psk=secret".getBytes();
        byte[] encrypted = NetUtils.encryptAes("password", data);
        // The encrypted bytes must differ from the plain text.
        assertNotEquals(new String(data), new String(encrypted));
        assertArrayEquals(data, NetUtils.decryptAes("password", encrypted));
        // A wrong password yields null, not an exception or garbled bytes.
        assertNull(NetUtils.decryptAes("another", encrypted));
    }

    @Test
    public void wildcardMatchHandlesStarAndQuestionMark() {
        assertTrue(NetUtils.wildcardMatch("HomeNet-5G", "Home*"));
        // A star matches any run of characters, and it may appear more than once in a pattern.
        assertTrue(NetUtils.wildcardMatch("HomeNet-5G", "*Net*G"));
        assertTrue(NetUtils.wildcardMatch("Home", "H?me"));
        // A question mark needs exactly one character, so "Hme" does not match.
        assertFalse(NetUtils.wildcardMatch("Hme", "H?me"));
        // The whole name must match; a prefix pattern does not match a name that only shares later
        // letters.
        assertFalse(NetUtils.wildcardMatch("Office", "Home*"));
        // An empty pattern does not match a non-empty name.
        assertFalse(NetUtils.wildcardMatch("Home", ""));
    }
}

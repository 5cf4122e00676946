/*
 * Tests the update check started from the settings screen against a local HTTPS server whose
 * version answer each test sets. startServer builds the server's TLS context from the keystore
 * named by the javax.net.ssl.trustStore property. It registers the /android/ handler and marks the
 * privacy policy as accepted. stopServer shuts the server down after every test. checkFromSettings
 * drives Manager's settings menu into SettingsActivity, clicks check_update, and waits for the
 * dialog whose message each test compares with a string resource.
 */
package com.meldadex.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.preference.Preference;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The update check against a local https server that stands for the update server; the hosts file
 * of the tests points its name at this machine, and the tests' JVM trusts its key.
 */
@RunWith(AppTestRunner.class)
public class UpdateCheckTest {
    /**
     * One server per test, created in startServer and stopped in stopServer.
     */
    HttpsServer server;
    /**
     * Set by each test before checkFromSettings. The handler reads it on its own thread for every
     * .ver request.
     */
    String latestVersion;

    @Before
    public void startServer() throws Exception {
        File keystore = new File(System.getProperty("javax.net.ssl.trustStore")); // made by the build
        // The same PKCS12 file serves as this server's key store and as the JVM's trust store, so
        // the client accepts the certificate the server presents.
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(new FileInputStream(keystore), "changeit".toCharArray());
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        // Trust managers and the random source are left to the defaults. Only the key managers are
        // needed to present the server certificate.
        ssl.init(kmf.getKeyManagers(), null, null);

        // Binds to loopback on 443, the default https port, so a host name that the hosts file
        // maps to this machine reaches it without a port number. A backlog of 0 means the system
        // default.
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        // The context matches every path that begins with /android/.
        server.createContext("/android/", exchange -> {
            // A path ending in .ver gets latestVersion plus a newline; with latestVersion "999"
            // the body is "999\n". Every other path gets "1\n".
            byte[] body = (exchange.getRequestURI().getPath().endsWith(".ver") ? latestVersion + "\n" : "1\n").getBytes();
            // The exact body length is sent as the content length, and closing the stream ends the
            // exchange.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // Stored before any screen is built, so every Manager in these tests starts with the
        // policy already accepted.
        RuntimeEnvironment.getApplication().getSharedPreferences(Manager.PREFS, 0).edit().putBoolean("privacy_policy_accepted", true).commit();
    }

    @After
    public void stopServer() {
        // A delay of 0 stops the server at once, freeing port 443 for the next test's server.
        server.stop(0);
    }

    /**
     * Returns the message of the first showing dialog after the update check, or null if none
     * appears within the wait.
     */
    String checkFromSettings() throws Exception {
        Manager manager = Robolectric.buildActivity(Manager.class).setup().get();
        shadowOf(manager).clickMenuItem(R.id.menu_settings);
        Intent intent = shadowOf(manager).getNextStartedActivity();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        Preference check = settings.findPreference("check_update");
        check.getOnPreferenceClickListener().onPreferenceClick(check);
        // Starting the check must close the settings screen at once; the result arrives later as a
        // dialog.
        assertTrue(settings.isFinishing());
        // Waits up to 200 rounds of 50 ms, about 10 s. Each round idles the main looper, so work
        // posted back from the request can show its dialog.
        for (int i = 0; i < 200; i++) {
            ShadowLooper.idleMainLooper();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            if (dialog != null && dialog.isShowing()) {
                return shadowOf(dialog).getMessage().toString();
            }
            Thread.sleep(50);
        }
        // A timeout yields null, which fails the caller's assertEquals with a null actual value.
        return null;
    }

    @Test
    public void newerVersionOnTheServerIsAnnounced() throws Exception {
        // The test expects "999" to count as newer than the installed version.
        latestVersion = "999";
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.update_available), checkFromSettings());
    }

    @Test
    public void sameVersionSaysThereIsNoUpdate() throws Exception {
        // With "1" on the server, the test expects the no-update message.
        latestVersion = "1";
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.no_update), checkFromSettings());
    }
}

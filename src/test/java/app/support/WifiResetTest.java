/*
 * Drives the Wi-Fi reset end to end through Manager's menu, against Robolectric's WifiManager
 * holding two saved networks. Each test clicks a menu item and answers the dialogs it raises. The
 * background work then runs in real time while the test repeatedly sleeps and drains the main
 * looper. Test-owned handlers and the static WifiResetManager.progressDialog are shared with the
 * app code. That is why setUp resets the field and confirmBoth installs a recording handler before
 * the test waits.
 */
package app.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.meldadex.manager.AppTestRunner;
import com.meldadex.manager.Manager;
import com.meldadex.manager.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The reset from Manager's menu, run to its end with its own waits (about a minute in all).
 */
@RunWith(AppTestRunner.class)
public class WifiResetTest {
    WifiManager wifi;
    Manager manager;
    /**
     * Message codes received by the handler that confirmBoth installs, in arrival order;
     * runToTheEnd polls it for code 14.
     */
    List<Integer> uiMessages = new ArrayList<>();

    @Before
    public void setUp() {
        Context app = RuntimeEnvironment.getApplication();
        // With the privacy flag already stored, Manager opens without the privacy dialog that
        // ManagerTest sees, so the first dialog found is the reset's own.
        app.getSharedPreferences(Manager.PREFS, 0).edit().putBoolean("privacy_policy_accepted", true).commit();
        wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        for (String ssid : new String[]{"First", "Second"}) {
            WifiConfiguration config = new WifiConfiguration();
            // WifiConfiguration takes a plain SSID wrapped in double quotes, so these are stored
            // as "First" and "Second".
            config.SSID = "\"" + ssid + "\"";
            wifi.addNetwork(config);
        }
        manager = Robolectric.buildActivity(Manager.class).setup().get();
        // The field is static and outlives a test, so a dialog left from an earlier test would
        // make noAtTheFirstQuestionChangesNothing's null check meaningless.
        WifiResetManager.progressDialog = null;
    }

    AlertDialog latest() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Answers yes to two dialogs in a row, re-reading latest() each time because the second
     * question is a new dialog that the first click caused.
     */
    void confirmBoth(int menuItem) {
        shadowOf(manager).clickMenuItem(menuItem);
        latest().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        latest().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The handler is swapped only after both confirmations, so messages sent through
        // Manager.uiHandler from here on land in uiMessages.
        Manager.uiHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                uiMessages.add(msg.what);
            }
        };
    }

    String runToTheEnd() throws InterruptedException {
        // Polls for at most 1200 × 100 ms, about two minutes; sleeping lets the worker progress
        // and idling delivers what it posted to the main thread.
        for (int i = 0; i < 1200 && !uiMessages.contains(14); i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(uiMessages.contains(14));
        // The final dialog's text; String.valueOf turns a missing message into "null" so the
        // caller's assertEquals fails with a readable value.
        return String.valueOf(shadowOf(latest()).getMessage());
    }

    @Test
    public void resetRemovesEverySavedNetwork() throws Exception {
        confirmBoth(R.id.menu_wifi_reset);
        assertEquals(manager.getString(R.string.resetDone), runToTheEnd());
        assertTrue(wifi.getConfiguredNetworks().isEmpty());
        assertTrue(wifi.isWifiEnabled());
    }

    @Test
    public void resetKeepingConfigLeavesTheNetworks() throws Exception {
        confirmBoth(R.id.menu_wifi_reset_keep);
        assertEquals(manager.getString(R.string.resetDoneKeepConfig), runToTheEnd());
        // Both networks added in setUp survive, where the full reset leaves the list empty.
        assertEquals(2, wifi.getConfiguredNetworks().size());
        assertTrue(wifi.isWifiEnabled());
    }

    @Test
    public void noAtTheFirstQuestionChangesNothing() {
        shadowOf(manager).clickMenuItem(R.id.menu_wifi_reset);
        assertEquals(manager.getString(R.string.resetConfirm), String.valueOf(shadowOf(latest()).getMessage()));
        latest().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Still null shows that declining the first question never reached the point where a
        // progress dialog is assigned.
        assertNull(WifiResetManager.progressDialog);
        assertEquals(2, wifi.getConfiguredNetworks().size());
    }
}

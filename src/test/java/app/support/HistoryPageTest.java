/*
 * Robolectric tests of the connection history page, which is page 3 of Manager. setUp resets the
 * page's static search filters, opens Manager, shows that page and sends two records through
 * Manager.connectionHistory, the second one newer. rows() lays the RecyclerView out at a fixed
 * size so its children get bound, then reads the texts of each row. The tests check those rows
 * after sorting, text search, date filtering, delete with undo, and live Wi-Fi connection
 * broadcasts.
 */
package app.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.view.View;
import android.widget.DatePicker;

import androidx.recyclerview.widget.RecyclerView;

import com.meldadex.manager.AppTestRunner;
import com.meldadex.manager.Manager;
import com.meldadex.manager.R;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowTrafficStats;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(AppTestRunner.class)
public class HistoryPageTest {
    Manager manager;
    SearchResultsView page;

    @Before
    public void setUp() {
        Context app = RuntimeEnvironment.getApplication();
        // Stored before the activity is built, so Manager starts as it would for a user who has
        // already accepted the policy.
        app.getSharedPreferences(Manager.PREFS, 0).edit().putBoolean("privacy_policy_accepted", true).commit();
        // These filters are static, so a value left behind by an earlier test would hide rows
        // here.
        SearchResultsView.query = "";
        SearchResultsView.startDate = "";
        SearchResultsView.endDate = "";
        manager = Robolectric.buildActivity(Manager.class).setup().get();
        page = (SearchResultsView) manager.pages[3];
        Manager.viewPager.setCurrentItem(3, false);
        // Each record is a network name, a newline and a security code. listsTheRecordsNewestFirst
        // shows code 3 as WPA2 and 0 as Open, and the quotes around HomeNet dropped from the
        // title.
        send("\"HomeNet\"\n3", "at home");
        send("CafeFree\n0", "downtown");
        ShadowLooper.idleMainLooper();
    }

    static void send(String ssidAndSecurity, String subtitle) {
        // Records are sent in AppState's encoding, so the raw UTF-8 bytes are encoded before they
        // go into the history.
        Manager.connectionHistory.send(AppState.encode(ssidAndSecurity.getBytes(StandardCharsets.UTF_8)), subtitle);
    }

    /** The rows on screen, each as "title|subtitle|traffic|security". */
    List<String> rows() {
        // Runs pending main-thread work first, so list updates posted by the page are applied
        // before reading.
        ShadowLooper.idleMainLooper();
        RecyclerView list = page.recyclerView;
        // Robolectric does no layout on its own. Measuring and laying out at 480x800 makes the
        // RecyclerView create and bind its visible children. Only rows on screen are read, so the
        // tests keep the list short.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            ItemBinding item = ((SearchResultsView.ResultAdapter.ItemViewHolder) list.getChildViewHolder(list.getChildAt(i))).binding;
            // Every row must show a time, but its value is not compared because it depends on when
            // the test runs.
            assertTrue(item.timeText.getText().length() > 0);
            rows.add(item.titleText.getText() + "|" + item.subtitleText.getText() + "|" + item.trafficText.getText() + "|" + item.statusText.getText());
        }
        return rows;
    }

    @Test
    public void listsTheRecordsNewestFirst() {
        // Adds a third, random record. It is the newest, so it tops the list with a title starting
        // with RAND.
        SearchResultsView.sendRandomRequest();
        List<String> rows = rows();
        assertEquals(3, rows.size());
        assertTrue(rows.get(0), rows.get(0).startsWith("RAND "));
        // Traffic is 0 KB because the traffic counters never change in this test.
        assertEquals("CafeFree|downtown|Received: 0 KB, Sent: 0 KB|Open", rows.get(1));
        assertEquals("HomeNet|at home|Received: 0 KB, Sent: 0 KB|WPA2", rows.get(2));
    }

    @Test
    public void theListsRefreshLoopLeavesOtherBackgroundTasksFree() throws Exception {
        // AsyncTask.execute runs tasks one at a time on a shared serial executor. If the rebuilt
        // page's refresh loop held that executor, the task below would never start and the
        // five-second wait would fail.
        Robolectric.buildActivity(Manager.class).setup(); // the page made again, as after a rotation
        CountDownLatch ran = new CountDownLatch(1);
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... none) {
                ran.countDown();
                return null;
            }
        }.execute();
        assertTrue(ran.await(5, TimeUnit.SECONDS));
    }

    @Test
    public void searchTextNarrowsTheList() {
        // false sets the query without submitting it, and the list filters as the text changes.
        // Matching ignores case, so cafe finds CafeFree.
        page.binding.searchView.setQuery("cafe", false);
        assertEquals(List.of("CafeFree|downtown|Received: 0 KB, Sent: 0 KB|Open"), rows());
    }

    void pickDate(View button, Calendar day) {
        // Opens the button's date dialog, sets the picker to the given day and confirms, then lets
        // the list filter again.
        button.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((DatePicker) shadowOf(dialog).getView()).updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void datesNarrowTheList() {
        Calendar today = Calendar.getInstance();
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);

        pickDate(page.binding.startDateButton, today);
        // Both records were made today, so a range from today to today keeps both: the end date
        // covers the whole day.
        pickDate(page.binding.endDateButton, today);
        assertEquals(2, rows().size());
        // A start date after the end date leaves nothing.
        pickDate(page.binding.startDateButton, tomorrow);
        assertEquals(0, rows().size());
        pickDate(page.binding.startDateButton, yesterday);
        // A range that ends yesterday excludes today's records.
        pickDate(page.binding.endDateButton, yesterday);
        assertEquals(0, rows().size());
    }

    @Test
    public void deleteAsksHidesAndUndoBringsBack() {
        // Lays the list out first so its first child exists to be clicked.
        rows();
        // Clicking the newest row, CafeFree, reveals its delete button.
        page.recyclerView.getChildAt(0).performClick();
        rows();
        View delete = ((SearchResultsView.ResultAdapter.ItemViewHolder) page.recyclerView.getChildViewHolder(page.recyclerView.getChildAt(0))).binding.deleteButton;
        assertEquals(View.VISIBLE, delete.getVisibility());
        delete.performClick();
        // Confirming the dialog hides the row; the record comes back through the snackbar's undo
        // action.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("HomeNet|at home|Received: 0 KB, Sent: 0 KB|WPA2"), rows());

        // The Material snackbar's action view id finds the undo button that appears after the
        // delete.
        View undo = manager.findViewById(com.google.android.material.R.id.snackbar_action);
        assertEquals(manager.getString(R.string.undo), ((android.widget.TextView) undo).getText().toString());
        undo.performClick();
        assertEquals(2, rows().size());
    }

    /** The Wi-Fi device connects to ssid (or, with null, disconnects) and says so in a broadcast. */
    void connect(WifiManager wifi, String ssid, String bssid) {
        // With null only the broadcast is sent, and the shadow keeps its previous connection info.
        if (ssid != null) {
            WifiInfo info = ShadowWifiInfo.newInstance();
            shadowOf(info).setSSID(ssid);
            shadowOf(info).setBSSID(bssid);
            shadowOf(wifi).setConnectionInfo(info);
        }
        NetworkInfo.DetailedState state = ssid != null ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED;
        // This is the broadcast the system sends on a Wi-Fi state change, so the page's receiver
        // handles it like a real connect or disconnect.
        manager.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO,
                ShadowNetworkInfo.newInstance(state, ConnectivityManager.TYPE_WIFI, 0, true, ssid != null)));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void connectionsAreRecordedWithTheirTrafficAndSearchedLiterally() {
        WifiManager wifi = (WifiManager) manager.getSystemService(Context.WIFI_SERVICE);
        // The saved WPA_PSK configuration makes Lab_5G show as WPA2. Office gets WEP from the
        // capabilities in its scan result.
        WifiConfiguration saved = new WifiConfiguration();
        saved.SSID = "\"Lab_5G\"";
        saved.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        wifi.addNetwork(saved);
        shadowOf(wifi).setScanResults(Arrays.asList(ShadowScanResult.newInstance("Office", "00:50:56:00:00:07", "[WEP][ESS]", -60, 2412)));
        // The counters start at 50000 bytes received and 8000 bytes sent.
        ShadowTrafficStats.setTotalRxBytes(50000);
        ShadowTrafficStats.setTotalTxBytes(8000);
        connect(wifi, "Lab_5G", "00:1a:11:00:00:05");
        // A second connect to the same network adds no record: the list ends with four rows, not
        // five.
        connect(wifi, "Lab_5G", "00:1a:11:00:00:05");
        // During the Lab_5G connection, 3 KB are received and 2 KB are sent, which are the totals
        // on its row.
        ShadowTrafficStats.setTotalRxBytes(50000 + 3 * 1024);
        ShadowTrafficStats.setTotalTxBytes(8000 + 2 * 1024);
        // Connecting to Office closes the Lab_5G record.
        connect(wifi, "Office", "00:50:56:00:00:07");
        // Office receives 90000 - (50000 + 3072) = 36928 bytes, shown as 36 KB. Nothing more is
        // sent, so its row shows 0 KB sent.
        ShadowTrafficStats.setTotalRxBytes(90000);
        // The disconnect closes the Office record.
        connect(wifi, null, null);

        List<String> rows = rows();
        assertEquals(4, rows.size());
        // For live connections the subtitle is the BSSID.
        assertEquals("Office|00:50:56:00:00:07|Received: 36 KB, Sent: 0 KB|WEP", rows.get(0));
        assertEquals("Lab_5G|00:1a:11:00:00:05|Received: 3 KB, Sent: 2 KB|WPA2", rows.get(1));
        // The underscore matches only Lab_5G, so the search treats it as a literal character
        // rather than as a wildcard.
        page.binding.searchView.setQuery("_", false);
        assertEquals(List.of(rows.get(1)), rows());
    }
}

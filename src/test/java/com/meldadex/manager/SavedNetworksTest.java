/*
 * Checks the saved-networks screen, which lists configured networks that have a priority above a
 * separator row and those with priority 0 below it. Three networks with priorities 3, 1 and 0 are
 * added before Manager is built. The priority map is cleared, so nothing from earlier tests
 * remains. Tests reorder by tapping, by dragging on the handle or by calling onDrop directly, then
 * wait for the priority work to finish and compare row titles and stored priorities.
 */
package com.meldadex.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.MotionEvent;
import android.view.View;

import app.support.AppState;
import app.support.WifiEntry;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(AppTestRunner.class)
public class SavedNetworksTest {
    WifiManager wifi;
    Manager manager;
    int thirdId;

    @Before
    public void setUp() {
        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences(Manager.PREFS, 0).edit().putBoolean("privacy_policy_accepted", true).commit();
        wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        add("First", 3);
        add("Second", 1);
        thirdId = add("Third", 0);
        // AppState.priorityMap is static and would otherwise carry entries between tests.
        AppState.priorityMap.clear();
        manager = Robolectric.buildActivity(Manager.class).setup().get();
    }

    int add(String ssid, int priority) {
        WifiConfiguration config = new WifiConfiguration();
        config.SSID = "\"" + ssid + "\"";
        config.priority = priority;
        config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        // addNetwork returns the network id; Third's id is kept so a test can mark it as
        // connected.
        return wifi.addNetwork(config);
    }

    SavedNetworkManager open() {
        shadowOf(manager).clickMenuItem(R.id.menu_saved_networks);
        // Started for a result, because going back hands data to Manager.
        Intent intent = shadowOf(manager).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(SavedNetworkManager.class, intent).setup().get();
    }

    static List<String> rows(SavedNetworkManager screen) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < screen.adapter.getCount(); i++) {
            titles.add(((WifiEntry) screen.adapter.getItem(i)).title);
        }
        return titles;
    }

    /**
     * Row 0 is always the priority header and a null argument stands for the separator, so
     * expected("A", null, "B") gives header, A, separator, B.
     */
    List<String> expected(String... networks) {
        List<String> titles = new ArrayList<>();
        titles.add(manager.getString(R.string.priorityHeader));
        for (String network : networks) {
            titles.add(network == null ? manager.getString(R.string.noPriorityHeader) : network);
        }
        return titles;
    }

    /** Lets applyPriorities' thread finish and the screen reload. */
    static void awaitApplied(SavedNetworkManager screen) throws InterruptedException {
        // Checks up to 200 times, 20 ms apart (about four seconds), while the progress dialog
        // shows; the assert fails if it is still up.
        for (int i = 0; i < 200 && screen.progressDialog.isShowing(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertFalse(screen.progressDialog.isShowing());
    }

    @Test
    public void listsPrioritisedNetworksAboveTheSeparator() {
        assertEquals(expected("First", "Second", null, "Third"), rows(open()));
    }

    @Test
    public void addingPriorityMovesTheNetworkAboveTheSeparator() throws Exception {
        SavedNetworkManager screen = open();
        // Position 4 is Third: header 0, First 1, Second 2, separator 3, Third 4.
        screen.listView.performItemClick(null, 4, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        awaitApplied(screen);

        assertEquals(expected("First", "Second", "Third", null), rows(screen));
        // Priorities are renumbered from the top, so three prioritised networks get 3, 2 and 1;
        // keys are the quoted SSID, a newline and 3.
        assertEquals(Integer.valueOf(3), AppState.priorityMap.get("\"First\"\n3"));
        assertEquals(Integer.valueOf(2), AppState.priorityMap.get("\"Second\"\n3"));
        assertEquals(Integer.valueOf(1), AppState.priorityMap.get("\"Third\"\n3"));
        // A freshly opened screen shows the same order, so the new priorities were saved and not
        // only shown.
        assertEquals(expected("First", "Second", "Third", null), rows(open()));
    }

    static void touch(DragListView list, int action, float x, float y) {
        // Builds a single-pointer event at (x, y); recycle returns it to the pool after dispatch.
        MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
        list.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void draggingByTheHandleAboveTheSeparatorGivesTheTopPriority() throws Exception {
        SavedNetworkManager screen = open();
        DragListView list = screen.listView;
        View third = list.getChildAt(4);
        View handle = third.findViewById(R.id.drag_handle);
        // One pixel inside the handle's left edge, so the down event lands on the drag handle.
        float x = handle.getLeft() + 1;
        touch(list, MotionEvent.ACTION_DOWN, x, third.getTop() + third.getHeight() / 2f);
        // Dropping on the middle of row 1 (First) puts Third at the top, above First.
        float target = list.getChildAt(1).getTop() + list.getChildAt(1).getHeight() / 2f;
        touch(list, MotionEvent.ACTION_MOVE, x, target);
        touch(list, MotionEvent.ACTION_UP, x, target);
        awaitApplied(screen);
        assertEquals(expected("Third", "First", "Second", null), rows(screen));
        assertEquals(Integer.valueOf(3), AppState.priorityMap.get("\"Third\"\n3"));
    }

    @Test
    public void screenMadeAgainWhilePrioritiesAreAppliedShowsTheNewOrder() throws Exception {
        SavedNetworkManager screen = open();
        // A second instance made from the same intent must pick up the order once the work started
        // on the first screen finishes.
        SavedNetworkManager again = Robolectric.buildActivity(SavedNetworkManager.class, screen.getIntent()).setup().get(); // as by a rotation
        screen.onDrop(4, 1);
        for (int i = 0; i < 200 && !rows(again).equals(expected("Third", "First", "Second", null)); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(expected("Third", "First", "Second", null), rows(again));
    }

    @Test
    public void cancelledDragRemovesTheFloatingRowAndMovesNothing() {
        SavedNetworkManager screen = open();
        DragListView list = screen.listView;
        View third = list.getChildAt(4);
        touch(list, MotionEvent.ACTION_DOWN, third.findViewById(R.id.drag_handle).getLeft() + 1, third.getTop() + third.getHeight() / 2f);
        // dragView holds the floating row while a drag is in progress.
        assertNotNull(list.dragView);
        touch(list, MotionEvent.ACTION_CANCEL, 0, 0);
        assertNull(list.dragView);
        assertEquals(expected("First", "Second", null, "Third"), rows(screen));
    }

    @Test
    public void dropBelowTheSeparatorChangesNothing() {
        add("Fourth", 0);
        SavedNetworkManager screen = open();
        // Moving Fourth (5) onto Third (4) stays below the separator, so neither the rows nor the
        // map change.
        screen.onDrop(5, 4);
        assertEquals(expected("First", "Second", null, "Third", "Fourth"), rows(screen));
        assertTrue(AppState.priorityMap.isEmpty());
    }

    @Test
    public void backReportsThatTheConnectedNetworkChanged() throws Exception {
        WifiInfo info = ShadowWifiInfo.newInstance();
        // Third is marked connected, so moving it changes the connected network.
        shadowOf(info).setNetworkId(thirdId);
        shadowOf(wifi).setConnectionInfo(info);
        SavedNetworkManager screen = open();
        screen.onDrop(4, 1);
        awaitApplied(screen);

        screen.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // The boolean extra is how Manager learns that the connected network was modified.
        assertTrue(shadowOf(screen).getResultIntent().getBooleanExtra("CURRENT_CONNECTED_MODIFIED", false));
    }
}

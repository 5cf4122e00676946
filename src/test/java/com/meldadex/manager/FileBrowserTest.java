/*
 * Exercises FileBrowser on Robolectric's external storage, in which setUp creates a WifiManager
 * folder holding a subfolder Old and a file home.wmb. The browser reads the static mode when it is
 * built and reports through the static resultHandler, which setUp points at a handler that logs
 * message codes into results. Tests click real views and then drain the main looper so that posted
 * work, dialogs and list refreshes finish before the assertions run. The scan test alone waits on
 * a background task.
 */
package com.meldadex.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(AppTestRunner.class)
public class FileBrowserTest {
    File root;
    File folder;
    /**
     * Message codes the browser sent to resultHandler, in order.
     */
    List<Integer> results = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        root = Environment.getExternalStorageDirectory();
        folder = new File(root, "WifiManager");
        new File(folder, "Old").mkdirs();
        new File(folder, "home.wmb").createNewFile();
        FileBrowser.resultHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                results.add(msg.what);
            }
        };
    }

    FileBrowser open(int mode) {
        // Static, so it must be set before the activity is built for setup to see it.
        FileBrowser.mode = mode;
        FileBrowser browser = Robolectric.buildActivity(FileBrowser.class, new Intent()).setup().get();
        ShadowLooper.idleMainLooper();
        return browser;
    }

    static List<String> names(FileBrowser browser) {
        List<String> names = new ArrayList<>();
        // Each adapter item is a File, so a row's label is read as File.getName.
        for (int i = 0; i < browser.fileListView.getAdapter().getCount(); i++) {
            names.add(((File) browser.fileListView.getAdapter().getItem(i)).getName());
        }
        return names;
    }

    static void tap(FileBrowser browser, int row, int viewId) {
        ListView list = browser.fileListView;
        // A null convertView makes the adapter inflate a fresh row, whose child view carries the
        // same click listener the on-screen row would have.
        list.getAdapter().getView(row, null, list).findViewById(viewId).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void modeZeroStoresTheChosenFolder() {
        FileBrowser browser = open(0);
        // The expected orders here and in newFolderIsMadeAndListed fit case-insensitive name order
        // (Backups, home.wmb, Old); plain character order would put Old before home.wmb.
        assertEquals(List.of("home.wmb", "Old"), names(browser));
        browser.findViewById(R.id.select_button).performClick();
        ShadowLooper.idleMainLooper();
        // The stored folder path ends in a slash, and the same string is handed back in the result
        // intent's path extra.
        String expected = folder.getAbsolutePath() + "/";
        assertEquals(expected, RuntimeEnvironment.getApplication().getSharedPreferences(Manager.PREFS, 0).getString("backup_path", null));
        assertEquals(List.of(22), results);
        assertEquals(0, shadowOf(browser).getResultCode());
        assertEquals(expected, shadowOf(browser).getResultIntent().getStringExtra("path"));
    }

    @Test
    public void modeElevenHandsTheFileToTheCaller() {
        FileBrowser browser = open(11);
        // Row 0 is home.wmb, so in mode 11 tapping it sets the static selectedFile, sends code 23
        // and finishes the browser.
        tap(browser, 0, R.id.file_item);
        assertEquals(List.of(23), results);
        assertEquals("home.wmb", FileBrowser.selectedFile.getName());
        assertTrue(browser.isFinishing());
    }

    @Test
    public void newFolderIsMadeAndListed() {
        FileBrowser browser = open(0);
        browser.findViewById(R.id.new_folder_button).performClick();
        // Text is typed into the dialog's input field before OK is pressed, because the OK handler
        // reads it from there.
        browser.folderNameInput.setText("Backups");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(new File(folder, "Backups").isDirectory());
        assertEquals(List.of("Backups", "home.wmb", "Old"), names(browser));
    }

    @Test
    public void deleteRemovesTheFile() {
        FileBrowser browser = open(0);
        // Row 0 again is home.wmb; the delete button asks for confirmation first, so the file is
        // gone only after the positive button.
        tap(browser, 0, R.id.delete_button);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(new File(folder, "home.wmb").exists());
        assertEquals(List.of("Old"), names(browser));
    }

    @Test
    public void shareSendsTheFileItself() {
        FileBrowser browser = open(12);
        tap(browser, 0, R.id.share_button);
        Intent chooser = shadowOf(browser).getNextStartedActivity();
        // The browser starts a chooser, and the actual ACTION_SEND intent is the one wrapped in
        // its EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(Uri.fromFile(new File(folder, "home.wmb")), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void scanFindsBackupsInEveryFolder() throws Exception {
        File deep = new File(root, "a/b");
        deep.mkdirs();
        new File(deep, "deep.wmb").createNewFile();
        // notes.txt sits next to deep.wmb to show that only .wmb files are collected.
        new File(deep, "notes.txt").createNewFile();
        FileBrowser browser = open(12);
        browser.findViewById(R.id.scan_button).performClick();
        Thread.sleep(500); // the scan runs; the UI thread has not yet taken its result
        // The list is still the folder listing: the result waits in the main looper, which nothing
        // has drained yet.
        assertEquals(List.of("home.wmb", "Old"), names(browser));
        // Polls at most 200 × 20 ms, about four seconds, idling the looper so the result can close
        // the scan dialog.
        for (int i = 0; i < 200 && browser.scanDialog.isShowing(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertFalse(browser.scanDialog.isShowing());
        List<String> found = names(browser);
        // Sorted because the scan's order is not fixed; the folder Old drops out, leaving only
        // .wmb files from any depth.
        found.sort(null);
        assertEquals(List.of("deep.wmb", "home.wmb"), found);
    }
}

/*
 * Drives one full launch of Manager in a simulated Android host and reports what a user would see,
 * without asserting anything. Scan results are planted on the shadow Wi-Fi service before the
 * activity is built, so the first scan already finds them. The privacy dialog is then accepted if
 * it shows and the main looper is drained. Finally the page titles and network rows are printed,
 * and the window's decor view is drawn into a PNG. Native graphics mode is what gives the bitmap
 * real pixels.
 */
package com.meldadex.manager;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.Adapter;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowScanResult;

/**
 * The start of the program on this machine (README): Robolectric is the Android host. Four scan
 * results go to its Wi-Fi device, Manager starts, the privacy dialog is accepted as a user would,
 * and what the main screen shows is printed and drawn to target/manager.png. Not part of the test
 * run: mvn -Dtest=ProgramStart test.
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProgramStart {
    @Test
    public void start() throws Exception {
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        // The four results differ in signal level, capability string and frequency, so the list
        // mixes secured and open entries; 5180 MHz puts the last one on the 5 GHz band.
        shadowOf(wifi).setScanResults(Arrays.asList(
                ShadowScanResult.newInstance("HomeNet", "00:1a:11:10:20:30", "[WPA2-PSK-CCMP][ESS]", -45, 2437),
                ShadowScanResult.newInstance("Office", "00:00:0c:aa:bb:cc", "[WPA2-EAP-CCMP][ESS]", -60, 2412),
                ShadowScanResult.newInstance("CafeFree", "b8:27:eb:01:02:03", "[ESS]", -72, 2462),
                ShadowScanResult.newInstance("Neighbour-5G", "dc:a6:32:04:05:06", "[WPA-PSK-TKIP][ESS]", -80, 5180)));

        Manager manager = Robolectric.buildActivity(Manager.class).setup().get();
        AlertDialog privacy = ShadowAlertDialog.getLatestAlertDialog();
        // When no dialog is showing, the start goes on without a click.
        if (privacy != null && privacy.isShowing()) {
            System.out.println("First start: the privacy dialog shows; accepting it.");
            privacy.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        }
        // Runs the work queued by setup and by the click before the screen is read, so the list
        // already reflects the scan.
        ShadowLooper.idleMainLooper();

        System.out.println("== " + manager.getTitle() + ": main screen ==");
        StringBuilder pages = new StringBuilder("Pages:");
        for (int i = 0; i < Manager.viewPager.getAdapter().getCount(); i++) {
            // Brackets mark the current page; with three pages and item 0 current the line reads
            // "Pages: [A] B C".
            pages.append(i == Manager.viewPager.getCurrentItem() ? " [" : " ").append(Manager.viewPager.getAdapter().getPageTitle(i))
                    .append(i == Manager.viewPager.getCurrentItem() ? "]" : "");
        }
        System.out.println(pages);
        // Page 0 is cast to a ListView; any other view type there throws ClassCastException.
        ListView list = (ListView) manager.pages[0];
        Adapter adapter = list.getAdapter();
        System.out.println("Networks listed: " + adapter.getCount());
        for (int i = 0; i < adapter.getCount(); i++) {
            // A null convertView makes the adapter build a fresh row, so no recycled view is read.
            View row = adapter.getView(i, null, list);
            System.out.println("  " + ((android.widget.TextView) row.findViewById(R.id.title)).getText()
                    + "  |  " + ((android.widget.TextView) row.findViewById(R.id.details)).getText());
        }

        View root = manager.getWindow().getDecorView();
        // Math.max keeps both sides at least 1, because createBitmap rejects a zero width or
        // height when the window was never laid out.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/manager.png");
        // try-with-resources closes the stream even if compress throws; the target folder must
        // already exist or FileOutputStream fails.
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }
}

/*
 * Checks the spectrum page: each network drawn at its channel, switching bands, saving the
 * settings, filtering by search, pinch zoom with panning, and converting between channels and
 * frequencies. Legacy graphics mode records draw calls on ShadowCanvas, so tests locate drawn text
 * by position instead of reading pixels. setUp plants two 2.4 GHz networks and one 5 GHz network,
 * shows Manager and lays the view out at 480 by 480.
 */
package com.meldadex.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.wifi.WifiManager;
import android.view.MotionEvent;
import android.widget.CheckBox;
import android.widget.Spinner;

import app.support.ChannelUtils;
import app.support.WifiEntry;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowScanResult;

@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class SpectrumTest {
    Manager manager;
    SpectrumView spectrum;

    @Before
    public void setUp() {
        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences(Manager.PREFS, 0).edit().putBoolean("privacy_policy_accepted", true).commit();
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setScanResults(Arrays.asList(
                ShadowScanResult.newInstance("Alpha", "00:00:00:00:00:01", "[ESS]", -50, 2412),
                ShadowScanResult.newInstance("Beta", "00:00:00:00:00:02", "[WPA2-PSK-CCMP][ESS]", -60, 2437),
                ShadowScanResult.newInstance("Five", "00:00:00:00:00:03", "[WPA2-PSK-CCMP][ESS]", -70, 5180)));
        // visible() attaches the window, so the views get measured and can draw.
        manager = Robolectric.buildActivity(Manager.class).setup().visible().get();
        spectrum = manager.spectrumView;
        // A fixed layout gives the view a known size, so text positions are stable between runs.
        spectrum.layout(0, 0, 480, 480);
    }

    /** Draws the page and returns the drawing calls. */
    ShadowCanvas draw() {
        Canvas canvas = new Canvas(Bitmap.createBitmap(480, 480, Bitmap.Config.ARGB_8888));
        // invalidate before draw mirrors a normal redraw; the second test draws without it.
        spectrum.invalidate();
        spectrum.draw(canvas);
        return shadowOf(canvas);
    }

    /** The horizontal centre of the text drawn last with this content, or null. */
    static Float centreOf(ShadowCanvas canvas, String text) {
        // Later matches overwrite earlier ones, so the last drawing of the text wins; null when it
        // was never drawn.
        Float centre = null;
        for (int i = 0; i < canvas.getTextHistoryCount(); i++) {
            ShadowCanvas.TextHistoryEvent event = canvas.getDrawnTextEvent(i);
            if (event.text.equals(text)) {
                Rect bounds = new Rect();
                event.paint.getTextBounds(text, 0, text.length(), bounds);
                // Centre is the left x plus half the text width, measured with the paint that drew
                // it.
                centre = event.x + bounds.width() / 2f;
            }
        }
        return centre;
    }

    static void assertAtChannel(ShadowCanvas canvas, String network, String channel) {
        assertNotNull(network, centreOf(canvas, network));
        // The network's label must lie within 1.5 px, horizontally, of the channel label's centre.
        assertEquals(network, centreOf(canvas, channel), centreOf(canvas, network), 1.5f);
    }

    AlertDialog openSettings() {
        shadowOf(manager).clickMenuItem(R.id.menu_spectrum_settings);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    void choose(AlertDialog dialog, int band, int colour, int country, boolean zoomText) {
        ((Spinner) dialog.findViewById(R.id.mode_spinner)).setSelection(band);
        ((Spinner) dialog.findViewById(R.id.color_spinner)).setSelection(colour);
        ((Spinner) dialog.findViewById(R.id.country_spinner)).setSelection(country);
        ((CheckBox) dialog.findViewById(R.id.zoom_text_checkbox)).setChecked(zoomText);
        // The positive button applies all four choices; idling lets the posted redraw run.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void drawsEachNetworkAtItsChannelAndFiveGigahertzAfterTheBandSwitch() {
        ShadowCanvas canvas = draw();
        assertAtChannel(canvas, "Alpha", "1");
        assertAtChannel(canvas, "Beta", "6");
        // On the 2.4 GHz view the 5 GHz network isn't drawn at all.
        assertNull(centreOf(canvas, "Five"));

        // Band position 2 shows 5 GHz, where Five lines up with channel 36 at 5180 MHz.
        choose(openSettings(), 2, 0, 0, true);
        canvas = draw();
        assertAtChannel(canvas, "Five", "36");
        // Alpha is still drawn on the 5 GHz view, but at a negative x.
        assertTrue(centreOf(canvas, "Alpha") < 0); // left of the 5 GHz plot, clipped
    }

    @Test
    public void aRedrawThatSkipsInvalidatePaintsTheGraphToo() {
        draw();
        Canvas canvas = new Canvas(Bitmap.createBitmap(480, 480, Bitmap.Config.ARGB_8888));
        // Even a draw with no invalidate before it must paint the networks.
        spectrum.draw(canvas); // as the system redraws after a layout change
        assertAtChannel(shadowOf(canvas), "Alpha", "1");
    }

    @Test
    public void settingsDialogStoresWhatTheConstructorReads() {
        choose(openSettings(), 3, 1, 2, false);
        SharedPreferences prefs = manager.getSharedPreferences(Manager.PREFS, 0);
        // Spinner position 3 is stored as mode 1 with the 5 GHz flag set, so that one spinner
        // covers both values, and reopening maps them back to position 3.
        assertEquals(1, prefs.getInt("spectrum_view_mode", -1));
        assertTrue(prefs.getBoolean("spectrum_view_is_5g", false));
        // A new view reads the preferences in its constructor; a null attribute set is enough for
        // that.
        SpectrumView fresh = new SpectrumView(manager, null);
        assertEquals(1, fresh.mode);
        assertTrue(fresh.is5g);
        assertEquals(1, fresh.colorTheme);
        assertEquals(2, fresh.countryIndex);
        assertFalse(fresh.zoomText);
        assertEquals(3, ((Spinner) openSettings().findViewById(R.id.mode_spinner)).getSelectedItemPosition());
    }

    @Test
    public void searchHidesNetworksThatDoNotMatch() {
        shadowOf(manager).clickMenuItem(R.id.menu_search);
        Manager.searchView.setIconified(false);
        // "alp" keeps Alpha and hides Beta, so matching ignores letter case.
        Manager.searchView.setQuery("alp", false);
        ShadowCanvas canvas = draw();
        assertNotNull(centreOf(canvas, "Alpha"));
        assertNull(centreOf(canvas, "Beta"));
    }

    static MotionEvent event(int action, float... xy) {
        // Arguments come as x,y pairs, one pair per pointer; an odd trailing value is ignored.
        int pointers = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[pointers];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[pointers];
        for (int i = 0; i < pointers; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // Pointer ids follow argument order; pressure and size are 1 and the other fields 0.
        return MotionEvent.obtain(0, 0, action, pointers, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void dragWhileZoomedPansWithinTheClampedOffsets() {
        draw();
        // Two fingers 50 px apart spread to 100 px, which doubles the scale to 2.
        spectrum.onTouchEvent(event(MotionEvent.ACTION_POINTER_2_DOWN, 200, 200, 250, 200));
        spectrum.onTouchEvent(event(MotionEvent.ACTION_MOVE, 175, 200, 275, 200));
        spectrum.onTouchEvent(event(MotionEvent.ACTION_UP, 275, 200));
        assertEquals(2f, spectrum.scale, 0.01f);

        spectrum.onTouchEvent(event(MotionEvent.ACTION_DOWN, 300, 200));
        float start = spectrum.offsetX;
        spectrum.onTouchEvent(event(MotionEvent.ACTION_MOVE, 260, 200));
        // A 40 px drag to the left lowers offsetX by 40.
        assertEquals(start - 40, spectrum.offsetX, 0.01f);
        spectrum.onTouchEvent(event(MotionEvent.ACTION_MOVE, -5000, 200));
        // Extreme drags clamp offsetX between -viewWidth and 0.
        assertEquals(-spectrum.viewWidth, spectrum.offsetX, 0.01f);
        spectrum.onTouchEvent(event(MotionEvent.ACTION_MOVE, 5000, 200));
        assertEquals(0f, spectrum.offsetX, 0.01f);
    }

    @Test
    public void channelsAndFrequenciesOnBothBands() {
        // 2412 to 2472 MHz steps 5 MHz per channel from 1 to 13, 2484 is channel 14 outside that
        // step, and 5180 is 5000 plus 5 times 36.
        assertEquals(1, ChannelUtils.frequencyToChannel(2412));
        assertEquals(13, ChannelUtils.frequencyToChannel(2472));
        assertEquals(14, ChannelUtils.frequencyToChannel(2484));
        assertEquals(36, ChannelUtils.frequencyToChannel(5180));
        assertEquals(165, ChannelUtils.frequencyToChannel(5825));
        assertEquals(2437.0, ChannelUtils.channelToFrequency(6), 0);
        assertEquals(2484.0, ChannelUtils.channelToFrequency(14), 0);
        assertEquals(5745.0, ChannelUtils.channelToFrequency(149), 0);
        // A value that is already a frequency comes back unchanged.
        assertEquals(5180.0, ChannelUtils.channelToFrequency(5180), 0);
        WifiEntry entry = new WifiEntry();
        entry.frequency = 5745;
        // getChannel works from the entry's frequency, here 5745 MHz to channel 149.
        assertEquals(149, ChannelUtils.getChannel(entry));
    }
}

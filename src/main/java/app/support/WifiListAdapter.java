/*
 * Renders each WifiEntry into a recycled wifi_list_item view: separator rows get a bold title and
 * nothing else, network rows a details line coloured by security. savedMode picks the details:
 * out-of-range state for saved networks, or channel, level and vendor for scanned ones. The theme
 * colours are static and loaded once for all adapters by the constructor.
 */
package app.support;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.meldadex.manager.R;

import java.util.List;

import support.NetUtils;

/**
 * Rows of WifiEntry: separators as headers, networks with their security, channel and level. In
 * saved mode each network row shows the drag_handle that DragListView grabs.
 */
public class WifiListAdapter extends ArrayAdapter<WifiEntry> {
    /**
     * Indexed by the security numbers of WifiEntry.securityOf, in the same order as
     * securityColors.
     */
    public static final String[] securityNames = {"Open", "WEP", "WPA", "WPA2", "802.1x EAP"};
    public static final int[] securityColors = {0xFF43A047, 0xFFFB8C00, 0xFFFDD835, 0xFF1E88E5, 0xFF8E24AA};
    public static int selectedColor = Color.WHITE;
    public static int unselectedColor = Color.GRAY;
    public static boolean colorsLoaded;

    public final boolean savedMode;

    public WifiListAdapter(Context context, int resource, List<WifiEntry> objects, boolean savedMode) {
        super(context, resource, objects);
        this.savedMode = savedMode;
        loadColors(context, false);
    }

    /**
     * Takes the text colours of the context's theme; once loaded they are kept unless reload is
     * asked for.
     */
    public static void loadColors(Context context, boolean reload) {
        // Static across adapters, so a theme change needs reload true to take effect.
        if (colorsLoaded && !reload) {
            return;
        }
        selectedColor = NetUtils.getThemeColor(context, android.R.attr.textColorPrimary);
        unselectedColor = NetUtils.getThemeColor(context, android.R.attr.textColorHint);
        colorsLoaded = true;
    }

    public static String securityText(WifiEntry entry) {
        return securityText(entry.security);
    }

    public static String securityText(int security) {
        // A number outside 0 to 4 falls back to index 0 and reads as Open.
        return security >= 0 && security < securityNames.length ? securityNames[security] : securityNames[0];
    }

    public static int securityColor(int security) {
        return security >= 0 && security < securityColors.length ? securityColors[security] : securityColors[0];
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // A recycled row keeps its old state, so the title, typeface, handle and details
        // visibility are set on every call.
        if (view == null) {
            view = LayoutInflater.from(getContext()).inflate(R.layout.wifi_list_item, parent, false);
        }
        WifiEntry entry = getItem(position);
        TextView title = (TextView) view.findViewById(R.id.title);
        TextView details = (TextView) view.findViewById(R.id.details);
        title.setText(entry.title);
        title.setTypeface(null, entry.separator ? Typeface.BOLD : Typeface.NORMAL);
        // The handle shows only on network rows in saved mode; separators never show it.
        view.findViewById(R.id.drag_handle).setVisibility(savedMode && !entry.separator ? View.VISIBLE : View.GONE);
        if (entry.separator) {
            details.setVisibility(View.GONE);
            return view;
        }
        details.setVisibility(View.VISIBLE);
        details.setTextColor(securityColor(entry.security));
        StringBuilder sb = new StringBuilder(securityText(entry));
        if (savedMode) {
            if (entry.notVisible) {
                sb.append(", out of range");
            }
        } else {
            // Example: security 3, frequency 2437, level -55 and a vendor give "WPA2, ch 6, -55
            // dBm, " followed by the vendor; entries from Manager.refreshNetworks always carry a
            // vendor, at least "unknown".
            sb.append(", ch ").append(ChannelUtils.getChannel(entry)).append(", ").append(entry.level).append(" dBm");
            if (entry.vendor != null) {
                sb.append(", ").append(entry.vendor);
            }
        }
        details.setText(sb);
        return view;
    }
}

/*
 * Finds the six views of one connection_history_item row once, so a list row fills its texts and
 * delete button through final fields; inflate builds the row and the constructor wraps a view
 * inflated elsewhere.
 */
package app.support;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.meldadex.manager.R;

/**
 * The view binding of layout connection_history_item (the build generates no bindings).
 */
public class ItemBinding {
    public final View root;
    public final TextView titleText;
    public final TextView subtitleText;
    public final TextView timeText;
    public final TextView trafficText;
    public final TextView statusText;
    public final Button deleteButton;

    public ItemBinding(View root) {
        this.root = root;
        titleText = (TextView) root.findViewById(R.id.titleText);
        subtitleText = (TextView) root.findViewById(R.id.subtitleText);
        timeText = (TextView) root.findViewById(R.id.timeText);
        trafficText = (TextView) root.findViewById(R.id.trafficText);
        statusText = (TextView) root.findViewById(R.id.statusText);
        deleteButton = (Button) root.findViewById(R.id.deleteButton);
    }

    public static ItemBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // attachToParent goes to LayoutInflater as it is, unlike ActivityBinding.inflate, which
        // always inflates detached and adds the view itself.
        return new ItemBinding(inflater.inflate(R.layout.connection_history_item, parent, attachToParent));
    }

    public View getRoot() {
        return root;
    }
}

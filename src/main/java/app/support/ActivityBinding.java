/*
 * Looks up the search box, the two date buttons and the result list of the connection_history
 * layout once, so callers reach them through final fields instead of repeated findViewById calls.
 * inflate builds the layout and wraps it, while the constructor alone can wrap a view inflated
 * elsewhere.
 */
package app.support;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SearchView;

import androidx.recyclerview.widget.RecyclerView;

import com.meldadex.manager.R;

/**
 * The view binding of layout connection_history (the build generates no bindings).
 */
public class ActivityBinding {
    public final View root;
    public final SearchView searchView;
    public final Button startDateButton;
    public final Button endDateButton;
    public final RecyclerView resultList;

    public ActivityBinding(View root) {
        this.root = root;
        searchView = (SearchView) root.findViewById(R.id.searchView);
        startDateButton = (Button) root.findViewById(R.id.startDateButton);
        endDateButton = (Button) root.findViewById(R.id.endDateButton);
        resultList = (RecyclerView) root.findViewById(R.id.resultList);
    }

    public static ActivityBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Inflates detached and then adds the view itself, so root is always the inflated layout
        // whatever attachToParent says; a true flag needs a non-null parent.
        View view = inflater.inflate(R.layout.connection_history, parent, false);
        if (attachToParent) {
            parent.addView(view);
        }
        return new ActivityBinding(view);
    }
}

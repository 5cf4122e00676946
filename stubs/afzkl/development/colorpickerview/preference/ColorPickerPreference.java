package afzkl.development.colorpickerview.preference;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.preference.Preference;
import android.util.AttributeSet;

/**
 * STAND-IN for the colour picker preference library, which no registry serves (README,
 * "Stand-ins"). A click lists a few colours; the chosen one is kept in the field color, which
 * SettingsActivity reads, and persisted as an int.
 */
public class ColorPickerPreference extends Preference {
    public static final String[] colorNames = {"Blue", "Green", "Red", "Orange", "Purple", "White"};
    public static final int[] colors = {0xFF33B5E5, 0xFF99CC00, 0xFFFF4444, 0xFFFFBB33, 0xFFAA66CC, Color.WHITE};
    public int color = 0xFF33B5E5;

    public ColorPickerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getInt(index, color);
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        setColor(restorePersistedValue ? getPersistedInt(color) : (Integer) defaultValue);
    }

    public void setColor(int color) {
        this.color = color;
        persistInt(color);
        notifyChanged();
    }

    @Override
    protected void onClick() {
        // Offers only these six colours, unlike the library's preference, which opens a
        // colour-picker dialog for any colour.
        new AlertDialog.Builder(getContext()).setTitle(getTitle()).setItems(colorNames, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                setColor(colors[which]);
            }
        }).show();
    }
}

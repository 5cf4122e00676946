/*
 * Holds style resource ids as mutable statics; themeResId starts as AppTheme and can be reassigned
 * at runtime.
 */
package app.support;

import com.meldadex.manager.R;

public abstract class ThemeIds {
    public static int themeResId = R.style.AppTheme;

    public static int standard = R.style.AppTheme;
    public static int alternative = R.style.AppTheme_Light;
    public static int LIGHT = R.style.AppTheme_Light;
    public static int legacy = R.style.AppTheme_Legacy;
}

package app.support;

public abstract class ThemeIds {
    /**
     * Non-final, so callers read the current value at run time instead of an inlined constant.
     */
    public static int themeResId = 2131689472;
}

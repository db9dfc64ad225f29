package com.alromex.songandlrics.wahyudev;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.TypedValue;

/**
 * Reads colors and styles from themes.
 */
final class ThemeUtils {

    /** The resource id that the context's theme gives attr, or 0. */
    static int getThemeResource(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** The color that the context's theme gives attr, or -1. */
    static int getThemeColor(Context context, int attr) {
        return getColor(context.getTheme(), attr, -1);
    }

    /** The style themeId applied to a new theme. */
    static Resources.Theme getTheme(Context context, int themeId) {
        Resources.Theme theme = context.getResources().newTheme();
        theme.applyStyle(themeId, true);
        return theme;
    }

    static int getPrimaryColor(Resources.Theme theme) {
        return getColor(theme, R.attr.colorPrimary, -1);
    }

    /** The theme's color for controls, or defaultColor. */
    static int getTintColor(Resources.Theme theme, int defaultColor) {
        return getColor(theme, R.attr.colorControlNormal, defaultColor);
    }

    private static int getColor(Resources.Theme theme, int attr, int defaultColor) {
        TypedArray values = theme.obtainStyledAttributes(new int[] { attr });
        try {
            return values.getColor(0, defaultColor);
        } finally {
            values.recycle();
        }
    }
}

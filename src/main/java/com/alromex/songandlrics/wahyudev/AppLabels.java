package com.alromex.songandlrics.wahyudev;

import android.content.Context;

/**
 * The app's label and the color it is shown in.
 */
final class AppLabels {

    /** The app's label; color is the one it is shown in, or -1 for the theme's. */
    static String getAppLabel(Context context, int color) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    /** The theme's primary color. */
    static int getAppLabelColor(Context context) {
        return ThemeUtils.getThemeColor(context, R.attr.colorPrimary);
    }
}

package com.mivorio.dev681525.app832862;

import android.content.Context;

/**
 * The app's own colours and name as the screens show them.
 */
public final class AppColors {

    private AppColors() {
    }

    /** @return The theme's accent colour. */
    public static int getAccentColor(Context context) {
        return ThemeUtils.getAttrColor(context, R.attr.colorAccent);
    }

    /** @return The app's name, for a text that names the app. */
    public static String getAppTitle(Context context, int accentColor) {
        return context.getString(R.string.app_name);
    }
}

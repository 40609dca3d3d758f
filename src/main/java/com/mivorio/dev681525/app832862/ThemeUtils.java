package com.mivorio.dev681525.app832862;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Reads colours from the app's themes for the screens' controls.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * @return The resource that the theme attribute names, or 0 when the theme has none.
     */
    public static int getAttrResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /**
     * @return The colour that the theme attribute holds, or black when the theme has none.
     */
    public static int getAttrColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return Color.BLACK;
        }
        return value.resourceId != 0 ? context.getResources().getColor(value.resourceId) : value.data;
    }

    /**
     * @return The background colour of a style, such as a toolbar's theme.
     */
    public static int getStyleColor(Context context, int styleResId) {
        TypedArray a = context.obtainStyledAttributes(styleResId, new int[] {android.R.attr.colorBackground});
        int color = a.getColor(0, Color.BLACK);
        a.recycle();
        return color;
    }

    /**
     * @return Black or white, whichever reads better on the background colour.
     */
    public static int getForegroundColor(int background) {
        int brightness = (Color.red(background) * 299 + Color.green(background) * 587 + Color.blue(background) * 114) / 1000;
        return brightness > 128 ? Color.BLACK : Color.WHITE;
    }

    /**
     * @return The colour of a control that is off: the active colour at half strength over the
     * background.
     */
    public static int getInactiveColor(int background, int active) {
        return Color.rgb((Color.red(background) + Color.red(active)) / 2,
                (Color.green(background) + Color.green(active)) / 2,
                (Color.blue(background) + Color.blue(active)) / 2);
    }
}

package com.mivorio.dev681525.app832862;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service that the app's AdManager wraps; that service is not rebuilt here.
 * It shows no ads: the banner space stays empty, and nothing is fetched.
 */
public final class AdManager {

    private AdManager() {
    }

    /** Would load a banner into the layout; the stand-in leaves it empty. */
    public static void loadBanner(Activity activity, LinearLayout layout) {
    }

    /** Would forget the ads loaded so far; the stand-in has none. */
    public static void reset() {
    }
}

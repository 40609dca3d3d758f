package com.mivorio.dev681525.app832862;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of the app's screens: an AppCompat activity whose action bar is its toolbar. A screen
 * gives its layout, its title and its parent screens through the hooks below.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /** How long after the screen shows before its ads load. */
    private static final long AD_DELAY_MILLIS = 1000L;

    private final Handler handler = new Handler();
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    /**
     * Tells whether any of a screen's parent screens is in this app, so that up can go to it.
     */
    public static class ParentNavigator {

        /**
         * @param style The look of the parent screens; the app has one.
         * @return The first parent screen that the app holds, or null.
         */
        Class<?> findParent(MivorioActivity activity, String style) {
            for (String name : activity.getParentClassNamesArray()) {
                try {
                    return Class.forName(name);
                } catch (ClassNotFoundException e) {
                    // Not in this app: try the next one.
                }
            }
            return null;
        }

        public boolean isReachable(MivorioActivity activity, String style) {
            return findParent(activity, style) != null;
        }
    }

    /** Sets the screen's layout. */
    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    /**
     * Called once the screen shows, with the toolbar's colour and its text colour (-1 for the
     * theme's).
     */
    protected abstract void onToolbarSwatchReady(int color, int textColor);

    /** Called instead of {@link #onToolbarSwatchReady} when the screen has no toolbar. */
    protected void onToolbarSwatchReadyPlaceholder() {
    }

    /** A detail screen goes up by going back. */
    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    /** @return The class names of the screens that are this one's parents. */
    public abstract String[] getParentClassNamesArray();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    /** @return true if the screen colours the window itself; else the status bar takes the toolbar's colour. */
    protected abstract boolean getHandleCustomWindowColor();

    /** Called a moment after the screen shows, when its ads may load. */
    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                actionBar.setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
            } else {
                actionBar.hide();
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (isToolbarEnabled()) {
            int color = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
            if (!getHandleCustomWindowColor()) {
                getWindow().setStatusBarColor(ThemeUtils.getAttrColor(this, R.attr.colorPrimaryDark));
            }
            onToolbarSwatchReady(color, -1);
        } else {
            onToolbarSwatchReadyPlaceholder();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        handler.postDelayed(delayedAdLoad, AD_DELAY_MILLIS);
    }

    @Override
    protected void onPause() {
        handler.removeCallbacks(delayedAdLoad);
        super.onPause();
    }

    /**
     * Closes the track info dialog (id 2 on every screen) that shows, so that it opens again with
     * the new track.
     */
    void dismissTrackInfoDialog() {
        removeDialog(2);
    }

    public void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /**
     * Finishes creating the options menu that the screen inflated.
     *
     * @param addSharedItems Whether the base adds items of its own; it has none to add.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addSharedItems) {
        return super.onCreateOptionsMenu(menu);
    }

    /** Up goes back from a detail screen, else to the parent screen. */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            Class<?> parent = isDetailActivity() ? null : new ParentNavigator().findParent(this, "material");
            if (parent != null) {
                startActivity(new Intent(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            }
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}

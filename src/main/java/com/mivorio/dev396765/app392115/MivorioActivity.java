/*
 * Lays out a station screen and ties its toolbar, Up navigation and analytics to the hooks each
 * subclass fills in. onCreate starts analytics, has the subclass set its content view, then shows
 * or hides the action bar. onPostCreate reports no toolbar colours and posts the delayed ad load.
 * onStart and onStop report the screen to analytics.
 */
package com.mivorio.dev396765.app392115;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the station screens: lays out the screen, sets up the toolbar and Up, and reports the screen to analytics.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    protected abstract void setContentView();

    public abstract String[] getParentClassNamesArray();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isParentReachable();

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Analytics.initialize(getApplicationContext());
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // With the toolbar disabled the bar is hidden outright. Otherwise the Up arrow shows
            // only when isParentReachable says a parent can be reached.
            if (isToolbarEnabled()) {
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                actionBar.hide();
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // no palette is taken from the toolbar: the screen uses its theme's colours
        onToolbarSwatchReady(-1, -1);
        // Posting to the decor view runs onDelayedAdLoad on a later turn of the main thread, after
        // onPostCreate has returned, rather than during creation.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                onDelayedAdLoad();
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        Analytics.trackScreenView(this, getActivityTitleForAnalytics());
    }

    @Override
    public void onStop() {
        Analytics.activityStopped(this);
        super.onStop();
    }

    void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    // tints the menu's icons with the toolbar's text colour when asked to
    boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean tintIcons) {
        if (tintIcons) {
            // A theme resource id of zero means no toolbar theme is set, so the icons keep their
            // own colours.
            int themeRes = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                int color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeRes));
                for (int i = 0; i < menu.size(); i++) {
                    Drawable icon = menu.getItem(i).getIcon();
                    if (icon != null) {
                        // mutate() keeps the colour filter on this icon and not on a drawable that
                        // other menus may share.
                        icon.mutate().setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    }
                }
            }
        }
        // This overload does not override the framework method; it only passes the menu on to it
        // and returns its result.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home is handled here only when a parent is reachable; otherwise it goes on to the
        // framework.
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            NavUtils.navigateUpFromSameTask(this);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void onDelayedAdLoad() {
    }

    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
    }

    public static class ParentChecker {

        // true when the activity names a parent to go Up to in the given style
        public boolean isReachable(Activity activity, String style) {
            // Needs both the "material" style and a parent declared for the activity; any other
            // style, or null, gives false.
            return "material".equals(style) && NavUtils.getParentActivityName(activity) != null;
        }
    }
}

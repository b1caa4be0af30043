package com.mivorio.dev396765.app392115;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Colours of a themed part of the screen, such as the toolbar.
 */
final class ThemeUtils {

    private ThemeUtils() {}

    // the resource id a theme attribute points to, 0 if it is not set
    static int resolveAttribute(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    static Context getThemedContext(Context context, int styleRes) {
        return new ContextThemeWrapper(context, styleRes);
    }

    // the theme's primary text colour
    static int getPrimaryColor(Context themedContext) {
        return getColor(themedContext, android.R.attr.textColorPrimary, Color.WHITE);
    }

    // the theme's secondary text colour, else the fallback
    static int getSecondaryColor(Context themedContext, int fallback) {
        return getColor(themedContext, android.R.attr.textColorSecondary, fallback);
    }

    private static int getColor(Context themedContext, int attr, int fallback) {
        TypedArray a = themedContext.obtainStyledAttributes(new int[]{attr});
        try {
            return a.getColor(0, fallback);
        } finally {
            a.recycle();
        }
    }
}

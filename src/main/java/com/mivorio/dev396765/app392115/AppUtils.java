package com.mivorio.dev396765.app392115;

import android.app.Activity;

import java.util.Arrays;

/**
 * Where a screen stands among the app's screens, and their names.
 */
final class AppUtils {

    private AppUtils() {}

    // the activity's position in activity_000_classes, -1 if it is not listed
    static int getThemeId(Activity activity) {
        return Arrays.asList(activity.getResources().getStringArray(R.array.activity_000_classes))
                .indexOf(activity.getClass().getName());
    }

    // the title of the screen at that position, else the app's name
    static String getAppName(Activity activity, int index) {
        String[] classNames = activity.getResources().getStringArray(R.array.activity_000_classes);
        if (index >= 0 && index < classNames.length) {
            String simpleName = classNames[index].substring(classNames[index].lastIndexOf('.') + 1);
            int titleRes = activity.getResources().getIdentifier(simpleName + "_activity_title", "string",
                    activity.getPackageName());
            if (titleRes != 0) {
                return activity.getString(titleRes);
            }
        }
        return activity.getString(R.string.app_name);
    }
}

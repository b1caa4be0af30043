package com.mivorio.dev396765.app392115;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScreenUtilsTest {

    @Test
    public void formatsPositionsAsMinutesAndSecondsOrHoursPastAnHour() {
        assertEquals("0:00", TimeFormatter.format(999));
        assertEquals("10:05", TimeFormatter.format(605000));
        assertEquals("1:01:01", TimeFormatter.format(3661000));
    }

    @Test
    public void namesAScreenByItsPlaceInTheLauncherElseTheApp() {
        Activity activity = Robolectric.buildActivity(Activity000.class).get();
        int index = activity.getResources().getStringArray(R.array.activity_000_classes).length - 1;
        assertEquals(-1, AppUtils.getThemeId(activity));
        assertEquals(activity.getString(R.string.app_name), AppUtils.getAppName(activity, -1));
        assertEquals(activity.getString(R.string.Radio259195_activity_title), AppUtils.getAppName(activity, index));
    }
}

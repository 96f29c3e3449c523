/*
 * Checks with Robolectric that each drawer row on the main screen starts its own activity, by
 * clicking the rows of one built ActivityMainU1 in turn.
 */
package com.bradedex.xz_cidao.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.bradedex.xz_cidao.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NavigationDrawerFragmentTest {

    /** Job 2.9: a drawer row opens its legacy screen through the main screen. */
    @Test
    public void drawerRowsOpenTheirScreens() {
        ActivityMainU1 main = Robolectric.buildActivity(ActivityMainU1.class).setup().get();
        // The rows and screens arrays are paired by index, so they must keep the same length and
        // order.
        int[] rows = {R.id.changeBookGroup, R.id.fiftyYinGroup, R.id.collectBookGroup, R.id.settingGroup};
        Class<?>[] screens = {ActivityChooseBook.class, ActivityFiftyYin.class, ActivityCollectBook.class, ActivitySettingList.class};
        for (int i = 0; i < rows.length; i++) {
            main.findViewById(rows[i]).performClick();
            // Each call takes the next intent off the shadow's queue, so each click is matched
            // only against the start it caused.
            Intent started = shadowOf(main).getNextStartedActivity();
            assertEquals(screens[i].getName(), started.getComponent().getClassName());
        }
    }
}

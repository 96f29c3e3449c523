/*
 * Opens the fifty-sound chart from the main screen's drawer entry. It then checks that the chart's
 * list holds a cell showing か whose tag is its romaji, and clicks that cell.
 */
package com.bradedex.xz_cidao.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bradedex.xz_cidao.R;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 5.6: the drawer's fifty-sound entry opens the chart, whose rows show each kana with its romaji. */
@RunWith(RobolectricTestRunner.class)
public class ActivityFiftyYinTest {
    @Test
    public void drawerEntryOpensTheChart() {
        ActivityMainU1 main = Robolectric.buildActivity(ActivityMainU1.class).setup().get();
        main.findViewById(R.id.fiftyYinGroup).performClick();
        // The drawer click only starts an intent; the chart is then built from that intent, so the
        // entry's target class is checked first.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(ActivityFiftyYin.class.getName(), next.getComponent().getClassName());

        ActivityFiftyYin chart = Robolectric.buildActivity(ActivityFiftyYin.class, next).setup().get();
        RecyclerView list = (RecyclerView) chart.findViewById(R.id.fiftyYinRecyclerView);
        // A RecyclerView creates no rows until it is measured and laid out; 480 by 1600 pixels
        // gives room for the rows the search needs.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        ArrayList<View> found = new ArrayList<>();
        // findViewsWithText matches case-insensitive substrings, so the loop keeps only a view
        // whose text is exactly か, the last one if several match. The cast expects every match to
        // be a TextView.
        list.findViewsWithText(found, "か", View.FIND_VIEWS_WITH_TEXT);
        TextView ka = null;
        for (View v : found) {
            if ("か".equals(((TextView) v).getText().toString())) ka = (TextView) v;
        }
        assertNotNull(ka);
        // The romaji is carried as the cell's view tag.
        assertEquals("ka", ka.getTag());
        // The click's outcome is not asserted; the click only has to complete without an
        // exception.
        ka.performClick();
    }
}

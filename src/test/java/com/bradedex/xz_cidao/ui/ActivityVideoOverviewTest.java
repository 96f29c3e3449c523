/*
 * Reaches the video overview the way a user would: it opens the lesson screen, takes the
 * single-course page (pager position 1, found by FragmentPagerAdapter's android:switcher tag) and
 * taps its first row, the fifty-sound course. The intent that tap starts builds the overview,
 * whose expandable list must hold two rows named by their titles. Tapping row 0 must start the
 * lesson video at item 0, and tapping the unpaid row 1 must start the package screen for good 9.
 */
package com.bradedex.xz_cidao.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.bradedex.xz_cidao.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import se.emilsjolander.stickylistheaders.ExpandableStickyListHeadersListView;

/** Job 11.4: a single course opened from the lesson screen lists its videos by name; the free one opens the lesson video, an unpaid one beyond it the course's package. */
@RunWith(RobolectricTestRunner.class)
public class ActivityVideoOverviewTest {

    @Test
    public void freeVideoPlaysAndAnUnpaidOneOffersThePackage() throws Exception {
        ActivityLesson lesson = ActivityLessonTest.openLessons();
        ViewPager pager = lesson.findViewById(R.id.viewPager);
        ListView single = ((ActivityLesson.LessonListFragment) lesson.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + pager.getId() + ":1")).getListView();
        // The row is built straight from the adapter without layout; its darkerView overlay is the
        // view that takes the tap.
        single.getAdapter().getView(0, null, single).findViewById(R.id.darkerView).performClick();   // the fifty sounds course
        Intent next = shadowOf(lesson).getNextStartedActivity();

        ActivityVideoOverview overview = Robolectric.buildActivity(ActivityVideoOverview.class, next).setup().get();
        ExpandableStickyListHeadersListView list = overview.findViewById(R.id.headerList);
        assertEquals(2, list.getWrappedList().getCount());
        View row = list.getWrappedList().getAdapter().getView(1, null, list.getWrappedList());
        assertEquals("第2节", ((TextView) row.findViewById(R.id.videoNameTextView)).getText().toString());   // its name, not its duration

        // A null view is passed, so the overview's item-click handling works from the position
        // alone.
        list.getWrappedList().performItemClick(null, 0, 0);
        Intent video = shadowOf(overview).getNextStartedActivity();
        assertEquals(ActivityVideoLearn.class.getName(), video.getComponent().getClassName());
        assertEquals(0, video.getIntExtra("com.bradedex.xz_cidao.VAL_GOOD_ITEM_INDEX", -1));

        // Row 1 is beyond the free item and unpaid, so instead of a video it opens the course's
        // package, good 9.
        list.getWrappedList().performItemClick(null, 1, 1);
        Intent locked = shadowOf(overview).getNextStartedActivity();
        assertEquals(ActivityVideoPackage.class.getName(), locked.getComponent().getClassName());
        assertEquals(9, locked.getIntExtra("com.bradedex.xz_cidao.VAL_TOTAL_GOOD_ID", 0));
    }
}

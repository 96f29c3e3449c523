package com.bradedex.xz_cidao.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import androidx.viewpager.widget.ViewPager;

import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.base.BookInfoHolder;
import com.bradedex.xz_cidao.base.SyncManagerHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** Job 12.1: a user who owns no course sees the recommended and single tabs; a single course opens its overview. */
@RunWith(RobolectricTestRunner.class)
public class ActivityLessonTest {

    /** An open book, as after the survey's fifty-sound plan: the course screens close without one. */
    static void openBook() throws Exception {
        SyncManagerHolder.releaseInstance();   // a fresh user's client: nothing bought (earlier tests in this JVM may have bought)
        ComplexChallengeTest.openBook("日语五十音");
    }

    /** The lesson screen as the main screen's menu opens it. */
    static ActivityLesson openLessons() throws Exception {
        openBook();
        ActivityLesson activity = Robolectric.buildActivity(ActivityLesson.class).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    @Test
    public void freshUserBrowsesTabsAndOpensASingleCourse() throws Exception {
        ActivityLesson activity = openLessons();
        ViewPager pager = activity.findViewById(R.id.viewPager);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals("推荐购买", pager.getAdapter().getPageTitle(0));
        assertEquals("精选单课", pager.getAdapter().getPageTitle(1));

        ActivityLesson.LessonListFragment single = (ActivityLesson.LessonListFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + pager.getId() + ":1");
        ListView list = single.getListView();
        View row = list.getAdapter().getView(0, null, list);   // good 9, the fifty sounds course
        row.findViewById(R.id.darkerView).performClick();

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivityVideoOverview.class.getName(), next.getComponent().getClassName());
        assertEquals(9, BookInfoHolder.getInstance().getGoodId());
    }
}

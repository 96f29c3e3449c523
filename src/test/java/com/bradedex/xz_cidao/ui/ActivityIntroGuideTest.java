/*
 * Opens the intro guide, jumps its pager to the last page and presses that page's finish button,
 * expecting the activity to finish.
 */
package com.bradedex.xz_cidao.ui;

import static org.junit.Assert.assertTrue;

import androidx.viewpager.widget.ViewPager;

import com.bradedex.xz_cidao.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ActivityIntroGuideTest {

    /** Job 1.13: paging to the last intro page and pressing its finish button closes the guide. */
    @Test
    public void lastPageFinishButtonClosesTheGuide() {
        ActivityIntroGuide guide = Robolectric.buildActivity(ActivityIntroGuide.class).setup().get();
        ViewPager pager = guide.findViewById(R.id.intro_pager);
        // Index 2 is the third page, set without the scroll animation so no animation has to run
        // first.
        pager.setCurrentItem(2, false);
        ShadowLooper.idleMainLooper();
        // Flushes the pager's fragment transactions so the Intro3Fragment exists and has a view.
        guide.getSupportFragmentManager().executePendingTransactions();
        // If no Intro3Fragment is attached, nothing is clicked and the assertion below fails.
        for (androidx.fragment.app.Fragment f : guide.getSupportFragmentManager().getFragments()) {
            if (f instanceof Intro3Fragment) {
                f.getView().findViewById(R.id.finishButton).performClick();
            }
        }
        assertTrue(guide.isFinishing());
    }
}

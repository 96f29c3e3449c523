/*
 * Checks the main screen's quest card and pager. openMain sets up a local user holding quest 2000
 * and builds ActivityMainU1. One test taps the first step and reads the dialog it opens. The other
 * posts a home-card event on the default EventBus and clicks the pager cards it adds, finding them
 * by their shown text.
 */
package com.bradedex.xz_cidao.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.module.QuestSyncClient;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Jobs 7.1 and 2.8: today's quest list shows the taken quest with its steps; tapping a step reaches the fragment's dispatch. */
@RunWith(RobolectricTestRunner.class)
public class QuestFragmentTest {
    @Test
    public void takenQuestIsListedAndAStepTapIsDispatched() throws Exception {
        ActivityMainU1 main = openMain();
        View step = main.findViewById(R.id.stepItem1);
        assertEquals("看图识字", ((TextView) main.findViewById(R.id.stepItem1_title)).getText().toString());

        step.performClick();
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The tap ends in a dialog rather than a started screen; its text is compared exactly.
        assertEquals("当前版本太低，开启此任务需要升级到最新版本～", dialog.getContentView().getText().toString());
    }

    /** Job 2.8: the top pager's cards open the fifty-sound chart and the self-chosen review. */
    @Test
    public void topPagerCardsOpenTheirScreens() throws Exception {
        ActivityMainU1 main = openMain();
        // the card a mastered fifty-sound book gets (HomeListAdapter posts code 17)
        com.bradedex.xz_cidao.ui.event.UiStateHolders.HomeCardAddEvent pagerCard = new com.bradedex.xz_cidao.ui.event.UiStateHolders.HomeCardAddEvent();
        pagerCard.code = 17;
        de.greenrobot.event.EventBus.getDefault().post(pagerCard);
        // Two seconds of looper time lets the main-thread work the event triggers run before the
        // pages are searched.
        ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);
        String[][] cards = {{"五十音图", ActivityFiftyYin.class.getName()}, {"自选复习", ActivityBasement.class.getName()}};
        for (String[] card : cards) {
            java.util.ArrayList<View> found = new java.util.ArrayList<View>();
            // The search by shown text finds the card's label; found.get(0) throws if the page was
            // never added.
            main.getWindow().getDecorView().findViewsWithText(found, card[0], View.FIND_VIEWS_WITH_TEXT);
            View page = found.get(0);
            // Climbs from the label to the nearest ancestor that holds darkerView, the view
            // clicked to open that page.
            while (page.findViewById(R.id.darkerView) == null) {
                page = (View) page.getParent();
            }
            page.findViewById(R.id.darkerView).performClick();
            assertEquals(card[1], shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
    }

    private static ActivityMainU1 openMain() throws Exception {
        // Sets up the local user holding quest 2000 before the activity is built, so the card has
        // a quest to show.
        QuestSyncClient client = com.bradedex.xz_cidao.P8Test.localUserWithQuest2000();

        ActivityMainU1 main = Robolectric.buildActivity(ActivityMainU1.class).setup().get();
        // Half a second of looper time lets the card fill before the tests read it.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        return main;
    }
}

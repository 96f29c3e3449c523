/*
 * Exercises the main screen's quest card against the local quest server. setUp gets a client for a
 * local user holding quest 2000. Each test sets the quest's state through the client, or by
 * editing the server record kept in UserPrefs, then builds ActivityMainU1, clicks the card's
 * controls and answers the MaterialDialogs. Quest tasks run on a background thread behind a
 * ProgressDialog, so each UI step is followed by idle() before latest() is read.
 */
package com.bradedex.xz_cidao.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.Button;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.module.Quest;
import com.bradedex.xz_cidao.module.QuestSyncClient;

import app.quest.local.LocalQuestServer;

import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Jobs 7.3, 7.4 and 7.9: a quest day is submitted from its card, sped up for coins or revived after its deadline, and reviewed. */
@RunWith(RobolectricTestRunner.class)
public class QuestDayTest {
    /**
     * Rebuilt before each test; tests read quests back from it after the UI acts, to see what the
     * screens changed.
     */
    private QuestSyncClient client;

    @Before
    public void setUp() throws Exception {
        client = com.bradedex.xz_cidao.P8Test.localUserWithQuest2000();
    }

    /** Loops the main thread until the quest task's progress dialog is gone (the task runs on a background thread). */
    static void idle() throws InterruptedException {
        // At most 300 rounds; if the progress dialog is still up after them the method returns
        // anyway, and the next reads see that dialog.
        for (int i = 0; i < 300; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            android.app.Dialog d = ShadowDialog.getLatestDialog();
            // Returns at once when no task was started or a MaterialDialog is the newest dialog,
            // because only a showing ProgressDialog keeps the loop going.
            if (!(d instanceof android.app.ProgressDialog) || !d.isShowing()) {
                return;
            }
            // The real sleep gives the background thread time to run, since idling the looper only
            // advances Robolectric's clock.
            Thread.sleep(20);
        }
    }

    /**
     * Throws ClassCastException if the newest dialog is not a MaterialDialog, so call it only
     * after idle() has let the progress dialog go.
     */
    static MaterialDialog latest() {
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void aDayWithEveryStepRewardedIsSubmittedThenSpedUp() throws Exception {
        // the hanzi screens reward each step and mark it done (FragmentHanziSceneList)
        Quest quest = client.getTodayQuests().get(0);
        for (int i = 0; i < quest.getStepCount(); i++) {
            // assertTrue stops the test at the first step the client refuses to reward.
            assertTrue(client.gainQuestStepReward(quest, i, quest.getMainType(i)));
            quest.setDayState(i, 3);
        }
        // With every step rewarded and set to 3, the quest reports status 5, and the card's action
        // button text below is expected for that status.
        assertEquals(5, quest.getDayStatus());

        ActivityMainU1 main = Robolectric.buildActivity(ActivityMainU1.class).setup().get();
        idle();
        Button action = (Button) main.findViewById(R.id.actionButton);
        assertEquals("提交", action.getText().toString());
        action.performClick();
        idle();
        assertEquals("所有任务已完成，要提交任务吗？", latest().getContentView().getText().toString());
        latest().getActionButton(DialogAction.POSITIVE).performClick();
        idle();

        // Read again from the client after submission instead of reusing the earlier reference.
        quest = client.getTodayQuests().get(0);
        assertEquals(1, quest.getCurrentDay());
        assertEquals(6, quest.getDayStatus());

        // 7.4: the waiting card's hint (shown) opens the paid speed-up; accepting opens the next day now
        assertTrue(main.findViewById(R.id.hintContainer).isShown());
        // The hint must be shown for the click to mean anything; it opens the speed-up dialog
        // checked next.
        main.findViewById(R.id.hintContainer).performClick();
        idle();
        MaterialDialog speedUp = latest();
        assertTrue(speedUp.getTitleView().getText().toString().startsWith("加速任务需要"));
        speedUp.getActionButton(DialogAction.POSITIVE).performClick();
        idle();
        quest = client.getTodayQuests().get(0);
        // After the speed-up the day stays at 1 and the status goes from 6 to 2.
        assertEquals(2, quest.getDayStatus());
        assertEquals(1, quest.getCurrentDay());
    }

    @Test
    public void aDayWithUnrewardedStepsIsSubmittedEarly() throws Exception {
        Quest quest = client.getTodayQuests().get(0);
        // Only step 0 gets state 3 and no reward is granted; the others get 1, which gives status
        // 3 and sends the test through submitButton instead of actionButton.
        quest.setDayState(0, 3);
        for (int i = 1; i < quest.getStepCount(); i++) {
            quest.setDayState(i, 1);
        }
        assertEquals(3, quest.getDayStatus());

        ActivityMainU1 main = Robolectric.buildActivity(ActivityMainU1.class).setup().get();
        idle();
        main.findViewById(R.id.submitButton).performClick();
        idle();
        assertTrue(latest().getContentView().getText().toString().startsWith("您未完成所有任务，要提前提交今日任务吗？"));
        latest().getActionButton(DialogAction.POSITIVE).performClick();
        idle();
        // Submission with unfinished steps still moves the quest to day 1.
        assertEquals(1, client.getTodayQuests().get(0).getCurrentDay());
    }

    @Test
    public void anExpiredQuestIsRevivedForCoins() throws Exception {
        // the deadline passes: the local server's record and the quest both hold a past deadline
        int past = (int) (System.currentTimeMillis() / 1000L) - 60;
        // The record is read, edited and written back for DEFAULT_USER_ID and quest 2000, so the
        // local server's stored record carries the past deadline.
        org.json.JSONObject record = com.bradedex.xz_cidao.tool.UserPrefs.getLocalServerQuestData(LocalQuestServer.DEFAULT_USER_ID, 2000);
        record.put("quest_deadline_time", past);
        com.bradedex.xz_cidao.tool.UserPrefs.setLocalServerQuestData(LocalQuestServer.DEFAULT_USER_ID, record, 2000);
        Quest quest = client.getTodayQuests().get(0);
        // Puts the same deadline into the client's Quest object; the open and start times are
        // carried over unchanged from the record.
        quest.updateProgress(0, 0, past, record.getInt("quest_open_time"), record.getInt("quest_start_time"));
        assertEquals(8, quest.getDayStatus());

        ActivityMainU1 main = Robolectric.buildActivity(ActivityMainU1.class).setup().get();
        idle();
        Button action = (Button) main.findViewById(R.id.actionButton);
        assertEquals("复活", action.getText().toString());
        action.performClick();
        idle();
        assertTrue(latest().getContentView().getText().toString().startsWith("您未在规定期限内完成任务，任务失败！"));
        latest().getActionButton(DialogAction.POSITIVE).performClick();
        idle();
        // Accepting the revival brings the status from 8 back to 1.
        assertEquals(1, client.getTodayQuests().get(0).getDayStatus());
    }

    @Test
    public void aPastDayIsReviewedFromTheCardsBacktrackButton() throws Exception {
        // Finishing today's quest with an empty list gives the card a past day to review.
        assertTrue(client.finishAllTodayQuest(client.getTodayQuests().get(0), new java.util.ArrayList<org.json.JSONObject>()));
        ActivityMainU1 main = Robolectric.buildActivity(ActivityMainU1.class).setup().get();
        idle();
        main.findViewById(R.id.mission_back_button).performClick();
        android.content.Intent next = org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ActivityMissionBack.class.getName(), next.getComponent().getClassName());

        // The started intent is passed on unchanged, so the extras the card put in it choose the
        // day shown.
        ActivityMissionBack back = Robolectric.buildActivity(ActivityMissionBack.class, next).setup().get();
        idle();
        // One finished day yields two items in the back list, the day label 1 and the first step's
        // title.
        assertEquals(2, ((androidx.recyclerview.widget.RecyclerView) back.findViewById(R.id.main_list_view_back)).getAdapter().getItemCount());
        assertEquals("1", ((android.widget.TextView) back.findViewById(R.id.mission_day)).getText().toString());
        assertEquals("看图识字", ((android.widget.TextView) back.findViewById(R.id.stepItem1_title)).getText().toString());
    }
}

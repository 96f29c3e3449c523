/*
 * Robolectric tests of the hanzi main screen's mission list, run against a local stub server.
 * Before each test the login screen is built and its dialog confirmed, the first subject is
 * picked, and the main screen is opened and laid out; after each test the screen is destroyed. The
 * tests post StepPassedEvent on the default EventBus in place of the challenge screen, confirm
 * ZZHanziDialog prompts, and check days, day status, points and the list's rows. next and idle mix
 * main-looper time with real sleeps, since some work finishes off the main thread.
 */
package com.bradedex.xz_cidao.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bradedex.xz_cidao.AppConfig;
import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.base.SyncManagerHolder;
import com.bradedex.xz_cidao.module.Quest;
import com.bradedex.xz_cidao.tool.UserPrefs;
import com.bradedex.xz_cidao.ui.event.UiStateHolders;
import com.bradedex.zzhanzi.presentation.challenge.ChallengeActivity;
import com.bradedex.zzhanzi.presentation.misc.widget.dialog.ZZHanziDialog;

import de.greenrobot.event.EventBus;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class FragmentHanziSceneListTest {
    private org.robolectric.android.controller.ActivityController<ActivityHanziMainU1> controller;
    private ActivityHanziMainU1 main;
    private RecyclerView list;

    private static Intent next() throws InterruptedException {
        // Polls up to 60 times, each time advancing the main looper 100 ms and sleeping 20 ms, for
        // a started intent with a component; an intent without one is consumed and skipped, and
        // null is returned after the last try.
        for (int i = 0; i < 60; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (intent != null && intent.getComponent() != null) return intent;
            Thread.sleep(20);
        }
        return null;
    }

    private static void layout(View v) {
        // An exact 1000 x 4000 px layout makes the RecyclerView bind its rows; without a layout,
        // findViewHolderForAdapterPosition returns null.
        v.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 1000, 4000);
    }

    /** The app's first run: login, pick the first subject, open the hanzi main screen on it. */
    @Before
    public void openMissionOfFirstSubject() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        // The port returned by the stub server, started with 0, forms the server base address used
        // by the app.
        AppConfig.serverBase = "http://127.0.0.1:" + stubserver.StubServer.start(0);
        RuntimeEnvironment.setQualifiers("zh-rCN");
        ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        // Login shows a dialog whose positive button leads on; the subject screen is built from
        // the intent next() returns.
        Robolectric.buildActivity(ActivityLogin.class).setup();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        ActivityHanziSubject subject = Robolectric.buildActivity(ActivityHanziSubject.class, next()).setup().get();
        RecyclerView subjects = subject.findViewById(R.id.recyclerView);
        layout(subjects);
        // Picking subject 0 starts the main screen, whose intent next() waits for.
        subjects.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.subject_bg_view).performClick();
        controller = Robolectric.buildActivity(ActivityHanziMainU1.class, next()).setup();
        main = controller.get();
        // 500 ms of looper time lets the list load before it is looked up and laid out.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        list = main.findViewById(R.id.main_list_view);
        layout(list);
    }

    /** EventBus outlives a test: the screen's fragment must leave it. */
    @After
    public void closeScreen() {
        controller.pause().stop().destroy();
    }

    private Quest quest() {
        // The scene list fragment is looked up anew on each call, so tests see its current quest.
        return ((FragmentHanziSceneList) main.getSupportFragmentManager()
                .findFragmentById(R.id.hanzi_scene_list_fragment)).getCurrentQuest();
    }

    private static void idle() throws InterruptedException {
        // About one second of looper time in ten 100 ms slices, with 40 ms real sleeps between, so
        // background work can post its results.
        for (int i = 0; i < 10; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(40);
        }
    }

    private RecyclerView stepsOfRow(int row) {
        // Layout runs again before each lookup because rows may have changed; the row's nested
        // RecyclerView holds that day card's steps.
        layout(list);
        return list.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.zz_hanzi_main_card_list_view);
    }

    private int shownSteps(int row) {
        RecyclerView steps = stepsOfRow(row);
        int shown = 0;
        // Counts only visible child views, so hidden steps are left out.
        for (int i = 0; i < steps.getChildCount(); i++) {
            if (steps.getChildAt(i).getVisibility() == View.VISIBLE) shown++;
        }
        return shown;
    }

    /** What ChallengeActivity posts when a step's challenge is passed. */
    private void passAllSteps() throws InterruptedException {
        // The day is read once, and each step index up to the size of that day's step list is
        // reported passed, with an idle after each so it is handled before the next.
        int day = quest().getCurrentDay();
        for (int step = 0; step < quest().getStepsOfDay(day, false).size(); step++) {
            EventBus.getDefault().post(new UiStateHolders.StepPassedEvent(day, step));
            idle();
        }
    }

    private void clickPositive() throws InterruptedException {
        idle();
        // The dialog is found by its class-name tag; the idle before lets it appear and the idle
        // after lets the confirmed action finish.
        DialogFragment dialog = (DialogFragment) main.getSupportFragmentManager()
                .findFragmentByTag(ZZHanziDialog.class.getName());
        dialog.getDialog().findViewById(R.id.positiveButton).performClick();
        idle();
    }

    /** Job 2.3: the mission list shows the final box, then the day's card; a passed step opens the day's others. */
    @Test
    public void missionListShowsTheDayCardsWithTheirSteps() throws Exception {
        // Row 0 is the final box and row 1 the first day's card, which shows one step before any
        // pass.
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals(1, shownSteps(1));
        stepsOfRow(1).getChildAt(0).performClick();
        Intent challenge = next();
        assertEquals(ChallengeActivity.class.getName(), challenge.getComponent().getClassName());
        EventBus.getDefault().post(new UiStateHolders.StepPassedEvent(0, 0));
        com.bradedex.xz_cidao.P8Test.waitFor(() -> quest().getDayState(0) == 3); // the reward is claimed off the main thread
        idle();
        // Once step 0 passes, the card shows three steps and its day label reads 1/3.
        assertEquals(3, shownSteps(1));
        TextView day = list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.mission_day);
        assertEquals("1/3", day.getText().toString());
        assertEquals(View.VISIBLE, day.getVisibility());
    }

    private int points() {
        return SyncManagerHolder.getInstance().getCurrentPoint();
    }

    private void clickInTopRow(int id) throws InterruptedException {
        layout(list);
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(id).performClick();
        idle();
    }

    /** Job 2.4: each passed step pays, the finger submits the day, and after the last day the box pays the final reward. */
    @Test
    public void submittingEachDayAndClaimingTheBoxFinishTheMission() throws Exception {
        for (int day = 0; day < 3; day++) {
            // Points before and after passing the day's steps show that passing pays.
            int before = points();
            passAllSteps();
            assertTrue(points() > before);
            // The finger in the top row submits the day, and its dialog is confirmed.
            clickInTopRow(R.id.zz_hanzi_finger);
            clickPositive();

            assertEquals(day + 1, quest().getCurrentDay());
            // Rows are the box plus a card per opened day, capped at 4: after day 0, min(3, 4) =
            // 3; after day 2, min(5, 4) = 4.
            assertEquals(Math.min(day + 3, 4), list.getAdapter().getItemCount()); // the box and a card per opened day
            // Only days 0 and 1 have a following day to speed up; after day 2 the status must be 7
            // instead.
            if (day < 2) {
                assertEquals(6, quest().getDayStatus());
                stepsOfRow(1).getChildAt(0).performClick(); // the next day's wait: speed up with coins
                clickPositive();
            }
        }
        assertEquals(7, quest().getDayStatus());
        int before = points();
        // The box in the top row pays the final reward, and the sync manager then records the
        // quest's plan id as completed.
        clickInTopRow(R.id.hanzi_final_box);
        assertTrue(points() > before);
        assertTrue(SyncManagerHolder.getInstance().hasCompletedQuest(quest().getPlanId()));
    }

    /** Job 2.5: a mission whose deadline passed is revived for coins from its day card and runs again. */
    @Test
    public void anExpiredMissionIsRevivedForCoins() throws Exception {
        passAllSteps();
        clickInTopRow(R.id.zz_hanzi_finger);
        clickPositive();
        // two days pass without a submit: the deadline lies behind (the local server's record and the app's copy)
        int past = (int) (System.currentTimeMillis() / 1000) - 60;
        // The deadline is changed in the stored local-server record and written back under the
        // same plan id; the quest in memory is then updated with it, keeping its day and points
        // and the record's open and start times.
        org.json.JSONObject record = UserPrefs.getLocalServerQuestData(0, quest().getPlanId());
        record.put("quest_deadline_time", past);
        UserPrefs.setLocalServerQuestData(0, record, quest().getPlanId());
        quest().updateProgress(quest().getCurrentDay(), quest().getPoints(), past,
                record.optInt("quest_open_time"), record.optInt("quest_start_time"));
        layout(list);
        // Status 8 is expected once the deadline lies in the past.
        assertEquals(8, quest().getDayStatus());

        int before = points();
        // Clicking the expired card's first step and confirming spends points: the count drops,
        // time remains again and the status leaves 8.
        stepsOfRow(1).getChildAt(0).performClick();
        clickPositive();
        assertTrue(points() < before);
        assertTrue(quest().getRemainingSeconds() > 0);
        assertTrue(quest().getDayStatus() != 8);
    }
}

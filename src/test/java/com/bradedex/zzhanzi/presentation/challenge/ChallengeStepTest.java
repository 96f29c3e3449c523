/*
 * Drives the hanzi quest steps through the real screens with Robolectric. Each test sets up a
 * local user who holds quest 2000 and makes it the displayed quest. It then builds the hanzi main
 * screen, clicks a step card, and builds the ChallengeActivity from the intent that the click
 * started. The tests then answer picture rounds (ChallengeSelectFragment) or writing rounds
 * (WriteChallengeFragment) and press fast forward to reach the exam. They read the result dialog,
 * the hit-point drawable, the quest's day state or the stub server's uploads. After every action
 * the main looper is idled so that posted and delayed UI work runs.
 */
package com.bradedex.zzhanzi.presentation.challenge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bradedex.xz_cidao.module.QuestSyncClient;
import com.bradedex.xz_cidao.tool.UserPrefs;
import com.bradedex.xz_cidao.ui.ActivityHanziMainU1;
import com.bradedex.zzhanzi.R;
import com.bradedex.zzhanzi.presentation.challenge.select.ChallengeSelectFragment;
import com.bradedex.zzhanzi.presentation.misc.widget.dialog.ZZHanziDialog;

import com.bradedex.xz_cidao.module.JpKeyboard.JpHandwritingKeyboardViewTest;
import com.bradedex.xz_cidao.module.handwriting.HandWritingView;
import com.bradedex.xz_cidao.tool.StatTracker;
import com.bradedex.xz_cidao.ui.event.UiStateHolders;
import com.bradedex.xz_cidao.ui.widget.StrokerUtil.HanziBean;
import com.bradedex.zzhanzi.presentation.challenge.write.WriteChallengeFragment;

import core.hanzi.data.asset.loader.HanziAssetLoader;
import de.greenrobot.event.EventBus;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Jobs 6.1 and 6.2: a picture step of the hanzi quest, opened from its card on the hanzi main screen. */
@RunWith(RobolectricTestRunner.class)
public class ChallengeStepTest {
    /**
     * The user created by openStep; the passing test reads quest 2000's day state from it.
     */
    private QuestSyncClient client;
    private org.robolectric.android.controller.ActivityController<ActivityHanziMainU1> mainScreen;
    private ActivityHanziMainU1 main;
    /**
     * Kept so a test can call recreate() on the challenge screen to rebuild it as a rotation
     * would.
     */
    private org.robolectric.android.controller.ActivityController<ChallengeActivity> challengeScreen;
    private ChallengeActivity challenge;

    /** Closes the main screen: its scene list reloads itself every minute, also into later tests. */
    @After
    public void closeMainScreen() {
        if (mainScreen != null) {
            mainScreen.pause().stop().destroy();
        }
    }

    /**
     * Opens the step whose card sits at adapter position step on the main screen; the tests use 0
     * for the picture step and 1 for the writing step.
     */
    private void openStep(int step) throws Exception {
        ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        com.bradedex.xz_cidao.tool.AppUtils.createAppDirectories();   // as the start prepares the app's folders
        // Every media source reports a 100 ms duration and no preparation delay, so sounds played
        // by the screens complete within the idled time.
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(source -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(100, 0));
        client = com.bradedex.xz_cidao.P8Test.localUserWithQuest2000();
        // Makes quest 2000 the quest the main screen shows, so its step cards are the ones in the
        // list.
        UserPrefs.setCurrentDisplayQuestId(client.getUserId(), 2000);

        mainScreen = Robolectric.buildActivity(ActivityHanziMainU1.class).setup();
        main = mainScreen.get();
        // Idles before looking up the card, because findViewHolderForAdapterPosition returns null
        // for a position that has not been laid out yet.
        idle();
        // The parent of the first card view found is taken as the RecyclerView that lists the step
        // cards.
        RecyclerView steps = (RecyclerView) main.findViewById(R.id.zz_hanzi_card_item_view).getParent();
        steps.findViewHolderForAdapterPosition(step).itemView.findViewById(R.id.zz_hanzi_card_item_view).performClick();
        idle();
        // The click only records the intent under Robolectric, so the test builds the challenge
        // activity from that intent itself.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(ChallengeActivity.class.getName(), next.getComponent().getClassName());
        challengeScreen = Robolectric.buildActivity(ChallengeActivity.class, next).setup();
        challenge = challengeScreen.get();
        idle();
    }

    /**
     * Advances the main looper's clock by 600 ms and runs the tasks that fall due in that time,
     * including delayed posts.
     */
    private static void idle() {
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
    }

    /**
     * The fragment currently in the container; the cast only holds for picture rounds.
     */
    private ChallengeSelectFragment round() {
        return (ChallengeSelectFragment) challenge.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** Taps the shapes at the given positions of the current round. */
    private void pick(List<Integer> positions) {
        RecyclerView list = round().getView().findViewById(R.id.recyclerView);
        for (int p : positions) {
            list.findViewHolderForAdapterPosition(p).itemView.findViewById(R.id.selectButton).performClick();
        }
        idle();
    }

    /**
     * Returns the lowest position from 1 upward that is not among the right answers. For right
     * answers [1, 2] it returns [3]. Position 0 is never chosen.
     */
    private List<Integer> wrongShape() {
        List<Integer> right = round().getChallenge().getChecker().getSelected();
        for (int p = 1; ; p++) {
            if (!right.contains(p)) return List.of(p);
        }
    }

    /**
     * Finds the dialog by its class name as tag, so this is null whenever no dialog is showing.
     */
    private ZZHanziDialog dialog() {
        return (ZZHanziDialog) challenge.getSupportFragmentManager().findFragmentByTag(ZZHanziDialog.class.getName());
    }

    @Test
    public void learningThenAnExamWithoutMistakesPassesTheStep() throws Exception {
        openStep(0);
        int rounds = 0;
        // Picks the right shapes each round until a result dialog appears. rounds counts the picks
        // made, because the short-circuit skips the increment once the dialog is found. The cap of
        // 20 ends a run that never finishes.
        while (dialog() == null && rounds++ < 20) {
            pick(round().getChallenge().getChecker().getSelected());
        }
        assertEquals(15, rounds); // 5 hanzi learnt in two stages each, then asked once each
        assertEquals("赞", ((TextView) dialog().getView().findViewById(R.id.titleTextView)).getText().toString());
        TextView reward = dialog().getView().findViewById(R.id.positiveTextView);
        // The reward text for passing the step.
        assertEquals("+ 5", reward.getText().toString());
        // Confirming the success dialog closes the challenge.
        dialog().getView().findViewById(R.id.positiveButton).performClick();
        idle();
        assertTrue(challenge.isFinishing());
        com.bradedex.xz_cidao.P8Test.waitFor(() -> client.getQuest(2000).getDayState(0) == 3); // the reward is claimed off the main thread
    }

    @Test
    public void wrongShapesCostLivesOnlyInTheExamAndThreeFailIt() throws Exception {
        openStep(0);
        // Holds the current learning challenge object so the test can check that a wrong pick does
        // not replace it.
        Object learning = round().getChallenge();
        pick(wrongShape());
        // The same object after a wrong pick shows the learning round stays put, with no life lost
        // and no dialog.
        assertTrue(learning == round().getChallenge());
        assertEquals(View.VISIBLE, challenge.findViewById(R.id.fastForwardButton).getVisibility());

        // Fast forward skips the rest of the learning part and starts the exam.
        challenge.findViewById(R.id.fastForwardButton).performClick();
        idle();
        // The exam allows two wrong picks without a dialog; the third brings up the failure
        // dialog.
        for (int i = 0; i < 3; i++) {
            assertTrue(dialog() == null);
            pick(wrongShape());
        }
        assertEquals("败", ((TextView) dialog().getView().findViewById(R.id.titleTextView)).getText().toString());
        dialog().getView().findViewById(R.id.positiveButton).performClick();
        idle();
        // Confirming the failure keeps the challenge open, and fast forward is offered again.
        assertFalse(challenge.isFinishing());
        assertEquals(View.VISIBLE, challenge.findViewById(R.id.fastForwardButton).getVisibility());
    }

    /** Job 6.1: the leave dialog open when the screen is rebuilt (a rotation) closes with it; the rebuilt screen's own dialog works. */
    @Test
    public void aLeaveDialogOpenAtARotationClosesAndTheRebuiltScreenStillAsks() throws Exception {
        openStep(0);
        // The close button brings up the leave dialog.
        challenge.findViewById(R.id.closeButton).performClick();
        idle();
        assertTrue(dialog() != null);
        // recreate() destroys the activity and builds a new instance, so the field must take the
        // new one from get().
        challenge = challengeScreen.recreate().get();
        idle();
        // The dialog that was open does not come back on the rebuilt screen.
        assertTrue(dialog() == null);
        challenge.findViewById(R.id.closeButton).performClick();
        idle();
        assertEquals("出", ((TextView) dialog().getView().findViewById(R.id.titleTextView)).getText().toString());
        dialog().getView().findViewById(R.id.positiveButton).performClick();
        idle();
        assertTrue(challenge.isFinishing());
    }

    /** Job 6.3: the writing step shows the pad for each hanzi; in the exam, giving a hanzi up costs one life, pressing again only restarts it. */
    @Test
    public void writingStepShowsThePadAndGivingUpInTheExamCostsALife() throws Exception {
        // Step 1 is the writing step, which opens in its learning part with the handwriting pad
        // shown.
        openStep(1);
        androidx.fragment.app.Fragment write = challenge.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        assertTrue(write instanceof com.bradedex.zzhanzi.presentation.challenge.write.WriteChallengeFragment);
        assertEquals(View.VISIBLE, write.getView().findViewById(R.id.handwritingView).getVisibility());

        challenge.findViewById(R.id.fastForwardButton).performClick();
        idle();
        // Fast forward puts a new fragment in the container, so the fragment is looked up again.
        write = challenge.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // Two presses of the refresh button. The first gives the hanzi up and costs one life; the
        // second only restarts it. The hit points therefore go down by one in total, to the hp_2
        // drawable.
        for (int i = 0; i < 2; i++) {
            write.getView().findViewById(R.id.handwritingRefreshButton).performClick();
            idle();
        }
        android.widget.ImageView hp = challenge.findViewById(R.id.hpView);
        // getCreatedFromResId identifies which drawable resource the hit-point view is currently
        // showing.
        assertEquals(R.drawable.ic_challenge_hp_2, shadowOf(hp.getDrawable()).getCreatedFromResId());
        // The same fragment is still in place, so giving up neither ended the round nor brought up
        // a dialog.
        assertTrue(write == challenge.getSupportFragmentManager().findFragmentById(R.id.fragment_container));
        assertTrue(dialog() == null);
    }

    private WriteChallengeFragment writeRound() {
        return (WriteChallengeFragment) challenge.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** Job 6.3 with 5.7: in the exam a hanzi written stroke by stroke goes through the stroke check; the recogniser knows none, so it costs a life, the hanzi starts again and no stroke sample is kept. */
    @Test
    public void aWrittenHanziTheStrokeCheckRejectsCostsALifeInTheExam() throws Exception {
        openStep(1);
        challenge.findViewById(R.id.fastForwardButton).performClick();
        idle();
        WriteChallengeFragment write = writeRound();
        String hanzi = String.valueOf(write.getChallenge().getCharacter());
        // Reads the hanzi's stroke count from its asset JSON, so the pad receives exactly as many
        // strokes as the hanzi has and the stroke check runs on a complete hanzi.
        int strokes = HanziBean.fromJson(HanziAssetLoader.getInstance().getStrokeJson(hanzi)).getStrokeCount();
        HandWritingView pad = write.getView().findViewById(R.id.handwritingView);
        JpHandwritingKeyboardViewTest.write(pad, strokes);
        idle();
        android.widget.ImageView hp = challenge.findViewById(R.id.hpView);
        assertEquals(R.drawable.ic_challenge_hp_2, shadowOf(hp.getDrawable()).getCreatedFromResId());
        assertTrue(write == writeRound());
        // An empty pad shows that the hanzi was restarted after the rejection.
        assertEquals(0, pad.getHandWriteCount());
        // No stroke sample file exists, so nothing was kept for upload.
        assertFalse(new File(StatTracker.strokeFilePath()).exists());
    }

    /** Job 6.5: a writing step passed with every hanzi accepted uploads the kept stroke samples when it closes. */
    @Test
    public void aPassedWritingStepUploadsItsStrokeSamples() throws Exception {
        // A fresh temporary folder serves as the stub server's data folder, so only this test's
        // uploads are found below.
        File data = Files.createTempDirectory("stub-data").toFile();
        // Stops any stub server already running before starting it again on the new folder.
        stubserver.StubServer.stop();
        stubserver.StubServer.start(0, data);
        openStep(1);
        // One stroke made of the two points (10,20) and (30,40), posted as the written shape of
        // every hanzi.
        ArrayList<ArrayList<int[]>> strokes = new ArrayList<>();
        strokes.add(new ArrayList<>(List.of(new int[]{10, 20}, new int[]{30, 40})));
        int rounds = 0;
        // Each posted event accepts the current hanzi. The loop runs until the result dialog
        // appears, with a cap of 40 rounds.
        while (dialog() == null && rounds++ < 40) {
            // what the pad posts for a hanzi its stroke check accepts (the stand-in recogniser accepts none)
            String hanzi = String.valueOf(writeRound().getChallenge().getCharacter());
            EventBus.getDefault().post(new UiStateHolders.HandwritingResultEvent(true, "", hanzi, strokes));
            idle();
        }
        assertEquals("赞", ((TextView) dialog().getView().findViewById(R.id.titleTextView)).getText().toString());
        dialog().getView().findViewById(R.id.positiveButton).performClick();
        idle();
        assertTrue(challenge.isFinishing());

        File[] uploads = null;
        // The upload has not finished when the click returns, so the test polls the uploads
        // folder: up to 100 checks 50 ms apart, about 5 seconds in all.
        for (int i = 0; i < 100 && (uploads == null || uploads.length == 0); i++) {
            Thread.sleep(50);
            // Keeps only the files whose names end with the stroke upload script's name.
            uploads = new File(data, "uploads").listFiles((dir, name) -> name.endsWith("hanzi_stroke_upload.php"));
        }
        String body = new String(Files.readAllBytes(uploads[0].toPath()), StandardCharsets.UTF_8);
        // The body must contain the sample header, each point written as a quoted "x,y" followed
        // by a comma, and a form field named list_base.
        assertTrue(body, body.contains("TT|(character (value "));
        assertTrue(body, body.contains("(strokes {\"10,20\", \"30,40\", }))"));
        assertTrue(body, body.contains("name=\"list_base\""));
    }
}

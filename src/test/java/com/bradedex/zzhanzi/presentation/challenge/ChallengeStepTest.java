package com.bradedex.zzhanzi.presentation.challenge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bradedex.xz_cidao.AppConfig;
import com.bradedex.xz_cidao.base.SyncManagerHolder;
import com.bradedex.xz_cidao.module.QuestSyncClient;
import com.bradedex.xz_cidao.tool.UserPrefs;
import com.bradedex.xz_cidao.ui.ActivityHanziMainU1;
import com.bradedex.zzhanzi.R;
import com.bradedex.zzhanzi.presentation.challenge.select.ChallengeSelectFragment;
import com.bradedex.zzhanzi.presentation.misc.widget.dialog.ZZHanziDialog;

import app.quest.local.LocalQuestServer;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Jobs 6.1 and 6.2: a picture step of the hanzi quest, opened from its card on the hanzi main screen. */
@RunWith(RobolectricTestRunner.class)
public class ChallengeStepTest {
    private QuestSyncClient client;
    private ActivityHanziMainU1 main;
    private ChallengeActivity challenge;

    private void openStep(int step) throws Exception {
        AppConfig.serverBase = "http://127.0.0.1:" + stubserver.StubServer.start(0);
        RuntimeEnvironment.setQualifiers("zh-rCN");
        ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(source -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(100, 0));
        LocalQuestServer.getInstance().ensureLocalUser();
        client = SyncManagerHolder.getInstance();
        assertTrue(client.loginLocal("dummyLocal@local.app.example", "dummy-password"));
        client.setNeedsLogin(false);
        assertTrue(client.takeQuest(2000));
        UserPrefs.setCurrentDisplayQuestId(client.getUserId(), 2000);

        main = Robolectric.buildActivity(ActivityHanziMainU1.class).setup().get();
        idle();
        RecyclerView steps = (RecyclerView) main.findViewById(R.id.zz_hanzi_card_item_view).getParent();
        steps.findViewHolderForAdapterPosition(step).itemView.findViewById(R.id.zz_hanzi_card_item_view).performClick();
        idle();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(ChallengeActivity.class.getName(), next.getComponent().getClassName());
        challenge = Robolectric.buildActivity(ChallengeActivity.class, next).setup().get();
        idle();
    }

    private static void idle() {
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
    }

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

    private List<Integer> wrongShape() {
        List<Integer> right = round().getChallenge().getChecker().getSelected();
        for (int p = 1; ; p++) {
            if (!right.contains(p)) return List.of(p);
        }
    }

    private ZZHanziDialog dialog() {
        return (ZZHanziDialog) challenge.getSupportFragmentManager().findFragmentByTag(ZZHanziDialog.class.getName());
    }

    @Test
    public void learningThenAnExamWithoutMistakesPassesTheStep() throws Exception {
        openStep(0);
        int rounds = 0;
        while (dialog() == null && rounds++ < 20) {
            pick(round().getChallenge().getChecker().getSelected());
        }
        assertEquals(15, rounds); // 5 hanzi learnt in two stages each, then asked once each
        assertEquals("赞", ((TextView) dialog().getView().findViewById(R.id.titleTextView)).getText().toString());
        TextView reward = dialog().getView().findViewById(R.id.positiveTextView);
        assertEquals("+ 5", reward.getText().toString());
        dialog().getView().findViewById(R.id.positiveButton).performClick();
        idle();
        assertTrue(challenge.isFinishing());
        assertEquals(3, client.getQuest(2000).getDayState(0));
    }

    @Test
    public void wrongShapesCostLivesOnlyInTheExamAndThreeFailIt() throws Exception {
        openStep(0);
        Object learning = round().getChallenge();
        pick(wrongShape());
        assertTrue(learning == round().getChallenge());
        assertEquals(View.VISIBLE, challenge.findViewById(R.id.fastForwardButton).getVisibility());

        challenge.findViewById(R.id.fastForwardButton).performClick();
        idle();
        for (int i = 0; i < 3; i++) {
            assertTrue(dialog() == null);
            pick(wrongShape());
        }
        assertEquals("败", ((TextView) dialog().getView().findViewById(R.id.titleTextView)).getText().toString());
        dialog().getView().findViewById(R.id.positiveButton).performClick();
        idle();
        assertFalse(challenge.isFinishing());
        assertEquals(View.VISIBLE, challenge.findViewById(R.id.fastForwardButton).getVisibility());
    }

    /** Job 6.3: the writing step shows the pad for each hanzi; in the exam, giving a hanzi up costs one life, pressing again only restarts it. */
    @Test
    public void writingStepShowsThePadAndGivingUpInTheExamCostsALife() throws Exception {
        openStep(1);
        androidx.fragment.app.Fragment write = challenge.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        assertTrue(write instanceof com.bradedex.zzhanzi.presentation.challenge.write.WriteChallengeFragment);
        assertEquals(View.VISIBLE, write.getView().findViewById(R.id.handwritingView).getVisibility());

        challenge.findViewById(R.id.fastForwardButton).performClick();
        idle();
        write = challenge.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        for (int i = 0; i < 2; i++) {
            write.getView().findViewById(R.id.handwritingRefreshButton).performClick();
            idle();
        }
        android.widget.ImageView hp = challenge.findViewById(R.id.hpView);
        assertEquals(R.drawable.ic_challenge_hp_2, shadowOf(hp.getDrawable()).getCreatedFromResId());
        assertTrue(write == challenge.getSupportFragmentManager().findFragmentById(R.id.fragment_container));
        assertTrue(dialog() == null);
    }
}

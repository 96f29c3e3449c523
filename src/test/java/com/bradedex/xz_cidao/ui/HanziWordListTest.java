/*
 * Robolectric tests of the word-card matching screen opened from the overview step of quest 2000
 * on the hanzi main screen. Setup builds a local user with that quest, opens the main screen,
 * clicks step 2 and builds the word list from the intent it starts; teardown destroys the main
 * screen. The tests read the laid-out cards from the adapter's private items list by reflection
 * and tap pairs of positions. They then inspect the ZZHanziDialog that ends a run: praise and
 * points when every pair matches, failure after three wrong pairs, and a reset when a challenge
 * starts again.
 */
package com.bradedex.xz_cidao.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bradedex.xz_cidao.module.Quest;
import com.bradedex.xz_cidao.module.QuestSyncClient;
import com.bradedex.xz_cidao.tool.UserPrefs;
import com.bradedex.zzhanzi.R;
import com.bradedex.zzhanzi.presentation.misc.widget.dialog.ZZHanziDialog;


import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** Job 6.4: the overview step's word cards, opened from the hanzi main screen, are matched in pairs page by page. */
@RunWith(RobolectricTestRunner.class)
public class HanziWordListTest {
    /**
     * The local user whose id selects which quest the main screen shows.
     */
    private QuestSyncClient client;
    private org.robolectric.android.controller.ActivityController<ActivityHanziMainU1> mainScreen;
    private ActivityHanziWordList list;
    /**
     * Kept so a test can reopen the list with changed extras.
     */
    private Intent overview;
    private RecyclerView cards;

    private static void idle() {
        // One 600 ms slice of main-looper time, run after each action in these tests.
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
    }

    @Before
    public void openTheOverviewStep() throws Exception {
        client = com.bradedex.xz_cidao.P8Test.localUserWithQuest2000();
        // Quest 2000 is set as the displayed quest for this user before the main screen is built.
        UserPrefs.setCurrentDisplayQuestId(client.getUserId(), 2000);
        mainScreen = Robolectric.buildActivity(ActivityHanziMainU1.class).setup();
        ActivityHanziMainU1 main = mainScreen.get();
        idle();
        // The step list is the parent RecyclerView of the first card item found, and the step at
        // position 2 is clicked.
        RecyclerView steps = (RecyclerView) main.findViewById(R.id.zz_hanzi_card_item_view).getParent();
        steps.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.zz_hanzi_card_item_view).performClick();
        idle();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(ActivityHanziWordList.class.getName(), next.getComponent().getClassName());
        overview = next;
        list = Robolectric.buildActivity(ActivityHanziWordList.class, next).setup().get();
        idle();
        cards = list.findViewById(R.id.recyclerView);
    }

    /** Closes the main screen: its scene list reloads itself every minute, also into later tests. */
    @After
    public void closeMainScreen() {
        mainScreen.pause().stop().destroy();
    }

    /** The words of the cards laid out now (the user tells them apart by picture and writing). */
    @SuppressWarnings("unchecked")
    private List<String> shownWords() throws Exception {
        // items is private in HanziPileAdapter, so reflection reads it; each card's word name
        // gives the word at that adapter position.
        java.lang.reflect.Field items = HanziPileAdapter.class.getDeclaredField("items");
        items.setAccessible(true);
        List<String> words = new ArrayList<>();
        for (HanziCard card : (List<HanziCard>) items.get(cards.getAdapter())) words.add(card.getWordName());
        return words;
    }

    private void tap(int... positions) {
        for (int p : positions) {
            // Each position's hanziOverviewCell is clicked with an idle after, so the second tap
            // of a pair sees the first.
            cards.findViewHolderForAdapterPosition(p).itemView.findViewById(R.id.hanziOverviewCell).performClick();
            idle();
        }
    }

    private ZZHanziDialog dialog() {
        // Null until the screen shows its dialog; the page loop in matchingEveryPairPassesTheStep
        // stops on it.
        return (ZZHanziDialog) list.getSupportFragmentManager().findFragmentByTag(ZZHanziDialog.class.getName());
    }

    private String dialogText(int id) {
        return ((TextView) dialog().getView().findViewById(id)).getText().toString();
    }

    @Test
    public void matchingEveryPairPassesTheStep() throws Exception {
        int pages = 0;
        // Works page by page for up to five pages. For each card a, lastIndexOf finds the other
        // card with the same word, and b > a keeps a pair from being tapped twice: words [A, B, A,
        // B] give taps (0, 2) and (1, 3).
        while (dialog() == null && pages++ < 5) {
            List<String> words = shownWords();
            for (int a = 0; a < words.size(); a++) {
                int b = words.lastIndexOf(words.get(a));
                if (b > a) tap(a, b);
            }
        }
        assertEquals(2, pages); // the first day opens with a single-word page
        assertEquals("赞", dialogText(R.id.titleTextView));
        // The positive button's text shows the reward of 5.
        assertEquals("+ 5", dialogText(R.id.positiveTextView));
        assertTrue(!list.isChallengeMode());
    }

    @Test
    public void threeWrongPairsFailAndRetryStartsOver() throws Exception {
        // The first page holds one word on two cards, so tapping 0 and 1 clears it.
        tap(0, 1); // the single-word page
        for (int i = 0; i < 3; i++) {
            assertNull(dialog());
            List<String> words = shownWords();
            // Finds the first card after 0 with a different word, so tap(0, other) is a wrong
            // pair; three of them bring the 败 dialog.
            int other = 1;
            while (words.get(other).equals(words.get(0))) other++;
            tap(0, other);
        }
        assertEquals("败", dialogText(R.id.titleTextView));
        // The positive button retries: the list starts over with the two-card page, in challenge
        // mode.
        dialog().getView().findViewById(R.id.positiveButton).performClick();
        idle();
        assertEquals(2, shownWords().size());
        assertTrue(list.isChallengeMode());
    }

    /** On a normal step, a card picked before quitting the challenge is not picked when it starts again. */
    @Test
    public void aChallengeStartedAgainForgetsTheCardPickedBefore() throws Exception {
        // Rebuilt from the kept overview intent with the normal-step flag set to true.
        list = Robolectric.buildActivity(ActivityHanziWordList.class,
                new Intent(overview).putExtra("com.bradedex.xz_cidao.VAL_QUEST_STEP_ITEM_ISNORMAL", true)).setup().get();
        idle();
        cards = list.findViewById(R.id.recyclerView);
        list.findViewById(R.id.challengeButton).performClick();
        idle();
        // One card is picked, then close and confirm leave the challenge.
        tap(0);
        list.findViewById(R.id.closeButton).performClick();
        idle();
        dialog().getView().findViewById(R.id.positiveButton).performClick();
        idle();
        assertTrue(!list.isChallengeMode());

        list.findViewById(R.id.challengeButton).performClick();
        idle();
        // Card 0's word is noted; after the first page is cleared, it must not be among the cards
        // shown.
        String word = shownWords().get(0);
        tap(0, 1); // the single-word page's two cards
        assertTrue(!shownWords().contains(word));
    }

    /** A step whose lesson list names no bundled lesson closes the screen, also on the first day. */
    @Test
    public void aStepWithoutItsLessonsCloses() throws Exception {
        // The step's config names a lesson file that is not bundled, with day count 0, and the
        // screen must be finishing right after setup.
        Quest.StepItem step = new Quest.StepItem();
        step.config = new JSONObject("{\"lesson_list\": {\"no_such_lesson.json\": [0]}}");
        // list serves only as the Context for the intent.
        Intent intent = new Intent(list, ActivityHanziWordList.class)
                .putExtra("com.bradedex.xz_cidao.VAL_QUEST_DAY_CNT", 0)
                .putExtra(Quest.StepItem.class.getName(), step);
        assertTrue(Robolectric.buildActivity(ActivityHanziWordList.class, intent).setup().get().isFinishing());
    }
}

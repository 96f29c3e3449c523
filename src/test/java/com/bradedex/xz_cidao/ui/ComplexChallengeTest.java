/*
 * Shared helpers and Robolectric tests for a challenge round started from the stage screen.
 * openBook prepares the app data and opens the user's book, and openStage builds the stage for
 * scene 0 on top of it. question, tap, click and texts find and press views of the round's current
 * question fragment. click signals a hit by throwing IllegalStateException, which tap catches to
 * end the search and let the answer settle for 300 ms. The tests play rounds with wrong answers to
 * lose hearts and with right answers to finish, then check stars, saved progress and the fail
 * page.
 */
package com.bradedex.xz_cidao.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.base.NoteBookManager;
import com.bradedex.xz_cidao.tool.AppUtils;
import com.bradedex.xz_cidao.tool.UserPrefs;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ComplexChallengeTest {

    /**
     * The app's own book, as a learner has it: the first start's data preparation, then the main
     * screen's start opens the book chosen last (the survey's 大家日本语: scene 学校, lessons 1 and 2).
     */
    static void openBook() throws Exception {
        openBook("大家日本语1");
    }

    static void openBook(String book) throws Exception {
        // The zh-rCN qualifiers select the Chinese resources that text assertions such as 闯关失败
        // compare against.
        RuntimeEnvironment.setQualifiers("zh-rCN");
        ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        // the prepared data holds the sound effects, which the players play as on a device
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(s -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(100, 0));
        // Fails the test at once if data preparation reports false.
        assertTrue(AppUtils.prepareData());
        // The stored name is the book openUserBooks opens, so it must be set first.
        UserPrefs.setLastNotebookName(book);
        NoteBookManager.openUserBooks();
    }

    static ActivityStage openStage() throws Exception {
        openBook();
        // The extra selects scene index 0; setup runs create, start and resume, and idling lets
        // posted work finish before the stage is returned.
        ActivityStage stage = Robolectric.buildActivity(ActivityStage.class,
                new Intent().putExtra("com.bradedex.xz_cidao.VAL_SCENE_IDX", 0)).setup().get();
        ShadowLooper.idleMainLooper();
        return stage;
    }

    /** Clicks the clickable view of the shown question whose text is text, or whose tag is tag. */
    static void click(View v, String text, Object tag) {
        // Views that are not visible are skipped together with their children, so only the shown
        // question is searched.
        if (v.getVisibility() != View.VISIBLE) return;
        // With a tag, only a view whose tag equals it matches; otherwise the joined text of the
        // view and its descendants must equal text exactly. Example: a clickable group holding
        // TextViews "学" and "生" matches text "学生".
        if (v.hasOnClickListeners() && (tag != null ? tag.equals(v.getTag()) : text.contentEquals(texts(v)))) {
            v.performClick();
            // The throw ends the depth-first search after the first click; tap turns it into true.
            throw new IllegalStateException("clicked");
        }
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                click(((android.view.ViewGroup) v).getChildAt(i), text, tag);
            }
        }
    }

    static String texts(View v) {
        if (v instanceof android.widget.TextView) return ((android.widget.TextView) v).getText().toString();
        StringBuilder b = new StringBuilder();
        if (v instanceof android.view.ViewGroup) {
            // Child texts are joined in child order with no separator; a view that is neither a
            // TextView nor a ViewGroup adds an empty string.
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) b.append(texts(((android.view.ViewGroup) v).getChildAt(i)));
        }
        return b.toString();
    }

    /**
     * Returns false when no view matched; after a click, 300 ms of main-looper time lets the
     * fragment react before the caller goes on.
     */
    static boolean tap(Fragment f, String text, Object tag) {
        try {
            click(f.getView(), text, tag);
            return false;
        } catch (IllegalStateException clicked) {
            ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
            return true;
        }
    }

    static Fragment question(ActivityComplexChallenge round) {
        // Idling first lets a pending fragment change settle, so the lookup sees the fragment now
        // in the challenge area.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        return round.getSupportFragmentManager().findFragmentById(R.id.challengeArea);
    }

    /** Job 4.2: the stage's challenge button opens a round; a right answer moves on, a wrong one costs a heart. */
    @Test
    public void roundLoadsAndAnswersCount() throws Exception {
        ActivityStage stage = openStage();
        stage.findViewById(R.id.stage_challenge_btn).performClick();
        // The button only records a started intent, which the test then uses to build the round.
        Intent next = shadowOf(stage).getNextStartedActivity();
        assertEquals(ActivityComplexChallenge.class.getName(), next.getComponent().getClassName());
        ActivityComplexChallenge round = Robolectric.buildActivity(ActivityComplexChallenge.class, next).setup().get();
        // 简单闯关 asks 听音选单词 and 听音选汉字 of each word
        Fragment f = question(round);
        assertTrue(f.getClass().getName(), f instanceof QuestionChoiceFragment);
        // Six questions remain at the start, and one right answer brings the count to five.
        assertEquals(6, round.getReciteSession().DataSize());
        QuestionTypesTest.answerRight(round);
        round.findViewById(R.id.challengeActionButton).performClick();
        f = question(round);
        // Four hearts after the right answer and three after the wrong one: the mistake costs
        // exactly one heart.
        assertEquals(4, round.heartCount);
        assertEquals(5, round.getReciteSession().DataSize());
        assertTrue(f.getClass().getName(), f instanceof KanjiChoiceFragment);

        // Picks the choice after the right one, wrapping round: with right index 3 of 4 choices,
        // (3 + 1) % 4 = 0. The Integer is matched against the choice views' tags, so those tags
        // must be equal Integers.
        int wrong = (round.getReciteSession().GetRightIdxKC() + 1) % round.getReciteSession().GetKanjiChoicesKC().length;
        assertTrue(tap(f, null, wrong));
        round.findViewById(R.id.challengeActionButton).performClick();
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        assertEquals(3, round.heartCount);
    }

    /**
     * Jobs 4.12 and 4.13: a round answered without a mistake opens the result with the level's stars, saves
     * them for the lesson and unlocks the next lesson on the stage map.
     */
    @Test
    public void finishedRoundShowsStarsAndUnlocksTheNextLesson() throws Exception {
        ActivityStage stage = openStage();
        stage.findViewById(R.id.stage_challenge_btn).performClick();
        ActivityComplexChallenge round = Robolectric.buildActivity(ActivityComplexChallenge.class,
                shadowOf(stage).getNextStartedActivity()).setup().get();
        // Each pass answers the current question right and presses the action button, giving 500
        // ms for the next question or the result to appear; the loop ends when the round finishes
        // itself.
        while (!round.isFinishing()) {
            question(round);
            QuestionTypesTest.answerRight(round);
            round.findViewById(R.id.challengeActionButton).performClick();
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        }
        Intent result = shadowOf(round).getNextStartedActivity();
        assertEquals(ActivityStageFinish.class.getName(), result.getComponent().getClassName());
        ActivityStageFinish finish = Robolectric.buildActivity(ActivityStageFinish.class, result).setup().get();
        ShadowLooper.idleMainLooper();
        android.widget.ImageView stars = finish.findViewById(R.id.starLevelImageView);
        // getCreatedFromResId tells which star image was set; a round without mistakes is expected
        // to show the two-star image.
        assertEquals(R.drawable.ic_challenge_finish_star2_succ, shadowOf(stars.getDrawable()).getCreatedFromResId());

        // A new stage for scene 0 is built after the round, so the map is checked as it now
        // stands.
        ActivityStage again = Robolectric.buildActivity(ActivityStage.class,
                new Intent().putExtra("com.bradedex.xz_cidao.VAL_SCENE_IDX", 0)).setup().get();
        ShadowLooper.idleMainLooper();
        com.bradedex.voltmemomobile.PackCore.NoteBook saved = new com.bradedex.voltmemomobile.PackCore.NoteBook();
        // Reading the book file from disk checks saved state, not only the book in memory.
        assertTrue(saved.BinaryRead(AppUtils.getNotebookDir() + "大家日本语1.cbk"));
        // Lesson 1's ScheduleTurn is expected to be 2 after a success, while the fail test expects
        // 0.
        assertEquals(2, saved.ScheduleTurn(saved.LessonToIndex(1)));
        assertEquals(1, NoteBookManager.session.getLevel(0));
        View stagePager = again.findViewById(R.id.stagePager);
        // Lesson 2's views are found by their tags: the unlock view shows and the lock view is
        // gone.
        assertEquals(View.VISIBLE, stagePager.findViewWithTag("l2-unlockTag").getVisibility());
        assertEquals(View.GONE, stagePager.findViewWithTag("l2-lockTag").getVisibility());
    }

    /** Job 4.12, failure: a round that runs out of hearts opens the fail page and saves no stars. */
    @Test
    public void roundOutOfHeartsShowsTheFailPage() throws Exception {
        ActivityStage stage = openStage();
        stage.findViewById(R.id.stage_challenge_btn).performClick();
        ActivityComplexChallenge round = Robolectric.buildActivity(ActivityComplexChallenge.class,
                shadowOf(stage).getNextStartedActivity()).setup().get();
        // At most ten questions are answered, each one wrong, stopping early once the round
        // finishes.
        for (int i = 0; i < 10 && !round.isFinishing(); i++) {
            Fragment f = question(round);
            com.bradedex.voltmemomobile.PackCore.MixRecite r = round.getReciteSession();
            // Type 7 is answered from the kanji choices and any other type from the sentence
            // choices; either way the tapped index is the one after the right answer.
            if (r.CurrentQuestionType() == 7) {
                assertTrue(tap(f, null, (r.GetRightIdxKC() + 1) % r.GetKanjiChoicesKC().length));
            } else {
                assertTrue(tap(f, null, (r.GetRightIdxC() + 1) % r.GetSentenceChoicesC().length));
            }
            // The action button is pressed twice per question, with 300 ms and then 500 ms of
            // looper time, before the next question is read.
            round.findViewById(R.id.challengeActionButton).performClick();
            ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
            round.findViewById(R.id.challengeActionButton).performClick();
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        }
        assertEquals(0, round.heartCount);
        Intent result = shadowOf(round).getNextStartedActivity();
        assertEquals(ActivityStageFinishFail.class.getName(), result.getComponent().getClassName());
        ActivityStageFinishFail fail = Robolectric.buildActivity(ActivityStageFinishFail.class, result).setup().get();
        ShadowLooper.idleMainLooper();
        assertEquals("闯关失败", ((android.widget.TextView) fail.findViewById(R.id.stageTitleTextView)).getText().toString());
        // Read from the open book in memory: lesson 1 keeps a turn of 0, so no stars were saved.
        assertEquals(0, NoteBookManager.getNoteBook().ScheduleTurn(NoteBookManager.getNoteBook().LessonToIndex(1)));
    }
}

/*
 * Checks the recite screen that a lesson stage starts. Each test gets a stage, has it start recite
 * with 1, then builds ActivityRecite from the intent the stage tried to start, since Robolectric
 * only records started activities and never launches them. The first two tests use the default
 * book's lesson, whose first word is 学生; the third opens the kana book's first scene instead.
 * Views are read only after idling the main looper, so posted and delayed steps have run.
 */
package com.bradedex.xz_cidao.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.bradedex.xz_cidao.R;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** Job 3.5: the stage's recite option opens the recite screen on the words of that lesson. */
@RunWith(RobolectricTestRunner.class)
public class ReciteTest {
    @Test
    public void recitesTheWordsOfTheLesson() throws Exception {
        ActivityStage stage = ComplexChallengeTest.openStage();
        stage.startRecite(1);
        Intent intent = shadowOf(stage).getNextStartedActivity();
        assertEquals(ActivityRecite.class.getName(), intent.getComponent().getClassName());
        ActivityRecite recite = Robolectric.buildActivity(ActivityRecite.class, intent).setup().get();
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        // The screen must keep running on this intent rather than close at once.
        assertFalse(recite.isFinishing());
        TextView word = recite.findViewById(R.id.wordTextView);
        assertEquals("学生", word.getText().toString());
        // Claiming to know the word must bring up the choice buttons before the test taps one of
        // them.
        recite.findViewById(R.id.iknowTextView).performClick();
        assertEquals(View.VISIBLE, recite.findViewById(R.id.choiceGroup).getVisibility());
        // Not knowing the word shows its explanation; next brings the lesson's other word.
        recite.findViewById(R.id.choiceLabelTextView).performClick();
        assertEquals(View.VISIBLE, recite.findViewById(R.id.nextGroup).getVisibility());
        recite.findViewById(R.id.nextTextView).performClick();
        // Idling a full second lets the delayed move to the next word run; read any sooner, the
        // text could still be 学生.
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        assertNotEquals("学生", word.getText().toString());
    }

    /** A recite opened without a colour keeps its default colours and shows the lesson's word. */
    @Test
    public void opensWithoutAColour() throws Exception {
        ActivityStage stage = ComplexChallengeTest.openStage();
        stage.startRecite(1);
        Intent intent = shadowOf(stage).getNextStartedActivity();
        // With the colour extra removed, the screen must fall back to its own colours and still
        // load the lesson's first word.
        intent.removeExtra("com.bradedex.xz_cidao.VAL_COLOR");
        ActivityRecite recite = Robolectric.buildActivity(ActivityRecite.class, intent).setup().get();
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals("学生", ((TextView) recite.findViewById(R.id.wordTextView)).getText().toString());
    }

    /** The kana book's recite screen opens its writing pad over the kana's stroke animation. */
    @Test
    public void kanaPadShowsItsStrokeGuide() throws Exception {
        ComplexChallengeTest.openBook("日语五十音");
        // Scene 0 of the kana book; the recite started from it must show the handwriting pad.
        ActivityStage stage = Robolectric.buildActivity(ActivityStage.class,
                new Intent().putExtra("com.bradedex.xz_cidao.VAL_SCENE_IDX", 0)).setup().get();
        ShadowLooper.idleMainLooper();
        stage.startRecite(1);
        ActivityRecite recite = Robolectric.buildActivity(ActivityRecite.class, shadowOf(stage).getNextStartedActivity()).setup().get();
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, recite.findViewById(R.id.handwritingGroup).getVisibility());
        com.airbnb.lottie.LottieAnimationView guide = recite.findViewById(R.id.handwritingBackgroundImageView);
        // The stroke animation loads after the view is shown, so the test polls until its
        // composition is set.
        com.bradedex.xz_cidao.P8Test.waitFor(() -> guide.getComposition() != null);
    }
}

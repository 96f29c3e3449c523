/*
 * Walks the self-chosen review from the basement screen into the word picker and back. openStage
 * prepares a book. The right-hand list of the picker's filter first lists 学校, and tapping its
 * first item twice (once to enter, once on 全部选择) finishes the picker with RESULT_OK and stores two
 * lessons in NoteBookManager.session.books. The test then passes that result back to the basement
 * by hand, because Robolectric does not deliver activity results itself, and checks that studying
 * starts the recite screen in words mode 2 with four words shown.
 */
package com.bradedex.xz_cidao.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;

import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.base.NoteBookManager;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * Jobs 3.6 and 3.7: the self-chosen review picks a unit's words with the book/unit filter and
 * recites them.
 */
@RunWith(RobolectricTestRunner.class)
public class BasementTest {
    @Test
    public void picksAUnitAndRecitesItsWords() throws Exception {
        ComplexChallengeTest.openStage();
        ActivityBasement basement = Robolectric.buildActivity(ActivityBasement.class).setup().get();
        ShadowLooper.idleMainLooper();
        basement.findViewById(R.id.select_word).performClick();
        Intent pickIntent = shadowOf(basement).getNextStartedActivity();
        ActivityPickWords pick = Robolectric.buildActivity(ActivityPickWords.class, pickIntent).setup().get();

        // The filter container's first child holds the two lists side by side, and index 1 is the
        // right-hand one.
        ViewGroup lists = (ViewGroup) ((ViewGroup) pick.findViewById(R.id.filterContainer)).getChildAt(0);
        ListView right = (ListView) lists.getChildAt(1);
        assertEquals("学校", right.getAdapter().getItem(0));
        right.performItemClick(null, 0, 0);
        assertEquals("全部选择", right.getAdapter().getItem(0));
        // After the first tap the same list shows 全部选择 at position 0, and tapping it ends the
        // picker.
        right.performItemClick(null, 0, 0);
        assertEquals(Activity.RESULT_OK, shadowOf(pick).getResultCode());
        assertEquals(Arrays.asList("第一课", "第二课"), NoteBookManager.session.books);

        shadowOf(basement).receiveResult(pickIntent, Activity.RESULT_OK, new Intent());
        basement.findViewById(R.id.study_button).performClick();
        Intent recite = shadowOf(basement).getNextStartedActivity();
        assertEquals(ActivityRecite.class.getName(), recite.getComponent().getClassName());
        assertEquals(2, recite.getIntExtra("com.bradedex.xz_cidao.VAL_WORDS_MODE", 0));
        // The notebook now shows four words for the two lessons that were picked.
        assertEquals(4, NoteBookManager.getNoteBook().ShowSize());
    }
}

/*
 * Builds the stage screen from an intent that carries a scene index. It checks the stage's title,
 * and that an index past the open book's scenes makes the stage finish during creation. It also
 * checks that the stage's lesson-video link leads to a word list. The video screen is built from
 * the intent the stage tried to start, then turned to its word tab.
 */
package com.bradedex.xz_cidao.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.base.NoteBookManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** Job 4.1: a scene of the open book shows its stage screen; a scene past the book's end closes it. */
@RunWith(RobolectricTestRunner.class)
public class StageTest {
    @Test
    public void opensTheSceneOfTheOpenBook() throws Exception {
        ComplexChallengeTest.openBook();
        ActivityStage stage = Robolectric.buildActivity(ActivityStage.class,
                new Intent().putExtra("com.bradedex.xz_cidao.VAL_SCENE_IDX", 0)).setup().get();
        ShadowLooper.idleMainLooper();
        assertFalse(stage.isFinishing());
        // Scene 0 of the book that openBook opens is titled 学校.
        assertEquals("学校", ((TextView) stage.findViewById(R.id.titleTextView)).getText().toString());

        ActivityStage beyond = Robolectric.buildActivity(ActivityStage.class,
                new Intent().putExtra("com.bradedex.xz_cidao.VAL_SCENE_IDX", 1)).create().get();
        assertTrue(beyond.isFinishing());
    }

    /** 跟老师学 opens the scene's lesson video, whose 单词 tab lists the scene's words (lessons 1 and 2), not its scene card. */
    @Test
    public void theLessonVideoListsTheWordsOfTheScene() throws Exception {
        ActivityStage stage = ComplexChallengeTest.openStage();
        stage.findViewById(R.id.lessonTextView).performClick();
        ActivityVideoLearn video = Robolectric.buildActivity(ActivityVideoLearn.class,
                shadowOf(stage).getNextStartedActivity()).setup().get();
        ((ViewPager) video.findViewById(R.id.viewPager)).setCurrentItem(2);
        ShadowLooper.idleMainLooper();
        ListView words = video.findViewById(R.id.wordListView);
        // Four rows: the words of lessons 1 and 2, from 学生 at index 0 to 水 at index 3, each kept
        // as written|reading.
        assertEquals(4, words.getAdapter().getCount());
        assertEquals("学生|がくせい", NoteBookManager.getNoteBook().ReadWord(0));
        assertEquals("水|みず", NoteBookManager.getNoteBook().ReadWord(3));
    }
}

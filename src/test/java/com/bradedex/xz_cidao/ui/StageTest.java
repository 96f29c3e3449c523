package com.bradedex.xz_cidao.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import com.bradedex.xz_cidao.R;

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
        assertEquals("学校", ((TextView) stage.findViewById(R.id.titleTextView)).getText().toString());

        ActivityStage beyond = Robolectric.buildActivity(ActivityStage.class,
                new Intent().putExtra("com.bradedex.xz_cidao.VAL_SCENE_IDX", 1)).create().get();
        assertTrue(beyond.isFinishing());
    }
}

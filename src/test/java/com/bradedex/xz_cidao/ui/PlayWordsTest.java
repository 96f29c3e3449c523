/*
 * Drives the path from a stage screen to the word-playing screen under Robolectric. A book is
 * opened and the player service's binder is registered, then ActivityStage is built for scene 0.
 * The intent it starts is fed unchanged to ActivityPlayWords, whose list is then checked row by
 * row.
 */
package com.bradedex.xz_cidao.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.widget.ListView;

import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.module.player.PlayerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Job 3.3: playing a scene's words from its stage lists the words of all its lessons, each written with its reading above. */
@RunWith(RobolectricTestRunner.class)
public class PlayWordsTest {
    @Test
    public void playsTheWordsOfTheScene() throws Exception {
        ComplexChallengeTest.openBook();

        Application app = RuntimeEnvironment.getApplication();
        // Registers the binder of a locally created PlayerService, so a bind to that component is
        // answered with it.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PlayerService.class),
                Robolectric.buildService(PlayerService.class).create().get().onBind(new Intent(app, PlayerService.class)));
        ActivityStage stage = Robolectric.buildActivity(ActivityStage.class,
                new Intent().putExtra("com.bradedex.xz_cidao.VAL_SCENE_IDX", 0)).setup().get();
        // Idling runs the work posted to the main looper after setup, so the views and data it
        // fills exist before they are used.
        ShadowLooper.idleMainLooper();

        stage.startWordsPlay(0);
        Intent play = shadowOf(stage).getNextStartedActivity();
        ActivityPlayWords words = Robolectric.buildActivity(ActivityPlayWords.class, play).setup().get();
        ShadowLooper.idleMainLooper();
        ListView list = words.findViewById(R.id.playWordsListView);
        // Four is the number of words in the lessons of scene 0 of the book that openBook opens.
        assertEquals(4, list.getAdapter().getCount());
        // each word stands written, a kanji word with its reading small above it
        com.bradedex.voltmemomobile.PackCore.NoteBook shown = org.robolectric.util.ReflectionHelpers.getField(list.getAdapter(), "noteBook");
        // Each row is checked against the word at the same index in the adapter's own noteBook
        // field, which is read by reflection, so the rows are compared with the data the adapter
        // was built from.
        for (int i = 0; i < 4; i++) QuestionTypesTest.assertShowsWord(list.getAdapter().getView(i, null, list), shown.ReadWord(i));
    }
}

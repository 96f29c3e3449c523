/*
 * Opens a lesson's word list screen directly from an intent naming scene 0 and lesson 2, and
 * checks that it lists that lesson's single word. It then long-presses that word and confirms the
 * add-to-notebook dialog. The result is checked twice: from the collect file read back from disk,
 * and from the shared holder's book.
 */
package com.bradedex.xz_cidao.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bradedex.voltmemomobile.PackCore.NoteBook;
import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.base.NoteBookHolder;
import com.bradedex.xz_cidao.tool.AppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Job 3.4: a lesson's word list; a selected word is added to the collected-words book. */
@RunWith(RobolectricTestRunner.class)
public class SceneWordsTest {
    @Test
    public void listsTheLessonWordsAndCollectsTheSelectedOne() throws Exception {
        // Called only for the book it opens; the stage it returns is not used.
        ComplexChallengeTest.openStage();

        ActivitySceneWords words = Robolectric.buildActivity(ActivitySceneWords.class, new Intent()
                .putExtra("com.bradedex.xz_cidao.VAL_SCENE_IDX", 0)
                .putExtra("com.bradedex.xz_cidao.VAL_LESSON", 2)).setup().get();
        ShadowLooper.idleMainLooper();
        ListView list = words.findViewById(R.id.contentListView);
        assertEquals(1, list.getAdapter().getCount());

        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        words.showAddToNotebookDialog();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        // A fresh NoteBook read from the collect path proves the word was written to disk, not
        // just kept in memory.
        NoteBook saved = new NoteBook();
        assertTrue(saved.BinaryRead(AppUtils.getCollectPath()));
        assertEquals(1, saved.WordNum());
        assertTrue(NoteBookHolder.getInstance().WordExist("水|みず"));
    }
}

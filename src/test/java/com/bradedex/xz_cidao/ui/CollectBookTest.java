/*
 * Robolectric test that fills the shared collect book with three words, saves it, opens the
 * collect-book screen, and deletes the first word through a long press and the confirm dialog. It
 * then reads the saved file back to check that two words remain. ComplexChallengeTest.openBook
 * supplies the prepared data. A PlayerService built in the test is registered so that binding to
 * that component returns its binder.
 */
package com.bradedex.xz_cidao.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.widget.ListView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bradedex.voltmemomobile.PackCore.NoteBook;
import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.base.NoteBookHolder;
import com.bradedex.xz_cidao.module.player.PlayerService;
import com.bradedex.xz_cidao.tool.AppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Job 3.2: the collected words are listed; selected words are deleted from the saved book. */
@RunWith(RobolectricTestRunner.class)
public class CollectBookTest {
    @Test
    public void listsTheCollectedWordsAndDeletesTheSelectedOne() throws Exception {
        ComplexChallengeTest.openBook();
        // three words collected from the book's lists (as ActivitySceneWords adds them)
        NoteBook collect = NoteBookHolder.getInstance();
        for (String word : new String[] {"学生|がくせい", "本|ほん", "水|みず"}) {
            collect.Add(word, "");
        }
        // The book is saved before the screen opens, so the file check at the end starts from
        // three stored words.
        assertTrue(collect.jBookSave());

        Application app = RuntimeEnvironment.getApplication();
        // Robolectric hands a binder to bindService only for a component registered here; this
        // binder comes from a PlayerService created and bound in the test.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PlayerService.class),
                Robolectric.buildService(PlayerService.class).create().get().onBind(new Intent(app, PlayerService.class)));
        ActivityCollectBook activity = Robolectric.buildActivity(ActivityCollectBook.class).setup().get();
        // Runs posted main-thread work so the adapter is filled before its count is read.
        ShadowLooper.idleMainLooper();
        ListView list = activity.findViewById(R.id.collectListView);
        assertEquals(3, list.getAdapter().getCount());
        // each word stands written, a kanji word with its reading small above it
        NoteBook shown = org.robolectric.util.ReflectionHelpers.getField(list.getAdapter(), "noteBook");
        // The adapter's private noteBook field gives the word at each row, and assertShowsWord
        // compares it with a row view built without a recycled view.
        for (int i = 0; i < 3; i++) QuestionTypesTest.assertShowsWord(list.getAdapter().getView(i, null, list), shown.ReadWord(i));

        // A long press on position 0 marks the first word as selected for deletion.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        // Opening the confirm dialog and pressing the positive button of the latest dialog, a
        // MaterialDialog, performs the delete.
        activity.confirmDeleteWords();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Three words minus the selected one leaves two rows.
        assertEquals(2, list.getAdapter().getCount());

        // A fresh NoteBook read from the collect path proves the delete reached the file and not
        // only the list in memory.
        NoteBook saved = new NoteBook();
        assertTrue(saved.BinaryRead(AppUtils.getCollectPath()));
        assertEquals(2, saved.WordNum());
    }
}

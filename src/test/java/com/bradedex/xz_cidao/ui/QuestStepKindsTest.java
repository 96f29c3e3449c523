package com.bradedex.xz_cidao.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bradedex.xz_cidao.P8Test;
import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.base.NoteBookManager;
import com.bradedex.xz_cidao.base.SyncManagerHolder;
import com.bradedex.xz_cidao.module.Quest;
import com.bradedex.xz_cidao.module.QuestSyncClient;
import com.bradedex.xz_cidao.tool.AppUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Jobs 7.6, 7.7 and 7.8: the class quests of the stand-in server (content preset_class/40060 and 40061) hold
 * the step kinds that unlock with an answer or a key, check in, share, pass an evaluation and open a question page.
 */
@RunWith(RobolectricTestRunner.class)
public class QuestStepKindsTest {
    private QuestSyncClient client;
    private ActivityMainU1 main;
    private Quest quest;

    /** Signs a new user in, takes the class quest with its first day and opens the main screen's quest card. */
    private void open(String user, int classId) throws Exception {
        P8Test.signIn(user);
        client = SyncManagerHolder.getInstance();
        assertTrue(client.takeQuest(classId));
        assertTrue(client.readClassInfoAndStep(classId, 0, client.getQuest(classId)));
        NoteBookManager.getNoteBook();
        main = Robolectric.buildActivity(ActivityMainU1.class).setup().get();
        P8Test.waitFor(() -> main.findViewById(R.id.stepItem1) != null && main.findViewById(R.id.stepItem1).isShown());
        quest = client.getTodayQuests().get(0);
    }

    private void click(int step) {
        int id = main.getResources().getIdentifier("stepItem" + (step + 1), "id", main.getPackageName());
        main.findViewById(id).performClick();
    }

    private void waitState(int step, int state) throws InterruptedException {
        P8Test.waitFor(() -> quest.getDayState(step) == state && !progressShown());
    }

    private static boolean progressShown() {
        android.app.Dialog d = ShadowDialog.getLatestDialog();
        return d instanceof android.app.ProgressDialog && d.isShowing();
    }

    private static MaterialDialog latest() {
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    /** Job 7.7 (check in) then 7.6: the step's questions are answered in its dialogs; wrong answers keep the button off. */
    @Test
    public void answeringTheStepsQuestionsUnlocksIt() throws Exception {
        open("h4questions", 40060);
        click(0);
        waitState(0, 3);
        click(3);
        P8Test.waitFor(() -> P8Test.dialogView("开始答题") != null);
        P8Test.dialogView("开始答题").performClick();
        P8Test.waitFor(() -> P8Test.dialogView("がっこう") != null);
        MaterialDialog choice = latest();
        ((View) P8Test.dialogView("がくせい").getParent()).performClick();
        assertFalse(choice.getActionButton(DialogAction.POSITIVE).isEnabled());
        ((View) P8Test.dialogView("がくせい").getParent()).performClick();
        ((View) P8Test.dialogView("がっこう").getParent()).performClick();
        assertTrue(choice.getActionButton(DialogAction.POSITIVE).isEnabled());
        assertEquals("下一题", choice.getActionButton(DialogAction.POSITIVE).getText().toString());
        choice.getActionButton(DialogAction.POSITIVE).performClick();

        P8Test.waitFor(() -> latest() != choice && latest().getInputEditText() != null);
        MaterialDialog input = latest();
        input.getInputEditText().setText("せんせい");
        assertFalse(input.getActionButton(DialogAction.POSITIVE).isEnabled());
        input.getInputEditText().setText("がくせい");
        assertEquals("解锁", input.getActionButton(DialogAction.POSITIVE).getText().toString());
        input.getActionButton(DialogAction.POSITIVE).performClick();
        waitState(3, 3);
        assertEquals(10, quest.getPoints());
    }
}

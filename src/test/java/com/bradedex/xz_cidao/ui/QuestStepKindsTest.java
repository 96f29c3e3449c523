package com.bradedex.xz_cidao.ui;

import static com.bradedex.xz_cidao.ui.QuestDayTest.latest;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bradedex.xz_cidao.P8Test;
import com.bradedex.voltmemomobile.PackCore.NoteBook;
import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.base.NoteBookManager;
import com.bradedex.xz_cidao.base.SyncManagerHolder;
import com.bradedex.xz_cidao.module.Quest;
import com.bradedex.xz_cidao.module.QuestSyncClient;
import com.bradedex.xz_cidao.tool.AppUtils;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubAccess;

/**
 * Jobs 7.6, 7.7 and 7.8: the class quests of the stand-in server (content preset_class/40060 and 40061, question_page/60
 * and 62, quest_keys.json) hold the step kinds that unlock with an answer or a key, check in, share, pass an evaluation
 * and open a question page.
 */
@RunWith(RobolectricTestRunner.class)
public class QuestStepKindsTest {
    private QuestSyncClient client;
    private ActivityMainU1 main;
    private Quest quest;

    /**
     * Signs a new user of the fifty-sound plan in (its book holds the class quests' category), takes the
     * class quest with its first day and opens the main screen's quest card.
     */
    private void open(String user, int classId) throws Exception {
        open(user, classId, 0);
    }

    /** As open(user, classId), on the given day (from 0) of the quest, to which the server's record has moved. */
    private void open(String user, int classId, int day) throws Exception {
        P8Test.signIn(user);
        ComplexChallengeTest.openBook("日语五十音");
        client = SyncManagerHolder.getInstance();
        assertTrue(client.takeQuest(classId));
        if (day > 0) {
            StubAccess.questRecord(user + "@mail.example", classId, day, System.currentTimeMillis() / 1000L + 3 * 86400, 0);
            assertTrue(client.fetchCurrentQuests(client.getTodayQuests()));
        }
        assertTrue(client.readClassInfoAndStep(classId, day, client.getQuest(classId)));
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

    /** A task's progress dialog is up (the newest dialog). */
    static boolean progressShown() {
        android.app.Dialog d = ShadowDialog.getLatestDialog();
        return d instanceof android.app.ProgressDialog && d.isShowing();
    }

    /** Job 7.6: after the day's check-in, a step unlocks by answering its questions in their dialogs; wrong answers keep the button off. */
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
        assertEquals(5 + 10, quest.getPoints());   // the check-in and the step's reward_point (its card's +10)
    }
    /** Job 7.6: a survey step whose reward is pending pays only once its reply code is typed. */
    @Test
    public void aSurveyStepPaysForItsReplyCodeOnly() throws Exception {
        open("h4survey", 40060);
        click(0);
        waitState(0, 3);
        // the survey was opened and its reward did not come through: the step waits in state 2
        quest.setDayState(2, 2);
        click(2);
        P8Test.waitFor(() -> P8Test.dialogView("填写回执码得金") != null);
        MaterialDialog dialog = latest();
        dialog.getInputEditText().setText("2045");
        assertFalse(dialog.getActionButton(DialogAction.POSITIVE).isEnabled());
        dialog.getInputEditText().setText("2046");
        assertTrue(dialog.getActionButton(DialogAction.POSITIVE).isEnabled());
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        waitState(2, 3);
        assertEquals(5 + 10, quest.getPoints());   // the survey card's +10
    }

    /** Job 7.6: the tutor request is refused while the quest's pool is short, then sends the step's key and shows the QR code. */
    @Test
    public void aTutorIsRequestedWithTheStepsKeyOnceThePoolIsFullEnough() throws Exception {
        open("h4tutor", 40060);
        click(0);
        waitState(0, 3);
        click(4);
        P8Test.waitFor(() -> P8Test.dialogView("申请") != null);
        latest().getActionButton(DialogAction.POSITIVE).performClick();
        P8Test.waitFor(() -> P8Test.dialogView("完成的任务太少啦") != null);
        assertEquals(5, quest.getPoints());

        quest.setDayState(2, 2);
        click(2);
        P8Test.waitFor(() -> P8Test.dialogView("填写回执码得金") != null);
        latest().getInputEditText().setText("2046");
        latest().getActionButton(DialogAction.POSITIVE).performClick();
        waitState(2, 3);

        click(4);
        P8Test.waitFor(() -> P8Test.dialogView("申请") != null);
        latest().getActionButton(DialogAction.POSITIVE).performClick();
        P8Test.waitFor(() -> P8Test.dialogView("保存二维码图片到相册") != null);
        String qr = com.bradedex.xz_cidao.tool.UserPrefs.getDoQuestDoneQRCodeUrl(40060, 0, 4);
        assertTrue(qr, qr.endsWith("/push/class/tutor-landing.png"));
        assertEquals(3, quest.getDayState(4));
    }

    /** The open book's first scene (the one the evaluation step names) reaches the given stars: its lessons' rounds. */
    private static void sceneStars(int stars) throws Exception {
        NoteBook book = NoteBookManager.getNoteBook();
        for (int lesson : NoteBookManager.session.getLessonNumbers(0)) {
            book.ScheduleSetTurn(book.LessonToIndex(lesson), stars);
        }
        NoteBookManager.session.updateLevel(0);
    }

    /** Job 7.7: the check-in step pays; the evaluation step pays once its scene has 3 stars, not before. */
    @Test
    public void checkInThenAnEvaluationPassedAtThreeStars() throws Exception {
        open("h4evaluation", 40060);
        click(0);
        waitState(0, 3);
        assertEquals(5, quest.getPoints());

        sceneStars(2);
        click(1);
        P8Test.waitFor(() -> "您还没有达到评级，加油哦！".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, quest.getDayState(1));
        sceneStars(3);
        click(1);
        waitState(1, 3);
        assertEquals(15, quest.getPoints());
    }

    /** Job 7.7: the last day's share step lists the learner's writings; with none it says so. */
    @Test
    public void theShareStepListsTheWritings() throws Exception {
        open("h4share", 40061, 1);
        assertEquals(Quest.STEP_TYPE_SHARE_ALT, quest.getStepType(0));
        click(0);
        P8Test.waitFor(() -> "还没有可以分享的作品".equals(ShadowToast.getTextOfLatestToast()));
        // the follow-writing dialog keeps each written word as zz-writing-<reading>.dat
        Files.write(new File(AppUtils.getVcacheDir(), "zz-writing-いえ.dat").toPath(), new byte[] {1});
        click(0);
        P8Test.waitFor(() -> P8Test.dialogView("いえ") != null);
    }

    /** Job 7.8: a question-page step fetches its page and opens the question page; a page not open yet is refused. */
    @Test
    public void aQuestionPageStepOpensItsPage() throws Exception {
        open("h4page", 40060);
        click(0);
        waitState(0, 3);
        click(6);
        P8Test.waitFor(() -> P8Test.dialogView("通信错误，请稍候重试") != null);
        latest().dismiss();

        click(5);
        Intent[] started = new Intent[1];
        P8Test.waitFor(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        assertEquals(ActivityQuestionPageV2.class.getName(), started[0].getComponent().getClassName());
        assertEquals(60, started[0].getIntExtra("com.bradedex.xz_cidao.VAL_QUESTION_PAGE_ID", 0));
        assertEquals("课后测验", started[0].getStringExtra("com.bradedex.xz_cidao.VAL_TOOLBAR_TITLE"));
        assertEquals(1, com.bradedex.xz_cidao.module.QuizSession.getInstance().getQuestionCount());
    }
    /** Job 7.8: an exam page starts only after its rules are confirmed word for word; the start opens the timed page. */
    @Test
    public void anExamPageStartsAfterItsRulesAreConfirmed() throws Exception {
        open("h4exam", 40060);
        click(0);
        waitState(0, 3);
        click(7);
        P8Test.waitFor(() -> P8Test.dialogView("注意事项") != null);
        MaterialDialog notice = latest();
        android.widget.EditText confirm = notice.getCustomView().findViewById(R.id.examConfirmEditText);
        confirm.setText("我遵守纪律");
        assertFalse(notice.getActionButton(DialogAction.POSITIVE).isEnabled());
        confirm.setText("我遵守纪律并已排除干扰");
        notice.getActionButton(DialogAction.POSITIVE).performClick();
        Intent[] started = new Intent[1];
        P8Test.waitFor(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        assertEquals(ActivityQuestionPageV2.class.getName(), started[0].getComponent().getClassName());
        assertEquals(62, started[0].getIntExtra("com.bradedex.xz_cidao.VAL_QUESTION_PAGE_ID", 0));
        assertEquals("exam", started[0].getStringExtra("com.bradedex.xz_cidao.VAL_QUESTION_PAGE_TYPE"));
        assertFalse(android.text.TextUtils.isEmpty(started[0].getStringExtra("com.bradedex.xz_cidao.VAL_QUESTION_PAGE_ANSWER_AUTH_KEY")));
    }
}

package com.bradedex.xz_cidao.ui;

import static com.bradedex.xz_cidao.ui.QuestDayTest.idle;
import static com.bradedex.xz_cidao.ui.QuestDayTest.latest;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.Button;

import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bradedex.xz_cidao.P8Test;
import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.base.NoteBookManager;
import com.bradedex.xz_cidao.base.SyncManagerHolder;
import com.bradedex.xz_cidao.module.Quest;
import com.bradedex.xz_cidao.module.QuestSyncClient;
import com.bradedex.xz_cidao.tool.AppUtils;
import com.bradedex.xz_cidao.tool.UserPrefs;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubAccess;

/** Jobs 7.2, 7.4 (leave) and 7.5: a class quest's add-task step takes a new quest, its card's time limit postpones the deadline, and an outdated quest is upgraded. */
@RunWith(RobolectricTestRunner.class)
public class QuestTakeTest {
    /** The stand-in server's class 40270 (content preset_class/40270.json): one step, "direct_challenge_list". */
    private static final int CLASS_QUEST = 40270;

    private QuestSyncClient client;

    /** Signs name in, with the fifty-sound book open and the class quest taken; coins opens the new-user gift (200). */
    private void signIn(String name, boolean coins) throws Exception {
        P8Test.signIn(name);
        RuntimeEnvironment.setQualifiers("zh-rCN");
        assertTrue(AppUtils.prepareData());
        client = SyncManagerHolder.getInstance();
        if (coins) {
            // the sync login lists the new-user gift
            client.setProgressReport((percent, msg) -> { });
            assertTrue(client.Login(name + "@mail.example", "abc123", UserPrefs.getDefaultNoteType(), UserPrefs.getIdentifyMkey(), "il"));
            assertTrue(client.receiveGift(client.getGiftList().get(0).id));
        }
        UserPrefs.setLastNotebookName("日语五十音"); // the survey's fifty-sound plan
        NoteBookManager.openUserBooks();
        assertTrue(client.takeQuest(CLASS_QUEST));
        assertTrue(client.readClassInfoAndStep(CLASS_QUEST, 0, client.getQuest(CLASS_QUEST)));
    }

    /** The server's record changes (day, deadline, version); the app reads the quest list again. */
    private void serverRecord(String name, int day, long deadline, int version) {
        StubAccess.questRecord(name + "@mail.example", CLASS_QUEST, day, deadline, version);
        assertTrue(client.fetchCurrentQuests(client.getTodayQuests()));
    }

    private static ActivityMainU1 openMain() throws Exception {
        ActivityMainU1 main = Robolectric.buildActivity(ActivityMainU1.class).setup().get();
        idle();
        return main;
    }

    /** Taps the add-task step, picks the quest titled title and accepts its challenge; returns the list dialog. */
    private static MaterialDialog takeFromTheAddTaskStep(ActivityMainU1 main, String title) throws Exception {
        main.findViewById(R.id.stepItem1).performClick();
        idle();
        MaterialDialog list = latest();
        assertEquals("添加任务", list.getTitleView().getText().toString());
        RecyclerView items = list.getRecyclerView();
        items.measure(android.view.View.MeasureSpec.makeMeasureSpec(480, android.view.View.MeasureSpec.EXACTLY),
                android.view.View.MeasureSpec.makeMeasureSpec(800, android.view.View.MeasureSpec.AT_MOST));
        items.layout(0, 0, 480, 800);
        items.findViewHolderForAdapterPosition(list.getItems().indexOf(title)).itemView.performClick();
        MaterialDialog challenge = latest();
        assertEquals(title, challenge.getTitleView().getText().toString());
        challenge.getActionButton(DialogAction.POSITIVE).performClick();
        idle();
        return list;
    }

    @Test
    public void theAddTaskStepTakesAQuestOfTheOpenBook() throws Exception {
        signIn("h3take", false);
        ActivityMainU1 main = openMain();
        // the open book's quests in the local quest list's order, the one held (40270) left out
        main.findViewById(R.id.stepItem1).performClick();
        idle();
        assertEquals("[汉字入门, 五十音特训, 口语班, 答题班, 书写班]", latest().getItems().toString());
        latest().dismiss();
        assertFalse(takeFromTheAddTaskStep(main, "口语班").isShowing());
        assertTrue(client.hasQuest(40012));
        assertNotNull(client.getQuest(40012));

        // a quest already taken is offered no more
        main.findViewById(R.id.stepItem1).performClick();
        idle();
        assertFalse(latest().getItems().contains("口语班"));
    }

    @Test
    public void aTakeWhoseLoginTheServerRefusesTakesNothing() throws Exception {
        signIn("h3take0", false);
        ActivityMainU1 main = openMain();
        // the session has lapsed and the saved password no longer holds
        client.saveCredentials("h3take0@mail.example", "changed");
        client.setNeedsLogin(true);
        takeFromTheAddTaskStep(main, "汉字入门");
        assertFalse(client.hasQuest(2000));
        assertEquals(18, app.data.ErrorState.getErrorCode());
    }

    @Test
    public void leaveFromTheTimeLimitPostponesTheDeadlineADayFor100Coins() throws Exception {
        signIn("h3leave", true);
        long deadline = System.currentTimeMillis() / 1000L + 3600;
        serverRecord("h3leave", 0, deadline, 0);
        ActivityMainU1 main = openMain();
        main.findViewById(R.id.timeLimitGroup).performClick();
        idle();
        assertEquals("剩余时间", latest().getTitleView().getText().toString());
        latest().getActionButton(DialogAction.NEGATIVE).performClick();   // 延期
        idle();
        assertEquals("延期一天需要100金币", latest().getTitleView().getText().toString());
        latest().getActionButton(DialogAction.POSITIVE).performClick();
        idle();
        assertEquals(deadline + 86400, client.getQuest(CLASS_QUEST).getExpireTime());
        assertEquals(100, client.getCurrentPoint());
        assertTrue(StubAccess.account("h3leave@mail.example").contains(" 100 "));
    }

    @Test
    public void leaveWithoutCoinsIsRefusedAndKeepsTheDeadline() throws Exception {
        signIn("h3leave0", false);
        long deadline = System.currentTimeMillis() / 1000L + 3600;
        serverRecord("h3leave0", 0, deadline, 0);
        ActivityMainU1 main = openMain();
        main.findViewById(R.id.timeLimitGroup).performClick();
        idle();
        latest().getActionButton(DialogAction.NEGATIVE).performClick();
        idle();
        latest().getActionButton(DialogAction.POSITIVE).performClick();
        idle();
        assertEquals("请假失败，可能是金币不足", latest().getContentView().getText().toString());
        assertEquals(deadline, client.getQuest(CLASS_QUEST).getExpireTime());
    }

    @Test
    public void anOutdatedQuestIsUpgradedFromItsCard() throws Exception {
        signIn("h3upgrade", false);
        // the server holds the quest as an older version took it
        serverRecord("h3upgrade", 0, System.currentTimeMillis() / 1000L + 3 * 86400, -1);
        assertEquals(9, client.getQuest(CLASS_QUEST).getDayStatus());
        ActivityMainU1 main = openMain();
        Button action = (Button) main.findViewById(R.id.actionButton);
        assertEquals("升级", action.getText().toString());
        action.performClick();
        idle();
        assertEquals("任务整体升级", latest().getTitleView().getText().toString());
        latest().getActionButton(DialogAction.POSITIVE).performClick();
        idle();
        Quest quest = client.getQuest(CLASS_QUEST);
        assertEquals(0, quest.getAppVersion());
        // the day's one step counts as done: the card offers the submit
        assertEquals(3, quest.getDayStatus());
    }

    @Test
    public void anUpgradeOfAStaleDayIsRefused() throws Exception {
        signIn("h3upgrade0", false);
        long deadline = System.currentTimeMillis() / 1000L + 3 * 86400;
        serverRecord("h3upgrade0", 0, deadline, -1);
        // the quest moved on a day elsewhere: the app's day is stale
        StubAccess.questRecord("h3upgrade0@mail.example", CLASS_QUEST, 1, deadline, -1);
        ActivityMainU1 main = openMain();
        main.findViewById(R.id.actionButton).performClick();
        idle();
        latest().getActionButton(DialogAction.POSITIVE).performClick();
        idle();
        assertEquals("通信错误，请稍候重试", latest().getTitleView().getText().toString());
        assertEquals(9, client.getQuest(CLASS_QUEST).getDayStatus());
    }
}

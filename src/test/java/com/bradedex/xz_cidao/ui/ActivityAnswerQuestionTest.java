/*
 * Robolectric tests of the Q&A screen against the stub server: a posted question appears in the
 * list, an unpaid coin purchase leaves the balance at zero, and asking a question fails with too
 * few coins and charges the server's price once the balance suffices.
 */
package com.bradedex.xz_cidao.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import com.bradedex.xz_cidao.P8Test;
import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.base.SyncManagerHolder;
import com.bradedex.xz_cidao.module.AnswerQuestionItem;
import com.bradedex.xz_cidao.module.QuestionContent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/**
 * Jobs 9.1, 9.2 and 9.5: the Q&A screen lists my questions; a question costs the server's price in coins; buying
 * coins for a question goes to payment, which answers unpaid.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivityAnswerQuestionTest {

    @Test
    public void myQuestionIsListed() throws Exception {
        P8Test.signIn("p9list");
        AnswerQuestionItem question = new AnswerQuestionItem();
        question.setTag(2);
        QuestionContent content = new QuestionContent();
        content.setTitle("は和が怎么区分");
        content.setOptions(new ArrayList<String>());
        question.setContent(content);
        stubserver.StubAccess.setPoints("p9list@mail.example", 20);   // the server's price of a question
        // postQuestion reports success with true; the question is then on the server for the list
        // to load.
        assertTrue(SyncManagerHolder.getInstance().postQuestion(question, 0, new boolean[1]));

        // a device lays the screen out (the pager adds its list page) before the server answers
        List<Runnable> held = new ArrayList<>();
        // Holding AsyncTasks in a list stops the server call from running until the screen is
        // measured and laid out.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        ActivityAnswerQuestion a = Robolectric.buildActivity(ActivityAnswerQuestion.class).setup().get();
        View loading = a.findViewById(R.id.loading_view);
        View root = a.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        // The real executor is restored before the held tasks run, so tasks they start are not
        // held.
        ShadowPausedAsyncTask.overrideExecutor(null);
        held.forEach(Runnable::run);
        // Up to 300 rounds of 100 ms of looper time plus 20 ms real sleep wait for the loading
        // view to hide, allowing background work to finish.
        for (int i = 0; i < 300 && loading.getVisibility() != View.GONE; i++) {
            org.robolectric.shadows.ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        assertEquals(View.GONE, a.findViewById(R.id.load_error_view).getVisibility());
        RecyclerView list = a.findViewById(R.id.recyclerView);
        assertEquals(1, list.getAdapter().getItemCount());
        // One more idle lets the adapter bind the row before its text is searched.
        org.robolectric.shadows.ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertNotNull(P8Test.find(list, "は和が怎么区分"));
    }

    @Test
    public void buyingCoinsForAQuestionLeavesNothingBoughtWhenUnpaid() throws Exception {
        P8Test.signIn("p9coins");
        com.bradedex.xz_cidao.tool.pay.AlipayClient.setAnswerForTest("6001");   // unpaid, whatever an earlier test set
        // the price the server named last time: 20 coins, more than a new user has
        com.bradedex.xz_cidao.tool.UserPrefs.setQuizCostPoint(20);
        ActivityAnswerQuestion a = Robolectric.buildActivity(ActivityAnswerQuestion.class).setup().get();
        // A positive limit shows the server's answer has been loaded and stored.
        P8Test.waitFor(() -> com.bradedex.xz_cidao.tool.UserPrefs.getUnclosedQuestionLimit() > 0);

        a.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.action_ask_question));
        MaterialDialog ask = (MaterialDialog) ShadowDialog.getLatestDialog();
        ask.getActionButton(DialogAction.NEUTRAL).performClick();                 // 购买金币
        MaterialDialog packs = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals("购买金币", packs.getTitleView().getText().toString());
        packs.getActionButton(DialogAction.POSITIVE).performClick();              // 付款: 60 coins
        MaterialDialog methods = (MaterialDialog) ShadowDialog.getLatestDialog();
        RecyclerView rv = methods.getRecyclerView();
        // The dialog's list has no view holders until measured and laid out, so position 1 could
        // not be clicked.
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST));
        rv.layout(0, 0, 480, 800);
        rv.findViewHolderForAdapterPosition(1).itemView.performClick();           // 支付宝支付
        P8Test.waitFor(() -> "支付取消".equals(ShadowToast.getTextOfLatestToast()));
        // The cancelled payment adds nothing: the balance stays at 0.
        assertEquals(0, SyncManagerHolder.getInstance().getCurrentPoint());
    }

    @Test
    public void aQuestionCostsTheServersPriceInCoins() throws Exception {
        P8Test.signIn("p9cost");
        // This first screen only fetches and stores the price; the second screen is built once it
        // is known.
        Robolectric.buildActivity(ActivityAnswerQuestion.class).setup();                 // learns the price
        P8Test.waitFor(() -> com.bradedex.xz_cidao.tool.UserPrefs.getUnclosedQuestionLimit() > 0);
        ActivityAnswerQuestion a = Robolectric.buildActivity(ActivityAnswerQuestion.class).setup().get();
        a.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.action_ask_question));
        MaterialDialog ask = (MaterialDialog) ShadowDialog.getLatestDialog();
        // The dialog reads the stored price: 0 coins owned, 20 needed.
        assertEquals("您一共拥有0金币，要花费20金币进行提问吗？", ask.getContentView().getText().toString());
        ask.getActionButton(DialogAction.POSITIVE).performClick();
        android.content.Intent next = org.robolectric.Shadows.shadowOf(a).getNextStartedActivity();
        ActivityAskQuestion asking = Robolectric.buildActivity(ActivityAskQuestion.class, next).setup().get();
        ((android.widget.EditText) asking.findViewById(R.id.ask_content)).setText("は和が怎么区分");

        asking.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.action_ask_question));
        // With 0 coins the server refuses the question.
        P8Test.waitFor(() -> "金币不足，无法提问".equals(ShadowToast.getTextOfLatestToast()));
        stubserver.StubAccess.setPoints("p9cost@mail.example", 30);
        asking.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.action_ask_question));
        P8Test.waitFor(() -> "问题发送成功".equals(ShadowToast.getTextOfLatestToast()));
        // 30 coins less the 20-coin price leaves 10.
        assertEquals(10, SyncManagerHolder.getInstance().getCurrentPoint());
    }
}

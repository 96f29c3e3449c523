/*
 * Tests the newer question page. Before each start, the page is parsed into the shared QuizSession
 * singleton, and the activity is built from an intent that carries the page id, the quest step and
 * a toolbar title. One test checks that the submit page's hint and button react to an answer and
 * an AnswerChangedEvent. Another starts a local stub server, registers and submits a photo-review
 * answer to obtain quiz ids, feeds them back as a graded answer, and follows the review link to
 * the question details intent. A third checks that questIdx -1 closes the activity with a toast.
 */
package com.bradedex.xz_cidao.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.bradedex.xz_cidao.AppConfig;
import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.base.SyncManagerHolder;
import com.bradedex.xz_cidao.module.AnswerQuestionItem;
import com.bradedex.xz_cidao.module.Quest;
import com.bradedex.xz_cidao.tool.ServerApi;
import com.bradedex.xz_cidao.module.QuizSession;
import com.bradedex.xz_cidao.ui.event.UiStateHolders.AnswerChangedEvent;

import de.greenrobot.event.EventBus;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class ActivityQuestionPageV2Test {

    /** The intent ActivityMissionBack.buildQuestionPageIntent sends, after QuizSession has parsed the page. */
    private static Intent intent(int questIdx) {
        Intent intent = new Intent();
        intent.putExtra("com.bradedex.xz_cidao.VAL_QUESTION_PAGE_ID", 7);
        intent.putExtra("com.bradedex.xz_cidao.VAL_QUESTION_PAGE_TYPE", "normal");
        intent.putExtra("com.bradedex.xz_cidao.VAL_QUEST_IDX", questIdx);
        intent.putExtra("com.bradedex.xz_cidao.VAL_QUEST_STEP_ITEM_IDX", 0);
        intent.putExtra("com.bradedex.xz_cidao.VAL_TOOLBAR_TITLE", "作业");
        return intent;
    }

    private static void loadPage() throws Exception {
        // One single_choice question with two choices and correct_answer [1].
        String content = "{question_page:[{type:'single_choice',questions:[{question:'Q',choices:['a','b'],correct_answer:[1]}]}]}";
        // The page content travels as a string nested under
        // question_page_data.question_page_content, not as a JSON object.
        String json = new JSONObject().put("question_page_data", new JSONObject().put("question_page_content", content)).toString();
        // A return value of 0 is the expected result of a successful parse for page 7.
        assertEquals(0, QuizSession.getInstance().parseQuestionData(7, json, null, null, "", true));
    }

    @Test
    public void submitPageAsksForTheUnfinishedPageThenOffersSubmit() throws Exception {
        loadPage();
        ActivityQuestionPageV2 activity = Robolectric.buildActivity(ActivityQuestionPageV2.class, intent(0)).setup().get();
        ViewPager pager = activity.findViewById(R.id.questionPage_ViewPager);
        assertEquals(2, pager.getAdapter().getCount());   // one question page + the submit page
        // Jumping to index 1 with no animation lands on the submit page at once.
        pager.setCurrentItem(1, false);
        ShadowLooper.idleMainLooper();

        // Before any answer, the submit page names page 1 as unfinished and keeps the submit
        // button hidden.
        assertEquals("第1页未完成", ((TextView) activity.findViewById(R.id.hint2_TextView)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.submitButton).getVisibility());

        QuizSession.getInstance().createUserAnswer(0).updateChoice(0, 1, true, "single_choice");
        // The button is expected to be visible right after the post, with no looper idle in
        // between.
        EventBus.getDefault().post(new AnswerChangedEvent());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.submitButton).getVisibility());
    }

    /** A photo sent for the teacher's review: the graded page's review link opens the Q&A question the server made for it. */
    @Test
    public void theReviewLinkOfAGradedPhotoOpensItsQuestion() throws Exception {
        // The base URL points at a local stub server, on the port that StubServer.start returns.
        AppConfig.serverBase = "http://127.0.0.1:" + stubserver.StubServer.start(0);
        ServerApi.register("review@example.com", "secret", "reviewer");
        // The sync holder is given the same email and password that were just registered, because
        // submitAnswers runs through it.
        SyncManagerHolder.getInstance().setUserEmail("review@example.com");
        SyncManagerHolder.getInstance().setUserPassword("secret");
        // One quiz entry carries the PhotoReview text, one image URL and quiz_key 0-0; that key is
        // used below to read the id the server made.
        String quizData = new JSONArray().put(new JSONObject().put("text", "PhotoReview-0-1-1")
                .put("photo_review_image_urls", new JSONArray().put("a.jpg")).put("quiz_key", "0-0").toString()).toString();
        // Filled by submitAnswers with a JSON object that maps quiz keys to question ids.
        AtomicReference<JSONObject> quizIds = new AtomicReference<>();
        assertTrue(SyncManagerHolder.getInstance().submitAnswers(new Quest(1), 0, 7, "{user_answer_array:[]}", 0,
                "normal", null, quizData, new ArrayList<String>(), quizIds));
        String content = "{question_page:[{type:'photo_review',questions:[{question:'拍一张'}]}]}";
        // The answer is marked graded, and its quiz_id_list is the ids returned by the submission,
        // so the review link has a question to open.
        String answer = new JSONObject().put("user_answer_stat", "graded").put("user_answer_array", new JSONArray())
                .put("quiz_id_list", quizIds.get()).toString();
        String json = new JSONObject().put("question_page_data", new JSONObject().put("question_page_content", content))
                .put("user_answer", answer).toString();
        assertEquals(0, QuizSession.getInstance().parseQuestionData(7, json, null, null, "", true));

        ActivityQuestionPageV2 activity = Robolectric.buildActivity(ActivityQuestionPageV2.class, intent(0)).setup().get();
        RecyclerView list = activity.findViewById(R.id.questionList_RecyclerView);
        // Laying out binds the rows, so the review TextView exists in the list.
        list.layout(0, 0, 480, 2000);
        TextView review = list.findViewById(R.id.deciperReviewTextView);
        Spanned link = (Spanned) review.getText();
        // Calling the first ClickableSpan's onClick directly does what a tap on the link would do.
        link.getSpans(0, link.length(), ClickableSpan.class)[0].onClick(review);
        // The test polls up to 50 times at 20 ms, about one second, idling the main looper each
        // round. peek leaves the intent in place for getNextStartedActivity below.
        for (int i = 0; i < 50 && shadowOf(activity).peekNextStartedActivity() == null; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivityQuestionDetails.class.getName(), details.getComponent().getClassName());
        AnswerQuestionItem item = details.getParcelableExtra("com.bradedex.xz_cidao.VAL_ANSWER_QUESTION_DETAIL");
        // The opened question's id must be the one the server returned for key 0-0.
        assertEquals(quizIds.get().getInt("0-0"), item.getQuestionId());
    }

    @Test
    public void aStartWithoutQuestInfoCloses() {
        // questIdx -1 gives the page no quest to work on.
        ActivityQuestionPageV2 activity = Robolectric.buildActivity(ActivityQuestionPageV2.class, intent(-1)).setup().get();
        assertTrue(activity.isFinishing());
        assertEquals("任务信息错误", ShadowToast.getTextOfLatestToast());
    }
}

package com.bradedex.xz_cidao.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.module.QuizSession;
import com.bradedex.xz_cidao.ui.event.UiStateHolders.AnswerChangedEvent;

import de.greenrobot.event.EventBus;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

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
        String content = "{question_page:[{type:'single_choice',questions:[{question:'Q',choices:['a','b'],correct_answer:[1]}]}]}";
        String json = new JSONObject().put("question_page_data", new JSONObject().put("question_page_content", content)).toString();
        assertEquals(0, QuizSession.getInstance().parseQuestionData(7, json, null, null, "", true));
    }

    @Test
    public void submitPageAsksForTheUnfinishedPageThenOffersSubmit() throws Exception {
        loadPage();
        ActivityQuestionPageV2 activity = Robolectric.buildActivity(ActivityQuestionPageV2.class, intent(0)).setup().get();
        ViewPager pager = activity.findViewById(R.id.questionPage_ViewPager);
        assertEquals(2, pager.getAdapter().getCount());   // one question page + the submit page
        pager.setCurrentItem(1, false);
        ShadowLooper.idleMainLooper();

        assertEquals("第1页未完成", ((TextView) activity.findViewById(R.id.hint2_TextView)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.submitButton).getVisibility());

        QuizSession.getInstance().createUserAnswer(0).updateChoice(0, 1, true, "single_choice");
        EventBus.getDefault().post(new AnswerChangedEvent());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.submitButton).getVisibility());
    }

    @Test
    public void aStartWithoutQuestInfoCloses() {
        ActivityQuestionPageV2 activity = Robolectric.buildActivity(ActivityQuestionPageV2.class, intent(-1)).setup().get();
        assertTrue(activity.isFinishing());
        assertEquals("任务信息错误", ShadowToast.getTextOfLatestToast());
    }
}

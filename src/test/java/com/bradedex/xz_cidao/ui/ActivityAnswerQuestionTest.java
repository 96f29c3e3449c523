package com.bradedex.xz_cidao.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.bradedex.xz_cidao.P8Test;
import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.base.SyncManagerHolder;
import com.bradedex.xz_cidao.module.AnswerQuestionItem;
import com.bradedex.xz_cidao.module.QuestionContent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

/** Job 9.1: the Q&A screen loads my questions from the server and lists them. */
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
        assertTrue(SyncManagerHolder.getInstance().postQuestion(question, 0, new boolean[1]));

        // a device lays the screen out (the pager adds its list page) before the server answers
        List<Runnable> held = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        ActivityAnswerQuestion a = Robolectric.buildActivity(ActivityAnswerQuestion.class).setup().get();
        View loading = a.findViewById(R.id.loading_view);
        View root = a.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        ShadowPausedAsyncTask.overrideExecutor(null);
        held.forEach(Runnable::run);
        for (int i = 0; i < 300 && loading.getVisibility() != View.GONE; i++) {
            org.robolectric.shadows.ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        assertEquals(View.GONE, a.findViewById(R.id.load_error_view).getVisibility());
        RecyclerView list = a.findViewById(R.id.recyclerView);
        assertEquals(1, list.getAdapter().getItemCount());
        org.robolectric.shadows.ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertNotNull(P8Test.find(list, "は和が怎么区分"));
    }
}

package com.bradedex.xz_cidao.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bradedex.xz_cidao.P8Test;
import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.module.ClassInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** Job 12.7: applying for a session whose course is bought answers the batch's questionnaire, sends the application and opens its result. */
@RunWith(RobolectricTestRunner.class)
public class ActivityApplyClassTest {

    static void settle(RecyclerView list) throws InterruptedException {
        for (int i = 0; i < 100 && list.getAdapter().getItemCount() == 0; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1080, list.getMeasuredHeight());
    }

    /** Answers the first question with the given choice, submits, and returns the screen the answer starts. */
    static Intent answerAndSubmit(ActivityApplyClass apply, int choiceId) throws InterruptedException {
        RecyclerView questions = apply.findViewById(R.id.questionRecyclerView);
        settle(questions);
        questions.getChildAt(0).findViewById(choiceId).performClick();
        apply.findViewById(R.id.submitApplyBtn).performClick();
        Intent result = null;
        for (int i = 0; i < 100 && result == null; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            result = shadowOf(apply).getNextStartedActivity();
            Thread.sleep(20);
        }
        return result;
    }

    @Test
    public void applyingSendsTheQuestionnaireAndOpensTheResult() throws Exception {
        ActivityClassService service = ActivityClassServiceTest.payForTheClass();   // the shipped session B1 needs good 9
        ActivityClassServiceTest.applyForFirstSession(service);
        Intent next = shadowOf(service).getNextStartedActivity();
        assertEquals(ActivityApplyClass.class.getName(), next.getComponent().getClassName());

        ActivityApplyClass apply = Robolectric.buildActivity(ActivityApplyClass.class, next).setup().get();
        Intent result = answerAndSubmit(apply, R.id.singleChoice2);

        assertEquals(ActivityApplyClassResult.class.getName(), result.getComponent().getClassName());
        ClassInfo classInfo = result.getParcelableExtra("com.bradedex.xz_cidao.VAL_CLASS_APPLY_RESULT");
        assertTrue(classInfo.applySuccess);   // the server took the application
        assertTrue(ClassInfo.isApplySuccess("B1"));   // kept, so the class service opens the result next time
        assertTrue(apply.isFinishing());
        ActivityApplyClassResult page = Robolectric.buildActivity(ActivityApplyClassResult.class, result).setup().get();
        assertFalse(page.isFinishing());
        RecyclerView messages = page.findViewById(R.id.messageRecyclerView);
        P8Test.waitFor(() -> messages.getChildCount() == 2);   // under the class info, the questionnaire's message is on screen
        View message = messages.getChildAt(1);
        assertTrue(((TextView) message.findViewById(R.id.mainTitle_TextView)).getText().toString().startsWith("欢迎入班"));
        assertEquals(View.GONE, message.findViewById(R.id.inputEditText).getVisibility());

        // past the session's join deadline, 领取班级任务 takes the class quest 40003 with its class info
        classInfo.lastValidTime = "20000101-000000";
        page = Robolectric.buildActivity(ActivityApplyClassResult.class, result.putExtra("com.bradedex.xz_cidao.VAL_CLASS_APPLY_RESULT", classInfo)).setup().get();
        assertEquals("领取班级任务", ((TextView) page.findViewById(R.id.qrCodeTextView)).getText().toString());
        page.findViewById(R.id.showQRCodeGroup).performClick();
        P8Test.waitFor(() -> !QuestStepKindsTest.progressShown());
        assertTrue(com.bradedex.xz_cidao.tool.UserPrefs.getClassInfo(40003).contains("五十音特训"));
    }
}

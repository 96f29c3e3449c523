/*
 * Builds an AnswerQuestionItem, with a chosen stat and a chosen number of comments, as a
 * parcelable extra and opens the question details activity with it. The tests check the recycler
 * item count and the comment bar's visibility. One test registers the test object on the default
 * EventBus to catch the deletion event. Another simulates the soft keyboard by enlarging the decor
 * view's layout and dispatching a global layout pass.
 */
package com.bradedex.xz_cidao.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import org.robolectric.RuntimeEnvironment;

import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.module.AnswerQuestionItem;
import com.bradedex.xz_cidao.module.QuestionContent;
import com.bradedex.xz_cidao.module.QuestionControlInfo;
import com.bradedex.xz_cidao.ui.event.UiStateHolders;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;

import de.greenrobot.event.EventBus;

@RunWith(RobolectricTestRunner.class)
public class ActivityQuestionDetailsTest {
    /**
     * Set by onEvent and stays null until a QuestionDeletedEvent is delivered to this object.
     */
    UiStateHolders.QuestionDeletedEvent removed;

    /**
     * greenrobot EventBus finds subscriber methods by the public onEvent name and parameter type
     * when the object registers.
     */
    public void onEvent(UiStateHolders.QuestionDeletedEvent event) {
        removed = event;
    }

    /**
     * Only the stat and the comment count vary between tests; question id 5 and card position 2
     * are fixed.
     */
    static ActivityQuestionDetails open(int stat, int comments) {
        AnswerQuestionItem item = new AnswerQuestionItem();
        item.setQuestionId(5);
        item.setStat(stat);
        item.setControlInfo(new QuestionControlInfo());
        QuestionContent content = new QuestionContent();
        content.setTitle("这句怎么读");
        content.setOptions(new ArrayList<>(Arrays.asList("a.jpg")));
        item.setContent(content);
        ArrayList<QuestionContent> list = new ArrayList<>();
        // Each comment gets a distinct title, 回复0, 回复1 and so on.
        for (int i = 0; i < comments; i++) {
            QuestionContent comment = new QuestionContent();
            comment.setTitle("回复" + i);
            list.add(comment);
        }
        item.setComments(list);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityQuestionDetails.class)
                .putExtra("com.bradedex.xz_cidao.VAL_ANSWER_QUESTION_DETAIL", item)
                .putExtra("com.bradedex.xz_cidao.VAL_ANSWER_QUESTION_CARD_POSITION", 2);
        return Robolectric.buildActivity(ActivityQuestionDetails.class, intent).setup().get();
    }

    @Test
    public void answeredQuestionShowsItsCommentsAndTheCommentBar() {
        ActivityQuestionDetails activity = open(1, 2);
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        // With two comments the list holds 3 items; the next test shows that with none it still
        // holds 2.
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.comment_view).getVisibility());
    }

    @Test
    public void openQuestionWithoutRepliesIsNotTakenForDeleted() {
        // Stat 1 with no comments is expected to keep the question, with 2 items and the comment
        // bar hidden, not to treat it as deleted.
        ActivityQuestionDetails activity = open(1, 0);
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals(View.GONE, activity.findViewById(R.id.comment_view).getVisibility());
    }

    @Test
    public void deletedQuestionIsDroppedFromTheList() {
        // Registering before open catches an event posted during setup; unregistering in finally
        // stops a failed assert from leaving this object subscribed on the shared default bus.
        EventBus.getDefault().register(this);
        try {
            open(0, 0);
            // Idling runs the work the activity posted, which is what delivers the event to
            // onEvent.
            ShadowLooper.idleMainLooper();
            // Stat 0 is expected to produce a deletion event that carries the item with question
            // id 5.
            assertEquals(5, removed.item.getQuestionId());
        } finally {
            EventBus.getDefault().unregister(this);
        }
    }
    /** Job 5.9: the add-picture bar shows while the soft keyboard covers part of the window and hides when it closes. */
    @Test
    public void addPictureBarFollowsTheSoftKeyboard() {
        ActivityQuestionDetails activity = open(1, 0);
        View decor = activity.getWindow().getDecorView();
        View bar = activity.findViewById(R.id.add_picture_view);
        // Width and height are the bounds from setup, used below as the no-keyboard state.
        int width = decor.getWidth();
        int height = decor.getHeight();
        assertEquals(View.GONE, bar.getVisibility());
        // the keyboard takes 600 px: the window's root reaches that far past its visible frame
        decor.layout(0, 0, width, height + 600);
        // Dispatching fires the global layout listeners, so the activity's check runs against the
        // new bounds.
        decor.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(View.VISIBLE, bar.getVisibility());
        // Restoring the original bounds removes the 600 px gap, so the next dispatch should hide
        // the bar again.
        decor.layout(0, 0, width, height);
        decor.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(View.GONE, bar.getVisibility());
    }
}

/*
 * Drives the ask-question screen under Robolectric with an existing question passed in its intent.
 * It checks that editing prefills the question's title and marks the question's type. It then
 * checks that text over the limit is flagged under the field and refused again when the question
 * is submitted.
 */
package com.bradedex.xz_cidao.ui;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.module.AnswerQuestionItem;
import com.bradedex.xz_cidao.module.QuestionContent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class ActivityAskQuestionTest {

    @Test
    public void editingKeepsTheQuestionTypeAndRefusesOverlongText() {
        AnswerQuestionItem question = new AnswerQuestionItem();
        question.setQuestionId(5);
        // Tag 2 is the type whose button, question_type_grammar, must come up with white text once
        // the screen is built.
        question.setTag(2);
        QuestionContent content = new QuestionContent();
        content.setTitle("这句怎么读");
        content.setOptions(new ArrayList<String>());
        question.setContent(content);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityAskQuestion.class)
                .putExtra("com.bradedex.xz_cidao.VAL_ANSWER_QUESTION_DETAIL", question);
        // setup() runs the whole create-start-resume sequence, so the question from the intent is
        // already bound when the views are read.
        ActivityAskQuestion activity = Robolectric.buildActivity(ActivityAskQuestion.class, intent).setup().get();

        EditText text = activity.findViewById(R.id.ask_content);
        assertEquals("这句怎么读", text.getText().toString());
        TextView grammar = activity.findViewById(R.id.question_type_grammar);
        assertEquals(activity.getResources().getColor(R.color.white), grammar.getCurrentTextColor());

        StringBuilder longText = new StringBuilder();
        // 201 characters is enough to go over the screen's word limit.
        for (int i = 0; i < 201; i++) {
            longText.append('字');
        }
        // The count label is read right after setText with no looper idling, so the screen updates
        // it synchronously as the text changes.
        text.setText(longText);
        assertEquals("输入字数过多", ((TextView) activity.findViewById(R.id.ask_limit_word_count)).getText().toString());
        // Submitting through the menu item must refuse the text, repeating the same message as a
        // toast instead of sending it.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_ask_question));
        assertEquals("输入字数过多", ShadowToast.getTextOfLatestToast());
    }
}

/*
 * Checks that an AnswerSheet for one page keeps every kind of answer through toJson and the
 * JSONObject constructor: choices in the order they were picked, blank texts, a voice answer with
 * its length, the page index and the submitted state. It also checks that a single choice replaces
 * the earlier picks instead of adding to them.
 */
package com.bradedex.xz_cidao.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AnswerSheetTest {

    @Test
    public void answerSheetSurvivesItsJson() throws Exception {
        AnswerSheet sheet = new AnswerSheet(3);
        sheet.updateChoice(0, 2, true, "multi_choice");
        // In multi_choice mode picks are appended in the order made, so 2 then 1 reads back as [2,
        // 1], not sorted.
        sheet.updateChoice(0, 1, true, "multi_choice");
        sheet.setArrayAnswer(1, 0, "x");
        sheet.setVoiceAnswer(2, "http://h/v.mp3", true);
        sheet.removeVoiceItem(2, 12);
        sheet.setState(AnswerSheet.SUBMITTED);

        // The JSON goes through a string before it is parsed again, which is how a saved sheet
        // comes back.
        AnswerSheet back = new AnswerSheet(new JSONObject(sheet.toJson().toString()));
        assertEquals(3, back.pageIndex);
        assertTrue(back.isSubmitted());
        assertEquals(Arrays.asList(2, 1), ((Question.ChoiceQuestion) back.getAnswer(0)).getChoices());
        assertEquals("x", ((Question.BlankQuestion) back.getAnswer(1)).getAnswers().get(0));
        // After removeVoiceItem(2, 12), the voice answer's length reads back as 12.
        assertEquals(12, ((Question.VoiceQuestion) back.getAnswer(2)).getVoiceLength());

        // a single choice replaces the earlier pick
        sheet.updateChoice(0, 0, true, "single_choice");
        assertEquals(Arrays.asList(0), ((Question.ChoiceQuestion) sheet.getAnswer(0)).getChoices());
    }
}

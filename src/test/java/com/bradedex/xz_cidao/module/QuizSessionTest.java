/*
 * Checks QuizSession on a two-page exam: parsing the page data with its group and grade
 * configuration, creating per-page answer sheets, tracking completion, grading, and carrying
 * answers and grades back through toJson as the page's user_answer. The shared instance from
 * getInstance is used in every test, and each test parses its page before using it. The last test
 * runs under a locale with a decimal comma to check that a saved grade still parses.
 */
package com.bradedex.xz_cidao.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class QuizSessionTest {

    /** Two pages, one group each, graded in two grade groups of 50 points. */
    static String page(String userAnswer) throws Exception {
        // In the unquoted JSON, page 0 is a multi_choice page with two questions, correct answers
        // [2, 0] and [1], and page 1 is an input page with one blank whose answer is go. The time
        // groups and the grade groups each map one page.
        String content = "{base_url:'p/',page_config:{"
                + "group:[{title:'A',answer_duration:10,rest_duration:5,page_id:[0]},{title:'B',answer_duration:20,rest_duration:5,page_id:[1]}],"
                + "grade:{pass_score:60,grade_group:[{title:'A',score:50,pass_score:20,page_id:[0]},{title:'B',score:50,pass_score:20,page_id:[1]}]}},"
                + "question_page:[{type:'multi_choice',questions:[{choices:['x','y','z'],correct_answer:[2,0]},{choices:['x','y'],correct_answer:[1]}]},"
                + "{type:'input',questions:[{correct_answer:['1=go']}]}]}";
        JSONObject data = new JSONObject().put("question_page_content", content);
        // The page content is itself a JSON string inside question_page_data, next to the saved
        // user_answer.
        return new JSONObject().put("question_page_data", data).put("user_answer", userAnswer).toString();
    }

    @Test
    public void pageParsesGroupsAndGradesAnswers() throws Exception {
        QuizSession session = QuizSession.getInstance();
        // A return of 0 means the data parsed. The first argument becomes the question index that
        // getQuestionIndex reports.
        assertEquals(0, session.parseQuestionData(7, page(""), null, null, "http://h/", true));
        assertEquals(7, session.getQuestionIndex());
        assertEquals(2, session.getQuestionCount());
        assertEquals(35, session.getDurationMinutes());   // 10 + 5 rest + 20; no rest after the last group
        assertFalse(session.isAllComplete());

        // Each answer sheet is created for a page index, and grading later reads them per page.
        AnswerSheet first = session.createUserAnswer(0);
        first.updateChoice(0, 0, true, "multi_choice");
        first.updateChoice(0, 2, true, "multi_choice");   // any order
        first.updateChoice(1, 0, true, "multi_choice");   // wrong
        AnswerSheet second = session.createUserAnswer(1);
        // Page 1's sheet exists but its only item is empty, so item 0 is listed as incomplete
        // until the blank is filled.
        assertEquals(Collections.singletonList(0), session.getIncompleteItemsOf(1));
        second.setArrayAnswer(0, 0, "go");
        assertTrue(session.isAllComplete());

        session.regrade();
        assertEquals(2, session.getGradedGroups().size());
        // Group A has 50 points over the two questions on page 0. Question 1 is right whatever the
        // order of picks, question 2 is wrong, so the group scores 50 / 2 = 25.
        assertEquals(25, session.getGradedGroups().get(0).getRoundedScore());  // 1 of 2 right
        assertEquals(50, session.getGradedGroups().get(1).getRoundedScore());
        // The total is 25 + 50 = 75. It reaches the pass score of 60, and each group reaches its
        // own pass score of 20.
        assertEquals(75, session.getRoundedGradePoint());
        assertTrue(session.isPassed());
        assertTrue(first.isGraded());

        // the answers travel as the page's user_answer and come back graded
        QuizSession.getInstance().parseQuestionData(7, page(session.toJson()), null, null, "http://h/", true);
        // Choices come back in the order picked: 0 then 2.
        assertEquals(Arrays.asList(0, 2), ((Question.ChoiceQuestion) session.getUserAnswer(0).getAnswer(0)).getChoices());
        assertTrue(session.isAnswerCorrect(1));
    }

    @Test
    public void aGroupUnderItsPassMarkFailsTheExam() throws Exception {
        QuizSession session = QuizSession.getInstance();
        session.parseQuestionData(7, page(""), null, null, "", true);
        AnswerSheet second = session.createUserAnswer(1);
        second.setArrayAnswer(0, 0, "go");
        session.regrade();
        // Only group B's 50 points count, which is also under the overall pass score of 60.
        assertEquals(50, session.getRoundedGradePoint());
        assertFalse(session.isPassed());   // page 0 has no answers: group A scores 0 < 20
    }

    @Test
    public void aFillInItemWithTwoRightBlanksScoresItsGroupsFullScore() throws Exception {
        // One grade group with 100 points covers a single input question that has two blanks.
        String content = "{page_config:{grade:{pass_score:60,grade_group:[{title:'A',score:100,pass_score:60,page_id:[0]}]}},"
                + "question_page:[{type:'input',questions:[{correct_answer:['1=go','2=come']}]}]}";
        JSONObject data = new JSONObject().put("question_page_content", content);
        QuizSession session = QuizSession.getInstance();
        session.parseQuestionData(0, new JSONObject().put("question_page_data", data).toString(), null, null, "", true);
        AnswerSheet sheet = session.createUserAnswer(0);
        // Both blanks are right, so the item and its group get the full 100; a score for only one
        // blank is not tested here.
        sheet.setArrayAnswer(0, 0, "go");
        sheet.setArrayAnswer(0, 1, "come");
        session.regrade();
        assertEquals(100, session.getRoundedGradePoint());
    }

    @Test
    public void aGradeSavedUnderACommaLocaleParsesAgain() throws Exception {
        Locale saved = Locale.getDefault();
        // In the German locale the decimal separator is a comma, so a grade formatted with the
        // default locale would differ from one written with a point.
        Locale.setDefault(Locale.GERMANY);
        try {
            QuizSession session = QuizSession.getInstance();
            session.parseQuestionData(7, page(""), null, null, "", true);
            session.createUserAnswer(1).setArrayAnswer(0, 0, "go");
            session.regrade();
            // The grade saved under that locale must still parse: the return is 0 and the rounded
            // grade is 50.
            assertEquals(0, session.parseQuestionData(7, page(session.toJson()), null, null, "", true));
            assertEquals(50, session.getRoundedGradePoint());
        } finally {
            // The default locale is global to the JVM, so it is put back even when an assertion
            // fails.
            Locale.setDefault(saved);
        }
    }
}

/*
 * Checks how a Quest2 page builds typed questions from its JSON, and the completion rules of the
 * answer types in Question. The page type selects the question class and the defaults. An item's
 * own question_type overrides the page type in its label. Input pages split each answer into a
 * label and an answer, and a match question keeps both through toJson and back.
 */
package com.bradedex.xz_cidao.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;

public class Quest2Test {

    @Test
    public void pageItemsBuildQuestionsByType() throws Exception {
        // The page is built with a base URL, which is put in front of its relative image_url.
        Quest2 choice = new Quest2("http://h/q/", new JSONObject("{type:'multi_choice',image_url:'a.png',questions:["
                + "{question:'Q1',choices:['x','y','z'],correct_answer:[2,0]},{question:'Q2',question_type:'single_choice'}]}"));
        assertEquals("http://h/q/a.png", choice.getImageUrl());
        assertEquals(2, choice.getQuestionCount());
        Question2.ChoiceQuestion q1 = (Question2.ChoiceQuestion) choice.getQuestion(0);
        assertEquals(Arrays.asList(2, 0), q1.getCorrectAnswers());
        // Q1 has no question_type, so its label falls back to the page type; Q2's own
        // single_choice wins.
        assertEquals("multi_choice", choice.getQuestionLabel(0));
        assertEquals("single_choice", choice.getQuestionLabel(1));

        // Of the five entries, only 'a=b' and '=h' split on '=' into exactly two parts with a
        // non-empty answer. 'c' has no '=', 'd=' has an empty answer and 'e=f=g' has two '='. So
        // the labels are [a, ""] and the answers are [b, h], and an empty label is allowed.
        Quest2 input = new Quest2("", new JSONObject("{type:'input',questions:[{correct_answer:['a=b','c','d=','e=f=g','=h']}]}"));
        Question2.MatchQuestion match = (Question2.MatchQuestion) input.getQuestion(0);
        assertEquals(Arrays.asList("a", ""), match.getLabels());
        assertEquals(Arrays.asList("b", "h"), match.getAnswers());

        // a record page keeps only its first question; photo pages default to 3 or 9 photos each
        Quest2 record = new Quest2("", new JSONObject("{type:'record',questions:[{},{}]}"));
        assertEquals(1, record.getQuestionCount());
        assertEquals(1, record.getRecordCount());
        assertTrue(record.getQuestion(0) instanceof Question2.ImageQuestion);
        // A photo_review page gets 3 photos per question, so 2 questions give 6; a take_photo page
        // gets 9 for its single question.
        assertEquals(6, new Quest2("", new JSONObject("{type:'photo_review',questions:[{},{}]}")).getTakePhotoCount());
        assertEquals(9, new Quest2("", new JSONObject("{type:'take_photo',questions:[{}]}")).getTakePhotoCount());
    }

    @Test
    public void answersAreCompleteOnlyWhenFilledAndSent() throws Exception {
        Question.BlankQuestion blanks = new Question.BlankQuestion(0);
        // The sheet counts as complete only once as many blanks are filled as setRequiredCount
        // asks for: one of two is not enough.
        blanks.setRequiredCount(2);
        blanks.setAnswer(0, "a");
        assertFalse(blanks.isComplete());
        blanks.setAnswer(1, "b");
        assertTrue(blanks.isComplete());

        Question.ImageQuestion photos = new Question.ImageQuestion(1);
        assertEquals(0, photos.addImage("/local.jpg", false));
        // Adding the same path again returns -1 and does not add a second entry; the first add
        // returned index 0.
        assertEquals(-1, photos.addImage("/local.jpg", false));
        assertFalse(photos.isComplete());
        // A local image does not complete the question. It is complete only after the slot is set
        // to a remote URL with the flag true.
        photos.setImage(0, "http://h/remote.jpg", true);
        assertTrue(photos.isComplete());
        assertEquals("http://h/remote.jpg", photos.getImage(0));
        // Reading a slot that was never filled returns an empty string, not null and not an
        // exception.
        assertEquals("", photos.getImage(3));

        Question.VoiceQuestion voice = new Question.VoiceQuestion(2);
        voice.setVoice("/v.mp3", false);
        assertFalse(voice.isComplete());
        // The same rule holds for voice: a local file with false is incomplete, and a remote URL
        // with true completes it.
        voice.setVoice("http://h/v.mp3", true);
        assertTrue(voice.isComplete());
    }

    @Test
    public void aMatchQuestionKeepsItsLabelsAndAnswersThroughToJson() throws Exception {
        Quest2 input = new Quest2("", new JSONObject("{type:'input',questions:[{correct_answer:['a=b','c=d']}]}"));
        // The page is rebuilt from its own toJson output, so labels and answers must be written
        // back in a form the constructor can split again.
        Question2.MatchQuestion match = (Question2.MatchQuestion) new Quest2("", input.toJson()).getQuestion(0);
        assertEquals(Arrays.asList("a", "c"), match.getLabels());
        assertEquals(Arrays.asList("b", "d"), match.getAnswers());
    }
}

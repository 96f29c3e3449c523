/*
 * Checks that AnswerQuestionItem.parse turns a question record into an item with a derived status,
 * content and comments, where the record's control, content and comment fields are JSON objects
 * stored as strings. The question helper builds one such record from the inputs that status
 * depends on, and status parses it. The tests cover how the status is derived, how parse and
 * parseList handle malformed content, an empty comment object, and that a parsed item keeps its
 * fields through buildQuestionMsgData and a Parcel round trip.
 */
package com.bradedex.xz_cidao.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Parcel;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AnswerQuestionItemTest {

    /**
     * Builds a full record in which only the status inputs vary: question_stat, teacher_id, the
     * control type and the teacher and user update times. The three nested objects go in as
     * toString() text, so parse has to decode each string again.
     */
    static JSONObject question(int stat, int teacherId, String type, String teacherTime, String userTime) throws Exception {
        JSONObject control = new JSONObject().put("control_type", type).put("control_message", "请补充照片")
                .put("teacher_update_time", teacherTime).put("user_update_time", userTime);
        JSONObject message = new JSONObject().put("text", "PhotoReview 这句怎么读").put("step", 3)
                .put("time", "2024-01-01 10:00:00").put("images", new JSONArray(Arrays.asList("a.jpg", "b.jpg")));
        JSONObject comment = new JSONObject().put("teacher_id", 7).put("user_id", 0)
                .put("msg_data", new JSONObject().put("text", "读作がくせい").put("time", "2024-01-02 09:00:00"));
        return new JSONObject().put("question_id", 5).put("user_id", 9).put("user_name", "u").put("user_gender", 1)
                .put("teacher_id", teacherId).put("question_stat", stat).put("question_tag", 10)
                .put("question_control", control.toString())
                .put("question_content", new JSONObject().put("message_data", message).toString())
                .put("question_comment_content", new JSONObject().put("comment_list", new JSONArray().put(comment)).toString());
    }

    /**
     * Parses a built record and returns only its derived status, so each assertion below is one
     * case of the status rule.
     */
    static int status(int stat, int teacherId, String type, String teacherTime, String userTime) throws Exception {
        return AnswerQuestionItem.parse(question(stat, teacherId, type, teacherTime, userTime)).getStatus();
    }

    @Test
    public void statusFollowsStatControlAndTeacherTimes() throws Exception {
        // With stat 2 and a reject control the status is 4. With stat 1 and a reject, the status
        // is 2 when the teacher time is later than the user time and 0 when it is earlier. The
        // times are compared as strings in one fixed format.
        assertEquals(4, status(2, 7, "reject", "2024-01-03", "2024-01-02"));
        assertEquals(2, status(1, 7, "reject", "2024-01-03", "2024-01-02"));
        assertEquals(0, status(1, 7, "reject", "2024-01-01", "2024-01-02"));
        // A teacher_id of 0 gives 0 even when the teacher time is later, so the teacher id is
        // checked before the times.
        assertEquals(0, status(1, 0, "", "2024-01-03", "2024-01-02"));
        // With no control type, a later teacher time gives 1 and an earlier one gives 3.
        assertEquals(1, status(1, 7, "", "2024-01-03", "2024-01-02"));
        assertEquals(3, status(1, 7, "", "2024-01-01", "2024-01-02"));
    }

    @Test
    public void parseReadsContentAndCommentsAndDropsMalformedItems() throws Exception {
        AnswerQuestionItem item = AnswerQuestionItem.parse(question(1, 7, "", "", ""));
        // The expected title is not the raw "text": parse rewrites its leading word, while the
        // rest of the sentence and the image list are kept.
        assertEquals("作文批改 这句怎么读", item.getQuestionContent().getTitle());
        assertEquals(Arrays.asList("a.jpg", "b.jpg"), item.getQuestionContent().getOptions());
        assertEquals(1, item.getComments().size());
        // The comment's category comes from its teacher_id of 7, and its title comes from the
        // nested msg_data text.
        assertEquals(7, item.getComments().get(0).getCategory());
        assertEquals("读作がくせい", item.getComments().get(0).getTitle());

        // Replacing question_content with text that is not JSON makes parse return null instead of
        // throwing. parseList then skips that entry, so two records in give one item out.
        JSONObject broken = question(1, 7, "", "", "").put("question_content", "{not json");
        assertNull(AnswerQuestionItem.parse(broken));
        assertEquals(1, AnswerQuestionItem.parseList(new JSONArray().put(broken).put(question(1, 7, "", "", ""))).size());
    }

    @Test
    public void commentContentWithoutCommentListGivesNoComments() throws Exception {
        // An object with no comment_list gives an empty list rather than null, so callers can call
        // size() directly.
        AnswerQuestionItem item = AnswerQuestionItem.parse(question(1, 7, "", "", "").put("question_comment_content", "{}"));
        assertEquals(0, item.getComments().size());
    }

    @Test
    public void questionSurvivesMsgDataAndParcel() throws Exception {
        AnswerQuestionItem item = AnswerQuestionItem.parse(question(1, 7, "", "2024-01-03", "2024-01-02"));
        // buildQuestionMsgData writes the rewritten title back as "text" and keeps the step and
        // the image order: the second image is still b.jpg.
        JSONObject sent = new JSONObject(item.buildQuestionMsgData(item));
        assertEquals("作文批改 这句怎么读", sent.getString("text"));
        assertEquals(3, sent.getInt("step"));
        assertEquals("b.jpg", sent.getJSONArray("images").getString(1));

        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        // Writing leaves the parcel's position at its end, so it must be rewound before
        // createFromParcel can read the fields back.
        parcel.setDataPosition(0);
        AnswerQuestionItem copy = AnswerQuestionItem.CREATOR.createFromParcel(parcel);
        assertEquals(5, copy.getQuestionId());
        assertEquals(10, copy.getQuestionTag());
        assertEquals(1, copy.getStatus());
        // The comment info's hint carries the teacher update time the record was built with, and
        // it survives the parcel.
        assertEquals("2024-01-03", copy.getCommentInfo().getHint());
        assertEquals(1, copy.getComments().size());
    }
}

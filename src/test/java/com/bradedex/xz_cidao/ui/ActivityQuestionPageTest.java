/*
 * Tests the older question page. A helper builds a QuestionPage holding one short-input question
 * and installs it with QuestionPage.setCurrent. The activity is then started with page id 7, and
 * its recycler view is laid out so the submit background and the input can be reached. Submitting
 * twice checks the empty refusal and then grading and storage. Two more tests exercise
 * Question.toJson and QuestionRecord parsing on their own.
 */
package com.bradedex.xz_cidao.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.tool.UserPrefs;
import com.bradedex.xz_cidao.ui.adapter.Question;
import com.bradedex.xz_cidao.ui.adapter.QuestionPage;
import com.bradedex.xz_cidao.ui.adapter.QuestionRecord;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;

/** Job 10.4: answer an older-format question page (one short-input question). */
@RunWith(RobolectricTestRunner.class)
public class ActivityQuestionPageTest {

    /**
     * The question JSON has title 学校, a write material, and a short_input worth 10 points whose
     * single input expects がっこう.
     */
    private static QuestionPage page() throws Exception {
        QuestionPage page = new QuestionPage();
        Question question = new Question(new JSONObject("{\"question\":{\"question_title\":\"学校\","
                + "\"question_material\":{\"material_type\":\"write\"}},"
                + "\"input\":{\"input_type\":\"short_input\",\"point\":10,"
                + "\"input_array\":[{\"display\":\"1\",\"correct_answer\":\"がっこう\"}]}}"));
        // The input is later found by the tag inputTextView-1-1.
        question.index = 1;
        page.questions.add(question);
        page.userAnswerStat = QuestionPage.STATE_ANSWERING;
        return page;
    }

    @Test
    public void anImageQuestionWithoutARatioIsStillSerialized() throws Exception {
        Question question = new Question(new JSONObject("{\"question\":{\"question_title\":\"学校\","
                + "\"question_material\":{\"material_type\":\"image\",\"material_image\":\"a.jpg\"}},"
                + "\"input\":{\"input_type\":\"short_input\",\"point\":10}}"));
        assertNotNull(question.toJson());
    }

    @Test
    public void emptySubmitIsRefusedThenTypedAnswerIsGradedAndStored() throws Exception {
        QuestionPage page = page();
        // The activity gets the page through this static holder; the intent carries only page id
        // 7.
        QuestionPage.setCurrent(page);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityQuestionPage.class);
        intent.putExtra("com.bradedex.xz_cidao.VAL_QUESTION_PAGE_ID", 7);
        ActivityQuestionPage activity = Robolectric.buildActivity(ActivityQuestionPage.class, intent).setup().get();
        RecyclerView list = activity.findViewById(R.id.questionPageRecyclerView);
        // Measuring and laying out gives the RecyclerView attached children, which findViewById
        // and findViewWithTag need to reach.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 4000);

        // Submit with the input left empty: refused, the page stays editable.
        list.findViewById(R.id.background).performClick();
        ShadowLooper.idleMainLooper();
        // The refusal shows as a toast, and the page stays editable, so the same page can be
        // submitted again.
        assertEquals("还有题目没有作答", ShadowToast.getTextOfLatestToast());
        assertTrue(page.isEditable());

        ((EditText) list.findViewWithTag("inputTextView-1-1")).setText("がっこう");
        list.findViewById(R.id.background).performClick();
        ShadowLooper.idleMainLooper();
        // One correct answer to a 10-point question gives rightCount 1 and gradePoint 10.
        assertEquals(QuestionPage.STATE_GRADED, page.userAnswerStat);
        assertEquals(1, page.rightCount);
        assertEquals(10, page.gradePoint);
        // The stored answer JSON for page id 7 must contain the typed text.
        assertTrue(UserPrefs.getUserAnswerJson(7).contains("がっこう"));
    }

    /** A stored photo answer whose first photo file is gone keeps the photos after it. */
    @Test
    public void aMissingPhotoIsSkippedAndTheNextKept() throws Exception {
        // Only the _1 file is written; the _0 path is built but never created, so it is the
        // missing photo.
        File kept = new File(RuntimeEnvironment.getApplication().getFilesDir(), "question_page_7_1.png");
        try (FileOutputStream out = new FileOutputStream(kept)) {
            // A real 80×80 PNG is written so the kept path can produce a thumbnail.
            Bitmap.createBitmap(80, 80, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        String gone = new File(kept.getParent(), "question_page_7_0.png").getPath();
        QuestionRecord record = new QuestionRecord(new JSONObject().put("question_idx", 1)
                .put("imagePaths", new JSONArray().put(gone).put(kept.getPath())));
        // The missing path is dropped and the existing one kept, with exactly one thumbnail to
        // match.
        assertEquals(Collections.singletonList(kept.getPath()), record.imagePaths);
        assertEquals(1, record.thumbnails.size());
    }
}

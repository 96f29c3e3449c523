/*
 * Models a whole exam page: its questions, the user's saved answers, the answer state and the
 * grading totals. parse reads the server JSON, where the question content and the answer list
 * arrive as JSON text inside string fields. It checks the minimum app version, numbers questions
 * from 1, loads the answer records and re-grades a graded page; toJson writes the same shape back.
 * The find methods link questions, inputs and answer records by their 1-based indexes, and grade
 * and isQuestionAnswered build on them. A single static current page can be shared between screens
 * through setCurrent and getCurrent.
 */
package com.bradedex.xz_cidao.ui.adapter;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.bradedex.xz_cidao.tool.UserPrefs;

public class QuestionPage {
    public static final String TYPE_SINGLE_CHOICE = "single_choice";   //单一选择考试
    public static final String TYPE_MULTI_CHOICE = "multi_choice";   //多组单一选择考试

    /**
     * States are compared as exact strings; isEditable treats every state other than grading and
     * graded as editable.
     */
    public static final String STATE_DRAFT = "1";  //草稿，用户可做答
    public static final String STATE_ANSWERING = "answering";
    public static final String STATE_GRADING = "grading";  //批卷中
    public static final String STATE_GRADED = "2";  //已批卷

    public String pageType;
    public ArrayList<Question> questions = new ArrayList<Question>();
    /**
     * Set by parse from user_answer_stat, and an empty string when that key is absent.
     */
    public String userAnswerStat;
    public ArrayList<QuestionRecord> userAnswers = new ArrayList<>();
    /**
     * Points earned, loaded from JSON by parse and recomputed by grade.
     */
    public int gradePoint = 0;

    public int totalPoint = 0;
    public int rightCount = 0;
    public int wrongCount = 0;

    public int minimumVersionCode = 0;   //app版本号低于此值则无法做此考卷

    /**
     * Process-wide holder; getCurrent returns null until setCurrent has been called.
     */
    private static QuestionPage current;

    public static void setCurrent(QuestionPage questionPage) {
        current = questionPage;
    }

    public static QuestionPage getCurrent() {
        return current;
    }

    public boolean isEditable() {
        return !userAnswerStat.equals(STATE_GRADING) && !userAnswerStat.equals(STATE_GRADED);
    }

    /**
     * Linear search that returns the first record whose questionIdx matches, or null when the
     * question has no answer yet.
     */
    public QuestionRecord findUserAnswer(int questionIndex) {
        for (int i = 0; i < userAnswers.size(); i++) {
            QuestionRecord questionRecord = userAnswers.get(i);
            if (questionRecord.questionIdx == questionIndex) {
                return questionRecord;
            }
        }
        return null;
    }

    /**
     * Null when the question has no record, or when its record has no answer for that input.
     */
    public QuestionRecord.AnswerRecord findUserInput(int questionIndex, int inputIndex) {
        QuestionRecord questionRecord = findUserAnswer(questionIndex);
        if (questionRecord != null) {
            return questionRecord.findAnswer(inputIndex);
        }
        return null;
    }

    public int getMinimumVersionCode() {
        return minimumVersionCode;
    }

    /**
     * Both indexes are 1-based, as assigned during parsing; returns null when no question or input
     * matches.
     */
    public Question.QuestionInput findInput(int questionIndex, int inputIndex) {
        for (int i = 0; i < questions.size(); i++) {
            Question question = questions.get(i);
            if (question.index == questionIndex) {
                for (int j = 0; j < question.inputs.size(); j++) {
                    Question.QuestionInput questionInput = question.inputs.get(j);
                    if (questionInput.index == inputIndex) {
                        return questionInput;
                    }
                }
            }
        }
        return null;
    }

    public Question findQuestion(int questionIndex) {
        for (int i = 0; i < questions.size(); i++) {
            Question question = questions.get(i);
            if (question.index == questionIndex) {
                return question;
            }
        }
        return null;
    }

    public void grade() {
        // All totals are reset first, so calling grade again gives the same result.
        gradePoint = 0;
        totalPoint = 0;
        wrongCount = 0;
        rightCount = 0;


        for (int i = 0; i < questions.size(); i++) {
            Question question = questions.get(i);
            // Every question counts toward totalPoint, but only short_input and long_input
            // questions can add to gradePoint, rightCount or wrongCount.
            totalPoint += question.point;
            QuestionRecord record = findUserAnswer(question.index);
            // A question without any record adds nothing to wrongCount.
            if (record != null) {
                //文本输入类自动批卷
                if (question.inputType.equals("short_input")
                        || question.inputType.equals("long_input")) {

                    for (int j = 0; j < question.inputs.size(); j++) {
                        Question.QuestionInput input = question.inputs.get(j);
                        QuestionRecord.AnswerRecord answerRecord = record.findAnswer(input.index);
                        if (answerRecord == null) {
                            // An input with no answer record counts as wrong but has no gradeStat
                            // to set.
                            wrongCount++;
                            continue;
                        }

                        // Exact, case-sensitive string match; an empty answer never counts as
                        // right, even if the correct answer is empty too.
                        if (!TextUtils.isEmpty(answerRecord.userAnswer)
                                && answerRecord.userAnswer.equals(input.correctAnswer)) {
                            // Integer share per input: a 10-point question with 3 inputs gives 3
                            // per right answer, so three right answers earn 9.
                            gradePoint += question.point / question.inputs.size();
                            answerRecord.gradeStat = "right";
                            rightCount++;
                        } else {
                            answerRecord.gradeStat = "wrong";
                            wrongCount++;
                        }
                    }
                }
            }
        }
    }

    public boolean isAllAnswered() {
        // A page with no questions counts as fully answered.
        for (int i = 0; i < questions.size(); i++) {
            Question question = questions.get(i);
            if (!isQuestionAnswered(question.index)) {
                return false;
            }
        }
        return true;
    }

    public JSONObject toJson() {
        try {
            JSONObject jObject = new JSONObject();

            JSONObject questionPageDataJ = new JSONObject();
            jObject.put("question_page_data", questionPageDataJ);
            questionPageDataJ.put("question_page_type", pageType);

            JSONObject questionPageContentJ = new JSONObject();

            JSONArray questionPageJA = new JSONArray();
            questionPageContentJ.put("question_page", questionPageJA);

            for (int i = 0; i < questions.size(); i++) {
                Question question = questions.get(i);
                questionPageJA.put(question.toJson());
            }

            // The content is stored as JSON text inside a string field, matching how parse parses
            // it a second time.
            questionPageDataJ.put("question_page_content", questionPageContentJ.toString());


            jObject.put("user_answer_stat", userAnswerStat);
            // Written as a decimal string because parse reads it back with optString and
            // Integer.valueOf.
            jObject.put("user_answer_grade_point", String.format("%d", gradePoint));

            // With no answers the user_answer key is left out, and parse reads a missing key as no
            // answers.
            if (userAnswers.size() > 0) {
                JSONObject userAnswerObj = new JSONObject();
                JSONArray userAnswerArray = new JSONArray();
                userAnswerObj.put("user_answer_array", userAnswerArray);

                for (int i = 0; i < userAnswers.size(); i++) {
                    QuestionRecord record = userAnswers.get(i);
                    userAnswerArray.put(record.toJson());
                }

                jObject.put("user_answer", userAnswerObj.toString());
            }


            return jObject;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }


    /**
     * Returns 0 on success, -1 when the page needs a newer app version, and 1 when the JSON is
     * malformed. Questions and answers are appended to the existing lists.
     */
    public int parse(String jsonText) {
        try {

            JSONObject jObject = new JSONObject(jsonText);
            JSONObject dataJ = jObject.getJSONObject("question_page_data");
            pageType = dataJ.optString("question_page_type");

            String stringJSon = dataJ.optString("question_page_content");

            JSONObject contentJ = new JSONObject(stringJSon);


            //检查app版本
            minimumVersionCode = contentJ.optInt("minimum_version_code");
            // Returning here leaves the questions and answers unloaded; a missing
            // minimum_version_code reads as 0.
            if (minimumVersionCode > UserPrefs.getVersionCode()) {
                return -1;  //版本过低，无法应付考卷
            }

            JSONArray jsonArray = contentJ.getJSONArray("question_page");
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject questionJ = jsonArray.getJSONObject(i);
                Question question = new Question(questionJ);
                // Questions are numbered from 1 in array order, so the sort below keeps that
                // order.
                question.index = i + 1;
                questions.add(question);
            }

            userAnswerStat = jObject.optString("user_answer_stat");
            String gradePointText = jObject.optString("user_answer_grade_point");
            if(!TextUtils.isEmpty(gradePointText)){
                gradePoint = Integer.valueOf(gradePointText);
            }

            String userAnswerText = jObject.optString("user_answer");
            if(!TextUtils.isEmpty(userAnswerText)){
                JSONObject userAnswerJ = new JSONObject(userAnswerText);
                JSONArray userAnswerArray = userAnswerJ.getJSONArray("user_answer_array");

                for (int i = 0; i < userAnswerArray.length(); i++) {
                    JSONObject recordJ = userAnswerArray.getJSONObject(i);
                    QuestionRecord record = new QuestionRecord(recordJ);
                    userAnswers.add(record);
                }
            }

            // The score and the right/wrong marks of a graded page are rebuilt from its answers
            // instead of being kept as loaded.
            if(userAnswerStat.equals(STATE_GRADED)){
                grade();  //重算分数及对错
            }
            Collections.sort(questions, new Comparator<Question>() {
                @Override
                public int compare(Question lhs, Question rhs) {
                    return lhs.index - rhs.index;
                }
            });

            // Orders the records by question index, so they follow question order whatever their
            // order in the JSON.
            Collections.sort(userAnswers, new Comparator<QuestionRecord>() {

                @Override
                public int compare(QuestionRecord lhs, QuestionRecord rhs) {
                    return lhs.questionIdx - rhs.questionIdx;
                }
            });


            return 0;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return 1;
    }

    public boolean isQuestionAnswered(int questionIndex) {
        Question question = findQuestion(questionIndex);
        QuestionRecord record = findUserAnswer(questionIndex);
        if (record == null) {
            return false;
        }
        // A text question needs a non-empty answer for every input; one with no inputs counts as
        // answered.
        if (question.inputType.equals("short_input")
                || question.inputType.equals("long_input")) {
            for (int i = 0; i < question.inputs.size(); i++) {
                Question.QuestionInput input = question.inputs.get(i);
                QuestionRecord.AnswerRecord answerRecord = record.findAnswer(input.index);
                if (answerRecord == null) {
                    return false;
                } else {
                    if (TextUtils.isEmpty(answerRecord.userAnswer)) {
                        return false;
                    }
                }
            }
            return true;
        } else if (question.inputType.equals("photo_input")) {
            if(record.imagePaths != null && record.imagePaths.size() > 0){
                return true;
            }
            return false;
        }
        // Any other input type counts as answered as soon as a record exists.
        return true;
    }


}

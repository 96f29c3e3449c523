/*
 * Holds a learner's answer to one question in one of four forms: chosen options, fill-in blanks, a
 * voice recording or a set of images. Each form converts to and from JSON for storage. Every form
 * keeps the question index from the base class and reports through isComplete whether it holds a
 * full answer. toJson writes only what has been filled in and returns an empty object when nothing
 * has. Each JSON constructor reads back the keys its own toJson writes; keys missing from the JSON
 * leave the defaults. Grades are stored as the strings "right" or "wrong".
 */
package com.bradedex.xz_cidao.module;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class Question {
    private int questionIdx;

    public Question(int questionIdx) {
        this.questionIdx = questionIdx;
    }

    /**
     * A null JSON leaves questionIdx at 0, and so does a missing "question_idx" key, since optInt
     * defaults to 0.
     */
    public Question(JSONObject questionJson) {
        if (questionJson == null)
            return;
        questionIdx = questionJson.optInt("question_idx");
    }

    abstract public boolean isComplete();

    abstract public JSONObject toJson();

    public int getQuestionIdx() {
        return questionIdx;
    }

    public static class ChoiceQuestion extends Question {


        /**
         * Option indexes in the order they were added; addChoice keeps them unique, but setChoice
         * and the JSON constructor do not check for duplicates.
         */
        private List<Integer> choices;
        private String gradeStat;
        private String gradeText;

        public ChoiceQuestion(int questionIdx) {
            super(questionIdx);
            choices = new ArrayList<Integer>();
        }

        /**
         * Any single stored choice counts as complete, whether or not it has been graded.
         */
        @Override
        public boolean isComplete() {
            return choices != null && choices.size() > 0;
        }

        /**
         * With no choices the result is {} even if grade fields are set, so a grade is saved only
         * together with choices. Grade keys are written only when they are non-empty.
         */
        @Override
        public JSONObject toJson() {
            JSONObject jsonObject = new JSONObject();
            try {
                if (choices != null && choices.size() > 0) {
                    jsonObject.put("question_idx", getQuestionIdx());
                    JSONArray choiceArray = new JSONArray();
                    for (int choiceIdx : choices)
                        choiceArray.put(choiceIdx);
                    jsonObject.put("user_choices", choiceArray);

                    if (!TextUtils.isEmpty(gradeStat))
                        jsonObject.put("grade_stat", gradeStat);
                    if (!TextUtils.isEmpty(gradeText))
                        jsonObject.put("grade_text", gradeText);
                }

            } catch (JSONException ex) {
                ex.printStackTrace();
            }
            return jsonObject;
        }

        /**
         * "user_choices" entries that are not numbers become -1. The grade fields are read only
         * when "user_choices" is present, and optString gives "" for a missing key, which toJson
         * then leaves out.
         */
        public ChoiceQuestion(JSONObject questionJson) {
            super(questionJson);
            choices = new ArrayList<Integer>();
            try {
                if (questionJson.has("user_choices")) {
                    choices.clear();
                    JSONArray choiceArray = questionJson.getJSONArray("user_choices");
                    for (int i = 0; i < choiceArray.length(); i++)
                        choices.add(choiceArray.optInt(i, -1));

                    gradeStat = questionJson.optString("grade_stat");
                    gradeText = questionJson.optString("grade_text");
                }
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }

        /**
         * addChoice appends for a multiple-select answer, while setChoice replaces everything with
         * one option for a single-select answer.
         */
        public void addChoice(Integer choiceIdx) {
            if (!choices.contains(choiceIdx))
                choices.add(choiceIdx);
        }

        public void setChoice(Integer choiceIdx) {
            choices.clear();
            choices.add(choiceIdx);
        }

        /**
         * A read-only view that still reflects later changes; callers must go through addChoice,
         * setChoice, removeChoice or clearChoices to change it.
         */
        public List<Integer> getChoices() {
            return Collections.unmodifiableList(choices);
        }

        public void clearChoices() {
            choices.clear();
        }

        /**
         * Because the parameter is Integer, choices.remove resolves to List.remove(Object) and
         * removes the matching value, not the element at that position; for example, with choices
         * [2, 0], removeChoice(0) leaves [2].
         */
        public void removeChoice(Integer choiceIdx) {
            if (choices.contains(choiceIdx))
                choices.remove(choiceIdx);
        }

        /**
         * Sets only gradeStat; nothing in this class sets gradeText except the JSON constructor.
         */
        public void setGrade(boolean isRight) {
            if (isRight)
                gradeStat = "right";
            else
                gradeStat = "wrong";
        }
    }

    public static class BlankQuestion extends Question {
        /**
         * Defaults to 0 and is neither written by toJson nor read back. A question rebuilt from
         * JSON therefore only checks that its stored blanks are filled, until setRequiredCount is
         * called again.
         */
        private int requiredCount;//填空总个数

        /**
         * One filled-in blank, identified by its block index, with optional grade fields.
         */
        public static class BlankAnswer {
            private int blockIdx;
            private String userAnswer;
            private String gradeStat;
            private String gradeText;

            public BlankAnswer(JSONObject blankAnswerJson) {
                blockIdx = blankAnswerJson.optInt("question_block_idx");
                userAnswer = blankAnswerJson.optString("user_answer");
                gradeStat = blankAnswerJson.optString("grade_stat");
                gradeText = blankAnswerJson.optString("grade_text");
            }

            public BlankAnswer(int blockIdx) {
                this.blockIdx = blockIdx;
            }


            /**
             * The block index is added only when some other field is non-empty. An untouched
             * answer therefore serializes as {}, and BlankQuestion.toJson drops it.
             */
            public JSONObject toJson() {
                JSONObject answerJson = new JSONObject();
                try {
                    if (!TextUtils.isEmpty(userAnswer))
                        answerJson.put("user_answer", userAnswer);
                    if (!TextUtils.isEmpty(gradeStat))
                        answerJson.put("grade_stat", gradeStat);
                    if (!TextUtils.isEmpty(gradeText))
                        answerJson.put("grade_text", gradeText);
                    if (answerJson.length() > 0)
                        answerJson.put("question_block_idx", blockIdx);
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
                return answerJson;
            }
        }

        /**
         * When filled through findOrCreateAnswer there is at most one entry per block index; the
         * JSON constructor keeps the entries exactly as they are stored.
         */
        private ArrayList<BlankAnswer> answers;

        public BlankQuestion(int questionIdx) {
            super(questionIdx);
            answers = new ArrayList<BlankAnswer>();
        }

        /**
         * The null check comes after super because the base constructor itself accepts null.
         */
        public BlankQuestion(JSONObject questionJson) {
            super(questionJson);
            answers = new ArrayList<BlankAnswer>();
            if (questionJson == null)
                return;
            try {
                if (questionJson.has("answer_array")) {
                    answers.clear();
                    JSONArray answerArray = questionJson.getJSONArray("answer_array");
                    for (int i = 0; i < answerArray.length(); i++) {
                        JSONObject answerJson = answerArray.getJSONObject(i);
                        BlankAnswer blankAnswer = new BlankAnswer(answerJson);
                        answers.add(blankAnswer);
                    }
                }
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }


        /**
         * The count compares the number of entries, not which blocks they cover. With
         * requiredCount 3, entries for blocks 0 and 1 fail the size check, while entries for
         * blocks 0, 1 and 5 pass it if all three are filled.
         */
        @Override
        public boolean isComplete() {
            if (answers == null || answers.isEmpty())
                return false;
            if (answers.size() < requiredCount)
                return false;
            for (BlankAnswer answer : answers)
                if (answer == null || TextUtils.isEmpty(answer.userAnswer))
                    return false;
            return true;
        }

        /**
         * Nothing is written without answers. If every answer serializes to {}, "answer_array" is
         * left out and only "question_idx" remains.
         */
        @Override
        public JSONObject toJson() {
            JSONObject questionJson = new JSONObject();
            try {
                if (answers != null && answers.size() > 0) {
                    questionJson.put("question_idx", getQuestionIdx());
                    JSONArray answerArray = new JSONArray();
                    for (int i = 0; i < answers.size(); i++) {
                        if (answers.get(i).toJson().length() > 0)
                            answerArray.put(answers.get(i).toJson());
                    }
                    if (answerArray.length() > 0)
                        questionJson.put("answer_array", answerArray);
                }

            } catch (JSONException ex) {
                ex.printStackTrace();
            }
            return questionJson;
        }

        /**
         * Searches the list linearly and appends a new answer when none matches, so entries follow
         * the order in which blocks are first touched, not block order.
         */
        private BlankAnswer findOrCreateAnswer(int blockIdx) {
            BlankAnswer answer = null;
            for (BlankAnswer a : answers) {
                if (a.blockIdx == blockIdx) {
                    answer = a;
                    break;
                }
            }
            if (answer == null) {
                answer = new BlankAnswer(blockIdx);
                answers.add(answer);
            }
            return answer;
        }

        public void setAnswer(int blockIdx, String answer) {
            BlankAnswer blankAnswer = findOrCreateAnswer(blockIdx);
            blankAnswer.userAnswer = answer;
        }

        /**
         * Builds a new map each call, so changing it does not affect the question; a block that
         * has an entry but no text maps to null.
         */
        public Map<Integer, String> getAnswers() {
            Map<Integer, String> result = new HashMap<Integer, String>();
            for (BlankAnswer answer : answers) {
                result.put(answer.blockIdx, answer.userAnswer);
            }
            return result;
        }

        /**
         * Goes through findOrCreateAnswer, so asking about a block with no entry adds an empty
         * one. That entry does not appear in toJson output, but it makes isComplete return false
         * until it is filled. A block graded "right" but with empty text counts as not right.
         */
        public boolean isRight(int blockIdx) {
            BlankAnswer answer = findOrCreateAnswer(blockIdx);
            return !TextUtils.isEmpty(answer.userAnswer)
                    && "right".equals(answer.gradeStat);
        }

        /**
         * Also creates the entry when it is missing. A grade set on a blank with no text is still
         * written by BlankAnswer.toJson, because gradeStat alone makes the object non-empty.
         */
        public void setRight(int blockIdx, boolean isRight) {
            BlankAnswer answer = findOrCreateAnswer(blockIdx);
            if (isRight)
                answer.gradeStat = "right";
            else
                answer.gradeStat = "wrong";
        }

        public void setRequiredCount(int count) {
            requiredCount = count;
        }
    }

    public static class VoiceQuestion extends Question {

        private String voicePath;
        private int voiceLength;
        private boolean sendStat;


        public VoiceQuestion(int questionIdx) {
            super(questionIdx);
        }

        /**
         * Missing keys give an empty path, a length of 0 and a send flag of false.
         */
        public VoiceQuestion(JSONObject questionJson) {
            super(questionJson);
            if (questionJson == null)
                return;

            voicePath = questionJson.optString("voice_path");
            voiceLength = questionJson.optInt("voice_length", 0);
            sendStat = questionJson.optBoolean("send_stat");
        }

        /**
         * A recording that exists but whose send flag is false counts as incomplete.
         */
        @Override
        public boolean isComplete() {
            return !TextUtils.isEmpty(voicePath)
                    && sendStat;
        }

        /**
         * Nothing is written until a path is set, so a length set on its own is not saved.
         */
        @Override
        public JSONObject toJson() {
            JSONObject jsonObject = new JSONObject();
            try {
                if (!TextUtils.isEmpty(voicePath)) {
                    jsonObject.put("question_idx", getQuestionIdx());
                    jsonObject.put("voice_path", voicePath);
                    jsonObject.put("voice_length", voiceLength);
                    jsonObject.put("send_stat", sendStat);
                }

            } catch (JSONException ex) {
                ex.printStackTrace();
            }
            return jsonObject;
        }

        public int getVoiceLength() {
            return voiceLength;
        }

        public String getVoicePath() {
            return voicePath;
        }

        public void setVoiceLength(int length) {
            this.voiceLength = length;
        }

        /**
         * The path and the send flag are set together; the length is set separately through
         * setVoiceLength.
         */
        public void setVoice(String voicePath, boolean sendStat) {
            this.voicePath = voicePath;
            this.sendStat = sendStat;
        }
    }

    public static class ImageQuestion extends Question {

        /**
         * Parallel lists: index i of sendStats is the send flag of image i. addImage, addImages,
         * setImage, removeImage and clearImages keep the two lists the same length, but the JSON
         * constructor reads the two arrays separately, so they differ if the stored arrays do.
         */
        private ArrayList<String> imagePaths;
        private List<Boolean> sendStats;

        public ImageQuestion(int questionIdx) {
            super(questionIdx);
            imagePaths = new ArrayList<String>();
            sendStats = new ArrayList<Boolean>();
        }

        /**
         * Here "send_stat" is an array of booleans, unlike the single boolean in VoiceQuestion;
         * getBoolean throws for a non-boolean entry, which is logged and ends reading partway.
         */
        public ImageQuestion(JSONObject questionJson) {
            super(questionJson);
            imagePaths = new ArrayList<String>();
            sendStats = new ArrayList<Boolean>();
            if (questionJson == null)
                return;
            try {
                if (questionJson.has("image_paths")) {
                    imagePaths.clear();
                    JSONArray pathArray = questionJson.getJSONArray("image_paths");
                    for (int i = 0; i < pathArray.length(); i++) {
                        imagePaths.add(pathArray.getString(i));
                    }
                }
                if (questionJson.has("send_stat")) {
                    sendStats.clear();
                    JSONArray statArray = questionJson.getJSONArray("send_stat");
                    for (int i = 0; i < statArray.length(); i++)
                        sendStats.add(statArray.getBoolean(i));
                }
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }

        /**
         * An empty list returns true; [true, false] returns false at index 1.
         */
        private boolean allSendStatsTrue() {
            for (int i = 0; i < sendStats.size(); i++) {
                if (sendStats.get(i) != true)
                    return false;
            }
            return true;
        }


        /**
         * Needs at least one image and every send flag true; for example, two images with flags
         * [true, false] are incomplete.
         */
        @Override
        public boolean isComplete() {
            return imagePaths != null
                    && imagePaths.size() > 0
                    && allSendStatsTrue();
        }

        /**
         * Whenever at least one path exists, both arrays are written in full, the flags under
         * "send_stat".
         */
        @Override
        public JSONObject toJson() {
            JSONObject questionJson = new JSONObject();
            try {
                if (imagePaths != null && imagePaths.size() > 0) {
                    questionJson.put("question_idx", getQuestionIdx());
                    JSONArray pathArray = new JSONArray();
                    for (int i = 0; i < imagePaths.size(); i++) {
                        pathArray.put(imagePaths.get(i));
                    }
                    questionJson.put("image_paths", pathArray);
                    JSONArray statArray = new JSONArray();
                    for (int i = 0; i < sendStats.size(); i++) {
                        statArray.put(sendStats.get(i));
                    }
                    questionJson.put("send_stat", statArray);
                }
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
            return questionJson;
        }

        /**
         * Returns the index of the new image, or -1 when the path is already present, in which
         * case its send flag is left unchanged. With paths [a], addImage(b, false) returns 1.
         */
        public int addImage(String imagePath, boolean stat) {
            if (!imagePaths.contains(imagePath)) {
                imagePaths.add(imagePath);
                sendStats.add(stat);
                return imagePaths.size() - 1;
            }
            return -1;
        }

        /**
         * Appends every path without the duplicate check that addImage makes, each with a false
         * send flag; a null or empty list changes nothing.
         */
        public void addImages(List<String> imagePathList) {
            if (imagePathList != null && imagePathList.size() > 0) {
                imagePaths.addAll(imagePathList);
                sendStats.addAll(Collections.nCopies(imagePathList.size(), false));
            }
        }

        /**
         * An out-of-range index is ignored without any signal to the caller.
         */
        public void setImage(int imageIdx, String imagePath, boolean sendState) {
            if (imageIdx < 0 || imageIdx >= imagePaths.size() || imageIdx >= sendStats.size())
                return;
            imagePaths.set(imageIdx, imagePath);
            sendStats.set(imageIdx, sendState);
        }

        public void clearImages() {
            imagePaths.clear();
            sendStats.clear();
        }

        public int getImageCount() {
            return imagePaths != null ? imagePaths.size() : 0;
        }

        public List<String> getImagePaths() {
            return Collections.unmodifiableList(imagePaths);
        }

        /**
         * An index out of range gives "" here, and false from getSendStat.
         */
        public String getImage(int imageIdx) {
            return imageIdx < 0 || imageIdx >= imagePaths.size() ? "" : imagePaths.get(imageIdx);
        }

        public List<Boolean> getSendStats() {
            return Collections.unmodifiableList(sendStats);
        }

        public boolean getSendStat(int imageIdx) {
            return imageIdx < 0 || imageIdx >= sendStats.size() ? false : sendStats.get(imageIdx);
        }

        /**
         * Removes the entry from both lists, so every later index shifts down by one. Returns the
         * removed path, or "" for an out-of-range index.
         */
        public String removeImage(int imageIdx) {
            String imagePath = "";
            if (imageIdx < 0 || imageIdx >= imagePaths.size())
                return imagePath;
            imagePath = imagePaths.get(imageIdx);
            imagePaths.remove(imageIdx);
            if (imageIdx < sendStats.size())
                sendStats.remove(imageIdx);
            return imagePath;
        }
    }

}

/*
 * Holds one question's display data parsed from JSON: text, type, prompt, optional image and voice
 * URLs, and explanation text or image. Relative media paths get uriPrefix put in front at parse
 * time. Score and quiz id are set only through setters and are not written by toJson.
 * ChoiceQuestion adds option texts and correct indexes. MatchQuestion splits "label=answer" pairs
 * into two parallel lists. ImageQuestion adds nothing. Each toJson builds on the base output and
 * falls back to a new object when the base returns null.
 */
package com.bradedex.xz_cidao.module;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 每一个问题的基类
 */
public abstract class Question2 {
    public Question2(int index, String uriPrefix, JSONObject jObj){
        mIndex = index;
        if(jObj == null) return;
        mQuestion = jObj.optString("question");
        mQuestionType = jObj.optString("question_type");
        mPrompt = jObj.optString("prompt");
        mImageUrl = jObj.optString("image_url");
        if(!TextUtils.isEmpty(mImageUrl)) mImageUrl = uriPrefix + mImageUrl;
        mImageRatio = jObj.optDouble("image_ratio", -1);
        mVoiceUrl = jObj.optString("voice_url");
        if(!TextUtils.isEmpty(mVoiceUrl)) mVoiceUrl = uriPrefix + mVoiceUrl;
        mDecipherImage = jObj.optString("decipher_image");
        if(!TextUtils.isEmpty(mDecipherImage)) mDecipherImage= uriPrefix + mDecipherImage;
        mDecipherText = jObj.optString("decipher_text");
    }
    /**
     * 问题索引
     */
    private int mIndex;
    /**
     * 题目的类型
     */
    private String mQuestionType;
    /**
     * 具体的题干
     */
    private String mQuestion;
    /**
     * 问题的提示语
     */
    private String mPrompt;
    /**
     * 相关的图片，可空
     */
    private String mImageUrl;
    /**
     * 图片的宽高比
     * 未提供时值为-1
     */
    private double mImageRatio;
    /**
     * 相关的语音，可空
     */
    private String mVoiceUrl;
    /**
     * 解析用的图片
     * 相对路径会拼上前缀
     */
    private String mDecipherImage;
    /**
     * 解析用的文字
     */
    private String mDecipherText;

    public String getDecipherImage() {
        return mDecipherImage;
    }

    public String getDecipherText() {
        return mDecipherText;
    }

    public int getIndex() {
        return mIndex;
    }

    public double getImageRatio() {
        return mImageRatio;
    }

    public String getImageUrl() {
        return mImageUrl;
    }

    public String getPrompt() {
        return mPrompt;
    }

    public String getQuestion() {
        return mQuestion;
    }

    public String getQuestionType() {
        return mQuestionType;
    }

    /**
     * 问题是否有解析内容或分数
     */
    public boolean hasDecipherContent(){
        // A question with no explanation text or image still counts as having content once its
        // score is above 0, for example after setScore(5).
        return !TextUtils.isEmpty(getDecipherText()) || !TextUtils.isEmpty(getDecipherImage()) || getScore() > 0;
    }

    public String getVoiceUrl() {
        return mVoiceUrl;
    }

    /**
     * Only fills an empty type, so the type parsed from JSON, or the first one set, is kept.
     */
    public void setQuestionType(String questionType) {
        if (TextUtils.isEmpty(mQuestionType)) {
            this.mQuestionType = questionType;
        }
    }

    /**
     * Writes the stored URLs, which already have uriPrefix in front, and writes image_ratio only
     * when an image URL exists. Returns null if JSONObject.put throws.
     */
    public JSONObject toJson(){
        try {
            JSONObject jObj = new JSONObject();
            jObj.put("question", mQuestion);
            if (!TextUtils.isEmpty(mQuestionType)) {
                jObj.put("question_type", mQuestionType);
            }
            if (!TextUtils.isEmpty(mPrompt)) {
                jObj.put("prompt", mPrompt);
            }
            if (!TextUtils.isEmpty(mImageUrl)) {
                jObj.put("image_url", mImageUrl);
                jObj.put("image_ratio", mImageRatio);
            }
            if (!TextUtils.isEmpty(mVoiceUrl)) {
                jObj.put("voice_url", mVoiceUrl);
            }
            if (!TextUtils.isEmpty(mDecipherImage)) {
                jObj.put("decipher_image", mDecipherImage);
            }
            if (!TextUtils.isEmpty(mDecipherText)) {
                jObj.put("decipher_text", mDecipherText);
            }
            return jObj;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 这道题的分数
     */
    private int mScore;

    /**
     * mScore and mQuizId start at 0 and change only through their setters.
     */
    public int getScore() {
        return mScore;
    }
    public void setScore(int score){
        mScore = score;
    }

    /**
     * 服务器为这道题分配的编号（quiz_id_list）
     */
    private int mQuizId;

    public void setQuizId(int quizId){
        mQuizId = quizId;
    }
    public int getQuizId() {
        return mQuizId;
    }

    // 选择问题
    public static class ChoiceQuestion extends Question2{
        /**
         * correct_answer is read only inside the choices branch, so correct answers without
         * choices are ignored. A non-array value throws a JSONException, which is caught and
         * leaves the lists partly filled.
         */
        public ChoiceQuestion(int index, String uriPrefix, JSONObject jObj){
            super(index, uriPrefix, jObj);
            if(jObj == null) return;
            try {
                if(jObj.has("choices")){
                    mChoices.clear();
                    JSONArray jArray = jObj.getJSONArray("choices");
                    for (int i=0; i< jArray.length(); i++){
                        mChoices.add(jArray.optString(i));
                    }
                    if(jObj.has("correct_answer")){
                        mCorrectAnswers.clear();
                        jArray = jObj.getJSONArray("correct_answer");
                        for (int i=0; i< jArray.length(); i++){
                            // A non-numeric entry becomes -1, so the list keeps one slot per JSON
                            // entry.
                            mCorrectAnswers.add(jArray.optInt(i, -1));
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        private List<String> mChoices = new ArrayList<String>();

        /**
         * 正确答案索引
         */
        private List<Integer> mCorrectAnswers = new ArrayList<Integer>();

        public List<String> getChoices() {
            // Read-only views: callers see later changes but cannot change the lists.
            return Collections.unmodifiableList(mChoices);
        }

        public List<Integer> getCorrectAnswers() {
            return Collections.unmodifiableList(mCorrectAnswers);
        }

        @Override
        public JSONObject toJson() {
            // Correct answers are written only when there are choices, the same rule the
            // constructor uses when reading.
            JSONObject jObj = super.toJson();
            try {
                if(jObj == null){
                    jObj = new JSONObject();
                }
                if (mChoices != null && !mChoices.isEmpty()) {
                    JSONArray jArray = new JSONArray();
                    for (String item : mChoices) {
                        jArray.put(item);
                    }
                    jObj.put("choices", jArray);
                    if (mCorrectAnswers != null && !mCorrectAnswers.isEmpty()) {
                        jArray = new JSONArray();
                        for (Integer item : mCorrectAnswers) {
                            jArray.put(item.intValue());
                        }
                        jObj.put("correct_answer", jArray);
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
            return jObj;
        }
    }

    // 图片问题
    public static class ImageQuestion extends Question2{
        public ImageQuestion(int index, String uriPrefix, JSONObject jObj){
            super(index, uriPrefix, jObj);
        }
    }

    // 匹配题
    public static class MatchQuestion extends Question2{
        /**
         * Labels and answers are added in pairs, so both lists always have the same length and
         * index i pairs label i with answer i.
         */
        public MatchQuestion(int index, String uriPrefix, JSONObject jObj){
            super(index, uriPrefix, jObj);
            if(jObj == null) return;
            try {
                if(jObj.has("correct_answer")){
                    mLabels.clear();
                    mAnswers.clear();
                    JSONArray jArray = jObj.getJSONArray("correct_answer");
                    for (int i=0; i< jArray.length(); i++){
                        String item = jArray.optString(i);
                        if(!TextUtils.isEmpty(item)){
                            // Only entries with exactly one "=" and text on both sides are kept:
                            // "cat=猫" gives label "cat" and answer "猫", "a=b=c" splits into three
                            // parts and is skipped, and "a=" splits into one part and is skipped.
                            String[] items = item.split("=");
                            if(items.length == 2){
                                mLabels.add(items[0]);
                                mAnswers.add(items[1]);
                            }
                        }
                    }
                }
                // If reading correct_answer throws, this line is skipped and rowInputNum stays 1.
                rowInputNum = jObj.optInt("row_input_num", 1);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * 用于标注每一项题目的内容
         */
        private List<String> mLabels = new ArrayList<String>();
        /**
         * 用于匹配的答案
         */
        private List<String> mAnswers = new ArrayList<String>();
        /**
         * 每行的输入数，默认为1
         */
        private int rowInputNum = 1;

        public List<String> getAnswers() {
            return Collections.unmodifiableList(mAnswers);
        }

        public int getRowInputNum() {
            return rowInputNum;
        }

        public List<String> getLabels() {
            return Collections.unmodifiableList(mLabels);
        }

        @Override
        public JSONObject toJson() {
            JSONObject jObj = super.toJson();
            try {
                JSONArray jArray = null;
                if(jObj == null){
                    jObj = new JSONObject();
                }
                if(mLabels != null && !mLabels.isEmpty()){
                    jArray = new JSONArray();
                    for (String item : mLabels) {
                        jArray.put(item);
                    }
                    jObj.put("labels", jArray);
                    if(mAnswers != null && !mAnswers.isEmpty()){
                        jArray = new JSONArray();
                        for (int i = 0; i < mAnswers.size(); i++) {
                            // Rebuilds the same "label=answer" form the constructor splits, so the
                            // output can be parsed back into the two lists.
                            jArray.put(mLabels.get(i) + "=" + mAnswers.get(i));
                        }
                        jObj.put("correct_answer", jArray);
                    }
                    // Written only when labels exist, so a MatchQuestion with no pairs leaves out
                    // row_input_num, and reading it back gives the default 1.
                    jObj.put("row_input_num", rowInputNum);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return jObj;
        }
    }
}

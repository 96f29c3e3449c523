/*
 * Holds one quest parsed from JSON: prompt texts, media URLs, a type string and the question
 * objects built for that type. The constructor puts questPrefixUrl in front of the voice, image
 * and decipher-image paths. It then creates the questions through createQuestion, which picks the
 * question class from the quest type. toJson writes the quest fields and each question's own
 * toJson back out, and the count and media helpers read the same question list. Answers, photo
 * URLs, the index and visibility are set from outside after construction; the constructor does not
 * fill them.
 */
package com.bradedex.xz_cidao.module;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Quest2 {
    public static final String TYPE_SINGLE_CHOICE = "single_choice";//单选
    public static final String TYPE_MULTI_CHOICE = "multi_choice";//多选
    public static final String TYPE_SELECT_CHOICE = "select_choice";//选择
    public static final String TYPE_INPUT = "input";//输入答案

    public static final String TYPE_RECORD = "record";//录音
    public static final String TYPE_TAKE_PHOTO = "take_photo";//拍照
    public static final String TYPE_PHOTO_REVIEW = "photo_review";

    /**
     * Upper limit of photos per question; the constructor resets it from max_photo_count, which
     * defaults to 3 for photo_review quests and 9 otherwise.
     */
    public int maxPhotoCount = 9;
    private String title, voiceUrl, voiceText, decipherText, decipherImage, imageUrl, type;
    private double imageRatio;
    private String submitRequire = "";
    private List<String> answers = new ArrayList<>();
    private List<String> photoUrls = new ArrayList<>();
    private boolean visible = true;

    private int questIndex;
    private ArrayList<Question2> questions = new ArrayList<>();

    public Quest2(String questPrefixUrl, JSONObject jsonQuest) {
        // With null JSON every string field, type included, stays null and the question list stays
        // empty.
        if (null == jsonQuest) {
            return;
        }

        try {
            //获取到提示语、音频资源、文字等等
            title = jsonQuest.optString("title");
            voiceUrl = jsonQuest.optString("voice_url");
            voiceText = jsonQuest.optString("voice_text");
            decipherText = jsonQuest.optString("decipher_text");
            decipherImage = jsonQuest.optString("decipher_image");
            imageUrl = jsonQuest.optString("image_url");
            // -1 marks a missing ratio.
            imageRatio = jsonQuest.optDouble("image_ratio", -1);

            //补全音频资源的网址
            if (!TextUtils.isEmpty(voiceUrl)) {
                voiceUrl = questPrefixUrl + voiceUrl;
            }
            //补全图像资源的网址
            if (!TextUtils.isEmpty(imageUrl)) {
                imageUrl = questPrefixUrl + imageUrl;
            }
            //补全解读图片的网址
            if (!TextUtils.isEmpty(decipherImage)) {
                decipherImage = questPrefixUrl + decipherImage;
            }

            type = jsonQuest.optString("type");
            submitRequire = jsonQuest.optString("submit_require", "");
            // type comes from optString, so it is an empty string rather than null when absent,
            // which keeps this equals call from failing.
            maxPhotoCount = jsonQuest.optInt("max_photo_count", type.equals(Quest2.TYPE_PHOTO_REVIEW) ? 3 : 9);

            if (jsonQuest.has("questions")) {
                //重建题目集合
                questions.clear();
                JSONArray jsonQuestionArray = jsonQuest.getJSONArray("questions");
                for (int i = 0; i < jsonQuestionArray.length(); i++) {
                    Question2 question = createQuestion(i, questPrefixUrl, jsonQuestionArray.getJSONObject(i));
                    if (null != question) {
                        questions.add(question);
                        //录音题或有提交要求时只保留第一个题目
                        if (TYPE_RECORD.equals(type) || !TextUtils.isEmpty(submitRequire)) {
                            return;
                        }
                    }
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    //根据题目类型生成对应的题目对象
    private Question2 createQuestion(int quesId, String questPrefixUrl, JSONObject jsonQuestion) {
        if (null == jsonQuestion) return null;

        Question2 question;
        // Only the choice types copy the quest type onto the question. input builds a match
        // question, and every other type builds an image question, including record, take_photo,
        // photo_review and an empty type.
        switch (type) {
            case TYPE_SINGLE_CHOICE:
            case TYPE_MULTI_CHOICE:
            case TYPE_SELECT_CHOICE:
                question = new Question2.ChoiceQuestion(quesId, questPrefixUrl, jsonQuestion);
                question.setQuestionType(type);
                break;
            case TYPE_INPUT:
                question = new Question2.MatchQuestion(quesId, questPrefixUrl, jsonQuestion);
                break;
            default:
                question = new Question2.ImageQuestion(quesId, questPrefixUrl, jsonQuestion);
                break;
        }
        return question;
    }

    /**
     * Writes the URLs in their prefixed form and leaves out the questions key when the list is
     * empty; returns null if a put throws JSONException.
     */
    public JSONObject toJson() {
        try {
            JSONObject questJson = new JSONObject();
            //标题
            questJson.put("title", title);
            //语音链接
            questJson.put("voice_url", voiceUrl);
            //语音文本
            questJson.put("voice_text", voiceText);
            //解读文本
            questJson.put("decipher_text", decipherText);
            //解读图片
            questJson.put("decipher_image", decipherImage);

            questJson.put("image_url", imageUrl);
            questJson.put("image_ratio", imageRatio);
            questJson.put("type", type);
            questJson.put("submit_require", submitRequire);

            //题目列表
            if (questions != null && !questions.isEmpty()) {
                JSONArray jsonQuestions = new JSONArray();
                for (Question2 question : questions) {
                    jsonQuestions.put(question.toJson());
                }
                questJson.put("questions", jsonQuestions);
            }

            return questJson;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    //章节自身包含音频，或者其中的题目包含音频
    public boolean hasContent() {
        if (!TextUtils.isEmpty(voiceUrl)) return true;

        if (null != questions && questions.size() > 0) {
            //存在一个题目有音频即返回true
            for (Question2 question : questions) {
                if (null != question) {
                    if (!TextUtils.isEmpty(question.getVoiceUrl()))
                        return true;
                }
            }
        }
        return false;
    }

    //把音频和图片，还有具体的题目的图片全部收集到一个列表中
    public List<String> collectMediaUrls() {
        // The order is quest voice, then quest image, then each question's image in list order.
        // Duplicates are kept, and decipher images and question voice URLs are not collected.
        List<String> mediaUrlList = new ArrayList<>();

        if (!TextUtils.isEmpty(getVoiceUrl())) {
            mediaUrlList.add(getVoiceUrl());
        }
        if (!TextUtils.isEmpty(getImageUrl())) {
            mediaUrlList.add(getImageUrl());
        }
        for (Question2 question : questions) {
            if (!TextUtils.isEmpty(question.getImageUrl())) {
                mediaUrlList.add(question.getImageUrl());
            }
        }

        return mediaUrlList;
    }

    public String getDecipherImage() {
        return decipherImage;
    }

    public String getDecipherText() {
        return decipherText;
    }

    public int getQuestIndex() {
        return questIndex;
    }

    public List<String> getPhotoUrls() {
        // Read-only view of the internal list, so later setPhotoUrls calls show through it.
        return Collections.unmodifiableList(photoUrls);
    }

    public double getImageRatio() {
        return imageRatio;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public Question2 getQuestion(int index) {
        if (null == questions || questions.isEmpty() || index < 0 || index >= questions.size()) {
            return null;
        }

        return questions.get(index);
    }

    //所有题目的个数
    public int getQuestionCount() {
        if (null != questions)
            return questions.size();

        return 0;
    }

    //优先返回题目自身的类型，否则返回章节的类型
    public String getQuestionLabel(int index) {
        Question2 question = getQuestion(index);
        if (null == question || TextUtils.isEmpty(question.getQuestionType())) {
            return type;
        }

        return question.getQuestionType();
    }

    public int getTakePhotoCount() {
        int photoCount = 0;
        // Example: a photo_review quest with 2 questions and the default limit of 3 needs 6
        // photos; every other type needs none.
        if (TYPE_TAKE_PHOTO.equals(type) || TYPE_PHOTO_REVIEW.equals(type)) {
            //题目数量 * 最大照片数 = 需要拍照的数量
            photoCount += questions.size() * maxPhotoCount;
        }
        return photoCount;
    }

    public String getSubmitRequire() {
        return submitRequire;
    }

    public int getRecordCount() {
        int recordCount = 0;
        // A record quest keeps at most one question, so this returns 0 or 1.
        if (TYPE_RECORD.equals(type)) {
            recordCount += questions.size();
        }
        return recordCount;
    }

    public String getTitle() {
        return title;
    }

    public String getType() {
        return type;
    }

    public List<String> getAnswers() {
        return Collections.unmodifiableList(answers);
    }

    public String getVoiceText() {
        return voiceText;
    }

    public String getVoiceUrl() {
        return voiceUrl;
    }

    public boolean hasDecipher() {
        //有语音文本、解读文本或解读图片
        return !TextUtils.isEmpty(getVoiceText()) || !TextUtils.isEmpty(getDecipherText()) || !TextUtils.isEmpty(getDecipherImage());
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setQuestIndex(int questIndex) {
        this.questIndex = questIndex;
    }

    /**
     * Copies the entries into the internal list, so later changes to the caller's list have no
     * effect here; null or empty input just clears it.
     */
    public void setPhotoUrls(List<String> photoUrls) {
        this.photoUrls.clear();

        if (null == photoUrls || photoUrls.isEmpty()) return;

        this.photoUrls.addAll(photoUrls);
    }

    /**
     * Same copy rules as setPhotoUrls.
     */
    public void setAnswers(List<String> answers) {
        this.answers.clear();

        if (null == answers || answers.isEmpty()) return;

        this.answers.addAll(answers);
    }

}

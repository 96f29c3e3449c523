/*
 * Keeps one question's recorded answers and attached photos, and converts them to and from JSON.
 * The JSON constructor reads question_idx, answer_array and imagePaths, decoding each photo into a
 * 64x64 thumbnail, and then sorts the answers by block index. imagePaths and thumbnails are filled
 * together, so index i refers to the same photo in both. toJson writes the same keys back, leaving
 * out empty arrays, and does not write the thumbnails.
 */
package com.bradedex.xz_cidao.ui.adapter;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.bradedex.xz_cidao.tool.AppUtils;

public class QuestionRecord  {
    /**
     * After the JSON constructor these are in ascending blockIdx order; the no-argument
     * constructor leaves every list empty.
     */
    public ArrayList<AnswerRecord> answers = new ArrayList<>();
    public ArrayList<String> imagePaths = new ArrayList<>();
    public ArrayList<Bitmap> thumbnails = new ArrayList<>();
    /**
     * Set to 0 when the JSON has no question_idx, since optInt falls back to 0.
     */
    public int questionIdx;

    public QuestionRecord() {

    }

    public QuestionRecord(JSONObject json) {
        try {
            this.questionIdx = json.optInt("question_idx");
            // A missing key means no answers. A value that is not an array throws and is caught
            // below, which also skips reading the images.
            if (json.has("answer_array")) {
                JSONArray array = json.getJSONArray("answer_array");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject obj = array.getJSONObject(i);
                    AnswerRecord answerRecord = new AnswerRecord(obj);
                    this.answers.add(answerRecord);
                }
            }


            if (json.has("imagePaths")) {
                JSONArray array = json.getJSONArray("imagePaths");
                for (int i = 0; i < array.length(); i++) {
                    String imagePath = array.getString(i);
                    // The photo is decoded and rotated before its path is stored. A file that
                    // cannot be opened is skipped, so neither list gains an entry for it.
                    Bitmap photo;
                    try (FileInputStream in = new FileInputStream(imagePath)) {
                        photo = BitmapFactory.decodeStream(in);
                    } catch (IOException e) {
                        continue;
                    }
                    // Rotated according to the file's EXIF data so the thumbnail is upright.
                    photo = AppUtils.rotateByExif(photo, imagePath);

                    imagePaths.add(imagePath);
                    // extractThumbnail scales and center-crops the photo to exactly 64x64.
                    thumbnails.add(ThumbnailUtils.extractThumbnail(photo, 64, 64));
                }
            }
        } catch (Exception e) {
            // Any failure stops parsing at that point. Answers and images already added are kept,
            // and the sort below still runs on them.
            e.printStackTrace();
        }


        //sort the answers
        Collections.sort(answers, new Comparator<AnswerRecord>() {
            @Override
            public int compare(AnswerRecord o1, AnswerRecord o2) {
                // Ascending by block index; for example blocks 3, 1, 2 end up ordered 1, 2, 3.
                return o1.blockIdx - o2.blockIdx;
            }
        });
    }


    /**
     * Linear scan that returns the first answer with this block index, or null when there is none.
     */
    public AnswerRecord findAnswer(int blockIdx) {

        for (int i = 0; i < this.answers.size(); i++) {
            AnswerRecord answerRecord = answers.get(i);
            if (answerRecord.blockIdx == blockIdx) {
                return answerRecord;
            }
        }

        return null;
    }


    //the Answer Record object
    public static class AnswerRecord {
        public int blockIdx;
        public String userAnswer;
        public String gradeStat;
        public String gradeText;


        public AnswerRecord(JSONObject json) {
            // Missing keys fall back to 0 for the index and an empty string for the text fields.
            this.blockIdx = json.optInt("question_block_idx");
            this.userAnswer = json.optString("user_answer");
            this.gradeStat = json.optString("grade_stat");
            this.gradeText = json.optString("grade_text");
        }

        /**
         * Uses the same keys the constructor reads, so a record written here reads back with the
         * same values.
         */
        public JSONObject toJson() {
            try {
                JSONObject json = new JSONObject();
                json.put("question_block_idx", this.blockIdx);
                json.put("user_answer", this.userAnswer);
                json.put("grade_stat", this.gradeStat);
                json.put("grade_text", this.gradeText);

                return json;
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Returned only when building the object throws a JSONException.
            return null;
        }


        public AnswerRecord() {
        }
    }


    public JSONObject toJson() {
        try {
            JSONObject questionObj = new JSONObject();
            questionObj.put("question_idx", this.questionIdx);
            // With no answers, answer_array is left out, which the constructor reads back as an
            // empty list.
            if (this.answers.size() > 0) {
                JSONArray answerArray = new JSONArray();
                // The array is attached before it is filled; this works because the object keeps
                // this same array instance.
                questionObj.put("answer_array", answerArray);
                for (int i = 0; i < this.answers.size(); i++) {
                    answerArray.put(this.answers.get(i).toJson());
                }
            }


            // Only the paths are written; the thumbnails are rebuilt from them when the JSON is
            // read back.
            if (this.imagePaths.size() > 0) {
                JSONArray imagePathArray = new JSONArray();
                questionObj.put("imagePaths", imagePathArray);

                for (int i = 0; i < this.imagePaths.size(); i++) {
                    String path = this.imagePaths.get(i);
                    imagePathArray.put(path);
                }


            }
            return questionObj;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }
}

/*
 * Holds one exam question read from JSON and writes it back in the same shape. The constructor
 * reads the "question" object for title and material, and the "input" object for input type,
 * points, choices, per-input answers and explanation; toJson rebuilds those two objects. Each
 * nested QuestionInput does the same for one answer slot, and its 1-based index is set by the
 * enclosing constructor rather than read from JSON. Parse errors are printed and leave the
 * remaining fields at their defaults, and toJson returns null if writing fails.
 */
package com.bradedex.xz_cidao.ui.adapter;

import android.text.TextUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Question {
    public String title;
    public String materialType;
    public String materialText;
    public String materialImage;
    /**
     * Read with optDouble, so it is NaN when the key is missing; toJson checks for that.
     */
    public double materialImageRatio;
    public String materialVoice;

    public String inputType;
    /**
     * Whole points for the question; QuestionPage.grade splits it evenly across the inputs with
     * integer division.
     */
    public int point;
    public String choiceType;
    public String explanation;

    /**
     * Null when the input object has no "choices" key; an empty array yields an empty list.
     */
    public ArrayList<String> choices;
    /**
     * Null unless "input_array" is present; QuestionPage.grade and isQuestionAnswered walk it for
     * text questions.
     */
    public ArrayList<QuestionInput> inputs;

    public int index;  //题号，从1开始


    public static class QuestionInput {
        /**
         * 1-based position within the question's input_array, assigned by the Question constructor
         * and never written to JSON.
         */
        public int index;

        public String display;

        //选择题在input上，不是material上
        public ArrayList<String> choices;
        public String correctAnswer;

        public QuestionInput(JSONObject jObject) {
            try {
                // optString yields an empty string for a missing key, so display and correctAnswer
                // are not null after parsing.
                display = jObject.optString("display");
                if (jObject.has("choices")) {
                    choices = new ArrayList<String>();
                    JSONArray choicesJA = jObject.getJSONArray("choices");
                    for (int i = 0; i < choicesJA.length(); i++) {
                        String choice = choicesJA.getString(i);
                        choices.add(choice);
                    }
                }
                correctAnswer = jObject.optString("correct_answer");

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        public JSONObject toJson() {
            try {
                JSONObject jObject = new JSONObject();
                jObject.put("display", display);
                // An empty choices list is dropped here, so after a round trip it reads back as
                // null instead of an empty list.
                if (choices != null && choices.size() > 0) {
                    JSONArray choicesJA = new JSONArray();
                    jObject.put("choices", choicesJA);
                    for (int i = 0; i < choices.size(); i++) {
                        choicesJA.put(choices.get(i));
                    }
                }
                jObject.put("correct_answer", correctAnswer);

                return jObject;
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

    }


    public Question(JSONObject jObject) {
        try {
            // getJSONObject throws if "question", "question_material" or "input" is missing, and
            // every field after that point keeps its default value.
            JSONObject questionJObject = jObject.getJSONObject("question");

            title = questionJObject.optString("question_title");

            JSONObject materialJ = questionJObject.getJSONObject("question_material");
            materialType = materialJ.optString("material_type");
            materialText = materialJ.optString("material_text");
            materialImage = materialJ.optString("material_image");
            materialImageRatio = materialJ.optDouble("material_image_ratio");
            materialVoice = materialJ.optString("material_voice");


            // The input object sits beside "question" at the top level, not inside it.
            JSONObject inputObject = jObject.getJSONObject("input");
            inputType = inputObject.optString("input_type");
            point = inputObject.optInt("point");
            choiceType = inputObject.optString("choice_type");

            if (inputObject.has("choices")) {
                choices = new ArrayList<String>();
                JSONArray choicesJSONArray = inputObject.getJSONArray("choices");

                for (int i = 0; i < choicesJSONArray.length(); i++) {
                    choices.add(choicesJSONArray.getString(i));
                }
            }

            if (inputObject.has("input_array")) {
                JSONArray inputsJA = inputObject.getJSONArray("input_array");
                inputs = new ArrayList<QuestionInput>();
                for (int i = 0; i < inputsJA.length(); i++) {
                    JSONObject correctJ = inputsJA.getJSONObject(i);
                    QuestionInput input = new QuestionInput(correctJ);
                    // Inputs are numbered from 1 in array order, e.g. the third entry gets index
                    // 3, which is the number QuestionPage passes to findAnswer.
                    input.index = i + 1;
                    inputs.add(input);
                }
            }

            // Read from the input object, and toJson writes it back into the input object too.
            explanation = inputObject.optString("explanation");

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    public JSONObject toJson() {
        try {
            JSONObject jObject = new JSONObject();
            JSONObject questionJObject = new JSONObject();
            jObject.put("question", questionJObject);

            questionJObject.put("question_title", title);

            JSONObject materialJ = new JSONObject();
            questionJObject.put("question_material", materialJ);
            materialJ.put("material_type", materialType);
            materialJ.put("material_text", materialText);
            materialJ.put("material_image", materialImage);
            // JSONObject.put rejects NaN, so the ratio is written only when there is an image and a ratio.
            // This keeps a question with no ratio serializable.
            if (!TextUtils.isEmpty(materialImage) && !Double.isNaN(materialImageRatio)) {
                materialJ.put("material_image_ratio", materialImageRatio);
            }
            materialJ.put("material_voice", materialVoice);


            JSONObject inputObject = new JSONObject();
            jObject.put("input", inputObject);
            inputObject.put("input_type", inputType);
            inputObject.put("point", point);
            inputObject.put("choice_type", choiceType);

            if (choices != null && choices.size() > 0) {
                JSONArray choicesJA = new JSONArray();
                inputObject.put("choices", choicesJA);
                for (int i = 0; i < choices.size(); i++) {
                    choicesJA.put(choices.get(i));
                }
            }

            if (inputs != null && inputs.size() > 0) {
                JSONArray inputsJA = new JSONArray();
                for (int i = 0; i < inputs.size(); i++) {
                    QuestionInput input = inputs.get(i);
                    inputsJA.put(input.toJson());
                }

                inputObject.put("input_array", inputsJA);
            }

            // Omitted when empty; parsing gives an empty string for the missing key, so the round
            // trip keeps the same value.
            if (!TextUtils.isEmpty(explanation)) {
                inputObject.put("explanation", explanation);
            }

            return jObject;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

}

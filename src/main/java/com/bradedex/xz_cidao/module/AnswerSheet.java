/*
 * Keeps one page's user answers in a map from question index to a typed answer object, plus a list
 * of string flags and a state string. Answers come in either from the JSON constructor, which
 * picks a Question subtype by which key each item carries, or from the update methods. Each update
 * method goes through a getOrCreate helper, so the first write to a position makes its answer
 * object. toJson writes the same three keys the JSON constructor reads, so a sheet can be saved
 * and rebuilt. Clearing choices on a select_choice question also posts an event on the default
 * EventBus.
 */
package com.bradedex.xz_cidao.module;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.bradedex.xz_cidao.ui.event.UiStateHolders;
import de.greenrobot.event.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 用户的回答，本地的数据结构
 */
public class AnswerSheet {

    /**
     * The state field holds one of these values, but setState and the JSON constructor take any
     * string, and isGraded and isSubmitted only match the exact text.
     */
    public static final String ANSWERING = "answering";
    public static final String ANSWERED = "answered";
    public static final String SUBMITTED = "submitted";
    public static final String GRADED = "graded";

    /**
     * 对应的页面索引
     */
    public int pageIndex;
    /**
     * 答案的状态，对应ANSWERING/ANSWERED/SUBMITTED/GRADED
     */
    private String state = ANSWERING;
    /**
     * 用户回答的所有内容，按题目索引存放
     */
    public Map<Integer, Question> answers = new HashMap<>();
    /**
     * 题目的标志
     */
    private List<String> flags = new ArrayList<>();

    /**
     * Keys are tested in a fixed order, so an item with both user_choices and image_paths becomes
     * a ChoiceQuestion; an item with none of the four keys returns null and the constructor drops
     * it.
     */
    private Question parseAnswer(JSONObject item){
        if(item == null) return null;
        if(item.has("user_choices")){
            return new Question.ChoiceQuestion(item);
        }else if(item.has("answer_array")){
            return new Question.BlankQuestion(item);
        }else if(item.has("voice_path")){
            return new Question.VoiceQuestion(item);
        }else if(item.has("image_paths")){
            return new Question.ImageQuestion(item);
        }
        return null;
    }

    public AnswerSheet(int pageIndex){
        this.pageIndex = pageIndex;
        state = AnswerSheet.ANSWERING;
    }

    /**
     * Any exception stops parsing and leaves the items read so far. If two items give the same
     * question index, the later one replaces the earlier. A missing question_page_idx gives 0, and
     * a missing answer_stat gives ANSWERING.
     */
    public AnswerSheet(JSONObject jObj){
        try {
            pageIndex = jObj.optInt("question_page_idx");
            state = jObj.optString("answer_stat", ANSWERING);
            if(jObj.has("question_page_answer_array")){
                answers.clear();
                JSONArray jArray = jObj.getJSONArray("question_page_answer_array");
                for (int i=0; i< jArray.length(); i++){
                    Question answer = parseAnswer(jArray.getJSONObject(i));
                    if(answer != null){
                        answers.put(answer.getQuestionIdx(), answer);
                    }
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * If the position already holds an answer of another type, such as a BlankQuestion, a new
     * empty ChoiceQuestion replaces it in the map. The three helpers below follow the same rule
     * for their types.
     */
    private Question.ChoiceQuestion getOrCreateChoiceAnswer(int position){
        Question answer = getAnswer(position);
        if(answer != null && answer instanceof Question.ChoiceQuestion){
            return (Question.ChoiceQuestion)answer;
        }
        Question.ChoiceQuestion newAnswer = new Question.ChoiceQuestion(position);
        answers.put(position, newAnswer);
        return newAnswer;
    }
    private Question.ImageQuestion getOrCreateImageAnswer(int position){
        Question answer = getAnswer(position);
        if(answer != null && answer instanceof Question.ImageQuestion){
            return (Question.ImageQuestion)answer;
        }
        Question.ImageQuestion newAnswer = new Question.ImageQuestion(position);
        answers.put(position, newAnswer);
        return newAnswer;
    }
    private Question.BlankQuestion getOrCreateArrayAnswer(int position){
        Question answer = getAnswer(position);
        if(answer != null && answer instanceof Question.BlankQuestion){
            return (Question.BlankQuestion)answer;
        }
        Question.BlankQuestion newAnswer = new Question.BlankQuestion(position);
        answers.put(position, newAnswer);
        return newAnswer;
    }
    private Question.VoiceQuestion getOrCreateVoiceAnswer(int position){
        Question answer = getAnswer(position);
        if(answer != null && answer instanceof Question.VoiceQuestion){
            return (Question.VoiceQuestion)answer;
        }
        Question.VoiceQuestion newAnswer = new Question.VoiceQuestion(position);
        answers.put(position, newAnswer);
        return newAnswer;
    }

    /**
     * Despite its name, this adds an image to the ImageQuestion at pos, creating one if needed,
     * and returns whatever addImage returns.
     */
    public int toggleChoice(int pos, String imagePath, boolean addPosition){
        return getOrCreateImageAnswer(pos).addImage(imagePath, addPosition);
    }

    /**
     * Empty flags and duplicates are ignored, so each flag appears at most once.
     */
    public void addFlag(String flag){
        if(TextUtils.isEmpty(flag)) return;
        if(!flags.contains(flag)){
            flags.add(flag);
        }
    }

    /**
     * Only types containing "choice" are handled. single_choice replaces the selection, and every
     * other choice type adds to it.
     */
    public void updateChoice(int pos, int choice, boolean toggle, String questionType){
        if(TextUtils.isEmpty(questionType) || !questionType.contains("choice"))
            return;
        boolean multiselect = !"single_choice".equals(questionType);
        Question.ChoiceQuestion answer = getOrCreateChoiceAnswer(pos);
        if(toggle){
            if(multiselect){
                answer.addChoice(choice);
            }else{
                answer.setChoice(choice);
            }
        }else{
            // For select_choice, only the most recent pick can be undone one at a time. With
            // choices [2, 5], deselecting 5 removes it, but deselecting 2 clears both and posts
            // ChoicesClearedEvent.
            if("select_choice".equals(questionType)){
                List<Integer> choices = answer.getChoices();
                int last = choices.lastIndexOf(choice);
                if(last >= 0 && last == choices.size() - 1){
                    answer.removeChoice(choice);
                }else{
                    answer.clearChoices();
                    EventBus.getDefault().post(new UiStateHolders.ChoicesClearedEvent());
                }
            }else{
                answer.removeChoice(choice);
            }
        }
    }

    public void setArrayAnswer(int pos, int index, String answer){
        getOrCreateArrayAnswer(pos).setAnswer(index, answer);
    }

    /**
     * 将图片答案中的localPath替换为dstPath
     */
    public void updateImagePath(int position, String localPath, String dstPath, boolean addNext){
        // This creates an empty image answer at the position if none exists. When localPath is not
        // in the list, indexOf gives -1 and nothing is replaced.
        Question.ImageQuestion answer = getOrCreateImageAnswer(position);
        int index = answer.getImagePaths().indexOf(localPath);
        if(index >= 0){
            answer.setImage(index, dstPath, addNext);
        }
    }

    public void setVoiceAnswer(int pos, String answer, boolean addNext){
        getOrCreateVoiceAnswer(pos).setVoice(answer, addNext);
    }

    /**
     * Returns the live list, so changes made by callers change the sheet.
     */
    public List<String> getFlags() {
        return flags;
    }

    public Question getAnswer(int position){
        if(answers.size() > 0 && answers.containsKey(position)){
            return answers.get(position);
        }
        return null;
    }
    /**
     * Order follows the HashMap's key iteration, not question order.
     */
    public List<String> getAllImagePaths(){
        List<String> imagePaths = new ArrayList<>();
        for (int position:answers.keySet()){
            Question answer = answers.get(position);
            if(answer instanceof Question.ImageQuestion){
                imagePaths.addAll(((Question.ImageQuestion) answer).getImagePaths());
            }
        }
        return imagePaths;
    }

    public String getState() {
        return state;
    }

    public boolean isGraded() {
        return GRADED.equals(state);
    }

    public boolean isSubmitted() {
        return SUBMITTED.equals(state);
    }

    /**
     * Like the update methods, this creates an ImageQuestion at pos if there is none, so reading
     * can add an entry to answers.
     */
    public String getImagePath(int pos, int index){
        return getOrCreateImageAnswer(pos).getImage(index);
    }

    public void removeFlag(String flag){
        if(TextUtils.isEmpty(flag)) return;
        flags.remove(flag);
    }

    public void removeVoiceItem(int pos, int voiceLength){
        getOrCreateVoiceAnswer(pos).setVoiceLength(voiceLength);
    }

    public void setState(String state) {
        this.state = state;
    }

    /**
     * An answer whose toJson is null or empty is skipped. If nothing remains, an empty object
     * comes back without pageIndex or state, and rebuilding from it gives page 0, state ANSWERING.
     */
    public JSONObject toJson() {
        JSONObject jObj = new JSONObject();
        try {
            if(answers != null && !answers.isEmpty()){
                JSONArray jArray = new JSONArray();
                for (int key:answers.keySet()
                        ) {
                    Question answer = answers.get(key);
                    JSONObject subItem = answer.toJson();
                    if(subItem != null && subItem.length() > 0){
                        jArray.put(subItem);
                    }
                }
                if(jArray.length() > 0){
                    jObj.put("question_page_idx", pageIndex);
                    jObj.put("answer_stat", state);
                    jObj.put("question_page_answer_array", jArray);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jObj;
    }
}

/*
 * Loads a questionnaire from a URL and holds the user's answers to it. The JSON is read from a
 * cached file when one exists; otherwise the FetchTask downloads it in the background first. The
 * JSON is then parsed either into questions keyed by id or, in message mode, into a flat message
 * list. A question can hang off a choice of an earlier question, and that link decides whether it
 * is shown, whether it must be answered and what is submitted. Callers should start a load and
 * wait for onLoadSuccess before reading questions, checking answers or calling buildSubmission.
 */
package com.bradedex.xz_cidao.module;

import android.os.AsyncTask;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.data.Downloader;
import app.data.ErrorState;
import com.bradedex.xz_cidao.base.SyncManagerHolder;
import com.bradedex.xz_cidao.tool.AppUtils;
import com.bradedex.xz_cidao.tool.AudioPlayer;

public class QuestionSet {
    // 문항묶음의 적재 상태를 통지받는 리스너.
    public interface LoadListener {
        void onLoadStart(String tip);

        void onLoadError(int code, String errorMsg);

        void onLoadEnd();

        void onLoadSuccess();
    }

    /**
     * Downloads the questionnaire file off the main thread, then hands the result to
     * decodeAndParse or reports an error through the outer listener. The url field must be set
     * before execute(), because doInBackground ignores its params.
     */
    public class FetchTask extends AsyncTask<String, String, Boolean> {
        private String url;

        @Override
        protected void onPreExecute() {
            if (listener != null) {
                listener.onLoadStart("获取数据中...");
            }
        }

        @Override
        protected Boolean doInBackground(String... params) {
            // The download is tried at most three times and stops as soon as one succeeds. A 404
            // from ErrorState ends the loop at once, since retrying a missing file cannot help.
            boolean ret = false;
            int try_count = 3;
            while (ret == false && try_count > 0) {
                String outfile = AudioPlayer.resolvePath(url);
                ret = Downloader.downloadFile(url, outfile);
                if (ErrorState.getErrorCode() == 404) {
                    break;
                }
                --try_count;
            }
            return ret;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // onLoadEnd is sent before both the success and the error callback, so listeners can
            // close their progress state first.
            if (listener != null) {
                listener.onLoadEnd();
            }
            if (result.booleanValue()) {
                decodeAndParse(url);
            } else {
                String errorMsg = ErrorState.getErrorMessage();
                int errorCode = ErrorState.getErrorCode();
                if (listener != null) {
                    listener.onLoadError(errorCode, errorMsg);
                }
            }
        }
    }

    /**
     * 한개의 문항에 대한 자료구조
     */
    public class Question {
        public static final String TYPE_NONE = "none";
        public static final String TYPE_SINGLE_CHOICE = "single_choice";
        public static final String TYPE_MULTI_CHOICE = "multi_choice";
        public static final String TYPE_INPUT = "input";
        public static final String INTENT_NONE = "none";
        public static final String INTENT_APPLY_LEADER = "apply_leader";
        public String title;
        public String subtitle; // 부제목
        public String type = TYPE_NONE;
        public int questionId; // uid
        public int minCount = 0;// 입력답안이 넘어야 할 글자수, 0이하일때에는 검사하지 않는다.
        private List<String> choices = new ArrayList<>(); // multi_choice 형태 혹은 single_choice 형태인 경우에 올라온다.
        private List<Question> children = new ArrayList<>();// 이 문항에 붙은 하위 문항들.
        public int requiredChoice = -1;// 마지막으로 붙은 하위 문항의 선행답안
        private List<Integer> selectedChoices = new ArrayList<>();// 사용자의 선택, multi_choice에서는 2개이상의 선택을 허용한다. index만 기록한다.
        public int attachQuestionId = -1; // 선행항목
        public int attachChoiceId = -1;   // 선행조건
        public String intent = INTENT_NONE; // apply_leader | none
        public int triggerIntent = 0;     // intent를 활성화하는 선택지 index
        // 사용자가 입력하는 답
        private String inputAnswer;

        // 아무 일도 하지 않는다.
        public void noop(int index) {
        }

        /**
         * Rejects a child whose attachQuestionId differs from this question's id. requiredChoice
         * is overwritten on each add, so it holds the attachChoiceId of the most recently added
         * child.
         */
        public void addChild(Question child) {
            if (child == null || child.attachQuestionId != this.questionId) return;
            requiredChoice = child.attachChoiceId;
            children.add(child);
        }

        /**
         * A single-choice question keeps exactly one selection, replacing the previous one. A
         * multi-choice question appends the index unless it is already present. Other types ignore
         * the call.
         */
        public void selectChoice(Integer choice) {
            if (TYPE_SINGLE_CHOICE.equals(type)) {
                selectedChoices.clear();
                selectedChoices.add(choice);
            } else if (TYPE_MULTI_CHOICE.equals(type)) {
                if (!selectedChoices.contains(choice)) {
                    selectedChoices.add(choice);
                }
            }
        }

        /**
         * The parameter is an Integer, so remove() takes the Object overload and removes by value,
         * not by position. For example, [2, 0] with choice 0 becomes [2]; an int argument would
         * instead remove the element at index 0.
         */
        public void deselectChoice(Integer choice) {
            if (selectedChoices.contains(choice)) {
                selectedChoices.remove(choice);
            }
        }

        public void setInputAnswer(String text) {
            inputAnswer = text;
        }

        public List<Question> getChildren(){
            return children;
        }

        public List<String> getChoices() {
            return choices;
        }

        public String getTitle() {
            return title;
        }

        public String getSubtitle() {
            return subtitle;
        }

        public String getType() {
            return type;
        }

        // 제목과 답안을 제출용 JSON으로 만든다.
        public JSONObject toJson() {
            try {
                JSONObject obj = new JSONObject();
                // Title
                obj.put("title", AppUtils.toUnicodeEscape(String.format("%s%s", title, subtitle)));
                // Only choice and input questions produce an object; any other type, or a
                // JSONException, falls through to null.
                if (TYPE_MULTI_CHOICE.equals(type) || TYPE_SINGLE_CHOICE.equals(type)) {
                    if (selectedChoices != null && selectedChoices.size() > 0) {
                        StringBuilder sb = new StringBuilder();
                        boolean first = true;
                        // Selected indices are turned into choice texts joined by ";" in selection
                        // order. Indices outside the choices list are skipped. For example,
                        // choices [A, B, C] with selections [2, 0, 7] give "C;A".
                        for (int i = 0; i < selectedChoices.size(); i++) {
                            Integer choice = selectedChoices.get(i);
                            if (choice != null && choice >= 0 && choice < choices.size()) {
                                if (!first) {
                                    sb.append(";");
                                }
                                sb.append(choices.get(choice));
                                first = false;
                            }
                        }
                        obj.put("answer", AppUtils.toUnicodeEscape(sb.toString()));
                    }
                    return obj;
                } else if (TYPE_INPUT.equals(type)) {
                    if (!TextUtils.isEmpty(inputAnswer)) {
                        obj.put("answer", AppUtils.toUnicodeEscape(inputAnswer));
                    }
                    return obj;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Builds the answer-saving form, which stores choice indices or the raw input and is read
         * back by restoreAnswer. An unanswered choice or input question yields an empty object
         * without an id. Any other type yields null.
         */
        public JSONObject toSubmitJson() {
            JSONObject obj = null;
            try {
                obj = new JSONObject();
                if (TYPE_MULTI_CHOICE.equals(type) || TYPE_SINGLE_CHOICE.equals(type)) {
                    if (selectedChoices != null && selectedChoices.size() > 0) {
                        obj.put("id", questionId);
                        JSONArray jaChc = new JSONArray();
                        for (int x : selectedChoices) {
                            jaChc.put(x);
                        }
                        obj.put("user_choices", jaChc);
                    }
                    return obj;
                } else if (TYPE_INPUT.equals(type)) {
                    // 사용자가 입력한 답을 거두어들인다.
                    if (!TextUtils.isEmpty(inputAnswer)) {
                        obj.put("id", questionId);
                        obj.put("user_input", AppUtils.toUnicodeEscape(inputAnswer));
                    }
                    return obj;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        public List<Integer> getSelectedChoices(){
            return selectedChoices;
        }

        public String getInputAnswer(){
            return inputAnswer;
        }

        /** 문항에 대답이 접수되였는지를 본다.
         *  선택형문항은 선택된 선택지가 없을 때, 입력형문항은 답이 비었거나 너무 짧을 때 false를 돌려준다.
         */
        public boolean isAnswered(){
            // Choice questions need at least one selection, and types other than choice or input
            // always count as answered.
            if (TYPE_SINGLE_CHOICE.equals(type) || TYPE_MULTI_CHOICE.equals(type)){
                return selectedChoices.size() > 0  ? true : false;
            }else if (TYPE_INPUT.equals(type)){
                if (TextUtils.isEmpty(inputAnswer)){
                    return false;
                }
                // The input must be strictly longer than minCount, so with minCount 5 the answer
                // "hello" (length 5) fails and "hello!" passes. A minCount of zero or less,
                // including the -1 parse default, only requires a non-empty answer.
                if (minCount > 0){
                    return inputAnswer.length() > minCount ? true : false;
                }
            }else{
                return true;
            }
            return true;
        }

        /**
         * Applies a saved object from toSubmitJson. optInt gives 0 when "id" is missing, so such
         * data only matches a question whose id is 0.
         */
        public void restoreAnswer(JSONObject jsonData){
            // id가 이 문항과 일치하는가를 검사한다.
            if (jsonData.optInt("id") != this.questionId) return;
            try{
                if (TYPE_MULTI_CHOICE.equals(type) || TYPE_SINGLE_CHOICE.equals(type)) {
                    if (jsonData.has("user_choices")) {
                        // Saved selections replace the current ones only when "user_choices" is
                        // present. An entry that is not an integer is restored as -1, which toJson
                        // later skips as out of range.
                        selectedChoices.clear();
                        JSONArray jaChc = jsonData.getJSONArray("user_choices");
                        for (int i = 0;i<jaChc.length();i++){
                            selectedChoices.add(jaChc.optInt(i, -1));
                        }
                    }
                } else if (TYPE_INPUT.equals(type)) {
                    // 사용자가 입력한 답 복귀.
                    inputAnswer = jsonData.optString("user_input");
                    if (!TextUtils.isEmpty(inputAnswer)){
                        inputAnswer = AppUtils.fromUnicodeEscape(inputAnswer);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        public void setChildren(List<Question> list) {
            // A null or empty list leaves the existing children untouched rather than clearing
            // them.
            if (list != null && list.size() > 0) {
                children.clear();
                children.addAll(list);
            }
        }

        public void setChoices(List<String> list) {
            // Same rule as setChildren: a null or empty list keeps the current choices.
            if (list != null && list.size() > 0) {
                choices.clear();
                choices.addAll(list);
            }
        }

        /**
         * 이 문항이 지정된 답에 의하여 활성화되였는가를 판정한다.
         * @param which 찾고있는 트리거 이름 현재로서는 apply_leader만 유효하다.
         * @return 이 문항의 intent가 which이고 트리거 선택지가 선택되였는가를 돌려준다.
         */
        public boolean isTriggeredBy(String which){
            if (INTENT_APPLY_LEADER.equals(which) && which.equals(intent)){
                // triggerIntent is autoboxed to Integer, so contains() compares values against the
                // selected indices.
                return selectedChoices.contains(triggerIntent)? true : false;
            }
            return false;
        }
    }

    /**
     * Replaced by the "title" field of the parsed JSON, or reset to the same default when that
     * field is absent.
     */
    public String title = "问卷"; // 문항묶음의 이름.
    private String sourceUrl;
    /**
     * Set on each load; parseContent uses it to read either "questions" or "messages" plus
     * "video_url".
     */
    private boolean messageMode = false; // 메시지리셋트와 문제리셋트는 그 형태가 다르므로 형태의 구분을 위한 방법이다.
    /**
     * A TreeMap, so every loop over values() visits questions in ascending id order.
     */
    private Map<Integer, Question> questionMap;
    private List<Question> messages;
    /**
     * Kept from the last load call and used by both the cached and the downloaded path.
     */
    private LoadListener listener;
    private String videoUrl;

    public QuestionSet() {
        questionMap = new TreeMap<>();
        messages = new ArrayList<>();
    }

    public QuestionSet(String linkUrl) {
        sourceUrl = linkUrl;
        questionMap = new TreeMap<>();
        messages = new ArrayList<>();
    }

    public void loadQuestions(String linkUrl, LoadListener listener) {
        this.loadQuestionsFrom(linkUrl, false, listener);
    }

    public void loadQuestionsFrom(String linkUrl, boolean isMessage, LoadListener listener) {
        this.listener = listener;
        this.messageMode = isMessage;
        // An empty URL reports error code -1 immediately and starts no download.
        if (TextUtils.isEmpty(linkUrl)) {
            if (listener != null) {
                listener.onLoadError(-1, "链接获取失败");
            }
            return;
        }
        // With a cached file the parse runs synchronously on the calling thread, so the listener
        // may be called before this method returns; otherwise callbacks arrive later on the main
        // thread through FetchTask.
        if (AppUtils.hasCachedFile(linkUrl)) {
            decodeAndParse(linkUrl);
        } else {
            FetchTask task = new FetchTask();
            task.url = linkUrl;
            task.execute();
        }
    }

    public boolean isLeaderApplied(){
        // Only the first apply_leader question in id order is checked; its result is returned
        // whether or not it is true.
        for (Question q:questionMap.values()){
            if (q!=null && Question.INTENT_APPLY_LEADER.equals(q.intent)){
                return q.isTriggeredBy(Question.INTENT_APPLY_LEADER);
            }
        }
        return false;
    }

    // 보이는 모든 문항에 대답이 있는가를 돌려준다.
    public boolean isAllAnswered(){
        // A question whose attachQuestionId matches no stored question, including the default -1,
        // is always required. A question attached to an existing parent is required only while
        // that parent has the linked choice selected. This is the same visibility rule as
        // getVisibleQuestions.
        for (Question q:questionMap.values()){
            if (q!=null){
                Question parent = questionMap.get(q.attachQuestionId);
                if (parent==null){
                    if (!q.isAnswered()) {
                        return false;
                    }
                }else{
                    if (parent.getSelectedChoices().contains(q.attachChoiceId)){
                        if (!q.isAnswered()) {
                            return false;
                        }
                    }
                }
            }
        }
        return true;
    }

    private void decodeAndParse(String linkUrl) {
        boolean ok = false;
        // The file is read from the cache path for the URL, whatever branch of loadQuestionsFrom
        // led here.
        String filepath = AppUtils.getVcachePath(linkUrl);
        String content = AppUtils.readFileText(filepath);
        ok = parseContent(content);
        if (listener != null) {
            if (ok) {
                listener.onLoadSuccess();
            } else {
                // Code -2 separates parse failures from the -1 empty-URL error and from the
                // download error codes.
                listener.onLoadError(-2, "问卷数据解析失败");
            }
        }
    }

    public String getVideoUrl(){
        return videoUrl;
    }

    public String buildSubmission() {
        try {
            JSONObject jsonMessage = new JSONObject();
            // Only a user who chose the leader option submits answers; otherwise content is an
            // empty array.
            if (isLeaderApplied()){
                jsonMessage.put("user_will", "leader");
                jsonMessage.put("user_name",
                        AppUtils.toUnicodeEscape(SyncManagerHolder.getInstance().getClientKey()));

                jsonMessage.put("content", getAnswers());
            }else{
                jsonMessage.put("user_will","student");
                jsonMessage.put("user_name",
                        AppUtils.toUnicodeEscape(SyncManagerHolder.getInstance().getClientKey()));
                jsonMessage.put("content", new JSONArray());
            }
            // JSONObject escapes each backslash it writes, so a backslash-u sequence in a value
            // appears with two backslashes. This replacement collapses each such pair back to one,
            // leaving plain backslash-u escapes in the output text.
            return jsonMessage.toString().replaceAll("\\\\u","\\u");
        }catch(JSONException e){
            e.printStackTrace();

        }
        // Returns an empty string if building the JSON throws.
        return "";
    }

    public JSONArray getAnswers(){
        if (!isLeaderApplied()){
            return new JSONArray();
        }

        try{
            if (questionMap==null || questionMap.isEmpty()){
                return new JSONArray();
            }

            JSONArray array = new JSONArray();
            List<Question> visibles = new ArrayList<>();
            // Only the children of a triggered apply_leader question are submitted. The parent
            // itself and unattached questions are left out.
            for (Question q:questionMap.values()){
                if (q==null) continue;
                if (q.isTriggeredBy(Question.INTENT_APPLY_LEADER)){
                    visibles.addAll(q.getChildren());
                    continue;
                }
            }
            for(Question q:visibles)
            {
                JSONObject json = q.toJson();
                // toJson always adds "title" for choice and input questions, so this filter mainly
                // drops the null returned for other types.
                if (json!=null && json.length()>0){
                    array.put(json);
                }
            }
            if (array.length() > 0){
                return array;
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return new JSONArray();
    }

    public List<Question> getMessages() {
        return messages;
    }

    /**
     * Returns null when no question with that id was parsed.
     */
    public Question getQuestion(int id) {
        if (questionMap.containsKey(id)) {
            return questionMap.get(id);
        }
        return null;
    }

    public List<Question> getVisibleQuestions() {
        List<Question> visibles = new ArrayList<>();
        for (Question q : questionMap.values()) {
            if (q != null) {
                // Same visibility rule as isAllAnswered: questions without a stored parent are
                // always shown, and attached questions appear once the linked choice is selected.
                Question pirmary = questionMap.get(q.attachQuestionId);
                if (pirmary == null) {
                    visibles.add(q);
                }
                // 지정된 문항의 지정된 선택옵션이 활성화되면 같이 문항을 활성화한다.
                else if (pirmary.getSelectedChoices().contains(q.attachChoiceId)) {
                    visibles.add(q);
                }
            }
        }
        return visibles;
    }

    public String getTitle() {
        return title;
    }

    /**
     * 응답 본문을 해석한다.
     * 메시지형식이면 messages와 video_url을, 아니면 questions를 읽는다.
     *
     * @param content
     * @return
     */
    private boolean parseContent(String content) {
        if (TextUtils.isEmpty(content)) {
            return false;
        }
        try {
            JSONObject json = new JSONObject(content);
            // Missing fields do not fail the parse: without "questions" or "messages" the result
            // is still true with nothing added.
            title = json.optString("title", "问卷");

            if (messageMode==false) {
                if (json.has("questions")) {
                    JSONArray arQuestions = json.getJSONArray("questions");
                    for (int i = 0; i < arQuestions.length(); i++) {
                        Question q = parseQuestion(arQuestions.getJSONObject(i));
                        if (q != null) {
                            // A child is linked only if its parent is already in the map, so in
                            // the JSON array a parent must come before its children for
                            // getChildren and getAnswers to see them. The child is stored in the
                            // map either way.
                            if (q.attachQuestionId > 0) {
                                Question primary = getQuestion(q.attachQuestionId);
                                if (primary != null) {
                                    primary.addChild(q);
                                }
                            }
                            // A later question with the same id replaces the earlier one in the
                            // map.
                            questionMap.put(q.questionId,q);
                        }
                    }
                }
            } else {
                if (json.has("messages")) {
                    JSONArray dsMessage = json.getJSONArray("messages");
                    for (int i = 0; i < dsMessage.length(); i++) {
                        Question q = parseQuestion(dsMessage.getJSONObject(i));
                        messages.add(q);
                    }
                }

                // optString yields an empty string when "video_url" is absent.
                videoUrl = json.optString("video_url");
            }
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    private Question parseQuestion(JSONObject jObj) {
        if (jObj == null) return null;
        try {
            Question q = new Question();
            // A missing "id" becomes 0, and missing "type" or "intent" fall back to "none".
            q.questionId = jObj.optInt("id");
            q.title = jObj.optString("title");
            q.subtitle = jObj.optString("subtitle");
            q.type = jObj.optString("type", Question.TYPE_NONE);
            q.intent = jObj.optString("intent", Question.INTENT_NONE);
            q.triggerIntent = jObj.optInt("trigger_intent",0);
            if (Question.TYPE_SINGLE_CHOICE.equals(q.type)|| Question.TYPE_MULTI_CHOICE.equals(q.type)){
                if (jObj.has("choices")){
                    List<String> choices = new ArrayList<>();
                    JSONArray jAChoices = jObj.getJSONArray("choices");
                    for(int i = 0;i<jAChoices.length();i++) {
                        choices.add(jAChoices.getString(i));
                    }
                    q.setChoices(choices);
                }
            }else if (Question.TYPE_INPUT.equals(q.type)){
                // A missing "min_count" becomes -1, which turns off the length check in
                // isAnswered.
                q.minCount = jObj.optInt("min_count",-1);
            }

            if (jObj.has("attach")) {
                int[] attach = parseAttach(jObj.optString("attach"));
                // attachQuestionId and attachChoiceId stay -1 unless "attach" parses into exactly
                // two numbers.
                if (attach != null && attach.length == 2) {
                    q.attachQuestionId = attach[0];
                    q.attachChoiceId = attach[1];
                }
            }

            return q;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Splits a "question-choice" pair such as "3-1" into [3, 1]. Text with other than two parts,
     * like "3" or "3-1-2", gives null. Non-numeric parts give null through the caught
     * NumberFormatException. A leading minus also yields null, because "-1-2" splits into three
     * parts.
     */
    private int[] parseAttach(String text) {
        try {
            if (!TextUtils.isEmpty(text)) {
                String[] arText = text.split("-");
                if (arText.length == 2) {
                    return new int[]{Integer.parseInt(arText[0]), Integer.parseInt(arText[1])};
                }
            }
        } catch (NumberFormatException e) {

        }
        return null;
    }
}

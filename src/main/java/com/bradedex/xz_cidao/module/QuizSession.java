/*
 * Holds one quiz page set in a single shared session: questions parsed from server JSON, the
 * user's answer sheets, grading totals and the exam timing groups. parseQuestionData resets
 * everything, builds a Quest2 per entry of question_page, hands out queued answer strings and
 * photo URLs to those pages in order, then loads saved answers and quiz ids. Grading runs through
 * regrade, which either adds one point per correct item page by page or, when a grade config
 * exists, sums weighted group ratios. Completion checks, serialization with toJson and the
 * instructions text all read the same maps, so parseQuestionData must run before any of them.
 */
package com.bradedex.xz_cidao.module;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import com.bradedex.xz_cidao.module.Question2.ChoiceQuestion;
import com.bradedex.xz_cidao.module.Question2.MatchQuestion;
import com.bradedex.xz_cidao.tool.AppUtils;
import com.bradedex.xz_cidao.tool.TextSimilarityMatcher;
import com.bradedex.xz_cidao.tool.UserPrefs;
import com.bradedex.xz_cidao.ui.widget.furigana.FuriganaUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 测验会话（单例）。
 * <p>
 * 负责：
 * 1. 解析页面配置项（分组、考试时间、评分规则）。
 * 2. 维护当前页面所有题目数据。
 * 3. 缓存答案、提交状态，并提供"已完成"检测。
 * 4. 控制可见题目范围。
 */

public class QuizSession {
    /**
     * Server-side status codes compared against userAnswerStat; parseQuestionData treats "2" and
     * "3" as already submitted.
     */
    public static final String STAT_ONE = "1";
    public static final String STAT_TWO = "2";
    public static final String STAT_THREE = "3";
    public static final String STAT_GRADING = "grading";
    public static final String STAT_ANSWERING = "answering";
    public static final String STAT_DEFAULT = STAT_ONE;

    /**
     * Lazily created on the first getInstance call and shared afterwards, so each parse replaces
     * the previous session's data.
     */
    private static QuizSession instance;
    private String baseUrl;
    private int questionIndex;
    /**
     * Local workflow status: starts as answering, becomes graded after regrade, and submitted
     * either from server status or from setAnswerStat.
     */
    private String answerStat = STAT_ANSWERING;
    private String userAnswerStat; // 服务器返回的答案状态
    /**
     * Keyed by the page's position in the question_page array, which is also its quest index.
     */
    private Map<Integer, Quest2> questions = new HashMap<>();
    /**
     * Keyed by each sheet's pageIndex, so one sheet per page; a later sheet for the same page
     * replaces the earlier one.
     */
    private Map<Integer, AnswerSheet> userAnswers = new HashMap<>();
    private float gradePoint = 0.f;
    /**
     * Scratch counters that scoreQuestion and gradeQuestionItems reset to zero for each page
     * before gradeItem increments them.
     */
    private int correctCount = 0;
    private int wrongCount = 0;
    private int minVersionCode = 0;
    /**
     * FIFO queues filled by parseQuestionData and drained by assignPending, page by page, in
     * question_page order.
     */
    private List<String> pendingAnswers = new ArrayList<>();
    private List<String> pendingPhotos = new ArrayList<>();
    private boolean editable = true;
    /**
     * Total exam time: the sum of every group's answer time plus the rest time of every group but
     * the last.
     */
    private int durationMinutes = 0;
    private List<QuizGroup> groups = new ArrayList<>();
    /**
     * Null unless page_config holds a grade object; hasGrade also needs at least one grade group.
     */
    private GradeConfig grade;
    /**
     * Cache of per-group results filled by computeGroupScores and read lazily through
     * getGradedGroups.
     */
    private List<GroupResult> gradedGroups = new ArrayList<>();

    // region 单例

    /**
     * 单例构造。
     */
    private QuizSession() {
    }

    /**
     * 获取单例实例。
     */
    public static QuizSession getInstance() {
        if (instance == null) {
            instance = new QuizSession();
        }
        return instance;
    }

    // endregion

    // region 核心流程

    /**
     * 使用后台返回的 JSON 初始化会话。
     */
    public int parseQuestionData(int currentQuestIndex, String quizJsonStr,
                                 List<String> answers,
                                 List<String> photoUrls,
                                 String baseUrl,
                                 boolean isOnline) {
        // Clears the previous session first, so queued answers and maps never mix data from two
        // pages.
        reset();
        // Copies the caller's lists into the internal queues, which assignPending then consumes.
        if (answers != null && !answers.isEmpty()) {
            this.pendingAnswers.addAll(answers);
        }
        if (photoUrls != null && !photoUrls.isEmpty()) {
            this.pendingPhotos.addAll(photoUrls);
        }
        try {
            // The page content is a JSON string nested inside question_page_data, hence the second
            // parse.
            JSONObject contentObject = new JSONObject(quizJsonStr);
            JSONObject jsonObject = contentObject.getJSONObject("question_page_data");
            String contentStr = jsonObject.optString("question_page_content");
            JSONObject questJsonObj = new JSONObject(contentStr);
            minVersionCode = questJsonObj.optInt("minimum_version_code");
            // Returns -1 without loading questions when the app's version code is lower than the
            // required minimum; a JSON error returns 1 and success returns 0.
            if (minVersionCode > UserPrefs.getVersionCode()) {
                return -1;
            }
            // Media paths inside each question are resolved against this combined base, e.g. the
            // caller's host plus the page's base_url suffix.
            this.baseUrl = baseUrl + questJsonObj.optString("base_url");

            groups.clear();
            if (questJsonObj.has("page_config")) {
                parsePageConfig(questJsonObj);
            }

            // 创建测验对象
            JSONArray questArray = questJsonObj.getJSONArray("question_page");
            // Order matters: pages are built and given their queued answers in array order, so the
            // first page consumes the first queued strings.
            for (int i = 0; i < questArray.length(); i++) {
                JSONObject itemObject = questArray.getJSONObject(i);
                Quest2 questObj = new Quest2(this.baseUrl, itemObject);
                questObj.setQuestIndex(i);
                assignPending(questObj, isOnline);
                this.questions.put(questObj.getQuestIndex(), questObj);
            }
            // optString yields an empty string when the field is absent, so the equals checks
            // below are reached with a non-null value.
            userAnswerStat = contentObject.optString("user_answer_stat");
            // Status "2" or "3" from the server marks the whole session as submitted.
            if (userAnswerStat.equals(STAT_TWO) || userAnswerStat.equals(STAT_THREE)) {
                answerStat = "submitted";
            }
            String gradePointStr = contentObject.optString("user_answer_grade_point");
            if (!TextUtils.isEmpty(gradePointStr)) {
                gradePoint = Float.valueOf(gradePointStr);
            }
            // The user_answer string is read here into sheets and parsed again by parseUserAnswer
            // below, which re-creates the same sheets and also reads its quiz_id_list.
            String userAnswerStr = contentObject.optString("user_answer");
            if (!TextUtils.isEmpty(userAnswerStr)) {
                JSONObject userAnswerObject = new JSONObject(userAnswerStr);
                if (userAnswerObject.has("user_answer_array")) {
                    JSONArray answerArray = userAnswerObject.getJSONArray("user_answer_array");
                    for (int i = 0; i < answerArray.length(); i++) {
                        JSONObject answerObj = answerArray.getJSONObject(i);
                        AnswerSheet answer = new AnswerSheet(answerObj);
                        userAnswers.put(answer.pageIndex, answer);

                    }
                }
            }

            // parseUserAnswer reads user_answer_stat from the nested object, so whenever
            // user_answer is present its value, or answering by default, replaces the submitted
            // status set above.
            if (!TextUtils.isEmpty(userAnswerStr)) {
                JSONObject userAnswerObj = parseUserAnswer(userAnswerStr);
                if (userAnswerObj != null) {
                    applyAnswerItems(userAnswerObj);
                }
            }
            // Only reached on success; on the early returns the page number stays at the 0 set by
            // reset.
            questionIndex = currentQuestIndex;
        } catch (JSONException e) {
            e.printStackTrace();
            return 1;
        }
        return 0;
    }

    /**
     * 解析页面配置项（分组、考试时间、评分规则）。
     */
    private void parsePageConfig(JSONObject rootJson) throws JSONException {
        // Both sections are optional; groups are parsed only when "group" exists and the grade
        // config only when "grade" exists.
        JSONObject pageConfig = rootJson.getJSONObject("page_config");
        if (pageConfig.has("group")) {
            // Recomputed from scratch here: for groups of 40 min with 10 rest and 60 min with 15
            // rest, the total is 40 + 10 + 60 = 110, because the last group's rest is not counted.
            durationMinutes = 0;
            JSONArray groupArray = pageConfig.getJSONArray("group");
            for (int i = 0; i < groupArray.length(); i++) {
                JSONObject groupObj = groupArray.getJSONObject(i);
                QuizGroup group = new QuizGroup();
                group.index = i;
                group.title = groupObj.getString("title");
                group.durationMinutes = groupObj.optInt("answer_duration", 0);
                group.restMinutes = groupObj.optInt("rest_duration", 0);
                // page_id lists the page indexes belonging to the group; getGroupByPage and the
                // grading code look pages up by these values.
                JSONArray pageIdArray = groupObj.getJSONArray("page_id");
                List<Integer> pageIds = new ArrayList<>();
                for (int j = 0; j < pageIdArray.length(); j++) {
                    pageIds.add(pageIdArray.getInt(j));
                }
                group.pageIds = pageIds;
                groups.add(group);
                durationMinutes += group.durationMinutes;
                if (i < groupArray.length() - 1) {
                    durationMinutes += group.restMinutes;
                }
            }
        }
        if (pageConfig.has("grade")) {
            JSONObject gradeObj = pageConfig.getJSONObject("grade");
            grade = new GradeConfig();
            // The overall pass score is compared by isPassed with the summed group ratios in
            // gradePoint.
            grade.passScore = gradeObj.getInt("pass_score");
            List<GradeGroup> gradeGroupList = new ArrayList<>();
            JSONArray gradeGroupArray = gradeObj.getJSONArray("grade_group");
            for (int i = 0; i < gradeGroupArray.length(); i++) {
                JSONObject gradeGroupObj = gradeGroupArray.getJSONObject(i);
                GradeGroup gradeGroup = new GradeGroup();
                gradeGroup.title = gradeGroupObj.getString("title");
                // score is the weight of the group in the final result and pass_score the minimum
                // weighted ratio that group needs.
                gradeGroup.score = gradeGroupObj.getInt("score");
                gradeGroup.passScore = gradeGroupObj.getInt("pass_score");
                JSONArray pageIdArray = gradeGroupObj.getJSONArray("page_id");
                List<Integer> pageIds = new ArrayList<>();
                for (int j = 0; j < pageIdArray.length(); j++) {
                    pageIds.add(pageIdArray.getInt(j));
                }
                gradeGroup.pageIds = pageIds;
                gradeGroupList.add(gradeGroup);
            }
            grade.groups = gradeGroupList;
        }
    }

    /**
     * 对单页评分并累加得分。
     */
    public void scoreQuestion(int questionIndex) {
        // Does nothing when the page or its sheet is missing, so unanswered pages add no points.
        Quest2 quest2 = getQuestion(questionIndex);
        AnswerSheet answers = getUserAnswer(questionIndex);
        if (quest2 != null && answers != null) {
            // Counters are per page; gradeItem increments them and only the correct count is added
            // to the running total.
            correctCount = 0;
            wrongCount = 0;
            int questCount = quest2.getQuestionCount();
            for (int i = 0; i < questCount; i++) {
                Question2 questionItem = quest2.getQuestion(i);
                Question answer = answers.getAnswer(questionItem.getIndex());
                gradeItem(questionItem, answer);
            }
            // One point per correct item: a page with three choice items of which two are right
            // adds 2 to gradePoint.
            gradePoint += correctCount * 1;
            answers.setState("graded");
        }
    }

    /**
     * 解析用户已写入的答案数据。
     */
    public JSONObject parseUserAnswer(String userAnswerStr) {
        // Returns the quiz_id_list object, or null when the input is empty, the list is absent or
        // the JSON cannot be parsed.
        JSONObject pageQuizIdObj = null;
        if (TextUtils.isEmpty(userAnswerStr)) {
            return null;
        }
        try {
            JSONObject userAnserObject = new JSONObject(userAnswerStr);
            // Also updates the session's status and grade point as a side effect, defaulting the
            // status to answering.
            answerStat = userAnserObject.optString("user_answer_stat", STAT_ANSWERING);
            String gradePointStr = userAnserObject.optString("user_answer_grade_point");
            if (!TextUtils.isEmpty(gradePointStr)) {
                gradePoint = Float.valueOf(gradePointStr);
            }
            if (userAnserObject.has("user_answer_array")) {
                JSONArray answerArray = userAnserObject.getJSONArray("user_answer_array");
                for (int i = 0; i < answerArray.length(); i++) {
                    JSONObject answerObj = answerArray.getJSONObject(i);
                    AnswerSheet answer = new AnswerSheet(answerObj);
                    userAnswers.put(answer.pageIndex, answer);

                }
            }
            // optJSONObject returns null when quiz_id_list is missing, which applyAnswerItems then
            // ignores.
            pageQuizIdObj = userAnserObject.optJSONObject("quiz_id_list");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return pageQuizIdObj;
    }

    // endregion

    // region 辅助逻辑

    /**
     * 为每道题按需分配已缓存的答案/图片。
     */
    private void assignPending(Quest2 quest2, boolean isOnline) {
        if (quest2 == null) {
            return;
        }
        // One queued answer string is needed per recording on the page.
        int needAnswerCount = quest2.getRecordCount();
        if (isOnline) {
            // In online mode an input page takes one extra queued answer; e.g. an input page with
            // two recordings takes three strings.
            if ("input".equals(quest2.getType())) {
                needAnswerCount++;
            }
        }
        int needPhotoUrlCount = quest2.getTakePhotoCount();
        if (needAnswerCount > 0) {
            List<String> answers = new ArrayList<>();
            // Stops early when the queue runs dry, so the page receives fewer answers than it
            // needs rather than an error.
            for (int i = 0; i < needAnswerCount; i++) {
                if (pendingAnswers.size() > 0) {
                    answers.add(pendingAnswers.get(0));
                    pendingAnswers.remove(0);
                } else {
                    break;
                }
            }
            // Called whenever the page needs answers, so an empty list is set if the queue was
            // already empty.
            quest2.setAnswers(answers);
        }
        if (needPhotoUrlCount > 0) {
            List<String> thumbUrls = new ArrayList<>();
            for (int i = 0; i < needPhotoUrlCount; i++) {
                if (pendingPhotos.size() > 0) {
                    thumbUrls.add(pendingPhotos.get(0));
                    pendingPhotos.remove(0);
                } else {
                    break;
                }
            }
            quest2.setPhotoUrls(thumbUrls);
        }
    }

    /**
     * 评分单项答案。
     */
    private void gradeItem(Question2 questionData, Question answerData) {
        // A missing question or answer changes no counters, so such items count as neither right
        // nor wrong.
        if (questionData == null) {
            return;
        }
        if (answerData == null) {
            return;
        }
        boolean isRight = true;
        // Both the question and the answer must be choice types for this branch; mismatched pairs
        // fall through to the later branches.
        if (questionData instanceof ChoiceQuestion && answerData instanceof Question.ChoiceQuestion) {
            // 选择题
            ChoiceQuestion question = (ChoiceQuestion) questionData;
            Question.ChoiceQuestion answer = (Question.ChoiceQuestion) answerData;
            List<Integer> rightAnswers = question.getCorrectAnswers();
            List<Integer> choices = answer.getChoices();
            // A different number of selected and correct choices marks the item wrong at once.
            if (rightAnswers == null || choices == null || rightAnswers.size() != choices.size()) {
                isRight = false;
            }
            if (isRight) {
                // For select_choice the option texts are compared position by position: correct
                // index list [1, 3] and chosen [2, 3] are right only if options 1 and 2 carry the
                // same text.
                if ("select_choice".equals(questionData.getQuestionType())) {
                    // 判断文字
                    List<String> optionList = question.getChoices();
                    // When the option list is null or shorter than the chosen list, the text check
                    // is skipped and the item stays right.
                    if (optionList != null && optionList.size() >= choices.size()) {
                        for (int i = 0; i < rightAnswers.size(); i++) {
                            String correctText = optionList.get(rightAnswers.get(i));
                            if (correctText == null) {
                                correctText = "";
                            }
                            String choiceText = optionList.get(choices.get(i));
                            if (choiceText == null) {
                                choiceText = "";
                            }
                            if (!correctText.equals(choiceText)) {
                                isRight = false;
                                break;
                            }
                        }
                    }

                } else {
                    // Sizes already match here, so order is ignored: correct [0, 2] and chosen [2,
                    // 0] count as right.
                    isRight = rightAnswers.containsAll(choices);
                }
            }
            if (isRight) {
                answer.setGrade(true);
                correctCount++;
            } else {
                answer.setGrade(false);
                wrongCount++;
            }
        } else if (questionData instanceof MatchQuestion && answerData instanceof Question.BlankQuestion) {
            // 填空题
            MatchQuestion question = (MatchQuestion) questionData;
            Question.BlankQuestion answer = (Question.BlankQuestion) answerData;
            // Each blank is graded on its own, so one match item can add several correct and wrong
            // counts.
            List<String> rightAnswers = question.getAnswers();
            Map<Integer, String> userAnswers = answer.getAnswers();
            if (rightAnswers == null) {
                return;
            }
            // Without any user text every expected blank counts as wrong; e.g. three blanks add 3
            // to wrongCount.
            if (userAnswers == null) {
                wrongCount += rightAnswers.size();
                return;
            }
            for (int i = 0; i < rightAnswers.size(); i++) {
                // Blanks are keyed by position; a missing key counts as wrong without marking the
                // answer.
                if (userAnswers.containsKey(i)) {
                    // User text is unescaped from unicode escapes before fuzzy matching against
                    // the single expected string, using the matcher's own score threshold.
                    String userText = AppUtils.fromUnicodeEscape(userAnswers.get(i));
                    if (TextSimilarityMatcher.getInstance()
                            .matchFuzzy(userText, new String[]{rightAnswers.get(i)}, TextSimilarityMatcher.getInstance().score)) {
                        answer.setRight(i, true);
                        correctCount++;
                    } else {
                        answer.setRight(i, false);
                        wrongCount++;
                    }
                } else {
                    wrongCount++;
                }
            }
        } else if (answerData instanceof Question.ImageQuestion) {
            // 拍照题
            correctCount++;
        }
    }

    /**
     * 按当前评分规则重新评分。
     */
    public void regrade() {
        // Starts from zero so repeated regrades do not add to an earlier total.
        gradePoint = 0.f;

        // With a grade config the result is the sum of weighted group ratios; otherwise every page
        // is scored with one point per correct item.
        if (hasGrade()) {
            computeGroupScores();
        } else {
            if (questions == null || questions.isEmpty()) {
                return;
            }
            Set<Integer> keys = questions.keySet();
            Iterator<Integer> iter = keys.iterator();
            while (iter.hasNext()) {
                Integer questionIndex = iter.next();
                scoreQuestion(questionIndex);
            }
        }
        // A submitted session keeps its status; any other status becomes graded.
        if (!"submitted".equals(answerStat)) {
            answerStat = "graded";
        }
    }

    /**
     * 判断当前页面是否全部完成答题。
     */
    public boolean isAllComplete() {
        // An empty session counts as complete, so callers can proceed when no questions were
        // loaded.
        if (questions == null || questions.isEmpty()) {
            return true;
        }
        Set<Integer> keys = questions.keySet();
        Iterator<Integer> iter = keys.iterator();
        while (iter.hasNext()) {
            Integer questionIndex = iter.next();
            // Stops at the first page that has any unfinished item.
            if (!isQuestionComplete(questionIndex)) {
                return false;
            }
        }
        return true;
    }

    /**
     * 判断是否存在本地答案。
     */
    public boolean hasUserAnswers() {
        return userAnswers != null && !userAnswers.isEmpty();
    }

    /**
     * 是否已经提交。
     */
    public boolean isSubmitted() {
        return "submitted".equals(answerStat);
    }

    public boolean isStatOne() {
        return STAT_ONE.equals(userAnswerStat);
    }

    public boolean isStatThree() {
        return STAT_THREE.equals(userAnswerStat);
    }

    /**
     * 当前是否可编辑。
     */
    public boolean isEditable() {
        return editable;
    }

    public boolean isPassed() {
        // Without a grade config every result passes.
        if (!hasGrade()) {
            return true;
        } else {
            // 有任何一组不及格则不通过
            List<GroupResult> items = getGradedGroups();
            // getGradedGroups may run regrade, which also recomputes gradePoint before the final
            // comparison below.
            for (GroupResult groupResult : items) {
                if (!groupResult.isPassed()) {
                    return false;
                }
            }
        }
        // The overall check compares the summed weighted ratios with the config's pass score, e.g.
        // 62.5 passes a threshold of 60.
        return gradePoint >= grade.passScore;
    }

    /**
     * 重置会话，清除所有缓存数据。
     */
    public void reset() {
        // Clears every queue, map and counter back to its initial value, including the grade
        // config and groups.
        pendingAnswers.clear();
        pendingPhotos.clear();
        questions.clear();
        userAnswers.clear();
        answerStat = STAT_ANSWERING;
        userAnswerStat = "";
        gradePoint = 0.f;
        minVersionCode = 0;
        correctCount = 0;
        wrongCount = 0;
        questionIndex = 0;
        baseUrl = "";
        editable = true;
        durationMinutes = 0;
        groups.clear();
        gradedGroups.clear();
        grade = null;
    }

    /**
     * 将缓存状态序列化为 JSON 字符串（提交或保存）。
     */
    public String toJson() {
        try {
            JSONObject retObj = new JSONObject();
            retObj.put("user_answer_stat", answerStat);
            // Locale.US keeps a dot as decimal separator, so 12.34 is written as "12.3" whatever
            // the device locale.
            retObj.put("user_answer_grade_point", String.format(Locale.US, "%.1f", gradePoint));
            JSONArray arrayObj = new JSONArray();
            // Sheets whose JSON is empty are left out of the array.
            if (userAnswers.size() > 0) {
                Set<Integer> keys = userAnswers.keySet();
                Iterator<Integer> iter = keys.iterator();
                while (iter.hasNext()) {
                    Integer key = iter.next();
                    AnswerSheet answer = userAnswers.get(key);
                    JSONObject answerObj = answer.toJson();
                    if (answerObj.length() > 0) {
                        arrayObj.put(answerObj);
                    }
                }
            }
            retObj.put("user_answer_array", arrayObj);
            return retObj.toString();
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        // Returns an empty string only when building the JSON throws.
        return "";
    }

    /**
     * Gathers the media URLs of every loaded page into one list, in the map's iteration order.
     */
    public List<String> collectAllTexts() {
        List<String> texts = new ArrayList<>();
        Collection<Quest2> quest2s = questions.values();
        for (Quest2 question : quest2s) {
            texts.addAll(question.collectMediaUrls());
        }
        return texts;
    }

    /**
     * 答案状态标识。
     */
    public String getAnswerStat() {
        return answerStat;
    }

    /**
     * 设置答案状态（answering/submitted）。
     */
    public void setAnswerStat(String answerStat) {
        // Empty values are ignored, so the status can never be cleared through this setter.
        if (TextUtils.isEmpty(answerStat)) {
            return;
        }
        this.answerStat = answerStat;
    }

    /**
     * 设置全局可编辑性。
     */
    public void setEditable(boolean editable) {
        // Shows every page when editable and hides every page when not.
        this.editable = editable;
        Collection<Quest2> quest2s = questions.values();
        for (Quest2 question : quest2s) {
            question.setVisible(editable);
        }
    }

    /**
     * 更新题目状态字符串。
     */
    public void setQuestionStat(int questIndex, String stat) {
        // Empty states are ignored, and pages without a sheet are left unchanged.
        if (TextUtils.isEmpty(stat)) {
            return;
        }
        AnswerSheet userAnswer = getUserAnswer(questIndex);
        if (userAnswer != null) {
            userAnswer.setState(stat);
        }
    }

    /**
     * 设置服务器返回的答案状态字段。
     */
    public void setUserAnswerStat(String userAnswerStat) {
        this.userAnswerStat = userAnswerStat;
    }

    /**
     * 应用服务器下发的 quiz_id_list，键为"页号-子题号"。
     */
    public void applyAnswerItems(JSONObject quizIdObj) {
        // Each key "page-item" sets the quiz id of that item; e.g. key "3-1" with value 57 sets
        // item 1 of page 3 to 57.
        if (quizIdObj == null) {
            return;
        }
        Iterator<String> iter = quizIdObj.keys();
        while (iter.hasNext()) {
            String key = iter.next();
            if (TextUtils.isEmpty(key)) {
                continue;
            }
            // Keys without a dash are skipped; with more than two parts, only the first and last
            // are used.
            String[] parts = key.split("-");
            if (parts != null && parts.length >= 2) {
                // Integer.parseInt throws NumberFormatException when a part is not numeric.
                int pageIndex = Integer.parseInt(parts[0]);
                int itemIndex = Integer.parseInt(parts[parts.length - 1]);
                int quizId = quizIdObj.optInt(key);
                questions.get(pageIndex).getQuestion(itemIndex).setQuizId(quizId);
            }
        }
    }

    /**
     * 清空答案列表但保留题目结构。
     */
    public void clearAnswers() {
        // Keeps the questions, groups and grade config, so the same page can be answered again
        // from scratch.
        userAnswers.clear();
        gradePoint = 0.f;
        gradedGroups.clear();
        correctCount = 0;
        wrongCount = 0;
        answerStat = STAT_ANSWERING;
        userAnswerStat = "";
    }

    /**
     * 创建用户答案对象。
     */
    public AnswerSheet createUserAnswer(int pageIndex) {
        if (userAnswers == null) {
            userAnswers = new HashMap<>();
        }
        // Replaces any existing sheet for the page with a new empty one.
        AnswerSheet answerSheet = new AnswerSheet(pageIndex);
        userAnswers.put(pageIndex, answerSheet);
        return answerSheet;
    }

    /**
     * 仅展示指定索引范围的题目。
     */
    public void setRangeEditable(int startIndex, int endIndex) {
        Collection<Quest2> quest2s = questions.values();
        for (Quest2 question : quest2s) {
            // Both bounds are inclusive: a range of 2 to 4 shows pages 2, 3 and 4 and hides all
            // others.
            question.setVisible(startIndex <= question.getQuestIndex() && question.getQuestIndex() <= endIndex);
        }
    }

    // endregion

    // region 进度判定

    /**
     * 计算所有未完成的题目及其具体子题。
     */
    public TreeMap<Integer, List<Integer>> getIncompleteItems() {
        // Returns null, not an empty map, when no questions are loaded.
        if (questions == null || questions.isEmpty()) {
            return null;
        }
        TreeMap<Integer, List<Integer>> incompleteList = new TreeMap<>();
        List<Quest2> quest2s = new ArrayList<>(questions.values());
        // Sorts pages by quest index so the result is built in page order.
        Collections.sort(quest2s, new Comparator<Quest2>() {
            @Override
            public int compare(Quest2 lhs, Quest2 rhs) {
                return lhs.getQuestIndex() - rhs.getQuestIndex();
            }
        });
        for (int i = 0; i < quest2s.size(); i++) {
            List<Integer> incompleteItems = getIncompleteItemsOf(quest2s.get(i).getQuestIndex());
            // Pages with nothing left to answer are left out of the map.
            if (incompleteItems != null && !incompleteItems.isEmpty()) {
                incompleteList.put(quest2s.get(i).getQuestIndex(), incompleteItems);
            }
        }
        return incompleteList;
    }

    /**
     * 获取单题的未完成子项。
     */
    public List<Integer> getIncompleteItemsOf(int questIndex) {
        Quest2 quest2 = getQuestion(questIndex);
        // Returns item positions within the page, not the items' own index values.
        AnswerSheet answers = getUserAnswer(questIndex);
        if (quest2 == null) {
            return null;
        }
        List<Integer> incompleteItems = new ArrayList<>();
        int questCount = quest2.getQuestionCount();
        for (int i = 0; i < questCount; i++) {
            // Without a sheet every item on the page is reported as unfinished.
            if (answers == null) {
                incompleteItems.add(i);
            } else {
                Question2 questionItem = quest2.getQuestion(i);
                Question answer = answers.getAnswer(questionItem.getIndex());
                // Sets the required blank count from the expected answers before the completeness
                // check, so a blank answer is judged against the number of blanks the question
                // has.
                if (answer instanceof Question.BlankQuestion && questionItem instanceof MatchQuestion) {
                    ((Question.BlankQuestion) answer).setRequiredCount(((MatchQuestion) questionItem).getAnswers().size());
                }
                if (!isItemAnswered(answer)) {
                    incompleteItems.add(i);
                }
            }
        }
        return incompleteItems;
    }

    /**
     * 判定单个答案是否完成。
     */
    public boolean isItemAnswered(Question answerData) {
        // A missing answer is never complete; otherwise the answer's own isComplete decides.
        if (answerData == null) {
            return false;
        }
        return answerData.isComplete();
    }

    /**
     * Returns the sheet's isGraded result; no answers are compared here.
     */
    public boolean isAnswerCorrect(int questIndex) {
        AnswerSheet answers = getUserAnswer(questIndex);
        return answers != null && answers.isGraded();
    }

    /**
     * Returns the sheet's isSubmitted result for the page.
     */
    public boolean isAnswerIncorrect(int questIndex) {
        AnswerSheet answers = getUserAnswer(questIndex);
        return answers != null && answers.isSubmitted();
    }

    public void submitQuestion(int questIndex) {
        setQuestionStat(questIndex, "submitted");
    }

    /**
     * A page that does not exist counts as complete, while an existing page without a sheet does
     * not.
     */
    public boolean isQuestionComplete(int questIndex) {
        Quest2 quest2 = getQuestion(questIndex);
        AnswerSheet answers = getUserAnswer(questIndex);
        if (quest2 == null) {
            return true;
        }
        if (answers == null) {
            return false;
        }
        int questCount = quest2.getQuestionCount();
        for (int i = 0; i < questCount; i++) {
            Question2 questionItem = quest2.getQuestion(i);
            Question answer = answers.getAnswer(questionItem.getIndex());
            // Required blank counts are updated as in getIncompleteItemsOf before each item is
            // checked.
            if (answer instanceof Question.BlankQuestion && questionItem instanceof MatchQuestion) {
                ((Question.BlankQuestion) answer).setRequiredCount(((MatchQuestion) questionItem).getAnswers().size());
            }
            if (!isItemAnswered(answer)) {
                return false;
            }
        }
        return true;
    }

    // endregion

    // region 便捷访问

    /**
     * 页面编号。
     */
    public int getQuestionIndex() {
        return questionIndex;
    }

    /**
     * 服务器要求的最低版本号。
     */
    public int getMinVersionCode() {
        return minVersionCode;
    }

    /**
     * 根据题号获取题目对象。
     */
    public Quest2 getQuestion(int questIndex) {
        // Returns null for unknown page numbers instead of throwing.
        if (questions == null || !questions.containsKey(questIndex)) {
            return null;
        }
        return questions.get(questIndex);
    }

    /**
     * 题目页总数。
     */
    public int getQuestionCount() {
        if (questions != null) {
            return questions.size();
        }
        return 0;
    }

    /**
     * 根据题目下标获取用户答案对象。
     */
    public AnswerSheet getUserAnswer(int questIndex) {
        // Returns null when the page has no sheet yet; createUserAnswer adds one.
        if (userAnswers == null || !userAnswers.containsKey(questIndex)) {
            return null;
        }
        return userAnswers.get(questIndex);
    }

    /**
     * 获取单个题目的状态。
     */
    public String getAnswerStatOf(int questionIndex) {
        AnswerSheet answerSheet = getUserAnswer(questionIndex);
        if (answerSheet != null) {
            return answerSheet.getState();
        }
        // Pages without a sheet report answering.
        return STAT_ANSWERING;
    }

    public int getDurationMinutes() {
        return durationMinutes;
    }

    public List<GroupResult> getGradedGroups() {
        // Computes the group results lazily on first access when a grade config exists; this runs
        // regrade, which resets gradePoint and may change the status.
        if (gradedGroups.isEmpty() && hasGrade()) {
            regrade();
        }
        return gradedGroups;
    }


    public int getRoundedGradePoint() {
        // Math.round rounds halves up, so 2.5 becomes 3.
        return Math.round(gradePoint);
    }

    public float getGradePoint() {
        return gradePoint;
    }

    public List<QuizGroup> getGroups() {
        return groups;
    }

    public QuizGroup getGroupByPage(int pageIndex) {
        // Returns the first group whose page list contains the page, or null when none does.
        for (QuizGroup group : groups) {
            if (group.pageIds != null && group.pageIds.contains(pageIndex)) {
                return group;
            }
        }
        return null;
    }

    /**
     * 生成照片复盘数据列表。
     */
    @SuppressLint("DefaultLocale")
    public String buildPhotoReviewUrls() {
        // Builds one entry per image answer that has at least one image path, only on pages of
        // type photo_review.
        JSONArray urlArray = new JSONArray();
        if (userAnswers != null && !userAnswers.isEmpty()) {
            Set<Integer> keys = userAnswers.keySet();
            Iterator<Integer> iter = keys.iterator();
            while (iter.hasNext()) {
                Integer key = iter.next();
                Quest2 quest2 = questions.get(key);
                if ("photo_review".equals(quest2.getType())) {
                    AnswerSheet answerSheet = userAnswers.get(key);

                    // Every answer on a "photo_review" page is cast to Question.ImageQuestion. Any other
                    // answer type there throws ClassCastException.
                    Set<Integer> answerKeys = answerSheet.answers.keySet();
                    Iterator<Integer> answerIter = answerKeys.iterator();
                    while (answerIter.hasNext()) {
                        Integer answerKey = answerIter.next();
                        Question.ImageQuestion photoAnswer = (Question.ImageQuestion) answerSheet.answers.get(answerKey);
                        if (photoAnswer.getImagePaths() != null && photoAnswer.getImagePaths().size() > 0) {
                            try {
                                JSONObject imgUrlObj = new JSONObject();
                                // The display text uses one-based numbers: session page 5, quest 0
                                // and item 1 give "PhotoReview-5-1-2".
                                String text = String.format("PhotoReview-%d-%d-%d", getQuestionIndex(), quest2.getQuestIndex() + 1, photoAnswer.getQuestionIdx() + 1);
                                imgUrlObj.put("text", text);
                                JSONArray imgArray = new JSONArray(photoAnswer.getImagePaths());
                                imgUrlObj.put("photo_review_image_urls", imgArray);
                                // The quiz key stays zero-based, matching the "page-item" keys
                                // read by applyAnswerItems, e.g. "0-1".
                                String questKey = String.format("%d-%d", quest2.getQuestIndex(), photoAnswer.getQuestionIdx());
                                imgUrlObj.put("quiz_key", questKey);
                                if (!TextUtils.isEmpty(imgUrlObj.toString())) {
                                    // Each array entry is the object's JSON string, not the object
                                    // itself.
                                    urlArray.put(imgUrlObj.toString());
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                }
            }
        }
        // Returns null instead of an empty array when no photos were found.
        if (urlArray.length() > 0) {
            return urlArray.toString();
        }
        return null;
    }

    /**
     * 统计可评分的子项总数。
     */
    public int countItems() {
        // Returns 0 when no questions are loaded.
        if (questions == null || questions.isEmpty()) {
            return 0;
        }
        int count = 0;
        Set<Integer> keys = questions.keySet();
        Iterator<Integer> iter = keys.iterator();
        while (iter.hasNext()) {
            Integer key = iter.next();
            Quest2 quest2 = getQuestion(key);
            if (quest2 == null) {
                continue;
            }
            int itemCount = quest2.getQuestionCount();
            for (int i = 0; i < itemCount; i++) {
                Question2 questionItem = quest2.getQuestion(i);
                if (questionItem == null) {
                    continue;
                }
                // Match items count once per expected blank and choice items once each; on
                // photo_review pages every other item also counts once, while other item types
                // elsewhere count zero.
                if (questionItem instanceof MatchQuestion) {
                    count += ((MatchQuestion) questionItem).getAnswers().size();
                } else if (questionItem instanceof ChoiceQuestion || "photo_review".equals(quest2.getType())) {
                    count++;
                }
            }

        }
        return count * 1;
    }

    public boolean hasGroups() {
        return groups != null && groups.size() > 0;
    }

    public boolean hasGrade() {
        return grade != null && grade.groups != null && grade.groups.size() > 0;
    }

    /**
     * 构建考试须知文案。
     */
    public String buildInstructions(boolean isFirst) {
        // End times are shown as wall-clock times from now: starting at 09:00 with 40 minutes, 10
        // minutes rest and then 60 minutes gives 09:40, then 10:50.
        long startTime = System.currentTimeMillis();
        SimpleDateFormat hmFormat = new SimpleDateFormat("HH:mm");
        StringBuilder notification = new StringBuilder();
        notification.append("模拟考试严格按照正规考试流程进行，<font color='#ff5722'>考试中严禁退出APP，否则将按弃考处理，</font>评分为零！<br>");
        if (isFirst) {
            notification.append("<strong>正式开始前，请保证不受其他应用及事情干扰，在安静舒适的环境下并且预留足够的时间考试！</strong><br>");
        } else {
            notification.append("<strong>重新考试的得分不会记为最终得分，只让用户感受正规考试的整体流程及体验，请以第一次模拟考试分数为准。</font></strong><br>");
        }
        // The schedule part is only added when page_config defined groups.
        if (groups != null && groups.size() > 0) {
            notification.append("<br>");
            notification.append(String.format("本次考试时间为%d分钟，", durationMinutes));
            StringBuilder endTimes = new StringBuilder();
            for (int i = 0; i < groups.size(); i++) {
                QuizGroup group = groups.get(i);
                notification.append(String.format("第%d部分：%s", i + 1, group.title));
                // Groups with no answer time get no end time and do not move the clock.
                if (group.durationMinutes > 0) {
                    if (i < groups.size() - 1) {
                        endTimes.append(String.format("第%d部分%s交卷", i + 1, hmFormat.format(new Date(startTime + group.durationMinutes * 60 * 1000))));
                    } else {
                        endTimes.append(String.format("第%d部分%s交卷，考试结束", i + 1, hmFormat.format(new Date(startTime + group.durationMinutes * 60 * 1000))));
                    }
                    startTime += group.durationMinutes * 60 * 1000;
                }
                // The last group's rest is skipped, matching how durationMinutes is summed.
                if (group.restMinutes > 0 && i < groups.size() - 1) {
                    endTimes.append(String.format("，休息%d分钟", group.restMinutes));
                    startTime += group.restMinutes * 60 * 1000;
                }
                // Semicolons separate group titles and line breaks separate end times; the last
                // group ends its sentence instead.
                if (i < groups.size() - 1) {
                    notification.append("；");
                    endTimes.append("<br>");
                } else {
                    notification.append("。<br>");
                }
            }
            if (!TextUtils.isEmpty(endTimes.toString())) {
                notification.append(String.format("<br>%s", endTimes.toString()));
            }
        }
        return notification.toString();
    }

    // endregion


    public class GradeConfig {
        public int passScore;
        public List<GradeGroup> groups;
    }

    /**
     * Holds one grade group: its weight in score, its own pass threshold and the pages it covers.
     */
    public class GradeGroup {
        public String title;
        public int score;
        public int passScore;
        public List<Integer> pageIds;
    }

    /**
     * Holds one group's result: number of correct items in score and number of gradable items in
     * total.
     */
    public class GroupResult {
        public GradeGroup group;
        public int score;
        public int total;
        public float getRatio() {
            // Weighted ratio: a group weighted 60 with 15 of 20 items right gives 60 * 15 / 20 =
            // 45.0; with total 0 the float division gives infinity or NaN instead of throwing.
            return group.score * score * 1.0f / total;
        }

        public int getRoundedScore() {
            return Math.round(group.score * score * 1.0f / total);
        }

        public boolean isPassed() {
            // Passes when the weighted ratio reaches the group's pass score, e.g. 45.0 against 19.
            return getRatio() >= group.passScore;
        }
    }

    private void computeGroupScores() {
        // Rebuilt on every call so results do not pile up across regrades.
        gradedGroups.clear();
        for (GradeGroup group : grade.groups) {
            GroupResult result = gradeGroup(group);
            if (result != null) {
                // The overall grade point is the sum of the weighted group ratios.
                gradePoint += result.getRatio();
                gradedGroups.add(result);
            }
        }
    }

    private GroupResult gradeGroup(GradeGroup group) {
        // Groups without pages produce no result and add nothing to the grade point.
        if (group == null || group.pageIds == null || group.pageIds.isEmpty()) {
            return null;
        }
        int score = 0;
        int total = 0;
        for (int pageId : group.pageIds) {
            Quest2 quest2 = getQuestion(pageId);
            // Page ids that match no loaded page are skipped and add nothing to the total.
            if (quest2 == null) {
                continue;
            }
            int itemCount = quest2.getQuestionCount();
            for (int i = 0; i < itemCount; i++) {
                Question2 questionItem = quest2.getQuestion(i);
                // The total counts each expected blank of a match item and one for every other
                // item, so it can differ from countItems.
                if (questionItem instanceof MatchQuestion) {
                    total += ((MatchQuestion) questionItem).getAnswers().size();
                } else {
                    total++;
                }
            }
            AnswerSheet answers = getUserAnswer(pageId);
            // Pages without a sheet add to the total but score zero.
            score += gradeQuestionItems( quest2, answers);
        }
        GroupResult result = new GroupResult();
        result.group = group;
        result.score = score;
        result.total = total;
        return result;
    }

    private int gradeQuestionItems(Quest2 quest2, AnswerSheet answers) {
        if (quest2 == null || answers == null) {
            return 0;
        }
        // Same per-page grading as scoreQuestion, but returns the number of correct items instead
        // of adding it to gradePoint.
        correctCount = 0;
        wrongCount = 0;
        int questCount = quest2.getQuestionCount();
        for (int i = 0; i < questCount; i++) {
            Question2 questionItem = quest2.getQuestion(i);
            Question answer = answers.getAnswer(questionItem.getIndex());
            gradeItem(questionItem, answer);
        }
        // The sheet is marked graded even when some items had no answer.
        answers.setState("graded");
        return correctCount;
    }

    /**
     * Returns the text without the characters FuriganaUtils.isSymbol flags; empty or null input
     * yields "".
     */
    private String stripRuby(String text) {
        if (TextUtils.isEmpty(text)) {
            return "";
        }
        StringBuilder plain = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (!FuriganaUtils.isSymbol(c)) {
                plain.append(text.charAt(i));
            }
        }
        return plain.toString();
    }

    /**
     * Empty strings never match; otherwise texts match exactly or once ruby symbols are removed
     * from both.
     */
    private boolean isSameText(String input, String expect) {
        if (TextUtils.isEmpty(input) || TextUtils.isEmpty(expect)) {
            return false;
        }
        if (input.equals(expect)) {
            return true;
        }
        String inputPlain = stripRuby(input);
        String expectPlain = stripRuby(expect);
        return inputPlain.equals(expectPlain);
    }

    /**
     * Holds one timed exam part: its title, position, pages and answer and rest durations in
     * minutes.
     */
    public static class QuizGroup {
        public String title;
        public int index;
        public List<Integer> pageIds;
        /**
         * Millisecond values; getEndTime and getRestEnd add the minute durations converted to
         * milliseconds.
         */
        public long startTime;
        public int durationMinutes;
        public long restStart;
        public int restMinutes;

        public long getEndTime() {
            // E.g. a 40-minute group adds 2,400,000 ms to the start.
            return startTime + durationMinutes * 60 * 1000;
        }

        public long getRestEnd() {
            return restStart + restMinutes * 60 * 1000;
        }

        public int getFirstPageId() {
            // Returns -1 when the group has no pages; getLastPageId does the same.
            if (pageIds == null || pageIds.size() <= 0) {
                return -1;
            }
            return pageIds.get(0);
        }

        public int getLastPageId() {
            if (pageIds == null || pageIds.size() <= 0) {
                return -1;
            }
            return pageIds.get(pageIds.size() - 1);
        }
    }

}

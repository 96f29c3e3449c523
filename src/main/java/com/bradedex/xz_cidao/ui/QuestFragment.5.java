package com.bradedex.xz_cidao.ui;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import androidx.annotation.i0;
import androidx.fragment.app.Fragment;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bradedex.xz_cidao.CiDaoApplication;
import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.base.AnalyticsLogger;
import com.bradedex.xz_cidao.base.StatRecorder;
import com.bradedex.xz_cidao.base.feature.FunctionChecker;
import com.bradedex.xz_cidao.module.Quest;
import com.bradedex.xz_cidao.module.QuestSyncClient;
import com.bradedex.xz_cidao.module.QuestSyncClient.QuestInfo;
import com.bradedex.xz_cidao.module.QuestionList;
import com.bradedex.xz_cidao.tool.AppUtils;
import com.bradedex.xz_cidao.tool.TextSimilarityMatcher;
import com.bradedex.xz_cidao.ui.event.UiStateHolders;
import app.data.ErrorState;
import app.data.FileHelper;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuestFragment extends Fragment implements View.OnClickListener {
    public static final int MAX_RETRIES = 3;

    // Quest Manager / Quest Syncer
    private QuestSyncClient questManager;
    /**
     * selectedPosition is the question index within the step being answered, and lastPosition is
     * that step's index. showNextQuestion reads both, so callers set them before starting a
     * sequence.
     */
    private int selectedPosition = 0, lastPosition = 0;

    private void showAddTaskDialog() {
        List<QuestInfo> infos = questManager.getSelectableQuestList();
        // With no selectable quests, no dialog is shown.
        if (infos.size() <= 0) return;

        List<QuestInfo> selectQuests = null;
        if (infos.size() > 1) {
            // order the quests as listed in the local quest list
            try {
                // Quests missing from the local list are dropped, and a duplicate id in the local
                // list adds the same quest twice. For example, selectable ids [5,2,9] against
                // local ids [2,7,5] give [2,5], so 9 is not offered.
                String jsonString = AppUtils.readRawResourceText(R.raw.local_quest_list);
                JSONObject json = new JSONObject(jsonString);
                JSONArray json_quest_list = json.getJSONArray("quest_list");
                List<QuestInfo> orderedQuests = new ArrayList<QuestInfo>();
                for (int i = 0; i < json_quest_list.length(); i++) {
                    JSONObject json_q_info = json_quest_list.getJSONObject(i);
                    int questId = json_q_info.getInt("quest_id");
                    for (int j = 0; j < infos.size(); j++) {
                        QuestInfo questInfo = infos.get(j);
                        if (questId == questInfo.id.intValue()) {
                            orderedQuests.add(questInfo);
                            break;
                        }
                    }
                }

                selectQuests = orderedQuests;
            } catch (Exception e) {
                // fall back to the unordered list
            }
        }

        // Any exception above leaves selectQuests null, and a local list with no matching ids
        // leaves it empty. In both cases the dialog shows the selectable list in its own order.
        if (selectQuests != null && !selectQuests.isEmpty())
            infos = selectQuests;

        String[] questTitles = new String[infos.size()];
        for (int i = 0; i < questTitles.length && i < infos.size(); i++) {
            questTitles[i] = infos.get(i).title;
        }

        // A final reference for the anonymous listener. `which` indexes this same list, so it must
        // stay in the order of questTitles.
        final List<QuestInfo> items = infos;
        new MaterialDialog.e(P())
                .k1("添加任务")
                .j0(questTitles)
                .k0(new MaterialDialog.h() {
                    @Override
                    public void b(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                        QuestInfo questInfo = items.get(which);
                        showQuestChallengeDialog(dialog, questInfo);
                    }
                })
                .e(false)
                .f1();
    }

    private void handleQuestSelection(final int index) {
        if (isRewardAvailable(index)) {
            showSpeedUpDialog(index);
        } else {
            showMoveToNextDialog(index);
        }
    }

    private void showChoiceDialog(String question, ArrayList<String> options, final Set<Integer> answers, final int questIndex) {
        final Quest quest = (Quest) questManager.getTodayQuests().get(questIndex);
        // The label shown once the answer is correct: 下一题 unless isLastStep reports true, then 得金
        // for step type 2 and 解锁 otherwise. It is fixed when the dialog is built.
        final String actionPostfix = quest.getStepType(lastPosition) == 2 ? "得金" : "解锁";
        final String actionTitle = !isLastStep(questIndex) ? "下一题" : actionPostfix;

        final String[] items = options.toArray(new String[options.size()]);

        new MaterialDialog.e(P())
                .k1(question)
                .j0(items)
                .b()
                .l0(new Integer[]{}, new MaterialDialog.i() {
                    @Override
                    public boolean a(MaterialDialog dialog, Integer[] ss, CharSequence[] ts) {
                        // passed only when exactly the correct options are selected
                        boolean passed = true;
                        // Passing needs the same count as the answer set and every selected index
                        // in it; with distinct indices that means the exact set. For example,
                        // answers {0,2} pass with {0,2}, fail with {0,1} on the index, and fail
                        // with {0,2,3} on the count. An empty answer set passes only with nothing
                        // selected.
                        if (answers.size() == ss.length) {
                            for (int i = 0; i < ss.length; i++) {
                                if (!answers.contains(ss[i])) {
                                    passed = false;
                                    break;
                                }
                            }
                        } else {
                            passed = false;
                        }

                        if (passed) {
                            dialog.g(DialogAction.POSITIVE).setText(actionTitle);
                            dialog.g(DialogAction.POSITIVE).setEnabled(true);
                        } else {
                            dialog.g(DialogAction.POSITIVE).setText("没答对");
                            dialog.g(DialogAction.POSITIVE).setEnabled(false);
                        }

                        return true;
                    }
                })
                .Z0("没答对")
                .P0("听课")
                .J0("放弃")
                .r(new MaterialDialog.f() {

                    @Override
                    public void c(MaterialDialog dialog) {
                        // lastPosition is read when the button is handled, not when the dialog was
                        // built.
                        if (((Quest) questManager.getTodayQuests().get(questIndex)).getStepState(lastPosition) == 16) {
                            showQuestOptions(questIndex, lastPosition, false);
                        } else {
                            AnalyticsLogger.getInstance().logEvent(quest.getQuestId(), selectedPosition, "choice_dlg_learn");
                            playVideoList(questIndex, lastPosition);
                        }
                    }

                    @Override
                    public void d(MaterialDialog dialog) {
                        AnalyticsLogger.getInstance().logEvent(quest.getQuestId(), selectedPosition, "choice_ans");
                        // Advance before the call so showNextQuestion shows the following
                        // question, or finishes the step after the last one.
                        selectedPosition++;
                        showNextQuestion(questIndex);
                    }
                })
                .c()
                .t(false)
                .f1()
                .g(DialogAction.POSITIVE)
                .setEnabled(false);
    }

    private void showQuestStartDialog(int questIndex, int stepIndex) {
        // show learn dialog / answer dialog
        final int index = questIndex;
        final int stepIndex2 = stepIndex;
        final Quest quest = (Quest) questManager.getTodayQuests().get(questIndex);
        AnalyticsLogger.getInstance().logEvent(quest.getQuestId(), selectedPosition, "question_gain_base");

        // Step types other than 1 and 3 show nothing.
        switch (quest.getStepType(stepIndex2)) {
            case 3:
                AnalyticsLogger.getInstance().logEvent(quest.getQuestId(), selectedPosition, "end_learn");
                playVideoList(index, stepIndex2);
                break;
            case 1: {
                MaterialDialog.e mdb = new MaterialDialog.e(P());

                String title = quest.getStepTitle(stepIndex2);
                String message = quest.getStepDescription(stepIndex2);
                mdb.k1(title);
                if (!TextUtils.isEmpty(message)) mdb.A(message);
                mdb.Z0("开始学习").r(new MaterialDialog.f() {
                    @Override
                    public void d(MaterialDialog dialog) {
                        dialog.dismiss();
                        AnalyticsLogger.getInstance().logEvent(quest.getQuestId(), selectedPosition, "question_start_learn");
                        playVideoList(index, stepIndex2);
                    }
                });
                mdb.t(true);
                mdb.m()
                        .show();
                break;
            }
        }


    }


    private void showAnswerRewardDialog(final int questIndex, final int stepIndex) {
        MaterialDialog.e mdb = new MaterialDialog.e(P());
        mdb.k1("答题得金");

        mdb.A("刚才的课程好好学习了吗，答案都在课程里。答对所有问题，就能得到金币哦。");
        mdb.Z0("答题");
        mdb.P0("听课").r(new MaterialDialog.f() {

            @Override
            public void c(MaterialDialog dialog) {
                dialog.dismiss();
                if (((Quest) questManager.getTodayQuests().get(questIndex)).getStepState(stepIndex) == 16) {
                    showQuestOptions(questIndex, stepIndex, false);
                } else {
                    AnalyticsLogger.getInstance().logEvent(((Quest) questManager.getTodayQuests().get(questIndex)).getQuestId(), selectedPosition, "question_gain_learn");
                    playVideoList(questIndex, stepIndex);
                }
            }

            @Override
            public void d(MaterialDialog dialog) {
                dialog.dismiss();
                // Reset to the first question and record the step before showNextQuestion reads
                // both fields.
                selectedPosition = 0;
                lastPosition = stepIndex;
                showNextQuestion(questIndex);
            }

        });
        mdb.t(true);
        mdb.m().show();
    }

    /**
     * The constructor builds a ProgressDialog, so tasks must be created on the main thread. The
     * dialog cannot be cancelled, so it stays up until onPostExecute.
     */
    public class BaseQuestTask extends AsyncTask<Integer, String, Boolean> {
        private ProgressDialog progressDialog = null;

        public BaseQuestTask() {
            super();
            progressDialog = new ProgressDialog(P());
            progressDialog.setMessage("服务器通信中");
            progressDialog.setCancelable(false);
        }

        @Override
        protected Boolean doInBackground(Integer... params) {
            return true;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if (progressDialog != null) {
                progressDialog.show();
            }
        }

        /**
         * Subclasses that override this must call super, or the progress dialog is never
         * dismissed.
         */
        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);

            AppUtils.dismissDialogSafely(progressDialog);
        }
    }

    private void showDebugTestDialog(final int questIndex, final int stepIndex) {
        if (!FileHelper.checkPermission(CiDaoApplication.getAppContext())) {
            // Without the permission, only the message is shown; no task starts. submitQuestPage
            // and startUnlockTask use the same guard.
            FileHelper.showMessageDialog(x0().getString(R.string.s_you_need_network_to_unlock), "", false, P());
            return;
        }

        final Quest quest = (Quest) questManager.getTodayQuests().get(questIndex);
        if (quest == null) {
            return;
        }

        new MaterialDialog.e(Y())
                .k1("调试试题")
                .Z0("确定")
                .b()
                .d0(1)
                .W("idmode，mode省略则为测试", "", false, new MaterialDialog.g() {
                    @Override
                    public void a(@i0 MaterialDialog dialog, CharSequence input) {
                        // The confirm button is enabled only while the input is non-empty.
                        dialog.g(DialogAction.POSITIVE).setEnabled(!TextUtils.isEmpty(input));
                    }
                })
                .A("输入格式：数字加字母，字母不填默认test模式。\n\n模式示例：\n 20/20m/20t/20tr\n分别为\n测试/模拟测试/逐页提交/逐页提交并录音")
                .T0(new MaterialDialog.l() {
                    @Override
                    public void a(@i0 MaterialDialog dialog, @i0 DialogAction which) {
                        EditText editText = dialog.n();
                        if (editText != null && !TextUtils.isEmpty(editText.getText())) {
                            String input = editText.getText().toString();
                            // The pattern is anchored and case-insensitive, but the switch below
                            // is case-sensitive, so "20T" parses and then falls to the
                            // unsupported-mode toast. For example, "20tr" gives taskId 20, title
                            // "20 - 句型练习-录音", mode page_submit and recordTask read_answer.
                            Pattern pattern = Pattern.compile("^(\\d+)([a-z]*)$", Pattern.CASE_INSENSITIVE);
                            Matcher matcher = pattern.matcher(input);
                            if (matcher.find() && matcher.groupCount() == 2) {
                                String questIdStr = matcher.group(1);
                                String modeStr = matcher.group(2);

                                LoadQuestTask loadAnswerTask = new LoadQuestTask();
                                // The pattern allows any number of digits, so a value beyond the
                                // int range throws NumberFormatException here.
                                loadAnswerTask.taskId = Integer.parseInt(questIdStr);
                                loadAnswerTask.title = questIdStr + " - ";
                                loadAnswerTask.questIndex = questIndex;
                                loadAnswerTask.stepIndex = stepIndex;
                                loadAnswerTask.recordTask = "none";

                                switch (modeStr) {
                                    case "":
                                        loadAnswerTask.title += "测试";
                                        loadAnswerTask.mode = "normal";
                                        break;
                                    case "m":
                                        loadAnswerTask.title += "模拟考试";
                                        loadAnswerTask.mode = "exam";
                                        break;
                                    case "t":
                                        loadAnswerTask.title += "句型练习";
                                        loadAnswerTask.mode = "page_submit";
                                        break;
                                    case "tr":
                                        loadAnswerTask.title += "句型练习-录音";
                                        loadAnswerTask.mode = "page_submit";
                                        loadAnswerTask.recordTask = "read_answer";
                                        break;
                                    default:
                                        // Returning here means the task is never executed for an
                                        // unknown mode.
                                        AppUtils.showLongToast("该模式不支持");
                                        return;
                                }

                                loadAnswerTask.execute();
                            } else {
                                AppUtils.showLongToast("输入格式不合法");
                            }
                        } else {
                            AppUtils.showLongToast("输入不可为空");
                        }
                    }
                })
                .f1();
    }

    private void submitQuestPage(final int questIndex, final int stepIndex) {
        if (!FileHelper.checkPermission(CiDaoApplication.getAppContext())) {
            FileHelper.showMessageDialog(x0().getString(R.string.s_you_need_network_to_unlock), "", false, P());
            return;
        }

        final Quest quest = (Quest) questManager.getTodayQuests().get(questIndex);
        if (quest == null) {
            return;
        }

        final int taskId = quest.getTaskId(stepIndex);
        final String title = quest.getStepTitle(stepIndex);
        final String mode = quest.getTaskMode(stepIndex);
        final String recTask = quest.getRecordTask(stepIndex);
        final String score = quest.getPassScore(stepIndex);
        // The pass threshold is written to the shared matcher instance before the task starts, and
        // it stays set for later users. An empty score means 0.75, "0.8" means 0.8, and a
        // non-numeric value throws NumberFormatException.
        TextSimilarityMatcher.getInstance().score = score.isEmpty() ? 0.75 : Double.valueOf(score);

        LoadQuestTask loadAnswerTask = new LoadQuestTask();
        loadAnswerTask.taskId = taskId;
        loadAnswerTask.mode = mode;
        loadAnswerTask.recordTask = recTask;
        loadAnswerTask.title = title;
        loadAnswerTask.questIndex = questIndex;
        loadAnswerTask.stepIndex = stepIndex;

        loadAnswerTask.execute();
    }

    private void startUnlockTask(int questIndex, int stepIndex) {
        if (!FileHelper.checkPermission(CiDaoApplication.getAppContext())) {
            FileHelper.showMessageDialog(x0().getString(R.string.s_you_need_network_to_unlock), "", false, P());
            return;
        }

        final Quest quest = (Quest) questManager.getTodayQuests().get(questIndex);
        if (quest == null) {
            return;
        }

        final int taskId = quest.getTaskId(stepIndex);
        OpenAnswerTask openAnswerTask = new OpenAnswerTask();
        openAnswerTask.taskId = taskId;
        openAnswerTask.questIndex = questIndex;
        // Version and id are read here on the main thread, before the task runs.
        openAnswerTask.questVersion = quest.getQuestVersion();
        openAnswerTask.questId = quest.getQuestId();
        openAnswerTask.stepIndex = stepIndex;
        openAnswerTask.execute();
    }

    private void showInputDialog(String question, String answer, final int questIndex) {
        final Quest quest = (Quest) questManager.getTodayQuests().get(questIndex);
        final String actionPostfix = quest.getStepType(lastPosition) == 2 ? "得金" : "解锁";
        final String actionTitle = !isLastStep(questIndex) ? "下一题" : actionPostfix;

        // Alternatives are split on a literal '|', so "猫|ねこ" accepts either form. Trailing empty
        // pieces are dropped by split.
        final String[] correctAnswers = answer.split("\\|");

        MaterialDialog dialog = new MaterialDialog.e(P())
                .A(question)
                .Z0("没答对")
                .P0("听课")
                .J0("放弃")
                .r(new MaterialDialog.f() {
                    @Override
                    public void c(MaterialDialog buttonDialog) {
                        if (((Quest) questManager.getTodayQuests().get(questIndex)).getStepState(lastPosition) == 16) {
                            showQuestOptions(questIndex, lastPosition, false);
                        } else {
                            AnalyticsLogger.getInstance().logEvent(quest.getQuestId(), selectedPosition, "input_dlg_learn");
                            playVideoList(questIndex, lastPosition);
                        }
                    }

                    @Override
                    public void d(MaterialDialog buttonDialog) {
                        AnalyticsLogger.getInstance().logEvent(quest.getQuestId(), selectedPosition, "input_ans");
                        selectedPosition++;
                        showNextQuestion(questIndex);
                    }
                })
                .t(false)
                .b()
                .W("请填入括号内的文字", "", false, new MaterialDialog.g() {

                    @Override
                    public void a(MaterialDialog inputDialog, CharSequence input) {
                        boolean passed = false;

                        TextSimilarityMatcher matcher = TextSimilarityMatcher.getInstance();
                        // This check uses a fixed 0.75 as the threshold and does not read the
                        // matcher's score field.
                        if (matcher.matchFuzzy(input.toString(), correctAnswers, 0.75)) {
                            passed = true;
                            StatRecorder.getInstance().addStat(1);
                        }

                        if (passed) {
                            inputDialog.g(DialogAction.POSITIVE).setText(actionTitle);
                            inputDialog.g(DialogAction.POSITIVE).setEnabled(true);
                        } else {
                            inputDialog.g(DialogAction.POSITIVE).setText("没答对");
                            inputDialog.g(DialogAction.POSITIVE).setEnabled(false);
                        }
                    }
                })
                .f1();

        // the answer button stays disabled until a matching answer is typed
        dialog.g(DialogAction.POSITIVE).setText("没答对");
        dialog.g(DialogAction.POSITIVE).setEnabled(false);
    }

    private void showQuestChallengeDialog(final MaterialDialog listDialog, final QuestInfo questInfo) {
        new MaterialDialog.e(P())
                .k1(questInfo.title)
                .A(questInfo.description)
                .Z0("挑战")
                .J0("取消")
                .r(new MaterialDialog.f() {
                    @Override
                    public void d(MaterialDialog dialog) {
                        // Accepting a quest closes the list dialog. If the required function is
                        // off, the list stays open so another quest can be picked.
                        int functionId = questInfo.getRequiredFunction();
                        if (FunctionChecker.isEnabled(functionId)) {
                            acceptQuest(questInfo.id);
                            if (listDialog != null && listDialog.isShowing()) {
                                listDialog.dismiss();
                            }
                        } else {
                            showFunctionRequiredDialog(FunctionChecker.getName(functionId));
                        }
                    }
                })
                .f1();
    }

    private void showNextQuestion(int questIndex) {
        Quest quest = (Quest) questManager.getTodayQuests().get(questIndex);
        QuestionList questionList = quest.getQuestionList(lastPosition);
        // Using >= also covers a step with zero questions, which goes straight to the reward or
        // the unlock without showing any question.
        if (selectedPosition >= questionList.getQuestionCount()) {
            // all questions of this step are answered
            if (quest.getStepType(lastPosition) == 2) {
                claimGoldReward(questIndex, lastPosition);
            } else {
                // The event carries both the quest index and the step index that was unlocked.
                de.greenrobot.event.c_2.e().n(new UiStateHolders.QuestUnlockedEvent(questIndex, lastPosition));
                StatRecorder.getInstance().addStat(8);
                AnalyticsLogger.getInstance().logEvent(quest.getQuestId(), selectedPosition, "unlock");
            }
        } else {
            AnalyticsLogger.getInstance().logEvent(quest.getQuestId(), selectedPosition, "question");
            try {
                // Only "input" and "choice" open a dialog. Any other type, or a JSONException,
                // shows nothing, and the sequence stops at this question.
                String qtype = questionList.getQuestionType(selectedPosition);
                if (qtype.equals("input")) {
                    showInputDialog(questionList.getQuestion(selectedPosition),
                            questionList.getAnswer(selectedPosition),
                            questIndex);
                } else if (qtype.equals("choice")) {
                    showChoiceDialog(questionList.getQuestion(selectedPosition),
                            questionList.getChoices(selectedPosition),
                            questionList.getAnswers(selectedPosition),
                            questIndex);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void showUnlockQuestDialog(final int questIndex, final int stepIndex) {
        final Quest quest = (Quest) questManager.getTodayQuests().get(questIndex);
        AnalyticsLogger.getInstance().logEvent(quest.getQuestId(), selectedPosition, "base");

        // As in showQuestStartDialog, step types other than 1 and 3 show nothing.
        switch (quest.getStepType(stepIndex)) {
            case 3:
                AnalyticsLogger.getInstance().logEvent(quest.getQuestId(), selectedPosition, "end_learn");
                playVideoList(questIndex, stepIndex);
                break;
            case 1: {
                MaterialDialog.e mdb = new MaterialDialog.e(P());
                mdb.k1("解锁任务");
                mdb.A("要想解锁任务，你需要答对所有的问题。问题的答案都在课程里面。你是答题还是听课呢？");
                mdb.Z0("开始听课").P0("开始答题").r(new MaterialDialog.f() {
                    @Override
                    public void c(MaterialDialog dialog) {
                        dialog.dismiss();
                        // Restart from the first question of this step. The other handler plays
                        // the step's video list instead.
                        selectedPosition = 0;
                        lastPosition = stepIndex;
                        showNextQuestion(questIndex);
                    }

                    @Override
                    public void d(MaterialDialog dialog) {
                        dialog.dismiss();
                        AnalyticsLogger.getInstance().logEvent(quest.getQuestId(), selectedPosition, "action_learn");
                        playVideoList(questIndex, stepIndex);
                    }
                });
                mdb.t(true);
                mdb.m().show();
                break;
            }
        }
    }

    private void showFunctionRequiredDialog(String functionName) {
        String message = String.format("请先开启%s,才能进行该任务。", functionName);
        new MaterialDialog.e(P())
                .k1("提示")
                .A(message)
                .Z0("知道了")
                .t(true)
                .f1();
    }

    public class CheckAnswerTask extends BaseQuestTask {
        private int questIndex;

        public CheckAnswerTask() {
            super();
        }

        @Override
        protected Boolean doInBackground(Integer... params) {
            // Kept in a field so onPostExecute can use it. params must hold the quest index and
            // then the step index.
            questIndex = params[0];
            int questStep = params[1];
            boolean result = questManager.upgradeQuestVersion((Quest) questManager.getTodayQuests().get(questIndex), questStep);

            if (!result) {
                // if error occurs, retry once on error code 2
                int errorCode = ErrorState.getErrorCode();
                // Only error code 2 gets one more attempt; any other code fails at once.
                if (errorCode == 2) {
                    result = questManager.upgradeQuestVersion((Quest) questManager.getTodayQuests().get(questIndex), questStep);
                }
            }

            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // super dismisses the progress dialog before either outcome is shown.
            super.onPostExecute(result);

            if (result) {
                onAnswerPassed(questIndex);

            } else {
                String msg = ErrorState.getErrorMessage();
                FileHelper.showMessageDialog("通信错误，请稍候重试", AppUtils.buildErrorMessage(ErrorState.getErrorCode(), msg), false, P());
            }
        }
    }
}

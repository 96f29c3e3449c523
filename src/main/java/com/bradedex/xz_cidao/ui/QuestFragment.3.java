package com.bradedex.xz_cidao.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.fragment.app.Fragment;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bradedex.voltmemomobile.PackCore.NoteBook;
import com.bradedex.xz_cidao.CiDaoApplication;
import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.base.NoteBookManager;
import com.bradedex.xz_cidao.base.StatsReporter;
import com.bradedex.xz_cidao.base.SyncManagerHolder;
import com.bradedex.xz_cidao.module.Quest;
import com.bradedex.xz_cidao.module.QuestSyncClient;
import com.bradedex.xz_cidao.module.QuizSession;
import com.bradedex.xz_cidao.module.VideoPlayList;
import com.bradedex.xz_cidao.tool.AppUtils;
import com.bradedex.xz_cidao.tool.ImageLoader;
import com.bradedex.xz_cidao.tool.QrImageUtils;
import com.bradedex.xz_cidao.tool.UserPrefs;
import com.bradedex.xz_cidao.ui.adapter.HomeListAdapter;
import com.bradedex.xz_cidao.ui.event.UiStateHolders;
import app.data.ErrorState;
import app.data.FileHelper;
import de.greenrobot.event.EventBus;
import java.util.ArrayList;
import java.util.List;

/**
 * Fragment that lists today's quests and starts the matching dialog, challenge, video or
 * background task for each quest step.
 */
public class QuestFragment extends Fragment implements View.OnClickListener {
    private HomeListAdapter adapter;
    private QuestSyncClient questManager;
    private int lastPosition = 0;

    public class ClaimTask extends BaseQuestTask {
        @Override
        protected Boolean doInBackground(Integer... params) {
            // The value passed in by claimQuest is a quest id, not a list index.
            int questIdx = params[0];
            boolean result = questManager.takeQuest(questIdx);
            // Error code 2 from the first attempt gets exactly one retry. Any other failure, or a
            // second failure, returns false.
            if (!result && ErrorState.getErrorCode() == 2) {
                result = questManager.takeQuest(questIdx);
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // On failure the list is left untouched. On success the quests are filtered again by
            // the current book before the mission section is unfolded and redrawn.
            if (result) {
                questManager.filterQuestsByCategory(getCurrentBookName());
                UserPrefs.setFoldMission(false);
                refreshQuestList();
                adapter.notifyMissionsChanged();
            }
        }
    }

    private void showExamNoticeDialog(final int questId,final String pageKey, final int questIdx, final int dayCount, final String courseName, final String detail) {
        String msgString = QuizSession.getInstance().buildInstructions(true);
        View dialogView = LayoutInflater.from(Y()).inflate(R.layout.dialog_exam_notice, null, false);
        TextView examHintTextView = (TextView) dialogView.findViewById(R.id.examHintTextView);
        EditText examConfirmEditText = (AppCompatEditText) dialogView.findViewById(R.id.examConfirmEditText);
        examHintTextView.setText(Html.fromHtml(msgString));
        final TextView got_it_hint = (TextView) dialogView.findViewById(R.id.textView_got_it_hint);
        got_it_hint.setText(Html.fromHtml("请输入“<b>"
            + "我遵守纪律并已排除干扰"
            + "</b>”以确认开始模拟考试"));
        // The dialog cannot be cancelled, so it closes only through the start or cancel button.
        MaterialDialog dialog = new MaterialDialog.Builder(P())
            .cancelable(false)
            .title("注意事项：")
            .customView(dialogView, false)
            .positiveText("准备好啦！开始答题")
            .negativeText("取消")
            .positiveColor(getResources().getColor(R.color.question_page_main_color))
            .negativeColor(getResources().getColor(R.color.negative_text_color))
            .onPositive(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                    SubmitAnswerTask submitAnswerTask = new SubmitAnswerTask();
                    // The quiz duration is in minutes and this converts it to seconds. For
                    // example, 30 minutes gives 1800.
                    submitAnswerTask.answerCount = QuizSession.getInstance().getDurationMinutes() * 60;
                    submitAnswerTask.questId = questId;
                    submitAnswerTask.pageKey = pageKey;
                    submitAnswerTask.courseName = courseName;
                    submitAnswerTask.detail = detail;
                    submitAnswerTask.questIdx = questIdx;
                    submitAnswerTask.stepIndex = dayCount;
                    submitAnswerTask.execute();
                }
            })
            .build();
        dialog.show();
        // the start button is enabled only while the confirmation text matches exactly
        dialog.getActionButton(DialogAction.POSITIVE).setEnabled(false);
        examConfirmEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // The comparison is exact and case-sensitive, so leading or trailing spaces keep
                // the button disabled.
                if (getResources().getString(R.string.exam_notice_read_and_confirm_text).equals(editable.toString())) {
                    dialog.getActionButton(DialogAction.POSITIVE).setEnabled(true);
                } else {
                    dialog.getActionButton(DialogAction.POSITIVE).setEnabled(false);
                }
            }
        });
    }

    private void showPostponeDialog(final int questIndex) {
        // Without network access the dialog is never shown and no coins are checked.
        if (!FileHelper.checkPermission(P())) {
            FileHelper.showMessageDialog(getResources().getString(R.string.s_you_need_network_to_unlock), "", false, P());
            return;
        }
        final int coins = SyncManagerHolder.getInstance().getCoins();
        // Balances up to and including 150 get an extra neutral button for buying coins. For
        // example, 150 shows it and 151 does not.
        boolean isBuyMode = coins <= 150;
        MaterialDialog.Builder dialogBuilder = new MaterialDialog.Builder(P());
        // The balance line is shown only for a positive balance.
        if (coins > 0) {
            String contentStr = String.format("%s%d%s", "您拥有", coins, "金币。");
            dialogBuilder.content(contentStr);
        }
        // The title always shows a cost of 100 per day. The check below uses the same 100.
        dialogBuilder.title(String.format("%s%d%s", "延期一天需要", 100, "金币"));
        dialogBuilder.negativeText("取消").positiveText("延期")
            .onNegative(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                    dialog.dismiss();
                }
            })
            .onPositive(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                    dialog.dismiss();
                    // a balance of zero is not blocked here
                    if (coins > 0 && coins < 100) {
                        FileHelper.showMessageDialog(getResources().getString(R.string.s_your_need_more_money), "", false, P());
                        return;
                    }
                    // Reads the quest at questIndex twice, so the index must still be valid when
                    // the button is pressed, not just when the dialog was built.
                    StatsReporter.getInstance().logEvent("postpone_deadline", questManager.getTodayQuests().get(questIndex).getCurrentDay(), 999, questManager.getTodayQuests().get(questIndex).getPlanId());
                    // The second argument 1 selects the postpone action in startQuestTask.
                    startQuestTask(questIndex, 1);
                }
            })
            .onNeutral(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                    postEmptyMarkerC();
                }
            });
        if (isBuyMode) {
            dialogBuilder.neutralText("购买金币");
        }
        dialogBuilder.cancelable(true);
        MaterialDialog dialog = dialogBuilder.build();
        dialog.show();
    }

    private void launchQuestionPage(final int questId,final String pageKey, final int questIdx, final int dayCount, final String courseName, final String detail) {
        startActivity(buildQuestionPageIntent(questId, pageKey, questIdx, dayCount, courseName, detail));
    }

    private void startVideoPlayback(VideoPlayList playList, final int questIndex, final int stepPosition) {
        // A null or empty play list does nothing at all: no event is posted and no activity is
        // started.
        if (playList != null && playList.getItems() != null && playList.getItems().size() != 0) {
            int stepType = questManager.getTodayQuests().get(questIndex).getStepType(stepPosition);
            // Only these step types mark the step as done. The mark is posted one second later on
            // this thread's looper, after the player activity has been asked to start.
            if (stepType == 12 || stepType == 16 || stepType == 4 || stepType == 15 || stepType == 18) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        EventBus.getDefault().post(new UiStateHolders.IntPair4(questIndex, stepPosition));
                    }
                }, 1000);
            }
            AppUtils.shouldShowPrompt(String.format("QT C VF "));
            Intent intent = new Intent(P(), ActivityDirectVideoFullscreen.class);
            intent.putExtra("com.bradedex.xz_cidao.VAL_VIDEO_PLAY_LIST", playList);
            intent.putExtra("com.bradedex.xz_cidao.VAL_VIDEO_TYPE", 1);
            intent.putExtra("com.bradedex.xz_cidao.VAL_QUEST_STEP_ITEM_IDX", stepPosition);
            intent.putExtra("com.bradedex.xz_cidao.VAL_QUEST_LIST_POSITION", questIndex);
            startActivity(intent);
        }
    }

    private void postEmptyMarkerL() {
        UiStateHolders.EmptyMarkerL emptyMarkerL = new UiStateHolders.EmptyMarkerL();
        EventBus.getDefault().post(emptyMarkerL);
    }

    private void showRemainingTimeDialog(final int questIndex) {
        Quest quest = questManager.getTodayQuests().get(questIndex);
        // Quests with day status 8 only get a toast and cannot be postponed from here.
        if (quest.getDayStatus() != 8) {
            String messageString = "你还有" + questManager.getTodayQuests().get(questIndex).getRemainingText() + "提交任务。超时则任务失败。";
            MaterialDialog.Builder postponeBuilder = new MaterialDialog.Builder(P());
            postponeBuilder.title("剩余时间").content(messageString)
                .positiveText("知道了").onNegative(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                    showPostponeDialog(questIndex);
                }
            }).onPositive(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                    dialog.dismiss();
                }
            });
            // The postpone button appears only once no remaining days are left. Its handler opens
            // the coin dialog for the same quest.
            if (quest.getRemainingDays() <= 0) {
                postponeBuilder.negativeText("延期");
            }
            postponeBuilder.cancelable(true);
            MaterialDialog postPoneDlg = postponeBuilder.build();
            postPoneDlg.show();
        } else {
            AppUtils.showLongToast("任务失败，请先复活任务。");
        }
    }

    private void refreshQuestList() {
        adapter.refreshMissions();
        // The list refresh comes before the marker event, so listeners see the updated adapter.
        postEmptyMarkerL();
    }

    private void refreshMissionAt(int pos) {
        // Adapter rows start one past the mission start position. For example, start 3 and quest 0
        // gives row 4. The same offset is used in updateMissionProgress.
        adapter.refreshMission(adapter.getMissionStartPosition() + 1 + pos);
    }

    private void handleBranchChallenge(int questId,int questIdx, int stepIndex) {
        List<QuestSyncClient.QuestInfo> list = questManager.getSelectableQuestList();
        // In every branch below the step-done event is still posted. Only the claim depends on the
        // id being found in the selectable list.
        if (list.size() <= 0) {
            EventBus.getDefault().post(new UiStateHolders.IntPair4(questIdx, stepIndex));
            AppUtils.showLongToast("支线任务已挑战");
            return;
        }
        boolean isAvailable = false;
        for (QuestSyncClient.QuestInfo questInfo : list) {
            if (questInfo.id == questId) {
                isAvailable = true;
                break;
            }
        }
        if (isAvailable) {
            claimQuest(questId);
            EventBus.getDefault().post(new UiStateHolders.IntPair4(questIdx, stepIndex));
        } else {
            AppUtils.showLongToast("支线任务已挑战");
            EventBus.getDefault().post(new UiStateHolders.IntPair4(questIdx, stepIndex));
        }
    }

    private String getCurrentBookName() {
        NoteBook book = NoteBookManager.getNoteBook();
        // Only the base name of the open note book is used as the category for filtering.
        String mainBook = FileHelper.getBaseName(book.GetBookName());
        return mainBook;
    }

    private void updateMissionProgress(int questIdx, int stepIdx) {
        adapter.updateCardProgress(adapter.getMissionStartPosition() + 1 + questIdx, stepIdx);
    }

    private void claimQuest(int questId) {
        new ClaimTask().execute(questId);
    }

    private double computeSentenceRatio(int lessonCount, ArrayList<Integer> challengeMethods) {
        // With no methods the ratio is 1.0, and no lessons are counted.
        if (challengeMethods.size() == 0) {
            return 1.0;
        }
        // A single lesson adds nothing to the divisor. Any other count adds itself.
        int count = (lessonCount == 1) ? 0 : lessonCount;
        // methods 4, 5 and 6 each add one to the divisor
        for (int i = 0; i < challengeMethods.size(); i++) {
            int method = challengeMethods.get(i);
            if (method == 4
                || method == 5
                || method == 6) {
                count++;
            }
        }
        // Guards the division when there is one lesson and no method 4, 5 or 6.
        if (count == 0) {
            return 1.0;
        }
        // For example, 3 lessons with methods [4, 6, 1] gives count 5 and ratio 0.2. One lesson
        // with [4] gives 1.0.
        double sentenceRatio = 1.0 / ((double) count);
        return sentenceRatio;
    }


    private void checkNetworkThenAddTask() {
        // The check uses the application context, so it does not depend on the fragment being
        // attached.
        if (!FileHelper.checkPermission(CiDaoApplication.getAppContext())) {
            FileHelper.showMessageDialog(getResources().getString(R.string.s_you_need_network_to_unlock), "", false, P());
            return;
        }
        showAddTaskDialog();
    }

    private void checkNetworkThenLock(int questIdx) {
        if (!FileHelper.checkPermission(P())) {
            FileHelper.showMessageDialog(getResources().getString(R.string.s_you_need_network_to_unlock), "", false, P());
            return;
        }
        new LockCheckTask().execute(questIdx);
    }

    private void requestMentor(int questIdx, final int courseId) {
        Quest quest = questManager.getTodayQuests().get(questIdx);
        String question = quest.getStepTitle(courseId);
        String message = quest.getDescription(courseId);
        final String questKey = quest.getQuestKey(courseId);
        final int needPoints = quest.getGainPointLimit(courseId);
        final int finishPoints = quest.getPoints();

        final String questUrl = UserPrefs.getDoQuestDoneQRCodeUrl(
                quest.getPlanId(), quest.getCurrentDay(), courseId);
        // A stored QR url takes priority. When one exists, the request dialog and the points check
        // are skipped.
        if (!TextUtils.isEmpty(questUrl)) {
            QrImageUtils.showSaveQrDialog(P(), questUrl);
        } else {
            new MaterialDialog.Builder(P())
                    .title(question)
                    .content(message)
                    .cancelable(true)
                    .positiveText("申请")
                    .negativeText("取消")
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            // The point check runs when the button is pressed, but the values were
                            // captured when the dialog was built.
                            if (finishPoints < needPoints) {
                                String content = "完成的任务太少啦，无法申请辅导老师，再做几个任务吧。（点击得金，才能完成任务）";
                                FileHelper.showMessageDialog(content, "", false, CiDaoApplication.getCurrentActivity());
                            } else {
                                JoinRequestTask petitionTask = new JoinRequestTask();
                                petitionTask.questIndex = questIdx;
                                petitionTask.courseId = courseId;
                                petitionTask.questKey = questKey;
                                petitionTask.execute();
                            }
                        }
                    }).show();
        }
    }


    private int getRetryType(int questType) {
        // Codes 40003 and 90010, plus every word quest, use retry type 1. All other codes use 2.
        if (questType == 40003) {
            return 1;
        } else if (questType == 90010) {
            return 1;
        } else if (Quest.isWordQuest(questType)) {
            return 1;
        } else {
            return 2;
        }
    }

    private void startComplexChallenge(int questIdx, int stepIdx) {
        Quest quest = questManager.getTodayQuests().get(questIdx);
        int wordsMode = quest.getChallengeMode(stepIdx);
        // Only mode 0 requires the step's lessons to be unlocked. Other modes go straight to
        // method validation.
        if (wordsMode == 0) {
            if (!checkLessonsUnlocked(questIdx, stepIdx)) {
                return;
            }
        }

        ArrayList<Integer> challengeMethods = quest.getChallengeMethods(stepIdx);
        if (challengeMethods == null || challengeMethods.isEmpty()) {
            AppUtils.showLongToast("闯关类型错误");
            return;
        }
        ArrayList<Integer> lessonIds = quest.getLessonIds(stepIdx);
        // Scheduling fills the note book's shown words. Everything below filters, sorts or checks
        // that selection, so this step must come first.
        if (!scheduleQuestSteps(lessonIds)) {
            return;
        }
        String configString = quest.getRequire(stepIdx);
        NoteBook noteBook = NoteBookManager.getNoteBook();
        // The kanji filter runs after selection and can leave nothing to show. In that case the
        // challenge is not started.
        if (configString.contains("contain_kanji")) {
            noteBook.AdvanceFilter("pick_kanji");
            if (NoteBookManager.getNoteBook().ShowSize() == 0) {
                AppUtils.showLongToast("无法启动：单词均不含汉字");
                return;
            }
        }
        if (configString.contains("training_first")) {
            // Sorts the whole shown range, so it has to run after any filtering.
            noteBook.SortReverse(0, noteBook.ShowSize(), 8);
        }
        // The ratio depends on the number of lessons and the method list. The word challenge below
        // always passes 1.0.
        double sentencesRatio = computeSentenceRatio(lessonIds.size(), challengeMethods);
        // An empty selection gives a toast instead of a launch, and the session flag stays
        // unchanged.
        if (NoteBookManager.getNoteBook().ShowSize() != 0) {
            noteBook.AllTmpToRockAndUpdateModifiedTime();
            int index = AppUtils.getDailyColorId();
            // The session is marked as started before the activity is launched.
            NoteBookManager.session.challengeStarted = true;
            Intent intent = new Intent(P(), ActivityComplexChallenge.class);
            intent.putExtra("com.bradedex.xz_cidao.VAL_COLOR", index);
            intent.putExtra("com.bradedex.xz_cidao.VAL_WORDS_MODE", wordsMode);
            intent.putExtra("com.bradedex.xz_cidao.VAL_QUEST_IDX", questIdx);
            intent.putExtra("com.bradedex.xz_cidao.VAL_QUEST_STEP_ITEM_IDX", stepIdx);
            intent.putExtra("com.bradedex.xz_cidao.VAL_SETENCE_RATIO", sentencesRatio);
            intent.putExtra("com.bradedex.xz_cidao.VAL_REQUIRE_CHALLENGE_CONFIG", configString);
            intent.putIntegerArrayListExtra("com.bradedex.xz_cidao.VAL_METHOD_LIST", challengeMethods);
            intent.putExtra("com.bradedex.xz_cidao.VAL_ACTIVITY_TRANSITION_TYPE", 2);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            P().overridePendingTransition(R.anim.activity_scale_alpha_in, R.anim.activity_none);
            // Only day 0 of plan 5000 marks the step as done right after launch.
            if (quest.getCurrentDay() == 0 && quest.getPlanId() == 5000) {
                EventBus.getDefault().post(new UiStateHolders.IntPair4(questIdx, stepIdx));
            }
        } else {
            AppUtils.showLongToast("No words");
        }
    }

    private void startWordChallenge(int questIdx, int stepIdx) {
        Quest quest = questManager.getTodayQuests().get(questIdx);
        int wordsMode = quest.getChallengeMode(stepIdx);
        if (wordsMode == 0) {
            if (!checkLessonsUnlocked(questIdx, stepIdx)) {
                return;
            }
        }

        ArrayList<Integer> challengeMethods = quest.getChallengeMethods(stepIdx);
        if (challengeMethods == null || challengeMethods.isEmpty()) {
            AppUtils.showLongToast("闯关类型错误");
            return;
        }
        ArrayList<Integer> listIds = quest.getListIds(stepIdx);
        String base = quest.getListBase(stepIdx);
        // Words come from list ids plus a base rather than from lessons. Apart from that and the
        // fixed ratio, the flow matches startComplexChallenge.
        boolean hasSelected = selectWordsByIndexes(listIds, base);
        if (!hasSelected) {
            AppUtils.showLongToast("单词准备失败");
            return;
        }
        String configString = quest.getRequire(stepIdx);
        NoteBook noteBook = NoteBookManager.getNoteBook();
        if (configString.contains("contain_kanji")) {
            noteBook.AdvanceFilter("pick_kanji");
            if (NoteBookManager.getNoteBook().ShowSize() == 0) {
                AppUtils.showLongToast("无法启动：单词均不含汉字");
                return;
            }
        }
        if (configString.contains("training_first")) {
            noteBook.SortReverse(0, noteBook.ShowSize(), 8);
        }
        double sentencesRatio = 1.0;
        if (NoteBookManager.getNoteBook().ShowSize() != 0) {
            noteBook.AllTmpToRockAndUpdateModifiedTime();
            int index = AppUtils.getDailyColorId();
            NoteBookManager.session.challengeStarted = true;
            Intent intent = new Intent(P(), ActivityComplexChallenge.class);
            intent.putExtra("com.bradedex.xz_cidao.VAL_COLOR", index);
            intent.putExtra("com.bradedex.xz_cidao.VAL_WORDS_MODE", wordsMode);
            intent.putExtra("com.bradedex.xz_cidao.VAL_QUEST_IDX", questIdx);
            intent.putExtra("com.bradedex.xz_cidao.VAL_QUEST_STEP_ITEM_IDX", stepIdx);
            intent.putExtra("com.bradedex.xz_cidao.VAL_SETENCE_RATIO", sentencesRatio);
            intent.putExtra("com.bradedex.xz_cidao.VAL_REQUIRE_CHALLENGE_CONFIG", configString);
            intent.putIntegerArrayListExtra("com.bradedex.xz_cidao.VAL_METHOD_LIST", challengeMethods);
            intent.putExtra("com.bradedex.xz_cidao.VAL_ACTIVITY_TRANSITION_TYPE", 2);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            P().overridePendingTransition(R.anim.activity_scale_alpha_in, R.anim.activity_none);
            if (quest.getCurrentDay() == 0 && quest.getPlanId() == 5000) {
                EventBus.getDefault().post(new UiStateHolders.IntPair4(questIdx, stepIdx));
            }
        } else {
            AppUtils.showLongToast("No words");
        }
    }

    private void postEmptyMarkerC() {
        UiStateHolders.EmptyMarkerC emptyMarkerC = new UiStateHolders.EmptyMarkerC();
        EventBus.getDefault().post(emptyMarkerC);
    }

    private String buildQuestUrl(String fileToGet) {
        // The file name is appended to the fixed prefix as is, with no separator or encoding
        // added.
        return String.format("%s%s", "http://download.example/quest/", fileToGet);
    }

    private Bitmap loadQuestImage(int questIdx) {
        Quest quest = questManager.getTodayQuests().get(questIdx);
        boolean isPlanFinished = quest.isLastDay();
        int planId = quest.getPlanId();
        // On a quest's last day the plan image is shown. Otherwise the image for the current day
        // is used.
        if (isPlanFinished) {
            return ImageLoader.forContext(P()).loadPlanImage(planId);
        } else {
            // The day count is read from the sync manager's quest list at the same index, so both
            // lists must hold the same quests in the same order. The cast drops any fractional
            // part.
            int dayCount = (int) SyncManagerHolder.getInstance().getTodayQuests().get(questIdx).getDaysSinceStart();
            return ImageLoader.forContext(P()).loadDayImage(planId, dayCount);
        }
    }
}

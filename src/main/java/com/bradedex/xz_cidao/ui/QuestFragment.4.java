package com.bradedex.xz_cidao.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;

import androidx.fragment.app.Fragment;
import app.data.ErrorState;
import app.data.FileHelper;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bradedex.voltmemomobile.PackCore.NoteBook;
import com.bradedex.xz_cidao.CiDaoApplication;
import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.base.EventLogger;
import com.bradedex.xz_cidao.base.NoteBookManager;
import com.bradedex.xz_cidao.base.SyncManagerHolder;
import com.bradedex.xz_cidao.module.LessonProgress;
import com.bradedex.xz_cidao.module.Quest;
import com.bradedex.xz_cidao.module.QuestSyncClient;
import com.bradedex.xz_cidao.module.QuestionList;
import com.bradedex.xz_cidao.module.VideoPlayList;
import com.bradedex.xz_cidao.module.handwriting.HandWritingDialog;
import com.bradedex.xz_cidao.module.handwriting.KanaRepository;
import com.bradedex.xz_cidao.module.handwriting.WordList;
import com.bradedex.xz_cidao.tool.AppUtils;
import com.bradedex.xz_cidao.tool.UserPrefs;
import com.bradedex.xz_cidao.ui.event.UiStateHolders;
import com.bradedex.xz_cidao.ui.kana.KanaReader;
import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.ArrayList;

/**
 * Fragment for today's quest list. Every helper takes a list index into
 * questManager.getTodayQuests(), and most also take a step index within that quest.
 */
public class QuestFragment extends Fragment implements View.OnClickListener {
    public final static int MODE_UPGRADE = 2;

    private QuestSyncClient questManager;

    private int selectedPosition = 0;
    private int lastPosition = 0;

    // 带进度对话框的服务器通信任务基类
    public class NetworkTask extends AsyncTask<Integer, String, Boolean> {
        private ProgressDialog progressDialog = null;

        /**
         * The progress dialog is built here rather than in onPreExecute, so a task must be created
         * while P() can supply a context. It cannot be cancelled, so it stays up until
         * onPostExecute dismisses it. Subclasses that override onPostExecute must call super to
         * close it.
         */
        public NetworkTask() {
            progressDialog = new ProgressDialog(P());
            progressDialog.setMessage("服务器通信中");
            progressDialog.setCancelable(false);
        }

        @Override
        protected Boolean doInBackground(Integer... params) {
            return true;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            AppUtils.dismissDialogSafely(progressDialog);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if (progressDialog != null)
                progressDialog.show();
        }
    }

    /**
     * Expects two params: the quest list index first, then the rule passed to upgradeQuestVersion.
     */
    public class CheckAnswerTask extends NetworkTask {
        private int index;

        @Override
        protected Boolean doInBackground(Integer... params) {
            // 第一个参数是Index
            index = params[0];

            int rule = params[1];

            // This runs on the background thread and reads the today-quest list from there.
            boolean success = questManager.upgradeQuestVersion(questManager.getTodayQuests().get(index), rule);
            if (!success) {
                // Only error code 2 triggers a retry, and only one. The result of that second call
                // is returned whether it succeeds or not.
                if (ErrorState.getErrorCode() == 2) {
                    success = questManager.upgradeQuestVersion(questManager.getTodayQuests().get(index), rule);
                }
            }

            return success;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);

            if (success) {
                // The quest is refreshed only on success. On failure the dialog shows the error
                // code and message left in ErrorState by the last attempt.
                refreshQuest(index);
            } else {
                String message = ErrorState.getErrorMessage();
                FileHelper.showMessageDialog("通信错误，请稍候重试", AppUtils.buildErrorMessage(ErrorState.getErrorCode(), message), false, P());
            }

        }
    }

    private void checkElement(int listIndex, int index) {
        int elemId = questManager.getTodayQuests().get(listIndex).getElem(index);

        // A reached element posts StepReachedEvent. Otherwise the quest's own fail message is
        // shown, or a generic one when that message is empty or null.
        if (SyncManagerHolder.getInstance().isElemReached(elemId)) {
            EventBus.e().n(new UiStateHolders.StepReachedEvent(listIndex, index));
        } else {
            String title = questManager.getTodayQuests().get(listIndex).getFailMsg(index);
            if (!TextUtils.isEmpty(title))
                AppUtils.showLongToast(title);
            else
                AppUtils.showLongToast("您还未达到要求哦~");
        }
    }

    /**
     * Returns the absolute path of the cached handwriting file for a reading, or null when none
     * exists. For reading "ka" this is "zz-writing-ka.dat" in the vcache directory.
     */
    private String findWritingFile(String reading) {
        String fileName = String.format("zz-writing-%s.dat", reading);
        final File writingFile = new File(AppUtils.getVcacheDir(), fileName);

        if (writingFile.exists()) {
            return writingFile.getAbsolutePath();
        } else {
            return null;
        }
    }

    private void startFollowWriting(int listIndex, int index) {
        Quest theQuest = questManager.getTodayQuests().get(listIndex);

        WordList wordList = theQuest.getHandwritingWords(index);
        int day = theQuest.getCurrentDay();
        int repeat = theQuest.getRepeat(index);

        // A non-positive repeat count falls back to 3 for follow writing (mode 0).
        if (repeat <= 0) {
            repeat = 3;
        }

        HandWritingDialog.Builder builder = new HandWritingDialog.Builder(P());

        builder.setMode(0, repeat)
                .setWords(wordList.toWordItems())
                .setIds(listIndex, day, index)
                .show();


    }

    private void startListenWriting(int listIndexs, int index) {
        Quest theQuest = questManager.getTodayQuests().get(listIndexs);

        WordList wordList = theQuest.getHandwritingWords(index);
        int day = theQuest.getCurrentDay();
        int repeat = theQuest.getRepeat(index);

        // A non-positive repeat count falls back to 1 for listen writing (mode 1).
        if (repeat <= 0) {
            repeat = 1;
        }

        HandWritingDialog.Builder builder = new HandWritingDialog.Builder(P());

        builder.setMode(1, repeat)
                .setIds(listIndexs, day, index)
                .setWords(wordList.toWordItems())
                .show();
    }

    /**
     * Returns null when the quest is null or no image can be resolved.
     */
    private Uri getQuestMediaUri(int index, int questIndex) {
        Quest quest = questManager.getTodayQuests().get(index);

        if (quest == null) {
            return null;
        }

        int day = quest.getCurrentDay();

        // True only on day 0. That day prefers a bundled drawable looked up by image name and uses
        // the URL only when no resource id is found. Every other day uses the URL directly.
        if (day >= 0 && day < 1) {
            String imageName = quest.getImageNameCurrent(questIndex);
            int imgResId = AppUtils.getDrawableResId(imageName);
            if (imgResId != 0) {
                return AppUtils.buildResUri(imgResId);
            } else {
                String imgUrl = resolveUrl(quest.getImageUrlCurrent(questIndex));
                if (!TextUtils.isEmpty(imgUrl)) {
                    return Uri.parse(imgUrl);
                }
            }
        } else {
            String imgUrl = resolveUrl(quest.getImageUrlCurrent(questIndex));
            if (!TextUtils.isEmpty(imgUrl)) {
                return Uri.parse(imgUrl);
            }
        }

        return null;
    }

    private void runQuestTask(int index, int questIndex) {
        QuestActionTask task = new QuestActionTask();
        task.execute(index, questIndex);
    }

    private void playVideoList(int index, int questIndex) {
        Quest quest = questManager.getTodayQuests().get(index);

        // Always starts at video 0. A null playlist means nothing is played.
        VideoPlayList vp = quest.buildPlaylist(questIndex, 0);
        if (vp == null) {
            return;
        }

        playVideo(vp, index, questIndex);
    }

    /**
     * Returns readings, not paths. Each one comes from a step of type 13 (follow writing) and has
     * a cached writing file. Duplicate readings across steps are kept. No matching steps gives an
     * empty array.
     */
    private String[] collectExistingWritingFiles(int index) {
        Quest quest = questManager.getTodayQuests().get(index);

        int stepCount = quest.getStepCount();
        int stepType;

        Quest theQuest = questManager.getTodayQuests().get(index);

        ArrayList<WordList.WordItem> wordsWhichCanWriting = new ArrayList<WordList.WordItem>();

        for (int i = 0; i < stepCount; ++i) {
            stepType = theQuest.getStepType(i);
            if (stepType == 13) {
                WordList wl = theQuest.getHandwritingWords(i);
                if (wl.size() >= 0) {
                    wordsWhichCanWriting.addAll(wl.toWordItems());
                }
            }
        }

        ArrayList<String> words = new ArrayList<String>();
        for (int i = 0; i < wordsWhichCanWriting.size(); i++) {
            String reading = wordsWhichCanWriting.get(i).reading;
            String filePath = findWritingFile(reading);
            if (filePath != null) {
                words.add(reading);
            }
        }

        String[] existFiles = words.toArray(new String[words.size()]);

        return existFiles;
    }

    private void playVideoListAt(int index, int stepIndex, int videoIndex) {
        Quest quest = questManager.getTodayQuests().get(index);

        VideoPlayList vp = quest.buildPlaylist(stepIndex, videoIndex);
        if (vp == null) {
            return;
        }

        playVideo(vp, index, stepIndex);
    }

    /**
     * 当前选中的是否为最后一题
     */
    private boolean isLastStep(int index) {
        Quest quest = questManager.getTodayQuests().get(index);
        QuestionList questions = quest.getQuestions(lastPosition);

        // Compares against the question list at lastPosition. With 5 questions this is true only
        // when selectedPosition is 4. With an empty list it is true only for -1.
        if (selectedPosition == questions.size()-1) {
            return true;
        } else {
            return false;
        }
    }

    private void showInfo(int listIndex, int index) {
        Quest quest = questManager.getTodayQuests().get(listIndex);

        String infoMsg = quest.getMsg(index);

        showInfoDialog(infoMsg);

        EventBus.e().n(new UiStateHolders.InfoViewedEvent(listIndex, index));
    }

    /**
     * Requires the step's auth scenes to be unlocked first. Then every lesson needs a nonzero
     * ScheduleTurn. An empty lesson list passes.
     */
    private boolean checkLessonsPassed(int listIndex, int index) {
        if (!checkLessonsUnlocked(listIndex, index)) {
            return false;
        }

        // 检查课程完成
        NoteBook notebook = NoteBookManager.getNoteBook();

        Quest quest = questManager.getTodayQuests().get(listIndex);
        ArrayList<Integer> lessonIds = quest.getLessonIds(index);

        for (int i = 0; i < lessonIds.size(); i++) {
            int lessonId = lessonIds.get(i);

            int lessonIndex = notebook.LessonToIndex(lessonId);
            int stars = notebook.ScheduleTurn(lessonIndex);

            // Stops at the first lesson that has not been passed, so only that one is named in the
            // toast.
            if (stars == 0) {
                AppUtils.showLongToast(String.format("您尚未闯过%s", notebook.ScheduleLessonName(lessonId)));
                return false;
            }
        }

        return true;
    }

    /**
     * Without the permission from FileHelper.checkPermission, only a message is shown and no task
     * runs.
     */
    private void unlockWithNetwork(int index) {
        if (!FileHelper.checkPermission(P())) {
            FileHelper.showMessageDialog(x0().getString(R.string.s_you_need_network_to_unlock), "", false, P());
            return;
        }

        NetworkUnlockTask task = new NetworkUnlockTask();
        task.execute(index);
    }

    /**
     * Checks the ids from getAuthScenes, not getLessonIds. It toasts on the first locked one and
     * passes when the list is empty.
     */
    private boolean checkLessonsUnlocked(int listIndex, int index) {
        Quest quest = questManager.getTodayQuests().get(listIndex);

        ArrayList<Integer> lessonIds = quest.getAuthScenes(index);

        LessonProgress lessonProgress = NoteBookManager.session;
        for (int i = 0; i < lessonIds.size(); i++) {
            int lessonId = lessonIds.get(i);

            boolean isUnlocked = lessonProgress.isUnlocked(lessonId);
            if (!isUnlocked) {
                AppUtils.showLongToast(String.format("您尚未开启%s", lessonProgress.getDisplayTitle(lessonId)));
                return false;
            }
        }

        return true;
    }

    private void openKanaReader(int listIndex, int index) {
        Quest quest = questManager.getTodayQuests().get(listIndex);
        if (quest == null) {
            return;
        }

        ArrayList<String> kanas = quest.getKanas(index);
        // Null or empty kanas, or no matching KanaInfo in the repository, means no reader is
        // opened.
        if (kanas == null || kanas.isEmpty()) {
            return;
        }

        KanaRepository kr = KanaRepository.getInstance();
        ArrayList<KanaRepository.KanaInfo> kis = kr.findKanas(kanas);

        // Day state 3 opens the reader in exhaust mode.
        boolean exhaust = (quest.getDayState(index) == 3);

        if (kis != null && !kis.isEmpty()) {
            KanaReader helper = new KanaReader(P(), kis, exhaust);
            helper.setQuestInfo(listIndex, quest.getPlanId(), quest.getCurrentDay(), index);
            helper.show();
        }
    }

    /**
     * Like checkLessonsPassed, but each lesson needs at least the step's required star count. With
     * star 2, a lesson at 1 fails.
     */
    private boolean checkStarsEarned(int listIndex, int index) {
        if (!checkLessonsUnlocked(listIndex, index)) {
            return false;
        }

        // 检查课程完成
        NoteBook notebook = NoteBookManager.getNoteBook();

        Quest quest = questManager.getTodayQuests().get(listIndex);
        ArrayList<Integer> lessonIds = quest.getLessonIds(index);

        int star = questManager.getTodayQuests().get(listIndex).getStar(index);

        for (int i = 0; i < lessonIds.size(); i++) {
            int lessonId = lessonIds.get(i);

            int lessonIndex = notebook.LessonToIndex(lessonId);
            int stars = notebook.ScheduleTurn(lessonIndex);

            if (stars < star) {
                AppUtils.showLongToast(String.format("%s尚未获得%d星", notebook.ScheduleLessonName(lessonId), star));
                return false;
            }
        }

        return true;
    }

    private void checkLessonReach(int listIndex, int index) {
        if (!checkLessonsPassed(listIndex, index))
            return;

        EventBus.e().n(new UiStateHolders.StepReachedEvent(listIndex, index));
    }

    private void checkStarReach(int listIndex, int index) {
        if (!checkStarsEarned(listIndex, index))
            return;

        EventBus.e().n(new UiStateHolders.StepReachedEvent(listIndex, index));
    }

    /**
     * A completed quest counts as reached whatever its day value is.
     */
    private void checkQuestDayReach(int listIndex, int index) {
        int questId = questManager.getTodayQuests().get(listIndex).getQuestId(index);
        int day = questManager.getTodayQuests().get(listIndex).getQuestDay(index);

        String questTitle = questManager.getQuestInfoById(questId).title;

        if (questManager.hasCompletedQuest(questId)) {
            EventBus.e().n(new UiStateHolders.StepReachedEvent(listIndex, index));
        } else {
            // 999 表示需要完成整个任务
            if (day == 999) {
                if (questManager.hasCompletedQuest(questId)) {
                    EventBus.e().n(new UiStateHolders.StepReachedEvent(listIndex, index));
                } else {
                    AppUtils.showLongToast(String.format("%s还未完成", questTitle, day));
                }
            } else {
                // Reached when the stored quest day plus one meets the required day. Stored 2,
                // required 3: 2 + 1 >= 3, so it is reached.
                if (UserPrefs.getQuestValueQuestDay(questId) + 1 >= day) {
                    EventBus.e().n(new UiStateHolders.StepReachedEvent(listIndex, index));
                } else {
                    AppUtils.showLongToast(String.format("%s还没有达到第%d天", questTitle, day));
                }
            }
        }
    }

    /**
     * Entry point for a step tap. Nothing is dispatched unless isNearDayEnd() is true. Every
     * handled type except 26 and 7 logs the step before acting.
     */
    private void dispatchQuestAction(int listIndex, int index) {
        Quest quest = questManager.getTodayQuests().get(listIndex);

        if (!quest.isNearDayEnd()) {
            AppUtils.showLongToast("任务状态错误，重新启动最最日语，同步完成即可解决。");
            return;
        }

        int stepType = quest.getStepType(index);
        switch (stepType) {
            case 9:
                // 课程完成度检测
                EventLogger.getInstance().logQuestStep("lesson_reach_check", quest.getCurrentDay(), index, quest.getPlanId());
                checkLessonReach(listIndex, index);
                break;
            case 8:
                // 元素检测
                EventLogger.getInstance().logQuestStep("elem_check", quest.getCurrentDay(), index, quest.getPlanId());
                checkElement(listIndex, index);
                break;
            case 14:
                EventLogger.getInstance().logQuestStep("lesson_listen_writing", quest.getCurrentDay(), index, quest.getPlanId());
                startListenWriting(listIndex, index);
                break;
            case 13:
                EventLogger.getInstance().logQuestStep("lesson_follow_writing", quest.getCurrentDay(), index, quest.getPlanId());
                startFollowWriting(listIndex, index);
                break;
            case 17:
                EventLogger.getInstance().logQuestStep("star_reach", quest.getCurrentDay(), index, quest.getPlanId());
                checkStarReach(listIndex, index);
                break;
            case 11:
                EventLogger.getInstance().logQuestStep("info_view", quest.getCurrentDay(), index, quest.getPlanId());
                showInfo(listIndex, index);
                break;

            case 12:
                EventLogger.getInstance().logQuestStep("question_gain_video", quest.getCurrentDay(), index, quest.getPlanId());
                startQuestionGainVideo(listIndex, index);
                break;
            case 21:
                EventLogger.getInstance().logQuestStep("quest_link", quest.getCurrentDay(), index, quest.getPlanId());
                showChallengeDialog(listIndex, index);
                break;
            case 15:
                EventLogger.getInstance().logQuestStep("video_list_learn", quest.getCurrentDay(), index, quest.getPlanId());
                showQuestOptions(listIndex, index, true);
                break;
            case 16:
                EventLogger.getInstance().logQuestStep("video_list_question_learn", quest.getCurrentDay(), index, quest.getPlanId());
                showQuestOptions(listIndex, index, true);
                break;
            case 18:
                EventLogger.getInstance().logQuestStep("sale_video_list_learn", quest.getCurrentDay(), index, quest.getPlanId());
                showQuestOptions(listIndex, index, true);
                break;
            case 1:
                EventLogger.getInstance().logQuestStep("tap", quest.getCurrentDay(), index, quest.getPlanId());
                clockIn(listIndex, index);
                break;
            case 2:
                EventLogger.getInstance().logQuestStep("pop_share", quest.getCurrentDay(), index, quest.getPlanId());
                clearSelection(listIndex, index);
                break;
            case 3:
                EventLogger.getInstance().logQuestStep("stat_reach", quest.getCurrentDay(), index, quest.getPlanId());
                postEvaluation(listIndex, index);
                break;
            case 4:
                // 观看视频
                EventLogger.getInstance().logQuestStep("video_view", quest.getCurrentDay(), index, quest.getPlanId());
                onStepClick(listIndex, index);
                break;
            case 5:
                EventLogger.getInstance().logQuestStep("learn", quest.getCurrentDay(), index, quest.getPlanId());
                startRecite(listIndex, index);
                break;
            case 6:
                EventLogger.getInstance().logQuestStep("challenge", quest.getCurrentDay(), index, quest.getPlanId());
                startChallenge(listIndex, index);
                break;
            case 22:
                EventLogger.getInstance().logQuestStep("web_survey", quest.getCurrentDay(), index, quest.getPlanId());
                openSurvey(listIndex, index);
                break;
            case 24:
                EventLogger.getInstance().logQuestStep("match_talk_room", quest.getCurrentDay(), index, quest.getPlanId());
                startTalkRoomDialog(listIndex, index);
                break;
            case 20:
                EventLogger.getInstance().logQuestStep("talk_room", quest.getCurrentDay(), index, quest.getPlanId());
                startTalkRoom(listIndex, index);
                break;
            case 27:
                EventLogger.getInstance().logQuestStep("challenge_list", quest.getCurrentDay(), index, quest.getPlanId());
                openChallengeList(listIndex, index);
                break;
            case 28:
                EventLogger.getInstance().logQuestStep("do_quest_action", quest.getCurrentDay(), index, quest.getPlanId());
                doQuestAction(listIndex, index);
                break;
            case 29:
                EventLogger.getInstance().logQuestStep("word_play", quest.getCurrentDay(), index, quest.getPlanId());
                startPlayWords(listIndex, index);
                break;
            case 10:
                EventLogger.getInstance().logQuestStep("question_video_learn", quest.getCurrentDay(), index, quest.getPlanId());
                startQuestionVideoLearn(listIndex, index);
                break;
            case 25:
                EventLogger.getInstance().logQuestStep("question_page", quest.getCurrentDay(), index, quest.getPlanId());
                openQuestionPage(listIndex, index);
                break;
            case 26:
                // Type 26 is handled without a logged event.
                handleUntrackedStep(listIndex, index);
                break;
            case 19:
                EventLogger.getInstance().logQuestStep("kana_read", quest.getCurrentDay(), index, quest.getPlanId());
                openKanaReader(listIndex, index);
                break;
            case 23:
                EventLogger.getInstance().logQuestStep("quest_day_reach", quest.getCurrentDay(), index, quest.getPlanId());
                checkQuestDayReach(listIndex, index);
                break;
            // Type 7 is deliberately a no-op.
            case 7:
                break;
            default:
                // Any step type not listed here gets the "version too old" prompt instead of an
                // action.
                FileHelper.showMessageDialog("当前版本太低，开启此任务需要升级到最新版本～", "", false, P());
                break;
        }
    }

    /**
     * Day statuses 8, 9, 10 and 11 only show a toast. Any other status opens ActivityMissionBack
     * with the list index.
     */
    private void handleQuestStatus(int listIndex) {
        Quest q = questManager.getTodayQuests().get(listIndex);

        switch (q.getDayStatus()) {
            case 8:
                AppUtils.showLongToast(String.format("任务已过期，请先复活任务"));
                break;
            case 9:
            case 10:
                AppUtils.showLongToast(String.format("请升级到最新版最最日语"));
                break;
            case 11:
                AppUtils.showLongToast(String.format("请先领取今日任务"));
                break;
            default:

                Intent intent = new Intent(getMainActivity(), ActivityMissionBack.class);
                intent.putExtra("com.bradedex.xz_cidao.VAL_VIDEO_FULLSCREEN_LESSON_NAME", listIndex);
                startActivity(intent);
        }
    }

    private void loadQuestItem(int index) {
        FreeSpeedUpTask task = new FreeSpeedUpTask();
        task.execute(index);
    }

    private void loadQuestData(int index, int index1) {
        PaidSpeedUpTask task = new PaidSpeedUpTask();
        task.execute(index, index1);
    }

    /**
     * Types 12 and 16 complete through completeQuestionVideoStep. Every other type goes through
     * the background QuestActionTask.
     */
    private void handleQuestClick(int listIndex, int index) {
        Quest quest = questManager.getTodayQuests().get(listIndex);

        int stepType = quest.getStepType(index);

        switch (stepType) {
            case 12:
            case 16:
                completeQuestionVideoStep(listIndex, index);
                break;
            default:
                runQuestTask(listIndex, index);
        }
    }

    private Intent buildQuestionPageIntent(int questionPageId, String pageType,
                                           int listIndex, int index, String toolbarTitle,
                                           String questionPageSubmitRequire) {
        Intent intent = new Intent(P(), ActivityQuestionPageV2.class);
        intent.putExtra("com.bradedex.xz_cidao.VAL_QUESTION_PAGE_ID", questionPageId);
        intent.putExtra("com.bradedex.xz_cidao.VAL_QUESTION_PAGE_TYPE", pageType);
        intent.putExtra("com.bradedex.xz_cidao.VAL_QUEST_IDX", listIndex);
        intent.putExtra("com.bradedex.xz_cidao.VAL_QUEST_STEP_ITEM_IDX", index);
        intent.putExtra("com.bradedex.xz_cidao.VAL_TOOLBAR_TITLE", toolbarTitle);
        intent.putExtra("com.bradedex.xz_cidao.VAL_QUESTION_PAGE_SUBMIT_REQUIRE", questionPageSubmitRequire);

        return intent;
    }

    private void showChallengeDialog(int listIndex, int index) {
        if (!((FileHelper) null).checkPermission(CiDaoApplication.getAppContext())) {
            ((FileHelper) null).showMessageDialog(x0().getString(R.string.s_you_need_network_to_unlock), "", false, P());
            return;
        }

        String message = questManager.getTodayQuests().get(listIndex).getMsg(index);
        // questId is final so the dialog callback can capture it.
        final int questId = questManager.getTodayQuests().get(listIndex).getQuestId(index);
        String title = questManager.getTodayQuests().get(listIndex).getStepTitle(index);

        new MaterialDialog.Builder(P())
                .k1(title)
                .S(R.drawable.ic_launcher)
                .w0()
                .A(message)
                .Z0("挑战")
                .J0("取消")
                .t(false)
                .r(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void b(MaterialDialog dialog) {
                        dialog.dismiss();
                    }

                    @Override
                    public void d(MaterialDialog dialog) {
                        dialog.dismiss();
                        startLinkedQuest(questId, listIndex, index);
                    }
                }).f1();
    }
}

package com.bradedex.xz_cidao.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;
import androidx.fragment.app.Fragment;
import com.bradedex.xz_cidao.CiDaoApplication;
import com.bradedex.xz_cidao.base.SyncManagerHolder;
import com.bradedex.xz_cidao.module.Quest;
import com.bradedex.xz_cidao.module.QuestSyncClient;
import com.bradedex.xz_cidao.module.QuizSession;
import com.bradedex.xz_cidao.tool.AppUtils;
import com.bradedex.xz_cidao.tool.QrImageUtils;
import com.bradedex.xz_cidao.tool.UserPrefs;
import com.bradedex.xz_cidao.ui.adapter.HomeListAdapter;
import com.bradedex.xz_cidao.ui.adapter.QuestionPage;
import com.bradedex.xz_cidao.ui.adapter.QuestionRecord;
import com.bradedex.xz_cidao.ui.event.UiStateHolders;
import app.data.Downloader;
import app.data.ErrorState;
import app.data.FileHelper;
import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Quest list screen. Each network step runs in its own AsyncTask and reports failures through
 * ErrorState in a message dialog.
 */
public class QuestFragment extends Fragment implements View.OnClickListener
{
    public static final int MAX_RETRIES = 3;
    public static final int MODE_UPGRADE = 2;
    private HomeListAdapter adapter;
    private int selectedPosition = 0;

    private QuestSyncClient questManager;

    private boolean autoRefresh = true;

    public class UpdateQuestTask extends NetworkTask {
        private int questIndex;

        public UpdateQuestTask() {
            super();
        }

        @Override
        protected Boolean doInBackground(Integer ...params) {
            questIndex = params[0];
            int step = params[1];
            boolean ret = questManager.syncQuestStep((Quest) questManager.getTodayQuests().get(questIndex), step);
            // A failure with error code 2 is retried exactly once; any other failure is returned
            // as is. params must carry two values: the quest index, then the step.
            if (!ret && ErrorState.getErrorCode() == 2) {
                ret = questManager.syncQuestStep((Quest) questManager.getTodayQuests().get(questIndex), step);
            }

            return ret;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            if (result) {
                QuestFragment.this.onQuestUpdated(questIndex);
            }
            else {
                String error = ErrorState.getErrorMessage();
                FileHelper.showMessageDialog("通信错误，请稍候重试", AppUtils.buildErrorMessage(ErrorState.getErrorCode(), error), false, QuestFragment.this.P());
            }
        }
    }

    public class LoadQuestsTask extends NetworkTask {
        public LoadQuestsTask() {
            super();
        }

        @Override
        protected Boolean doInBackground(Integer ...params) {
            boolean ret = questManager.fetchCurrentQuests(questManager.getTodayQuests());
            if (!ret && ErrorState.getErrorCode() == 2) {
                ret = questManager.fetchCurrentQuests(questManager.getTodayQuests());
            }

            return ret;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            if (result) {
                // The quests are filtered by category after a successful fetch and before the list
                // is redrawn. On failure the list is left untouched.
                QuestFragment.this.questManager.filterQuestsByCategory(getQuestCategory());

				refreshQuestList();
            }
            else {
                String error = ErrorState.getErrorMessage();
                FileHelper.showMessageDialog("通信错误，请稍候重试", AppUtils.buildErrorMessage(ErrorState.getErrorCode(), error), false, QuestFragment.this.P());
            }
        }
    }

    /**
     * Base task that shows a non-cancelable dialog before running and dismisses it afterwards.
     * Subclasses must call super.onPostExecute, or the dialog stays open.
     */
    public class NetworkTask extends AsyncTask<Integer, String, Boolean> {
        private ProgressDialog progressDialog = null;

        public NetworkTask() {
            this.progressDialog = new ProgressDialog(QuestFragment.this.P());
            this.progressDialog.setMessage("服务器通信中");
            this.progressDialog.setCancelable(false);
        }

        @Override
        protected Boolean doInBackground(Integer ...params) {
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            AppUtils.dismissDialogSafely(progressDialog);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if (this.progressDialog != null) {
                this.progressDialog.show();
            }
        }
    }

    /**
     * Callers set the public fields before execute. After a successful fetch the result depends on
     * quizType and the session's submission state.
     */
    public class LoadQuestTask extends AsyncTask<String, String, Boolean> {
        public int pageId;
        public String quizType;
        public String courseName;
        public String detail;

        public int resultCode = 0;

        private ProgressDialog progressDialog = new ProgressDialog(QuestFragment.this.P());
        private QuizSession userDataStore;
        private int questDay;
        private int stepItemIndex = -1;

        public LoadQuestTask() {
            progressDialog.setMessage("获取数据中...");
            progressDialog.setCancelable(false);
        }

        @Override
        protected Boolean doInBackground(String ...params) {
            boolean ret = false;
            // This is a one-element array so fetchQuestPage can hand back the question JSON as an
            // out-parameter. It is read only after a successful fetch.
            String[] questionJsonBuilder = {""};
            ArrayList<String> userAnswerArray = new ArrayList<>();
            ArrayList<String> questionAnswerStatus = new ArrayList<>();

            ret = SyncManagerHolder.getInstance().fetchQuestPage(pageId, questionJsonBuilder, userAnswerArray, questionAnswerStatus);

            if (!ret && ErrorState.getErrorCode() == 2) {
                ret = SyncManagerHolder.getInstance().fetchQuestPage(pageId, questionJsonBuilder, userAnswerArray, questionAnswerStatus);
            }

            if (ret) {
                userDataStore = QuizSession.getInstance();
                boolean oneMode = false;
                // oneMode is true when detail is null, empty or "read_answer", and false for any
                // other value.
                if (TextUtils.isEmpty(detail) || "read_answer".equals(detail)) {
                    oneMode = true;
                }

                resultCode = userDataStore.parseQuestionData(pageId, questionJsonBuilder[0], questionAnswerStatus, userAnswerArray,
                        "http://download.example/zuizui/quest/class-quest/question-data/", oneMode);
            }

            return ret;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            AppUtils.dismissDialogSafely(progressDialog);

            if (result) {
                // resultCode is set only when the fetch succeeded, so it stays 0 on failure. -1
                // means the data needs a newer app version; any other non-zero value is a parse
                // error.
                if (resultCode != 0) {
                    if (resultCode == -1) {
                        FileHelper.showMessageDialog("当前版本不支持", "请升级到最新版本最最日语", false, QuestFragment.this.P());
                    }
                    else {
                        FileHelper.showMessageDialog("答题数据解析错误", "", false, QuestFragment.this.P());
                    }
                }
                else {
                    // Exam pages have three paths. If already submitted, the page is shown. If
                    // isStatOne, the stored answer is cleared and the page is marked submitted
                    // before it is shown. Otherwise any missing files are downloaded before
                    // answering starts.
                    if ("exam".equals(quizType)) {
                        if (userDataStore.isSubmitted()) {
                            EventBus.getDefault().post(new UiStateHolders.IntPair7(questDay, stepItemIndex));
                            showQuestionPage(pageId, quizType, questDay, stepItemIndex, courseName, detail);
                        }
                        else {
                            if (userDataStore.isStatOne()) {
                                EventBus.getDefault().post(new UiStateHolders.IntPair7(questDay, stepItemIndex));

                                // The saved answer JSON for this page is cleared before the
                                // session is marked submitted, so a stale local answer cannot be
                                // restored later.
                                UserPrefs.setUserAnswerJson("", pageId);
                                userDataStore.setAnswerStat("submitted");

                                showQuestionPage(pageId, quizType, questDay, stepItemIndex, courseName, detail);
                            }
                            else {
                                List<String> nameList = userDataStore.collectAllTexts();
                                List<String> fliterList = AppUtils.filterMissingFiles(nameList);

                                if (fliterList.size() > 0) {
                                    DownloadTask downloadTask = new DownloadTask();
                                    downloadTask.filePaths = fliterList;
                                    downloadTask.pageId = pageId;
                                    downloadTask.quizType = quizType;
                                    // The fields are shifted on purpose. DownloadTask passes
                                    // (detail, extraKey) where startAnswerQuestion expects
                                    // (courseName, detail), so this keeps the argument order the
                                    // same as in the direct call below.
                                    downloadTask.detail = courseName;
                                    downloadTask.extraKey = detail;
                                    downloadTask.dayCount = questDay;
                                    downloadTask.stepItemIndex = stepItemIndex;
                                    downloadTask.execute();
                                }
                                else {
                                    startAnswerQuestion(pageId, quizType, questDay, stepItemIndex, courseName, detail);
                                }
                            }
                        }
                    }
                    else {
                        // Locally saved answers are restored only when the session holds none, so
                        // answers returned with the page take precedence.
                        if (!userDataStore.hasUserAnswers()) {
                            String userAnswer = UserPrefs.getUserAnswer(pageId);
                            if (!TextUtils.isEmpty(userAnswer)) {
                                userDataStore.restoreUserAnswer(userAnswer);
                            }
                        }

                        if (userDataStore.isSubmitted()) {
                            EventBus.getDefault().post(new UiStateHolders.IntPair7(questDay, stepItemIndex));
                        }

                        showQuestionPage(pageId, quizType, questDay, stepItemIndex, courseName, detail);
                    }
                }
            }
            else {
                String error = ErrorState.getErrorMessage();
                FileHelper.showMessageDialog("通信错误，请稍候重试", AppUtils.buildErrorMessage(ErrorState.getErrorCode(), error), false, QuestFragment.this.P());
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if (progressDialog == null) {
                return;
            }

            // The dialog is shown only while ActivityMainU1 is the current activity. Otherwise the
            // task runs without a visible dialog, and dismissing it later is still harmless.
            Context context = CiDaoApplication.getCurrentActivity();
            if (context instanceof ActivityMainU1) {
                progressDialog.show();
            }
        }
    }

    public class OpenAnswerTask extends AsyncTask<String, String, Boolean> {
        public int pageId;
        public int resultCode = 0;
        private int questIndex;
        private int questId = -1;
        private int dayCount = -1;
        private int stepItemIndex = -1;

        private QuestionPage answerAdapter;

        private ProgressDialog progressDialog = new ProgressDialog(QuestFragment.this.P());

        public OpenAnswerTask() {
            progressDialog.setMessage("获取数据中...");
            progressDialog.setCancelable(false);
        }

        @Override
        protected Boolean doInBackground(String ...params) {
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            AppUtils.dismissDialogSafely(progressDialog);

            if (result) {
                if (resultCode != 0) {
                    if (resultCode == -1) {
                        FileHelper.showMessageDialog("当前版本不支持", "请升级到最新版本最最日语", false, QuestFragment.this.P());
                    }
                    else {
                        FileHelper.showMessageDialog("答题数据解析错误", "", false, QuestFragment.this.P());
                    }
                }
                else {
                    try {
                        String json = UserPrefs.getUserAnswerJson(pageId);

                        if (!TextUtils.isEmpty(json)) {
                            // Each entry of "user_answer_array" becomes one QuestionRecord. A
                            // JSONException stops at the bad entry, but entries added earlier stay
                            // and the page still opens.
                            JSONObject object = new JSONObject(json);
                            JSONArray userAnswerArray = object.getJSONArray("user_answer_array");
                            for (int i = 0; i < userAnswerArray.length(); i++) {
                                JSONObject objectItem = userAnswerArray.getJSONObject(i);
                                QuestionRecord userAnswer = new QuestionRecord(objectItem);
                                answerAdapter.userAnswers.add(userAnswer);
                            }
                        }
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }

                    // The page must be set as current before the activity starts, so the new
                    // activity can find it.
                    QuestionPage.setCurrent(answerAdapter);

                    Intent intent = new Intent(QuestFragment.this.P(), ActivityQuestionPage.class);
                    intent.putExtra("com.bradedex.xz_cidao.VAL_QUESTION_PAGE_ID", pageId);
                    intent.putExtra("com.bradedex.xz_cidao.VAL_QUEST_IDX", questIndex);
                    intent.putExtra("com.bradedex.xz_cidao.VAL_QUEST_ID", questId);
                    intent.putExtra("com.bradedex.xz_cidao.VAL_QUEST_DAY_CNT", dayCount);
                    intent.putExtra("com.bradedex.xz_cidao.VAL_QUEST_STEP_ITEM_IDX", stepItemIndex);
                    QuestFragment.this.startActivity(intent);
                }
            }
            else {
                String error = ErrorState.getErrorMessage();
                FileHelper.showMessageDialog("通信错误，请稍候重试", AppUtils.buildErrorMessage(ErrorState.getErrorCode(), error), false, QuestFragment.this.P());
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if (progressDialog == null) {
                return;
            }

            Context context = CiDaoApplication.getCurrentActivity();
            if (context instanceof ActivityMainU1) {
                progressDialog.show();
            }
        }
    }

    /**
     * Callers set questId, pageKey, courseName, detail and answerCount before execute. A failure
     * with error code 2 is retried once with the same key.
     */
    public class SubmitAnswerTask extends AsyncTask<String, String, Boolean> {
        public int questId;
        public String pageKey;
        public String courseName;
        public String detail;
        public int answerCount;
		private int questIdx;
        private int stepIndex = -1;

        private ProgressDialog progressDialog;
        private String authKey;

        public SubmitAnswerTask() {
            progressDialog = new ProgressDialog(QuestFragment.this.P());
            progressDialog.setMessage("通信中...");
            progressDialog.setCancelable(false);
        }

        @Override
        protected Boolean doInBackground(String ...params) {
            // The key is generated once, before the first attempt, so a retry sends the same key.
            // On success it is handed to the question page as VAL_QUESTION_PAGE_ANSWER_AUTH_KEY.
            authKey = UUID.randomUUID().toString();
            boolean ret = SyncManagerHolder.getInstance().syncSubmitAnswer(questId, authKey, answerCount);

            if (!ret && ErrorState.getErrorCode() == 2) {
                ret = SyncManagerHolder.getInstance().syncSubmitAnswer(questId, authKey, answerCount);
            }

            return ret;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            AppUtils.dismissDialogSafely(progressDialog);

            if (result) {

                Intent intent = buildQuestionPageIntent(questId, pageKey, questIdx, stepIndex, courseName, detail);
                intent.putExtra("com.bradedex.xz_cidao.VAL_QUESTION_PAGE_ANSWER_AUTH_KEY", authKey);
                QuestFragment.this.startActivity(intent);
            }
            else {
                String error = ErrorState.getErrorMessage();
                int errorCode = ErrorState.getErrorCode();
                // 119: the answers count as submitted, so show the page instead
                if (errorCode == 119) {
                    UserPrefs.setUserAnswerJson("", questId);
                    QuizSession.getInstance().setAnswerStat("submitted");

                    showQuestionPage(questId, pageKey, questIdx, stepIndex,	courseName,	detail);
                }
                else {
                    FileHelper.showMessageDialog("通信错误，请稍候重试", AppUtils.buildErrorMessage(errorCode, error), false, QuestFragment.this.P());
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if (progressDialog == null) {
                return;
            }

            Context context = CiDaoApplication.getCurrentActivity();
            if (context instanceof ActivityMainU1) {
                progressDialog.show();
            }
        }
    }

    /**
     * params[0] is the unlock key. A failure with error code 2 is retried once.
     */
    public class SyncBookTask extends AsyncTask<String, String, Boolean> {
        private ProgressDialog progressDialog = null;
        protected String unlockKey;

        protected ArrayList<Integer> questIds;
        protected int unlockedCount;
        protected boolean unlocked;

        public SyncBookTask() {
            this.progressDialog = new ProgressDialog(QuestFragment.this.P());
            this.progressDialog.setMessage("服务器通信中");
            this.progressDialog.setCancelable(false);

            this.unlockedCount = 0;
            questIds = new ArrayList<>();
        }

        @Override
        protected Boolean doInBackground(String ...params) {
            boolean ret = true;

            unlockKey = params[0];

            // Out-parameter for the unlocked flag. It is copied to the field after both attempts,
            // so it reflects the last call.
            boolean[] unlocked0 = new boolean[1];
			ret = SyncManagerHolder.getInstance().openSceneList(questIds, unlockKey, unlocked0);

            if (!ret && ErrorState.getErrorCode() == 2) {
                //retry
                ret = SyncManagerHolder.getInstance().openSceneList(questIds, this.unlockKey, unlocked0);
            }

            this.unlocked = unlocked0[0];

            return ret;
        }

        @Override
        protected void onPostExecute(Boolean ret) {
            AppUtils.dismissDialogSafely(this.progressDialog);
                if (ret) {
                    // A successful call can still report the book as locked, which gets its own
                    // message. The all-unlocked event is posted only when no locked items remain.
                    if (this.unlocked) {
                        EventBus.getDefault().post(new UiStateHolders.IntegerListHolder(this.questIds));
                        QuestFragment.this.adapter.refreshAll();
                        if (SyncManagerHolder.getInstance().getLockedCount() == 0) {
                            EventBus.getDefault().post(new UiStateHolders.AllUnlockedEvent());
                        }
                    }
                    else {
                        FileHelper.showMessageDialog("解锁失败", "", false, QuestFragment.this.P());
                    }
                }
                else {
                    String error = ErrorState.getErrorMessage();
                    FileHelper.showMessageDialog("通信错误，请稍候重试", AppUtils.buildErrorMessage(ErrorState.getErrorCode(), error), false, QuestFragment.this.P());
                }

        }

        @Override
        protected void onProgressUpdate(String... progress) {
            // Progress values must be decimal integer strings; anything else makes parseInt throw.
            this.progressDialog.setProgress(Integer.parseInt(progress[0]));
        }

        @Override
        protected void onPreExecute() {
            if (this.progressDialog != null) {
                this.progressDialog.show();
            }
        }

        /**
         * This replaces the list that openSceneList fills. Set it before execute, since the
         * unlocked ids are posted from this same list.
         */
        public void setQuestIds(ArrayList<Integer> out) {
            this.questIds = out;
        }
    }

    /**
     * Downloads each path in filePaths in order into the cache, then starts answering. Any file
     * that fails after its attempts fails the whole task.
     */
    public class DownloadTask extends AsyncTask<String, Integer, Boolean> {
        private QuestReceiveDialog progressHelper;
        public int pageId;
        public String quizType;
        public String detail;
        public String extraKey;
        private int dayCount;
        private int stepItemIndex = -1;
        public List<String> filePaths;

        public DownloadTask() {
            progressHelper = new QuestReceiveDialog(QuestFragment.this.getMainActivity());
            progressHelper.A3(false);
        }

        @Override
        protected Boolean doInBackground(String ...params) {
            // An empty file list succeeds at once, and answering starts.
            for (int i = 0; i < filePaths.size(); i++) {
                String dstPath = AppUtils.getVcachePath(filePaths.get(i));
                boolean ret = false;

                // MAX_RETRIES counts total attempts per file, not extra ones. With 3, a file is
                // downloaded at most three times before the whole batch fails.
                int count = MAX_RETRIES;
                while (!ret && count > 0) {
                    ret = Downloader.downloadVerified(filePaths.get(i), dstPath);
                    // The error code is checked after every attempt, successful or not. A 404 on
                    // any file ends the batch at once, and later files are never tried.
                    if (ErrorState.getErrorCode() == 404) {
                        // the file is missing on the server: drop the local copy and stop
                        AppUtils.deleteFileIfExists(new File(dstPath));
                        return false;
                    }
                    count--;
                }

                if (!ret) {
                    return false;
                }

                // The first value is the number of files finished so far, e.g. (2, 5) after the
                // second of five. Only that first value reaches the dialog, whose maximum was set
                // to the list size in onPreExecute.
                this.publishProgress(i + 1, filePaths.size());
            }

            return true;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            progressHelper.setCurrentProgress(progress[0]);
        }

        @Override
        protected void onPostExecute(Boolean ret) {
            super.onPostExecute(ret);
            progressHelper.o3();

            if (ret) {
                startAnswerQuestion(pageId, quizType, dayCount, stepItemIndex, detail, extraKey);
            }
            else {
                String error = ErrorState.getErrorMessage();
                int errorCode = ErrorState.getErrorCode();
                if (errorCode == 85) {
                    // The list is filtered again so the retry dialog offers only files still
                    // missing. Files that finished before the failure are not downloaded a second
                    // time.
                    List<String> filePathList = AppUtils.filterMissingFiles(filePaths);
                    showRetryUploadDialog(filePathList, pageId, quizType, dayCount, stepItemIndex, detail, extraKey);
                }
                else {
                    // Uses the current activity rather than the fragment's context for the error
                    // dialog.
                    FileHelper.showMessageDialog("通信错误，请稍候重试", AppUtils.buildErrorMessage(errorCode, error), false, CiDaoApplication.getCurrentActivity());
                }
            }
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            if (progressHelper != null) {
                Context context = CiDaoApplication.getCurrentActivity();
                if (context instanceof ActivityMainU1) {
                    progressHelper.setMaxProgress(filePaths.size());
                    progressHelper.showDialog();
                }
            }
        }
    }

    /**
     * Sends questKey. On success the server may return a QR code URL, a replacement key and a
     * detail string.
     */
    private class JoinRequestTask extends AsyncTask<String, String, Boolean> {
        int questIndex;
        int courseId;
        ProgressDialog progressDialog;
        String questKey;
        String qrCodeUrl;
        String detail;

        public JoinRequestTask() {
            progressDialog = new ProgressDialog(QuestFragment.this.P());
            progressDialog.setMessage("通信中...");
            progressDialog.setCancelable(false);
        }

        @Override
        protected Boolean doInBackground(String ...params) {
            Map<String, String> inputParams = new HashMap<>();
            boolean ret = SyncManagerHolder.getInstance().doQuestKey(this.questKey, inputParams);

            if (!ret && ErrorState.getErrorCode() == 2) {
                ret = SyncManagerHolder.getInstance().doQuestKey(this.questKey, inputParams);
            }

            // The response map may override questKey and detail. The QR code URL is stored per
            // plan id, current day and course id.
            if (ret) {
                if (inputParams.containsKey("qr_code_url")) {
                    this.qrCodeUrl = inputParams.get("qr_code_url");

                    Quest quest = (Quest) questManager.getTodayQuests().get(questIndex);
                    UserPrefs.setDoQuestDoneQRCodeUrl(quest.getPlanId(), quest.getCurrentDay(), this.courseId, qrCodeUrl);
                }

                if (inputParams.containsKey("quest_key")) {
                    this.questKey = inputParams.get("quest_key");
                }
                if (inputParams.containsKey("detail")) {
                    this.detail = inputParams.get("detail");
                }
            }

            return ret;
        }

        /**
         * A failed request only dismisses the dialog; no message is shown.
         */
        @Override
        protected void onPostExecute(Boolean ret) {
            super.onPostExecute(ret);

            AppUtils.dismissDialogSafely(progressDialog);

            if (ret) {
                // The event is posted on every successful request, before the returned key is
                // examined.
                EventBus.getDefault().post(new UiStateHolders.IntPair4(questIndex, courseId));

                // Only the two arrange_my_class keys are handled here; any other key gets the
                // upgrade message. With no QR code URL, detail picks which message is shown.
                if (questKey.equals("arrange_my_class_landing") || questKey.equals("arrange_my_class_middle")) {
                    if (!TextUtils.isEmpty(qrCodeUrl)) {
                        QrImageUtils.showSaveQrDialog(QuestFragment.this.P(), qrCodeUrl);
                    }
                    else {
                        if (detail.equals("batch-class-end")) {
                            FileHelper.showMessageDialog("老师繁忙或休息，暂无老师可添加", "", false, CiDaoApplication.getCurrentActivity());
                        }
                        else if (detail.equals("step incorrect;retry")) {
                            FileHelper.showMessageDialog("线路繁忙，请稍候重试", "", false, CiDaoApplication.getCurrentActivity());
                        }
                        else {
                            FileHelper.showMessageDialog("申请失败，等待管理安排，请稍后再试", "", false, CiDaoApplication.getCurrentActivity());
                        }
                    }
                }
                else {
                    FileHelper.showMessageDialog("当前版本不支持", "请升级到最新版本最最日语", false, QuestFragment.this.P());
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if (progressDialog == null) {
                return;
            }

            Context context = CiDaoApplication.getCurrentActivity();
            if (context instanceof ActivityMainU1) {
                progressDialog.show();
            }
        }
    }

}

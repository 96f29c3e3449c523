/*
 * Shows the questions held by the QuizSession singleton as pages of a ViewPager, in one of four
 * modes read from intent extras: free browsing with a final submit page, per-question submission
 * with optional voice recordings, a timed exam split into groups, and a read-only answered view.
 * onCreate reads the extras, then loadExamSession checks that the singleton matches questionPageId
 * and may switch the mode to answered, initViews binds the views, and setupPager builds the
 * adapter and applies the mode; this order matters because both the page count and the mode come
 * from the session. Question pages and the trailing SubmitFragment talk to the activity through
 * EventBus events and by calling its public getters. Background work runs in two AsyncTasks:
 * UploadRecordTask for one question's recording or score, and SubmitAnswerTask for the whole
 * sheet. During an exam, ExamController callbacks narrow the pager's scroll range one group at a
 * time.
 */
package com.bradedex.xz_cidao.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.pnikosis.materialishprogress.ProgressWheel;
import com.software.shell.fab.ActionButton;
import com.bradedex.xz_cidao.CiDaoApplication;
import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.base.SoundEffectPlayerHolder;
import com.bradedex.xz_cidao.base.SyncManagerHolder;
import com.bradedex.xz_cidao.module.AnswerSheet;
import com.bradedex.xz_cidao.module.ExamController;
import com.bradedex.xz_cidao.module.Quest;
import com.bradedex.xz_cidao.module.Quest2;
import com.bradedex.xz_cidao.module.QuizSession;
import com.bradedex.xz_cidao.module.QuizSession.GroupResult;
import com.bradedex.xz_cidao.module.QuizSession.QuizGroup;
import com.bradedex.xz_cidao.module.mp3recorder.Mp3Recorder;
import com.bradedex.xz_cidao.tool.AppUtils;
import com.bradedex.xz_cidao.tool.AudioPlayer2;
import com.bradedex.xz_cidao.tool.PermissionUtils;
import com.bradedex.xz_cidao.tool.UserPrefs;
import com.bradedex.xz_cidao.ui.event.UiStateHolders.AnswerChangedEvent;
import com.bradedex.xz_cidao.ui.event.UiStateHolders.PageSelectedEvent;
import com.bradedex.xz_cidao.ui.event.UiStateHolders.ExamEndEvent;
import com.bradedex.xz_cidao.ui.event.UiStateHolders.ExamRewardDoneEvent;
import com.bradedex.xz_cidao.ui.event.UiStateHolders.PlaybackFailedEvent;
import com.bradedex.xz_cidao.ui.event.UiStateHolders.PlaybackCompletedEvent;
import com.bradedex.xz_cidao.ui.event.UiStateHolders.PageLeaveEvent;
import com.bradedex.xz_cidao.ui.event.UiStateHolders.QuestDoneEvent;
import com.bradedex.xz_cidao.ui.event.UiStateHolders.ExamSectionShownEvent;
import com.bradedex.xz_cidao.ui.event.UiStateHolders.ReadAnswerEvent;
import com.bradedex.xz_cidao.ui.event.UiStateHolders.RecordResetEvent;
import com.bradedex.xz_cidao.ui.event.UiStateHolders.RecordStartEvent;
import com.bradedex.xz_cidao.ui.event.UiStateHolders.RecordStopEvent;
import com.bradedex.xz_cidao.ui.event.UiStateHolders.VoiceUploadResultEvent;
import com.bradedex.xz_cidao.ui.event.UiStateHolders.ImageUploadResultEvent;
import com.bradedex.xz_cidao.ui.event.UiStateHolders.SubmitFailedEvent;
import com.bradedex.xz_cidao.ui.event.UiStateHolders.PlaybackStartedEvent;
import com.bradedex.xz_cidao.ui.widget.HorizontalLockViewPager;
import lib.helper.app.cache.AppCacheManager;
import app.data.Downloader;
import app.data.ErrorState;
import app.data.FileHelper;
import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;

/**
 * Listens for clicks on the record, playback, submit and action-bar controls, and for page
 * changes; only normal and page-submit setup register the page-change listener, and exam and
 * answered setup remove it.
 */
public class ActivityQuestionPageV2
        extends
            AppCompatActivity
        implements
            View.OnClickListener,
            ViewPager.OnPageChangeListener
{
    /**
     * Page types come from an intent extra; loadExamSession replaces any of them with
     * TYPE_ANSWERED when the session is already submitted, and setupPager treats an unrecognised
     * value like TYPE_ANSWERED.
     */
    public static final String TYPE_NORMAL = "normal";              //普通
    public static final String TYPE_PAGE_SUBMIT = "page_submit";    //逐题提交
    public static final String TYPE_EXAM = "exam";                  //考试
    public static final String TYPE_ANSWERED = "answered";          //已回答

    /**
     * Values of submitRequire; with SUBMIT_REQUIRE_READ_ANSWER, a graded question of type input in
     * page-submit mode shows the record, play and upload controls instead of the action bar.
     */
    public static final String SUBMIT_REQUIRE_NONE = "none";
    public static final String SUBMIT_REQUIRE_READ_ANSWER = "read_answer";

    /**
     * startExam moves the pager back to this page before rebuilding it.
     */
    public static final int DEFAULT_INDEX = 0;

    /**
     * 600 seconds; the timer shows a countdown over the last 10 seconds (ticks 590 to 600) and
     * stops the recorder when it reaches 600.
     */
    private static final int DEFAULT_MAX_RECORD_SECONDS = 10 * 60;          //每题录音最多10分钟

    /**
     * When true, a successful SubmitAnswerTask still posts ExamRewardDoneEvent and plays the
     * reward sound, but skips QuestDoneEvent.
     */
    private boolean ignoreQuestDoneEvent;

    /**
     * viewpager
     */
    private HorizontalLockViewPager viewPager;
    /**
     * Replaced on every setupPager call; its page count follows the session's submitted state, see
     * getCount.
     */
    private QuestionPagerAdapter pagerAdapter;

    /**
     * global flags
     */
    private String pageType = TYPE_NORMAL;
    /**
     * Keeps the type from the intent after loadExamSession has switched pageType to answered, so
     * startExam can restore it and isPreviousExam and showExamNoticeDialog can recognise a sheet
     * opened as an exam.
     */
    private String previousPageType = TYPE_NORMAL;
    /**
     * Defaulted to none only for page-submit; in other modes it may stay null, which every
     * comparison tolerates because equals is called on the constant.
     */
    private String submitRequire = SUBMIT_REQUIRE_NONE;
    private String answerAuthKey;
    private String toolbarTitle = "本次作业";
    /**
     * Makes onRecordRelease ignore the finger release that follows such an automatic stop;
     * onRecordPress clears it.
     */
    private boolean recordFinished = false;                                 //录音超时后已自动结束
    private boolean supportAgainAnswer = false;
    /**
     * True only when the sheet was unsubmitted at load, and startExam clears it; while false,
     * submissions only change the in-memory session and no task or upload runs.
     */
    private boolean localSubmitMode = true;
    /**
     * Cleared by startExam so that a retake never overwrites the answers saved through
     * setQuestionPageUserAnswer.
     */
    private boolean uploadEnabled = true;

    /**
     * Indexes of the task and its step, passed to SubmitAnswerTask and QuestDoneEvent; a negative
     * value from the intent closes the activity.
     */
    private int questIndex;
    private int questStepItemIndex = -1;
    /**
     * Must equal the session's getQuestionIndex, otherwise loadExamSession closes the activity; it
     * is also part of the recording file name and the key for locally saved answers.
     */
    private int questionPageId;

    /**
     * exam
     */
    private QuizSession examSession;
    /**
     * Created only by setupExamMode and then reused; it stays null in other modes, and every exam
     * query checks for null first.
     */
    private ExamController examController;

    /**
     * twice submit
     */
    private LinearLayout optionsGroup;                       //answered不显示

    /**
     * answer button group
     */
    private FrameLayout actionGroup;                        //normal不显示
    private TextView actionHintText;

    /**
     * submit group
     */
    private LinearLayout recordGroup;
    private ActionButton recordButton;
    private ActionButton playVoiceButton;
    private ProgressWheel progressWheel;
    private ActionButton submitButton;                      //按下提交时发送提交数据到服务器

    /**
     * record voice hint
     */
    private ViewGroup recordStateHintGroup;
    /**
     * Volume levels from volumeHandler are drawn through this image's level.
     */
    private ImageView voiceHintImage;
    private ImageView volumeHintImage;
    private ImageView cancelSendVoiceImage;
    /**
     * Its text doubles as state: RecordStopEvent refreshes the buttons only when it still reads
     * the slide-up-to-cancel prompt.
     */
    private TextView recordHintText;
    private TextView timerHintText;
    /**
     * Shown in place of all other hints once the elapsed time passes the limit.
     */
    private TextView timeoutHintText;

    /**
     * recorder
     */
    private Mp3Recorder recorder;

    /**
     * menu
     */
    private Menu optionsMenu;

    /**
     * dialog
     */
    private MaterialDialog jumpDialog;

    /**
     * overlay
     */
    private ViewGroup overlay;                              //考试时多窗口模式下显示

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_question_page_v2);

        /**
         * global viariable init
         */
        questIndex = getIntent().getIntExtra("com.bradedex.xz_cidao.VAL_QUEST_IDX", -1);
        // Extras missing from the intent fall back to -1, false or null; the null strings are
        // replaced just below.
        questStepItemIndex = getIntent().getIntExtra("com.bradedex.xz_cidao.VAL_QUEST_STEP_ITEM_IDX", -1);
        ignoreQuestDoneEvent = getIntent().getBooleanExtra("com.bradedex.xz_cidao.VAL_IGNORE_QUEST_DONE_EVENT", false);
        questionPageId = getIntent().getIntExtra("com.bradedex.xz_cidao.VAL_QUESTION_PAGE_ID", -1);
        pageType = getIntent().getStringExtra("com.bradedex.xz_cidao.VAL_QUESTION_PAGE_TYPE");
        submitRequire = getIntent().getStringExtra("com.bradedex.xz_cidao.VAL_QUESTION_PAGE_SUBMIT_REQUIRE");
        toolbarTitle = getIntent().getStringExtra("com.bradedex.xz_cidao.VAL_TOOLBAR_TITLE");
        supportAgainAnswer = getIntent().getBooleanExtra("com.bradedex.xz_cidao.VAL_QUESTION_PAGE_SUPPORT_AGAIN_ANSWER", false);
        answerAuthKey = getIntent().getStringExtra("com.bradedex.xz_cidao.VAL_QUESTION_PAGE_ANSWER_AUTH_KEY");

        // Title and type get defaults before anything reads them; setupPager switches on pageType
        // and setOverlayVisible calls equals on it, so it must not stay null.
        if (TextUtils.isEmpty(toolbarTitle))
            toolbarTitle = "本次作业";
        if (TextUtils.isEmpty(pageType))
            pageType = TYPE_NORMAL;
        if (TYPE_PAGE_SUBMIT.equals(pageType) && TextUtils.isEmpty(submitRequire))
            submitRequire = SUBMIT_REQUIRE_NONE;

        // Bails out before registering on the bus or touching the session.
        if (questIndex < 0 || questStepItemIndex < 0) {
            AppUtils.showLongToast("任务信息错误");
            finish();
            return;
        }

        EventBus.getDefault().register(this);

        // Order matters: loadExamSession may change pageType to answered, and setupPager needs
        // both the views from initViews and the session for the adapter's page count.
        loadExamSession();
        initViews();
        setupPager();

        // Multi-window state at creation; later changes arrive through onMultiWindowModeChanged,
        // and the overlay itself is only shown for the exam type.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                && isInMultiWindowMode()) {
            setOverlayVisible(true);
        }

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);   //屏幕保持常亮
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is created after onCreate, so the reference is kept and updateNavigationMenu is
        // applied now and again after submission.
        getMenuInflater().inflate(R.menu.question_page_v2_menu, menu);
        optionsMenu = menu;
        updateNavigationMenu();
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id)
        {
            case android.R.id.home:
                onBackPressed();
                return true;
            // Jumping is refused while the multi-window overlay covers an exam.
            case R.id.action_navigation_to:
                if (overlay.getVisibility() == View.VISIBLE) {
                    AppUtils.showLongToast("多窗口模式不允许跳转");
                }
                else {
                    showJumpDialog();
                }
                break;
            default:
                break;
        }

        // Super is still called for every item except home, which returns early.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        // Posted on every destroy, including exam mode where onPause does not post it, and sent
        // before this activity unregisters.
        EventBus.getDefault().post(new PageLeaveEvent());
        super.onDestroy();
        EventBus.getDefault().unregister(this);

        // Only stops the controller when an exam group is current or the exam is finished but not
        // yet uploaded.
        if (isExamMode()) {
            examController.stop();
        }

        // Drops a pending long-press message so no recording starts after destroy; stopRecorder
        // also ends the timer and volume polling.
        longPressHandler.removeMessages(0);
        stopRecorder();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Answers are saved locally on each pause until the sheet is submitted; during a retake
        // setQuestionPageUserAnswer returns without saving.
        if (examSession != null && !examSession.isSubmitted()) {
            setQuestionPageUserAnswer();
        }

        // Outside exam mode leaving the screen counts as leaving the page; during an exam only
        // onDestroy posts it.
        if (!isExamMode()) {
            EventBus.getDefault().post(new PageLeaveEvent());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Both tasks check that the current activity is of this class before showing their
        // progress dialog.
        CiDaoApplication.setCurrentActivity(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only request code 1 is handled; an empty result, or a first result other than 0 (the
        // platform's granted value), shows how to grant recording permission in settings.
        if (requestCode == 1 && (grantResults.length <= 0 || grantResults[0] != 0)) {
            AppUtils.showLongToast("录音权限已被禁止。\n您可以在“应用管理”>“权限设置”中授予权限。");
        }
    }

    @Override
    public void onBackPressed() {
        // Back and the toolbar home button both go through the confirmation dialogs of
        // confirmExit.
        confirmExit();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Toggles recording: stops an active recorder, otherwise releases cache and playback
            // and starts a new recording for the current question.
            case R.id.recordActionButton:
                if (recorder != null && recorder.isRecording()) {
                    stopRecording();
                }
                else {
                    startRecordingWithCleanup();
                }
                break;
            case R.id.questionPageActionGroup:
                hideKeyboard();

                // For a question that hasRecordAnswer reports, the bar means next: it moves one
                // page on, or on the last page submits the sheet without regrading. Otherwise it
                // submits the current question only when that question is complete.
                if (hasRecordAnswer()) {
                    if (viewPager.getCurrentItem() < pagerAdapter.getCount() - 1) {
                        viewPager.setCurrentItem(viewPager.getCurrentItem()+1, true);
                    }
                    else {
                        submitExam(false);
                    }
                }
                else if (canSubmitCurrent()) {
                    submitQuestion();
                }
                else {
                    AppUtils.showToast("请完成作业后提交哦~", 0);
                }
                break;
            case R.id.playRecordVoice_ActionButton:
                togglePlayback();
                break;
            case R.id.submitActionButton:
                submitRecord();
                break;
            default:
                break;
        }
    }

    public void onEvent(RecordStopEvent event) {
        // Events carry the id from getRecordId, so events from other recorders or players are
        // ignored.
        if (event.id == getRecordId()) {
            // Buttons are refreshed only when the hint still shows the slide-up prompt rather than
            // the release-to-cancel one; either way the hint closes and togglePlayback then plays
            // the file, or stops it if it is already playing.
            if (recordHintText.getText().equals("上滑取消"))
            {
                updateRecordButtons();
            }

            hideRecordHint();
            togglePlayback();
        }
    }

    public void onEvent(PlaybackCompletedEvent event) {
        if (event.id == getRecordId()) {
            stopPlayback();
        }
    }

    public void onEvent(RecordStartEvent event) {
        if (event.id == getRecordId()) {
            showRecordingHint();

            // While recording, play and submit are disabled with their plain pressed colour;
            // updateRecordButtons re-enables them once a file exists.
            playVoiceButton.setEnabled(false);
            submitButton.setEnabled(false);
            playVoiceButton.setButtonColorPressed(getResources().getColor(R.color.combo_normal));
            submitButton.setButtonColorPressed(getResources().getColor(R.color.combo_normal));

        }
    }

    public void onEvent(PlaybackFailedEvent event) {
        if (event.id == getRecordId()) {
            stopPlayback();
            AppUtils.showLongToast("音频播放出错");
        }
    }

    public void onEvent(PlaybackStartedEvent event) {
        // first is the player id; second and third are passed on as total length and current
        // position.
        if (event.first == getRecordId()) {
            updateRecordProgress(event.second, event.third);
        }
    }

    public void onEvent(ImageUploadResultEvent event) {
        // Results are matched to an answer sheet by question id; the upload URL is stored without
        // its query string, and the pending flag keyed by that URL is removed whether or not the
        // upload succeeded.
        AnswerSheet questionView = getQuestionView(event.questionId);
        if (questionView == null)
            return;

        if (event.success) {
            questionView.updateImagePath(event.position, event.localPath, AppUtils.stripQuery(event.uploadUrl), true);
        }

        questionView.removeFlag(event.uploadUrl);
    }

    public void onEvent(VoiceUploadResultEvent event) {
        AnswerSheet questionView = getQuestionView(event.questionId);
        if (questionView == null)
            return;

        // Unlike image uploads, a failed voice upload leaves the answer sheet unchanged.
        if (event.success) {
            questionView.setVoiceAnswer(event.position, AppUtils.stripQuery(event.uploadUrl), true);
        }
    }

    /**
     * Runs one question's submission in page-submit mode. From submitRecord (resubmit false,
     * deleteLocalFile true) it uploads the recording to remoteUrl and marks the question
     * submitted. From submitQuestion (resubmit true) it first scores the question; with
     * deleteLocalFile false, as for read-answer input questions, it waits a second and reports
     * success without marking it submitted, and with deleteLocalFile true it saves the answers
     * and, since no paths are set, waits and then marks the question submitted.
     */
    public class UploadRecordTask extends AsyncTask<String, String, Boolean> {
        /**
         * Public flags set by the caller before execute; both callers assign resubmit,
         * deleteLocalFile and notifySuccess explicitly.
         */
        public boolean resubmit = false;
        public boolean deleteLocalFile = false;
        public boolean notifySuccess = true;
        public String recordPath;
        public String remoteUrl;
        /**
         * Built in the constructor, on the thread that creates the task, and shown only if this
         * activity is the current one.
         */
        private ProgressDialog progressDialog;

        public  UploadRecordTask() {
            progressDialog = new ProgressDialog(
                    ActivityQuestionPageV2.this
            );
            progressDialog.setMessage("提交中...");
            progressDialog.setCancelable(false);

        }

        @Override
        protected Boolean doInBackground(String... args) {
            if (resubmit) {
                examSession.scoreQuestion(getCurrentQuestionId());

                if (!deleteLocalFile) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    return true;
                }
                else {
                    setQuestionPageUserAnswer();
                }
            }

            boolean uploadRet = false;

            if (deleteLocalFile) {
                if (TextUtils.isEmpty(recordPath) || TextUtils.isEmpty(remoteUrl)) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    uploadRet = true;
                }
                else {
                    // Up to three attempts; a success or an error code of 404 or 403 ends the loop
                    // early. Two failures with another code followed by a success make three
                    // calls; a 403 on the first call makes one.
                    for (int retry = 3; retry > 0; retry--) {
                        uploadRet = Downloader.uploadFile(remoteUrl, recordPath);
                        if (ErrorState.getErrorCode() == 404
                                || ErrorState.getErrorCode() == 403
                                || uploadRet) {
                            break;
                        }
                    }
                }

                //上传成功后标记本题已提交
                if (uploadRet) {
                    examSession.submitQuestion(getCurrentQuestionId());
                }
            }

            // On both callers' paths, false only means that every upload attempt failed.
            return uploadRet;
        }

        @Override
        protected void onPostExecute(Boolean uploadRet) {
            super.onPostExecute(uploadRet);
            AppUtils.dismissDialogSafely(progressDialog);

            // On success the answers are saved; AnswerChangedEvent is posted only when
            // notifySuccess is set, which submitQuestion does and submitRecord does not.
            if (uploadRet) {
                setQuestionPageUserAnswer();

                if (notifySuccess) {
                    EventBus.getDefault().post(new AnswerChangedEvent(getCurrentQuestionId()));
                }
                updateActionGroup();

                // The local recording is deleted after its upload; on the submitQuestion path
                // recordPath is unset and nothing is deleted.
                if (deleteLocalFile && !TextUtils.isEmpty(recordPath)) {
                    File recordFile = new File(recordPath);
                    if (recordFile.exists()) {
                        recordFile.delete();
                    }
                }

                /**
                 * 全部提交完毕后提交考卷
                 */
                new Handler(getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // Posted to the main looper so the check runs after this callback. It
                        // submits the sheet only in page-submit mode, when the current question
                        // hasRecordAnswer and the pager is on its last page, which in an
                        // unsubmitted page-submit sheet is the last question.
                        if (TYPE_PAGE_SUBMIT.equals(pageType) && hasRecordAnswer()
                                && viewPager.getCurrentItem() == pagerAdapter.getCount() - 1) {
                            submitExam(false);
                        }
                    }
                });

            }
            else {
                // Codes 110 and 403 get dedicated messages; any other code shows a generic error
                // built from the code and the message.
                String errStatusName = ErrorState.getErrorMessage();
                int errorCode = ErrorState.getErrorCode();

                if (errorCode == 110) {
                    FileHelper.showMessageDialog(
                            "任务状态错误",
                            "重新启动最最日语，同步完成后。即可解决此问题",
                            true, ActivityQuestionPageV2.this
                    );
                }
                else if(errorCode == 403) {
                    FileHelper.showMessageDialog(
                            "答题时间过长，请重新进入",
                            "",
                            true, ActivityQuestionPageV2.this
                    );
                }
                else {
                    FileHelper.showMessageDialog(
                            "通信错误，请稍候重试",
                            AppUtils.buildErrorMessage(errorCode, errStatusName),
                            false, ActivityQuestionPageV2.this
                    );
                }
            }
        }

        @Override
        protected void onPreExecute () {
            super.onPreExecute();
            if (progressDialog != null && (CiDaoApplication.getCurrentActivity() instanceof ActivityQuestionPageV2)) {
                progressDialog.show();
            }
        }
    }

    /**
     * Submits the whole sheet for the quest at questionIndex and step stepIndex. The request
     * carries the session JSON, the rounded grade, the page type, the auth key and the photo
     * review URLs; keyList and jsonRef are out-parameters that submitAnswers fills. A failure with
     * error code 2 is tried once more, so at most two requests are made.
     */
    public class SubmitAnswerTask extends AsyncTask<String, String, Boolean> {
        /**
         * Set by submitExam from questIndex and questStepItemIndex before execute.
         */
        public int questionIndex = 0;
        public int stepIndex = 0;
        private Quest quest = null;
        /**
         * First key returned by the call, or null when none came back; it is passed to
         * setUserAnswerStat on success.
         */
        private String resultKey;
        /**
         * Object of answer items returned with the result; each of its values is read as a
         * question index.
         */
        private JSONObject resultJson;
        private ProgressDialog progressDialog;

        public SubmitAnswerTask() {
            progressDialog = new ProgressDialog(ActivityQuestionPageV2.this);
            progressDialog.setMessage("上传数据中...");
            progressDialog.setCancelable(false);
        }

        @Override
        protected Boolean doInBackground(String... args) {
            // The session is marked submitted in onPreExecute, before the request is built. On
            // failure, onPostExecute sets it back to "answering".
            quest = (Quest) SyncManagerHolder.getInstance().getTodayQuests().get(questionIndex);
            List<String> keyList = new ArrayList<>();
            AtomicReference<JSONObject> jsonRef = new AtomicReference<>();

            boolean ret = SyncManagerHolder.getInstance().submitAnswers(
                    quest, stepIndex, questionPageId,
                    examSession.toJson(),
                    examSession.getRoundedGradePoint(),
                    pageType,
                    answerAuthKey,
                    examSession.buildPhotoReviewUrls(),
                    keyList, jsonRef);

            if (!ret && ErrorState.getErrorCode() == 2) {
                // retry
                ret = SyncManagerHolder.getInstance().submitAnswers(
                        quest, stepIndex, questionPageId,
                        examSession.toJson(),
                        examSession.getRoundedGradePoint(),
                        pageType,
                        answerAuthKey,
                        examSession.buildPhotoReviewUrls(),
                        keyList, jsonRef);
            }

            if (keyList.size() > 0) {
                resultKey = keyList.get(0);
            }

            if (jsonRef.get() != null) {
                resultJson = jsonRef.get();
            }

            return ret;
        }

        @Override
        protected void onPostExecute(Boolean ret) {
            super.onPostExecute(ret);
            AppUtils.dismissDialogSafely(progressDialog);

            // Success: record the result key, make the session editable, save it, then either
            // rebuild the pager in page-submit mode (getCount grows by one for the result page) or
            // post AnswerChangedEvent so SubmitFragment redraws; finally switch to answered mode,
            // which shows the jump menu item.
            if (ret) {
                examSession.setUserAnswerStat(resultKey);
                examSession.setEditable(true);
                setQuestionPageUserAnswer();

                if (TYPE_PAGE_SUBMIT.equals(pageType) && examSession.isSubmitted()) {
                    pagerAdapter.notifyDataSetChanged();
                }
                else {
                    EventBus.getDefault().post(new AnswerChangedEvent());
                }

                setupAnsweredMode();
                updateNavigationMenu();

                // The reward applies only when the rounded grade and the update count are both
                // positive; the same count is shown twice in the message, so a count of 3 reads +3
                // and +3.
                if (examSession.getRoundedGradePoint() > 0 && SyncManagerHolder.getInstance().getUpdateCount() > 0) {
                    if (!ignoreQuestDoneEvent) {
                        EventBus.getDefault().post(new QuestDoneEvent(questIndex, questStepItemIndex));
                    }
                    EventBus.getDefault().post(new ExamRewardDoneEvent());

                    int bonusCoin = SyncManagerHolder.getInstance().getUpdateCount();
                    SoundEffectPlayerHolder.getInstance().playSound(5);
                    AppUtils.showLongToast(String.format("试卷完成奖励\n我的金币+%d，任务奖池+%d", bonusCoin, bonusCoin));
                }

                /**
                 * update local file
                 */
                UserPrefs.saveQuestionPageAnswer("", questionPageId);

                // optInt gives 0 for a value that is not a number, so such an entry stamps
                // question index 0. Dates are formatted in local time with Locale.US so the digits
                // stay ASCII.
                if (resultJson != null)
                {
                    examSession.applyAnswerItems(resultJson);

                    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                    String curDayStr = formatter.format(new Date());
                    Iterator<String> keys= resultJson.keys();
                    while (keys.hasNext())
                    {
                        String key = keys.next();
                        int questionIdx = resultJson.optInt(key);
                        UserPrefs.saveQuestionDoneDate(questionIdx, curDayStr);
                    }
                }
            }
            else {
                //恢复答题状态
                examSession.setAnswerStat("answering");
                // getCount depends on the submitted state, so page-submit mode rebuilds the pages
                // after reverting; SubmitFailedEvent makes SubmitFragment show the retry state.
                if (TYPE_PAGE_SUBMIT.equals(pageType)) {
                    pagerAdapter.notifyDataSetChanged();
                }
                setQuestionPageUserAnswer();
                EventBus.getDefault().post(new SubmitFailedEvent());

                ErrorState.getErrorMessage();
                int errorCode = ErrorState.getErrorCode();

                if (errorCode == 110) {
                    FileHelper.showMessageDialog(
                            "任务状态错误",
                            "重新启动最最日语，同步完成后。即可解决此问题",
                            true, ActivityQuestionPageV2.this
                    );
                }
                else {
                    FileHelper.showMessageDialog(
                            "提交答题数据失败",
                            "请不要在提交成功前退出考试，退出考试将视为弃考！检查网络环境后再试一次。",
                            false, ActivityQuestionPageV2.this
                    );
                }
            }
        }

        @Override
        protected void onPreExecute () {
            super.onPreExecute();
            // In page-submit mode the pages are rebuilt at once, so the result page appears before
            // the request completes.
            examSession.setAnswerStat("submitted");
            if (TYPE_PAGE_SUBMIT.equals(pageType)) {
                pagerAdapter.notifyDataSetChanged();
            }
            if (progressDialog != null && (CiDaoApplication.getCurrentActivity() instanceof ActivityQuestionPageV2)) {
                progressDialog.show();
            }
        }
    }

    /**
     * Last page of the pager. It shows the submit prompt, the exam progress, the upload state or
     * the grade table, reading everything through the host activity, so it must be hosted by
     * ActivityQuestionPageV2. It registers on the bus when its view is created and unregisters
     * when the view is destroyed; page, answer, failure and exam events all call refreshState.
     */
    public static class SubmitFragment
            extends
            Fragment
            implements
            View.OnClickListener
    {
        /**
         * submitGroup
         */
        private RelativeLayout submitGroup;
        private ImageView finishStateImage;
        private TextView hint1Text;
        private TextView hint2Text;
        private Button submitButton;
        private TextView examAgainText1;

        /**
         * stateGroup
         */
        private RelativeLayout stateGroup;
        private TextView stateText;
        private TextView timeText;

        private TextView answerHintText;

        private Button nextGroupButton;

        /**
         * result
         */
        private View gradeResultGroup;
        private TextView questionTitleText;
        private TextView gradeResultText;
        private RecyclerView gradeRecyclerView;
        private Button checkResultButton;
        private TextView examAgainText2;

        /**
         * Set by SubmitFailedEvent and cleared by AnswerChangedEvent; it changes the uploading
         * texts and turns nextGroupButton into a direct retry with no confirmation.
         */
        private boolean uploadFailed = false;

        @Override
        @Nullable
        public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

            View rootView = inflater.inflate(R.layout.fragment_question_page_submit, container, false);

            submitGroup = (RelativeLayout) rootView.findViewById(R.id.submitGroup);
            finishStateImage = (ImageView) rootView.findViewById(R.id.finishStateImageView);
            hint1Text = (TextView) rootView.findViewById(R.id.hint1_TextView);
            hint2Text = (TextView) rootView.findViewById(R.id.hint2_TextView);
            submitButton = (Button) rootView.findViewById(R.id.submitButton);
            examAgainText1 = (TextView) rootView.findViewById(R.id.examAgainButton1);

            stateGroup = (RelativeLayout) rootView.findViewById(R.id.stateGroup);
            stateText = (TextView) rootView.findViewById(R.id.state_TextView);
            timeText = (TextView) rootView.findViewById(R.id.time_TextView);

            nextGroupButton = (Button) rootView.findViewById(R.id.nextGroupButton);

            answerHintText = (TextView) rootView.findViewById(R.id.answerHint_TextView);

            gradeResultGroup = rootView.findViewById(R.id.groupGradeResultGroup);
            questionTitleText = (TextView) rootView.findViewById(R.id.questionPageTitleTextView);
            gradeResultText = (TextView) rootView.findViewById(R.id.gradeResultTextView);
            gradeRecyclerView = (RecyclerView) rootView.findViewById(R.id.gradeResultRecyclerView);
            checkResultButton = (Button) rootView.findViewById(R.id.checkAnswerResultButton);
            examAgainText2 = (TextView) rootView.findViewById(R.id.examAgainButton2);

            /**
             * initial values
             */
            hint1Text.setVisibility(View.GONE);
            // Everything starts hidden; each state method then shows exactly one of the three
            // groups.
            hint2Text.setVisibility(View.GONE);
            submitButton.setVisibility(View.GONE);
            submitGroup.setVisibility(View.GONE);
            stateGroup.setVisibility(View.GONE);
            gradeResultGroup.setVisibility(View.GONE);
            nextGroupButton.setOnClickListener(this);
            checkResultButton.setOnClickListener(this);
            examAgainText1.setOnClickListener(this);
            examAgainText2.setOnClickListener(this);

            // Registered after the views are bound because every handler calls refreshState, which
            // touches them.
            EventBus.getDefault().register(this);

            /**
             * refresh state
             */
            refreshState();

            return rootView;
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();
            EventBus.getDefault().unregister(this);
        }

        public void onEvent(PageSelectedEvent event) {
            refreshState();
        }

        public void onEvent(AnswerChangedEvent event) {
            uploadFailed = false;
            refreshState();
        }

        public void onEvent(SubmitFailedEvent event) {
            uploadFailed = true;
            refreshState();
        }

        public void onEvent(ExamSectionShownEvent event) {
            refreshState();
        }

        public void onEvent(ExamEndEvent event) {
            refreshState();
        }

        private void refreshState() {
            // Checks run in this order because isExamOngoing means finished but not yet submitted,
            // so a submitted session must be caught first. Without an ExamController the three
            // exam checks are false and the choice is between graded and unfinished.
            if (((ActivityQuestionPageV2)getActivity()).isSessionFinished()) {
                //显示得分
                showGradedState();
            }
            else if (((ActivityQuestionPageV2)getActivity()).isExamInProgress()) {
                //显示考试中
                showExamingState();
            }
            else if (((ActivityQuestionPageV2)getActivity()).isRestingPeriod()) {
                //显示休息中
                showRestingState();
            }
            else if (((ActivityQuestionPageV2)getActivity()).isExamOngoing()) {
                //显示考试结束：数据上传中
                showUploadingState();
            }
            else {
                //显示未完成
                showUnfinishedState();
            }
        }

        private void showExamingState() {
            submitGroup.setVisibility(View.GONE);
            gradeResultGroup.setVisibility(View.GONE);
            stateGroup.setVisibility(View.VISIBLE);

            nextGroupButton.setVisibility(View.VISIBLE);

            QuizGroup currentGroup = ((ActivityQuestionPageV2)getActivity()).getCurrentGroup();
            QuizGroup nextGroup = ((ActivityQuestionPageV2)getActivity()).getNextGroup();
            stateText.setText("当前状态：考试中");
            // The hand-in time is shown only for groups with a positive duration, formatted as
            // HH:mm in the default locale.
            if (currentGroup.durationMinutes > 0) {
                timeText.setVisibility(View.VISIBLE);
                SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
                String endTime = sdf.format(new Date(currentGroup.getEndTime()));
                timeText.setText(String.format("%s\n收卷时间: %s", currentGroup.title, endTime));
            }
            else {
                timeText.setVisibility(View.GONE);
            }

            // With a later group, the button text names its start, the current end plus
            // restMinutes; an end of 10:30 with 15 rest minutes gives 10:45. The button is then
            // hidden and a hint is shown instead. On the last group it becomes the enabled early
            // hand-in button.
            if (nextGroup != null) {
                nextGroupButton.setEnabled(false);
                SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
                String startTime = sdf.format(new Date(currentGroup.getEndTime() + currentGroup.restMinutes * 60 * 1000));
                nextGroupButton.setText(String.format("%s %s 开始答题",
                        nextGroup.title,
                        startTime));
                nextGroupButton.setVisibility(View.GONE);
                answerHintText.setVisibility(View.VISIBLE);
                answerHintText.setText("检查答案是一个好习惯哦~");
            }
            else {
                nextGroupButton.setEnabled(true);
                nextGroupButton.setText("提前交卷");

                answerHintText.setVisibility(View.GONE);
            }
        }

        private void showRestingState() {
            submitGroup.setVisibility(View.GONE);
            gradeResultGroup.setVisibility(View.GONE);
            stateGroup.setVisibility(View.VISIBLE);

            nextGroupButton.setVisibility(View.VISIBLE);

            QuizGroup currentGroup = ((ActivityQuestionPageV2)getActivity()).getCurrentGroup();
            QuizGroup nextGroup = ((ActivityQuestionPageV2)getActivity()).getNextGroup();
            stateText.setText("请保持APP开启，否则可能0分。");

            if (nextGroup != null) {
                // The rest end time is shown only when the current group has rest minutes.
                if (currentGroup.restMinutes > 0) {
                    timeText.setVisibility(View.VISIBLE);
                    SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
                    String lastGroupEndTime = sdf.format(new Date(currentGroup.getRestEnd()));
                    timeText.setText(String.format("%s（休息中）\n开始时间: %s",
                            nextGroup.title,
                            lastGroupEndTime));
                }
                else {
                    timeText.setVisibility(View.GONE);
                }

                nextGroupButton.setEnabled(true);
                nextGroupButton.setText(String.format("立即开始%s部分", nextGroup.title));

                nextGroupButton.setVisibility(View.GONE);
                answerHintText.setVisibility(View.VISIBLE);
                answerHintText.setText("休息时，也不能退出APP哦~");
            }
            else {
                // On the last group the text gives the exam's end and the button offers early
                // hand-in.
                SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
                String endTime = sdf.format(new Date(currentGroup.getRestEnd()));
                timeText.setText("考试结束时间: " + endTime);

                nextGroupButton.setEnabled(true);
                nextGroupButton.setText("提前交卷");

                answerHintText.setVisibility(View.GONE);
            }
        }

        /**
         * Exam time is over but the session is not submitted; the button uploads, or after a
         * failure uploads again.
         */
        private void showUploadingState() {
            submitGroup.setVisibility(View.GONE);
            gradeResultGroup.setVisibility(View.GONE);

            stateGroup.setVisibility(View.VISIBLE);
            timeText.setVisibility(View.GONE);
            answerHintText.setVisibility(View.GONE);
            if (uploadFailed) {
                stateText.setText("当前状态：考试结束-数据上传失败！");
                nextGroupButton.setText("重新上传考试数据");
            }
            else {
                stateText.setText("当前状态：考试结束-数据上传中");
                nextGroupButton.setText("上传考试数据");
            }
            nextGroupButton.setEnabled(true);
        }

        private void showGradedState() {
            stateGroup.setVisibility(View.GONE);

            // Retake links appear only when the activity was opened as an exam.
            if (((ActivityQuestionPageV2)getActivity()).isPreviousExam()) {
                examAgainText1.setVisibility(View.VISIBLE);
                examAgainText2.setVisibility(View.VISIBLE);
            }
            else {
                examAgainText1.setVisibility(View.GONE);
                examAgainText2.setVisibility(View.GONE);
            }

            List<GroupResult> groupResults = ((ActivityQuestionPageV2)getActivity()).getGradeItems();
            // With group results a score table is built; otherwise a single total and score line
            // is shown.
            if (groupResults != null && groupResults.size() > 0) {
                submitGroup.setVisibility(View.GONE);
                gradeResultGroup.setVisibility(View.VISIBLE);

                questionTitleText.setText(((ActivityQuestionPageV2)getActivity()).getToolbarTitle());
                // Outcome precedence: disqualified, then timed out, then passed, else failed.
                if (((ActivityQuestionPageV2)getActivity()).isDisqualified()) {
                    gradeResultText.setText("考试结果：不合格（弃考）");
                }
                else if (((ActivityQuestionPageV2)getActivity()).isTimedOut())  {
                    gradeResultText.setText("考试结果：不合格（超时）");
                }
                else if (((ActivityQuestionPageV2)getActivity()).hasPassed()) {
                    gradeResultText.setText("考试结果：合格");
                }
                else {
                    gradeResultText.setText("考试结果：不合格");
                }

                // labels and values are parallel lists that GradeAdapter pairs by position. Rows
                // are: total score, one score per group, overall accuracy, then one accuracy per
                // group.
                List<String> labels = new ArrayList<>();
                List<String> values = new ArrayList<>();

                // summary
                labels.add("总得分");
                int roundedScore = ((ActivityQuestionPageV2)getActivity()).getCorrectScore();
                float examScore = ((ActivityQuestionPageV2)getActivity()).getExamScore();
                // The full score is the sum of the group scores, so groups of 60 and 40 give 100.
                int fullScore = 0;
                for (GroupResult group : groupResults) {
                    fullScore += group.group.score;
                }
                // A fractional score keeps one decimal, so 72.5 gives 72.5/100; a whole score uses
                // the rounded value, so 72.0 gives 72/100.
                if (examScore % 1 != 0) {
                    values.add(String.format("%.1f/%d", examScore, fullScore));
                }
                else {
                    values.add(String.format("%d/%d", roundedScore, fullScore));
                }

                // summary scores
                int fullCount = 0;
                int scoreCount = 0;
                for (GroupResult group : groupResults) {
                    labels.add(String.format("%s单项分", group.group.title));
                    String scoreLabel;
                    // Same rule per group, using getRatio; a group that did not pass gets the
                    // failed marker, which the adapter colours.
                    if (group.getRatio() % 1 != 0) {
                        scoreLabel = String.format("%.1f/%d", group.getRatio(), group.group.score);
                    }
                    else {
                        scoreLabel = String.format("%d/%d", group.getRoundedScore(), group.group.score);
                    }

                    if (!group.isPassed()) {
                        scoreLabel += " 不合格";
                    }

                    values.add(scoreLabel);

                    // Group totals and scores add up to the overall accuracy row, so 18 of 20 and
                    // 9 of 10 give 27/30.
                    fullCount += group.total;
                    scoreCount += group.score;
                }

                // sub groups
                labels.add("总体题目正确率");
                values.add(String.format("%d/%d", scoreCount, fullCount));
                for (GroupResult group : groupResults) {
                    labels.add(String.format("%s题目正确率", group.group.title));
                    values.add(String.format("%d/%d", group.score, group.total));
                }

                gradeRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
                gradeRecyclerView.setAdapter(new GradeAdapter(labels, values));
            }
            else {
                submitGroup.setVisibility(View.VISIBLE);
                gradeResultGroup.setVisibility(View.GONE);

                finishStateImage.setImageResource(R.drawable.ic_question_page_graded);
                hint1Text.setVisibility(View.VISIBLE);
                hint2Text.setVisibility(View.VISIBLE);
                // Without groups the summary uses countItems as the total and the rounded grade as
                // the score.
                int totalScore = ((ActivityQuestionPageV2)getActivity()).getTotalScore();
                int correctScores = ((ActivityQuestionPageV2)getActivity()).getCorrectScore();
                hint1Text.setText(String.format("总分%d分，得分%d分", totalScore, correctScores));

                hint2Text.setText("继续加油努力哦~");
                submitButton.setVisibility(View.GONE);
            }
        }

        private void showUnfinishedState() {
            stateGroup.setVisibility(View.GONE);
            gradeResultGroup.setVisibility(View.GONE);
            submitGroup.setVisibility(View.VISIBLE);

            examAgainText1.setVisibility(View.GONE);

            // When the sheet can be submitted, the button calls submitExam with regrading;
            // otherwise the first unfinished page is named.
            if (((ActivityQuestionPageV2)getActivity()).canSubmitCurrent()) {
                finishStateImage.setImageResource(R.drawable.ic_question_page_submit_answer);
                hint1Text.setVisibility(View.GONE);
                hint2Text.setText("");
                hint2Text.setVisibility(View.GONE);
                submitButton.setVisibility(View.VISIBLE);
                submitButton.setOnClickListener(this);
            }
            else {
                finishStateImage.setImageResource(R.drawable.ic_question_page_unfinished);
                hint1Text.setText("请完成作业后提交哦~");
                hint1Text.setVisibility(View.VISIBLE);

                //更新未完成题目
                TreeMap<Integer, List<Integer>> unfinishedMap = ((ActivityQuestionPageV2)getActivity()).getUnfinishedPages();
                if (unfinishedMap != null && unfinishedMap.size() >= 1) {
                    hint2Text.setVisibility(View.VISIBLE);
                    // The first key plus one is shown, so key 2 reads as page 3.
                    String unfinishedHint = String.format("第%d页未完成", unfinishedMap.firstKey() + 1);
                    hint2Text.setText(unfinishedHint);
                }

                submitButton.setVisibility(View.GONE);
            }
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.submitButton:
                    if (((ActivityQuestionPageV2)getActivity()).canSubmitCurrent()) {
                        ((ActivityQuestionPageV2)getActivity()).submitExam(true);
                    }
                    else {
                        AppUtils.showToast("请完成作业后提交哦~", 0);
                    }
                    break;
                case R.id.nextGroupButton:
                    // After a failed upload the button retries directly: a finished exam is
                    // submitted again with regrading, otherwise the controller reshows its current
                    // group.
                    if (uploadFailed) {
                        if (((ActivityQuestionPageV2)getActivity()).isExamOngoing()) {
                            ((ActivityQuestionPageV2)getActivity()).submitExam(true);
                        }
                        else {
                            ((ActivityQuestionPageV2)getActivity()).submitPage();
                        }
                        return;
                    }
                    else {
                        // Confirmed early hand-in: a finished exam is submitted; a running or
                        // resting exam is ended through examController.finish, whose onFinish
                        // callback locks the pager and submits; otherwise submitPage runs.
                        new MaterialDialog.Builder(getContext())
                                .title("提前交卷")
                                .content(Html.fromHtml("本考试将会以此次交卷结果评分，且<b>不可再次提交</b>，确定要提前交卷吗？"))
                                .positiveText(Html.fromHtml("<font color='#ff5722'>提前交卷</font>"))
                                .negativeText("取消")
                                .positiveColor(getResources().getColor(R.color.question_page_main_color))
                                .negativeColor(getResources().getColor(R.color.negative_text_color))
                                .callback(new MaterialDialog.ButtonCallback() {
                                    @Override
                                    public void onNegative(MaterialDialog materialDialog) {
                                        materialDialog.dismiss();
                                    }

                                    @Override
                                    public void onPositive(MaterialDialog materialDialog) {
                                        if (((ActivityQuestionPageV2)SubmitFragment.this.getActivity()).isExamOngoing()) {
                                            ((ActivityQuestionPageV2)SubmitFragment.this.getActivity()).submitExam(true);
                                        }
                                        else if (((ActivityQuestionPageV2)SubmitFragment.this.getActivity()).isExamInProgress()
                                                || ((ActivityQuestionPageV2)SubmitFragment.this.getActivity()).isRestingPeriod()) {
                                            ((ActivityQuestionPageV2)SubmitFragment.this.getActivity()).examController.finish();
                                        }
                                        else {
                                            ((ActivityQuestionPageV2)SubmitFragment.this.getActivity()).submitPage();
                                        }

                                    }
                                })
                                .show();
                    }

                    break;
                case R.id.checkAnswerResultButton:
                    ((ActivityQuestionPageV2)getActivity()).goToFirstPage();
                    break;
                // Both retake links open the exam notice, which restarts the sheet as a fresh
                // exam.
                case R.id.examAgainButton1:
                case R.id.examAgainButton2:
                    ((ActivityQuestionPageV2)getActivity()).showExamNoticeDialog();
                    break;
                default:
                    break;
            }
        }

        /**
         * The row count comes from labels; a label without a matching value shows an empty value.
         */
        class GradeAdapter extends RecyclerView.Adapter<GradeViewHolder> {
            private List<String> labels;
            private List<String> values;

            public GradeAdapter(List<String> labels, List<String> values) {
                this.labels = labels;
                this.values = values;
            }

            @Override
            public GradeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new GradeViewHolder(LayoutInflater.from(getContext()).inflate(R.layout.item_question_page_grade_result, parent, false));
            }

            @Override
            public void onBindViewHolder(GradeViewHolder holder, int position) {
                // Only the first row draws the top border.
                holder.topBorderView.setVisibility(position == 0 ? View.VISIBLE : View.GONE);

                String labelText = labels.get(position);
                String valueText = position < values.size() ? values.get(position) : "";

                holder.leftText.setText(labelText);
                holder.rightText.setText(valueText);

                // Values carrying the failed marker are drawn in the main colour.
                if (valueText.contains("不合格")) {
                    holder.rightText.setTextColor(getContext().getResources().getColor(R.color.zz_main_color));
                }
            }

            @Override
            public int getItemCount() {
                return labels != null ? labels.size() : 0;
            }
        }

        class GradeViewHolder extends RecyclerView.ViewHolder {
            public View topBorderView;
            public TextView leftText;
            public TextView rightText;

            public GradeViewHolder(View itemView) {
                super(itemView);
                topBorderView = itemView.findViewById(R.id.topBorderView);
                leftText = (TextView) itemView.findViewById(R.id.leftTextView);
                rightText = (TextView) itemView.findViewById(R.id.rightTextView);
            }
        }
    }

    private int getRecordId() {
        // Shared id for the recorder, the player and their events; it is the question count plus
        // 6, so 20 questions give 26, and it does not change with the current page.
        return examSession.getQuestionCount() + 6;
    }

    /**
     * private functions
     */
    private boolean isTimedOut() {
        // Timed out and disqualified are read from the session's isStatThree and isStatOne; both
        // are false without a session.
        return examSession != null && examSession.isStatThree();
    }

    private boolean isDisqualified() {
        return examSession != null && examSession.isStatOne();
    }

    private boolean hasRecordFile() {
        // True only when the current question's recording file exists on disk.
        String recordPath = getRecordFilePath();
        if (TextUtils.isEmpty(recordPath))
            return false;

        File file = new File(recordPath);
        return file.exists();
    }

    private String getRecordFilePath() {
        // One file per user, page and current question: user u1, page 12, question 3 gives
        // u1-qp-sv-12-3.mp3.zz in the voice cache directory; on a page without a question the id
        // part is -1.
        String recordFileName = String.format("%s-qp-sv-%d-%d.mp3.zz", UserPrefs.getUserId(), questionPageId, getCurrentQuestionId());
        return AppUtils.getVcacheDir() + recordFileName;
    }

    private void loadExamSession() {
        //load exam session
        examSession = QuizSession.getInstance();

        // The singleton must hold this page's questions and at least one question, and an exam
        // also needs groups; otherwise the activity finishes.
        if (examSession.getQuestionIndex() != questionPageId
                || examSession.getQuestionCount() == 0) {
            AppUtils.showLongToast("答题数据解析错误");
            finish();
            return;
        }

        if (TYPE_EXAM.equals(pageType) && !examSession.hasGroups()) {
            AppUtils.showLongToast("答题数据解析错误");
            finish();
            return;
        }

        // A sheet that is already submitted opens read-only, and localSubmitMode stays true only
        // while it is unsubmitted.
        previousPageType = pageType;
        if (isSessionFinished()) {
            pageType = TYPE_ANSWERED;
        }

        localSubmitMode = !isSessionFinished();
    }

    private void showJumpDialog() {
        // In exam mode the rows are the finished pages, then the current group's pages, then one
        // status row; elsewhere row i is page i, plus one row for the submit page.
        int currentPageId = viewPager.getCurrentItem();
        int questionCount = examSession.getQuestionCount();

        ArrayList<String> pages = new ArrayList<>();

        if (isExamMode()) {
            /**
             * add finished pages
             */
            for (int pageId : examController.getFinishedIds()) {
                pages.add(String.format("%s第%d页%s", "　 ", pageId+1, "　已交卷"));
            }

            QuizGroup currentExamGroup = getCurrentGroup();
            if (currentExamGroup != null) {
                for (int pageId : currentExamGroup.pageIds) {
                    // During a rest the current group's pages are listed as handed in too.
                    if (isRestingPeriod()) {
                        pages.add(String.format("%s第%d页%s", "　 ", pageId+1, "　已交卷"));
                    }
                    else {
                        pages.add(String.format("%s第%d页%s",
                                (pageId == currentPageId ? "▶ " : "　 "),
                                pageId+1,
                                "　" + currentExamGroup.title));
                    }
                }
            }

            // 当前页不在本组题目范围内时，标记状态行
            boolean isCurrentGroup;
            // The status row gets the arrow when the exam awaits upload or the current page lies
            // outside the current group; with pages 5 to 9 and page 10 shown, it is marked.
            if (isExamOngoing()) {
                isCurrentGroup = true;
            }
            else {
                isCurrentGroup = currentExamGroup != null
                        && (currentPageId<currentExamGroup.getFirstPageId()
                        || currentPageId>currentExamGroup.getLastPageId());
            }

            // It reads as early hand-in on the last group or after time is up, and as current
            // state otherwise.
            if (examController.isLastItem() || isExamOngoing()) {
                pages.add(String.format("%s提前交卷",
                        isCurrentGroup ? "▶ " : "　 "));

            }
            else {
                pages.add(String.format("%s当前状态",
                        isCurrentGroup ? "▶ " : "　 "));
            }
        }
        else {
            for (int pageIndex=0; pageIndex<questionCount; pageIndex++) {
                QuizGroup group = examSession.getGroupByPage(pageIndex);
                pages.add(String.format("%s第%d页%s",
                        (pageIndex == currentPageId ? "▶ " : "　 "),
                        pageIndex+1,
                        (group != null ? "　" + group.title : "")));

            }

            // An extra row stands for the trailing SubmitFragment when the adapter has one,
            // labelled as the score page after submission and the submit page before.
            if (pagerAdapter.getCount() > questionCount) {
                if (examSession.isSubmitted()) {
                    pages.add(String.format("%s得分页面",
                            (currentPageId >= questionCount ? "▶ " : "　 ")));
                }
                else {
                    pages.add(String.format("%s提交页面",
                            (currentPageId >= questionCount ? "▶ " : "　 ")));
                }
            }
        }

        jumpDialog = new MaterialDialog.Builder(ActivityQuestionPageV2.this)
                .title("跳转到")
                .items(pages)
                .cancelable(true)
                .itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                        // Out-of-range rows are ignored. Outside exam mode any row jumps; in an
                        // exam a row jumps only while a group is being answered.
                        if (which < 0 || which >= pagerAdapter.getCount()) {
                            return;
                        }

                        if (!isExamMode()) {
                            viewPager.setCurrentItem(which, false);
                        }
                        else if (isExamInProgress()) {
                            QuizGroup examGroup = getCurrentGroup();
                            int firstPage = examGroup.getFirstPageId();
                            int lastPage = examGroup.getLastPageId();

                            // Rows before the group's first page do nothing and later ones are
                            // clamped to the page after the group, matching the scroll range
                            // end+1; with a group of pages 5 to 9, row 12 goes to page 10.
                            if (which >= firstPage) {
                                viewPager.setCurrentItem(Math.min(which, lastPage + 1), false);
                            }
                        }
                    }
                })
                .show();
    }

    private void setOverlayVisible(boolean visible) {
        // Only the exam type uses the overlay; other types leave it as laid out.
        if (!pageType.equals(TYPE_EXAM))
            return;

        overlay.setVisibility(visible
                ? View.VISIBLE
                : View.GONE
        );
    }

    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode, Configuration newConfig) {
        // Keeps the overlay in step with multi-window changes after creation.
        super.onMultiWindowModeChanged(isInMultiWindowMode, newConfig);

        setOverlayVisible(isInMultiWindowMode);
    }

    @Override
    public void onPageSelected(int position) {
        // Every page change posts PageSelectedEvent, so the submit page refreshes. Only normal and
        // page_submit register for page changes.
        EventBus.getDefault().post(new PageSelectedEvent(getCurrentQuestionId()));

        // Only page-submit mode has the action bar to refresh.
        if (isPageSubmitType()) {
            updateActionGroup();
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    private boolean isPageSubmitType() {
        return TYPE_PAGE_SUBMIT.equals(pageType);
    }

    /**
     * ========== viewPager
     */
    private class QuestionPagerAdapter extends androidx.fragment.app.FragmentStatePagerAdapter {

        public QuestionPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // Each sheet has a trailing SubmitFragment except an unsubmitted page-submit sheet,
            // whose questions are submitted one by one: 10 questions give 11 pages normally, 10 in
            // page-submit before submission and 11 after.
            if (examSession.isSubmitted()) {
                return examSession.getQuestionCount() + 1;
            }
            else if (isPageSubmitType()) {
                return examSession.getQuestionCount();
            }
            else {
                return examSession.getQuestionCount() + 1;
            }
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment;

            // Positions below the question count are question pages; the one extra position is the
            // SubmitFragment.
            if (position < examSession.getQuestionCount()) {
                fragment = QuestionPageFragment.newInstance(getQuestion(position),
                        questionPageId,
                        position,
                        isPageSubmitType()
                );
            }
            else {
                fragment = new ActivityQuestionPageV2.SubmitFragment();
            }

            return fragment;
        }

        /**
         * recreate all pages on notifyDataSetChanged
         */
        @Override
        public int getItemPosition(Object object) {
            // Needed because submission changes the page count and the last page's content;
            // without it notifyDataSetChanged would keep the existing fragments.
            return POSITION_NONE;
        }
    }

    private void initViews() {
        //toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(toolbarTitle);
        }

        View toolbarShadow = findViewById(R.id.toolbar_shadow);
        toolbarShadow.setVisibility(View.GONE);
        // The drawn shadow is only shown below Lollipop.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            toolbarShadow.setVisibility(View.VISIBLE);
        }
        else {
            toolbarShadow.setVisibility(View.GONE);
        }

        viewPager = (HorizontalLockViewPager) findViewById(R.id.questionPage_ViewPager);

        optionsGroup = (LinearLayout) findViewById(R.id.questionPageOptionsGroup);

        //button group
        actionGroup = (FrameLayout) findViewById(R.id.questionPageActionGroup);
        actionHintText = (TextView) findViewById(R.id.questionPageActionHint);

        //record submit group
        recordGroup = (LinearLayout) findViewById(R.id.recordGroup);
        recordButton = (ActionButton) findViewById(R.id.recordActionButton);
        playVoiceButton = (ActionButton) findViewById(R.id.playRecordVoice_ActionButton);
        progressWheel = (ProgressWheel) findViewById(R.id.playRecord_ProgressWheel);
        submitButton = (ActionButton) findViewById(R.id.submitActionButton);

        //record state hint group
        recordStateHintGroup = (ViewGroup) findViewById(R.id.recordStateHintGroup);
        voiceHintImage = (ImageView) findViewById(R.id.record_voice_hint_ImageView);
        volumeHintImage = (ImageView) findViewById(R.id.record_volume_hint_ImageView);
        cancelSendVoiceImage = (ImageView) findViewById(R.id.cancel_send_voice_ImageView);
        recordHintText = (TextView) findViewById(R.id.record_hint_TextView);
        timerHintText = (TextView) findViewById(R.id.record_timer_hint_TextView);
        timeoutHintText = (TextView) findViewById(R.id.record_timeout_hint_TextView);

        // The recording hint stays hidden until RecordStartEvent.
        recordStateHintGroup.setVisibility(View.GONE);

        //overlay
        overlay = (ViewGroup) findViewById(R.id.overlay);
    }

    private void setupPager() {
        // Called from onCreate and again from startExam; a new adapter each time recreates every
        // page. Two pages on each side of the current one stay alive.
        pagerAdapter = new QuestionPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOffscreenPageLimit(2);

        // pageType is never null here because onCreate defaulted it.
        switch (pageType) {
            case TYPE_NORMAL:
                setupNormalMode();
                break;
            case TYPE_EXAM:
                setupExamMode();
                break;
            case TYPE_PAGE_SUBMIT:
                setupPageSubmitMode();
                break;
            case TYPE_ANSWERED:
                setupAnsweredMode();
                break;
            default:
                setupAnsweredMode();
        }
    }

    private void setupAnsweredMode() {
        // Answered mode unlocks scrolling and drops every page-change listener, so page changes no
        // longer post PageSelectedEvent or refresh the action bar.
        viewPager.setScrollable(true);
        viewPager.unlockScrollRange();
        viewPager.clearOnPageChangeListeners();

        optionsGroup.setVisibility(View.GONE);

        pageType = TYPE_ANSWERED;
    }

    private void setupExamMode() {
        viewPager.setScrollable(true);
        viewPager.removeOnPageChangeListener(this);

        optionsGroup.setVisibility(View.GONE);

        pageType = TYPE_EXAM;

        // Exam mode does not listen for page changes, so PageSelectedEvent is not posted from
        // onPageSelected during an exam.
        if (examController == null) {
            // The controller is built once per activity and restarted on every exam setup,
            // including after startExam.
            examController = new ExamController(examSession.getGroups(), new ExamController.ExamListener() {
                @Override
                public void onFinish() {
                    // Time is up or the exam was ended early: editing stops, fragments are told,
                    // the pager is locked on the SubmitFragment, and the sheet is submitted with
                    // regrading.
                    dismissJumpDialog();
                    examSession.setEditable(false);

                    EventBus.getDefault().post(new ExamEndEvent());
                    viewPager.lockToPage(pagerAdapter.getCount() - 1);
                    submitExam(true);
                }

                @Override
                public void onStop() {
                    // Marks the session submitted without any upload, shows the last page and
                    // switches to answered mode.
                    examSession.setAnswerStat("submitted");
                    examSession.setEditable(true);
                    viewPager.setCurrentItem(pagerAdapter.getCount() - 1);
                    EventBus.getDefault().post(new AnswerChangedEvent());
                    setupAnsweredMode();
                }

                @Override
                public void onShowQuestion(int start, int end) {
                    // Opens a group: only its pages become editable and the scroll range runs from
                    // start to end+1, the page just after it. The event is posted sticky so it
                    // stays available to fragments created later.
                    dismissJumpDialog();
                    examSession.setRangeEditable(start, end);
                    viewPager.setScrollRange(start, end+1);
                    EventBus.getDefault().postSticky(new ExamSectionShownEvent(start,end));
                }

                @Override
                public void onRest() {
                    // During a rest nothing is editable and the pager is held on the single page
                    // after getCurrentCode.
                    dismissJumpDialog();
                    examSession.setEditable(false);
                    viewPager.setScrollRange(examController.getCurrentCode()+1, examController.getCurrentCode()+1);
                    EventBus.getDefault().post(new ExamEndEvent());
                }
            });
        }
        examController.restart();
    }

    private void setupNormalMode() {
        // Removing before adding keeps the listener from being registered twice when setup runs
        // again.
        viewPager.setScrollable(true);
        viewPager.removeOnPageChangeListener(this);
        viewPager.addOnPageChangeListener(this);

        optionsGroup.setVisibility(View.GONE);

        pageType = TYPE_NORMAL;
    }

    private void setupPageSubmitMode() {
        // Swiping is disabled; the action bar moves to the next question instead.
        viewPager.setScrollable(false);
        viewPager.removeOnPageChangeListener(this);
        viewPager.addOnPageChangeListener(this);

        actionGroup.setOnClickListener(this);
        recordButton.setOnClickListener(this);
        playVoiceButton.setOnClickListener(this);
        submitButton.setOnClickListener(this);

        // pageType already equals page-submit here because setupPager chose this branch from it,
        // so updateActionGroup sees the right mode.
        updateActionGroup();
        pageType = TYPE_PAGE_SUBMIT;

        // Down starts the long-press countdown, up ends or ignores the recording, and move updates
        // the hint from the elapsed seconds and the finger height. Returning true consumes every
        // touch on the button.
        recordButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    recordButton.setState(ActionButton.State.PRESSED);
                    onRecordPress();
                } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    recordButton.setState(ActionButton.State.NORMAL);
                    onRecordRelease();
                } else if (motionEvent.getAction() == MotionEvent.ACTION_MOVE){
                    // Past 600 seconds only the timeout hint shows; from 590 to 600 a countdown
                    // shows, so 595 shows 5. A negative Y means the finger is above the button,
                    // which shows the cancel state.
                    if(timerSeconds > getMaxRecordSeconds()){
                        voiceHintImage.setVisibility(View.GONE);
                        volumeHintImage.setVisibility(View.GONE);
                        recordHintText.setVisibility(View.GONE);
                        timerHintText.setVisibility(View.GONE);
                        cancelSendVoiceImage.setVisibility(View.GONE);
                        timeoutHintText.setVisibility(View.VISIBLE);
                    }else if(timerSeconds >= getMaxRecordSeconds() - 10 && timerSeconds <= getMaxRecordSeconds()){
                        int timerCountDown = getMaxRecordSeconds() - timerSeconds;
                        if (motionEvent.getY() < 0) {
                            recordHintText.setText("松开取消");
                            voiceHintImage.setVisibility(View.GONE);
                            volumeHintImage.setVisibility(View.GONE);
                            timerHintText.setVisibility(View.GONE);
                            cancelSendVoiceImage.setVisibility(View.VISIBLE);
                        } else {
                            recordHintText.setText("上滑取消");
                            voiceHintImage.setVisibility(View.GONE);
                            volumeHintImage.setVisibility(View.GONE);
                            timerHintText.setVisibility(View.VISIBLE);
                            timerHintText.setText(String.valueOf(timerCountDown));
                            cancelSendVoiceImage.setVisibility(View.GONE);
                        }
                    }else{
                        if (motionEvent.getY() < 0) {
                            recordHintText.setText("松开取消");
                            voiceHintImage.setVisibility(View.GONE);
                            volumeHintImage.setVisibility(View.GONE);
                            timerHintText.setVisibility(View.GONE);
                            cancelSendVoiceImage.setVisibility(View.VISIBLE);
                        } else {
                            recordHintText.setText("上滑取消");
                            voiceHintImage.setVisibility(View.VISIBLE);
                            volumeHintImage.setVisibility(View.VISIBLE);
                            timerHintText.setVisibility(View.GONE);
                            cancelSendVoiceImage.setVisibility(View.GONE);
                        }
                    }
                }

                return true;
            }
        });
    }

    private void dismissJumpDialog() {
        if (jumpDialog != null && jumpDialog.isShowing()) {
            jumpDialog.dismiss();
        }
    }

    private void showRecordingHint()
    {
        // Resets every hint view to its starting state, volume level 1 and the slide-up prompt.
        voiceHintImage.setVisibility(View.VISIBLE);
        volumeHintImage.setVisibility(View.VISIBLE);
        volumeHintImage.setImageLevel(1);
        recordHintText.setVisibility(View.VISIBLE);
        recordHintText.setText("上滑取消");
        cancelSendVoiceImage.setVisibility(View.GONE);
        timerHintText.setVisibility(View.GONE);
        timeoutHintText.setVisibility(View.GONE);
        recordStateHintGroup.setVisibility(View.VISIBLE);
    }

    /**
     * record voice hint
     */
    private Handler volumeHandler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            // msg.what carries the recorder's volume and maps to levels 1 to 9: below 53 gives 1,
            // 53 to 65 gives 2, 66 to 71 gives 3, 72 to 77 gives 4, 78 to 79 gives 5, then each
            // two-wide band adds one up to 8 at 84 to 85, and 86 or more gives 9; a volume of 75
            // shows level 4.
            if(msg.what < 53) {
                volumeHintImage.setImageLevel(1);
            }else if(msg.what < 60){
                volumeHintImage.setImageLevel(2);
            }else if(msg.what < 66){
                volumeHintImage.setImageLevel(2);
            }else if(msg.what < 72){
                volumeHintImage.setImageLevel(3);
            }else if(msg.what < 78){
                volumeHintImage.setImageLevel(4);
            }else if(msg.what < 80) {
                volumeHintImage.setImageLevel(5);
            }else if(msg.what < 82){
                volumeHintImage.setImageLevel(6);
            }else if(msg.what < 84){
                volumeHintImage.setImageLevel(7);
            }else if(msg.what < 86){
                volumeHintImage.setImageLevel(8);
            }else{
                volumeHintImage.setImageLevel(9);
            }
        }
    };

    private void startTimer(){
        // The first tick comes one second after start; timerSeconds counts whole seconds since
        // recording began.
        timerSeconds = 0;
        timerStopped = false;
        timerHandler.postDelayed(timerRunnable, 1000);
    }

    private void updateNavigationMenu() {
        if (optionsMenu == null)
            return;

        // Hidden only in page-submit mode, where pages advance in order.
        if (TYPE_ANSWERED.equals(pageType)
                || TYPE_NORMAL.equals(pageType)
                || TYPE_EXAM.equals(pageType)) {
            optionsMenu.findItem(R.id.action_navigation_to).setVisible(true);
        }
        else {
            optionsMenu.findItem(R.id.action_navigation_to).setVisible(false);
        }
    }

    private void hideRecordHint() {
        recordStateHintGroup.setVisibility(View.GONE);
    }

    /**
     * Package-visible so the touch listener can read it; reset by startTimer.
     */
    int timerSeconds = 0;
    private boolean timerStopped = false;
    private Handler timerHandler = new Handler();
    private Runnable timerRunnable = new Runnable() {
        @Override
        public void run() {

            timerSeconds++;

            // From 590 to 600 seconds the remaining time replaces the volume images, unless the
            // cancel image is showing.
            if(timerSeconds >= getMaxRecordSeconds() - 10 && timerSeconds <= getMaxRecordSeconds() ){
                int timerCountDown = getMaxRecordSeconds() - timerSeconds;

                voiceHintImage.setVisibility(View.GONE);
                volumeHintImage.setVisibility(View.GONE);
                timerHintText.setText(String.valueOf(timerCountDown));

                if (cancelSendVoiceImage.getVisibility() == View.VISIBLE) {
                    timerHintText.setVisibility(View.GONE);
                }else{
                    timerHintText.setVisibility(View.VISIBLE);
                }
            }else if(timerSeconds > getMaxRecordSeconds()){
                voiceHintImage.setVisibility(View.GONE);
                volumeHintImage.setVisibility(View.GONE);
                recordHintText.setVisibility(View.GONE);
                timerHintText.setVisibility(View.GONE);
                cancelSendVoiceImage.setVisibility(View.GONE);

                timeoutHintText.setVisibility(View.VISIBLE);
            }


            // At 600 seconds the recording ends itself: timerStopped stops rescheduling and
            // recordFinished makes the coming finger release a no-op. At exactly 600 the countdown
            // shows 0 first.
            if (timerSeconds >= getMaxRecordSeconds()) {
                /**
                 * time out
                 */
                AppUtils.showLongToast("录音时间过长");

                timerStopped = true;
                recordFinished = true;
                stopRecording();
            }

            if (!timerStopped) {
                timerHandler.postDelayed(this, 1000);
            }
        }

    };

    private int stopTimer() {
        timerStopped = true;
        // Setting the flag and removing the pending callback both stop the ticks; the elapsed
        // seconds are returned.
        if (timerHandler != null && timerRunnable != null) {
            timerHandler.removeCallbacks(timerRunnable);
        }
        return timerSeconds;
    }

    private void updateRecordButtons()
    {
        // Play and submit are enabled only when the current question's recording file exists, and
        // the record icon then switches to re-record.
        if (hasRecordFile()) {
            playVoiceButton.setImageResource(R.drawable.ic_question_page_play_voice);
            recordButton.setImageResource(R.drawable.ic_question_page_rerecord);
            submitButton.setImageResource(R.drawable.ic_question_page_submit);

            playVoiceButton.setEnabled(true);
            submitButton.setEnabled(true);
            playVoiceButton.setButtonColorPressed(getResources().getColor(R.color.combo_normal_pressed));
            submitButton.setButtonColorPressed(getResources().getColor(R.color.combo_normal_pressed));
        }
        else {
            playVoiceButton.setImageResource(R.drawable.ic_question_page_play_voice_disable);
            recordButton.setImageResource(R.drawable.ic_question_page_record);
            submitButton.setImageResource(R.drawable.ic_question_page_submit_disable);

            playVoiceButton.setEnabled(false);
            submitButton.setEnabled(false);
            playVoiceButton.setButtonColorPressed(getResources().getColor(R.color.combo_normal));
            submitButton.setButtonColorPressed(getResources().getColor(R.color.combo_normal));
        }
    }

    private void updateVolume() {
        // Polls the recorder every 100 ms and keeps rescheduling even when nothing is recording,
        // until stopVolumeUpdates clears the handler.
        if (volumeHandler != null) {
            if (recorder != null && recorder.isRecording())
            {
                int volume_value = recorder.getVolume();

                volumeHandler.sendEmptyMessage(volume_value);
            }

            volumeHandler.postDelayed(volumeRunnable, 100);
        }
    }
    private Runnable volumeRunnable = new Runnable() {

        @Override
        public void run() {
            updateVolume();
        }
    };

    private void startVolumeUpdates() {
        if (volumeHandler!= null && volumeRunnable != null) {
            volumeHandler.post(volumeRunnable);
        }
    }

    /**
     * Removes both pending polls and undelivered volume messages.
     */
    private void stopVolumeUpdates() {
        if (volumeHandler!= null) {
            volumeHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * audio controls
     */
    public void startRecording(String filePath) {
        // An empty path starts nothing.
        if (TextUtils.isEmpty(filePath)) {
            return;
        }

        //start record
        try {
            // If startRecording throws, the exception is logged, the recorder is dropped and the
            // user is told; the timer and volume polling do not run.
            recorder = new Mp3Recorder(new File(filePath), getRecordId());
            recorder.startRecording();
            startVolumeUpdates();
            startTimer();

        } catch (IOException e) {
            e.printStackTrace();
            recorder = null;
            AppUtils.showLongToast("录音启动失败");
        }
    }

    public void startRecordingWithCleanup() {
        // Releases the app cache manager, stops any global playback and hides the progress wheel
        // before recording to the current question's file.
        AppCacheManager.getInstance().release();
        AudioPlayer2.getInstance().stop();

        stopPlayback();
        startRecording(getRecordFilePath());

    }

    public void requestRecordPermission() {
        PermissionUtils.requestRecordPermission(this);
    }

    /**
     * save answers of this question page locally
     */
    public void setQuestionPageUserAnswer() {
        // Stores the whole session JSON under questionPageId; skipped during a retake.
        if (!uploadEnabled) {
            return;
        }

        UserPrefs.saveQuestionPageAnswer(examSession.toJson(), questionPageId);
    }

    /**
     * button functions
     */
    public void submitRecord() {
        /**
         * check play status
         */
        if(AudioPlayer2.getInstance().isPlayingId(getRecordId())) {
            // Stops playback of this recording before submitting it.
            AudioPlayer2.getInstance().stop();
            stopPlayback();
        }

        // With local submit mode off, the question is only marked submitted in the session.
        if (!localSubmitMode) {
            examSession.submitQuestion(getCurrentQuestionId());
            updateActionGroup();
            return;
        }

        Quest2 question = getQuestion(viewPager.getCurrentItem());
        String remoteUrl;

        // The upload target is the question's first answer entry; with none the user is told to
        // contact support.
        if (question != null && !question.getAnswers().isEmpty()) {
            remoteUrl = question.getAnswers().get(0);
        }
        else {
            remoteUrl = "";
        }

        /**
         * 上传录音文件
         */
        if (!TextUtils.isEmpty(remoteUrl)) {
            // RecordResetEvent goes out before the upload starts; success is not announced through
            // AnswerChangedEvent on this path.
            EventBus.getDefault().post(new RecordResetEvent(getCurrentQuestionId()));
            UploadRecordTask uploadTask = new UploadRecordTask();
            uploadTask.resubmit = false;
            uploadTask.deleteLocalFile = true;
            uploadTask.notifySuccess = false;
            uploadTask.recordPath = getRecordFilePath();
            uploadTask.remoteUrl = remoteUrl;
            uploadTask.execute();
        }
        else {
            AppUtils.showLongToast("获取上传链接出错，请联系客服。");
        }
    }

    public void submitQuestion() {
        if (isPageSubmitType()) {
            // With local submit mode off, the question is scored and marked submitted at once.
            if (!localSubmitMode) {
                examSession.scoreQuestion(getCurrentQuestionId());
                examSession.submitQuestion(getCurrentQuestionId());
                EventBus.getDefault().post(new AnswerChangedEvent(getCurrentQuestionId()));
                updateActionGroup();
                return;
            }

            EventBus.getDefault().post(new RecordResetEvent(getCurrentQuestionId()));
            UploadRecordTask uploadTask = new UploadRecordTask();
            uploadTask.resubmit = true;
            // Read-answer input questions are scored but left unsubmitted; see UploadRecordTask.
            uploadTask.deleteLocalFile = !isReadAnswerInputAlt();
            uploadTask.notifySuccess = true;
            uploadTask.execute();
        }
    }

    public void submitExam(boolean realSubmit) {
        // realSubmit regrades before anything else; the per-question path passes false.
        if (realSubmit) {
            //估分
            if (examSession != null) {
                examSession.regrade();
            }
        }

        // With local submit mode off this mirrors SubmitAnswerTask's success path without the
        // request, the reward or local saving.
        if (!localSubmitMode) {
            examSession.setAnswerStat("submitted");
            examSession.setEditable(true);

            if (isPageSubmitType() && examSession.isSubmitted()) {
                pagerAdapter.notifyDataSetChanged();
            }
            else {
                EventBus.getDefault().post(new AnswerChangedEvent());
            }

            setupAnsweredMode();
            updateNavigationMenu();
            return;
        }

        // A new task per call, carrying the quest and step indexes from the intent.
        SubmitAnswerTask answerTask = new SubmitAnswerTask();
        answerTask.questionIndex = questIndex;
        answerTask.stepIndex = questStepItemIndex;
        answerTask.execute();
    }

    public void togglePlayback()
    {
        // Starts or stops playback of the current question's file under getRecordId; stopping also
        // hides the progress wheel.
        String recordPath = getRecordFilePath();

        if (TextUtils.isEmpty(recordPath)) {
            AppUtils.showLongToast("录音文件不存在");
            return;
        }

        //play record file
        if(AudioPlayer2.getInstance().isPlayingId(getRecordId())) {
            AudioPlayer2.getInstance().stop();
            stopPlayback();
        }
        else {
            AudioPlayer2.getInstance().play(recordPath, getRecordId());
        }
    }

    public void  onRecordPress() {
        // Without permission a press asks for it; with permission, recording starts only once the
        // system long-press timeout passes.
        if (canRecord()) {
            longPressTriggered = false;
            recordFinished = false;

            longPressHandler.removeMessages(0);
            longPressHandler.sendEmptyMessageDelayed(0, ViewConfiguration.getLongPressTimeout());
        }
        else {
            requestRecordPermission();
        }
    }

    public void onRecordRelease() {
        if (canRecord()) {
            // After an automatic stop the release does nothing. A release before the long-press
            // timeout cancels the pending start and shows a hold-to-record hint; otherwise it
            // stops the recording wherever the finger is.
            if (recordFinished)
                return;

            longPressHandler.removeMessages(0);

            if (!longPressTriggered) {
                AppUtils.showToast("按住开始录音", 0);
            }
            else {
                stopRecording();
            }
        }
    }

    /**
     * longPressAction
     */
    private boolean longPressTriggered = false;

    private Handler longPressHandler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            // Message 0 fires when the hold reaches the long-press timeout; it marks the press as
            // long and starts recording.
            if (msg.what == 0) {
                //do long press action
                longPressTriggered = true;
                startRecordingWithCleanup();
            }
        }
    };

    public boolean canRecord() {
        return PermissionUtils.hasRecordPermission(this);
    }

    public boolean needsRerecord() {
        // True once the session has graded the current question either way; updateActionGroup
        // shows the plain submit bar while it is false.
        int questionId = getCurrentQuestionId();
        return examSession.isAnswerCorrect(questionId) || examSession.isAnswerIncorrect(questionId);
    }

    public boolean hasRecordAnswer() {
        // Decides whether the action bar acts as next or finish; it returns the session's
        // isAnswerIncorrect for the current question.
        int questionId = getCurrentQuestionId();
        return examSession.isAnswerIncorrect(questionId);
    }

    public void goToFirstPage() {
        viewPager.setCurrentItem(0, false);
    }

    public void submitPage() {
        // Without a controller nothing happens.
        if (examController != null) {
            examController.reshowCurrent();
        }
    }

    public void showExamNoticeDialog() {
        // Only a sheet opened as an exam asks for confirmation; its start button stays disabled
        // until the typed text equals the string resource exactly.
        if (TYPE_EXAM.equals(previousPageType)) {
            //show notice
            String examNoticeText = QuizSession.getInstance().buildInstructions(false);
            final View noticeView = LayoutInflater.from(this).inflate(R.layout.dialog_exam_notice, null, false);

            TextView examHintTextView = (TextView) noticeView.findViewById(R.id.examHintTextView);
            final EditText examConfirmEditText = (AppCompatEditText) noticeView.findViewById(R.id.examConfirmEditText);

            examHintTextView.setText(Html.fromHtml(examNoticeText));
            ((TextView)noticeView.findViewById(R.id.textView_got_it_hint)).setText(Html.fromHtml("请输入“<b>我遵守纪律并已排除干扰</b>”以确认开始模拟考试"));

            final MaterialDialog startExamDialog = new MaterialDialog.Builder(this)
                    .cancelable(false)
                    .title("注意事项：")
                    .customView(noticeView, false)
                    .positiveText("开始作答")
                    .negativeText("取消")
                    .positiveColor(getResources().getColor(R.color.question_page_main_color))
                    .negativeColor(getResources().getColor(R.color.negative_text_color))
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            startExam();
                        }
                    })
                    .build();
            startExamDialog.show();
            // Disabled right after showing so the exam cannot start before the text matches.
            startExamDialog.getActionButton(DialogAction.POSITIVE).setEnabled(false);
            examConfirmEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    if(getResources().getString(R.string.exam_notice_read_and_confirm_text).equals(s.toString())) {
                        startExamDialog.getActionButton(DialogAction.POSITIVE).setEnabled(true);
                    }
                    else {
                        startExamDialog.getActionButton(DialogAction.POSITIVE).setEnabled(false);
                    }
                }
            });
        }
        else {
            //show exam directly
            startExam();
        }
    }

    public void startExam() {
        // Restarts the sheet as a retake: later submissions stay local and nothing is saved, the
        // pager returns to the first page, the original type is restored so setupPager picks it
        // instead of answered, and answers are cleared before the pages are rebuilt.
        localSubmitMode = false;
        uploadEnabled = false;
        viewPager.setCurrentItem(DEFAULT_INDEX, false);
        pageType = previousPageType;
        examSession.clearAnswers();
        setupPager();
    }

    public AnswerSheet getQuestionView(int pageId) {
        // Both lookups return the session's existing answer sheet for a page; createAnswerSheet
        // makes a new one.
        return examSession.getUserAnswer(pageId);
    }

    public AnswerSheet findAnswerSheet(int pageId) {
        return examSession.getUserAnswer(pageId);
    }

    public AnswerSheet createAnswerSheet(int pageId) {
        return examSession.createUserAnswer(pageId);
    }

    public Quest2 getQuestion(int pageId) {
        return examSession.getQuestion(pageId);
    }

    public List<GroupResult> getGradeItems() {
        // Null without a session; SubmitFragment then shows the plain summary.
        return examSession != null ? examSession.getGradedGroups() : null;
    }

    public QuizGroup getNextGroup() {
        // The group getters return null outside exam mode.
        return examController != null ? examController.getNextItem() : null;
    }

    public TreeMap<Integer, List<Integer>> getUnfinishedPages() {
        return  examSession.getIncompleteItems();
    }

    public QuizGroup getCurrentGroup() {
        return examController != null ? examController.getCurrentItem() : null;
    }

    public int getTotalScore() {
        return examSession != null ? examSession.countItems() : 0;
    }

    public float getExamScore() {
        return examSession != null ? examSession.getGradePoint() : 0;
    }

    public int getCorrectScore() {
        return examSession != null ? examSession.getRoundedGradePoint() : 0;
    }

    public boolean isExamMode() {
        // True while a group is current or the exam awaits upload.
        return examController != null && (examController.hasCurrent() || isExamOngoing());
    }

    public boolean isExamOngoing() {
        // Exam time is over but the sheet has not been submitted yet.
        return isExamFinished() && !isSessionFinished();
    }

    private boolean isSessionFinished() {
        return examSession != null && examSession.isSubmitted();
    }

    public boolean isExamInProgress() {
        return examController != null && examController.isAnswering();
    }

    public boolean isExamFinished() {
        return examController != null && examController.isFinished();
    }

    public boolean isRestingPeriod() {
        return examController != null && examController.isResting();
    }

    public boolean hasPassed() {
        return examSession != null && examSession.isPassed();
    }

    public boolean isPreviousExam() {
        return TYPE_EXAM.equals(previousPageType);
    }

    private int getMaxRecordSeconds() {
        return DEFAULT_MAX_RECORD_SECONDS;
    }

    public void stopRecording() {
        stopRecorder();
    }

    public void stopPlayback() {
        // Only hides the progress wheel; callers stop the player themselves.
        if (progressWheel != null && progressWheel.getVisibility() == View.VISIBLE) {
            progressWheel.stopSpinning();
            progressWheel.setVisibility(View.GONE);
        }
    }

    public void updateRecordProgress(int total, int current) {
        // Ignores totals of zero or less. The wheel jumps to current/total and spins toward full
        // at 1000/total; total 4000 and current 1000 start at 0.25 with a speed of 0.25.
        if (progressWheel != null && total > 0) {
            progressWheel.setVisibility(View.VISIBLE);
            progressWheel.spin();
            progressWheel.setInstantProgress(current*1.0f / total);
            progressWheel.setSpinSpeed(1000.0f / total);
            progressWheel.setProgress(1.0f);
        }
    }

    public void  setScrollable(boolean enable) {
        if (viewPager == null)
            return;

        // Page-submit mode never allows swiping, whatever the caller asks.
        if (isPageSubmitType()) {
            enable = false;
        }

        viewPager.setScrollable(enable);
    }

    public boolean canSubmitCurrent() {
        // Page-submit needs only the current question complete; other modes need every question
        // complete.
        if (isPageSubmitType()) {
            return  examSession.isQuestionComplete(getCurrentQuestionId());
        }

        return examSession.isAllComplete();
    }

    public String getAnswerStatus(int pageId) {
        // Per-page status in page-submit mode, one sheet status otherwise.
        if (isPageSubmitType()) {
            return examSession.getAnswerStatOf(pageId);
        }

        return examSession.getAnswerStat();
    }

    public String getToolbarTitle() {
        return toolbarTitle;
    }

    public String getPageType() {
        return pageType;
    }

    public String getPreviousPageType() {
        return previousPageType;
    }

    public void updateActionGroup() {
        // Runs only in page-submit mode when a question exists; a submitted sheet hides the bar.
        if (isPageSubmitType() && getQuestion(getCurrentQuestionId()) != null) {
            if (isSessionFinished()) {
                optionsGroup.setVisibility(View.GONE);
                return;
            }

            optionsGroup.setVisibility(View.VISIBLE);

            // Three cases: ungraded shows the submit bar, coloured by completeness; graded with
            // hasRecordAnswer shows next, or finish on the last page; any other graded read-answer
            // input question swaps the bar for recording controls and posts ReadAnswerEvent.
            // Otherwise the views keep their previous state.
            if (!needsRerecord()) {
                recordGroup.setVisibility(View.GONE);
                actionHintText.setText("提交本题");

                if (canSubmitCurrent()) {
                    actionGroup.setVisibility(View.VISIBLE);
                    actionGroup.setBackgroundColor(getResources().getColor(R.color.question_page_submit_enable_bg_color));
                }
                else {
                    actionGroup.setVisibility(View.VISIBLE);
                    actionGroup.setBackgroundColor(getResources().getColor(R.color.question_page_submit_disable_bg_color));
                }
            }
            else if (hasRecordAnswer()) {
                if (viewPager.getCurrentItem() < pagerAdapter.getCount() - 1) {
                    actionHintText.setText("下一题");
                }
                else {
                    actionHintText.setText("完成本次作业");
                }

                actionGroup.setVisibility(View.VISIBLE);
                actionGroup.setBackgroundColor(getResources().getColor(R.color.question_page_submit_enable_bg_color));

                recordGroup.setVisibility(View.GONE);
            }
            else {
                if (isReadAnswerInput()) {
                    actionGroup.setVisibility(View.GONE);
                    recordGroup.setVisibility(View.VISIBLE);
                    progressWheel.setVisibility(View.GONE);
                    updateRecordButtons();

                    EventBus.getDefault().post(new ReadAnswerEvent(getCurrentQuestionId()));
                }
            }

        }
        else {
            optionsGroup.setVisibility(View.GONE);
        }
    }

    public boolean isReadAnswerInput() {
        // True only with the read-answer requirement and a current question of type input.
        if (!SUBMIT_REQUIRE_READ_ANSWER.equals(submitRequire))
            return false;

        Quest2 currentQuest = getQuestion(viewPager.getCurrentItem());
        return (currentQuest != null && "input".equals(currentQuest.getType()));
    }


    public boolean isReadAnswerInputAlt() {
        // Same test; submitQuestion uses it to choose deleteLocalFile.
        if (!SUBMIT_REQUIRE_READ_ANSWER.equals(submitRequire))
            return false;

        Quest2 currentQuest = getQuestion(viewPager.getCurrentItem());
        return (currentQuest != null && "input".equals(currentQuest.getType()));
    }

    public void stopRecorder() {
        if (recorder != null && recorder.isRecording()) {
            recorder.stopRecording();
        }

        // The timer and volume polling are stopped even when nothing is recording.
        stopTimer();
        stopVolumeUpdates();
    }

    public int getCurrentQuestionId() {
        // -1 on the SubmitFragment page, where no question exists.
        Quest2 question = getQuestion(viewPager.getCurrentItem());
        return question != null ? question.getQuestIndex() : -1;
    }

    public void hideKeyboard() {
        View view = ActivityQuestionPageV2.this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null)
                imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    public void confirmExit() {
        // A submitted sheet closes at once. A running or resting exam asks to hand in early and
        // ends through examController.finish without closing. Other exam states warn that leaving
        // abandons the exam, and other modes just confirm.
        if (isSessionFinished()) {
            finish();
        }
        else if (isExamInProgress() || isRestingPeriod()) {
            new MaterialDialog.Builder(this)
                    .title("提前交卷")
                    .content("退出考试意味着提前交卷！本考试将会以此次交卷结果评分，确定要提前交卷吗？")
                    .positiveText("提前交卷")
                    .negativeText("取消")
                    .positiveColor(getResources().getColor(R.color.zz_main_color))
                    .negativeColor(getResources().getColor(R.color.negative_text_color))
                    .callback(new MaterialDialog.ButtonCallback() {
                        @Override
                        public void onNegative(MaterialDialog materialDialog) {
                            materialDialog.dismiss();
                        }

                        @Override
                        public void onPositive(MaterialDialog materialDialog) {
                            // Ends the exam; the controller's onFinish submits, and the activity
                            // stays open.
                            examController.finish();
                        }
                    })
                    .show();
        }
        else {
            if (TYPE_EXAM.equals(pageType)) {
                new MaterialDialog.Builder(this)
                        .title("放弃考试")
                        .content("退出答题意味着放弃考试！本考试的答题数据不可再次提交，确定要放弃考试吗？")
                        .positiveText(Html.fromHtml("放弃考试"))
                        .negativeText("取消")
                        .positiveColor(getResources().getColor(R.color.zz_main_color))
                        .negativeColor(getResources().getColor(R.color.negative_text_color))
                        .callback(new MaterialDialog.ButtonCallback() {
                            @Override
                            public void onNegative(MaterialDialog materialDialog) {
                                materialDialog.dismiss();
                            }

                            @Override
                            public void onPositive(MaterialDialog materialDialog) {
                                materialDialog.dismiss();
                                finish();
                            }
                        })
                        .show();
            }
            else {
                new MaterialDialog.Builder(this)
                        .content(String.format("要退出答题吗？"))
                        .positiveText("退出")
                        .negativeText("取消")
                        .positiveColor(getResources().getColor(R.color.question_page_main_color))
                        .negativeColor(getResources().getColor(R.color.negative_text_color))
                        .callback(new MaterialDialog.ButtonCallback() {
                            @Override
                            public void onNegative(MaterialDialog materialDialog) {
                                materialDialog.dismiss();
                            }

                            @Override
                            public void onPositive(MaterialDialog materialDialog) {
                                materialDialog.dismiss();
                                finish();
                            }
                        })
                        .show();
            }
        }
    }

}

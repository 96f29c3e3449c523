/*
 * Runs one vocabulary challenge round. onCreate reads lesson, scene, mode and a config string from
 * the Intent, opens the sentence library, builds a MixRecite session from the notebook's words,
 * generates the first question type, and lets initViews put the matching fragment into the
 * challenge area. The question fragments and this activity talk through EventBus events and shared
 * public fields such as heartCount, answerPending, pendingNext and awaitingNextQuestion.
 * loadNextQuestion asks the session for the next type and swaps fragments until none is left, then
 * a delayed runnable ends the round as success or failure based on heartCount. Hardware keys and
 * the capture edit text are both routed to keyboardController. Between questions an explanation
 * card shows the word, tone images and example sentence, while the pacman gap and progress line
 * animate as items are answered.
 */
package com.bradedex.xz_cidao.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import cimi.com.easeinterpolator.EaseQuadInOutInterpolator;

import com.afollestad.materialdialogs.MaterialDialog;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.ViewTarget;
import com.software.shell.fab.ActionButton;
import com.bradedex.voltmemomobile.PackCore.Libary;
import com.bradedex.voltmemomobile.PackCore.MixRecite;
import com.bradedex.voltmemomobile.PackCore.NoteBook;
import com.bradedex.xz_cidao.CiDaoApplication;
import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.base.StatTrackerHolder;
import com.bradedex.xz_cidao.base.ExpEncodeHolder;
import com.bradedex.xz_cidao.base.LibaryHolder;
import com.bradedex.xz_cidao.base.NoteBookHolder;
import com.bradedex.xz_cidao.base.NoteBookManager;
import com.bradedex.xz_cidao.base.SyncManagerHolder;
import com.bradedex.xz_cidao.module.QuestSyncClient;
import com.bradedex.xz_cidao.module.keyboard.KeyboardActionListener;
import com.bradedex.xz_cidao.tool.AppUtils;
import com.bradedex.xz_cidao.tool.DataLoadTask;
import com.bradedex.xz_cidao.tool.LayoutWidthHelper;
import com.bradedex.xz_cidao.tool.UserPrefs;
import com.bradedex.xz_cidao.ui.event.UiStateHolders;
import com.bradedex.xz_cidao.ui.widget.CaptureKeyboardInputEditText;
import com.bradedex.xz_cidao.ui.widget.GifView;
import com.bradedex.xz_cidao.ui.widget.furigana.FuriganaUtils;
import com.bradedex.xz_cidao.ui.widget.furigana.SentenceFuriganaView;

import de.greenrobot.event.EventBus;

import lib.helper.app.cache.AppCacheManager;
import app.data.ErrorState;
import app.data.FileHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * The activity is its own click listener for the card and button views and its own InputListener
 * for the capture edit text, so onClick and onTextInput are the two entry points for taps and
 * captured text.
 */
public class ActivityComplexChallenge extends FragmentActivity implements View.OnClickListener, KeyEvent.Callback, CaptureKeyboardInputEditText.InputListener
{
    /* UI Elements */
    protected ActionButton challengeActionButton, actionButton = null;
    protected ViewGroup mainLayout, explainGroup, wordGroup, sentenceGroup, sentenceGroupBg;
    protected TextView wordTextView, kanjiTextView, expLabelTextView, sentenceLabelTextView, explanationTextView, sentenceTextView, sentenceTranslationTextView, collectTextView;
    protected SentenceFuriganaView sentenceFurigana;
    /**
     * progressline is the bar whose width shrinks toward zero as items are answered, and
     * hintNextTextView is the showcase target and a click target that submits the current answer.
     */
    protected View hintNextTextView, explainContentArea, progressline;
    protected ImageView toneOneImage, toneTwoImage;
    /**
     * Set in initViews by comparing the book's base name with a fixed title. It gates
     * isAnswerHintMode, and resetChallengeState clears it before that comparison runs.
     */
    public boolean isJapaneseBook;
    protected ScrollView explainScrollView;
    protected Button exitButton;
    /**
     * Only active when captureKeyboardActive is true, in which case touches and window focus
     * changes call showInput on it.
     */
    public CaptureKeyboardInputEditText captureInput;

    /**
     * gifPacman, packmanBean and packmanSpace form the progress row: packmanSpace is the gap whose
     * width is animated, and the bean is hidden when no hearts remain.
     */
    private GifView gifPacman;
    private ImageView packmanBean;
    private View packmanSpace;
    /**
     * Wrappers around views so ObjectAnimator can animate their "width" property through
     * animateWidth.
     */
    private LayoutWidthHelper spaceWidthTarget, progressWidthTargetHolder, spaceWidthHolder;

    /* Recite Logic*/
    public MixRecite reciteSession = null;
    /**
     * Opened in onCreate and disposed in onDestroy; any earlier instance is disposed before it is
     * replaced.
     */
    public Libary dictLibrary = null;

    /**
     * Set by AnswerPendingEvent and cleared by clearAnswerPending. While it is true,
     * isAnswerHintMode returns false.
     */
    public boolean answerPending;
    public int currentStep = 0;

    /**
     * Each field holds the most recent fragment created for one question type. The
     * type-to-fragment mapping is defined by the switches in loadNextQuestion and initViews, not
     * by these field names.
     */
    protected CombineSentenceChallengeFragment matchFragment;
    protected QuestionChoiceFragment dictationFragment;
    protected KanjiChoiceFragment pairFragment;
    protected SentenceChallengeFragment choiceFragment;
    protected SpellChallengeFragment recallFragment;
    protected KanjiSpellFragment sortFragment;
    protected RomajiSpellChallengeFragment sentenceFragment;
    protected MeaningSpellFragment reorderFragment;
    protected MeaningCombineFragment listenFragment;

    /**
     * Target for all typed input: onText for characters, space and minus, onFinish for delete, and
     * onReset for enter.
     */
    public KeyboardActionListener keyboardController;
    /**
     * Decided in initViews. When true, dispatchKeyEvent, onKeyDown and onKeyUp defer to the
     * default handling, and touches or window focus re-show the capture input.
     */
    private boolean captureKeyboardActive = false;
    /**
     * Mode 0 ends the round as soon as hearts reach zero, and saveLessonProgress uses a different
     * branch for each of 0, 1 and 2. Mode 2 also sets reviewMode in onCreate.
     */
    public int wordsMode;
    /**
     * Read from the Intent. A value of 2 makes exitChallenge play the scale-alpha-out animation
     * after finish.
     */
    private int transitionType;
    /**
     * Captured once in onCreate right after arranging; restartTrainingSession does not change it,
     * so percentages and progress widths keep using the first pass's total.
     */
    public int totalDataSize;  //现有所有待履行的刷词数量
    /**
     * The quest indices default to -1 when the Intent does not carry them, and -1 in either index
     * stops the finish methods from posting QuestStepDoneEvent.
     */
    protected int sceneIdx, questIndex = 0, questStepIndex = 0;   //场景，本舞台对应的任务
    public int backgroundColorRes = 0; // 关联场景背景颜色
    /**
     * resetChallengeState starts heartCount at 4, which is also the upper bound that
     * HeartRequestTask and hasFullHearts use.
     */
    public int lessonId, heartCount;  // 关联课程，红心数
    /**
     * Counted by HeartRequestTask; showHeartPurchaseDialog refuses once it reaches 3.
     */
    public int extraHeartsUsed; //本次关卡获得增补红心数
    /**
     * The CanvasSettledEvent handler returns early while this is true and sets it to true itself,
     * so the speech there runs at most once until something clears the flag.
     */
    public boolean pendingNext;

    /* Challenge Requirements */
    private boolean keyboardConfig = false;
    /**
     * When set, finishWithSuccess posts the quest-step event only if at least 3 hearts remain.
     */
    private boolean fullStarRequired = false;
    /**
     * When set, finishWithFail does not post the quest-step event.
     */
    private boolean challengeSuccRequired = false;
    /**
     * Zero means no lock; values 1 to 3 replace heartCount at the end of a successful round,
     * before progress is saved and the finish screen is shown.
     */
    private int lockStarLevel = 0;
    /**
     * Forces onCreate to arrange the session from the Intent's method list even when wordsMode is
     * 0.
     */
    private boolean methodSpecified = false;
    /**
     * Switches the session to internal mode 1, skips SetRemoveWrong, and makes onPause stop audio
     * playback.
     */
    private boolean trainingFirst = false;
    /**
     * Forces heartCount to 3 in the end-of-round runnable, so the round counts as a success.
     */
    private boolean alwaysChallengeSucc = false;
    /**
     * One-shot flag: when the session runs empty, loadNextQuestion clears it and calls
     * restartTrainingSession for a second pass.
     */
    private boolean restartPending = false;
    private boolean perfectRunFlag = false;
    /**
     * True when wordsMode is 2; restartTrainingSession resets it to false along with wordsMode.
     */
    private boolean reviewMode = false;

    public boolean finished = false;

    /* Timing Constants */
    public final long postDelayMs = 300;
    public final int frameDelayMs = 120;

    /* Related Words Info */
    protected String currentWord, currentExplanation, currentSentence;

    /**
     * Keeps loadNextQuestion from scheduling the end-of-round runnable more than once when it is
     * called again after the session is empty.
     */
    private boolean finishScheduled = false;
    private boolean lessonCompleted = false;

    /**
     * hintCount only counts while hintShown is true, and resetAnswerState clears both at the start
     * of each question.
     */
    protected boolean hintShown = false;
    protected int hintCount = 0;

    private ShowcaseView showcaseView = null;

    /**
     * Cleared each time loadNextQuestion shows a new fragment. While it is true, animateHeartBean
     * recomputes progressWidth from the heart count.
     */
    public boolean awaitingNextQuestion;
    /** Set by the question fragments: the keyboard hint was showing at submit / the last answer was wrong. */
    public boolean usedHint, lastAnswerWrong;
    /** Speech playback failures this round; the fragments toast only the first three. */
    public int audioFailCount = 0;
    /** The question fragment now on screen. */
    public Fragment currentFragment;
    /**
     * Computed lazily by animateProgressLine on first use and then reused; zero means not yet
     * computed.
     */
    private int progressFullWidth = 0;

    /**
     * Target width for packmanSpace. animateProgressLine adds one answered item's step to it, and
     * animateHeartBean overwrites it from hearts.
     */
    private int progressWidth = 0;

    /**
     * Asks the sync server for one extra heart on a background thread while a non-cancelable
     * progress dialog blocks the screen. The dialog is built in the constructor, so the task must
     * be created on the UI thread, as fetchHeartsFromServer does.
     */
    public class HeartRequestTask extends AsyncTask<String, String, Boolean> 
    {
        private ProgressDialog progressDialog = null;
        /**
         * Copied from the server's out-parameter in doInBackground and read in onPostExecute,
         * after the background work has finished.
         */
        protected boolean grantedFlag;

        public HeartRequestTask() 
        {
            progressDialog = new ProgressDialog(ActivityComplexChallenge.this);
            progressDialog.setMessage("服务器通信中");
            progressDialog.setCancelable(false);
        }

        @Override
        protected void onPreExecute()
        {
            if (progressDialog != null)
                progressDialog.show();
        }

        @Override
        protected Boolean doInBackground(String... params) 
        {
            // The one-element array is an out-parameter: the return value reports whether
            // communication worked, and granted[0] reports whether a heart was actually granted.
            boolean granted[] = new boolean[1];
            boolean bResult = SyncManagerHolder.getInstance().increaseHeart(granted);
            // retry once on error code 2
            if (bResult==false && ErrorState.getErrorCode()==2)
                bResult = SyncManagerHolder.getInstance().increaseHeart(granted);

            grantedFlag = granted[0];

            return bResult;
        }

        @Override
        protected void onProgressUpdate(String... values) 
        {
            progressDialog.setProgress(Integer.parseInt(values[0]));
        }
        
        /**
         * Handles three outcomes: communication failed (error dialog with code and message),
         * communication worked but no heart was granted (failure dialog), or a heart was granted.
         */
        @Override
        protected void onPostExecute(Boolean bResult)
        {
            if (progressDialog != null && progressDialog.isShowing()) 
                progressDialog.dismiss();

            if (bResult) 
            {
                if (grantedFlag)
                {
                    // Hearts are capped at 4, so a grant that arrives when hearts are already full
                    // changes nothing. Otherwise it reports local quest 7, counts the extra heart,
                    // raises heartCount and animates the bean.
                    if (heartCount < 4) { QuestSyncClient.giveUpLocalQuest(7); extraHeartsUsed++; heartCount++; refreshHeartBeanPosition(); StatTrackerHolder.getInstance().logAppEvent("z3_use_get_heart_increase");}
                }
                else
                {
                    FileHelper.showMessageDialog("加血失败", "", false, ActivityComplexChallenge.this);
                }
            }
            else
            {
                String strErrorMsg = ErrorState.getErrorMessage();
                FileHelper.showMessageDialog("通信错误，请稍候重试", AppUtils.buildErrorMessage(ErrorState.getErrorCode(), strErrorMsg), false, ActivityComplexChallenge.this);
            }
        }
    }

    /**
     * Returns false, so exitChallenge, finishWithFail and finishWithSuccess take their non-legacy
     * branches.
     */
    private boolean isLegacyMode()
    {
        return false;
    }

    private void clearHints() { }

    /**
     * Plays the sentence that showExplainCard last stored, so it depends on the card having been
     * filled first.
     */
    private void playSentenceSpeech()
    {
        AppCacheManager.getInstance().play(currentSentence);
    }

    private void playWordSpeech()
    {
        AppCacheManager.getInstance().play(currentWord);
    }

    /**
     * Shows a dialog that only its buttons can close. Because autoDismiss is off, the copy button
     * leaves the dialog open, and the other two buttons dismiss it explicitly.
     */
    private void confirmCrashReport()
    {
        final String strServiceWeChatNum = getString(R.string.contact_wechat);

        MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
        String msg = "用户您好，有些时候，我们需要您的配合，才能解决一部分的闪退问题。希望您能够，加客服微信 "+strServiceWeChatNum+"，加入我们的测试群。协助我们解决问题。\n\n如果您更倾向于通过文字的方式告诉我们问题，也请您一定要描述清楚，发生闪退前后您做了什么。\n\n最后，协助我们解决bug，会有小小的奖励哦。加微信的验证码是：闪退。" ;
        builder.title("监测到闪退，需要您的协助");
        builder.content(msg);

        builder.neutralText("复制微信");
        builder.positiveText("文字反馈");
        builder.negativeText("以后再说");

        builder.callback(new MaterialDialog.ButtonCallback() {
            @Override
            public void onNegative(MaterialDialog materialDialog)
            {
                materialDialog.dismiss();
            }

            @Override
            public void onNeutral(MaterialDialog materialDialog)
            {
                AppUtils.copyToClipboard(strServiceWeChatNum);
                AppUtils.showLongToast("客服微信已复制: " + strServiceWeChatNum);
            }

            @Override
            public void onPositive(MaterialDialog materialDialog)
            {
                materialDialog.dismiss();
                Intent intent = new Intent(ActivityComplexChallenge.this, ActivityComment.class);
                // Packs the round's context into a tag string. For example, lessonId 5, sceneIdx
                // 2, wordsMode 0 and both quest indices -1 give "crash,challenge-l5,s2,w0,-1,-1;".
                intent.putExtra("com.bradedex.xz_cidao.VAL_COMMENT_EXTRA", String.format("crash,challenge-l%d,s%d,w%d,%d,%d;", lessonId, sceneIdx, wordsMode, questIndex, questStepIndex));
                startActivity(intent);
            }
        });


        builder.cancelable(false);
        builder.autoDismiss(false);

        builder.build().show();
    }

    /* Voice Related */

    private void prepareOfflineVoice()
    {
        // Words come first and sentences follow in one combined array, so the notebook can report
        // in a single call which items still lack voice data.
        String[] wordArray = reciteSession.GetToReciteWords();
        String[] sentenceArray = reciteSession.GetToReciteSentences();
        String[] mixArray = new String[wordArray.length+sentenceArray.length];
        System.arraycopy(wordArray, 0, mixArray, 0, wordArray.length);
        System.arraycopy(sentenceArray, 0, mixArray, wordArray.length, sentenceArray.length);

        String[] toDownloadArray = NoteBookManager.getNoteBook().PureWordListThoseNeedVoice(mixArray);
        // Nothing is missing, so there is no need to check permission, network or disk space.
        if (toDownloadArray.length == 0)
            return;

        if (!FileHelper.checkPermission(this))
        {
            AppUtils.showLongToast("离线语音不足，建议联网后再尝试闯关！");
            return;
        }

        if (!FileHelper.isNetworkAvailable(this))
        {
            AppUtils.showLongToast("离线语音不足，建议连上WiFi或3G、4G后再尝试闯关！");
            return;
        }

        // Usable bytes are turned into whole megabytes by two divisions by 1024. For example,
        // 15,728,640 bytes gives 15; anything under 10 stops the download.
        File sdcard = AppUtils.getExternalRoot();
        long mFree = sdcard.getUsableSpace();

        int avail = (int)(mFree / 1024 / 1024);
        if (avail < 10) // 10M
        {
            AppUtils.showLongToast("磁盘空间不足，放弃下载离线语音");
            return;
        }

        // The one-time notice appears only when the missing items are at least as many as the
        // words. For example, with 20 words and 5 sentences, 22 missing items show it and 12 do
        // not; after the first showing, the stored hint key suppresses it.
        if (wordArray.length <= toDownloadArray.length)
        {
            if (!UserPrefs.isUserHint("hint_background_download_voice"))
            {
                UserPrefs.setUserHint(true, "hint_background_download_voice");
                AppUtils.showLongToast("正在后台为您准备闯关语音。");
            }
        }

        // Only announces the list; the download itself happens in whatever subscribes to
        // VoiceDownloadEvent.
        EventBus.getDefault().post(new UiStateHolders.VoiceDownloadEvent(toDownloadArray));
    }

    private void fetchHeartsFromServer()
    {
        // doInBackground ignores its parameters, so an empty array is passed.
        HeartRequestTask downTask = new HeartRequestTask();
        String[] strings = new String[]{};

        downTask.execute(strings);
    }

    private int getPackmanSpaceDefault()
    {
        // Default width in pixels of the gap between pacman and the bean, read from a dimension
        // resource. It is used both as the reset baseline in animateProgressLine and in the
        // full-width calculation.
        return this.getResources().getDimensionPixelSize(R.dimen.packman_space_to_bean_default);
    }

    /**
     * Animates through the target's "width" property from its current value to newWidth. A null
     * interpolator makes the animation linear, and the listener is optional.
     */
    private void animateWidth(LayoutWidthHelper target, int newWidth, long duration, long delay, AnimatorListenerAdapter listenerAdapter)
    {
        ObjectAnimator progressAni = ObjectAnimator.ofInt(target, "width",  newWidth);
        progressAni.setDuration(duration);
        progressAni.setStartDelay(delay);
        progressAni.setInterpolator(null);

        if (listenerAdapter != null)
            progressAni.addListener(listenerAdapter);

        progressAni.start();
    }

    /**
     * Limits hearts to 3 for stars and schedule turns, so a full 4 counts as 3. For example, 4
     * gives 3 and 2 gives 2.
     */
    private int getHeartsCapped()
    {
        return heartCount > 3 ? 3 : heartCount;
    }

    /**
     * Toggles the word in the notebook and saves after each change so the stored book stays in
     * step with the button label. Only the adding branch reports local quest 2005.
     */
    private void toggleWordCollected(String word, String explanation)
    {
        if (NoteBookHolder.getInstance().WordExist(word))
        {
            NoteBookHolder.getInstance().EraseWord(word);
            NoteBookHolder.getInstance().jBookSave();
            collectTextView.setText("添加生词");
            AppUtils.showLongToast("已移出生词本");
        }
        else
        {
            QuestSyncClient.giveUpLocalQuest(2005);
            NoteBookHolder.getInstance().Add(word, explanation);
            NoteBookHolder.getInstance().jBookSave();
            collectTextView.setText("已添加");
            AppUtils.showLongToast("已加入生词本");
        }
    }

    /**
     * Asks before leaving. On confirm, it logs abort statistics (question type, time, hearts and
     * answered percentage), then saves the notebook if it changed and exits.
     */
    private void confirmExitChallenge()
    {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
        builder.content("结束闯关");
        builder.negativeText("取消");
        builder.positiveText("结束");

        builder.callback(new MaterialDialog.ButtonCallback() {
            @Override
            public void onNegative(MaterialDialog materialDialog)
            {
                materialDialog.dismiss();
            }

            @Override
            public void onPositive(MaterialDialog materialDialog)
            {
                materialDialog.dismiss();

                StatTrackerHolder.getInstance().trackLessonDistribute("z2_challenge_abort_lesson_distribute", lessonId);

                // Aborts with no hearts left and aborts with hearts left are tracked under
                // separate event names, each with the current question type.
                if (heartCount == 0)
                {
                    StatTrackerHolder.getInstance().logAppEvent("z2_challenge_abort_no_heart");
                    StatTrackerHolder.getInstance().trackChallengeAbort("z2_challenge_abort_no_heart_qtype", reciteSession.CurrentQuestionType());
                }
                else
                {
                    StatTrackerHolder.getInstance().trackChallengeAbort("z2_challenge_abort_has_heart_qtype", reciteSession.CurrentQuestionType());
                }

                StatTrackerHolder.getInstance().logAppEvent("z1_challenge_abort");
                StatTrackerHolder.getInstance().markEndTime();
                StatTrackerHolder.getInstance().trackTimeCost("z1_challenge_abort_time_cost", StatTrackerHolder.getInstance().getElapsedSeconds());
                StatTrackerHolder.getInstance().trackHeartNumber("z1_challenge_abort_heart_number", heartCount);

                // Answered items divided by the starting total, as a percent. For example,
                // DataSize() 15 left of 20 gives 25.
                int passedPercentage = (int)((float)(totalDataSize - reciteSession.DataSize()) / (float)totalDataSize * 100f);
                StatTrackerHolder.getInstance().trackPassedPercentage("z1_challenge_abort_passed_percentage", passedPercentage);

                saveAndExit();
            }
        });

        builder.cancelable(true);
        builder.build().show();
    }

    /**
     * Called after a heart is granted to move the bean row to match the new heart count.
     */
    private void refreshHeartBeanPosition()
    {
            animateHeartBean();
    }

    /**
     * Maps a scene index and scene type to a difficulty from 0 to 3. For example, type 0 with
     * index 5 gives 2, and type 1 with index 8 gives 1. Type 2 gives only 1 or 2 unless the
     * preference override below applies.
     */
    private int computeDifficultyLevel(int lessonIdx, int sceneType)
    {
        int difficulty;
        if (sceneType == 2)
        {
            if (lessonIdx==0 || lessonIdx==1 || lessonIdx==2 || lessonIdx==3)
                difficulty = 1;
            else
                difficulty = 2;
        }
        else if (sceneType == 0)
        {
            if (lessonIdx==0)
                difficulty = 0; //easiest words
            else if (lessonIdx ==1 || lessonIdx==2 || lessonIdx==3)
                difficulty = 1; //easy words
            else
                difficulty = 2; //higher words
        }
        else
        {
            switch (lessonIdx)
            {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                    difficulty = 0; break;
                case 7:
                case 8:
                case 9: difficulty = 1; break;
                case 10: case 11: case 12: case 13: case 14: case 15:
                    difficulty = 2;
                    break;
                default: difficulty = 3; break;
            }
        }

        // This preference check overrides every case above and forces the hardest level.
        if (UserPrefs.isStubFlagOff())
            difficulty = 3;

        return difficulty;
    }

    /**
     * Full bar width is the screen width minus the default pacman gap and 90dp. For example, 1080
     * px, a 60 px gap and 90dp at density 3 (270 px) give 750.
     */
    private int getProgressFullWidth()
    {
        DisplayMetrics metrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return (int)(metrics.widthPixels - ((float)getPackmanSpaceDefault() + AppUtils.dpToPx(this, 90)));
    }

    /**
     * Plays a circular reveal centered on the action button. It grows from 28dp to the layout's
     * diagonal, so the whole layout is covered when it ends. The button's screen y is turned into
     * layout-relative y by subtracting the layout's top on screen.
     */
    private void revealBackgroundIn()
    {
        int topY[] = new int[2];
        mainLayout.getLocationOnScreen(topY);

        int animateTopY = topY[1];
        float finalRadius = AppUtils.dpToPx(this, 28);
        float startRadius = (float) Math.hypot(mainLayout.getWidth(), mainLayout.getHeight());

        int[] location = new int[2];
        challengeActionButton.getLocationOnScreen(location);
        int x = location[0] + challengeActionButton.getWidth() / 2;
        int y = location[1] + challengeActionButton.getHeight() / 2 - animateTopY;

        Animator anim = ViewAnimationUtils.createCircularReveal(mainLayout, x, y, finalRadius, startRadius);
        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Raised elevation is needed only while animating so the layout draws above the
                // button; it is dropped once the reveal ends.
                mainLayout.setElevation(0);
            }

            @Override
            public void onAnimationStart(Animator animation) {
                mainLayout.setVisibility(View.VISIBLE);
                mainLayout.setElevation(20);
                challengeActionButton.hide();
            }
        });
        anim.setInterpolator(new EaseQuadInOutInterpolator());
        anim.setDuration(750 / 2);
        anim.start();
    }

    private void resetChallengeState()
    {
        // Every round starts with 4 hearts and pendingNext true, so the first CanvasSettledEvent
        // is ignored until something clears pendingNext.
        heartCount = 4;
        pendingNext = true;
        extraHeartsUsed = 0;
        currentStep = 0;
        hintShown = false;
        hintCount = 0;
        answerPending = false;
        isJapaneseBook = false;
        // Clears the shared session record so that this round's progress starts from a clean
        // state.
        NoteBookManager.session.resetCache();  //本次探索记录重置
    }

    /**
     * Builds the exam pass after a training pass. It shuffles every notebook index and re-arranges
     * the session with the single method value 2 and no sentences. It returns false for an empty
     * notebook before touching the session, and also if arranging fails.
     */
    public boolean restartTrainingSession()
    {
        // Stops any speech from the first pass before the session is rebuilt.
        AppCacheManager.getInstance().stop();

        NoteBook book = NoteBookManager.getNoteBook();

        List<Integer> idxList = new ArrayList<>();
        for(int j=0;j<book.ShowSize();j++){
            idxList.add(j);
        }

        Collections.shuffle(idxList);

        int toReciteJavaArray[] = new int[idxList.size()];
        for (int tt=0;tt<idxList.size();tt++)
        {
            toReciteJavaArray[tt] = idxList.get(tt);
        }

        int toReciteWordsBooks[] = new int[0];

        int methodsJavaArray[] = new int[]{2};

        if (toReciteJavaArray.length==0){
            return false;
        }

        // Clears leftovers from the first pass so that only the freshly arranged items remain.
        reciteSession.Clear();
        if (!reciteSession.ArrangeDataWithMethodsV2(book.GetPnb(), toReciteJavaArray, toReciteWordsBooks, methodsJavaArray))
        {
            AppUtils.showLongToast("二次闯关准备失败");
            return false;
        }

        // The exam pass behaves as mode 0, so running out of hearts now ends the round immediately
        // in loadNextQuestion.
        wordsMode = 0;
        reviewMode = false;
        hideExplainCard();
        animateProgressLine();

        AppUtils.showLongToast("训练结束、考核开始");
        return true;
    }

    /**
     * Maps captured text to actions. While the card is showing, only w/s (replay speech), space,
     * ENTER and ESC act, and letters fall through unhandled. Once the card is hidden, letters and
     * digits 1 to 9 are typed and DEL finishes.
     */
    @Override
    public void onTextInput(String text)
    {
        if (TextUtils.isEmpty(text)) return;

        boolean isExplainCardShown = false;
        if (explainGroup != null)
            isExplainCardShown = (explainGroup.getVisibility() == View.VISIBLE);


        // The w and s checks come before the general letter rule, so these letters replay speech
        // while the card is up and are typed only when it is hidden.
        if (isExplainCardShown && ("w".equals(text) || "W".equals(text)))
        {
            wordGroup.callOnClick();
        }
        else if (isExplainCardShown && ("s".equals(text) || "S".equals(text)))
        {
            sentenceGroup.callOnClick();
        }
        else if (text.equals(" "))
        {
            keyboardController.onText(" ");
        }
        else if (!isExplainCardShown && (text.equals("－") || text.equals("——") || text.equals("-")))
        {
            keyboardController.onText("-");
        }
        else if (!isExplainCardShown && text.equals("DEL"))
        {
            keyboardController.onFinish();
        }
        else if (text.equals("ENTER"))
        {
            dismissShowcase();
            keyboardController.onReset();
        }
        else if (text.equals("ESC"))
        {
            confirmExitChallenge();
        }
        else if (!isExplainCardShown && text.matches("[a-zA-Z1-9]+"))
        {
            keyboardController.onText(text);
        }
    }

    /**
     * Offers a paid heart only when hearts are neither full (4) nor exhausted (0), the user is
     * logged in, the permission check passes, and fewer than 3 extras have been used this round.
     */
    public void showHeartPurchaseDialog()
    {
        if (heartCount == 4) return;
        if (heartCount == 0) return;

        if (SyncManagerHolder.getInstance().isPointZero()) {
            AppUtils.showLongToast("登录之后才能加血");
            return;
        }

        if (!FileHelper.checkPermission(CiDaoApplication.getAppContext()))
        {
            AppUtils.showLongToast("加血需要联网");
            return;
        }

        if (extraHeartsUsed >= 3)
        {
            AppUtils.showLongToast("您已经用完三次加血的机会");
            return;
        }

        StatTrackerHolder.getInstance().logAppEvent("z3_use_pop_heart_quest");

        MaterialDialog.Builder builder = new MaterialDialog.Builder(this);

        // The coin balance is read once, when the dialog is built, and the positive button
        // compares that snapshot with the cost of 10. For example, 7 coins shows the not-enough
        // message, and 0 coins leaves out the balance line.
        final int costRMB = 10;
        final int coins = SyncManagerHolder.getInstance().getCurrentPoint();

        if (coins > 0)
            builder.content(String.format("您拥有%d%s", coins, "金币"));

        String msg = String.format("增加一点血需要%d" + "金币", costRMB);

        builder.title(msg);
        builder.negativeText("取消");
        builder.positiveText("加血");

        builder.callback(new MaterialDialog.ButtonCallback() {
            @Override
            public void onNegative(MaterialDialog materialDialog)
            {
                materialDialog.dismiss();
            }

            @Override
            public void onPositive(MaterialDialog materialDialog)
            {
                materialDialog.dismiss();

                if (coins < costRMB)
                {
                    Resources res = getResources();
                    String errorMessage = res.getString(R.string.s_your_need_more_money);
                    FileHelper.showMessageDialog(errorMessage, "", false, ActivityComplexChallenge.this);
                    return;
                }
                else
                {
                    fetchHeartsFromServer();
                }
            }
        });

        builder.cancelable(true);

        MaterialDialog dialog = builder.build();
        dialog.show();
    }

    /**
     * overridePendingTransition is called right after finish so the exit animation applies to this
     * activity closing.
     */
    public void exitChallenge()
    {
        if (isLegacyMode())
        {
            exitWithCircularReveal();
        }
        else
        {
            this.finish();

            if (transitionType == 2)
            {
                overridePendingTransition(R.anim.activity_none, R.anim.activity_scale_alpha_out);
            }
        }
    }

    public boolean isTrainingFirst()
    {
        return trainingFirst;
    }

    public boolean isReviewMode()
    {
        return reviewMode;
    }

    public void setPerfectRunFlag(boolean flag)
    {
        perfectRunFlag = flag;
    }

    public void markLessonCompleted()
    {
        lessonCompleted = true;
    }

    public void setRestartPending(boolean flag)
    {
        restartPending = flag;
    }

    /**
     * Records results and failure statistics, then starts the failure screen. It does not finish
     * this activity itself; the callers in loadNextQuestion call finishActivity right after it.
     */
    public void finishWithFail()
    {
        recordRightWrongRecords();

        StatTrackerHolder.getInstance().trackLessonDistribute("z2_challenge_fail_lesson_distribute", lessonId);

        StatTrackerHolder.getInstance().logAppEvent("z1_challenge_fail");
        StatTrackerHolder.getInstance().markEndTime();
        StatTrackerHolder.getInstance().trackTimeCost("z1_challenge_fail_time_cost", StatTrackerHolder.getInstance().getElapsedSeconds());
        StatTrackerHolder.getInstance().trackHeartNumber("z1_challenge_fail_heart_number", heartCount);

        StatTrackerHolder.getInstance().trackUserGroup("ztk_challenge_finish");

        StatTrackerHolder.getInstance().clearChallengeCounter(lessonId);
        String bookName = FileHelper.getBaseName(NoteBookManager.getNoteBook().GetBookName());
        StatTrackerHolder.getInstance().saveLessonStats(bookName, sceneIdx, lessonId);

        // Answered items as a percent of the starting total. For example, DataSize 6 left of 20
        // gives 70.
        int passedPercentage = (int)((float)(totalDataSize - reciteSession.DataSize()) / (float)totalDataSize * 100f);
        StatTrackerHolder.getInstance().trackPassedPercentage("z1_challenge_fail_passed_percentage", passedPercentage);

        // A quest step counts on failure only when the launching quest did not require a
        // successful challenge.
        if (questIndex != -1 && questStepIndex != -1)
        {
            if (!challengeSuccRequired)
                EventBus.getDefault().post(new UiStateHolders.QuestStepDoneEvent(questIndex, questStepIndex));
        }

        Intent intent;
        if (isLegacyMode())
        {
            intent = new Intent(this, ActivityStageFinishFailT2.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("com.bradedex.xz_cidao.VAL_ACTIVITY_TRANSITION_TYPE", 1);
        }
        else
        {
            intent = new Intent(this, ActivityStageFinishFail.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("com.bradedex.xz_cidao.VAL_ACTIVITY_TRANSITION_TYPE", 2);
        }
        intent.putExtra("com.bradedex.xz_cidao.VAL_LESSON", lessonId);
        intent.putExtra("com.bradedex.xz_cidao.VAL_SCENE_IDX", sceneIdx);
        intent.putExtra("com.bradedex.xz_cidao.VAL_WORDS_MODE", wordsMode);
        startActivity(intent);

        overridePendingTransition(R.anim.activity_scale_alpha_in, R.anim.activity_none);
    }

    /**
     * Like finishWithFail, but it also passes the heart count to the finish screen. By the time it
     * runs, the end-of-round runnable may already have replaced heartCount with the lock level.
     */
    public void finishWithSuccess()
    {
        recordRightWrongRecords();

        StatTrackerHolder.getInstance().trackLessonDistribute("z2_challenge_finish_lesson_distribute", lessonId);

        StatTrackerHolder.getInstance().logAppEvent("z1_challenge_finish");
        StatTrackerHolder.getInstance().markEndTime();
        StatTrackerHolder.getInstance().trackTimeCost("z1_challenge_finish_time_cost", StatTrackerHolder.getInstance().getElapsedSeconds());
        StatTrackerHolder.getInstance().trackHeartNumber("z1_challenge_finish_heart_number", heartCount);

        StatTrackerHolder.getInstance().trackUserGroup("ztk_challenge_finish");

        StatTrackerHolder.getInstance().clearChallengeCounter(lessonId);
        String bookName = FileHelper.getBaseName(NoteBookManager.getNoteBook().GetBookName());
        StatTrackerHolder.getInstance().saveLessonStats(bookName, sceneIdx, lessonId);

        if (questIndex != -1 && questStepIndex != -1)
        {
            // With fullStarRequired, a success with only 1 or 2 hearts shows the finish screen but
            // does not complete the quest step.
            if (fullStarRequired)
            {
                if (heartCount >= 3)
                    EventBus.getDefault().post(new UiStateHolders.QuestStepDoneEvent(questIndex, questStepIndex));
            }
            else
                EventBus.getDefault().post(new UiStateHolders.QuestStepDoneEvent(questIndex, questStepIndex));
        }

        Intent intent;
        if (isLegacyMode())
        {
            intent = new Intent(this, ActivityStageFinishT2.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("com.bradedex.xz_cidao.VAL_ACTIVITY_TRANSITION_TYPE", 1);
        }
        else
        {
            intent = new Intent(this, ActivityStageFinish.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("com.bradedex.xz_cidao.VAL_ACTIVITY_TRANSITION_TYPE", 2);
        }

        intent.putExtra("com.bradedex.xz_cidao.VAL_LESSON", lessonId);
        intent.putExtra("com.bradedex.xz_cidao.VAL_HEART_NUM", heartCount);
        intent.putExtra("com.bradedex.xz_cidao.VAL_SCENE_IDX", sceneIdx);
        intent.putExtra("com.bradedex.xz_cidao.VAL_WORDS_MODE", wordsMode);
        startActivity(intent);

        overridePendingTransition(R.anim.activity_scale_alpha_in, R.anim.activity_none);
    }

    /**
     * Step 0 shows the help icon, 1 done, 2 forward and 3 change; any other value leaves the icon
     * unchanged.
     */
    public void updateActionIconByStep(int step)
    {
        switch (step)
        {
            case 0:
                actionButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_handwriting_help));
                break;
            case 1:
                actionButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_done_red_48dp_pure_v5));
                break;
            case 2:
                actionButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_arrow_forward_red_48dp_v2));
                break;
            case 3:
                actionButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_arrow_change_red_48dp_v2));
                break;
            default:
                break;
        }
    }

    /**
     * A false argument always shows the forward arrow. A true argument shows done, except that
     * types 0, 3 and 4 show the help icon when keyboard input or answer-hint mode applies.
     */
    public void updateActionButtonState(boolean conforms)
    {
        if (conforms)
        {
            switch (reciteSession.CurrentQuestionType())
            {
                case 0:
                case 3:
                case 4:
                {
                    if (usesKeyboardInput() || isAnswerHintMode())
                        actionButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_handwriting_help));
                    else
                        actionButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_done_red_48dp_pure_v5));
                    break;
                }
                default:
                    actionButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_done_red_48dp_pure_v5));
                    break;
            }
        }
        else
        {
            actionButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_arrow_forward_red_48dp_v2));
        }
    }

    public void loadNextQuestion()
    {
        // When the session runs out and a training restart is pending, the restart happens once
        // and the session is asked again, so the exam pass starts without leaving the screen.
        boolean hasNext = reciteSession.GenerageQuestionType();
        if (restartPending && !hasNext)
        {
            restartPending = false;
            if (restartTrainingSession())
                hasNext = reciteSession.GenerageQuestionType();
        }

        if (!hasNext)
        {
            if (finishScheduled) {
                return;
            }

            finishScheduled = true;

            // The Handler is bound to the calling thread's looper, so this must run on the UI
            // thread. The 300 ms delay lets the last answer's feedback finish before the finish
            // screen opens.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run()
                {
                    if (alwaysChallengeSucc)
                        heartCount = 3;

                    if (heartCount > 0)
                    {
                        // The lock level replaces the real heart count before saving. For example,
                        // 4 hearts with lockStarLevel 2 saves turn 2 and reports 2 hearts.
                        if (lockStarLevel > 0)
                        {
                            heartCount = lockStarLevel;
                        }

                        saveLessonProgress();
                        finishWithSuccess();
                        finishActivity();
                    }
                    else
                    {
                        finishWithFail();
                        finishActivity();
                    }
                }
            }, postDelayMs);
        }
        else
        {
            // Only mode 0 ends the round as soon as hearts run out; other modes keep going until
            // the session is empty.
            if (wordsMode==0)
            {
                if (heartCount <= 0)
                {
                    finishWithFail();
                    finishActivity();
                    return;
                }
            }

            awaitingNextQuestion = false;

            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            // Question type values outside 0 to 8 add nothing to the transaction, so the previous
            // fragment stays on screen.
            switch (reciteSession.CurrentQuestionType())
            {
                case 0:
                {
                    recallFragment = SpellChallengeFragment.newInstance();
                    ft.replace(R.id.challengeArea, recallFragment);
                    break;
                }
                case 1:
                {
                    choiceFragment = SentenceChallengeFragment.newInstance();
                    ft.replace(R.id.challengeArea, choiceFragment);
                    break;
                }
                case 2:
                {
                    matchFragment = CombineSentenceChallengeFragment.newInstance();
                    ft.replace(R.id.challengeArea, matchFragment);
                    break;
                }
                case 3:
                {
                    reorderFragment = MeaningSpellFragment.newInstance();
                    ft.replace(R.id.challengeArea, reorderFragment);
                    break;
                }
                case 4:
                {
                    sentenceFragment = RomajiSpellChallengeFragment.newInstance();
                    ft.replace(R.id.challengeArea, sentenceFragment);
                    break;
                }
                case 5:
                {
                    listenFragment = MeaningCombineFragment.newInstance();
                    ft.replace(R.id.challengeArea, listenFragment);
                    break;
                }
                case 6:
                {
                    dictationFragment = QuestionChoiceFragment.newInstance();
                    ft.replace(R.id.challengeArea, dictationFragment);
                    break;
                }
                case 7:
                {
                    pairFragment = KanjiChoiceFragment.newInstance();
                    ft.replace(R.id.challengeArea, pairFragment);
                    break;
                }
                case 8:
                {
                    sortFragment = KanjiSpellFragment.newInstance();
                    ft.replace(R.id.challengeArea, sortFragment);
                    break;
                }
            }
            ft.commit();
        }
    }

    public void releaseCurrentFragment()
    {
        currentFragment = null;
    }

    /**
     * Drops what is left of the training pass, so the next loadNextQuestion starts the exam pass.
     */
    public void skipCurrentWord()
    {
        reciteSession.Clear();
    }

    public void clearAnswerPending()
    {
        this.answerPending = false;
    }

    /**
     * Prepares the action button for a new question. Choice-style types (1, 2, 5, 6, 7) always get
     * the done icon, types 3, 4 and 8 get it only without keyboard input, and type 0 keeps its
     * current icon.
     */
    public void resetAnswerState()
    {
        hintShown = false;
        hintCount = 0;
        clearHints();

        if (actionButton.getVisibility() != View.VISIBLE)
            actionButton.show();

        switch (reciteSession.CurrentQuestionType())
        {
            case 1:
            case 2:
            case 5:
            case 6:
            case 7:
            {
                updateActionIconByStep(1);
                break;
            }
            case 3:
            case 4:
            case 8:
            {
                if (!usesKeyboardInput())
                    updateActionIconByStep(1);
                break;
            }
            default:
                break;
        }
    }

    public void hideExplainCard()
    {
        if (explainGroup != null)
            explainGroup.setVisibility(View.GONE);
    }

    /**
     * True only for the Japanese book on question type 0, and only while no answer is pending.
     */
    public boolean isAnswerHintMode()
    {
        if (answerPending)
            return false;

        boolean result = false;
        if (isJapaneseBook)
        {
            switch (reciteSession.CurrentQuestionType())
            {
                case 0:
                {
                    result = true;
                    break;
                }
            }
        }

        return result;
    }

    @Override
    public void onBackPressed()
    {
        // Back never closes the activity directly; it always goes through the confirmation dialog.
        confirmExitChallenge();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        // In capture mode the edit text receives keys through normal dispatch, so none of the
        // shortcuts below apply.
        if (captureKeyboardActive)
        {
            return super.dispatchKeyEvent(event);
        }

        // Shortcuts fire on key release only, and the keys they handle return true so views do not
        // receive them as well. Delete and minus are ignored while the explanation card is
        // showing.
        if (event.getAction() == KeyEvent.ACTION_UP)
        {
            boolean isExplainCardShown = false;
            if (explainGroup != null)
                isExplainCardShown = (explainGroup.getVisibility() == View.VISIBLE);

            if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
            {
                dismissShowcase();
                keyboardController.onReset();
                return true;
            }
            else if (!isExplainCardShown && event.getKeyCode() == KeyEvent.KEYCODE_DEL)
            {
                keyboardController.onFinish();
                return true;
            }
            else if (event.getKeyCode() == KeyEvent.KEYCODE_SPACE)
            {
                keyboardController.onText(" ");
                return true;
            }
            else if (!isExplainCardShown && event.getKeyCode() == KeyEvent.KEYCODE_MINUS)
            {
                keyboardController.onText("-");
                return true;
            }
            else if (event.getKeyCode() == KeyEvent.KEYCODE_BACK || event.getKeyCode() == KeyEvent.KEYCODE_ESCAPE)
            {
                confirmExitChallenge();
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    public boolean hasFullHearts()
    {
        return heartCount == 4;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev)
    {
        // In capture mode, lifting a finger anywhere re-shows the capture input, so focus returns
        // to it after taps on other views. The event is still passed on.
        if (ev.getAction() == MotionEvent.ACTION_UP)
        {
            if (captureKeyboardActive && captureInput != null)
            {
                captureInput.showInput();
            }
        }

        return super.dispatchTouchEvent(ev);
    }

    /**
     * Saves results by mode. Mode 0 may raise the lesson's schedule turn and the scene level, mode
     * 1 advances the review turn, mode 2 may start refresh task 9, and other modes save nothing.
     */
    public void saveLessonProgress()
    {
        boolean listViewRefreshRequired = false;
        boolean sceneListRefreshRequired = false;

        switch (wordsMode)
        {
            case 0:  //推进刷词时
            {
                // The capped heart count only ever raises the stored turn. For example, a stored 1
                // and 4 hearts give capped 3, which is stored and triggers a list refresh; a
                // stored 3 and 2 hearts change nothing.
                int heartNum = getHeartsCapped();
                int lessonIdx = NoteBookManager.getNoteBook().LessonToIndex(lessonId);
                int oldScheduleTurn = NoteBookManager.getNoteBook().ScheduleTurn(lessonIdx);

                if (heartNum > oldScheduleTurn)
                {
                    NoteBookManager.getNoteBook().ScheduleSetTurn(lessonIdx, heartNum);
                    listViewRefreshRequired = true;
                }

                int oldMaxProgress = NoteBookManager.session.getLevel(sceneIdx);
                NoteBookManager.session.updateLevel(sceneIdx);
                int newMaxProgress = NoteBookManager.session.getLevel(sceneIdx);

                if (newMaxProgress > oldMaxProgress)
                    sceneListRefreshRequired = true;

                EventBus.getDefault().post(new UiStateHolders.LessonFinishedEvent(lessonId));

                if (NoteBookManager.getNoteBook().IfChanged())
                    NoteBookManager.getNoteBook().jBookSave();

                // A single DataLoadTask is started with kind 4 when both the list and the scene
                // changed, 1 when only the list changed, and 2 when only the scene changed,
                // carrying the old and new values it needs.
                if (listViewRefreshRequired && sceneListRefreshRequired)
                {
                    DataLoadTask clTask = new DataLoadTask();
                    clTask.groupId = oldScheduleTurn;
                    clTask.groupIndex = heartNum;
                    clTask.rangeStart = oldMaxProgress;
                    clTask.rangeEnd = newMaxProgress;
                    clTask.execute(new Integer[]{4});
                }
                else if (listViewRefreshRequired)
                {
                    DataLoadTask clTask = new DataLoadTask();
                    clTask.groupId = oldScheduleTurn;
                    clTask.groupIndex = heartNum;
                    clTask.execute(new Integer[]{1});
                }
                else if (sceneListRefreshRequired)
                {
                    DataLoadTask clTask = new DataLoadTask();
                    clTask.rangeStart = oldMaxProgress;
                    clTask.rangeEnd = newMaxProgress;
                    clTask.execute(new Integer[]{2});
                }

                // Local quest 2003 is reported only when the run earned at least 3 hearts and
                // raised the stored turn.
                if (heartNum >= 3 && listViewRefreshRequired)
                    QuestSyncClient.giveUpLocalQuest(2003);

                break;
            }
            case 1:  //重复刷词时
            {
                reciteSession.IncreaseReviewTurn();
                
                if (NoteBookManager.getNoteBook().IfChanged())
                    NoteBookManager.getNoteBook().jBookSave();

                EventBus.getDefault().post(new UiStateHolders.ReviewTurnEvent());

                break;
            }
            case 2:
            {
                // The mode-2 refresh runs only in review mode and only for rounds that started
                // with at least 10 items.
                if (isReviewMode() && totalDataSize >= 10)
                {
                    DataLoadTask recTask = new DataLoadTask();
                    recTask.execute(new Integer[]{9});
                }

                if (NoteBookManager.getNoteBook().IfChanged())
                    NoteBookManager.getNoteBook().jBookSave();

                break;
            }
        }
    }

    /**
     * Moves the bean relative to pacman to show hearts. When awaitingNextQuestion is set, 0 or 1
     * hearts close the gap, 2 give one third of its current width and 3 give two thirds, while 4
     * keeps progressWidth. For example, a 90 px gap with 2 hearts animates to 30.
     */
    public void animateHeartBean()
    {
        int hearts = heartCount;
        int packmanSpaceDefaultWidth = packmanSpace.getWidth() / 3;

        if (awaitingNextQuestion)
        {
            switch (hearts)
            {
                case 0: case 1:
                    progressWidth = 0;
                    break;
                case 2:
                    progressWidth = packmanSpaceDefaultWidth;
                    break;

                case 3:
                    progressWidth = packmanSpaceDefaultWidth * 2;
                    break;
            }
        }

        spaceWidthTarget = new LayoutWidthHelper(packmanSpace);
        animateWidth(spaceWidthTarget, progressWidth, 200, 25, new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // The bean is hidden only after the animation ends, so it disappears once the gap
                // has closed. hearts is copied before the animation so a later change to
                // heartCount does not affect it.
                packmanBean.setVisibility(hearts != 0 ? View.VISIBLE : View.GONE);
            }
        });
    }

    /**
     * Shrinks the progress line to the fraction still remaining and widens the pacman gap by one
     * item's share. With 20 items, 15 left and a full width of 750, the line goes to 562 and the
     * gap grows by 600 - 562 = 38.
     */
    public void animateProgressLine()
    {
        if (heartCount == 0) return;

        if (progressFullWidth == 0)
            progressFullWidth = getProgressFullWidth();

        float percentage = 1.0f - (float)(1.0 * (totalDataSize - getReciteSession().DataSize()) / totalDataSize);
        int finalWidth = (int)((progressFullWidth) * percentage);

        // Nothing moves until at least one item has been answered.
        if (getReciteSession().DataSize() < totalDataSize)
        {
            int step = (int)((progressFullWidth) * (1.0f - (float)(1.0 * (totalDataSize - (getReciteSession().DataSize() + 1)) / totalDataSize))) - finalWidth;

            // While the line is still full and the gap is at its default, the gap target restarts
            // from the default so the steps add onto a known base.
            if (progressline.getWidth() == progressFullWidth && packmanSpace.getWidth() == getPackmanSpaceDefault())
                progressWidth = getPackmanSpaceDefault();

            // The final step, when nothing remains, has no delay; otherwise a short delay lets the
            // answer feedback show first.
            long delayTime = percentage != 0 ? (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? 250L : 350L) : 0L;

            progressWidth += step;
            spaceWidthHolder = new LayoutWidthHelper(packmanSpace);

            progressWidthTargetHolder = new LayoutWidthHelper(progressline);
            animateWidth(spaceWidthHolder, progressWidth, 300, delayTime, null);
            animateWidth(progressWidthTargetHolder, finalWidth, 300, delayTime, null);
        }
    }

    /**
     * Fills and shows the explanation card. It stores the word, explanation and sentence for the
     * speech buttons and the collect button, sets the collect label, shows zero, one or two tone
     * images, and renders the example sentence with furigana when ruby markup is available.
     */
    public void showExplainCard(boolean isWordTuple, View tone, String kanji, String explain, String sentence, String translation)
    {
        hideExplainCard();

        currentWord = kanji;
        currentExplanation = explain;
        currentSentence = sentence;

        if (NoteBookHolder.getInstance().WordExist(kanji))
        {
            collectTextView.setText("已添加");
        }
        else
        {
            collectTextView.setText("添加生词");
        }

        // AppUtils splits the kanji argument into a reading part and a kanji part; when the kanji
        // part equals the whole string, it is treated as absent and shown empty.
        String reading = AppUtils.splitBeforePipe(kanji);
        String kanjiPart = AppUtils.splitAfterPipe(kanji);

        if (kanjiPart.equals(kanji)) kanjiPart = "";

        // Read tone data
        String strTone = NoteBookManager.getToneLib().ReadTone(kanji);
        if (TextUtils.isEmpty(strTone))
        {
            toneOneImage.setVisibility(View.GONE);
            toneTwoImage.setVisibility(View.GONE);
        }
        else
        {
            int toneDrawableIds[] = AppUtils.getToneDrawableIds(strTone, 1);
            if (toneDrawableIds.length == 0)
            {
                toneOneImage.setVisibility(View.GONE);
                toneTwoImage.setVisibility(View.GONE);
            }
            else if (toneDrawableIds.length == 1)
            {
                toneOneImage.setVisibility(View.VISIBLE);
                toneTwoImage.setVisibility(View.GONE);
                toneOneImage.setImageResource(toneDrawableIds[0]);
            }
            else
            {
                toneOneImage.setVisibility(View.VISIBLE);
                toneTwoImage.setVisibility(View.VISIBLE);
                toneOneImage.setImageResource(toneDrawableIds[0]);
                toneTwoImage.setImageResource(toneDrawableIds[1]);
            }
        }

        wordTextView.setText(reading);
        kanjiTextView.setText(kanjiPart);
        explanationTextView.setText(explain);

        // An empty sentence or "=" hides the sentence block but keeps its space (INVISIBLE), and
        // the explanation label keeps only a descent-sized top margin.
        if (sentence.length() == 0 || sentence.equals("="))
        {
            sentenceGroup.setVisibility(View.INVISIBLE);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) expLabelTextView.getLayoutParams();
            params.topMargin = (int)expLabelTextView.getPaint().descent();
            expLabelTextView.setLayoutParams(params);
        }
        else
        {
            sentenceGroup.setVisibility(View.VISIBLE);
            String furiganaStr = ExpEncodeHolder.lookupExplain(sentence);
            // The furigana view is used only when the lookup gives valid ruby markup. The
            // simplified form is preferred when it is also valid, and the range marks the word
            // within the sentence.
            if (FuriganaUtils.isValidRubyMarkup(furiganaStr))
            {
                sentenceTextView.setVisibility(View.GONE);
                sentenceFurigana.setVisibility(View.VISIBLE);
                String briefRubyStr = FuriganaUtils.simplifyRubyMarkup(furiganaStr);

                TextPaint textPaint = sentenceTextView.getPaint();

                int range[] = FuriganaUtils.findAnnotationRange(reading, kanjiPart, sentence, furiganaStr);
                if (FuriganaUtils.isValidRubyMarkup(briefRubyStr))
                    sentenceFurigana.setRubyText(textPaint, briefRubyStr, range[0], range[1]);
                else
                    sentenceFurigana.setRubyText(textPaint, furiganaStr, range[0], range[1]);

                // The sentence label is pushed down by the furigana height plus the text descent
                // so the ruby line above the sentence does not overlap it.
                int sencentLabelTopMargin = (int)(sentenceFurigana.getFuriganaHeight() + sentenceLabelTextView.getPaint().descent());
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) sentenceLabelTextView.getLayoutParams();
                params.topMargin = sencentLabelTopMargin;
                sentenceLabelTextView.setLayoutParams(params);

                RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) expLabelTextView.getLayoutParams();
                params2.topMargin = (int)expLabelTextView.getPaint().descent();
                expLabelTextView.setLayoutParams(params2);
            }
            else
            {
                sentenceTextView.setVisibility(View.VISIBLE);
                sentenceFurigana.setVisibility(View.GONE);

                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) sentenceLabelTextView.getLayoutParams();
                params.topMargin = (int)sentenceLabelTextView.getPaint().descent();
                sentenceLabelTextView.setLayoutParams(params);

                RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) expLabelTextView.getLayoutParams();
                params2.topMargin = (int)expLabelTextView.getPaint().descent();
                expLabelTextView.setLayoutParams(params2);

                // Without ruby markup, the sentence is shown as HTML with the word highlighted by
                // AppUtils.
                sentenceTextView.setText(Html.fromHtml(AppUtils.highlightMatch(reading, kanjiPart, sentence)));
            }

            sentenceTranslationTextView.setText(translation);
        }

        explainGroup.setVisibility(View.VISIBLE);
    }

    /**
     * Reverse of revealBackgroundIn: the circle shrinks from the layout's diagonal to 28dp around
     * the action button, then the layout is hidden and the activity finishes with no extra
     * transition.
     */
    private void exitWithCircularReveal()
    {
        int topY[] = new int[2];
        mainLayout.getLocationOnScreen(topY);

        // closing animation
        int animateTopY = topY[1];

        float startRadius = (float) Math.hypot(mainLayout.getWidth(), mainLayout.getHeight());
        float finalRadius = AppUtils.dpToPx(this, 28);

        int[] location = new int[2];
        challengeActionButton.getLocationOnScreen(location);
        int x = location[0] + challengeActionButton.getWidth() / 2;
        int y = location[1] + challengeActionButton.getHeight() / 2 - animateTopY;

        Animator anim = ViewAnimationUtils.createCircularReveal(mainLayout, x, y, startRadius, finalRadius);
        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mainLayout.setElevation(0);
                mainLayout.setBackgroundColor(getResources().getColor(android.R.color.transparent));
                mainLayout.setVisibility(View.GONE);
                finish();
                overridePendingTransition(0, 0);
            }

            @Override
            public void onAnimationStart(Animator animation) {
                getWindow().setStatusBarColor(Color.TRANSPARENT);
                mainLayout.setElevation(20);
                challengeActionButton.show();
            }
        });
        anim.setInterpolator(new androidx.interpolator.view.animation.LinearOutSlowInInterpolator());
        anim.setDuration(700 / 2);
        anim.start();
    }

    /**
     * Plays the first text of the correct word's explanation pair once per question. Types 0, 6, 7
     * and 8 are skipped, and so are empty or "=" targets.
     */
    public void onEvent(UiStateHolders.CanvasSettledEvent e)
    {
        if (pendingNext) return;
        pendingNext = true;

        switch (reciteSession.CurrentQuestionType())
        {
            case 0:
            case 6:
            case 7:
            case 8:
                break;
            default:
            {
                String resultPair[] = LibaryHolder.lookupExplainPair(NoteBookManager.getNoteBook().ReadWord(reciteSession.GetRightNoteBookIdx()));
                if (resultPair != null)
                {
                    String target = resultPair[0];
                    if (target.length() > 0 && !target.equals("=") )
                        AppCacheManager.getInstance().play(target);
                }

                break;
            }
        }
    }

    /**
     * The showcase needs API 11 or higher; older devices get the same tip as a toast.
     */
    public void showShowcaseTutorial()
    {
        if (Build.VERSION.SDK_INT >= 11)
        {
            showcaseView = new ShowcaseView.Builder(this)
                    .withMaterialShowcase()
                    .setTarget(new ViewTarget(hintNextTextView))
                    .setStyle(R.style.CustomShowcaseTheme2)
                    .replaceEndButton(R.layout.showcase_button)
                    .build();
            showcaseView.setButtonText("了解");
            showcaseView.show();
        }
        else
        {
            AppUtils.showLongToast("小技巧：点击卡片上部直接跳下一个。");
        }
    }

    /**
     * Sends the action that matches the current question type as an EventBus event for that type's
     * fragment to handle. Types outside 0 to 8 post nothing, and any showcase is closed either
     * way.
     */
    private void submitCurrentAnswer()
    {
        switch (reciteSession.CurrentQuestionType())
        {
            case 0:
            {
                EventBus.getDefault().post(new UiStateHolders.ContinueEvent());
                break;
            }

            case 1:
            {
                EventBus.getDefault().post(new UiStateHolders.ConfirmStepEvent());
                break;
            }
            case 2:
            {

                EventBus.getDefault().post(new UiStateHolders.AdvanceEvent());
                break;
            }
            case 3:
            {
                EventBus.getDefault().post(new UiStateHolders.NextPressedEvent());
                break;
            }
            case 4:
            {
                EventBus.getDefault().post(new UiStateHolders.HintRequestEvent());
                break;
            }
            case 5:
            {
                EventBus.getDefault().post(new UiStateHolders.SubmitAnswerEvent());
                break;
            }
            case 6:
            {
                EventBus.getDefault().post(new UiStateHolders.MatchEvent());
                break;
            }
            case 8:
            {
                EventBus.getDefault().post(new UiStateHolders.SubmitEvent());
                break;
            }
            case 7:
            {
                EventBus.getDefault().post(new UiStateHolders.SubmitOrNextEvent());
                break;
            }
        }

        dismissShowcase();
    }

    public boolean usesKeyboardInput()
    {
        // Keyboard input applies when the challenge config asked for it or when the preference
        // flag is off.
        return keyboardConfig || UserPrefs.isFlagOff();
    }

    public void dismissShowcase()
    {
        if (Build.VERSION.SDK_INT >= 11)
        {
            if (showcaseView != null)
                showcaseView.hide();
        }
    }

    public MixRecite getReciteSession()
    {
        return reciteSession;
    }

    public boolean isHintShown()
    {
        return hintShown;
    }

    /**
     * Types 0 and 4 always need the keyboard; other types follow the challenge config.
     */
    public boolean isKeyboardRequiredForType()
    {
        boolean result = keyboardConfig;
        switch (reciteSession.CurrentQuestionType())
        {
            case 0:
            case 4:
                result = true;
                break;
            default:
                break;
        }
        return result;
    }

    public void refreshHintFlag()
    {
        // The hint state comes from a stored preference rather than from the current question.
        hintShown = UserPrefs.isStubFlagOn();

        if (hintShown && actionButton != null)
        {
            actionButton.getVisibility();
        }
    }

    private void finishActivity()
    {
        finish();
    }

    /**
     * Saves the notebook only when it reports changes, then leaves through exitChallenge.
     */
    public void saveAndExit() {
        if (NoteBookManager.getNoteBook().IfChanged())
            NoteBookManager.getNoteBook().jBookSave();

        exitChallenge();
    }

    /**
     * Counts a hint only while hints are showing for this question.
     */
    public void incrementHintCount()
    {
        if (!hintShown) return;
        hintCount++;
        clearHints();
    }

    public boolean isPerfectRunFlag()
    {
        return perfectRunFlag;
    }

    public boolean canAcceptInput()
    {
        return true;
    }

    public void onPresentationDone()
    {

    }

    /**
     * Once an answer is pending, the action button shows the help icon and isAnswerHintMode turns
     * false.
     */
    public void onEvent(UiStateHolders.AnswerPendingEvent e)
    {
        answerPending = true;
        updateActionIconByStep(0);
        hintShown = true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Outside capture mode, key presses are reported as unhandled without the default
        // handling; characters are typed on key up instead.
        if (captureKeyboardActive) return super.onKeyDown(keyCode, event);
        return false;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        if (captureKeyboardActive) return super.onKeyUp(keyCode, event);

        boolean isExplainCardShown = false;
        if (explainGroup != null)
            isExplainCardShown = (explainGroup.getVisibility() == View.VISIBLE);

        //If the card is shown, don't respond to any keyboard input
        if (isExplainCardShown) return false;

        // Android key codes for A to Z run from 29 to 54, so adding 68 gives lower-case ASCII. For
        // example, 29 gives 'a' and 54 gives 'z'.
        if (29 <= keyCode && keyCode <= 54) //a-z
        {
            keyboardController.onText(String.valueOf((char)(keyCode + 68)));
        }
        else if (8 <= keyCode && keyCode <= 16)  //1-9
        {
            // Codes 8 to 16 are the top-row digits 1 to 9, so 8 + 41 gives '1'. The 0 key is not
            // mapped.
            keyboardController.onText(String.valueOf((char)(keyCode + 41)));
        }
        else if (145 <= keyCode && keyCode <= 153)  //numpad 1-9
        {
            // Numpad digits 1 to 9 are codes 145 to 153, so 145 - 96 gives '1'.
            keyboardController.onText(String.valueOf((char)(keyCode - 96)));
        }

        return false;
    }


    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        // Regaining focus, for example after a dialog closes, re-shows the capture input so typing
        // keeps working.
        if (hasFocus)
        {
            if (captureKeyboardActive && captureInput != null)
            {
                captureInput.showInput();
            }
        }
    }

    public void onEvent(UiStateHolders.AnswerCheckedEvent e)
    {
    }

    public void onEvent(UiStateHolders.ChoiceRefreshEvent e)
    {
        // pendingNext is set before loading so the next question's CanvasSettledEvent is ignored
        // until something clears the flag.
        pendingNext = true;
        loadNextQuestion();
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            // The action button, the card's content area and the hint label all submit the current
            // answer.
            case R.id.challengeActionButton:
            case R.id.explainContentArea:
            case R.id.hintNextTextView:
            {
                submitCurrentAnswer();
                break;
            }
            case R.id.kanjiTextView:
            case R.id.wordGroup:
            case R.id.wordTextView:
            {
                playWordSpeech();
                break;
            }
            case R.id.exit_button:
            {
                confirmExitChallenge();
                break;
            }
            case R.id.collectTextView:
            {
                toggleWordCollected(currentWord, currentExplanation);
                break;
            }
            case R.id.sentenceGroup:
            {
                playSentenceSpeech();
                break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Media volume is linked to the volume keys because the round plays speech.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_complex_challenge);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        if (NoteBookManager.isNothingToLearn()) {
            finish();
            return;
        }

        lessonId = getIntent().getIntExtra("com.bradedex.xz_cidao.VAL_LESSON", 0);
        sceneIdx = getIntent().getIntExtra("com.bradedex.xz_cidao.VAL_SCENE_IDX", 0);

        wordsMode = getIntent().getIntExtra("com.bradedex.xz_cidao.VAL_WORDS_MODE", 0);


        ArrayList<Integer> methodsList = getIntent().getIntegerArrayListExtra("com.bradedex.xz_cidao.VAL_METHOD_LIST");

        // Quest indices default to -1, which the finish methods treat as not launched from a
        // quest.
        questIndex = getIntent().getIntExtra("com.bradedex.xz_cidao.VAL_QUEST_IDX", -1);
        questStepIndex = getIntent().getIntExtra("com.bradedex.xz_cidao.VAL_QUEST_STEP_ITEM_IDX", -1);

        transitionType = getIntent().getIntExtra("com.bradedex.xz_cidao.VAL_ACTIVITY_TRANSITION_TYPE", 0);

        double sentenceRatio = getIntent().getDoubleExtra("com.bradedex.xz_cidao.VAL_SETENCE_RATIO", 1.0);

        String challengeConfig = getIntent().getStringExtra("com.bradedex.xz_cidao.VAL_REQUIRE_CHALLENGE_CONFIG");

        lockStarLevel = 0;
        methodSpecified = false;
        trainingFirst = false;

        // Each flag is found by substring search in one config string, and the highest star lock
        // listed wins.
        if (!TextUtils.isEmpty(challengeConfig))
        {
            keyboardConfig = challengeConfig.contains("keyboard");
            fullStarRequired = challengeConfig.contains("full_star");
            challengeSuccRequired = challengeConfig.contains("challenge_succ");

            if (challengeConfig.contains("lock_succ_star3"))
            {
                lockStarLevel = 3;
            }
            else if (challengeConfig.contains("lock_succ_star2"))
            {
                lockStarLevel = 2;
            }
            else if (challengeConfig.contains("lock_succ_star1"))
            {
                lockStarLevel = 1;
            }

            methodSpecified = challengeConfig.contains("method_specify");
            trainingFirst = challengeConfig.contains("training_first");
            alwaysChallengeSucc = challengeConfig.contains("always_challenge_succ");
        }

        // Ends at once when the shared session has not been marked dirty, logging the mismatch.
        if (!NoteBookManager.session.dirty)
        {
            AppUtils.logError("incorrect stat finish");
            finish();
            return;
        }

        int colorRes = getIntent().getIntExtra("com.bradedex.xz_cidao.VAL_COLOR", 0);
        int sceneType = 0;
        // A negative sceneIdx keeps type 0. Lesson 0 uses 2 for the book with the fixed Japanese
        // title and 1 for any other book. Every other lesson uses the scene's stored stage.
        if (sceneIdx >= 0)
        {
            if (lessonId == 0)
            {
                String bookName = FileHelper.getBaseName(NoteBookManager.getNoteBook().GetBookName());
                boolean bJapaneseBook = bookName.equals("日语五十音");

                sceneType = bJapaneseBook ? 2 : 1;
            }
            else
            {
                sceneType = NoteBookManager.session.getStage(sceneIdx);

            }
        }

        int firstSceneIdx = sceneIdx;
        // Lesson 0 takes its difficulty from the last unlocked scene instead of the scene passed
        // in.
        if (lessonId == 0)
        {
            firstSceneIdx = NoteBookManager.session.getLastUnlockedIndex();
        }

        int difficultyLevel = computeDifficultyLevel(firstSceneIdx, sceneType);


        if ( colorRes != 0)
        {
            backgroundColorRes = colorRes;
        }

        // State is reset before the library and session are built, so a failure below still leaves
        // consistent defaults.
        resetChallengeState();

        if (dictLibrary != null)
            dictLibrary.Dispose();

        dictLibrary = new Libary();
        dictLibrary.Initial();

        if (!dictLibrary.OpenDict(AppUtils.getSentenceLibIfoPath()))
        {
            Toast.makeText(CiDaoApplication.getAppContext(), "语句数据读取错误!", Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        if (reciteSession != null)
            reciteSession.Dispose();

        reciteSession = new MixRecite();
        reciteSession.Initial();
        if (!reciteSession.PrepareData(AppUtils.getKanjiVocabPath(), AppUtils.getSentenceLibIfoPath(), AppUtils.getSentenceLibDir()))
        {
            Toast.makeText(CiDaoApplication.getAppContext(), "Mix Recite Prepare Fail!", Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        if (trainingFirst)
        {
            reciteSession.SwitchInternalMode(1);
        }
        else
        {
            reciteSession.SwitchInternalMode(0);
        }

        // Remove-wrong is set only when not training first, and it is on except in review mode.
        reviewMode = wordsMode == 2;
        if (!trainingFirst)
            reciteSession.SetRemoveWrong(!reviewMode);

        NoteBook book = NoteBookManager.getNoteBook();

        int toReciteJavaArray[] = new int[book.ShowSize()];

        for(int k=0;k<book.ShowSize();k++)
            toReciteJavaArray[k] = k;


        // The sentence count is the show size times the ratio, truncated. For example, 40 words at
        // 0.5 give 20. With a ratio above 1, the slots past the index list stay 0 because of the
        // size check.
        double totalShowSize = book.ShowSize();
        int sentenceSize = (int)(totalShowSize * sentenceRatio);

        List<Integer> idxList = new ArrayList<>();

        for(int j=0;j<book.ShowSize();j++){
            idxList.add(j);
        }
        Collections.shuffle(idxList);

        int toReciteSentences[] = new int[sentenceSize];
        for (int i=0;i<sentenceSize;i++)
        {
            if (i < idxList.size())
            {
                toReciteSentences[i] = idxList.get(i);
            }
        }

        boolean bValid = false;
        // The default arrangement by scene type and difficulty is used only in mode 0 without a
        // method list. Otherwise the Intent's methods drive the session, and an empty list leaves
        // bValid false, which ends the activity below.
        if (!methodSpecified && (wordsMode==0))
        {
            bValid = reciteSession.ArrangeData(book.GetPnb(), toReciteJavaArray, sceneType, difficultyLevel);
        }
        else
        {
            int methodsSize = methodsList.size();

            if (methodsSize > 0)
            {
                int[] methodsJavaArray = new int[methodsSize];
                for (int i = 0; i < methodsList.size(); i++)
                {
                    int method = methodsList.get(i);
                    methodsJavaArray[i] = method;
                }

                bValid = reciteSession.ArrangeDataWithMethodsV2(book.GetPnb(), toReciteJavaArray, toReciteSentences, methodsJavaArray);

                // The training-first method sequence 0, 2, 8 turns on the second exam pass and the
                // perfect-run flag.
                if (trainingFirst && methodsSize == 3 && methodsJavaArray[0] == 0 &&
                        methodsJavaArray[1] == 2 &&
                        methodsJavaArray[2] == 8)
                {
                    restartPending = true;
                    perfectRunFlag = true;
                }
            }
        }

        if (!bValid) {
            AppUtils.showLongToast("无法开始闯关，可能是例句或汉字不足。");
            finish();
            return;
        }

        // Taken before the first question is generated, so it counts every arranged item.
        totalDataSize = reciteSession.DataSize();

        // The first question type has to exist before initViews, which picks the initial fragment
        // from it.
        if (!reciteSession.GenerageQuestionType()) {
            AppUtils.showLongToast("无法开始闯关，可能是例句或汉字不足。");
            finish();
            return;
        }

        prepareOfflineVoice();
        initViews();

        // Registration happens after the views exist, so event handlers that touch views do not
        // run before they are found.
        EventBus.getDefault().register(this);

        StatTrackerHolder.getInstance().markFirstTimeEvent("z1_first_learn");

        StatTrackerHolder.getInstance().trackReachEvent("z3_reach_learn", "");
        StatTrackerHolder.getInstance().trackNewUserEvent("z4_newuser_reach_learn", "");

        StatTrackerHolder.getInstance().logAppEvent("z1_challenge_start");
        StatTrackerHolder.getInstance().trackLessonDistribute("z2_challenge_start_lesson_distribute", lessonId);
        StatTrackerHolder.getInstance().markStartTime();

        AppUtils.trackEvent(String.format("Challenge Bookname %s, Lesson %d, Mode %d", FileHelper.getBaseName(NoteBookManager.getNoteBook().GetBookName()), lessonId, wordsMode));

        QuestSyncClient.giveUpLocalQuest(2012);
    }

    /**
     * Hands the session's elapsed time to the notebook so that right and wrong records can be
     * arranged from it.
     */
    private void recordRightWrongRecords()
    {
        long elapsedTime = NoteBookManager.session.getElapsedTime();
        NoteBookManager.getNoteBook().ArrangeRightWrongAfterTime(elapsedTime);
    }

    private void initViews()
    {
        hintNextTextView = (TextView)findViewById(R.id.hintNextTextView);
        hintNextTextView.setOnClickListener(this);

        actionButton = (ActionButton) findViewById(R.id.challengeActionButton);
        actionButton.setOnClickListener(this);
        actionButton.setVisibility(View.VISIBLE);
        actionButton.setHideAnimation(ActionButton.Animations.SCALE_DOWN);
        actionButton.setShowAnimation(ActionButton.Animations.SCALE_UP);

        explainContentArea = findViewById(R.id.explainContentArea);
        explainGroup = (ViewGroup) findViewById(R.id.explainGroup);
        explainScrollView   = (ScrollView) findViewById(R.id.explainScrollView);
        wordGroup = (ViewGroup) findViewById(R.id.wordGroup);
        wordTextView = (TextView) findViewById(R.id.wordTextView);
        kanjiTextView = (TextView) findViewById(R.id.kanjiTextView);
        expLabelTextView = (TextView)findViewById(R.id.expLabelTextView);
        sentenceLabelTextView = (TextView)findViewById(R.id.label_sentence);
        explanationTextView = (TextView) findViewById(R.id.explanationTextView);
        sentenceGroup = (ViewGroup) findViewById(R.id.sentenceGroup);
        sentenceGroupBg = (ViewGroup) findViewById(R.id.sentence_group);

        sentenceTextView = (TextView) findViewById(R.id.sentenceTextView);
        sentenceFurigana = (SentenceFuriganaView) findViewById(R.id.sentence_furiganaView);

        sentenceTranslationTextView = (TextView) findViewById(R.id.sentenceTranslationTextView);
        collectTextView = (TextView)findViewById(R.id.collectTextView);

        toneOneImage = (ImageView)findViewById(R.id.word_toneOne);
        toneTwoImage = (ImageView)findViewById(R.id.word_toneTwo);

        gifPacman = (GifView) findViewById(R.id.gv_packman_gif);
        packmanBean = (ImageView) findViewById(R.id.iv_packman_bean);
        packmanSpace = findViewById(R.id.v_packman_space_to_bean);

        progressline = findViewById(R.id.v_packman_progress_line);
        // The progress line starts at full width, matching the value animateProgressLine computes
        // later.
        ViewGroup.LayoutParams params = progressline.getLayoutParams();
        params.width = getProgressFullWidth();
        progressline.setLayoutParams(params);



        mainLayout = (ViewGroup) findViewById(R.id.mainLayout);
        if (backgroundColorRes != 0)
        {
            mainLayout.setBackgroundColor(getResources().getColor(backgroundColorRes));
        }

        exitButton = (Button) findViewById(R.id.exit_button);
        exitButton.setOnClickListener(this);

        // Gives the Japanese text views a Japanese locale through AppUtils so that they render
        // Japanese glyphs.
        AppUtils.setTextLocaleSafe(wordTextView, Locale.JAPANESE);
        AppUtils.setTextLocaleSafe(kanjiTextView, Locale.JAPANESE);
        AppUtils.setTextLocaleSafe(sentenceTextView, Locale.JAPANESE);


        wordTextView.setOnClickListener(this);
        kanjiTextView.setOnClickListener(this);
        wordGroup.setOnClickListener(this);
        explainContentArea.setOnClickListener(this);
        // explainGroup has no case in onClick, so taps on the card background are taken by it and
        // do nothing.
        explainGroup.setOnClickListener(this);
        collectTextView.setOnClickListener(this);
        sentenceGroup.setOnClickListener(this);

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // Same mapping as loadNextQuestion, except that the type 0 fragment also calls
        // clearPendingAppeal on its first creation.
        switch (reciteSession.CurrentQuestionType())
        {
            case 0: //认读
            {
                recallFragment = SpellChallengeFragment.newInstance();
                recallFragment.clearPendingAppeal();
                ft.replace(R.id.challengeArea, recallFragment);
                break;
            }
            case 1:
            {
                choiceFragment = SentenceChallengeFragment.newInstance();
                ft.replace(R.id.challengeArea, choiceFragment);
                break;
            }
            case 2:
            {
                matchFragment = CombineSentenceChallengeFragment.newInstance();
                ft.replace(R.id.challengeArea, matchFragment);
                break;
            }
            case 3:
            {
                reorderFragment = MeaningSpellFragment.newInstance();
                ft.replace(R.id.challengeArea, reorderFragment);
                break;
            }
            case 4:
            {
                sentenceFragment = RomajiSpellChallengeFragment.newInstance();
                ft.replace(R.id.challengeArea, sentenceFragment);
                break;
            }
            case 5:
            {
                listenFragment = MeaningCombineFragment.newInstance();
                ft.replace(R.id.challengeArea, listenFragment);
                break;
            }
            case 6:
            {
                dictationFragment = QuestionChoiceFragment.newInstance();
                ft.replace(R.id.challengeArea, dictationFragment);
                break;
            }
            case 7:
            {
                pairFragment = KanjiChoiceFragment.newInstance();
                ft.replace(R.id.challengeArea, pairFragment);
                break;
            }
            case 8:
            {
                sortFragment = KanjiSpellFragment.newInstance();
                ft.replace(R.id.challengeArea, sortFragment);
                break;
            }
        }

        ft.commit();

        // On Lollipop and later, the theme's ripple background is used for the sentence block, and
        // the status bar takes a darker shade of the scene color when one was passed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            int[] attrs = {android.R.attr.selectableItemBackground};
            TypedArray ta = obtainStyledAttributes(attrs);
            Drawable selectableItemBackground = ta.getDrawable(0);

            if (selectableItemBackground instanceof RippleDrawable)
            {
                RippleDrawable colorButton = (RippleDrawable) selectableItemBackground;
                if (backgroundColorRes != 0)
                {
                    int baseColor = ContextCompat.getColor(this, backgroundColorRes);
                    int darkColor = AppUtils.darkenColor(baseColor);
                    getWindow().setStatusBarColor(darkColor);
                }
                sentenceGroupBg.setBackground(colorButton);
            }

            ta.recycle();
        }

        explainGroup.setVisibility(View.GONE);
        hintNextTextView.setVisibility(View.GONE);

        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            // Below Lollipop, the pacman GIF is paused.
            gifPacman.setPaused(true);
        }

        String bookName = FileHelper.getBaseName(NoteBookManager.getNoteBook().GetBookName());
        isJapaneseBook = bookName.equals("日语五十音");

        captureInput = (CaptureKeyboardInputEditText) findViewById(R.id.captureKeyboardInputEditText);

        // Capture mode turns on when the preference is set or the app runs on an emulator, and the
        // result is written back to the preference.
        captureKeyboardActive = (UserPrefs.isCaptureKeyboardEnable() || AppUtils.isEmulator());

        UserPrefs.setCaptureKeyboardEnable(captureKeyboardActive);
        if (captureKeyboardActive)
        {
            captureInput.setCaptureListener(this);
            captureInput.setActive(true);
        }
        else
        {
            captureInput.setActive(false);
        }

        if (captureKeyboardActive)
        {
            findViewById(R.id.keyboardShortcutPromptW).setVisibility(View.VISIBLE);
            findViewById(R.id.keyboardShortcutPromptS).setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onDestroy()
    {
        // Frees speech resources and stops event delivery before disposing the session and
        // library, which event handlers use.
        AppCacheManager.getInstance().release();
        EventBus.getDefault().unregister(this);

        if (reciteSession != null)
            reciteSession.Dispose();

        if (dictLibrary != null)
            dictLibrary.Dispose();

        System.gc();

        super.onDestroy();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        StatTrackerHolder.getInstance().onActivityPaused(this);

        // In training-first rounds, speech stops when the activity is paused.
        if (isTrainingFirst())
            AppCacheManager.getInstance().stop();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Registers this activity as the application's current activity each time it comes to the
        // foreground.
        CiDaoApplication.setCurrentActivity(this);
        StatTrackerHolder.getInstance().onActivityResumed(this);
    }
}

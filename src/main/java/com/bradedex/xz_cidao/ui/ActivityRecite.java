/*
 * Runs one recitation session over the words of the current NoteBook. onCreate reads the lesson,
 * colour, mode, repeat and quest extras, opens a Libary dictionary, fills a Recite queue, and
 * loads the first word. Each word moves through stages tracked in stage and layoutMode: a
 * know/don't-know row, a two-option explanation quiz, a read-and-next panel, and for the kana book
 * a handwriting panel driven by HandWritingView over a Lottie background. Each answer calls
 * ChooseRight or ChooseWrong on m_recite and loads the next word until GetDataSize reaches zero.
 * At that point onReciteFinished saves the notebook, logs stats and returns a result. Delayed
 * steps run through m_hdl and are guarded by transitioning, and EventBus delivers the handwriting
 * events.
 */
package com.bradedex.xz_cidao.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.RippleDrawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import cimi.com.easeinterpolator.EaseQuadInOutInterpolator;

import com.afollestad.materialdialogs.MaterialDialog;
import com.airbnb.lottie.LottieAnimationView;
import com.software.shell.fab.ActionButton;
import com.bradedex.voltmemomobile.PackCore.Libary;
import com.bradedex.voltmemomobile.PackCore.NoteBook;
import com.bradedex.voltmemomobile.PackCore.Recite;
import com.bradedex.voltmemomobile.PackCore.ToolKit;
import com.bradedex.xz_cidao.CiDaoApplication;
import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.base.BookInfoHolder;
import com.bradedex.xz_cidao.base.ExpEncodeHolder;
import com.bradedex.xz_cidao.base.NoteBookHolder;
import com.bradedex.xz_cidao.base.NoteBookManager;
import com.bradedex.xz_cidao.base.StatTrackerHolder;
import com.bradedex.xz_cidao.module.QuestSyncClient;
import com.bradedex.xz_cidao.module.handwriting.HandWritingView;
import com.bradedex.xz_cidao.module.handwriting.KanaRepository;
import com.bradedex.xz_cidao.tool.AnimationParser;
import com.bradedex.xz_cidao.tool.AppUtils;
import com.bradedex.xz_cidao.tool.CardElevationHelper;
import com.bradedex.xz_cidao.tool.UserPrefs;
import com.bradedex.xz_cidao.tool.NetworkUtils;
import com.bradedex.xz_cidao.base.SoundEffectPlayerHolder;
import com.bradedex.xz_cidao.ui.event.IntegerEvent;
import com.bradedex.xz_cidao.ui.event.UiStateHolders;
import com.bradedex.xz_cidao.ui.widget.furigana.FuriganaUtils;
import com.bradedex.xz_cidao.ui.widget.furigana.SentenceFuriganaView;
import de.greenrobot.event.EventBus;
import lib.helper.app.cache.AppCacheManager;
import app.data.FileHelper;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Random;

public class ActivityRecite extends Activity implements View.OnClickListener
{
    /**
     * Queue of items still to recite: GetDataSize counts what is left, and
     * RightWordGet/RightExplainGet/WrongExplainGet describe the current item. It is created in
     * onCreate and disposed in onDestroy, so any delayed runnable that touches it must be removed
     * first.
     */
    private Recite m_recite = null;
    /**
     * Dictionary opened on AppUtils.getDictPath() in onCreate. Here it is read only through
     * GetExplainBasic, which supplies the example sentence and its translation.
     */
    private Libary m_lib = null;
    /**
     * Last mode passed to setLayoutMode: 0 shows the choice row, while 1 and 2 show the next row
     * with the explanation. onWrongChoice acts only in mode 1.
     */
    protected int layoutMode;
    /**
     * Colour resource id taken from the VAL_COLOR extra. When it is 0, bindViews leaves the main
     * colour view and the status bar untouched.
     */
    protected int colorRes = 0;

    /**
     * Set in onCreate when the book's base name equals the kana book name. It switches labels,
     * delays, audio and the collect-state logic to the kana variants.
     */
    protected boolean isKana = false;
    /**
     * Mirrors isKana; it lets bindWordData try to load handwriting data for each word.
     */
    protected boolean hasHandwriting = false;
    /**
     * True only while the current word's kana data loaded into handwritingView. The next button
     * then counts the word right, and the collect button replays the answer animation instead of
     * toggling the word book.
     */
    protected boolean handwritingActive = false;
    /**
     * Gates playAnimationFrames for non-negative indices, so stroke segments play only after the
     * answer animation is requested. It is reset to false whenever a new kana animation is
     * prepared.
     */
    private boolean animationPlayingAnswer = false;
    /**
     * True while the background shows the static cross image instead of the kana animation. The
     * animation must be set on the view again before any segment of it can play.
     */
    private boolean crossAnimationShown = false;

    /**
     * Runs the delayed answer transitions on the thread that created the activity. onDestroy
     * removes every pending callback so none runs after m_recite is disposed.
     */
    private Handler m_hdl = new Handler();

    /**
     * Scene index from VAL_SCENE_IDX, used to find the teacher-video group and to save lesson
     * stats.
     */
    protected int sceneIndex;
    /**
     * Queue size right after m_recite.Set. It is the 100% base for the progress bar and the abort
     * percentage.
     */
    protected int totalCount;

    /**
     * Both quest indices default to -1 when the extras are missing. The quest-step-done path in
     * onReciteFinished needs both to differ from -1.
     */
    protected int questIndex = 0;
    protected int questStepIndex = 0;

    /**
     * When true, a finished quest step still shows its toast and returns a result, but posts no
     * QuestStepDoneEvent.
     */
    private boolean ignoreQuestEvent = false;

    protected TextView choiceLabelText;

    protected HandWritingView handwritingView;
    protected LottieAnimationView handwritingBackgroundView;
    protected ViewGroup handwritingGroup;

    protected ViewGroup teacherHintGroup;
    protected TextView teacherHintText;
    private AnimationParser m_animMngr;
    /**
     * Shows the teacher-video hint only in lesson 1 of the kana book, and only until the user has
     * tapped it once (the hint_video_pop_click flag). In every other case the group is GONE. On
     * first use it also marks hint_video_available as seen.
     */
    private void updateTeacherHint()
    {
        if (lessonIndex != 1 || !isKana) {
            teacherHintGroup.setVisibility(View.GONE);
            return;
        }

        if (!UserPrefs.isUserHint("hint_video_pop_click")) {
            String sugg = getResources().getString(R.string.recite_first_hint);
            teacherHintText.setText(sugg);
            teacherHintGroup.setVisibility(View.VISIBLE);
        } else {
            teacherHintGroup.setVisibility(View.GONE);
        }

        if (!UserPrefs.isUserHint("hint_video_available")) {
            UserPrefs.setUserHint(true, "hint_video_available");
        }
    }

    /**
     * 0 when a word loads, 1 after the user says they know it, 2 once the explanation or
     * handwriting panel is showing.
     */
    protected int stage;
    /**
     * Sent back to the caller as VAL_RECITE_IS_END by both finishWithResult and abortRecite.
     */
    protected boolean reciteFinished;
    protected boolean transitioning;
    /**
     * Remembers how the collect button is currently painted. updateCollectButton skips repainting
     * when the requested state matches it.
     */
    private boolean collectedState;
    protected boolean expectingNext;
    /**
     * Set by the finishWith... paths after they have already stopped the cache, so onPause and
     * onDestroy skip their own clearCache call.
     */
    protected boolean exitingNormally;

    protected int lessonIndex; // a number of 0,1,2...

    protected String currentWord;
    /**
     * Part of the current item after the pipe, or empty when the item has no single pipe. It is
     * shown in kanjiText and prefixed to the explanation.
     */
    protected String ItemAnswer;
    /**
     * 0, 1 or 2 from VAL_WORDS_MODE, with any other value treated as 0. It picks the
     * end-of-session path in onReciteFinished, and 0 also drops the exit animation on the relearn
     * paths.
     */
    protected int reciteMode;

    protected String firstChoiceText;
    protected String secondChoiceText;
    /**
     * Which option carries the right explanation. For kana both flags may be true, when the romaji
     * of both options matches the word.
     */
    protected boolean firstChoiceIsRight;
    protected boolean secondChoiceIsRight;
    protected Random random;

    protected TextView kanjiText;
    protected TextView explanationText;

    protected TextView firstExplanation;
    protected TextView secondExplanation;

    protected TextView wordText;
    protected TextView idontknowText;
    protected TextView iKnowText;
    protected TextView nextText;

    protected TextView expLabelText;
    protected TextView sentenceLabelText;
    protected TextView knowLabelText;
    protected TextView nextLabelText;

    protected CardView wordCard;
    protected View explainContentArea;

    protected ViewGroup wordGroup;
    protected View mainColorView;
    protected ViewGroup explanationGroup;

    protected ViewGroup firstGroup;
    protected ViewGroup secondGroup;

    protected ViewGroup choiceGroup;
    protected ViewGroup knowGroup;
    protected ViewGroup nextGroup;

    protected TextView firstChoiceTag;
    protected TextView secondChoiceTag;
    protected ImageView firstMark;
    protected ImageView secondMark;

    protected ImageView toneOneImage;
    protected ImageView toneTwoImage;

    protected TextView sentenceText;
    protected TextView sentenceTranslationText;
    protected ViewGroup sentenceGroup;
    protected ViewGroup sentenceGroupAlt;

    protected SentenceFuriganaView furiganaView;

    protected ActionButton collectButton;
    protected Button exitButton;
    protected ScrollView explainScroll;
    protected ProgressBar progressBar;

    protected String sentenceJapanese;
    protected String sentenceTranslation;

    protected ViewGroup revealOverlay;
    protected ActionButton revealButton;

    /**
     * Confirmation shared by back and the exit button. The positive button ends the session
     * through abortRecite, which still saves progress; the negative button only closes the dialog.
     */
    private void showExitDialog()
    {
        MaterialDialog.Builder b = new MaterialDialog.Builder(ActivityRecite.this);
        b.content("结束单词学习");
        b.negativeText("取消");
        b.positiveText("结束");
        b.callback(new MaterialDialog.ButtonCallback()
        {
            @Override
            public void onPositive(MaterialDialog dlg)
            {
                dlg.dismiss();
                abortRecite();
            }

            @Override
            public void onNegative(MaterialDialog dlg)
            {
                dlg.dismiss();
            }
        });
        b.cancelable(true);

        MaterialDialog d = b.build();
        d.show();
    }

    /**
     * Stops the cache, finishes, and posts an IntegerEvent carrying the lesson index to EventBus
     * subscribers. In mode 0 the call after finish replaces the transition set by the overridden
     * finish with none.
     */
    private void finishWithItemIndex()
    {
        clearCache();
        exitingNormally = true;
        finish();
        if (reciteMode == 0)
            overridePendingTransition(0, 0);
        IntegerEvent event = new IntegerEvent(lessonIndex);
        EventBus.getDefault().post(event);
    }

    /**
     * Same exit sequence as finishWithItemIndex, but posts RelearnLessonEvent. The "again" button
     * of the end dialog uses it.
     */
    private void finishWithIdValue()
    {
        clearCache();
        exitingNormally = true;
        finish();
        if (reciteMode == 0)
            overridePendingTransition(0, 0);
        EventBus.getDefault().post(new UiStateHolders.RelearnLessonEvent(this.lessonIndex));
    }

    /**
     * Clears the canvas and queues the current item on the cache. When animation answer mode is
     * on, it starts stroke segment 0, which plays only if the caller has already raised
     * animationPlayingAnswer.
     */
    private void onHandwritingFinished()
    {
        handwritingView.clear();
        cacheCurrentWord();

        // check animation answer mode
        if (handwritingView.getAnimationAnswerMode()) playAnswerAnimation();
    }

    /**
     * Next-button action in handwriting mode: the word counts as right. An empty queue ends the
     * session instead of loading another word.
     */
    private void chooseRightAndContinue()
    {
        m_recite.ChooseRight();
        if (m_recite.GetDataSize() == 0){
            onReciteFinished();
            return;
        }

        loadNextWord();
    }

    /**
     * Keeps progress on abort: ApplyChange commits the queue's results before the notebook is
     * checked with IfChanged, so the save sees them.
     */
    private void abortRecite()
    {
        m_recite.ApplyChange();
        if (NoteBookManager.getNoteBook().IfChanged())
            NoteBookManager.getNoteBook().jBookSave();
        clearCache();

        StatTrackerHolder.getInstance().logAppEvent("z1_learn_abort");
        StatTrackerHolder.getInstance().markEndTime();
        StatTrackerHolder.getInstance().trackLearnTimeCost("z1_learn_abort_time_cost", StatTrackerHolder.getInstance().getElapsedSeconds());
        // Share of the queue still unlearned; for example, 5 left of 20 gives (int)(0.25 * 100) =
        // 25.
        int pro = (int)((float)(m_recite.GetDataSize()) / totalCount * 100.0f);
        StatTrackerHolder.getInstance().trackAbortWordsPercentage(pro);

        Intent data = new Intent();
        data.putExtra("com.bradedex.xz_cidao.VAL_LESSON", lessonIndex);
        data.putExtra("com.bradedex.xz_cidao.VAL_RECITE_IS_END", reciteFinished);
        // Unlike finishWithResult, an abort reports RESULT_CANCELED, still with the lesson index
        // and reciteFinished.
        setResult(Activity.RESULT_CANCELED, data);
        finish();
    }

    private void startRecite()
    {
        // The first word is loaded before the cache delay of 400 is set, so that first item is
        // queued under the previous setting.
        loadNextWord();
        AppCacheManager.getInstance().setDelay(400);
    }

    /**
     * Leaves only the right option's text visible. When firstChoiceIsRight is false the second is
     * treated as right. INVISIBLE rather than GONE keeps both rows at their size.
     */
    private void refreshExplanationVisibility()
    {
        if (firstChoiceIsRight) {
            firstExplanation.setVisibility(View.VISIBLE);
            secondExplanation.setVisibility(View.INVISIBLE);
        } else {
            firstExplanation.setVisibility(View.INVISIBLE);
            secondExplanation.setVisibility(View.VISIBLE);
        }
        firstGroup.invalidate();
        secondGroup.invalidate();
    }

    /**
     * Queues the whole current item, pipe part included, on AppCacheManager. Taps on the word card
     * and several answer paths use it.
     */
    private void cacheCurrentWord()
    {
        String word = m_recite.RightWordGet();
        AppCacheManager.getInstance().enqueue(word);
    }

    /**
     * Not cancelable, so the user must pick a button; the positive one opens the teacher video.
     * The isHowTo flag changes only the title.
     */
    private void showBeginnerDialog(boolean isHowTo)
    {
        MaterialDialog.Builder b = new MaterialDialog.Builder(ActivityRecite.this);
        if (isHowTo)
            b.title("这是什么？");
        else
            b.title("初学者注意");
        b.content("如果您是第一次接触日语，建议您先跟着さくら先生学习日语入门知识。再记忆练习假名，这样才能学好。");
        b.negativeText("不学");
        b.positiveText("跟老师学");
        b.callback(new MaterialDialog.ButtonCallback()
        {
            @Override
            public void onPositive(MaterialDialog dlg)
            {
                dlg.dismiss();
                openVideoLearn();
            }

            @Override
            public void onNegative(MaterialDialog dlg)
            {
                dlg.dismiss();
            }
        });
        b.cancelable(false);

        MaterialDialog d = b.build();
        d.show();
    }

    private void openVideoLearn()
    {
        // The teacher hint group is the only entry point; if it is hidden, as outside lesson 1 of
        // the kana book, nothing opens.
        if (teacherHintGroup.getVisibility() != View.VISIBLE) return;

        int groupIndex = BookInfoHolder.getInstance().getGoodIndexOfScene(sceneIndex);
        // The group index must lie in [0, getVideoGoodCount()); a negative or too-large index only
        // shows a toast.
        if (groupIndex >= 0 && groupIndex < BookInfoHolder.getInstance().getVideoGoodCount()) {
            int bookId = AppUtils.getBookId(FileHelper.getBaseName(NoteBookManager.getNoteBook().GetBookName()));
            AppUtils.logDebug(String.format("RC C VL %d %d", groupIndex, bookId));

            Intent intent = new Intent(this, ActivityVideoLearn.class);
            intent.putExtra("com.bradedex.xz_cidao.VAL_GOOD_GROUP_INDEX", groupIndex);
            intent.putExtra("com.bradedex.xz_cidao.VAL_GOOD_ITEM_INDEX", 0);
            intent.putExtra("com.bradedex.xz_cidao.VAL_IS_DISPLAY_WORDS", true);
            startActivity(intent);
        } else {
            AppUtils.showToast("Invalid good_group_idx: " + groupIndex);
        }
    }

    /**
     * Requests a background voice download only when the notebook returns a non-empty word list
     * for the queue, storage permission is granted and a mobile or Wi-Fi connection is up. Each
     * failed check ends with a toast instead.
     */
    private void downloadVoices()
    {
        long start_time = System.currentTimeMillis();

        String[] idWords = m_recite.GetToReciteWords();
        String[] pureWords = NoteBookManager.getNoteBook().PureWordListThoseNeedVoice(idWords);
        if (pureWords.length == 0) return;

        if (!FileHelper.checkPermission(this)) {
            AppUtils.showToast("离线语音不足，建议联网后再尝试闯关！");
            return;
        }

        if (!NetworkUtils.isMobileOrWifiConnected(this)) {
            AppUtils.showToast("离线语音不足，建议连上WiFi或3G、4G后再尝试闯关！");
            return;
        }

        // The one-time notice appears only when the returned list is at least as long as the
        // queue's word list, and its flag stops it from showing again.
        if (idWords.length <= pureWords.length) {
            if (!UserPrefs.isUserHint("hint_background_download_voice")) {
                UserPrefs.setUserHint(true, "hint_background_download_voice");
                AppUtils.showToast("正在后台为您准备闯关语音。");
            }
        }

        EventBus.getDefault().post(new UiStateHolders.DownloadVoiceEvent(pureWords));
    }

    /**
     * Paints the collect button from whether the current item is already in the word book. For the
     * kana book chooseWords skips it.
     */
    protected void updateCollectState()
    {
        String word = m_recite.RightWordGet();

        boolean gotIt = NoteBookHolder.getInstance().WordExist(word);

        updateCollectButton(gotIt);
    }

    private void updateViewState()
    {
        // Progress is the share already done; for example, totalCount 20 with 15 left gives (20 -
        // 15) / 20 = 0.25, so the bar is set to 25.
        double progress = totalCount - (double)m_recite.GetDataSize();
        double total = totalCount;
        double fraction = progress / total;
        int val = (int)(fraction * 100);
        progressBar.setProgress(val);

        // Resets the panels to the first stage: know row visible, both options shown without
        // marks, explanation hidden.
        knowGroup.setVisibility(View.VISIBLE);
        nextGroup.setVisibility(View.GONE);
        choiceGroup.setVisibility(View.GONE);

        firstChoiceTag.setVisibility(View.VISIBLE);
        secondChoiceTag.setVisibility(View.VISIBLE);
        firstExplanation.setVisibility(View.VISIBLE);
        secondExplanation.setVisibility(View.VISIBLE);
        firstGroup.setVisibility(View.VISIBLE);
        secondGroup.setVisibility(View.VISIBLE);
        firstMark.setVisibility(View.INVISIBLE);
        secondMark.setVisibility(View.INVISIBLE);
        explanationGroup.setVisibility(View.GONE);

        // A word with handwriting skips the know/choice steps and goes straight to the next panel
        // (stage 2, layout mode 1). The collect button turns into a redo-handwriting button.
        if (handwritingActive) {
            handwritingView.setVisibility(View.VISIBLE);
            explainScroll.setVisibility(View.GONE);
            stage = 2;
            setLayoutMode(1);
            collectButton.setImageResource(R.drawable.ic_handwriting_refresh);
        } else {
            handwritingView.setVisibility(View.GONE);
            explainScroll.setVisibility(View.VISIBLE);
            // The icon is set again from collectedState because a previous handwriting word may
            // have replaced it with the refresh icon.
            collectButton.setImageResource(collectedState ? R.drawable.ic_add_white_48dp : R.drawable.ic_add_black_48dp_grey);
        }
    }

    /**
     * Order matters here. chooseWords fills the option texts and the sentence fields that
     * bindWordData reads. updateViewState runs last so its visibility settings override those made
     * while binding.
     */
    private void loadNextWord()
    {
        // showAnswerResult switched the option views to the Japanese locale; this restores the
        // default before new explanations are shown.
        AppUtils.setTextLocale(firstExplanation, Locale.getDefault());
        AppUtils.setTextLocale(secondExplanation, Locale.getDefault());

        stage = 0;
        chooseWords();
        bindWordData();

        updateViewState();

        // For non-kana words the item is queued on load; kana items are queued later, by
        // bindWordData or when answered.
        if (!isKana) {  // do not cache words of kana
            cacheCurrentWord();
        }
    }

    private void playAnswerAnimation()
    {
        playAnimationFrames(0);
    }

    private void showExplanationGroup()
    {
        explanationGroup.setVisibility(View.VISIBLE);
    }

    /**
     * Repaints only on a real change: white icon on the main colour when collected, grey icon on
     * white otherwise.
     */
    private void updateCollectButton(boolean isCollect)
    {
        if (isCollect == collectedState)
            return;
        collectedState = isCollect;

        if (isCollect) {
            collectButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_add_white_48dp));

            int c = getResources().getColor(R.color.zz_main_color);
            int p = getResources().getColor(R.color.fab_material_deep_orange_900);
            collectButton.setButtonColor(c);
            collectButton.setButtonColorPressed(p);
        } else {
            collectButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_add_black_48dp_grey));

            int c = getResources().getColor(R.color.white);
            int p = getResources().getColor(R.color.fab_white_pressed_color);
            collectButton.setButtonColor(c);
            collectButton.setButtonColorPressed(p);
        }
    }

    private void bindWordData()
    {
        // Split the string by the pipe character
        String word = m_recite.RightWordGet();
        // An item like "abc|xyz" gives currentWord "abc" and ItemAnswer "xyz". Any other count of
        // parts keeps the whole item as the word with an empty answer.
        String[] parts = word.split("\\|");
        if (parts.length == 2) {
            currentWord = parts[0];
            ItemAnswer = parts[1];
        } else {
            currentWord = word;
            ItemAnswer = "";
        }

        String kanaText = ToolKit.pure_voice_split(currentWord);
        String romajiText = ToolKit.kanatoromaji(kanaText);
        romajiText = "【" + romajiText.toLowerCase() + "】";

        String explanation = m_recite.RightExplainGet();
        // With an answer part the explanation reads "(xyz) ..." so the reading shows beside the
        // meaning.
        if (ItemAnswer.length() != 0)
            explanation = String.format("(%s) %s", ItemAnswer, explanation);

        // Up to two tone images are shown. No tone string or no drawable ids hides both, and more
        // than two ids shows only the first two.
        String toneStr = NoteBookManager.getToneLib().ReadTone(word);
        if (TextUtils.isEmpty(toneStr)) {
            toneOneImage.setVisibility(View.GONE);
            toneTwoImage.setVisibility(View.GONE);
        } else {
            int n = 1;
            int[] ids = AppUtils.getToneDrawableIds(toneStr, n);
            if (ids.length == 0) {
                toneOneImage.setVisibility(View.GONE);
                toneTwoImage.setVisibility(View.GONE);
            } else if (ids.length == 1) {
                toneOneImage.setVisibility(View.VISIBLE);
                toneTwoImage.setVisibility(View.GONE);

                toneOneImage.setImageResource(ids[0]);
            } else {
                toneOneImage.setVisibility(View.VISIBLE);
                toneTwoImage.setVisibility(View.VISIBLE);

                toneOneImage.setImageResource(ids[0]);
                toneTwoImage.setImageResource(ids[1]);
            }
        }

        wordText.setText(currentWord);
        kanjiText.setText(ItemAnswer);
        explanationText.setText(explanation);

        // The answer and explanation start hidden and are revealed later by setLayoutMode(1) or
        // showAnswerResult.
        kanjiText.setVisibility(View.INVISIBLE);
        explanationGroup.setVisibility(View.INVISIBLE);

        firstExplanation.setText(firstChoiceText);
        secondExplanation.setText(secondChoiceText);

        // A sentence is shown only when loadExplanation found one; the text "=" also counts as
        // none.
        if (hasText(sentenceJapanese)) {
            String sentenceFurigana = ExpEncodeHolder.lookupExplain(sentenceJapanese);

            if (FuriganaUtils.isValidRubyMarkup(sentenceFurigana)) {
                sentenceText.setVisibility(View.GONE);
                furiganaView.setVisibility(View.VISIBLE);

                String normalizedFurigana = FuriganaUtils.simplifyRubyMarkup(sentenceFurigana);
                TextPaint paint_ = sentenceText.getPaint();
                // Start and end offsets of the word inside the sentence, passed to the furigana
                // view with the ruby text.
                int[] startAndEnd = FuriganaUtils.findAnnotationRange(currentWord, ItemAnswer, sentenceJapanese, sentenceFurigana);
                // The simplified ruby markup is used only when it is still valid; otherwise the
                // original markup is rendered.
                if (FuriganaUtils.isValidRubyMarkup(normalizedFurigana))
                    furiganaView.setRubyText(paint_, normalizedFurigana, startAndEnd[0], startAndEnd[1]);
                else
                    furiganaView.setRubyText(paint_, sentenceFurigana, startAndEnd[0], startAndEnd[1]);

                // Pushes the sentence label down by the furigana line height plus the label's
                // descent, so it clears the reading line drawn above the sentence.
                int delta = (int)(furiganaView.getFuriganaHeight() + sentenceLabelText.getPaint().descent());
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)sentenceLabelText.getLayoutParams();
                params.topMargin = delta;
                sentenceLabelText.setLayoutParams(params);

                RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams)expLabelText.getLayoutParams();
                params2.topMargin = (int)(expLabelText.getPaint().descent());
                expLabelText.setLayoutParams(params2);
            } else {
                sentenceText.setVisibility(View.VISIBLE);
                furiganaView.setVisibility(View.GONE);

                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)sentenceLabelText.getLayoutParams();
                params.topMargin = (int)(sentenceLabelText.getPaint().descent());
                sentenceLabelText.setLayoutParams(params);

                RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams)expLabelText.getLayoutParams();
                params2.topMargin = (int)(expLabelText.getPaint().descent());
                expLabelText.setLayoutParams(params2);

                // Without valid ruby markup, the sentence is shown as HTML built from the word,
                // its answer and the sentence.
                String sd = AppUtils.buildSentenceHtml(currentWord, ItemAnswer, sentenceJapanese);
                sentenceText.setText(Html.fromHtml(sd));
            }

            sentenceTranslationText.setText(sentenceTranslation);

            sentenceGroup.setVisibility(View.VISIBLE);
        } else {
            // The group is made INVISIBLE rather than GONE so the layout keeps its space while
            // showing nothing.
            sentenceText.setText("");
            sentenceTranslationText.setText("");
            sentenceGroup.setVisibility(View.INVISIBLE);

            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)expLabelText.getLayoutParams();
            params.topMargin = (int)(expLabelText.getPaint().descent());
            expLabelText.setLayoutParams(params);
        }

        // read kana handwriting data
        if (hasHandwriting) {
            // Handwriting is looked up by the kana part of the raw item. Without a match, or when
            // loadKana fails, the word falls back to the reading panel.
            String kana = AppUtils.extractKana(m_recite.RightWordGet());
            KanaRepository.KanaInfo info = KanaRepository.getInstance().find(kana);
            cacheCurrentWord();

            // MUST reset canvas for new word
            handwritingView.clear();

            if (info != null && handwritingView.loadKana(info)) {
                // load animation
                if (handwritingView.hasKana()) {
                    m_animMngr = AnimationParser.getInstance();
                    if (m_animMngr.isLoaded(handwritingView.getKanaLottieViewIdId()) || m_animMngr.parse(handwritingView.getKanaLottieViewIdId())) {
                        handwritingBackgroundView.setRepeatMode(ValueAnimator.RESTART);
                        handwritingBackgroundView.loop(true);
                        handwritingBackgroundView.setSpeed(1.5f);

                        handwritingView.setAnimationAnswerMode(true);
                        animationPlayingAnswer = false;
                        crossAnimationShown = false;

                        // The remainder of the queue size picks the background. For example, 9
                        // left (remainder 0) sets the animation and shows its last frame. 8 left
                        // (remainder 2) shows the last frame without calling setAnimation. 7 left
                        // (remainder 1) shows the dotted cross image.
                        if (m_recite.GetDataSize() % 3 == 0) {
                            handwritingBackgroundView.setAnimation(handwritingView.getKanaLottieViewIdId());
                            playAnimationFrames(-1);   // show full animation
                        } else if (m_recite.GetDataSize() % 3 == 2) {
                            playAnimationFrames(-1);   // show full animation
                        } else {
                            handwritingBackgroundView.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_cross_dotted_line));
                            // While the cross image is showing, the view holds no animation. The
                            // collect-button path and the HandwritingResultEvent path reload it before playing
                            // the answer.
                            crossAnimationShown = true; // will replay animation later
                        }
                    } else {
                        // When the animation cannot be parsed, a static image of the kana is shown
                        // and animation answer mode is left as it was.
                        handwritingBackgroundView.setImageDrawable(ContextCompat.getDrawable(this, handwritingView.getKanaImageId()));  // use image as fallback
                    }
                }

                // Handwriting takes over the explanation area; explainScroll is made INVISIBLE,
                // and updateViewState later sets it to GONE.
                handwritingActive = true;
                handwritingGroup.setVisibility(View.VISIBLE);
                explainScroll.setVisibility(View.INVISIBLE);
                nextLabelText.setText("请按照笔顺书写假名");

            } else {
                handwritingActive = false;
                handwritingGroup.setVisibility(View.GONE);
                explainScroll.setVisibility(View.VISIBLE);
                nextLabelText.setText("请阅读罗马音和假名");
            }
        } else {
            handwritingActive = false;
            handwritingGroup.setVisibility(View.GONE);
            explainScroll.setVisibility(View.VISIBLE);
            nextLabelText.setText("请阅读并理解单词的解释");
        }
    }

    /**
     * A wrong choice counts only while the next panel is showing (layout mode 1); in other modes
     * the call does nothing.
     */
    private void onWrongChoice()
    {
        if (layoutMode == 1) {
            m_recite.ChooseWrong();
            loadNextWord();
        }
    }

    /**
     * Treats an empty string and the placeholder "=" as no text.
     */
    public boolean hasText(String words)
    {
        if (words.length() == 0 || words.equals("=")) return false;
        return true;
    }

    /**
     * Queues the example sentence itself on AppCacheManager when there is one; tapping the
     * sentence group calls it.
     */
    public void playSentence()
    {
        if (!hasText(sentenceJapanese)) return;

        String sid = sentenceJapanese;
        AppCacheManager.getInstance().enqueue(sid);
    }

    public void playAnimationFrames(int index)
    {
        // -1 pins progress to the end so the last frame shows as a still; -2 pins frame 0. Neither
        // needs animation answer mode.
        if (index == -1) {
            handwritingBackgroundView.setMinAndMaxProgress(1.0f, 1.0f);
            handwritingBackgroundView.playAnimation();
            return;
        }

        if (index == -2) {
            handwritingBackgroundView.setMinAndMaxFrame(0, 0);
            handwritingBackgroundView.playAnimation();
            return;
        }

        // Stroke segments play only when the answer has been requested and the view is in
        // animation answer mode.
        if (!animationPlayingAnswer || !handwritingView.getAnimationAnswerMode()) {
            return;
        }

        ArrayList<String> timeRangeList = m_animMngr.getTimeRanges();
        // Index n reads the n-th "min-max" range from the parser; an index past the list or a
        // range without a dash plays nothing.
        if (index >= timeRangeList.size()) {
            return;
        }

        String timeRange = timeRangeList.get(index);
        String parts[] = timeRange.split("-");
        if (parts.length < 2) {
            return;
        }

        // A range such as "12-30" plays frames 12 to 30. The parts are parsed with
        // Integer.parseInt, so non-numeric parts throw.
        int minFrame = Integer.parseInt(parts[0]);
        int maxFrame = Integer.parseInt(parts[1]);
        handwritingBackgroundView.setMinAndMaxFrame(minFrame, maxFrame);
        handwritingBackgroundView.playAnimation();
    }

    /**
     * Mode 0 shows the choice row. Mode 1 shows the next row and reveals the answer and
     * explanation. Mode 2 is like 1 but leaves kanjiText as it is. Any other value changes no
     * views but is still stored in layoutMode.
     */
    private void setLayoutMode(int mode)
    {
        if (mode == 0 || mode == 1)
        {
            if (mode == 0) {
                choiceGroup.setVisibility(View.VISIBLE);
                knowGroup.setVisibility(View.GONE);
                nextGroup.setVisibility(View.GONE);
                explanationGroup.setVisibility(View.INVISIBLE);
            } else {
                choiceGroup.setVisibility(View.GONE);
                knowGroup.setVisibility(View.GONE);
                nextGroup.setVisibility(View.VISIBLE);

                kanjiText.setVisibility(View.VISIBLE);
                explanationGroup.setVisibility(View.VISIBLE);
            }
        } else if (mode == 2)
        {
            choiceGroup.setVisibility(View.GONE);
            knowGroup.setVisibility(View.GONE);
            nextGroup.setVisibility(View.VISIBLE);
            explanationGroup.setVisibility(View.VISIBLE);
        }

        layoutMode = mode;
    }

    private void showAnswerResult(boolean bIsRight)
    {
        // A tap during the delay before the next word is ignored, so one answer cannot be counted
        // twice.
        if (transitioning) return;

        String word = m_recite.RightWordGet();
        String kanjiText_ = AppUtils.extractKanji(word);
        String kanaText_ = AppUtils.extractKana(word);
        // When the kana part is the whole item, the kana itself is shown in place of a kanji part.
        if (kanaText_.equals(word)) kanjiText_ = kanaText_;
        kanjiText_ += " ";

        // Two identical option texts cannot be told apart, so either tap counts as right.
        if (firstChoiceText.equals(secondChoiceText))
            bIsRight = true;

        // Right answer: a check mark goes on the right option and its text becomes the word. Wrong
        // answer: a cross goes on the tapped option, and the right option's text still becomes the
        // word, so the user sees the answer in both cases.
        if (bIsRight) {
            if (firstChoiceIsRight) {
                firstChoiceTag.setVisibility(View.INVISIBLE);
                secondChoiceTag.setVisibility(View.INVISIBLE);
                firstMark .setVisibility(View.VISIBLE);
                firstMark.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_done_red_48dp));
                AppUtils.setTextLocale(firstExplanation, Locale.JAPANESE);
                firstExplanation.setText(kanjiText_);
            } else {
                firstChoiceTag.setVisibility(View.INVISIBLE);
                secondChoiceTag.setVisibility(View.INVISIBLE);
                secondMark.setVisibility(View.VISIBLE);
                secondMark.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_done_red_48dp));
                AppUtils.setTextLocale(secondExplanation, Locale.JAPANESE);
                secondExplanation.setText(kanjiText_);
            }
        } else {
            if (firstChoiceIsRight) {
                secondChoiceTag.setVisibility(View.INVISIBLE);
                secondMark.setVisibility(View.VISIBLE);
                secondMark.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_clear_red_48dp));
                AppUtils.setTextLocale(firstExplanation, Locale.JAPANESE);
                firstExplanation.setText(kanjiText_);
            } else {
                firstChoiceTag.setVisibility(View.INVISIBLE);
                firstMark.setVisibility(View.VISIBLE);
                firstMark.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_clear_red_48dp));
                AppUtils.setTextLocale(secondExplanation, Locale.JAPANESE);
                secondExplanation.setText(kanjiText_);
            }
        }

        kanjiText.setVisibility(View.VISIBLE);

        firstExplanation.invalidate();
        secondExplanation.invalidate();
        kanjiText.invalidate();
        firstMark.invalidate();
        secondMark.invalidate();

        // The right branch waits 800 ms for kana and 500 ms otherwise. Then it counts the word
        // right and either ends the session on an empty queue or loads the next word.
        if (bIsRight)
        {
            refreshExplanationVisibility();

            // wait some time to show result
            int delay_time = 0;
            if (isKana) delay_time = 800;
            else delay_time = 500;
            transitioning = true;

            m_hdl.postDelayed(new Runnable() {
                @Override
                public void run()
                {
                    transitioning = false;

                    m_recite.ChooseRight();
                    if (m_recite.GetDataSize() == 0) {
                        onReciteFinished();
                        return;
                    }

                    loadNextWord();
                }
            }, delay_time);

            // Kana answers queue the kana on the cache, while other words play sound effect 1.
            if (isKana) {
                cacheCurrentWord();
            } else {
                SoundEffectPlayerHolder.getInstance().playSound(1);
            }
        }
        else {
            // The wrong branch waits 500 ms, then counts the word wrong and loads the next one; a
            // wrong answer never empties the queue here.
            refreshExplanationVisibility();
            transitioning = true;
            m_hdl.postDelayed(new Runnable() {
                @Override
                public void run() {
                    transitioning = false;

                    m_recite.ChooseWrong();
                    loadNextWord();
                }
            }, 500);
        }
    }

    /**
     * Normal exit: RESULT_OK with the lesson index and whether the session reached its end.
     */
    private void finishWithResult()
    {
        Intent data = new Intent();
        data.putExtra("com.bradedex.xz_cidao.VAL_LESSON", lessonIndex);
        data.putExtra("com.bradedex.xz_cidao.VAL_RECITE_IS_END", reciteFinished);
        setResult(Activity.RESULT_OK, data);
        finish();
    }

    /**
     * Shows the explanation on the next panel without counting anything yet. The next button then
     * records the word as wrong, or as right for handwriting words.
     */
    private void onIdontKnow()
    {
        knowGroup.setVisibility(View.GONE);
        nextGroup.setVisibility(View.VISIBLE);
        stage = 2;
        setLayoutMode(1);

        showExplanationGroup();

        expectingNext = false;

        cacheCurrentWord();
    }

    private void onKnowWord()
    {
        onKnow();
    }

    private void chooseWords()
    {
        // currentWord is set to the raw item here and overwritten with its first part by
        // bindWordData.
        currentWord = m_recite.RightWordGet();

        // place the right explanation randomly on the first or the second choice
        if (random.nextInt() % 2 == 0) {
            firstChoiceText = m_recite.RightExplainGet();
            secondChoiceText = m_recite.WrongExplainGet();
            firstChoiceIsRight = true;
            secondChoiceIsRight = false;
        } else {
            secondChoiceText = m_recite.RightExplainGet();
            firstChoiceText = m_recite.WrongExplainGet();
            secondChoiceIsRight = true;
            firstChoiceIsRight = false;
        }

        // for kana, a choice whose romaji matches the word counts as right too
        if (isKana) {
            // Compares the romaji of the word's kana with the romaji of each option's first
            // space-separated token. Either match marks that option right, so both may count.
            String romaji = ToolKit.kanatoromaji(AppUtils.extractKana(m_recite.RightWordGet()));
            String[] firstParts = firstChoiceText.split(" ");
            String[] secondParts = secondChoiceText.split(" ");
            if (firstParts.length != 0 && secondParts.length != 0) {
                String firstRomaji = ToolKit.kanatoromaji(firstParts[0]);
                String secondRomaji = ToolKit.kanatoromaji(secondParts[0]);
                if (firstRomaji.equals(romaji))
                    firstChoiceIsRight = true;
                if (secondRomaji.equals(romaji))
                    secondChoiceIsRight = true;
            }
        }

        loadExplanation();

        if (!isKana)
            updateCollectState();
    }

    /**
     * Both sentence fields start empty. They are filled only when the basic explanation has
     * exactly two lines, the sentence first and its translation second; for example, three lines
     * leave both empty.
     */
    private void loadExplanation()
    {
        sentenceJapanese = "";
        sentenceTranslation = "";
        String e = m_lib.GetExplainBasic(m_recite.RightWordGet());
        if (e.length() > 0) {
            String[] ss = e.split("\n");
            if (ss.length == 2) {
                sentenceJapanese = ss[0].trim();
                sentenceTranslation = ss[1].trim();
            }
        }
    }

    /**
     * Counts nothing yet; the word is judged when the user picks one of the two options.
     */
    private void onKnow()
    {
        stage = 1;
        showChoiceGroup();

        cacheCurrentWord();
    }

    private void showChoiceGroup()
    {
        knowGroup.setVisibility(View.GONE);
        choiceGroup.setVisibility(View.VISIBLE);
    }

    /**
     * Next-button action outside handwriting: the word counts as wrong and the next one loads, so
     * the queue size stays the same.
     */
    private void onNextWrong()
    {
        m_recite.ChooseWrong();
        loadNextWord();
    }

    private void clearCache()
    {
        AppCacheManager.getInstance().stop();
    }

    /**
     * Toggles the current item in the word book and saves the book right away. Adding also reports
     * local quest 2005. The button and a toast follow the new state.
     */
    private void toggleWordBook()
    {
        String word = m_recite.RightWordGet();
        String explanation = m_recite.RightExplainGet();
        boolean gotIt = NoteBookHolder.getInstance().WordExist(word);

        if (gotIt) {
            NoteBookHolder.getInstance().EraseWord(word);
            NoteBookHolder.getInstance().jBookSave();

            updateCollectButton(false);
            AppUtils.showToast("已移出生词本");
        } else {
            QuestSyncClient.giveUpLocalQuest(2005);
            NoteBookHolder.getInstance().Add(word, explanation);
            NoteBookHolder.getInstance().jBookSave();

            updateCollectButton(true);
            AppUtils.showToast("已加入生词本");
        }
    }

    /**
     * Must run after resetState and after colorRes is set, since it paints colours and labels.
     * Every view that later code touches is looked up here.
     */
    private void bindViews()
    {
        handwritingView = (HandWritingView) findViewById(R.id.handwritingView);
        handwritingBackgroundView= (LottieAnimationView) findViewById(R.id.handwritingBackgroundImageView);

        teacherHintGroup = (ViewGroup)findViewById(R.id.teacherVideoHintGroup);
        teacherHintText = (TextView)findViewById(R.id.teacherVideoHintTextView);
        teacherHintGroup.setOnClickListener(this);

        handwritingGroup = (ViewGroup)findViewById(R.id.handwritingGroup);

        sentenceText = (TextView)findViewById(R.id.sentenceTextView);
        furiganaView = (SentenceFuriganaView)findViewById(R.id.sentence_furiganaView);

        sentenceTranslationText = (TextView)findViewById(R.id.sentenceTranslationTextView);

        explainScroll = (ScrollView)findViewById(R.id.explainScrollView);

        sentenceGroup = (ViewGroup)findViewById(R.id.sentenceGroup);
        sentenceGroupAlt = (ViewGroup)findViewById(R.id.sentence_group);

        explainScroll.setOnClickListener(this);
        sentenceGroup.setOnClickListener(this);

        collectButton = (ActionButton)findViewById(R.id.collectFloatButton);
        collectButton.setOnClickListener(this);

        progressBar = (ProgressBar)findViewById(R.id.reciteProgressBar);
        explanationGroup = (ViewGroup)findViewById(R.id.explanationGroup);

        exitButton = (Button)findViewById(R.id.exit_button);
        exitButton.setOnClickListener(this);

        firstMark = (ImageView)findViewById(R.id.firstMark);
        secondMark = (ImageView)findViewById(R.id.secondMark);

        firstGroup = (ViewGroup)findViewById(R.id.firstGroup);
        secondGroup = (ViewGroup)findViewById(R.id.secondGroup);

        kanjiText = (TextView)findViewById(R.id.kanjiTextView);
        explanationText = (TextView)findViewById(R.id.explanationTextView);

        wordGroup = (ViewGroup)findViewById(R.id.wordGroup);
        firstExplanation = (TextView)findViewById(R.id.firstExplanation);
        secondExplanation = (TextView)findViewById(R.id.secondExplanation);

        wordText = (TextView)findViewById(R.id.wordTextView);
        toneOneImage = (ImageView)findViewById(R.id.word_toneOne);
        toneTwoImage = (ImageView)findViewById(R.id.word_toneTwo);

        choiceGroup = (ViewGroup)findViewById(R.id.choiceGroup);
        knowGroup = (ViewGroup)findViewById(R.id.knowGroup);
        nextGroup = (ViewGroup)findViewById(R.id.nextGroup);

        firstChoiceTag = (TextView)findViewById(R.id.firstChoiceTag);
        secondChoiceTag = (TextView)findViewById(R.id.secondChoiceTag);

        mainColorView = findViewById(R.id.mainColorView);

        idontknowText = (TextView)findViewById(R.id.idontknowTextView);
        iKnowText = (TextView)findViewById(R.id.iknowTextView);
        nextText = (TextView)findViewById(R.id.nextTextView);

        expLabelText = (TextView)findViewById(R.id.expLabelTextView);
        sentenceLabelText = (TextView)findViewById(R.id.label_sentence);

        knowLabelText = (TextView)findViewById(R.id.knowLabelTextView);
        choiceLabelText = (TextView)findViewById(R.id.choiceLabelTextView);
        nextLabelText = (TextView)findViewById(R.id.nextLabelTextView);

        choiceLabelText.setOnClickListener(this);

        explainContentArea = findViewById(R.id.explainContentArea);
        explainContentArea.setOnClickListener(this);

        wordCard = (CardView)findViewById(R.id.wordCard);
        wordCard.setOnClickListener(this);

        idontknowText.setOnClickListener(this);
        iKnowText.setOnClickListener(this);
        nextText.setOnClickListener(this);

        wordGroup.setOnClickListener(this);
        firstGroup.setOnClickListener(this);
        secondGroup.setOnClickListener(this);

        AppUtils.setTextLocale(wordText, Locale.JAPANESE);
        AppUtils.setTextLocale(kanjiText, Locale.JAPANESE);
        AppUtils.setTextLocale(sentenceText, Locale.JAPANESE);

        wordText.setText("");
        kanjiText.setText("");
        explanationText.setText("");
        sentenceText.setText("");
        sentenceTranslationText.setText("");

        String bookName = FileHelper.getBaseName(NoteBookManager.getNoteBook().GetBookName());
        boolean hasChinese = false;
        // The kana book gets its own labels for the explanation, know, choice and next texts.
        if (bookName.equals("日语五十音")) {
            hasChinese = true;
        }

        if (hasChinese) {
            expLabelText.setText("假名");
            knowLabelText.setText("请回忆假名并判断是否认识");
            choiceLabelText.setText("我不知道选哪个假名");
            nextLabelText.setText("请阅读罗马音和假名");
        }

        if (colorRes != 0)
            mainColorView.setBackgroundColor(ContextCompat.getColor(this, colorRes));

        // Ripple backgrounds and the status bar colour need API 21. They are applied only when the
        // theme's selectable background is a RippleDrawable.
        if (Build.VERSION.SDK_INT >= 21) {
            TypedArray ta = obtainStyledAttributes(
                    new int[] { android.R.attr.selectableItemBackground });
            if (ta.getDrawable(0) instanceof RippleDrawable)
            {
                RippleDrawable drawable = (RippleDrawable) ta.getDrawable(0);
                RippleDrawable drawable2 = (RippleDrawable) ta.getDrawable(0);

                if (colorRes != 0) {
                    int dark1 = ContextCompat.getColor(this, colorRes);
                    // The status bar uses a darker shade of the lesson colour.
                    int dark2 = AppUtils.darkenColor(dark1);
                    getWindow().setStatusBarColor(dark2);
                }

                // add ripple color for card view
                wordText.setBackground(drawable);
                sentenceGroupAlt.setBackground(drawable2);
            }
            // The TypedArray must be recycled after use.
            ta.recycle();
        }
    }

    /**
     * Returns the session flags and stages to their start values; onCreate calls it before binding
     * views.
     */
    private void resetState()
    {
        collectedState = false;
        expectingNext = false;
        isKana = false;
        hasHandwriting = false;
        handwritingActive = false;
        exitingNormally = false;
        transitioning = false;
        layoutMode = 0;
        stage = 0;
    }

    /**
     * Every finish plays the scale-and-fade exit animation. Callers that want no animation
     * override it right after calling finish.
     */
    @Override
    public void finish()
    {
        super.finish();
        overridePendingTransition(R.anim.activity_none, R.anim.activity_scale_alpha_out);
    }

    /**
     * Back does not leave directly; it asks first through the exit dialog.
     */
    @Override
    public void onBackPressed() {
        showExitDialog();
    }

    /**
     * Shrinks the overlay in a circle from its full diagonal to 28 dp around the reveal button's
     * centre, then finishes with no transition. The button's screen y minus the overlay's screen
     * top gives coordinates relative to the overlay, as the reveal API needs.
     */
    private void hideRevealOverlay()
    {
        int[] loc = new int[2];
        revealOverlay.getLocationOnScreen(loc);
        int offset = loc[1];

        float radius = (float)Math.hypot(revealOverlay.getWidth(), revealOverlay.getHeight());
        float radius2 = AppUtils.dpToPx(this, 28.0f);

        int[] loc2 = new int[2];
        revealButton.getLocationOnScreen(loc2);
        loc2[0] += revealButton.getWidth() / 2;
        loc2[1] += revealButton.getHeight() / 2 - offset;

        long duration = 350;
        android.animation.Animator ani = ViewAnimationUtils.createCircularReveal(revealOverlay, loc2[0], loc2[1], radius, radius2);
        ani.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation)
            {
                getWindow().setStatusBarColor(Color.TRANSPARENT);

                revealOverlay.setElevation(20);
                revealButton.show();
            }

            @Override
            public void onAnimationEnd(Animator animation)
            {
                revealOverlay.setBackgroundColor(getResources().getColor(android.R.color.transparent));
                revealOverlay.setVisibility(View.GONE);
                revealOverlay.setElevation(0);

                finish();
                overridePendingTransition(0,0);
            }
        });
        ani.setInterpolator(new androidx.interpolator.view.animation.LinearOutSlowInInterpolator());
        ani.setDuration(duration);
        ani.start();
    }

    /**
     * Briefly lifts the word card as tap feedback: elevation goes 3 dp to 6 dp in 150 ms, then
     * back in 120 ms. Below API 21 nothing happens.
     */
    private void animateCardElevation()
    {
        // check api support
        if (Build.VERSION.SDK_INT < 21) {
            return;
        }

        CardElevationHelper helper = new CardElevationHelper(wordCard);
        float h1 = AppUtils.dpToPx(this, 3.0f);
        float h2 = AppUtils.dpToPx(this, 6.0f);
        ValueAnimator a1 = ObjectAnimator.ofFloat(helper, "cardElevation", new float[] { h1, h2 });
        ValueAnimator a2 = ObjectAnimator.ofFloat(helper, "cardElevation", new float[] { h2, h1 });
        a1.setDuration(150);
        a2.setDuration(120);
        a1.start();

        a1.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                a2.start();
            }
        });
    }

    /**
     * Reverse of hideRevealOverlay: grows the overlay from a 28 dp circle at the button's centre
     * to its full diagonal in 375 ms, hiding the button when it starts.
     */
    private void revealFromButton()
    {
        int[] loc = new int[2];
        revealOverlay.getLocationOnScreen(loc);
        int offset = loc[1];

        float radius1 = AppUtils.dpToPx(this, 28.0f);
        float radius2 = (float)Math.hypot(revealOverlay.getWidth(), revealOverlay.getHeight());

        int[] loc2 = new int[2];
        revealButton.getLocationOnScreen(loc2);
        loc2[0] += revealButton.getWidth() / 2;
        loc2[1] += revealButton.getHeight() / 2 - offset;

        android.animation.Animator ani = ViewAnimationUtils.createCircularReveal(revealOverlay, loc2[0], loc2[1], radius1, radius2);
        ani.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation)
            {
                revealOverlay.setVisibility(View.VISIBLE);
                revealOverlay.setElevation(20);
                revealButton.hide();
            }

            @Override
            public void onAnimationEnd(Animator animation)
            {
                revealOverlay.setElevation(0);
            }
        });
        long duration = 375;
        ani.setInterpolator(new EaseQuadInOutInterpolator());
        ani.setDuration(duration);
        ani.start();
    }

    private void onReciteFinished()
    {
        // Sets the bar to 100 directly, because the per-word update does not run for the last
        // word.
        progressBar.setProgress(100);

        reciteFinished = true;

        // Results are committed before the cache stops and before IfChanged is checked, so the
        // save includes them.
        m_recite.ApplyChange();
        clearCache();
        if (NoteBookManager.getNoteBook().IfChanged())
            NoteBookManager.getNoteBook().jBookSave();

        StatTrackerHolder.getInstance().logAppEvent("z1_learn_finish");
        StatTrackerHolder.getInstance().markEndTime();
        StatTrackerHolder.getInstance().trackLearnTimeCost("z1_learn_finish_time_cost", StatTrackerHolder.getInstance().getElapsedSeconds());

        StatTrackerHolder.getInstance().trackUserGroup("ztk_learn_finish");
        StatTrackerHolder.getInstance().clearLessonCounter(lessonIndex);

        String bookName = FileHelper.getBaseName(NoteBookManager.getNoteBook().GetBookName());
        StatTrackerHolder.getInstance().saveLessonStats(bookName, sceneIndex, lessonIndex);

        QuestSyncClient.giveUpLocalQuest(2002);

        // Mode 1 advances the review turn, saves again because that may change the book, and
        // returns at once. Mode 2 shows a one-button dialog whose button and cancel both return
        // the result.
        if (reciteMode == 1) {
            EventBus.getDefault().post(new UiStateHolders.ReviewFinishedEvent());
            m_recite.IncreaseReviewTurn();

            if (NoteBookManager.getNoteBook().IfChanged())
                NoteBookManager.getNoteBook().jBookSave();

            AppUtils.showToast("复习完成");

            finishWithResult();
            return;
        } else if (reciteMode == 2) {
            MaterialDialog.Builder b = new MaterialDialog.Builder(ActivityRecite.this);
            if (isKana)
                b.content("假名已记完");
            else
                b.content("单词已学完");
            b.positiveText("返回");
            b.callback(new MaterialDialog.ButtonCallback()
            {
                @Override
                public void onPositive(MaterialDialog dlg)
                {
                    dlg.dismiss();
                    finishWithResult();
                }
            });

            MaterialDialog d = b.build();
            d.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    finishWithResult();
                }
            });

            d.show();
            return;
        }

        if (NoteBookManager.getNoteBook().IfChanged())
            NoteBookManager.getNoteBook().jBookSave();

        // With a valid quest step the session returns right away, posting the step-done event
        // unless ignoreQuestEvent is set. Otherwise a non-cancelable dialog offers to relearn the
        // lesson or go back.
        if (questIndex != -1 && questStepIndex != -1) {
            if (!ignoreQuestEvent) {
                UiStateHolders.QuestStepDoneEvent event = new UiStateHolders.QuestStepDoneEvent(questIndex, questStepIndex);
                EventBus.getDefault().post(event);
            }

            AppUtils.showToast("学习完成");
            finishWithResult();
        } else {
            MaterialDialog.Builder b = new MaterialDialog.Builder(ActivityRecite.this);
            if (isKana)
                b.content("假名已记完");
            else
                b.content("单词已记完");
            b.positiveText("再学一遍");
            b.negativeText("返回");
            b.callback(new MaterialDialog.ButtonCallback() {
                @Override
                public void onPositive(MaterialDialog dlg) {
                    dlg.dismiss();

                    finishWithIdValue();
                }
                @Override
                public void onNegative(MaterialDialog dlg)
                {
                    dlg.dismiss();
                    finishWithResult();
                }
            });

            b.cancelable(false);

            MaterialDialog d = b.build();
            d.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    finishWithResult();
                }
            });
            d.show();
        }
    }

    /**
     * Routes each click by view id. For example, the first option passes firstChoiceIsRight, so
     * the tap's correctness comes from the chosen side's flag, and the collect button means
     * replay-answer while handwriting is active.
     */
    @Override
    public void onClick(View v)
    {
        if (v.getId() == R.id.idontknowTextView) {
            onIdontKnow();
        } else if (v.getId() == R.id.iknowTextView) {
            onKnowWord();
        } else if (v.getId() == R.id.choiceLabelTextView) {
            onIdontKnow();
        } else if (v.getId() == R.id.nextTextView) {
            if (handwritingActive) {
                chooseRightAndContinue();
            } else {
                onNextWrong();
            }
        } else if (v.getId() == R.id.firstGroup) {
            showAnswerResult(firstChoiceIsRight);
        } else if (v.getId() == R.id.secondGroup) {
            showAnswerResult(secondChoiceIsRight);
        } else if (v.getId() == R.id.sentenceGroup) {
            playSentence();
        } else if (v.getId() == R.id.collectFloatButton) {
            if (handwritingActive) {
                // The cross image holds no animation, so the kana animation is set again before
                // the answer plays.
                if (crossAnimationShown) {
                    crossAnimationShown = false;
                    handwritingBackgroundView.setAnimation(handwritingView.getKanaLottieViewIdId());
                }
                animationPlayingAnswer = true;
                onHandwritingFinished();
            } else {
                toggleWordBook();
            }
        } else if (v.getId() == R.id.teacherVideoHintGroup) {
            UserPrefs.setUserHint(true, "hint_video_pop_click");

            showBeginnerDialog(true);
        } else if (v.getId() == R.id.exit_button) {
            showExitDialog();
        } else if (v.getId() == R.id.explainContentArea
                || v.getId() == R.id.wordGroup
                || v.getId() == R.id.wordCard) {
            cacheCurrentWord();
            animateCardElevation();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recite_u2);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The session starts only when the notebook manager has words to learn and its session is
        // marked dirty; otherwise the activity finishes before any setup.
        if (NoteBookManager.isNothingToLearn()) {
            finish();
            return;
        }

        if (!NoteBookManager.session.dirty) {
            AppUtils.logError("recite incorrect stat finish");
            finish();
            return;
        }

        int lesson = getIntent().getIntExtra("com.bradedex.xz_cidao.VAL_LESSON", 0);
        int color = getIntent().getIntExtra("com.bradedex.xz_cidao.VAL_COLOR", 0);
        int mode = getIntent().getIntExtra("com.bradedex.xz_cidao.VAL_WORDS_MODE", 0);
        int repeatTimes = getIntent().getIntExtra("com.bradedex.xz_cidao.VAL_RECITE_REPEAT_TIMES", 1);
        sceneIndex = getIntent().getIntExtra("com.bradedex.xz_cidao.VAL_SCENE_IDX", 0);

        questIndex = getIntent().getIntExtra("com.bradedex.xz_cidao.VAL_QUEST_IDX", -1);
        questStepIndex = getIntent().getIntExtra("com.bradedex.xz_cidao.VAL_QUEST_STEP_ITEM_IDX", -1);

        ignoreQuestEvent = getIntent().getBooleanExtra("com.bradedex.xz_cidao.VAL_IGNORE_QUEST_DONE_EVENT", false);

        this.lessonIndex = lesson;
        if (color != 0)
            colorRes = color;
        // Any mode other than 0, 1 or 2 falls back to 0.
        if (mode == 0 || mode == 1 || mode == 2)
            reciteMode = mode;
        else
            reciteMode = 0;

        resetState();
        bindViews();

        random = new Random();
        // New Libary and Recite objects are built for each onCreate, and any previous ones are
        // disposed first.
        if (m_lib != null)
            m_lib.Dispose();
        m_lib = new Libary();
        m_lib.Initial();
        isKana = FileHelper.getBaseName(NoteBookManager.getNoteBook().GetBookName()).equals("日语五十音");
        hasHandwriting = isKana;

        if (m_recite != null)
            m_recite.Dispose();
        m_recite = new Recite();
        m_recite.Initial();

        // OpenDict
        boolean ret = m_lib.OpenDict(AppUtils.getDictPath());
        // Without the dictionary no explanations can load, so the session ends with a toast.
        if (!ret) {
            AppUtils.showToast("获取语句数据失败");
            finish();
            return;
        }

        NoteBook nb = NoteBookManager.getNoteBook();

        int size = nb.ShowSize();
        if (size == 0) {
            AppUtils.showToast("出错啦！没有找到单词。请重新选择。");
            finish();
            return;
        }
        // Every shown word of the notebook is selected, by index 0 to size - 1.
        int[] selectedWordsIds = new int[size];
        for (int i = 0; i < nb.ShowSize(); i++) {
            selectedWordsIds[i] = i;
        }

        // Lesson index 0 passes an empty list; any other index is passed as a one-element list.
        int[] incList = new int[0];
        int increaseList = lessonIndex;
        if (increaseList != 0)
            incList = new int[] { lessonIndex };

        // Repeats are at least 2 when the stub flag is off and at least 1 otherwise; for example,
        // an extra of 0 becomes 2 or 1.
        if (UserPrefs.isStubFlagOff()) {
            if (repeatTimes < 2)
                repeatTimes = 2;
        }
        if (repeatTimes < 1)
            repeatTimes = 1;
        int maxDisplay = 10;
        String defaultRepeatStrategy = "";
        // Handwriting sessions use the repeat_three strategy; others pass an empty strategy name.
        if (hasHandwriting) {
            defaultRepeatStrategy = "repeat_three";
        }

        m_recite.Set(nb.GetPnb(), selectedWordsIds, repeatTimes, maxDisplay, defaultRepeatStrategy, incList);
        // A queue that comes out empty ends the session, which keeps later code from dividing by a
        // zero totalCount.
        totalCount = m_recite.GetDataSize();
        if (totalCount == 0) {
            AppUtils.showToast("出错啦！数据准备错误。请重新选择。");
            finish();
            return;
        }

        // Needs the filled queue, so it must stay after m_recite.Set.
        downloadVoices();

        reciteFinished = false;
        // reciteFinished is cleared before the first word loads.
        startRecite();

        StatTrackerHolder.getInstance().markFirstTimeEvent("z1_first_learn");
        StatTrackerHolder.getInstance().trackReachEvent("z3_reach_learn", "");
        StatTrackerHolder.getInstance().trackNewUserEvent("z4_newuser_reach_learn", "");
        StatTrackerHolder.getInstance().logAppEvent("z1_learn_start");
        StatTrackerHolder.getInstance().markStartTime();
        // Registration comes after all early-finish checks, so the handwriting events reach a
        // fully set-up session.
        EventBus.getDefault().register(this);

        AppUtils.logInfo(String.format("Learn Bookname %s, Lesson %d, Mode %d",
                FileHelper.getBaseName(NoteBookManager.getNoteBook().GetBookName()), lessonIndex, reciteMode));

        if (!UserPrefs.isUserHint("hint_stage_learn")) {
            UserPrefs.setUserHint(true, "hint_stage_learn");
        }

        updateTeacherHint();

        QuestSyncClient.giveUpLocalQuest(2011);
    }

    /**
     * Pending delayed runnables are removed so none calls m_recite or the views after they are
     * disposed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (m_hdl != null)
            m_hdl.removeCallbacksAndMessages(null);
        AppCacheManager.getInstance().stop();
        if (!exitingNormally)
            clearCache();

        if (m_recite != null)
            m_recite.Dispose();
        if (m_lib != null)
            m_lib.Dispose();

        EventBus.getDefault().unregister(this);
    }

    /**
     * A correct result counts as right after 500 ms, and the recite ends once nothing is left.
     * Otherwise sound 2 plays, and after 500 ms the answer animation is replayed from the start.
     * transitioning is raised for the wait in both branches.
     */
    public void onEvent(UiStateHolders.HandwritingResultEvent event) {
        if (event.correct) {
            // transitioning blocks option taps during the 500 ms wait, in both branches.
            transitioning = true;
            m_hdl.postDelayed(new Runnable() {
                @Override
                public void run() {
                    transitioning = false;

                    m_recite.ChooseRight();
                    if (m_recite.GetDataSize() == 0) {
                        onReciteFinished();
                        return;
                    }

                    loadNextWord();
                }
            }, 500);
        } else {
            SoundEffectPlayerHolder.getInstance().playSound(2);
            transitioning = true;
            m_hdl.postDelayed(new Runnable() {
                @Override
                public void run() {
                    transitioning = false;
                    // The animation is reloaded only if the word is still a handwriting word when
                    // the delay ends; onHandwritingFinished then clears the canvas and starts
                    // segment 0.
                    if (handwritingActive) {
                        // replay animation for word
                        if (crossAnimationShown) {
                            crossAnimationShown = false;
                            handwritingBackgroundView.setAnimation(handwritingView.getKanaLottieViewIdId());
                        }
                        animationPlayingAnswer = true;
                    }
                    onHandwritingFinished();
                }
            }, 500);
        }
    }

    public void onEvent(UiStateHolders.CanvasSettledEvent event) {
    }

    /**
     * Stops any playing background animation as soon as the user starts a stroke, so it does not
     * run under the pen.
     */
    public void onEvent(UiStateHolders.StrokeStartEvent event)
    {
        if (handwritingBackgroundView != null) {
            if (handwritingBackgroundView.isAnimating()) {
                handwritingBackgroundView.cancelAnimation();
            }
        }
    }

    /**
     * Plays the segment whose index equals the number of strokes written; for example, 2 strokes
     * play range 2. After at least one stroke it waits 200 ms, and with none it plays at once.
     */
    public void onEvent(UiStateHolders.WriteAllKanaEvent event)
    {
        if (handwritingView.getHandWriteCount() > 0) {
            m_hdl.postDelayed(new Runnable() {
                @Override
                public void run() {
                    playAnimationFrames(handwritingView.getHandWriteCount());
                }
            }, 200);
        } else {
            playAnimationFrames(handwritingView.getHandWriteCount());
        }
    }

    /**
     * Leaving without a normal exit stops the cache so queued items do not keep playing in the
     * background.
     */
    @Override
    public void onPause()
    {
        super.onPause();

        StatTrackerHolder.getInstance().onActivityPaused(this);

        if (!exitingNormally)
            clearCache();
    }

    /**
     * Registers this activity as the application's current one and resumes stats timing.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        CiDaoApplication.setCurrentActivity(this);
        StatTrackerHolder.getInstance().onActivityResumed(this);
    }

}

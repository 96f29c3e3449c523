/*
 * Runs one screen of a sentence fill-in challenge: a question sentence from the activity's shared
 * MixRecite session is shown with the answer blanked, up to four word choices are offered, and the
 * chosen word is judged and then shown in place. loadQuestion fills the choices and decides
 * whether the sentence is drawn as ruby text in sentenceFuriganaView or as HTML in a plain
 * TextView; showSentence redraws it for each selection and result. The stage field moves from 0
 * (choosing) to 1 (memorizing) in finishQuestion. confirmStep, reached by the keyboard, onReset or
 * a ConfirmStepEvent, either evaluates the answer or removes the finished item and posts a
 * ChoiceRefreshEvent. Hearts, hint flags, the explanation card and exit statistics live on
 * ActivityComplexChallenge, which this fragment reads and writes directly.
 */
package com.bradedex.xz_cidao.ui;

import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bradedex.voltmemomobile.PackCore.MixRecite;
import com.bradedex.voltmemomobile.PackCore.NoteBook;
import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.base.StatTrackerHolder;
import com.bradedex.xz_cidao.base.ExpEncodeHolder;
import com.bradedex.xz_cidao.base.NoteBookManager;
import com.bradedex.xz_cidao.module.keyboard.KeyboardActionListener;
import com.bradedex.xz_cidao.tool.AppUtils;
import com.bradedex.xz_cidao.ui.event.UiStateHolders;
import com.bradedex.xz_cidao.ui.widget.furigana.FuriganaUtils;
import com.bradedex.xz_cidao.ui.widget.furigana.SentenceFuriganaView;

import lib.helper.app.cache.AppCacheManager;
import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SentenceChallengeFragment extends Fragment implements View.OnClickListener, KeyboardActionListener {
    /**
     * Reads the session from the host activity on every call, so the fragment and activity share
     * one MixRecite; onCreateView skips binding when this is null.
     */
    public MixRecite getRecite() {
        return getChallengeActivity().reciteSession;
    }
    private String furiganaText; // 带振假名的句子文本
    /**
     * Holds three full-width spaces where the answer goes; showSentence swaps that same run for
     * the user's choice, so both places must use the same placeholder.
     */
    private String blankedFuriganaText; // 带空白处理的振假名文本
    /**
     * Start and end passed to setRubyText to mark the answer; it stays {-1, -1} until
     * prepareFurigana fills it, and prepareFurigana refuses ruby mode unless end > start >= 0.
     */
    private int[] furiganaRange = new int[]{-1, -1}; // 带振假名的句子中的回答词汇范围
    /**
     * Set per question from prepareFurigana's result; when false, showSentence renders HTML into
     * sentenceTextView instead of sentenceFuriganaView.
     */
    private boolean furiganaMode = false;  // 是否用furigana模式呈现例句
    /**
     * Taken from sentenceTextView and passed to every setRubyText call.
     */
    private TextPaint sentencePaint;
    /**
     * Word (text before the pipe), kana (after the pipe), decrypted explanation and id of the
     * correct choice, all set in loadQuestion from choiceWordIds at GetRightIdx.
     */
    private String rightWord;
    private String rightKana;
    private String rightExplanation;
    private int rightWordId;

    /**
     * The cleared state is -1, empty string and -1; evaluateAnswer compares selectedWordId with
     * the correct id, so confirming with no selection is judged wrong unless the correct id is
     * itself -1.
     */
    private int selectedWordId;
    private String selectedWord;
    public int selectedIndex;

    /**
     * 0 while choosing, 1 after finishQuestion; the choice listener, the delayed check,
     * onSentenceTapped and confirmStep all branch on it.
     */
    protected int stage; /*0: choose, 1: memorize*/
    /**
     * Set before showSentence and showResultTag in evaluateAnswer because both read it;
     * loadQuestion resets it to 0.
     */
    private int answerState; /*0: not started, 1: right, 2: wrong*/

    // 回答部分
    protected TextView translationTextView;
    protected TextView choiceLabelView0;
    protected TextView choiceLabelView1;
    protected TextView choiceLabelView2;
    protected TextView choiceLabelView3;
    protected TextView choiceTextView0;
    protected TextView choiceTextView1;
    protected TextView choiceTextView2;
    protected TextView choiceTextView3;
    protected View choiceLine0;
    protected View choiceLine1;
    protected View choiceLine2;
    protected View choiceLine3;
    protected View choiceLine4;
    protected SentenceFuriganaView sentenceFuriganaView;
    protected ViewGroup choiceGroup0;
    protected ViewGroup choiceGroup1;
    protected ViewGroup choiceGroup2;
    protected ViewGroup choiceGroup3;
    private int unusedIndex;
    /**
     * Parallel lists: index i of choiceGroups, choiceLabelViews and choiceTextViews is the same
     * slot, while choiceLines holds choiceLine1 to choiceLine4, so choiceLine0 is handled on its
     * own.
     */
    protected ArrayList<ViewGroup> choiceGroups;
    protected ArrayList<View> choiceLines;
    protected ArrayList<TextView> choiceLabelViews;
    protected ArrayList<TextView> choiceTextViews;

    protected ViewGroup choiceGroup;
    protected ViewGroup mainColorGroup;

    // 例句部分
    protected TextView sentenceTextView;
    protected TextView resultTagView;
    private ViewGroup progressGroup;
    private View errorLine0;
    private View errorLine1;
    private View errorLine2;
    protected ViewGroup sentenceGroup;
    protected Button exitButton;
    /**
     * Word ids of the current choices from GetSentenceChoices, indexed by the tag on each choice
     * group; null until the first question loads.
     */
    private int[] choiceWordIds = null;

    /**
     * Carries the 200 ms delayed evaluation; onDestroy clears it.
     */
    private Handler handler = new Handler();

    private void onChoicesCleared() {
    }

    private void onQuestionReady() {
    }

    /**
     * Returns the screen to the choosing stage: hides the error lines showResultTag may have
     * shown, sets stage 0, shows the choices and sets the activity's action icon to step 0.
     */
    private void resetToQuestion() {
        errorLine0.setVisibility(View.GONE);
        errorLine1.setVisibility(View.GONE);
        errorLine2.setVisibility(View.GONE);
        stage = 0;
        choiceGroup.setVisibility(View.VISIBLE);
        getChallengeActivity().updateActionIconByStep(0);
    }

    /**
     * Drops the selection, blanks the answer in the sentence and restores every slot's default
     * background and text colors.
     */
    private void clearSelection(){
        selectedWordId = -1;
        selectedWord = "";
        selectedIndex = -1;

        // Draws with the current right* and furigana fields; when called from loadQuestion these
        // still belong to the previous question, so loadQuestion draws again after refreshing
        // them.
        showSentence("");

        // 重置选项按钮的颜色和背景
        for (int i = 0; i < choiceGroups.size(); i++) {
            AppUtils.setBackgroundRes(getActivity(), choiceGroups.get(i), R.drawable.while_line_button_selector);
            choiceLabelViews.get(i).setTextColor(getResources().getColor(R.color.sentence_choice_text_color));
            choiceTextViews.get(i).setTextColor(getResources().getColor(R.color.sentence_choice_text_color));
        }
    }
    /**
     * Attaches an empty argument bundle; the fragment takes its data from the host activity.
     */
    public static SentenceChallengeFragment newInstance() {
        SentenceChallengeFragment fragment = new SentenceChallengeFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Registration with the default EventBus lasts only from onStart to onStop, so
     * ConfirmStepEvent is handled only while the fragment is started.
     */
    @Override
    public void onStart() {
        super.onStart();

        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    /**
     * resetState runs before any view exists and also asks the activity to refresh its hint flag.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        resetState();
    }

    // 处理句子区域的点击
    private void onSentenceTapped() {
        // Taps on the sentence replay audio only after the answer is shown; in stage 0 they do
        // nothing.
        if (stage == 1) {
            // 已显示答案时，点击朗读
            playSentence();
        }
    }

    /**
     * Plays the audio keyed by the question sentence text through the shared cache manager.
     */
    private void playSentence() {
        AppCacheManager.getInstance().play(getRecite().GetQuestionSentence());
    }

    /**
     * Handles taps and keyboard-driven callOnClick on the four slots. A new choice is highlighted,
     * written into the sentence and, with hints on, may be auto-evaluated; a tap on the already
     * selected word clears it and plays that word's audio.
     */
    private View.OnClickListener choiceClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ViewGroup highlightedView = (ViewGroup) v;
            // A slot with no tag has never been filled by loadQuestion.
            if (highlightedView.getTag() == null) {
                return; // 如果没有标签（即空白区域），不执行任何操作
            }

            int index = (int) highlightedView.getTag();
            // A slot hidden for this question keeps its tag from an earlier one, so this bound is
            // what makes it ignore taps; e.g. with 3 choices, a stale tag 3 fails 3 < 3.
            if (index >= 0 && index < choiceWordIds.length) {
                int wordId = choiceWordIds[index];
                NoteBook book = NoteBookManager.getNoteBook();
                String combinedWord = book.ReadWord(wordId);
                String word = AppUtils.splitBeforePipe(combinedWord);

                // Choices are locked once the answer is judged; keyboard input reaches the
                // listener through callOnClick even while the choice area is hidden.
                if(stage == 1){
                    return;
                }

                // 检查当前点击的选项是否已经被选中
                if (wordId == selectedWordId) {
                    // 如果已经选中，则取消选中
                    clearSelection();
                    // Lets the activity clear any answer state it shows for the old selection.
                    getChallengeActivity().resetAnswerState();
                    AppCacheManager.getInstance().play(combinedWord);
                } else {
                    // 否则，高亮显示并记录当前选项
                    highlightChoice(index);

                    selectedWord = word;
                    selectedWordId = wordId;
                    selectedIndex =  index;

                    // Puts the word part (before the pipe) in the blank; the kana appears only
                    // after a correct evaluation.
                    showSentence(word);

                    // 检查答案是否正确
                    checkAnswerDelayed();
                }
                onChoicesCleared();
            }
        }
    };

    /**
     * Out-of-range indices return before any view is touched; the other slots are reset, and the
     * chosen one gets the pressed color as a plain background color plus main-color text.
     */
    private void highlightChoice(int selectedIndex) {
        if (selectedIndex < 0 || selectedIndex >= choiceGroups.size()) {
            return; // 防止索引越界
        }

        // 重置所有选项
        for (int i = 0; i < choiceGroups.size(); i++) {
            if (i != selectedIndex) {
                AppUtils.setBackgroundRes(getActivity(), choiceGroups.get(i), R.drawable.while_line_button_selector);
                choiceLabelViews.get(i).setTextColor(getResources().getColor(R.color.sentence_choice_text_color));
                choiceTextViews.get(i).setTextColor(getResources().getColor(R.color.sentence_choice_text_color));
            }
        }

        // 高亮显示选中的选项
        choiceGroups.get(selectedIndex).setBackgroundColor(getResources().getColor(R.color.line_button_pressed_color));
        choiceLabelViews.get(selectedIndex).setTextColor(getResources().getColor(R.color.zz_main_color));
        choiceTextViews.get(selectedIndex).setTextColor(getResources().getColor(R.color.zz_main_color));

    }

    /**
     * With hints off nothing happens here and the answer waits for confirmStep. With hints on, a
     * correct pick turns green at once and is evaluated 200 ms later, while a wrong pick only
     * resets the activity's answer state and is not judged here.
     */
    private void checkAnswerDelayed() {
        // 延迟检查答案以显示即时反馈
        if (getChallengeActivity().isHintShown()) {
            int curRightIdx = getRecite().GetRightIdx();
            int correctWordId = choiceWordIds[curRightIdx];
            if (selectedWordId == correctWordId) {
                // 高亮正确选项
                highlightCorrectChoices();
                // 延迟一段时间后评估回答
                handler.postDelayed(new Runnable() {
                    // The state is read again because within 200 ms the user may deselect, pick
                    // another choice or confirm by key (stage becomes 1); any of these skips this
                    // evaluation, so the same answer is not judged twice.
                    @Override
                    public void run() {
                        // 只有在选项确实被选中后，才执行评估
                        int curRightIdx = getRecite().GetRightIdx();
                        int correctWordId = choiceWordIds[curRightIdx];
                        if (stage == 0 && selectedWordId == correctWordId) {
                            evaluateAnswer();
                        }
                    }
                }, 200L);
            } else {
                getChallengeActivity().resetAnswerState();
            }
        }
    }

    /**
     * Colors green every slot whose word id equals rightWordId; slots beyond choiceWordIds.length
     * are left as they are.
     */
    private void highlightCorrectChoices() {
        for (int i = 0; i < choiceGroups.size(); i++) {
            if (i >= choiceWordIds.length) {
                break;
            }

            if (choiceWordIds[i] == rightWordId) {
                // 高亮显示正确选项
                choiceLabelViews.get(i).setTextColor(getResources().getColor(R.color.instant_right_green));
                choiceTextViews.get(i).setTextColor(getResources().getColor(R.color.instant_right_green));
            }
        }
    }

    /**
     * Compares selectedWordId with the id at GetRightIdx and moves to the memorize stage either
     * way. A right answer clears awaitingNextQuestion, counts a hint and shows the kana; a wrong
     * one sets awaitingNextQuestion, takes a heart, shows the chosen word and records the correct
     * word with the question type in the session.
     */
    private void evaluateAnswer() {
        // 检查回答的正确性并更新状态
        int curRightIdx = getRecite().GetRightIdx();
        int correctWordId = choiceWordIds[curRightIdx];

        //验证选中答案和正确答案
        if (selectedWordId == correctWordId) {
            // Set before showSentence because its furigana branch reads it to decide on
            // strike-through.
            getChallengeActivity().awaitingNextQuestion = false;
            answerState = 1; // 设置为正确
            getChallengeActivity().incrementHintCount();

            String rightAns = NoteBookManager.getNoteBook().ReadWord(selectedWordId);
            String rightKana = AppUtils.splitAfterPipe(rightAns);
            // In furigana mode this text equals rightKana, so showSentence draws the full ruby
            // text; in plain mode answerState 1 lets a bracketed sentence show its bracket
            // contents instead.
            showSentence(rightKana);

            // 在进入Memorize模式的同时，显示结果标签
            showResultTag(answerState);

            // 完成当前问题
            finishQuestion();
            EventBus.getDefault().post(new UiStateHolders.AnswerCheckedEvent(true));
        } else {
            getChallengeActivity().awaitingNextQuestion = true;
            loseHeart();
            answerState = 2; // 设置为错误

            // With nothing selected selectedWord is empty, so the sentence is drawn blank again.
            showSentence(selectedWord);

            // 在进入Memorize模式的同时，显示结果标签
            showResultTag(answerState);

            finishQuestion();

            NoteBook book = NoteBookManager.getNoteBook();
            String word = book.ReadWord(correctWordId);
            // The correct word, not the chosen one, is recorded for the lesson.
            NoteBookManager.session.recordLesson(word, getRecite().CurrentQuestionType());
            EventBus.getDefault().post(new UiStateHolders.AnswerCheckedEvent(false));
        }
    }


    /**
     * Review mode costs no hearts, and heartCount is only decremented while above 0, so this
     * method never makes it negative.
     */
    private void loseHeart() {
        if(getChallengeActivity().isReviewMode())
            return;

        if(getChallengeActivity().heartCount > 0){
            getChallengeActivity().heartCount--;
            getChallengeActivity().animateHeartBean();

        }
    }

    /**
     * Decides whether the question can be drawn as ruby text and, if so, builds furiganaText
     * (full) and blankedFuriganaText (answer blanked). It returns false, leaving plain mode, when
     * the looked-up markup or its simplified form is not valid ruby, or when either the source or
     * the mapped answer range is negative or empty.
     */
    private boolean prepareFurigana() {
        String questionSentence = getRecite().GetQuestionSentence();
        // 获取带Furigana标记的句子
        String furiganaSentence = ExpEncodeHolder.lookupExplain(questionSentence);

        // 判断是否有效HTML Ruby
        if (!FuriganaUtils.isValidRubyMarkup(furiganaSentence)) {
            return false;
        }

        // 格式化为简化的Ruby标记
        furiganaText = FuriganaUtils.simplifyRubyMarkup(furiganaSentence);
        // The answer's range is found from the word, its kana, the plain sentence and the raw
        // markup; mapRangeToRuby then converts it into offsets of the simplified text.
        furiganaRange = FuriganaUtils.findAnnotationRange(rightWord, rightKana, questionSentence, furiganaSentence);

        int[] mappedRange = FuriganaUtils.mapRangeToRuby(furiganaRange, furiganaText);

        // 最终启用检查
        if (!FuriganaUtils.isValidRubyMarkup(furiganaText)
                || furiganaRange[0] < 0 || furiganaRange[1] <= furiganaRange[0]
                || mappedRange[0] < 0 || mappedRange[1] <= mappedRange[0]) {
            return false;
        }

        // Set only after the checks pass; the plain branch of showSentence never reads it.
        sentencePaint = sentenceTextView.getPaint();
        // 检查是否需要处理振假名
        String baseText = furiganaText.substring(mappedRange[0], mappedRange[1]);
        // baseText is the answer's slice of the simplified ruby text; its extracted base text is
        // compared with the answer below to choose how to blank it.
        String presumedKana = FuriganaUtils.extractBaseText(baseText);
        String pureRightKana = rightKana.replace("～", "");
        String pureRightWord = rightWord.replace("～", "");
        // Falls back to the raw word when stripping the wave dash empties it, e.g. a rightWord of
        // just ～ stays ～.
        if(pureRightWord.length() == 0)
        {
            pureRightWord = rightWord;
        }

        // When the slice's base text is missing or is the answer itself, the whole ruby slice
        // becomes three full-width spaces; String.replace swaps every occurrence, so an identical
        // slice elsewhere in the sentence is blanked too.
        if (presumedKana == null || presumedKana.equals(pureRightKana) || presumedKana.equals(pureRightWord)) {
            // 遮盖回答区
            blankedFuriganaText = furiganaText.replace(baseText, "　　　");
        } else {
            // Otherwise the ruby slice is first replaced by its plain base text, the range is
            // remapped into that new string, and only the remapped slice is blanked.
            String blankedRubyText = furiganaText.replace(baseText, presumedKana);
            // 遮盖混合写回答区
            int[] blankedMappedRange = FuriganaUtils.mapRangeToRuby(furiganaRange, blankedRubyText);
            String blankedRubyRangeText = blankedRubyText.substring(blankedMappedRange[0], blankedMappedRange[1]);
            blankedFuriganaText = blankedRubyText.replace(blankedRubyRangeText, "　　　");
        }

        return true;
    }

    /**
     * Order matters: choices are filled before the right answer is read from them, prepareFurigana
     * needs rightWord and rightKana, and showSentence comes after prepareFurigana because it
     * branches on furiganaMode. An empty session returns at once; a failed PrepareQuestion or an
     * empty choice list shows a toast and finishes the activity.
     */
    private void loadQuestion() {
        if (getRecite().DataSize() == 0) {
            return;
        }
        resultTagView.setVisibility(View.INVISIBLE);

        // Runs before the right* fields change, so the blank it draws is redrawn by the later
        // showSentence call.
        clearSelection();
        onChoicesCleared();

        NoteBook book = NoteBookManager.getNoteBook();
        if (getRecite().PrepareQuestion()) {
            choiceWordIds = getRecite().GetSentenceChoices();

            // i outlives the first loop so the second starts at the first slot without a choice;
            // e.g. 3 choices fill slots 0 to 2 and hide slot 3.
            int i;
            // 加载并显示当前选项
            for (i = 0; choiceWordIds != null && i < choiceGroups.size() && i < choiceWordIds.length; i++) {
                TextView textView = choiceTextViews.get(i);
                TextView labelView = choiceLabelViews.get(i);

                ViewGroup choiceContainer = choiceGroups.get(i);
                labelView.setTextColor(getResources().getColor(R.color.sentence_choice_text_color));
                textView.setTextColor(getResources().getColor(R.color.sentence_choice_text_color));

                View line = choiceLines.get(i);
                String combinedWord = book.ReadWord(choiceWordIds[i]);
                String word = AppUtils.splitBeforePipe(combinedWord);

                AppUtils.setTextLocaleSafe(textView, Locale.JAPANESE);
                textView.setText(word);

                // The tag is the index into choiceWordIds that choiceClickListener reads.
                choiceContainer.setTag(i);
                choiceContainer.setVisibility(View.VISIBLE);
                line.setVisibility(View.VISIBLE);
            }

            // 隐藏未使用的选项视图
            for (; i < choiceGroups.size(); i++) {
                // Unused slots turn invisible, keeping their layout space, and their line stays
                // visible.
                ViewGroup choiceContainer = choiceGroups.get(i);
                View line = choiceLines.get(i);
                choiceContainer.setVisibility(View.INVISIBLE);
                line.setVisibility(View.VISIBLE);
            }

            // Checked after both loops, which tolerate null, so the slots are already reset when
            // the activity is finished.
            if (choiceWordIds == null || choiceWordIds.length == 0) {
                AppUtils.showLongToast("fail to load choice");
                getActivity().finish();
                return;
            }

            // 获取当前问题的正确答案ID
            int curRightIdx = getRecite().GetRightIdx();
            // GetRightIdx must lie within choiceWordIds; the right answer's word, kana and
            // explanation are all read under this id.
            int rightId = choiceWordIds[curRightIdx];

            // 读取并显示问题文本
            String combinedWord = book.ReadWord(rightId);
            String word = AppUtils.splitBeforePipe(combinedWord);
            String kana = AppUtils.splitAfterPipe(combinedWord);
            String explanation = book.ReadDecryptExplain(rightId);

            rightWord = word;
            rightKana = kana;
            rightExplanation = explanation;
            rightWordId = rightId;

            furiganaMode = prepareFurigana();

            showSentence("");

            translationTextView.setText(getRecite().GetQuestionTranslation());

            // 重置答案状态
            answerState = 0; // 0: not started
            // Restores stage 0 and the choice area after a previous question ended in stage 1.
            resetToQuestion();
        } else {
            AppUtils.showLongToast("无法开启例句闯关，可能是找不到例句。");
            getActivity().finish();
        }

    }

    /**
     * Redraws the question sentence with highltedText in the answer position; an empty string
     * means no selection and draws the blank. The furigana branch works on the ruby strings from
     * prepareFurigana, while the plain branch rebuilds HTML from the session's sentence on each
     * call.
     */
    private void showSentence(String highltedText)
    {
        if(furiganaMode) {
            // 使用带Furigana的SentenceFuriganaView
            sentenceTextView.setVisibility(View.GONE);
            sentenceFuriganaView.setVisibility(View.VISIBLE);

            // Strike-through is cleared on every draw and set again only for a shown wrong answer.
            sentenceFuriganaView.setStrikeThruText(false);


            // Empty text draws the blanked ruby, marking the three placeholder spaces from
            // furiganaRange[0] to furiganaRange[0] + 3; text equal to rightKana draws the full
            // ruby with the answer's own range.
            if (highltedText.length() == 0) {
                // 问题模式：使用欠缺的振假名文本
                sentenceFuriganaView.setRubyText(sentencePaint, blankedFuriganaText, furiganaRange[0], furiganaRange[0]+3);
            } else if(highltedText.equals(rightKana)) {
                // 答案正确：显示完整带Furigana文本
                sentenceFuriganaView.setRubyText(sentencePaint, furiganaText, furiganaRange[0], furiganaRange[1]);
            } else {
                // 开始显示用户的回答

                // 答错时，显示删除线
                if (getChallengeActivity().awaitingNextQuestion) {
                    // awaitingNextQuestion is true after a wrong evaluation, so the shown wrong
                    // answer is struck through.
                    sentenceFuriganaView.setStrikeThruText(true);
                }

                // 显示用户的回答
                String userAnswerFuriganaText = blankedFuriganaText.replace("　　　", highltedText);
                // The mark spans the inserted text, e.g. a three-character answer marks
                // furiganaRange[0] to furiganaRange[0] + 3.
                sentenceFuriganaView.setRubyText(sentencePaint,
                        userAnswerFuriganaText,
                        furiganaRange[0],
                        furiganaRange[0] + highltedText.length());
            }
        } else {
            // 不使用furigana，直接显示question句子
            sentenceTextView.setVisibility(View.VISIBLE);
            sentenceFuriganaView.setVisibility(View.GONE);

            String questionSentence = getRecite().GetQuestionSentence();

            //检查是否有[*]模式的应答索引
            Pattern pattern = Pattern.compile("\\[.*?\\]");
            // A bracketed token marks the answer position; the reluctant .*? stops at the first
            // closing bracket, and only the first match is used.
            Matcher matcher = pattern.matcher(questionSentence);
            String indexedAnswer = "";
            String indexlessAnswer = "";
            boolean shownWithIndex = false;
            if (matcher.find()) {
                // 如果找到匹配项，获取[]内的文本
                indexedAnswer = matcher.group(0);
                // A token longer than its two brackets has content, e.g. [abc] gives abc; an empty
                // [] leaves shownWithIndex false, so the kana or word is searched for instead.
                if(indexedAnswer.length() > 2) {
                    indexlessAnswer = indexedAnswer.substring(1, indexedAnswer.length() - 1);
                    shownWithIndex = true;
                }
            }

            String highlignedAnswer;
            if(highltedText.length() == 0) {
                // 此时没有选取，显示空白答案
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // On API 21 and above the blank is an underscore run in a font tag; older
                    // versions get underlined full-width spaces.
                    highlignedAnswer = "<font color='#ffffff'>______</font>";
                } else {
                    highlignedAnswer = "<u>　　　</u>";
                }
            } else {
                // 使用用户当前选择的答案显示句子
                highlignedAnswer = highltedText.replace("～", "");

                // 根据答题状态来高亮显示用户选择的答案
                int userAnswerState = answerState;
                // Only state 1 with a bracketed token differs, showing the bracket's contents
                // instead of the chosen text; states 0 and 2 wrap the chosen text the same way,
                // and any other value leaves it without markup.
                switch (userAnswerState) {
                    case 0: // 答题状态下，高亮显示用户选择的答案
                        highlignedAnswer = "<u><font color='#ffffff'>" + highlignedAnswer + "</font></u>";
                        break;
                    case 1: { // 回答正确
                        if(!shownWithIndex) {
                            highlignedAnswer = "<u><font color='#ffffff'>" + highlignedAnswer + "</font></u>";
                        } else {
                            highlignedAnswer = "<u><font color='#ffffff'>" + indexlessAnswer + "</font></u>";
                        }
                        break; }
                    case 2: // 回答错误
                        highlignedAnswer = "<u><font color='#ffffff'>" + highlignedAnswer + "</font></u>";
                        break;
                }
            }

            if(!shownWithIndex) {
                // Without a token the kana, minus wave dashes, is replaced first, then the raw
                // rightWord, each at every occurrence; if neither is in the sentence, a message
                // naming rightWord and the answer is shown instead.
                String purePrionKana = rightKana.replace("～", "");
                if(questionSentence.length() > 0 && purePrionKana.length() > 0 && questionSentence.contains(purePrionKana))
                {
                    //首选注音词进行操作
                    String hightedSentenceHtml = questionSentence.replace(purePrionKana, highlignedAnswer);
                    sentenceTextView.setText(Html.fromHtml(hightedSentenceHtml));
                } else if(questionSentence.length() > 0 && questionSentence.contains(rightWord)) {
                    // 若注音词在句子中未找到，则尝试寻找原完全写词
                    String hightedSentenceHtml = questionSentence.replace(rightWord, highlignedAnswer);
                    sentenceTextView.setText(Html.fromHtml(hightedSentenceHtml));
                } else {
                    //两者都未能成功替代，给出错误并同时给出参考文本
                    String hightedSentenceHtml = "数据出错，请选择： " + rightWord + ", " + highlignedAnswer;
                    sentenceTextView.setText(Html.fromHtml(hightedSentenceHtml));
                }
            } else {
                // With a token, that bracketed text is replaced wherever it occurs.
                String hightedSentenceHtml = questionSentence.replace(indexedAnswer, highlignedAnswer);
                sentenceTextView.setText(Html.fromHtml(hightedSentenceHtml));
            }
        }
    }

    /**
     * State 1 shows the right label. State 2 clears the label and, in plain mode only, shows one
     * error line per sentence line up to three; other line counts leave the lines unchanged, and
     * resetToQuestion hides them for the next question.
     */
    private void showResultTag(int answerState)
    {
        resultTagView.setVisibility(View.VISIBLE);

        switch (answerState) {
            case 1: { // 正确
                resultTagView.setText("正确");
                break;
            }
            case 2: { // 错误
                resultTagView.setText("");
                if(!furiganaMode) {
                    // 按句子行数显示错误标记线
                    int lines = sentenceTextView.getLineCount();
                    switch (lines) {
                        case 1: {
                            errorLine0.setVisibility(View.VISIBLE);
                            errorLine1.setVisibility(View.GONE);
                            errorLine2.setVisibility(View.GONE);
                            break;
                        }
                        case 2: {
                            errorLine0.setVisibility(View.VISIBLE);
                            errorLine1.setVisibility(View.VISIBLE);
                            errorLine2.setVisibility(View.GONE);
                            break;
                        }
                        case 3:
                            errorLine0.setVisibility(View.VISIBLE);
                            errorLine1.setVisibility(View.VISIBLE);
                            errorLine2.setVisibility(View.VISIBLE);
                            break;
                    }
                }
                break;
            }
        }
    }

    /**
     * The correct slot turns green and shows rightKana, a wrongly selected slot shows its own kana
     * on the pressed background, and all other slots become invisible. A selected slot then takes
     * the main color, which overrides the green when the correct slot was the one selected.
     */
    private void refreshChoices() {
        for (int i = 0; i < choiceGroups.size(); i++) {
            if (i >= choiceWordIds.length) {
                break;
            }

            if (choiceWordIds[i] == rightWordId) {
                // 高亮显示正确选项
                choiceLabelViews.get(i).setTextColor(getResources().getColor(R.color.instant_right_green));
                choiceTextViews.get(i).setTextColor(getResources().getColor(R.color.instant_right_green));
                AppUtils.setTextLocaleSafe(choiceTextViews.get(i), Locale.JAPANESE);
                choiceTextViews.get(i).setText(rightKana);
                // 正确选项同时被选中时保持按下背景
                if (i == selectedIndex) {
                    choiceGroups.get(i).setBackgroundColor(getResources().getColor(R.color.line_button_pressed_color));
                } else {
                    AppUtils.setBackgroundRes(getActivity(), choiceGroups.get(i), R.drawable.while_line_button_selector);
                }
            } else if (i == selectedIndex) {
                int wordId = choiceWordIds[i];
                NoteBook book = NoteBookManager.getNoteBook();
                String combinedWord = book.ReadWord(wordId);
                String kana = AppUtils.splitAfterPipe(combinedWord);
                AppUtils.setTextLocaleSafe(choiceTextViews.get(i), Locale.JAPANESE);
                choiceTextViews.get(i).setText(kana);
                choiceGroups.get(i).setBackgroundColor(getResources().getColor(R.color.line_button_pressed_color));
            } else {
                choiceGroups.get(i).setVisibility(View.INVISIBLE);
            }
            if (i == selectedIndex) {
                choiceLabelViews.get(i).setTextColor(getResources().getColor(R.color.zz_main_color));
                choiceTextViews.get(i).setTextColor(getResources().getColor(R.color.zz_main_color));
            }
        }

        // 控制选项之间的线
        for (int i = 0; i < choiceLines.size(); i++) {
            // choiceLines[i] is choiceLine(i+1), so list entries i and i-1 are choiceLine(i+1) and
            // choiceLine(i); e.g. selectedIndex 2 keeps choiceLine2 and choiceLine3. choiceLine0
            // is kept only for index 0, and with no selection (-1) every line hides.
            View line = choiceLines.get(i);
            if (i == selectedIndex || i == selectedIndex - 1) {
                line.setVisibility(View.VISIBLE);
            } else {
                line.setVisibility(View.INVISIBLE);
            }
        }
        if (selectedIndex == 0) {
            choiceLine0.setVisibility(View.VISIBLE);
        } else {
            choiceLine0.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Lays out the choices like refreshChoices but around the correct slot, whatever is selected.
     * If several slots hold rightWordId the last one sets correctAnswerId; if none does, it stays
     * -1 and every line, choiceLine0 included, is hidden.
     */
    private void showCorrectAnswerLayout() {
        int correctAnswerId = -1;
        for (int i = 0; i < choiceGroups.size(); i++) {
            if (i >= choiceWordIds.length) {
                break;
            }

            if (choiceWordIds[i] == rightWordId) {
                correctAnswerId = i;
                // 高亮显示正确选项
                choiceLabelViews.get(i).setTextColor(getResources().getColor(R.color.instant_right_green));
                choiceTextViews.get(i).setTextColor(getResources().getColor(R.color.instant_right_green));

                AppUtils.setTextLocaleSafe(choiceTextViews.get(i), Locale.JAPANESE);
                choiceTextViews.get(i).setText(rightKana);

                // 设置正确选项的背景颜色
                int answerBackgroundColor = getResources().getColor(R.color.line_button_pressed_color);
                choiceGroups.get(i).setBackgroundColor(answerBackgroundColor);
            } else {
                choiceGroups.get(i).setVisibility(View.INVISIBLE);
            }
        }

        for (int i = 0; i < choiceLines.size(); i++) {
            View line = choiceLines.get(i);
            if (i == correctAnswerId || i == correctAnswerId - 1) {
                line.setVisibility(View.VISIBLE);
            } else {
                line.setVisibility(View.INVISIBLE);
            }
        }

        if (correctAnswerId == 0) {
            choiceLine0.setVisibility(View.VISIBLE);
        } else {
            choiceLine0.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * A keyboard reset acts as confirm, the same step as the space key.
     */
    @Override
    public void onReset() {
        confirmStep();
    }

    /**
     * Maps 1 to 4 and a to d, in either case, to the four slots through callOnClick, which runs
     * choiceClickListener directly even on hidden views; that listener's tag, bound and stage
     * checks filter them. A single space confirms, and other text is ignored.
     */
    @Override
    public void onText(String text) {
        if(text.equals("1")||text.equals("a")||text.equals("A"))
        {
            choiceGroup0.callOnClick();
        } else if(text.equals("2")||text.equals("b")||text.equals("B")) {
            choiceGroup1.callOnClick();
        } else if(text.equals("3")||text.equals("c")||text.equals("C")) {
            choiceGroup2.callOnClick();
        } else if(text.equals("4")||text.equals("d")||text.equals("D")) {
            choiceGroup3.callOnClick();
        } else if(text.equals(" ")) {
            confirmStep();
        }
    }

    /**
     * In stage 0 this judges the current selection, even an empty one; in stage 1 it moves on. It
     * is reached from onReset, the space key and ConfirmStepEvent.
     */
    public void confirmStep() {
        switch (stage) {
            case 0: // 回答阶段
                evaluateAnswer();
                break;
            case 1: // 记忆阶段
                removeChoiceAndNext();
                break;
        }
    }

    /**
     * greenrobot EventBus delivers events to public onEvent methods by parameter type, so this
     * receives ConfirmStepEvent while registered.
     */
    public void onEvent(UiStateHolders.ConfirmStepEvent event) {
        confirmStep();
    }

    /**
     * stage becomes 1 first so that the delayed runnable, later choice taps and the next
     * confirmStep treat the question as finished; submitAnswer then shows the explanation card,
     * and only a correct answer plays the sentence audio.
     */
    private void finishQuestion() {
        stage = 1;
        choiceGroup.setVisibility(View.GONE);
        onQuestionReady();
        submitAnswer(answerState == 1);

        if(answerState == 1) {
            playSentence();
        }

        // 根据问题完成状态设置按钮状态
        getChallengeActivity().updateActionIconByStep(2);
    }

    /**
     * RemoveOneChoice gets keepData true only for a correct answer. The progress line animates
     * when the answer was right, when not in review mode, or when no data remain; e.g. a wrong
     * answer in review mode with items left does not animate it. The next question is not loaded
     * here; a ChoiceRefreshEvent is posted instead.
     */
    private void removeChoiceAndNext() {
        int curRightIdx = getRecite().GetRightIdx();
        boolean keepData = (answerState == 1);
        getRecite().RemoveOneChoice(curRightIdx, keepData);

        boolean shouldFinishSession = keepData || !getChallengeActivity().isReviewMode();
        boolean isAllDone = getRecite().DataSize() == 0;
        if (isAllDone) {
            shouldFinishSession = true;
        } else {
            // The explanation card is hidden only while items remain.
            refreshRecite();
        }
        if (shouldFinishSession) {
            getChallengeActivity().animateProgressLine();
        }
        EventBus.getDefault().post(new UiStateHolders.ChoiceRefreshEvent());
    }

    /**
     * The sentence area and the main color area both count as a sentence tap.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.sentenceGroup:
            case R.id.mainColorGroup:
                onSentenceTapped();
                break;
            case R.id.exit_button:
                showExitDialog();
                break;
            case R.id.ll_packman_container:
                getChallengeActivity().showHeartPurchaseDialog();
                break;
            default:
                break;
        }
    }

    /**
     * Looks up every view and builds the parallel slot lists; it must run before loadQuestion,
     * which writes through these fields. Each slot gets choiceClickListener, while the sentence
     * area, main color area and exit button use this fragment's onClick.
     */
    private void bindViews(View rootView) {
        choiceGroup = rootView.findViewById(R.id.choiceGroup);

        errorLine2 = rootView.findViewById(R.id.errorLine2);
        errorLine1 = rootView.findViewById(R.id.errorLine1);
        errorLine0 = rootView.findViewById(R.id.errorLine0);

        exitButton = rootView.findViewById(R.id.exit_button);
        exitButton.setOnClickListener(this);
        resultTagView = rootView.findViewById(R.id.resultTagTextView);

        progressGroup = rootView.findViewById(R.id.progressGroup);
        progressGroup.setVisibility(View.INVISIBLE);

        sentenceGroup = rootView.findViewById(R.id.sentenceGroup);
        sentenceGroup.setOnClickListener(this);

        mainColorGroup = rootView.findViewById(R.id.mainColorGroup);
        mainColorGroup.setOnClickListener(this);

        choiceLine0 = rootView.findViewById(R.id.choiceLine0);
        choiceLine1 = rootView.findViewById(R.id.choiceLine1);
        choiceLine2 = rootView.findViewById(R.id.choiceLine2);
        choiceLine3 = rootView.findViewById(R.id.choiceLine3);
        choiceLine4 = rootView.findViewById(R.id.choiceLine4);

        choiceLines = new ArrayList<>();
        choiceLines.add(choiceLine1);
        choiceLines.add(choiceLine2);
        choiceLines.add(choiceLine3);
        choiceLines.add(choiceLine4);

        choiceLabelView0 = rootView.findViewById(R.id.choiceLabel0);
        choiceLabelView1 = rootView.findViewById(R.id.choiceLabel1);
        choiceLabelView2 = rootView.findViewById(R.id.choiceLabel2);
        choiceLabelView3 = rootView.findViewById(R.id.choiceLabel3);

        choiceLabelViews = new ArrayList<>();
        choiceLabelViews.add(choiceLabelView0);
        choiceLabelViews.add(choiceLabelView1);
        choiceLabelViews.add(choiceLabelView2);
        choiceLabelViews.add(choiceLabelView3);

        choiceTextView0 = rootView.findViewById(R.id.choiceTextView0);
        choiceTextView1 = rootView.findViewById(R.id.choiceTextView1);
        choiceTextView2 = rootView.findViewById(R.id.choiceTextView2);
        choiceTextView3 = rootView.findViewById(R.id.choiceTextView3);

        choiceTextViews = new ArrayList<>();
        choiceTextViews.add(choiceTextView0);
        choiceTextViews.add(choiceTextView1);
        choiceTextViews.add(choiceTextView2);
        choiceTextViews.add(choiceTextView3);

        choiceGroup0 = rootView.findViewById(R.id.sentenceChoiceGroup0);
        choiceGroup1 = rootView.findViewById(R.id.sentenceChoiceGroup1);
        choiceGroup2 = rootView.findViewById(R.id.sentenceChoiceGroup2);
        choiceGroup3 = rootView.findViewById(R.id.sentenceChoiceGroup3);
        choiceGroups = new ArrayList<>();
        choiceGroups.add(choiceGroup0);
        choiceGroups.add(choiceGroup1);
        choiceGroups.add(choiceGroup2);
        choiceGroups.add(choiceGroup3);

        for (int i = 0; i < choiceGroups.size(); i++) {
            choiceGroups.get(i).setOnClickListener(choiceClickListener);
        }

        sentenceTextView = rootView.findViewById(R.id.sentenceTextView);
        sentenceFuriganaView = rootView.findViewById(R.id.sentence_furiganaView);

        translationTextView = rootView.findViewById(R.id.sentenceTranslationTextView);
        // The Japanese locale is set once on the plain sentence view; choice text views get it
        // each time their text is set.
        AppUtils.setTextLocaleSafe(sentenceTextView, Locale.JAPANESE);

        // A nonzero color resource from the activity overrides the main area's background.
        if (getChallengeActivity().backgroundColorRes != 0) {
            mainColorGroup.setBackgroundColor(getResources().getColor(getChallengeActivity().backgroundColorRes));
        }
    }

    /**
     * Without a session the bare layout is returned: views stay unbound, no question loads and the
     * activity's keyboardController is not pointed at this fragment.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                                 @Nullable Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(
                R.layout.fragment_sentence_challenge_u2, container, false);
        if (getRecite() == null)
            return rootView;

        bindViews(rootView);

        // 开始加载问题
        loadQuestion();
        // The activity is told the question is shown, then keyboard input is routed to this
        // fragment.
        getChallengeActivity().onPresentationDone();

        getChallengeActivity().keyboardController = this;

        return rootView;
    }

    private void resetState() {
        rightWord = "";
        rightKana = "";
        rightExplanation = "";

        selectedWordId = -1;
        selectedWord = "";
        selectedIndex = -1;

        getChallengeActivity().refreshHintFlag();
    }

    /**
     * The view is made invisible at once while a 175 ms alpha animation from 1 to 0 plays over it;
     * with fillAfter false the alpha is not kept, so the final state comes from the visibility set
     * first.
     */
    private void fadeOutView(View view) {
        view.setVisibility(View.INVISIBLE);
        Animation anim = new AlphaAnimation(1.0f, 0.0f);
        anim.setDuration(175L);
        anim.setFillAfter(false);
        anim.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationEnd(Animation animation) {
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationStart(Animation animation) {
            }
        });
        view.startAnimation(anim);
    }

    /**
     * Hides the activity's explanation card; called before a new card is shown and after a removal
     * that leaves items.
     */
    protected void refreshRecite() {
        getChallengeActivity().hideExplainCard();
    }

    /**
     * Replaces any shown explanation card with one for the correct word, passing its notebook
     * entry, the explanation saved in loadQuestion, the question sentence and translation, and
     * whether the answer was right.
     */
    private void submitAnswer(boolean wasRight) {
        refreshRecite();
        NoteBook book = NoteBookManager.getNoteBook();
        String combinedWord = book.ReadWord(rightWordId);
        String explanation = rightExplanation;
        String sentence = getRecite().GetQuestionSentence();
        String translation = getRecite().GetQuestionTranslation();
        getChallengeActivity().showExplainCard(wasRight, null,
                combinedWord, explanation, sentence, translation);
    }

    /**
     * The notebook is saved only when IfChanged reports changes, then the activity exits.
     */
    private void saveAndExit() {
        NoteBook book = NoteBookManager.getNoteBook();
        if (book.IfChanged())
            book.jBookSave();
        getChallengeActivity().exitChallenge();
    }

    /**
     * Screen width in pixels minus the pixel value AppUtils.dpToPx gives for 136 dp.
     */
    private int computeSentenceWidth() {
        DisplayMetrics metrics = new DisplayMetrics();
        getChallengeActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return metrics.widthPixels - AppUtils.dpToPx(getChallengeActivity(), 136.0F);
    }

    /**
     * The positive button only dismisses. The negative one logs abort statistics, split by whether
     * any hearts remain, then saves and exits.
     */
    public void showExitDialog() {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity());
        builder.content("结束闯关");
        builder.negativeText("结束")
                .positiveText("继续")
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        dialog.dismiss();
                    }

                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        dialog.dismiss();

                        StatTrackerHolder.getInstance().trackLessonDistribute("z2_challenge_abort_lesson_distribute", getChallengeActivity().lessonId);
                        if(getChallengeActivity().heartCount == 0) {
                            StatTrackerHolder.getInstance().logAppEvent("z2_challenge_abort_no_heart");
                            StatTrackerHolder.getInstance().trackChallengeAbort("z2_challenge_abort_no_heart_qtype", getRecite().CurrentQuestionType());
                        } else {
                            StatTrackerHolder.getInstance().trackChallengeAbort("z2_challenge_abort_has_heart_qtype", getRecite().CurrentQuestionType());
                        }

                        StatTrackerHolder.getInstance().logAppEvent("z1_challenge_abort");
                        StatTrackerHolder.getInstance().markEndTime();

                        StatTrackerHolder.getInstance().trackTimeCost("z1_challenge_abort_time_cost", StatTrackerHolder.getInstance().getElapsedSeconds());
                        StatTrackerHolder.getInstance().trackHeartNumber("z1_challenge_abort_heart_number", getChallengeActivity().heartCount);

                        // This is the share of data already passed, as a percent. For example, 5 of
                        // 20 left gives 75. A float division by a zero total gives -Infinity or NaN,
                        // and the int cast turns them into Integer.MIN_VALUE or 0.
                        int percentage = (int) (((getChallengeActivity().totalDataSize - getRecite().DataSize()) * 1.f / getChallengeActivity().totalDataSize) * 100);
                        StatTrackerHolder.getInstance().trackPassedPercentage("z1_challenge_abort_passed_percentage", percentage);

                        saveAndExit();
                    }

                });

        builder.cancelable(true);
        MaterialDialog dialog = builder.build();
        dialog.show();
    }

    /**
     * Re-dispatches a click on the selected slot; its word id equals selectedWordId, so
     * choiceClickListener takes its deselect branch, clearing the selection, resetting the
     * activity's answer state and playing the word. With no selection (-1) nothing happens, and in
     * stage 1 the listener returns early.
     */
    @Override
    public void onFinish() {
        // 通过点击选择的选项来确认选择
        if (selectedIndex != -1) {
            switch (selectedIndex) {
                case 0:
                    choiceGroup0.callOnClick();
                    break;
                case 1:
                    choiceGroup1.callOnClick();
                    break;
                case 2:
                    choiceGroup2.callOnClick();
                    break;
                case 3:
                    choiceGroup3.callOnClick();
                    break;
            }
        }
    }

    /**
     * Casts the host, so the fragment must be hosted by ActivityComplexChallenge; getActivity is
     * null while detached.
     */
    public ActivityComplexChallenge getChallengeActivity() {
        return (ActivityComplexChallenge) getActivity();
    }

    /**
     * Dropping all callbacks cancels a pending 200 ms evaluation so it cannot run against a
     * destroyed fragment.
     */
    public void onDestroy()
    {
        super.onDestroy();
        if(handler!= null) {
            handler.removeCallbacksAndMessages(null);
        }
    }
}

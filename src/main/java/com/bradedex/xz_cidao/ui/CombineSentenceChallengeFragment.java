/*
 * Runs one sentence-assembly question of a challenge: the player taps up to eight word cards to
 * rebuild an example sentence, and the fragment checks the result against the shared MixRecite
 * session held by ActivityComplexChallenge. Tapping a card toggles its index in selectedIndexes,
 * and updateSelection rebuilds the joined text and its furigana reading for the sentence view;
 * checkSelection then confirms a full match after a 200 ms delay. The space key, AdvanceEvent and
 * onReset all go through advanceOnEnter, which checks the answer in the choosing state or moves to
 * the next question in the answered state. questionState is shared by all handlers and gates
 * input, and loadNextQuestion must run before any of them so that choices and choiceReadings
 * exist.
 */
package com.bradedex.xz_cidao.ui;

import androidx.core.view.ViewCompat;

import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import lib.helper.app.cache.AppCacheManager;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bradedex.voltmemomobile.PackCore.MixRecite;
import com.bradedex.xz_cidao.CiDaoApplication;
import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.base.StatTrackerHolder;
import com.bradedex.xz_cidao.base.ExpEncodeHolder;
import com.bradedex.xz_cidao.base.NoteBookManager;
import com.bradedex.xz_cidao.module.keyboard.KeyboardActionListener;
import com.bradedex.xz_cidao.tool.AppUtils;
import com.bradedex.xz_cidao.ui.event.UiStateHolders;
import com.bradedex.xz_cidao.ui.widget.furigana.FuriganaSegment;
import com.bradedex.xz_cidao.ui.widget.furigana.FuriganaUtils;
import com.bradedex.xz_cidao.ui.widget.furigana.SentenceFuriganaView;
import com.wefika.flowlayout.FlowLayout;
import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

public class CombineSentenceChallengeFragment extends Fragment implements View.OnClickListener, KeyboardActionListener {
    /**
     * Matches the eight choice cards and text views bound in bindViews, and is used as the initial
     * capacity of both lists.
     */
    protected static int choiceCount = 8;
    protected SentenceFuriganaView sentenceFuriganaView;
    protected Button exitButton;
    protected TextView answerTextView;
    protected FlowLayout choiceFlowLayout;
    protected TextView choiceText0;
    protected TextView choiceText1;
    protected TextView choiceText2;
    protected TextView choiceText3;
    protected TextView choiceText4;
    protected TextView choiceText5;
    protected TextView choiceText6;
    protected TextView choiceText7;
    /**
     * Holds the eight choice text views in the same order as choiceButtons, so position i in both
     * lists is the same card.
     */
    protected ArrayList<TextView> choiceTexts;
    protected ViewGroup clearButton;
    protected CardView choiceButton0;
    protected CardView choiceButton1;
    protected CardView choiceButton2;
    protected CardView choiceButton3;
    protected CardView choiceButton4;
    protected CardView choiceButton5;
    protected CardView choiceButton6;
    protected CardView choiceButton7;
    /**
     * Holds the eight choice cards; a card's position here equals the choice index stored as its
     * tag by loadChoices.
     */
    protected ArrayList<CardView> choiceButtons;
    protected ViewGroup mainColorGroup;

    private ScrollView sentenceScrollView;
    private View errorLine2;
    private View errorLine1;
    private View errorLine0;
    /**
     * Concatenated text of the selected choices in tap order, rebuilt by updateSelection and read
     * through getSelectedText.
     */
    private String selectedText;
    private TextView answerStatView;
    /**
     * Reading text last shown in the sentence view, kept so highlightFurigana can re-render it
     * with a highlight range.
     */
    private String sentenceText;
    private TextView resultTagView;
    protected ViewGroup listenButton;
    /**
     * Return value of the last AppCacheManager play call; loadNextQuestion treats 0 as a failed
     * playback.
     */
    protected int audioStatus = 0;
    private ViewGroup progressGroup;
    private int spareCount;
    // 答案状态
    protected int answerResult;
    // 当前状态
    protected int questionState;
    /**
     * Choosing accepts card taps and clears; answered ignores them and makes advanceOnEnter go to
     * the next question.
     */
    protected static final int QUESTION_STATE_CHOICE = 0;
    protected static final int QUESTION_STATE_ANSWER = 1;
    /**
     * Main-thread handler for the delayed answer check; its pending callbacks are cleared in
     * onDestroy.
     */
    private Handler handler = new Handler();
    protected ViewGroup choicesSpellGroup;

    /**
     * Choices of the current question; selectedIndexes and each card tag are indexes into this
     * array.
     */
    protected String[] choices;
    /**
     * Per-choice display text with ruby markup, parallel to choices and filled by applyFurigana.
     */
    protected String[] choiceReadings;
    /**
     * Choice indexes in tap order; each index appears at most once, because a second tap removes
     * it instead of adding it.
     */
    protected ArrayList<Integer> selectedIndexes;

    public static CombineSentenceChallengeFragment newInstance() {
        CombineSentenceChallengeFragment fragment = new CombineSentenceChallengeFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Recomputes both the plain text and the reading text from selectedIndexes, then scrolls the
     * sentence to its end. The scroll is posted so that it runs after the view has laid out the
     * new, possibly longer text. Otherwise it would scroll to the old bottom and the newest piece
     * could stay hidden.
     */
    private void updateSelection() {
        selectedText = buildSelectedText();
        String selectedTextReading = buildReadingText();
        showSentence(selectedTextReading);
        ensureSelectedText();
        if (sentenceScrollView != null) {
            sentenceScrollView.post(new Runnable() {
                @Override
                public void run() {
                    sentenceScrollView.fullScroll(View.FOCUS_DOWN);
                }
            });
        }
    }

    /**
     * Swaps the listen button for the clear button; every path that changes or rejects a selection
     * calls it.
     */
    private void showClearButton() {
        listenButton.setVisibility(View.GONE);
        clearButton.setVisibility(View.VISIBLE);
    }

    /**
     * Builds choiceReadings from the ruby markup of the whole answer sentence. It uses the
     * simplified markup when that is still valid, and the raw markup otherwise. Kana-only or
     * symbol-only choices keep their own text, and any other choice gets its reading from
     * encodeRubies, falling back to the plain text when the result is empty. When the raw markup
     * is invalid, choiceReadings is the same array as the choices. When parsing yields no
     * segments, choiceReadings is left as it was.
     */
    private void applyFurigana(String[] choiceText) {
        String rawKanaStr = ExpEncodeHolder.lookupExplain(getMixRecite().GetCombineAnswer());
        if (FuriganaUtils.isValidRubyMarkup(rawKanaStr)) {
            String furiganaStr= FuriganaUtils.simplifyRubyMarkup(rawKanaStr);

            ArrayList<FuriganaSegment> segments;
            if (FuriganaUtils.isValidRubyMarkup(furiganaStr)) {
                segments = FuriganaUtils.parseRubies(furiganaStr);
            } else {
                segments = FuriganaUtils.parseRubies(rawKanaStr);
            }

            if (segments != null && segments.size() > 0) {
                choiceReadings = new String[choiceText.length];
                for (int t=0; t<choiceText.length; ++t) {
                    if (FuriganaUtils.isKanaOrSymbolOnly(choiceText[t])) {
                        choiceReadings[t] = choiceText[t];
                    } else {
                        String reading = FuriganaUtils.encodeRubies(choiceText[t], segments);

                        if (TextUtils.isEmpty(reading)) {
                            choiceReadings[t] = choiceText[t];
                        } else {
                            choiceReadings[t] = reading;
                        }
                    }
                }
            }
        } else {
            choiceReadings = choiceText;
        }
    }

    /**
     * Gathers the answer word, its explanation, the sentence and its translation from the session,
     * and passes them with the result to the activity's explanation card.
     */
    private void showAnswerDetail(boolean result) {
        startQuestionTimer();
        String answerWord = NoteBookManager.getNoteBook().ReadWord(getMixRecite().GetRightNoteBookIdxCombine());
        String answerExp = getMixRecite().GetRightExplainCombine();
        String answerSent = getMixRecite().GetCombineAnswer();
        String answerSentTrans = getMixRecite().GetCombineAnswerTranslation();

        getChallengeActivity().showExplainCard(result, null, answerWord, answerExp, answerSent, answerSentTrans);
    }

    /**
     * Joins the selected choices in tap order, e.g. choices {"私は","学生","です"} with selectedIndexes
     * [0,2] gives "私はです".
     */
    private String buildSelectedText() {
        String answer = "";

        for (int t = 0; t<selectedIndexes.size(); ++t) {
                int choiceIdx = selectedIndexes.get(t);
                String choice = choices[choiceIdx];
                answer += choice;
        }

        return answer;
    }

    /**
     * Same walk as buildSelectedText but over choiceReadings, so it relies on choiceReadings being
     * index-aligned with choices.
     */
    private String buildReadingText() {
        String answer = "";

        for (int t = 0; t<selectedIndexes.size(); ++t) {
            int choiceIdx = selectedIndexes.get(t);
            String reading = choiceReadings[choiceIdx];

            answer += reading;
        }

        return answer;
    }

    /**
     * Stops audio and writes the notebook only when it reports changes, then asks the activity to
     * end the challenge. It is used both for the abort dialog and for an oversized choice list.
     */
    private void saveProgress() {
        releaseAudio();
        if (NoteBookManager.getNoteBook().IfChanged()) {
            NoteBookManager.getNoteBook().jBookSave();
        }
        getChallengeActivity().exitChallenge();
    }

    private int computeAvailableWidth() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getChallengeActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        return displayMetrics.widthPixels - AppUtils.dpToPx(getChallengeActivity(), 136);
    }

    /**
     * A wrong answer costs no heart in review mode, and the count never goes below zero.
     */
    private void loseHeart() {
        if (getChallengeActivity().isReviewMode()) return;
        if (getChallengeActivity().heartCount > 0) {
            getChallengeActivity().heartCount--;
            getChallengeActivity().animateHeartBean();
        }
    }


    /**
     * Tells the session whether the finished question was answered correctly before it advances.
     * The progress line animates on a correct answer or outside review mode, and always when the
     * session has no data left. For example, a wrong answer in review mode with questions
     * remaining does not animate. ChoiceRefreshEvent is then posted for other listeners to load
     * the next question.
     */
    private void goToNextQuestion() {
        boolean isCorrect = answerResult == 1;
        getMixRecite().MoveToNextQuestionCombine(isCorrect);
        boolean shouldRefreshIcon = isCorrect || !getChallengeActivity().isReviewMode();
        if (getMixRecite().DataSize() != 0) {
            startQuestionTimer();
        } else {
            shouldRefreshIcon = true;
        }
        if (shouldRefreshIcon) {
            getChallengeActivity().animateProgressLine();
        }
        EventBus.getDefault().post(new UiStateHolders.ChoiceRefreshEvent());
    }

    /**
     * INVISIBLE rather than GONE keeps the card area's space, so the layout does not jump while
     * the explanation shows.
     */
    private void hideSpellGroup() {
        choicesSpellGroup.setVisibility(View.INVISIBLE);
    }

    private void updateChoiceVisibility() {
        if (Build.VERSION.SDK_INT >= 11) {
            choiceFlowLayout.getLayoutTransition().setDuration(175);
        }
        String[] choices = getMixRecite().GetCombineChoices();
        for (int i = 0; i < choices.length; i++) {
            CardView mLayout = choiceButtons.get(i);
            if (mLayout.getCardElevation() < 0.001) {
                mLayout.setVisibility(View.VISIBLE);
            } else {
                mLayout.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Calling play both starts the sentence audio and records its status, so loading a question
     * plays the sentence once.
     */
    private void fetchAudioStatus() {
        audioStatus = AppCacheManager.getInstance().play(getMixRecite().GetCombineAnswer());
    }

    private void playAnswerAudio() {
        AppCacheManager.getInstance().play(getMixRecite().GetCombineAnswer());
    }

    private void releaseAudio() {
        AppCacheManager.getInstance().stop();
    }

    // 点选后检查：完全匹配时延时确认答案，前缀不匹配时提示
    private void checkSelection() {
        // When the activity reports no hint shown, the selection is not checked at all; only the
        // clear button is shown.
        if (!getChallengeActivity().isHintShown()) {
            showClearButton();
            return;
        }
        String selectedText = getSelectedText();
        if (getMixRecite().CheckCombineChoiceMatch(selectedText)) {
            Runnable checkRunnable = new Runnable() {
                @Override
                public void run() {
                    String selectedText2 = getSelectedText();
                    if (questionState == QUESTION_STATE_CHOICE && getMixRecite().CheckCombineChoiceMatch(selectedText2)) {
                        onAnswerChecked();
                    }
                }};
            // The check runs again after 200 ms and only in the choosing state. A deselect in
            // between or an answer already checked by the advance key will not trigger a second
            // onAnswerChecked.
            handler.postDelayed(checkRunnable,200);
        } else {

            // A selection that is not yet a prefix of the answer resets the activity's answer
            // state right away; a valid partial prefix is left alone.
            if (!getMixRecite().AnswerStartWith(selectedText)) {
                getChallengeActivity().resetAnswerState();
                showClearButton();
            }
        }
    }

    /**
     * Resets every card, including hidden ones, to the unselected look.
     */
    private void resetChoiceColors() {
        for (int t=0; t<choiceButtons.size(); ++t) {
            setChoiceSelected(choiceButtons.get(t), false);
        }
    }

    private void hideResultViews() {
        resultTagView.setVisibility(View.INVISIBLE);
        answerStatView.setVisibility(View.INVISIBLE);
    }

    /**
     * Switches from the plain answer view to the furigana view; the plain view's paint is still
     * used so both render with the same text size.
     */
    private void showSentence(String sentence) {
        this.sentenceText = sentence;
        answerTextView.setVisibility(View.GONE);
        sentenceFuriganaView.setVisibility(View.VISIBLE);

        final TextPaint textPaint = answerTextView.getPaint();
        sentenceFuriganaView.setRubyText(textPaint, sentence, -1, -1);
    }

    // 选中时变色并去掉阴影，未选中时恢复
    private void setChoiceSelected(CardView container, boolean on) {
        if (on) {
            container.setCardBackgroundColor(getResources().getColor(R.color.cardview_pressed_color));
            container.setCardElevation(0);
        } else {
            container.setCardBackgroundColor(getResources().getColor(R.color.white));
            container.setCardElevation(AppUtils.dpToPx(getActivity(), 2));
        }
    }

    /**
     * Asks FuriganaUtils for the range of the selected pieces within the answer and highlights
     * that range in the reading text.
     */
    private void highlightFurigana() {
        final TextPaint textPaint = answerTextView.getPaint();
        String answer = getMixRecite().GetCombineAnswer();
        String selectedText = getSelectedText();
        int[] locs = FuriganaUtils.findRubyRange(choices, selectedIndexes, answer, selectedText);

        // Any missing, negative, reversed or out-of-bounds range falls back to highlighting the
        // whole sentence, e.g. length 10 with locs {3,12} highlights 0..10.
        if (locs == null || locs[0] < 0 || locs[1] < 0 || locs[0] > locs[1] || locs[1] > sentenceText.length() || locs[0] > sentenceText.length()) {
            sentenceFuriganaView.setRubyText(textPaint, sentenceText, 0, sentenceText.length());
        } else {
            sentenceFuriganaView.setRubyText(textPaint, sentenceText, locs[0], locs[1]);
        }
    }

    /**
     * answerResult 1 shows the "correct" label; 2 clears the label and highlights the sentence
     * instead; 0 (unanswered) shows nothing.
     */
    private void showResultStatus(int result) {
        if (result == 1) {
            answerStatView.setVisibility(View.VISIBLE);
            answerStatView.setText("正确");
        } else if (result == 2) {
            answerStatView.setVisibility(View.VISIBLE);
            answerStatView.setText("");
            highlightFurigana();
        }
    }

    private void layoutChoices() {
        String[] orderedChoices = getMixRecite().GetOrderedCombineChoices();

        if (orderedChoices.length <= 0 || orderedChoices.length > 8) {
            AppUtils.logError("error length");
            return;
        }

        if (orderedChoices.length == 1) {
            for (int i = 0; i < choices.length; i++) {
                CardView mLayout = choiceButtons.get(i);
                if (choices[i].equals(orderedChoices[0])) {
                    mLayout.setVisibility(View.VISIBLE);
                } else {
                    mLayout.setVisibility(View.INVISIBLE);
                }
            }
            return;
        }

        if (Build.VERSION.SDK_INT >= 11) {
            choiceFlowLayout.getLayoutTransition().setDuration(175);
        }

        choiceFlowLayout.removeAllViews();

        ArrayList<String> selectedSet = new ArrayList<String>();
        for (int t = 0; t<selectedIndexes.size(); ++t) {
            int choiceIdx = selectedIndexes.get(t);
            String choice = choices[choiceIdx];
            selectedSet.add(choice);
        }

        Collections.sort(selectedSet);

        for (int i = 0; i < orderedChoices.length; i++) {
            String choice = orderedChoices[i];

            CardView mLayout = choiceButtons.get(i);
            TextView mTextView = choiceTexts.get(i);

            AppUtils.setTextLocale(mTextView, Locale.JAPANESE);

            int foundIndex = Collections.binarySearch(selectedSet, choice);

            if (foundIndex >= 0 ) {
                selectedSet.remove(foundIndex);
                setChoiceSelected(mLayout, true);
            } else {
                setChoiceSelected(mLayout, false);
            }

            mTextView.setText(choice);
            mLayout.setTag(i);

            choiceFlowLayout.addView(mLayout);
        }
    }

    /**
     * Lowers a card to 1 dp while pressed and back to 2 dp on release or cancel. It returns false
     * so the click listener still receives the tap; in the answered state it does nothing.
     */
    private View.OnTouchListener choiceTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            if (questionState == QUESTION_STATE_ANSWER) {
                return false;
            }
            int action = motionEvent.getAction();
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    CardView tView = (CardView)view;
                    ViewCompat.setElevation(view, AppUtils.dpToPx(getChallengeActivity(),1));
                    tView.invalidate();
                    break;
                case MotionEvent.ACTION_MOVE:
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    tView = (CardView)view;
                    ViewCompat.setElevation(view, AppUtils.dpToPx(getChallengeActivity(),2));
                    tView.invalidate();
                    break;
            }
            return false;
        }
    };

    /**
     * Toggles the tapped card. An already-selected index is removed and the answer state reset; a
     * new one is appended and the partial sentence checked.
     */
    private View.OnClickListener choiceClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (questionState == QUESTION_STATE_ANSWER) return;
            CardView mLayout = (CardView)view;
            // The tag is the card's index into choices, set by loadChoices.
            int clickedIdx = (Integer)mLayout.getTag();
            int size = selectedIndexes.size();

            // 已选中的选项再次点击则取消选择
            boolean removeIdx = false;
            int selectedId = 0;
            // Searches from the end for the tapped index; since indexes are unique, at most one
            // match exists.
            for (selectedId = selectedIndexes.size()-1; selectedId >= 0; --selectedId) {
                if (selectedIndexes.get(selectedId) == clickedIdx) {
                    removeIdx = true;
                    break;
                }
            }

            if (removeIdx) {
                setChoiceSelected(mLayout, false);
                // selectedId is an int, so this removes by position and keeps the order of the
                // rest, e.g. [3,1,5] minus index 1 gives [3,5].
                selectedIndexes.remove(selectedId);
                updateSelection();

                getChallengeActivity().resetAnswerState();
                showClearButton();

            } else {
                setChoiceSelected(mLayout, true);
                selectedIndexes.add(clickedIdx);
                updateSelection();

                // Runs after updateSelection so that getSelectedText already includes the new
                // piece.
                checkSelection();
            }
        }
    };

    /**
     * Judges the current selection against the answer; a partial or empty selection reached
     * through advanceOnEnter counts as wrong. Either branch moves to the answered state and posts
     * AnswerCheckedEvent with the result.
     */
    private void onAnswerChecked() {
        String selectedText = getSelectedText();
        boolean result = getMixRecite().CheckCombineChoiceMatch(selectedText);
        // A wrong answer leaves the activity flagged as waiting before moving on.
        getChallengeActivity().awaitingNextQuestion = !result;
        if (result) {
            getChallengeActivity().incrementHintCount();
            answerResult = 1;
            showResultStatus(answerResult);
            enterAnsweredState();
            fetchAudioStatus();
            EventBus.getDefault().post(new UiStateHolders.AnswerCheckedEvent(true));
        } else {
            // A heart is taken before the result is shown, so the heart animation runs alongside
            // the highlight.
            loseHeart();

            answerResult = 2;

            showResultStatus(answerResult);

            enterAnsweredState();

            String answerWord = NoteBookManager.getNoteBook().ReadWord(getMixRecite().GetRightNoteBookIdxCombine());
            // Records the missed word with the current question type in the notebook session.
            NoteBookManager.session.recordLesson(answerWord, getMixRecite().CurrentQuestionType());

            EventBus.getDefault().post(new UiStateHolders.AnswerCheckedEvent(false));
        }
    }

    /**
     * Looks up all views and wires listeners. Both the background group and the listen button
     * replay audio, and the clear button clears the selection. All eight cards share one click
     * listener and one touch listener, which identify the card by its tag.
     */
    private void bindViews(View mFragmentView) {
        answerStatView = (TextView) mFragmentView.findViewById(R.id.answerStatTextView);
        resultTagView = (TextView)mFragmentView.findViewById(R.id.resultTagTextView);
        exitButton = (Button)mFragmentView.findViewById(R.id.exit_button);
        exitButton.setOnClickListener(this);
        mainColorGroup = (ViewGroup)mFragmentView.findViewById(R.id.mainColorGroup);
        mainColorGroup.setOnClickListener(this);
        errorLine2 = mFragmentView.findViewById(R.id.errorLine2);
        errorLine1 = mFragmentView.findViewById(R.id.errorLine1);
        errorLine0 = mFragmentView.findViewById(R.id.errorLine0);
        answerTextView = (TextView)mFragmentView.findViewById(R.id.answerTextView);
        sentenceFuriganaView = (SentenceFuriganaView)mFragmentView.findViewById(R.id.sentence_furiganaView);
        sentenceScrollView = (ScrollView)mFragmentView.findViewById(R.id.sentence_scrollView);
        // Keeps the scroll view from taking focus, so focus stays away from the sentence area.
        sentenceScrollView.setFocusableInTouchMode(false);
        sentenceScrollView.setFocusable(false);
        progressGroup = (ViewGroup)mFragmentView.findViewById(R.id.progressGroup);
        progressGroup.setVisibility(View.INVISIBLE);

        choiceText0 = (TextView) mFragmentView.findViewById(R.id.choiceTextView0);
        choiceText1 = (TextView) mFragmentView.findViewById(R.id.choiceTextView1);
        choiceText2 = (TextView) mFragmentView.findViewById(R.id.choiceTextView2);
        choiceText3 = (TextView) mFragmentView.findViewById(R.id.choiceTextView3);
        choiceText4 = (TextView) mFragmentView.findViewById(R.id.choiceTextView4);
        choiceText5 = (TextView) mFragmentView.findViewById(R.id.choiceTextView5);
        choiceText6 = (TextView) mFragmentView.findViewById(R.id.choiceTextView6);
        choiceText7 = (TextView) mFragmentView.findViewById(R.id.choiceTextView7);

        choiceTexts = new ArrayList<>(choiceCount);
        choiceTexts.add(choiceText0);
        choiceTexts.add(choiceText1);
        choiceTexts.add(choiceText2);
        choiceTexts.add(choiceText3);
        choiceTexts.add(choiceText4);
        choiceTexts.add(choiceText5);
        choiceTexts.add(choiceText6);
        choiceTexts.add(choiceText7);

        choiceButton0 = (CardView) mFragmentView.findViewById(R.id.choiceButton0);
        choiceButton1 = (CardView) mFragmentView.findViewById(R.id.choiceButton1);
        choiceButton2 = (CardView) mFragmentView.findViewById(R.id.choiceButton2);
        choiceButton3 = (CardView) mFragmentView.findViewById(R.id.choiceButton3);
        choiceButton4 = (CardView) mFragmentView.findViewById(R.id.choiceButton4);
        choiceButton5 = (CardView) mFragmentView.findViewById(R.id.choiceButton5);
        choiceButton6 = (CardView) mFragmentView.findViewById(R.id.choiceButton6);
        choiceButton7 = (CardView) mFragmentView.findViewById(R.id.choiceButton7);

        choiceButtons = new ArrayList<>(choiceCount);
        choiceButtons.add(choiceButton0);
        choiceButtons.add(choiceButton1);
        choiceButtons.add(choiceButton2);
        choiceButtons.add(choiceButton3);
        choiceButtons.add(choiceButton4);
        choiceButtons.add(choiceButton5);
        choiceButtons.add(choiceButton6);
        choiceButtons.add(choiceButton7);

        for (int i = 0; i < choiceButtons.size(); ++i) {
            choiceButtons.get(i).setOnClickListener(choiceClickListener);
            choiceButtons.get(i).setOnTouchListener(choiceTouchListener);
        }

        choicesSpellGroup = (ViewGroup)mFragmentView.findViewById(R.id.choicesSpellGroup);
        choiceFlowLayout = (FlowLayout)mFragmentView.findViewById(R.id.choiceFlowGroup);
        listenButton = (ViewGroup)mFragmentView.findViewById(R.id.listenButton);
        listenButton.setOnClickListener(this);
        clearButton = (ViewGroup)mFragmentView.findViewById(R.id.clearButton);
        clearButton.setOnClickListener(this);

        // 显示选项区
        choicesSpellGroup.setVisibility(View.VISIBLE);
        // A background colour resource of 0 means none was set, and the layout's own background
        // stays.
        if (getChallengeActivity().backgroundColorRes != 0) {
            mainColorGroup.setBackgroundColor(getResources().getColor(getChallengeActivity().backgroundColorRes));
        }
    }

    /**
     * An empty choices array lets the selection helpers run safely before the first question
     * loads.
     */
    private void initState() {
        selectedIndexes = new ArrayList<Integer>();
        choices = new String[0];
        getChallengeActivity().refreshHintFlag();
    }

    private void ensureSelectedText() {
        String selectedText = getSelectedText();
        int len = selectedText.length();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Selection state is created here, before onCreateView, because loadNextQuestion needs
        // selectedIndexes.
        System.gc();
        selectedText = "";
        initState();
    }

    /**
     * EventBus delivers AdvanceEvent here while the fragment is registered between onStart and
     * onStop.
     */
    public void onEvent(UiStateHolders.AdvanceEvent params) {
        advanceOnEnter();
    }

    /**
     * Sets the state first so that card taps and the pending delayed check are ignored from here
     * on; step 2 is the answered icon.
     */
    private void enterAnsweredState() {
        questionState = QUESTION_STATE_ANSWER;
        hideSpellGroup();
        showAnswerDetail(answerResult == 1);
        getChallengeActivity().updateActionIconByStep(2);
    }

    /**
     * Hides the three error lines and shows the cards again; step 0 is the choosing icon.
     */
    private void enterChoosingState() {
        errorLine0.setVisibility(View.GONE);
        errorLine1.setVisibility(View.GONE);
        errorLine2.setVisibility(View.GONE);
        questionState = QUESTION_STATE_CHOICE;
        choicesSpellGroup.setVisibility(View.VISIBLE);
        getChallengeActivity().updateActionIconByStep(0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.fragment_combine_sentence_challenge_u2, container,false);

        // Without a session the layout is returned unbound and no question is loaded.
        if (getMixRecite() == null) return fragmentView;

        bindViews(fragmentView);
        loadNextQuestion();
        getChallengeActivity().onPresentationDone();
        // Routes the activity's keyboard actions (onText, onReset) to this fragment.
        getChallengeActivity().keyboardController = this;
        return fragmentView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration is paired with onStop, so events are handled only while the fragment is
        // started.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops the pending delayed answer check so it cannot run after the fragment is destroyed.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }

    private void resetSelection() {
        selectedIndexes.clear();
        resetChoiceColors();
        updateSelection();
    }

    /**
     * Ignored once answered. Only visible cards are reset in colour, then the selection, the
     * sentence and the answer state are cleared.
     */
    private void clearSelection() {
        if (questionState == QUESTION_STATE_ANSWER) return;
        if (choiceButtons.size() == 0) return;

        for (int i = 0; i < choiceButtons.size(); i++) {
            CardView mLayout = choiceButtons.get(i);
            if (mLayout.getVisibility() != View.VISIBLE) continue;
            setChoiceSelected(mLayout, false);
        }

        selectedIndexes.clear();
        updateSelection();

        getChallengeActivity().resetAnswerState();
        showClearButton();
    }

    /**
     * Does nothing when the session has no data left. Otherwise it resets the result and audio
     * status and prepares the next question. If preparation fails, it shows a toast saying no
     * example sentence could be found and finishes the activity.
     */
    private void loadNextQuestion() {
        if (getMixRecite().DataSize() == 0) {
            return;
        }
        hideResultViews();
        answerResult = 0;
        audioStatus = 0;
        if (getMixRecite().PrepareQuestion()) {
        } else {
            AppUtils.showToast("无法开启例句闯关，可能是找不到例句。");
            getActivity().finish();
            return;
        }

        // The state must be set before loadChoices, whose updateSelection and card updates assume
        // the choosing state.
        enterChoosingState();

        loadChoices();

        showClearButton();

        fetchAudioStatus();
        // Playback failures are counted on the activity across questions, and the toast asking for
        // a connection or offline voice appears only for the first three.
        if (audioStatus == 0) {
            getChallengeActivity().audioFailCount++;
            if (getChallengeActivity().audioFailCount <= 3) {
                AppUtils.showToast("无法播放发音，请确保联网或已下载离线语音。");
            }
        }
    }

    private void saveAndFinish() {
        releaseAudio();
        if (NoteBookManager.getNoteBook().IfChanged()) {
            NoteBookManager.getNoteBook().jBookSave();
        }
        getActivity().finish();
    }

    /**
     * Tapping the background or the listen button replays the sentence; the exit button asks for
     * confirmation first.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.exit_button:
                showExitDialog();
                break;
            case R.id.mainColorGroup:
                playAnswerAudio();
                break;
            case R.id.clearButton:
                clearSelection();
                break;

            case R.id.listenButton:
                playAnswerAudio();
                break;
        }

    }

    /**
     * Clears the selection before replacing choices, so that no old index points into the new
     * array. More than eight choices cannot fit the cards, so the challenge is saved and exited.
     * Unused cards are set to GONE, so the flow layout does not reserve space for them.
     */
    protected void loadChoices() {
        selectedIndexes.clear();
        resetChoiceColors();
        updateSelection();
        String[] choices = getMixRecite().GetCombineChoices();

        if (choices.length > 8) {
            Toast.makeText(CiDaoApplication.getAppContext(), "Error Combine Choice", Toast.LENGTH_LONG).show();
            saveProgress();
            return;
        }
        int i;

        for (i = 0; i < choices.length; ++i) {
            CardView mLayout = choiceButtons.get(i);
            TextView mTextView = choiceTexts.get(i);

            AppUtils.setTextLocale(mTextView, Locale.JAPANESE);

            mTextView.setText(choices[i]);
            mLayout.setTag(i);
            mLayout.setVisibility(View.VISIBLE);
        }

        // choices is assigned before applyFurigana so that choices and choiceReadings describe the
        // same question.
        this.choices = choices;
        applyFurigana(choices);

        for(; i < choiceButtons.size(); ++i) {
            CardView mLayout = choiceButtons.get(i);
            TextView mTextView = choiceTexts.get(i);

            mTextView.setText("");
            mLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onText(String char_name) {
        if (char_name.equals(" ")) {
            advanceOnEnter();
        }
    }

    /**
     * In the choosing state this judges the current selection, even an incomplete one; in the
     * answered state it moves on.
     */
    public void advanceOnEnter() {
        switch (questionState) {
            case QUESTION_STATE_CHOICE:
                onAnswerChecked();
                break;
            case QUESTION_STATE_ANSWER:
                goToNextQuestion();
                break;
        }
    }

    /**
     * Only refreshes the activity's hint flag.
     */
    protected void startQuestionTimer() {
        getChallengeActivity().refreshHintFlag();
    }

    @Override
    public void onReset() {
        advanceOnEnter();
    }

    @Override
    public void onFinish() {

    }

    /**
     * Offers end and continue. Ending logs abort statistics, split by whether hearts remain, then
     * saves and exits through saveProgress. Continue only dismisses the dialog.
     */
    public void showExitDialog() {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity());
        builder.content("结束闯关");
        builder.negativeText("结束").positiveText("继续").callback(new MaterialDialog.ButtonCallback() {
            @Override
            public void onNegative(MaterialDialog dialog) {
                dialog.dismiss();
                StatTrackerHolder.getInstance().trackLessonDistribute("z2_challenge_abort_lesson_distribute", getChallengeActivity().lessonId);
                if (getChallengeActivity().heartCount == 0)  {
                    StatTrackerHolder.getInstance().logAppEvent("z2_challenge_abort_no_heart");
                    StatTrackerHolder.getInstance().trackChallengeAbort("z2_challenge_abort_no_heart_qtype", getMixRecite().CurrentQuestionType());
                } else {
                    StatTrackerHolder.getInstance().trackChallengeAbort("z2_challenge_abort_has_heart_qtype", getMixRecite().CurrentQuestionType());
                }

                StatTrackerHolder.getInstance().logAppEvent("z1_challenge_abort");
                StatTrackerHolder.getInstance().markEndTime();
                StatTrackerHolder.getInstance().trackTimeCost("z1_challenge_abort_time_cost", StatTrackerHolder.getInstance().getElapsedSeconds());
                StatTrackerHolder.getInstance().trackHeartNumber("z1_challenge_abort_heart_number", getChallengeActivity().heartCount);

                // Share of questions already passed, e.g. total 20 with 5 left gives (15/20)*100 =
                // 75.
                int percentage = (int)(((getChallengeActivity().totalDataSize - getMixRecite().DataSize()) * 1.0F / getChallengeActivity().totalDataSize) * 100);
                StatTrackerHolder.getInstance().trackPassedPercentage("z1_challenge_abort_passed_percentage", percentage);

                saveProgress();
            }

            @Override
            public void onPositive(MaterialDialog dialog) {
                dialog.dismiss();
            }
        });
        builder.cancelable(true);
        MaterialDialog materialDialog = builder.build();
        materialDialog.show();
    }

    protected String getSelectedText() {
        return selectedText;
    }

    /**
     * The recite session lives on the activity, so it is shared with anything else the activity
     * hosts.
     */
    public MixRecite getMixRecite() {
        return getChallengeActivity().reciteSession;
    }

    /**
     * Assumes the fragment is attached to ActivityComplexChallenge; the cast fails under any other
     * activity.
     */
    public ActivityComplexChallenge getChallengeActivity() {
        return (ActivityComplexChallenge)getActivity();
    }



}

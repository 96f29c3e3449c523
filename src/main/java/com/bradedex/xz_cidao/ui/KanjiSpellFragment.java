/*
 * Runs one kanji-spelling question at a time inside the challenge activity. The learner builds the
 * answer either by tapping choice cards or by typing on one of three keyboards: the layout in
 * keyboardLayout, a nine-key view or a handwriting view. Each input callback goes through
 * checkInput, which shows the typed text and strikes through any divergence from the expected
 * spelling. submitAnswer grades the text against the activity's MixRecite session and sets
 * lastResult; finishQuestion then sets answerState to 1, so the next submit press goes to
 * nextQuestion instead of grading again. Hearts, hint usage and review mode live on
 * ActivityComplexChallenge and are read and written from here. SubmitEvent arrives only while the
 * fragment is registered with EventBus, between onStart and onStop.
 */
package com.bradedex.xz_cidao.ui;

import androidx.core.view.ViewCompat;

import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bradedex.voltmemomobile.PackCore.MixRecite;
import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.base.StatTrackerHolder;
import com.bradedex.xz_cidao.base.NoteBookManager;
import com.bradedex.xz_cidao.module.JpKeyboard.JpHandwritingKeyboardView;
import com.bradedex.xz_cidao.module.JpKeyboard.JpIOKeyboardView;
import com.bradedex.xz_cidao.module.keyboard.KeyBoardView;
import com.bradedex.xz_cidao.module.keyboard.KeyboardActionListener;
import com.bradedex.xz_cidao.module.keyboard.KeyboardCallback;
import com.bradedex.xz_cidao.tool.AppUtils;
import com.bradedex.xz_cidao.tool.StringCompareTool;
import com.bradedex.xz_cidao.tool.UserPrefs;
import com.bradedex.xz_cidao.ui.event.UiStateHolders;
import com.bradedex.xz_cidao.ui.widget.furigana.FuriganaUtils;
import com.bradedex.xz_cidao.ui.widget.furigana.FuriganaView;
import com.wefika.flowlayout.FlowLayout;

import de.greenrobot.event.EventBus;
import lib.helper.app.cache.AppCacheManager;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Serves as click listener for its own buttons and as listener for all three keyboard views, so
 * every keyboard callback below lands on this one instance and shares its answer state.
 */
public class KanjiSpellFragment extends Fragment implements
        View.OnClickListener,
        KeyboardActionListener, KeyboardCallback, JpIOKeyboardView.Listener {

    //UI
    protected Button exitButton;
    /**
     * When the activity's backgroundColorRes is non-zero, bindViews paints this group with that
     * color; zero leaves the layout's own background.
     */
    protected ViewGroup mainColorGroup;

    private TextView answerStatTextView;
    protected TextView answerTextView;
    private FuriganaView furiganaView;
    /**
     * Paint taken from answerTextView. bindViews hides that view, but its paint still styles every
     * text handed to furiganaView.
     */
    private TextPaint answerPaint;

    private KeyBoardView keyboardView;
    private RelativeLayout keyboardLayout;
    private JpIOKeyboardView nineKeyKeyboardView;
    private JpHandwritingKeyboardView handwritingKeyboardView;
    protected ViewGroup clearButton;

    /**
     * Neither written nor read here; progress is drawn by the activity through
     * animateProgressLine.
     */
    private int progressValue;
    private ViewGroup progressGroup;

    private Button showRomajiKeyboardButton;

    //choices
    protected ViewGroup choicesSpellGroup;
    protected FlowLayout choiceFlowGroup;

    /**
     * Positions into choices, in tap order; the answer is the concatenation in that order, so
     * tapping slot 1 and then slot 0 yields choices[1] + choices[0].
     */
    protected ArrayList<Integer> selectedIndexes;
    //Logic
    private String currentAnswer;
    /**
     * Starts as an empty array in initData, which keeps the clear button hidden, and is replaced
     * with the two-slot array in reloadQuestion.
     */
    protected String[] choices;
    // 0: answering, 1: answer submitted
    protected int answerState;
    private TextView resultTagTextView;
    protected ViewGroup listenButton;
    /**
     * Reset to 0 in startQuestions and overwritten with AppCacheManager's play result after a
     * graded answer.
     */
    protected int memoryScore = 0;
    // 0: none, 1: right, 2: wrong
    protected int lastResult;

    /**
     * Carries the delayed re-checks and the icon reset; onDestroy drops anything still queued so
     * no runnable touches the activity after the fragment is gone.
     */
    private Handler handler = new Handler();

    /**
     * The arguments bundle is empty; everything the fragment needs comes from the host activity.
     */
    public static KanjiSpellFragment newInstance() {
        KanjiSpellFragment fragment = new KanjiSpellFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    ///////////////////////////////////////////////////////////////////////////
    // LifeCycle
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        System.gc();

        currentAnswer = "";

        // initData calls into the host activity, so the fragment must already be attached at this
        // point.
        initData();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_kanji_spell, container, false);

        // Without a recite session the bare layout is returned; no view field is bound and no
        // question starts.
        if (getMixRecite() == null) {
            return view;
        }

        bindViews(view);

        // Loads the first question before telling the activity that the presentation is done.
        startQuestions();

        getChallengeActivity().onPresentationDone();

        // Makes this fragment the activity's keyboard controller, so keyboard events the activity
        // forwards reach these callbacks.
        getChallengeActivity().keyboardController = this;

        // the spelling tip is shown only once
        if (!UserPrefs.isUserHint("kanji_spell_hint")) {
            UserPrefs.setUserHint(true, "kanji_spell_hint");
            AppUtils.showToast("现在，请拼写出对应的汉字表记。");
        }
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (handler != null) {
            // Removes both the 200 ms re-check runnables and the 400 ms icon reset.
            handler.removeCallbacksAndMessages(null);
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // Click Listener
    ///////////////////////////////////////////////////////////////////////////

    private View.OnClickListener choiceClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Cards stay frozen after submission until the next question resets them.
            if (answerState == 1)
                return;

            CardView targetButton = (CardView) v;

            // The tag is the slot index that reloadQuestion assigned.
            int idx = (int) targetButton.getTag();

            boolean isSelected = false;
            int selectListSize = selectedIndexes.size();
            int selectedIndex = -1;
            // Scans from the end to find where idx sits in the selection list; selectedIndex is
            // that list position, not the slot number.
            for (int i = selectedIndexes.size() - 1; i >= 0; i--) {
                if (selectedIndexes.get(i) == idx) {
                    isSelected = true;
                    selectedIndex = i;
                    break;
                }
            }

            if (isSelected) {
                setChoiceSelected(targetButton, false);

                // An int argument selects List.remove(int index), which removes by position;
                // passing the Integer value would instead call remove(Object).
                selectedIndexes.remove(selectedIndex);

                refreshAnswer();
                // Deselecting makes the answer incomplete again, so the activity's answer state is
                // reset and the clear button is re-evaluated.
                getChallengeActivity().resetAnswerState();
                updateSubmitVisibility();
            } else {
                setChoiceSelected(targetButton, true);
                selectedIndexes.add(idx);

                refreshAnswer();

                // Selecting may complete the answer, so the hint and auto-check logic runs only on
                // this branch.
                onChoiceSelectionChanged();
            }
        }
    };

    private View.OnTouchListener choiceTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Returning false in every case leaves the event to the click listener, which does the
            // real selection.
            if (answerState == 1)
                return false;

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    CardView cardButton = (CardView) v;
                    // Press lowers the card to 1 dp; release and cancel restore the 2 dp that
                    // setChoiceSelected uses for an unselected card.
                    ViewCompat.setElevation(v, AppUtils.dpToPx(getActivity(), 1));
                    cardButton.invalidate();
                    break;
                }
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL: {
                    CardView cardButton = (CardView) v;
                    ViewCompat.setElevation(v, AppUtils.dpToPx(getActivity(), 2));
                    cardButton.invalidate();
                    break;
                }
            }
            return false;
        }
    };

    /**
     * Ends the lesson by finishing the activity directly, unlike saveAndQuit, which goes through
     * exitChallenge.
     */
    private void finishChallenge()
    {
        //Count memory score
        flushMemory();

        // The notebook is written only when it reports a change.
        if(NoteBookManager.getNoteBook().IfChanged())
            NoteBookManager.getNoteBook().jBookSave();

        getActivity().finish();
    }

    /**
     * Rebuilds the answer from the selected cards and pushes it to the furigana display through
     * setCurrentAnswer.
     */
    private void refreshAnswer() {
        String answer = joinSelectedChoices();

        setCurrentAnswer(answer);

        refreshCurrentText();
    }

    private void updateSubmitVisibility() {
        if (answerState == 1) {
            clearButton.setVisibility(View.GONE);
        } else {
            // Shows the clear button only when every choice slot is selected. With two slots and
            // one selected it stays GONE; with both selected it becomes VISIBLE; an empty choices
            // array keeps it GONE.
            if (choices.length == 0 || choices.length != selectedIndexes.size()) {
                clearButton.setVisibility(View.GONE);
            } else {
                clearButton.setVisibility(View.VISIBLE);
            }
        }
    }

    private void showResult(boolean isRight) {
        // The previous explain card is hidden before the new one is shown.
        nextQuestionPreparation();

        String word = NoteBookManager.getNoteBook().ReadWord(getMixRecite().GetRightNoteBookIdxKS());
        String explain = NoteBookManager.getNoteBook().ReadDecryptExplain(getMixRecite().GetRightNoteBookIdxKS());

        ActivityComplexChallenge ac = (ActivityComplexChallenge) getActivity();

        String hira = "";
        String roma = "";

        // The basic explanation must have exactly two lines to be split into kana and romaji;
        // "かんじ\nkanji" gives hira "かんじ" and roma "kanji", while any other line count leaves both
        // empty.
        String explainString = ac.dictLibrary.GetExplainBasic(word);
        if (explainString.length() > 0) {
            String[] lines = explainString.split("\n");

            if (lines.length == 2) {
                hira = lines[0].trim();
                roma = lines[1].trim();
            }
        }
        getChallengeActivity().showExplainCard(isRight,null, word, explain, hira, roma);
    }

    /**
     * Concatenates in selectedIndexes order; an empty selection gives "".
     */
    private String joinSelectedChoices() {
        String answer = "";
        for (int i = 0; i < selectedIndexes.size(); i++) {
            int idx = selectedIndexes.get(i);
            answer += choices[idx];
        }

        return answer;
    }

    protected String getCurrentAnswer() {
        return currentAnswer;
    }

    /**
     * Keeps the stored answer and the rendered ruby text in step; the -1 arguments are passed
     * unchanged to setRubyText.
     */
    protected void setCurrentAnswer(String answer) {
        this.currentAnswer = answer;
        furiganaView.setRubyText(answerPaint, answer, -1, -1);
    }

    private int commonPrefixLength(String a, String b) {
        for (int i = 0; i < a.length() && i < b.length(); i++) {
            if (a.charAt(i) != b.charAt(i)) {
                return i;
            }
        }

        return 0;
    }

    private boolean isLessonOver() {
        return getChallengeActivity().usesKeyboardInput();
    }

    /**
     * Switches from keyboard input to the choice cards; it does nothing after submission or when
     * the activity requires keyboard input for this question type.
     */
    private void showSpellQuestion() {
        if (answerState == 1) {
            return;
        }

        if (getChallengeActivity().isKeyboardRequiredForType()) {
            return;
        }

        clearInput();
        keyboardView.clearInput();

        // Stores the keyboard-disabled preference before the activity re-reads its hint flag.
        UserPrefs.setKeyboardEnable(false);
        getChallengeActivity().refreshHintFlag();

        // The timer state is reset to 0 after 400 ms, on the handler field that onDestroy clears.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                getChallengeActivity().updateActionIconByStep(0);
            }
        }, 400L);


        // Both keyboards are hidden before the choice group appears, so only one input method is
        // visible at a time.
        keyboardLayout.setVisibility(View.GONE);
        nineKeyKeyboardView.setVisibility(View.GONE);

        choicesSpellGroup.setVisibility(View.VISIBLE);
        showRomajiKeyboardButton.setVisibility(View.VISIBLE);
    }

    /**
     * Saves progress the same way as finishChallenge but lets the activity handle the exit.
     */
    private void saveAndQuit() {
        //Count memory score
        flushMemory();

        if (NoteBookManager.getNoteBook().IfChanged())
            NoteBookManager.getNoteBook().jBookSave();

        getChallengeActivity().exitChallenge();
    }

    /**
     * setupKeyboardParams reads keyboardView, so keyboardView must be assigned first.
     */
    private void initKeyboards(View v) {
        keyboardLayout = (RelativeLayout) v.findViewById(R.id.keyboard);
        keyboardView = (KeyBoardView) v.findViewById(R.id.keyboard_layout);
        keyboardView.setKeyboardViewListener(this);
        this.setupKeyboardParams();

        nineKeyKeyboardView = (JpIOKeyboardView) v.findViewById(R.id.keyboard_jp_nine_key);
        nineKeyKeyboardView.setJpIOKeyboardViewListener(this);

        handwritingKeyboardView = v.findViewById(R.id.keyboard_jp_handwriting);
        handwritingKeyboardView.setKeyboardViewListener(this);

    }

    /**
     * An empty input only clears the display. Otherwise lowercase Latin letters are removed before
     * the prefix check, so "かんz" is checked as "かん", while the display keeps the full typed text.
     */
    private void checkInput(String inputText) {
        String rightAnswer = getMixRecite().GetSpellAnswerKS();

        if (inputText.length() == 0) {
            setCurrentAnswer(inputText);

            return;
        }

        // only the kana/kanji part is compared, romaji still being typed is dropped
        String answer = inputText.replaceAll("[a-z]", "");
        setCurrentAnswer(inputText);

        // A valid prefix is redrawn as plain ruby text; anything else is shown animated against
        // the expected spelling with strike-through.
        if (getMixRecite().AnswerStartWithKS(answer)) {
            furiganaView.setRubyText(answerPaint, currentAnswer, -1, -1);
        } else {
            showWrongAnswer(rightAnswer, currentAnswer, true);
        }
    }

    /**
     * usedHint follows whether the keyboard hint is visible at the moment of input; nextQuestion
     * later counts a hinted answer as wrong.
     */
    private void onTextInput(String preeditString) {
        if (keyboardView.getHintVisible()) {
            getChallengeActivity().usedHint = true;
        } else {
            getChallengeActivity().usedHint = false;
        }

        checkInput(preeditString);
        // This input path grades right away instead of waiting for a submit press.
        submitAnswer();
    }


    /**
     * Width left for the furigana text after subtracting 136 dp (64 + 72) from the screen width in
     * pixels.
     */
    private int calcFuriganaWidth() {
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getChallengeActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        return displaymetrics.widthPixels - AppUtils.dpToPx(getChallengeActivity(), 64 + 72);
    }


    /**
     * Review mode costs nothing, and the count never drops below zero because it is decremented
     * only while positive.
     */
    private void consumeHeart() {
        if (getChallengeActivity().isReviewMode()) {
            return;
        }

        if (getChallengeActivity().heartCount > 0) {
            getChallengeActivity().heartCount--;

            getChallengeActivity().animateHeartBean();
        }
    }

    private void nextQuestion() {
        boolean is_right = lastResult == 1;
        // A hinted answer is reported to the session as wrong even when lastResult is 1.
        if (getChallengeActivity().usedHint == true) is_right = false;
        getMixRecite().MoveToNextQuestionKS(is_right);

        // With questions left, progress advances unless this is review mode and the answer was
        // wrong; when the session is empty, progress always animates.
        boolean progressOnNext = is_right || !getChallengeActivity().isReviewMode();

        boolean updateProgress = true;

        if (getMixRecite().DataSize() != 0) {
            nextQuestionPreparation();
            updateProgress = progressOnNext;
        }

        if (updateProgress) {
            getChallengeActivity().animateProgressLine();
        }

        // Posted whether or not questions remain.
        EventBus.getDefault().post(new UiStateHolders.ChoiceRefreshEvent());
    }

    private void hideSpellGroup() {
        choicesSpellGroup.setVisibility(View.INVISIBLE);
    }

    /**
     * Reads the current word and stores what AppCacheManager's play returns as memoryScore.
     */
    private void loadMemoryScore() {
        String word = NoteBookManager.getNoteBook().ReadWord(getMixRecite().GetRightNoteBookIdxKS());
        memoryScore = AppCacheManager.getInstance().play(word);
    }

    /**
     * Same call as loadMemoryScore with the result ignored; the listen button triggers it.
     */
    private void updateMemory() {
        String word = NoteBookManager.getNoteBook().ReadWord(getMixRecite().GetRightNoteBookIdxKS());
        AppCacheManager.getInstance().play(word);
    }

    private void flushMemory() {
        AppCacheManager.getInstance().stop();
    }


    /**
     * Used when the hint is shown. A complete match locks both keyboards and re-checks after 200
     * ms: a still-matching answer is submitted and stays locked, and a changed answer unlocks. An
     * answer that is neither a match nor a valid prefix resets the activity's answer state; a
     * valid but incomplete prefix leaves everything unchanged.
     */
    private void checkChoiceAnswer() {
        String answer = getCurrentAnswer();

        String rightAnswer = getMixRecite().GetSpellAnswerKS();
        if (getMixRecite().CheckChoiceMatchKS(answer)) {
            keyboardView.setKeyboardInteractive(false);
            nineKeyKeyboardView.setKeyboardInteractive(false);

            // re-check after a short delay before submitting
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    String answer = getCurrentAnswer();
                    String rightAnswer = getMixRecite().GetSpellAnswerKS();

                    if (getMixRecite().CheckChoiceMatchKS(answer)) {
                        submitAnswer();

                        keyboardView.setKeyboardInteractive(false);
                        nineKeyKeyboardView.setKeyboardInteractive(false);
                    } else {
                        keyboardView.setKeyboardInteractive(true);
                        nineKeyKeyboardView.setKeyboardInteractive(true);
                    }

                }
            }, 200);

        } else if (!getMixRecite().AnswerStartWithKS(answer)) {
            getChallengeActivity().resetAnswerState();
            updateSubmitVisibility();
        }
    }

    private void onRefreshTextView() {
        // After 200 ms, submit only if the written answer is still complete.
        if (handwritingKeyboardView.getRightAnswer()) {
            // The runnable is queued on handler, so onDestroy cancels it if the fragment goes away
            // first.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (handwritingKeyboardView.getRightAnswer()) {
                        submitAnswer();
                    }
                }
            }, 200);
        }

    }

    /**
     * While the hint is shown, a selection is graded automatically; otherwise only the clear
     * button is re-evaluated.
     */
    private void onChoiceSelectionChanged() {
        if (getChallengeActivity().isHintShown()) {
            checkChoiceAnswer();
        } else {
            updateSubmitVisibility();
        }
    }

    /*
     * 选择清空后，重置选择框为白色
     * */
    private void resetChoiceButtons() {
        // Covers all eight slots, hidden ones included, unlike clearInput, which resets only
        // visible cards.
        for (int i = 0; i < choiceButtons.size(); i++) {
            setChoiceSelected(choiceButtons.get(i), false);
        }
    }

    private void hideResultStat() {
        answerStatTextView.setVisibility(View.INVISIBLE);
    }

    /**
     * Gives the expected spelling to every keyboard so each one can show its own hint when asked.
     */
    private void showRightAnswer() {
        String rightAnswer = getMixRecite().GetSpellAnswerKS();

        keyboardView.setRightAnswer(rightAnswer);

        nineKeyKeyboardView.setAnswerText(rightAnswer);

        handwritingKeyboardView.setHandwritingKeyboardRightAnswer(rightAnswer);
    }

    private void setupKeyboardParams() {
        Rect rect = new Rect();
        getActivity().getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
        // The top of the visible display frame is the height taken by the status bar, which the
        // keyboard uses for its layout.
        int statusBarHeight = rect.top;
        keyboardView.setKeyBroadParams(statusBarHeight);

        keyboardView.requestLayout();
        keyboardView.resetInput();
    }


    @SuppressWarnings("deprecation")
    private void setChoiceSelected(CardView cardView, boolean selected) {
        if (selected) {
            cardView.setCardBackgroundColor(getResources().getColor(R.color.cardview_pressed_color));
            cardView.setCardElevation(0);
        } else {
            cardView.setCardBackgroundColor(getResources().getColor(R.color.white));
            cardView.setCardElevation(AppUtils.dpToPx(getActivity(), 2));
        }
    }


    /**
     * Builds a span that strikes through the parts of answer that differ from rightAnswer; animate
     * is forwarded to the compare tool.
     */
    private void showWrongAnswer(String rightAnswer, String answer, boolean animate) {
        SpannableStringBuilder ssb = StringCompareTool.getInstance()
                .compare(rightAnswer, answer, StringCompareTool.AttributeType.STRIKE_THROUGH, animate);

        furiganaView.setWrongAttributedString(answerPaint, ssb);
    }

    private void showWrongAnswerCompare() {
        String rightAnswer = getMixRecite().GetSpellAnswerKS();
        String answer = getCurrentAnswer();
        showWrongAnswer(rightAnswer, answer, false);
    }

    /**
     * Keyboard type 2. Each show*Mode method stores its type first, so restoreKeyboardMode and
     * toggleKeyboardMode read the latest choice.
     */
    private void showHandwritingMode() {
        UserPrefs.setLastKeyboardType(2);

        keyboardLayout.setVisibility(View.GONE);
        keyboardView.clearInput();

        nineKeyKeyboardView.setVisibility(View.GONE);
        nineKeyKeyboardView.resetInput();

        handwritingKeyboardView.setVisibility(View.VISIBLE);
    }

    /**
     * Keyboard type 0 shows keyboardLayout and resets the other two keyboards.
     */
    private void showChoiceMode() {
        UserPrefs.setLastKeyboardType(0);

        answerTextView.setText("");
        keyboardLayout.setVisibility(View.VISIBLE);

        nineKeyKeyboardView.setVisibility(View.GONE);
        nineKeyKeyboardView.resetInput();

        handwritingKeyboardView.setVisibility(View.GONE);
        handwritingKeyboardView.reset();
    }

    /**
     * Types 0, 1 and 2 map to the three modes; any other stored value leaves the keyboards as they
     * are.
     */
    private void restoreKeyboardMode() {
        int type = UserPrefs.getLastKeyboardType();
        switch (type) {
            case 0:
                showChoiceMode();
                break;

            case 1:
                showNineKeyMode();
                break;

            case 2:
                showHandwritingMode();
                break;
        }
    }

    /**
     * Cycles 0 → 1 → 2 → 0 from the stored type; an unknown value does nothing.
     */
    private void toggleKeyboardMode() {
        int type = UserPrefs.getLastKeyboardType();
        switch (type) {
            case 0:
                showNineKeyMode();
                break;

            case 1:
                showHandwritingMode();
                break;

            case 2:
                showChoiceMode();
                break;
        }
    }


    /**
     * Keyboard type 1; the handwriting view is hidden but, unlike in showChoiceMode, not reset.
     */
    private void showNineKeyMode() {
        UserPrefs.setLastKeyboardType(1);

        answerTextView.setText("");

        nineKeyKeyboardView.setVisibility(View.VISIBLE);

        keyboardLayout.setVisibility(View.GONE);
        keyboardView.clearInput();

        handwritingKeyboardView.setVisibility(View.GONE);
    }

    @Override
    public void onInputCommitted(String str) {
        // The committed text is ignored; committing only moves to the next keyboard mode.
        toggleKeyboardMode();
    }

    /**
     * Status 1 marks the answer correct and, when the word holds kana besides its kanji, redraws
     * it as ruby text; status 2 clears the label and shows a static strike-through comparison.
     * Other values do nothing.
     */
    private void showAnswerFeedback(int status) {
        switch (status) {
            case 1: {

                answerStatTextView.setVisibility(View.VISIBLE);
                answerStatTextView.setText("正确");

                String word =  NoteBookManager.getNoteBook().ReadWord(getMixRecite().GetRightNoteBookIdxKS());
                String cnWord = AppUtils.extractKanji(word);
                String jpWord = AppUtils.extractKana(word);

                // A word that is only kanji leaves the display as the learner typed it.
                if(!cnWord.equals(word))
                {
                    // The first argument is the ratio of two dimensions truncated to int; for
                    // example, dimensions of 45 and 24 give 1.
                    String spellStr = FuriganaUtils.buildRuby(
                            (int)(getChallengeActivity().getResources().getDimension(R.dimen.zz_material_display2_45) / getChallengeActivity().getResources().getDimension(R.dimen.zz_material_headline_24)),
                            jpWord,
                            cnWord);

                    // Falls back to "{kanji;kana}" markup when the built ruby is empty or fails
                    // validation.
                    if(TextUtils.isEmpty(spellStr) || !FuriganaUtils.isValidRubyMarkup(spellStr))
                        spellStr = "{" + cnWord + ";" + jpWord + "}";

                    furiganaView.setRubyText(answerPaint, spellStr, -1, -1);
                }
                break;
            }

            case 2: {
                answerStatTextView.setVisibility(View.VISIBLE);
                answerStatTextView.setText("");

                showWrongAnswerCompare();
                break;
            }
        }
    }

    /**
     * The reverse of showSpellQuestion: re-enables the keyboard preference, brings back the last
     * keyboard mode and hides the choice cards.
     */
    private void resetToStart() {
        if (answerState == 1) {
            return;
        }

        clearInput();
        UserPrefs.setKeyboardEnable(true);

        getChallengeActivity().updateActionIconByStep(0);
        restoreKeyboardMode();

        choicesSpellGroup.setVisibility(View.GONE);
        showRomajiKeyboardButton.setVisibility(View.GONE);
    }

    private void startQuestions() {
        // An empty session leaves every field as it is.
        if (getMixRecite().DataSize() == 0) return;

        hideResultStat();

        lastResult = 0;
        memoryScore = 0;

        // answerState must be 0 before reloadQuestion so later clear calls are not skipped.
        resetState();
        reloadQuestion();

        updateSubmitVisibility();
    }

    private void refreshCurrentText() {
        getCurrentAnswer().length();
    }


    /**
     * Eight fixed card slots, filled from the layout in bindViews; choiceCount only sizes the
     * lists.
     */
    protected TextView choiceText0, choiceText1, choiceText2, choiceText3, choiceText4, choiceText5, choiceText6, choiceText7;
    protected ArrayList<TextView> choiceTextViews;
    protected static int choiceCount = 8;

    protected CardView choiceButton0, choiceButton1, choiceButton2, choiceButton3, choiceButton4, choiceButton5, choiceButton6, choiceButton7;
    protected ArrayList<CardView> choiceButtons;

    /**
     * Binds every view and listener; initKeyboards runs last because setupKeyboardParams needs the
     * activity window.
     */
    private void bindViews(View view) {

        answerStatTextView = (TextView) view.findViewById(R.id.answerStatTextView);
        resultTagTextView = (TextView) view.findViewById(R.id.resultTagTextView);

        exitButton = (Button) view.findViewById(R.id.exit_button);
        exitButton.setOnClickListener(this);

        mainColorGroup  = (ViewGroup) view.findViewById(R.id.mainColorGroup);
        mainColorGroup.setOnClickListener(this);

        answerTextView = (TextView) view.findViewById(R.id.answerTextView);
        furiganaView = (FuriganaView) view.findViewById(R.id.challenge_answerFuriganaView);

        progressGroup = (ViewGroup) view.findViewById(R.id.progressGroup);
        progressGroup.setVisibility(View.INVISIBLE);

        choiceText0 = (TextView) view.findViewById(R.id.choiceTextView0);
        choiceText1 = (TextView) view.findViewById(R.id.choiceTextView1);
        choiceText2 = (TextView) view.findViewById(R.id.choiceTextView2);
        choiceText3 = (TextView) view.findViewById(R.id.choiceTextView3);
        choiceText4 = (TextView) view.findViewById(R.id.choiceTextView4);
        choiceText5 = (TextView) view.findViewById(R.id.choiceTextView5);
        choiceText6 = (TextView) view.findViewById(R.id.choiceTextView6);
        choiceText7 = (TextView) view.findViewById(R.id.choiceTextView7);

        choiceTextViews = new ArrayList<>(choiceCount);
        choiceTextViews.add(choiceText0);
        choiceTextViews.add(choiceText1);
        choiceTextViews.add(choiceText2);
        choiceTextViews.add(choiceText3);
        choiceTextViews.add(choiceText4);
        choiceTextViews.add(choiceText5);
        choiceTextViews.add(choiceText6);
        choiceTextViews.add(choiceText7);

        choiceButton0 = (CardView) view.findViewById(R.id.choiceButton0);
        choiceButton1 = (CardView) view.findViewById(R.id.choiceButton1);
        choiceButton2 = (CardView) view.findViewById(R.id.choiceButton2);
        choiceButton3 = (CardView) view.findViewById(R.id.choiceButton3);
        choiceButton4 = (CardView) view.findViewById(R.id.choiceButton4);
        choiceButton5 = (CardView) view.findViewById(R.id.choiceButton5);
        choiceButton6 = (CardView) view.findViewById(R.id.choiceButton6);
        choiceButton7 = (CardView) view.findViewById(R.id.choiceButton7);

        choiceButtons = new ArrayList<>(choiceCount);
        choiceButtons.add(choiceButton0);
        choiceButtons.add(choiceButton1);
        choiceButtons.add(choiceButton2);
        choiceButtons.add(choiceButton3);
        choiceButtons.add(choiceButton4);
        choiceButtons.add(choiceButton5);
        choiceButtons.add(choiceButton6);
        choiceButtons.add(choiceButton7);

        // Both listeners go on every slot, including those that reloadQuestion later hides.
        for (int i = 0; i < choiceButtons.size(); ++i) {
            choiceButtons.get(i).setOnClickListener(choiceClickListener);
            choiceButtons.get(i).setOnTouchListener(choiceTouchListener);
        }

        choicesSpellGroup = (ViewGroup) view.findViewById(R.id.choicesSpellGroup);
        choiceFlowGroup = (FlowLayout) view.findViewById(R.id.choiceFlowGroup);
        listenButton = (ViewGroup) view.findViewById(R.id.listenButton);
        listenButton.setOnClickListener(this);

        clearButton = (ViewGroup) view.findViewById(R.id.clearButton);
        clearButton.setOnClickListener(this);

        choicesSpellGroup.setVisibility(View.VISIBLE);

        showRomajiKeyboardButton = (Button) view.findViewById(R.id.showRomajiKeyboardButton);
        showRomajiKeyboardButton.setOnClickListener(this);

        if (getChallengeActivity().backgroundColorRes != 0) {
            mainColorGroup.setBackgroundColor(getResources().getColor(getChallengeActivity().backgroundColorRes));
        }

        // The paint is read before answerTextView is hidden, and every later furigana call uses
        // it.
        answerPaint = answerTextView.getPaint();
        answerTextView.setVisibility(View.GONE);

        initKeyboards(view);
    }


    /**
     * answerState becomes 1 before the result card is shown, so input handlers ignore taps from
     * then on.
     */
    private void finishQuestion() {
        answerState = 1;

        hideSpellGroup();
        showResult(lastResult == 1);

        getChallengeActivity().updateActionIconByStep(2);
    }


    /**
     * Initializes the selection state before any view exists; the hint flag is refreshed only when
     * the activity is not using keyboard input.
     */
    private void initData() {
        selectedIndexes = new ArrayList<>();
        choices = new String[]{};

        if (!isLessonOver()) {
            getChallengeActivity().refreshHintFlag();
        }
    }

    private void resetState() {
        answerState = 0;
        getChallengeActivity().updateActionIconByStep(0);
    }

    /**
     * Clears the display and resets all eight cards, visible or not.
     */
    private void clearChoices() {
        clearAnswerInput();

        this.selectedIndexes.clear();
        resetChoiceButtons();
        refreshAnswer();
    }

    /**
     * Does nothing after submission. Otherwise it empties both keyboards and the visible cards,
     * then rebuilds the empty answer.
     */
    private void clearInput() {
        if (answerState == 1) {
            return;
        }

        keyboardView.clearInput();
        nineKeyKeyboardView.resetInput();

        for (int i = 0; i < choiceButtons.size(); ++i) {
            CardView view = choiceButtons.get(i);
            if (view.getVisibility() == View.VISIBLE) {
                setChoiceSelected(view, false);
            }
        }

        this.selectedIndexes.clear();
        refreshAnswer();
        getChallengeActivity().resetAnswerState();
        updateSubmitVisibility();
    }


    @Override
    public void onAnswerSubmitted(boolean ifDelete, String preeditString) {
        checkInput(preeditString);
        onSubmitPressed();
    }

    /**
     * Resets input, shows the kanji part of the word as the label, fills the first two slots with
     * "-" and hides the other six.
     */
    protected void reloadQuestion() {
        clearAnswerInput();
        this.selectedIndexes.clear();
        resetChoiceButtons();

        refreshAnswer();

        String word = NoteBookManager.getNoteBook().ReadWord(getMixRecite().GetRightNoteBookIdxKS());
        word = AppUtils.extractKanji(word);

        resultTagTextView.setText(String.format("%s", word));
        AppUtils.setTextLocale(resultTagTextView, Locale.JAPANESE);

        String[] usedChoices = {"-", "-"};

        int i;

        // Slots 0 and 1 get tags 0 and 1, which the click listener reads back as positions in
        // choices.
        for (i = 0; i < 2; ++i) {
            CardView button = choiceButtons.get(i);
            TextView tv = choiceTextViews.get(i);

            AppUtils.setTextLocale(tv, Locale.JAPANESE);
            tv.setText(usedChoices[i]);
            button.setTag(i);
            button.setVisibility(View.VISIBLE);
        }

        choices = usedChoices;

        for (; i < choiceButtons.size(); ++i) {
            CardView button = choiceButtons.get(i);
            TextView tv = choiceTextViews.get(i);

            tv.setText("");

            button.setVisibility(View.GONE);
        }


        // On the keyboard path the choice group becomes INVISIBLE, which keeps its space in the
        // layout; on the choice path both keyboards are hidden instead.
        if (isLessonOver()) {
            getChallengeActivity().updateActionIconByStep(0);
            getChallengeActivity().resetAnswerState();

            showRightAnswer();
            restoreKeyboardMode();

            choicesSpellGroup.setVisibility(View.INVISIBLE);

            showRomajiKeyboardButton.setVisibility(View.GONE);

        } else {
            showRightAnswer();

            keyboardLayout.setVisibility(View.GONE);
            nineKeyKeyboardView.setVisibility(View.GONE);

            choicesSpellGroup.setVisibility(View.VISIBLE);
            showRomajiKeyboardButton.setVisibility(View.GONE);
        }

    }



    @Override
    public void onSpecialKey(String keyType, String preeditString) {
        // Every special key re-checks the text first; only "refresh_textview" leads to a possible
        // automatic submit.
        checkInput(preeditString);

        if (keyType != null) {
            if (keyType.equals("refresh_textview")) {
                onRefreshTextView();
            }
        }
    }

    /**
     * A space acts as submit, Latin letters are passed to the keyboard view, and the three dash
     * variants become the long-vowel mark "ー". Any other text is ignored.
     */
    @Override
    public void onText(String hanja) {
        if(hanja.equals(" ")) //空格键的特殊使用
        {
            onSubmitPressed();
        }
        else if(hanja.matches("[a-zA-Z]+"))
        {
            keyboardView.onRelease(hanja);
        }
        else if(hanja.equals("－") || hanja.equals("——") || hanja.equals("-"))
        {
            keyboardView.onRelease("ー");
        }
    }

    @Override
    public void onCharKey(String keyType, String preeditString) {//九键
        // Switching on a null keyType throws NullPointerException; unknown key names are ignored.
        switch (keyType) {
            case "back":{
                checkInput(preeditString);
                break;
            }
            case "nine_key":
                // Mode switching is refused while the romaji hint is up, so the learner finishes
                // with the hinted keyboard.
                if(keyboardView.getHintVisible()){
                    Toast.makeText(getContext(), "无法切换键盘，请按提示输入。", Toast.LENGTH_SHORT).show();
                    }else{
                    toggleKeyboardMode();
                }
                break;
            case "finish":
            case "textview":
                onTextInput(preeditString);
                break;
            // Calls submitAnswer directly, bypassing the answerState dispatch in onSubmitPressed.
            case "submit_mode":
                submitAnswer();
                break;
            case "change_mode":
                // Blocked in the same way while the handwriting view is in help mode.
                if (handwritingKeyboardView.getKeyboardHandwritingHelpMode()) {
                    Toast.makeText(getContext(), "无法切换键盘，请按提示输入。", Toast.LENGTH_SHORT).show();
                } else {
                    toggleKeyboardMode();
                }
                break;
            case "help":
                keyboardView.showRomajiHelpDialog(getActivity());
                break;
        }
    }


    @Override
    public void onWordKey(String keyType, String preeditString) {
        // Only "back" is handled, by re-checking the remaining text.
        switch (keyType)
        {
            case "back":{
                checkInput(preeditString);
                break;
            }
        }
    }


    /**
     * Overridable step run before a result is shown; here it only hides the explain card.
     */
    protected void nextQuestionPreparation() {
        getChallengeActivity().hideExplainCard();
    }

    /**
     * An empty answer counts as wrong without asking the session. A correct answer finishes the
     * question. A wrong answer with keyboard input first shows the hint, and a second miss while
     * the hint is visible finishes the question. A wrong answer in choice mode finishes it at
     * once.
     */
    private void submitAnswer() {
        String sub_answer = getCurrentAnswer();
        boolean right = false;

        if (!TextUtils.isEmpty(sub_answer)) {
            right = getMixRecite().CheckChoiceMatchKS(sub_answer);
        }

        // Recorded for the activity before any branch runs, whatever the outcome.
        getChallengeActivity().lastAnswerWrong = !right;//记录上一题是否答对;

        if (right) {
            // A correct answer raises the activity's hint count.
            getChallengeActivity().incrementHintCount();

            lastResult = 1;

            showAnswerFeedback(lastResult);
            finishQuestion();
            loadMemoryScore();

            EventBus.getDefault().post(new UiStateHolders.AnswerCheckedEvent(true));

        } else if (isLessonOver()) {

            if (keyboardView.getHintVisible()) {
                consumeHeart();

                // finishQuestion sets answerState to 1 right after this in every case.
                if (getChallengeActivity().isReviewMode()) {
                    answerState = 1;
                }

                lastResult = 2;
                showAnswerFeedback(lastResult);
                finishQuestion();

                String word = NoteBookManager.getNoteBook().ReadWord(getMixRecite().GetRightNoteBookIdxKS());
                // Wrong words are recorded in the session with the current question type.
                NoteBookManager.session.recordLesson(word, getMixRecite().CurrentQuestionType());

                EventBus.getDefault().post(new UiStateHolders.AnswerCheckedEvent(false));

            } else {
                consumeHeart();

                // After a first miss outside review mode the next press moves on; in review mode
                // answerState stays 0, so the next submit grades again and, with the hint now
                // visible, takes the branch above.
                if (!getChallengeActivity().isReviewMode()) {
                    answerState = 1;
                }

                // first wrong try: show the hint on the keyboards
                getChallengeActivity().updateActionIconByStep(2);
                keyboardView.setHintVisible(true);
                keyboardView.resetInput();

                if(nineKeyKeyboardView.getVisibility() == View.VISIBLE)
                    nineKeyKeyboardView.showHint();

                if(handwritingKeyboardView.getVisibility() == View.VISIBLE)
                    handwritingKeyboardView.setKeyboardHandwritingHelpMode(true);

                lastResult = 2;
                showAnswerFeedback(lastResult);
                String rightAnswer = getMixRecite().GetSpellAnswerKS();
                // Replaces the empty label from showAnswerFeedback with the expected spelling.
                answerStatTextView.setText("答案为：\n" + rightAnswer);


                loadMemoryScore();
            }

        } else {

            consumeHeart();

            lastResult = 2;
            showAnswerFeedback(lastResult);

            finishQuestion();

            String word = NoteBookManager.getNoteBook().ReadWord(getMixRecite().GetRightNoteBookIdxKS());
            NoteBookManager.session.recordLesson(word, getMixRecite().CurrentQuestionType());

            EventBus.getDefault().post(new UiStateHolders.AnswerCheckedEvent(false));
        }
    }

    /**
     * Clears the stored answer and the display together without touching the card selection.
     */
    protected void clearAnswerInput() {
        currentAnswer = "";
        furiganaView.setRubyText(answerPaint, "", -1, -1);
    }

    @Override
    public void onInputChanged(boolean fromVirtualKeyboard, String inputString) {
        // Virtual-keyboard changes are skipped here because those keyboards already report through
        // their key callbacks.
        if (!fromVirtualKeyboard) {
            checkInput(inputString);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.clearButton:
                clearInput();
                break;
            case R.id.exit_button:
                showExitDialog();
                break;
            case R.id.showRomajiKeyboardButton:
                resetToStart();
                break;
            case R.id.listenButton:
                updateMemory();
                break;
        }
    }

    /**
     * Choosing "结束" logs the abort statistics and then saves and quits; "继续" or cancelling just
     * closes the dialog.
     */
    public void showExitDialog() {
        new MaterialDialog.Builder(getActivity())
                .content("结束闯关")
                .negativeText("结束")
                .positiveText("继续")
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        dialog.dismiss();

                        StatTrackerHolder.getInstance().trackLessonDistribute( "z2_challenge_abort_lesson_distribute", getChallengeActivity().lessonId);
                        // The abort is logged under a different event depending on whether any
                        // hearts are left.
                        if (getChallengeActivity().heartCount == 0) {
                            StatTrackerHolder.getInstance().logAppEvent("z2_challenge_abort_no_heart");
                            StatTrackerHolder.getInstance().trackChallengeAbort("z2_challenge_abort_no_heart_qtype", getMixRecite().CurrentQuestionType());
                        } else
                            StatTrackerHolder.getInstance().trackChallengeAbort("z2_challenge_abort_has_heart_qtype", getMixRecite().CurrentQuestionType());

                        StatTrackerHolder.getInstance().logAppEvent( "z1_challenge_abort");
                        StatTrackerHolder.getInstance().markEndTime();
                        StatTrackerHolder.getInstance().trackTimeCost( "z1_challenge_abort_time_cost", StatTrackerHolder.getInstance().getElapsedSeconds());
                        StatTrackerHolder.getInstance().trackHeartNumber( "z1_challenge_abort_heart_number", getChallengeActivity().heartCount);

                        // This is the answered data size as a share of the total. For example, 3
                        // remaining of 12 gives 75. A zero total makes the float division give -Infinity
                        // (cast to Integer.MIN_VALUE), or NaN when both are zero (cast to 0).
                        int percentage = (int)((getChallengeActivity().totalDataSize - getMixRecite().DataSize()) * 1.0f / getChallengeActivity().totalDataSize * 100);
                        StatTrackerHolder.getInstance().trackPassedPercentage("z1_challenge_abort_passed_percentage", percentage);

                        saveAndQuit();

                    }

                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        dialog.dismiss();
                    }
                })
                .cancelable(true)
                .build().show();
    }

    /**
     * Greenrobot EventBus delivers events to methods named onEvent by their parameter type; this
     * one only runs while the fragment is registered.
     */
    public void onEvent(UiStateHolders.SubmitEvent event) {
        onSubmitPressed();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration is undone in onStop, so SubmitEvent is ignored while the fragment is not
        // started.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    ///////////////////////////////////////////////////////////////////////////
    // Getters
    ///////////////////////////////////////////////////////////////////////////

    public MixRecite getMixRecite() {
        // Can return null; onCreateView checks this before binding anything.
        return getChallengeActivity().reciteSession;
    }


    public ActivityComplexChallenge getChallengeActivity() {
        // Throws ClassCastException if the host is another activity, and returns null before the
        // fragment is attached.
        return (ActivityComplexChallenge) getActivity();
    }

    @Override
    public void onReset() {
        // A keyboard reset behaves like a submit press.
        onSubmitPressed();
    }

    public void onSubmitPressed() {
        // 0 grades the current answer, 1 advances; any other value does nothing.
        switch (answerState) {
            case 0:
                submitAnswer();
                break;
            case 1:
                nextQuestion();
                break;
        }
    }

    @Override
    public void onFinish() {
        // Sends an empty "back" press to the keyboard view.
        keyboardView.onClick2("", "back");
    }

}

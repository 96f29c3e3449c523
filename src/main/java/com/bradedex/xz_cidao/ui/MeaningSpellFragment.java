/*
 * Runs one spell-the-word question of a challenge: it shows the meaning text and lets the user
 * build the answer either by tapping up to eight choice cards, whose texts join in tap order, or
 * by typing on one of three keyboards (romaji, nine-key, handwriting) chosen from a saved
 * preference. Every input path ends in setInputText, which stores inputText and draws it in the
 * furigana view; submitAnswer checks that text against the MixRecite held by the host
 * ActivityComplexChallenge, then shows feedback and the explain card and, on a final wrong answer,
 * takes a heart and records the word. inputState switches between IS_INPUT and IS_STATIC, so
 * onNextPressed submits while input is open and moves to the next question once the result is
 * shown. The host must be an ActivityComplexChallenge; the fragment registers itself there as
 * keyboardController and listens on EventBus between onStart and onStop.
 */
package com.bradedex.xz_cidao.ui;

import androidx.core.view.ViewCompat;

import android.animation.LayoutTransition;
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
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bradedex.voltmemomobile.PackCore.MixRecite;
import com.bradedex.xz_cidao.CiDaoApplication;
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
import java.util.Collections;
import java.util.Locale;

/**
 * 输入状态分为2种
 * * 0 - 选择  ，
 * * 1 - 静态
 */
public class MeaningSpellFragment extends Fragment implements View.OnClickListener,
        KeyboardCallback, KeyboardActionListener, JpIOKeyboardView.Listener {

    /**
     * Creates the fragment with an empty arguments Bundle; nothing in this class reads the
     * arguments back.
     */
    public static MeaningSpellFragment newInstance() {
        MeaningSpellFragment fragment = new MeaningSpellFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Current answer string, the one value submitAnswer and checkSpellAnswer compare; written by
     * setInputText and reset to empty by clearAnswerText and onCreate.
     */
    private String inputText;
    private KeyBoardView keyBoardView;
    /**
     * Reads the session from the host activity on every call rather than caching it, so each step
     * sees whatever session the activity holds at that moment.
     */
    public MixRecite getRecite() {
        return getChallengeActivity().reciteSession;
    }
    private RelativeLayout keyboardGroup;
    private JpIOKeyboardView jpNineKeyKeyboard;
    private JpHandwritingKeyboardView jpHandwritingKeyboard;
    private Button romajiKeyboardButton;

    // Answer views
    protected TextView answerTextView;
    private FuriganaView furiganaView;
    private TextPaint answerTextPaint;
    private TextView answerStatTextView;
    private TextView resultTagTextView;
    protected ViewGroup mainColorGroup;


    /**
     * IS_INPUT while the question accepts answers; IS_STATIC once a result is shown, when card
     * taps, clearing and mode switches are ignored and a next press moves on.
     */
    protected int inputState;
    protected static final int IS_INPUT = 0;
    protected static final int IS_STATIC = 1;

    protected Button exitButton;

    // Choices
    protected ViewGroup listenGroup;
    protected ViewGroup clearGroup;
    protected FlowLayout choiceFlowGroup;
    protected CardView choiceCard0;
    protected CardView choiceCard1;
    protected CardView choiceCard2;
    protected CardView choiceCard3;
    protected CardView choiceCard4;
    protected CardView choiceCard5;
    protected CardView choiceCard6;
    protected CardView choiceCard7;
    protected ViewGroup choicesSpellGroup;
    /**
     * Matches the eight cards and eight text views bound in bindViews; showQuestion ends the
     * challenge when a question offers more choices than this.
     */
    protected static int maxChoiceCount = 8;
    /**
     * Index i here pairs with choiceTextViews index i and with choices[i]; each visible card's tag
     * holds that same index.
     */
    protected ArrayList<CardView> choiceCards;
    protected TextView choiceText0;
    protected TextView choiceText1;
    protected TextView choiceText2;
    protected TextView choiceText3;
    protected TextView choiceText4;
    protected TextView choiceText5;
    protected TextView choiceText6;
    protected TextView choiceText7;
    protected ArrayList<TextView> choiceTextViews;
    /**
     * Indexes into choices, kept in tap order; with choices {"か","さ","ね"}, tapping card 2 then
     * card 0 stores [2,0] and buildInputString yields "ねか".
     */
    protected ArrayList<Integer> selectedIndexes;
    private int choiceIndex;
    protected String[] choices;


    /**
     * Result of the current question; nextQuestion reads it to decide what MoveToNextQuestionM
     * receives, and updateResultView reads it for the explain card.
     */
    protected int questionState;
    protected static final int STATE_ANSWER_NONE = 0;
    protected static final int STATE_ANSWER_RIGHT = 1;
    protected static final int STATE_ANSWER_WRONG = 2;

    /**
     * Holds what the cache manager's play call returned in loadWordStat; prepareQuestion resets it
     * to 0 for each question.
     */
    protected int wordStat = 0;
    private ViewGroup progressGroup;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        System.gc();

        // Starts with empty input before any view exists; initState then prepares the selection
        // list and an empty choices array.
        inputText = "";
        initState();
    }

    /**
     * 创建UI
     *
     * @param inflater
     * @param container
     * @param savedInstanceState
     */
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_meaning_spell, container, false);
        // Without a session the bare layout is returned and bindViews never runs, so every view
        // field stays null.
        if(getRecite() == null)
            return rootView;

        bindViews(rootView);
        prepareQuestion();
        // releaseCurrentFragment is called before this fragment registers itself as the host's
        // keyboardController.
        getChallengeActivity().releaseCurrentFragment();
        getChallengeActivity().keyboardController = this;
        // The flag is stored before the toast, so the prompt appears only the first time this
        // question type is opened.
        if(!UserPrefs.isUserHint("meaning_spell_hint"))   {
            UserPrefs.setUserHint(true, "meaning_spell_hint");
            AppUtils.showToast("现在，请根据词义拼写单词。");
        }
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops every pending runnable on uiHandler, that is the 200 ms submit checks and the 400 ms
        // runnable in backToChoices.
        if(uiHandler != null) {
            uiHandler.removeCallbacksAndMessages(null);
        }
    }

    public ActivityComplexChallenge getChallengeActivity() {
        return (ActivityComplexChallenge) getActivity();
    }

    /**
     * choices starts as an empty array, so updateClearButton keeps the clear button hidden until a
     * question has been loaded.
     */
    private void initState() {
        selectedIndexes = new ArrayList<>();
        choices = new String[0];
        // refreshHintFlag is called only when isActivityDone returns false, the same flag that
        // picks the choice layout in showQuestion.
        if(!isActivityDone())
            getChallengeActivity().refreshHintFlag();
    }

    private boolean isActivityDone() {
        return getChallengeActivity().usesKeyboardInput();
    }

    /**
     * Order matters: resetMode sets IS_INPUT before showQuestion draws, and updateClearButton runs
     * last so it sees the new choices and the emptied selection.
     */
    private void prepareQuestion() {
        MixRecite mRecite = getRecite();
        // With an empty session nothing is reset or drawn and the previous views stay as they are.
        if(mRecite.DataSize() == 0) {
            return;
        }

        hideAnswerStat();
        questionState = STATE_ANSWER_NONE;
        wordStat = 0;
        resetMode();
        showQuestion();
        updateClearButton();
    }

    // Keyboard onClick
    @Override
    public void onCharKey(String primaryCode, String userInput) {

        // primaryCode carries keyboard command strings; "finish" and "textview" both submit the
        // typed text at once.
        switch (primaryCode) {
            case "finish":
            case "textview": // 用户在AnswerView输入
                handleTextInput(userInput);
                break;

            // While the romaji keyboard shows its hint, switching away is refused with a toast so
            // the hint stays in view.
            case "nine_key":
                // 如果是提示中的键盘则不允许切换
                if(keyBoardView.getHintVisible()) {
                    Toast.makeText(getContext(),"无法切换键盘，请按提示输入。", Toast.LENGTH_SHORT).show();
                } else
                    toggleInputMode();
                break;
            case "change_mode":
                // The handwriting keyboard blocks switching in the same way while its help mode is
                // on.
                if(jpHandwritingKeyboard.getKeyboardHandwritingHelpMode()) {
                    Toast.makeText(getContext(),"无法切换键盘，请按提示输入。", Toast.LENGTH_SHORT).show();
                } else
                    toggleInputMode();
                break;
            case "submit_mode":
                submitAnswer();
                break;
            case "back":
                sendInput(userInput);
                break;
            case "help":
                keyBoardView.showRomajiHelpDialog(getActivity());
                break;
            default:
                break;
        }
    }

    /**
     * usedHint mirrors whether the hint keyboard is visible at submit time; nextQuestion later
     * treats a right answer as not correct when this is true.
     */
    private void handleTextInput(String userInput) {
        if(keyBoardView.getHintVisible())
            getChallengeActivity().usedHint = true;
        else
            getChallengeActivity().usedHint = false;
        sendInput(userInput);
        submitAnswer();
    }

    // Keyboard onInput (Functional code)
    @Override
    public void onWordKey(String primaryCode, String userInput) {
        // Only "back" is handled here, storing the keyboard's current text; every other code is
        // ignored.
        switch (primaryCode) {
            case "back":
                sendInput(userInput);
                break;

            default:
                break;
        }
    }

    // Keyboard onInput (Functional code)
    @Override
    public void onFinish() {
        // Forwards to the romaji keyboard's onClick2 with an empty value and the "back" command.
        keyBoardView.onClick2("", "back");
    }

    // Keyboard onInput (Text)
    @Override
    public void onText(String keyboardOutput) {
        // A space acts as the next action; Latin letters go to the romaji keyboard's onRelease; a
        // full-width hyphen, a doubled dash or an ASCII "-" are all sent as U+30FC, so typing "-"
        // yields "ー". Any other string is dropped.
        if(keyboardOutput.equals(" ")) {
            // 空格键直接进入下一步
            onNextPressed();
        } else  if(keyboardOutput.matches("[a-zA-Z]+"))  {
            // 输入值为英文
            keyBoardView.onRelease(keyboardOutput);

        } else if(keyboardOutput.equals("\uff0d")
                || keyboardOutput.equals("\u2014\u2014")
                || keyboardOutput.equals("-")) {
            keyBoardView.onRelease("\u30fc"); // 保证加入的是正确长音
        }
    }


    // 在输入过程调用
    @Override
    public void onSpecialKey(String primaryCode, String userInput) {
        // Input is stored first, so a submit reached from here reads the latest text.
        sendInput(userInput);
        // Only "refresh_textview" triggers the handwriting completion check.
        if(primaryCode != null && primaryCode.equals("refresh_textview"))
            checkHandwritingDone();
        if(primaryCode != null && primaryCode.equals("submit"))  {
        }
    }

    @Override
    public void onReset() {
        // A keyboard reset acts as a next press.
        onNextPressed();
    }

    @Override
    public void onInputCommitted(String primaryCode) {
        // Any committed input from the nine-key keyboard cycles to the next keyboard type,
        // whatever primaryCode holds.
        toggleInputMode();
    }

    @Override
    public void onInputChanged(boolean isHandled, String userInput) {
        // Only text the keyboard did not handle itself is stored.
        if(!isHandled) {
            sendInput(userInput);
        }
    }


    // Common input controller
    // 在输入时都会调用到此函数
    private void sendInput(String keyboardUserInput) {
        // Single funnel from all keyboards into the stored and drawn answer text.
        setInputText(keyboardUserInput);
    }


    ////Event bus
    public void onEvent(UiStateHolders.NextPressedEvent event) {
        // Delivered only while the fragment is registered, between onStart and onStop.
        onNextPressed();
    }

    ///Input logic controller
    public void onNextPressed() {
        // Two presses per question: the first submits and, through finishQuestion or the
        // first-wrong branch, usually sets IS_STATIC; the second then advances. Any other state
        // value does nothing.
        switch (inputState) {
            case IS_INPUT:
                submitAnswer();
                break;
            case IS_STATIC:
                nextQuestion();
                break;
            default:
        }
    }

    private void clearSelection() {
        // Resets the look of all eight cards, visible or not; selectedIndexes is left to the
        // caller.
        for(int i = 0 ; i < choiceCards.size(); i++) {
            setChoiceSelected(choiceCards.get(i), false);
        }
    }

    private void checkInputLength() {
        getInputText().length();
    }

    /**
     * Checks now and again 200 ms later, so a submit happens only if the handwriting keyboard
     * still reports the right answer after the delay.
     */
    private void checkHandwritingDone() {
        if(jpHandwritingKeyboard.getRightAnswer()) {
            uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(jpHandwritingKeyboard.getRightAnswer())
                        submitAnswer();
                }
            }, 200);
        }
    }

    // 在选择卡片后调用
    private void evaluateAnswer() {
        // Progress is checked only when the host reports the hint shown; otherwise only the clear
        // button is refreshed.
        if(getChallengeActivity().isHintShown()) {
            checkSpellAnswer();
        } else {
            updateClearButton();
        }
    }

    // 全部填入后延迟提交, 否则检查是否仍是正确答案的开头
    private void checkSpellAnswer() {
        final String answer = getInputText();
        getRecite().GetSpellAnswerM();
        // CheckChoiceMatchM on the joined input decides whether the answer is complete.
        boolean allWordsFilled = getRecite().CheckChoiceMatchM(answer);

        // 全部填入后
        if(allWordsFilled)  {
            // Both keyboards stop taking input during the 200 ms wait so the text cannot change
            // under the check.
            keyBoardView.setKeyboardInteractive(false);
            jpNineKeyKeyboard.setKeyboardInteractive(false);
            uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    String answer = getInputText();
                    getRecite().GetSpellAnswerM();
                    boolean allWordsFilled = getRecite().CheckChoiceMatchM(answer);
                    // The match is tested again after the delay; if the input no longer matches,
                    // the keyboards are re-enabled instead of submitting.
                    if (allWordsFilled) {
                        submitAnswer();
                        keyBoardView.setKeyboardInteractive(false);
                        jpNineKeyKeyboard.setKeyboardInteractive(false);
                    } else {
                        keyBoardView.setKeyboardInteractive(true);
                        jpNineKeyKeyboard.setKeyboardInteractive(true);
                    }
                }
            }, 200);

        } else {
            // 未填完,但是还在选择过程中
            boolean rightChoice = getRecite().AnswerStartWithM2(answer);
            // AnswerStartWithM2 tests the partial input; a false result resets the host's answer
            // state and refreshes the clear button, a true result changes nothing.
            if(!rightChoice) {
                getChallengeActivity().resetAnswerState();
                updateClearButton();
            }
        }
    }

    protected String getInputText() {
        return inputText;
    }

    protected void startQuestion() {
        getChallengeActivity().hideExplainCard();
    }


    /**
     * Joins selected choice texts in tap order; an empty selection yields "".
     */
    private String buildInputString() {
        String inputText = "";
        for(int i = 0; i < selectedIndexes.size(); i++) {
            int tmpIndex = selectedIndexes.get(i);
            inputText += choices[tmpIndex];
        }

        return inputText;
    }

    private void refreshInput() {
        String userInput = buildInputString();
        // The rebuilt string replaces the stored input and the drawn ruby text.
        setInputText(userInput);
        checkInputLength();
    }

    /**
     * Clears the previous input and selection, shows the explain text, then fills cards; with five
     * choices cards 0 to 4 are shown with tags 0 to 4 and cards 5 to 7 are emptied and GONE.
     */
    protected void showQuestion() {
        clearAnswerText();
        selectedIndexes.clear();
        clearSelection();
        refreshInput();
        resultTagTextView.setText(getRecite().GetRightExplainM());
        String[] tmpChoices = getRecite().GetSpellChoicesM();
        // Over eight choices the challenge is saved and exited, and choices keeps its previous
        // value.
        if(tmpChoices.length > maxChoiceCount) {
            Toast.makeText(CiDaoApplication.getAppContext(), "Error Spell Choice", Toast.LENGTH_LONG).show();
            saveAndExit();
            return;
        }
        int i = 0;
        for(; i < tmpChoices.length; i++) {
            CardView cardView = choiceCards.get(i);
            TextView choiceTextView = choiceTextViews.get(i);
            AppUtils.setTextLocale(choiceTextView, Locale.JAPANESE);
            choiceTextView.setText(tmpChoices[i]);
            cardView.setTag(i);
            cardView.setVisibility(View.VISIBLE);
        }

        // Assigned after the fill loop, so card tags and indexes into choices agree from here on.
        choices = tmpChoices;

        for(; i < choiceCards.size(); i++) {
            CardView cardView = choiceCards.get(i);
            TextView choiceTextView = choiceTextViews.get(i);
            choiceTextView.setText("");
            cardView.setVisibility(View.GONE);
        }

        // When isActivityDone is true the saved keyboard is shown and the choice panel is hidden
        // but keeps its space; otherwise the cards are shown and the romaji and nine-key keyboards
        // are hidden. Both branches give the keyboards the answer so a later switch has it.
        if(isActivityDone()) {
            getChallengeActivity().updateActionIconByStep(0);
            getChallengeActivity().resetAnswerState();
            updateAnswerKeyboards();
            applyNextInputMode();
            choicesSpellGroup.setVisibility(View.INVISIBLE);
            romajiKeyboardButton.setVisibility(View.GONE);
        } else {
            updateAnswerKeyboards();
            keyboardGroup.setVisibility(View.GONE);
            jpNineKeyKeyboard.setVisibility(View.GONE);
            choicesSpellGroup.setVisibility(View.VISIBLE);
            romajiKeyboardButton.setVisibility(View.GONE);
        }
    }

    private void resetChoices() {
        // Same clearing steps as the start of showQuestion, without loading a new question.
        clearAnswerText();
        selectedIndexes.clear();
        clearSelection();
        refreshInput();
    }


    private void setChoiceSelected(CardView cardView, boolean isSelected) {
        // Selected cards get the pressed colour and zero elevation, unselected ones white with 2
        // dp; updateChoiceVisibility uses elevation near zero to spot a selected card.
        if(isSelected) {
            cardView.setCardBackgroundColor(getResources().getColor(R.color.cardview_pressed_color));
            cardView.setCardElevation(0);
        } else {
            cardView.setCardBackgroundColor(getResources().getColor(R.color.white));
            cardView.setCardElevation(AppUtils.dpToPx(getActivity(), 2));
        }
    }

    protected void clearAnswerText() {
        // Empties both the stored text and the drawn ruby; the -1 arguments are passed to
        // setRubyText unchanged.
        inputText = "";
        furiganaView.setRubyText(answerTextPaint, "", -1, -1);
    }



    private void loadWordStat() {
        // Looks up the word by the session's notebook index and keeps play's return value in
        // wordStat.
        String word = NoteBookManager.getNoteBook().ReadWord(getRecite().GetRightNoteBookIdxM());
        wordStat = AppCacheManager.getInstance().play(word);
    }
    private void touchWordStat() {
        // Same lookup as loadWordStat, but play's return value is discarded; used by the listen
        // button.
        String word = NoteBookManager.getNoteBook().ReadWord(getRecite().GetRightNoteBookIdxM());
        AppCacheManager.getInstance().play(word);
    }
    private void flushWordStats() {
        // Called by both exit paths before the notebook is saved.
        AppCacheManager.getInstance().stop();
    }

    private View.OnClickListener choiceClickListener = new View.OnClickListener(){
        @Override
        public void onClick(View view) {
            // Taps do nothing once the result is shown.
            if(inputState == IS_STATIC)
                return;

            CardView cardView =  (CardView) view;
            final int buttonIndex = (int) cardView.getTag();
            // Searches the selection from the end for the tapped card's index; -1 after the loop
            // means not selected. With [2,0] selected, tapping card 2 stops at position 0.
            int isSelectedInt = selectedIndexes.size() - 1;
            for(;isSelectedInt  >= 0; --isSelectedInt) {
                int selectedTmp = selectedIndexes.get(isSelectedInt);
                if(selectedTmp == buttonIndex)
                    break;
            }
            boolean isSelected =  (isSelectedInt >= 0);
            if(isSelected) {
                setChoiceSelected(cardView, false);
                // isSelectedInt is an int, so ArrayList.remove(int) removes by position; passing
                // the tag as an Integer would remove by value.
                selectedIndexes.remove(isSelectedInt);
                refreshInput();
                getChallengeActivity().resetAnswerState();
                updateClearButton();
            } else {
                setChoiceSelected(cardView, true);
                selectedIndexes.add(buttonIndex);
                refreshInput();
                // Only adding a card runs evaluateAnswer; removing one just resets the answer
                // state.
                evaluateAnswer();
            }
        }
    };

    private void clearInput() {
        // Nothing is cleared once the result is shown.
        if(inputState == IS_STATIC)
            return;

        keyBoardView.resetInput();
        jpNineKeyKeyboard.resetKeyboard();

        // Only visible cards are unselected; hidden cards keep their look until showQuestion
        // resets them.
        for (int i = 0; i < choiceCards.size(); i++) {
            CardView card = choiceCards.get(i);
            if (card.getVisibility() == View.VISIBLE)
                setChoiceSelected(card, false);
        }
        selectedIndexes.clear();
        refreshInput();
        getChallengeActivity().resetAnswerState();
        updateClearButton();
    }

    private void consumeHeart() {
        // No heart is taken in review mode, and heartCount never drops below zero.
        if(getChallengeActivity().isReviewMode())
            return;

        if (getChallengeActivity().heartCount > 0) {
            getChallengeActivity().heartCount--;
            getChallengeActivity().animateHeartBean();
        }
    }

    private void hideSpellGroup() {
        choicesSpellGroup.setVisibility(View.INVISIBLE);
    }

    // 清除按钮
    private void updateClearButton() {
        // The clear button shows only while input is open and every offered choice is selected: 4
        // of 4 selected shows it, 3 of 4 or an empty choices array hides it.
        if (inputState == IS_STATIC) {
            clearGroup.setVisibility(View.GONE);
        }

        else if (choices.length == 0 || choices.length != selectedIndexes.size()) {
            clearGroup.setVisibility(View.GONE);
        } else {
            clearGroup.setVisibility(View.VISIBLE);
        }
    }

    private void updateChoiceVisibility() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            LayoutTransition lt = choiceFlowGroup.getLayoutTransition();
            // Shortens the flow layout's change animation to 175 ms before visibility changes.
            lt.setDuration(175);
        }

        String[] tmpChoices = getRecite().GetSpellChoicesM();
        for(int i = 0; i < tmpChoices.length; i++) {
            CardView cardView = choiceCards.get(i);
            // Elevation below 0.001 marks a selected card, which stays visible; unselected cards
            // become INVISIBLE and keep their space.
            if (cardView.getCardElevation() < 0.001) {
                cardView.setVisibility(View.VISIBLE);
            }

            else {
                cardView.setVisibility(View.INVISIBLE);
            }

        }
    }

    private void submitAnswer() {
        String answer = getInputText();
        boolean isAnswerRight = false;
        // Empty input is wrong without asking the session.
        if(!TextUtils.isEmpty(answer)) {
            isAnswerRight = getRecite().CheckChoiceMatchM(answer);
        }

        // Set before branching, so the host sees the outcome even when the question stays open for
        // a retry.
        getChallengeActivity().lastAnswerWrong = !isAnswerRight;
        if(isAnswerRight) {
            getChallengeActivity().incrementHintCount();

            questionState = STATE_ANSWER_RIGHT;

            showFeedback(STATE_ANSWER_RIGHT);
            finishQuestion();
            // Runs after finishQuestion, so the result view is already shown.
            loadWordStat();

            EventBus.getDefault().post(new UiStateHolders.AnswerCheckedEvent(true));
        }

        else if(isActivityDone()) {

            // 已经显示提示键盘
            if(keyBoardView.getHintVisible()) {
                consumeHeart();
                if(getChallengeActivity().isReviewMode()) {
                    inputState = IS_STATIC;
                }

                questionState = STATE_ANSWER_WRONG;
                showFeedback(STATE_ANSWER_WRONG);
                finishQuestion();

                // 错了
                String word = NoteBookManager.getNoteBook().ReadWord(getRecite().GetRightNoteBookIdxM());
                NoteBookManager.session.recordLesson(word, getRecite().CurrentQuestionType());
                EventBus.getDefault().post(new UiStateHolders.AnswerCheckedEvent(false));
            }

            // 正常输入的, 显示提示键盘
            else {
                // First wrong typed answer: the question is not finished; outside review mode
                // inputState becomes IS_STATIC so the next press moves on, while in review mode it
                // stays IS_INPUT so the user can type again with the hint keyboard.
                consumeHeart();
                if(!getChallengeActivity().isReviewMode()) {
                    inputState = IS_STATIC;
                }
                getChallengeActivity().updateActionIconByStep(2);
                keyBoardView.setHintVisible(true);
                keyBoardView.resetInput();
                if(jpNineKeyKeyboard.getVisibility() == View.VISIBLE)
                    jpNineKeyKeyboard.showHint();
                if(jpHandwritingKeyboard.getVisibility() == View.VISIBLE)
                    jpHandwritingKeyboard.setKeyboardHandwritingHelpMode(true);
                questionState = STATE_ANSWER_WRONG;
                showFeedback(STATE_ANSWER_WRONG);
                String rightAnswer = getRecite().GetSpellAnswerM();
                // Replaces the empty text set by showFeedback with the expected spelling.
                answerStatTextView.setText("答案为：\n" + rightAnswer);
                loadWordStat();
            }
        }
        else {
            // In choice mode one wrong submission ends the question.
            consumeHeart();
            questionState = STATE_ANSWER_WRONG;
            showFeedback(STATE_ANSWER_WRONG);
            finishQuestion();
            // 错了
            String word = NoteBookManager.getNoteBook().ReadWord(getRecite().GetRightNoteBookIdxM());
            NoteBookManager.session.recordLesson(word, getRecite().CurrentQuestionType());
            EventBus.getDefault().post(new UiStateHolders.AnswerCheckedEvent(false));
        }
    }

    private void updateResultView(boolean isRight) {
        // Hides the explain card before showing it again with this question's content.
        startQuestion();

        String word = NoteBookManager.getNoteBook().ReadWord(getRecite().GetRightNoteBookIdxM());
        String explainText = getRecite().GetRightExplainM();
        String headerText = getChallengeActivity().dictLibrary.GetExplainBasic(word);
        String exTitle = "";
        String exContent = "";

        // The basic explanation is used only when it splits into exactly two lines: "A\nB" gives
        // title "A" and content "B"; one or three lines leave both empty.
        if(headerText.length() > 0) {
            String[] exColonPair = headerText.split("\n");
            if(exColonPair.length == 2) {
                exTitle = exColonPair[0].trim();
                exContent = exColonPair[1].trim();
            }
        }

        getChallengeActivity().showExplainCard(isRight,
                null,
                word,
                explainText,
                exTitle,
                exContent);
    }

    private void finishQuestion() {
        // IS_STATIC is set first; updateResultView reads questionState, so callers set it before
        // calling.
        inputState = IS_STATIC;
        hideSpellGroup();
        updateResultView(questionState == STATE_ANSWER_RIGHT);
        getChallengeActivity().updateActionIconByStep(2);
    }



    private void resetMode() {
        // Reopens input and sets the host's action icon back to the first step.
        inputState = IS_INPUT;
        getChallengeActivity().updateActionIconByStep(0);
    }

    private int computeInputWidth() {
        DisplayMetrics dm = new DisplayMetrics();
        getChallengeActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Screen width in pixels less dpToPx of 136; a 1080-pixel display with dpToPx returning
        // 408 gives 672.
        return dm.widthPixels - AppUtils.dpToPx(getChallengeActivity(), 136);
    }

    // Keyboard onInput (Key event)
    @Override
    public void onAnswerSubmitted(final boolean isControlCode, String keyValue) {
        // Stores the value then acts as next, which submits in IS_INPUT and advances in IS_STATIC.
        sendInput(keyValue);
        onNextPressed();
    }

    @Override
    public void onClick(View view) {
        // Handles the exit, clear, listen and romaji buttons; any other id does nothing.
        switch (view.getId())   {
            case R.id.exit_button:
                showExitDialog();
                break;
            case R.id.clearButton:
                clearInput();
                break;
            case R.id.listenButton:
                touchWordStat();
                break;
            case R.id.showRomajiKeyboardButton:
                enterSpellMode();
                break;
            default:
        }
    }

    private void nextQuestion() {
        // Correct only when right and no hint was used; a right answer after the hint passes false
        // to MoveToNextQuestionM.
        boolean isCorrect = questionState == STATE_ANSWER_RIGHT;
        if(getChallengeActivity().usedHint)
            isCorrect = false;
        getRecite().MoveToNextQuestionM(isCorrect);
        // The progress line advances on a correct answer, on any answer outside review mode, or
        // when the session is empty.
        boolean isNextOK = isCorrect || !getChallengeActivity().isReviewMode();
        if (getRecite().DataSize() != 0) {
            startQuestion();
        } else {
            isNextOK = true;
        }

        if (isNextOK) {
            getChallengeActivity().animateProgressLine();
        }
        // Posted on every advance, whatever the result.
        EventBus.getDefault().post(new UiStateHolders.ChoiceRefreshEvent());
    }

    /**
     * Created with the fragment on the constructing thread's looper; every delayed runnable in
     * this class goes here so onDestroy can drop them.
     */
    private Handler uiHandler = new Handler();

    // 回到选择卡片模式
    private void backToChoices() {
        // Nothing happens once the result is shown or when the host requires a keyboard for this
        // question type.
        if(inputState == IS_STATIC)
            return;
        if(getChallengeActivity().isKeyboardRequiredForType())
            return;

        clearInput();
        keyBoardView.resetInput();
        // Stores the preference for choice cards, then hides the keyboards and shows the card
        // panel with the romaji button.
        UserPrefs.setKeyboardEnable(false);
        getChallengeActivity().refreshHintFlag();
        // setPanelState(0) runs after 400 ms on uiHandler, which onDestroy clears.
        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                getChallengeActivity().updateActionIconByStep(0);
            }
        }, 400);
        keyboardGroup.setVisibility(View.GONE);
        jpNineKeyKeyboard.setVisibility(View.GONE);
        choicesSpellGroup.setVisibility(View.VISIBLE);
        romajiKeyboardButton.setVisibility(View.VISIBLE);
    }

    private void enterSpellMode() {
        // Once the result is shown the keyboard cannot be opened.
        if(inputState == IS_STATIC)
            return;

        clearInput();
        // Stores the keyboard preference before applyNextInputMode shows the saved keyboard type.
        UserPrefs.setKeyboardEnable(true);
        getChallengeActivity().updateActionIconByStep(0);
        applyNextInputMode();
        choicesSpellGroup.setVisibility(View.GONE);
        romajiKeyboardButton.setVisibility(View.GONE);
    }

    private View.OnTouchListener choiceTouchListener
            = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {

            // Returning false here and below leaves the touch to the click listener, so taps still
            // select cards.
            if(inputState == IS_STATIC)
                return false;

            // 按下时降低卡片阴影
            switch (event.getAction()) {
                // Drops elevation to 1 while pressed and restores 2 on release or cancel.
                case MotionEvent.ACTION_DOWN:
                    CardView tmpB = (CardView) v;
                    ViewCompat.setElevation(tmpB, AppUtils.dpToPx(getActivity(), 1));
                    tmpB.invalidate();
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:

                    CardView tmpC = (CardView) v;
                    ViewCompat.setElevation(tmpC, AppUtils.dpToPx(getActivity(), 2));
                    tmpC.invalidate();
                    break;

            }
            return false;
        }
    };


    public void showExitDialog() {

        MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity());
        // The negative button ends the challenge, the positive one only closes the dialog.
        builder.content("结束闯关");
        builder.negativeText("结束").positiveText("继续").callback(
                new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onNegative(MaterialDialog materialDialog) {
                        materialDialog.dismiss();

                        // Logs the abort by lesson, then by question type split on whether any
                        // hearts remain, then time, hearts and share answered, before saving and
                        // exiting.
                        StatTrackerHolder.getInstance().trackLessonDistribute("z2_challenge_abort_lesson_distribute", getChallengeActivity().lessonId);

                        if (getChallengeActivity().heartCount == 0) {
                            StatTrackerHolder.getInstance().logAppEvent("z2_challenge_abort_no_heart");
                            MixRecite mixRecite = getRecite();

                            StatTrackerHolder.getInstance().trackChallengeAbort("z2_challenge_abort_no_heart_qtype", mixRecite.CurrentQuestionType());
                        }
                        else    {
                            MixRecite mixRecite = getRecite();

                            StatTrackerHolder.getInstance().trackChallengeAbort("z2_challenge_abort_has_heart_qtype", mixRecite.CurrentQuestionType());                        }

                        StatTrackerHolder.getInstance().logAppEvent("z1_challenge_abort");
                        StatTrackerHolder.getInstance().markEndTime();
                        StatTrackerHolder.getInstance().trackTimeCost("z1_challenge_abort_time_cost", StatTrackerHolder.getInstance().getElapsedSeconds());
                        StatTrackerHolder.getInstance().trackHeartNumber("z1_challenge_abort_heart_number", getChallengeActivity().heartCount);
                        MixRecite mixRecite = getRecite();
                        // The answered count as a share of totalCount. With DataSize 3 left and
                        // totalCount 10 the result is 70.
                        int passedPercent = (int) (((float) (getChallengeActivity().totalDataSize - mixRecite.DataSize())) / (float) getChallengeActivity().totalDataSize * 100f);
                        StatTrackerHolder.getInstance().trackPassedPercentage("z1_challenge_abort_passed_percentage", passedPercent);
                        saveAndExit();


                    }

                    @Override
                    public void onPositive(MaterialDialog materialDialog) {
                        materialDialog.dismiss();
                    }
                }
        );

        // Back or an outside tap closes the dialog without the abort logging.
        builder.cancelable(true);
        builder.build().show();
    }

    private void saveAndExit() {
        // Stops the cache manager, writes the notebook only if IfChanged reports changes, then
        // leaves through the host's exitChallenge.
        flushWordStats();

        if(NoteBookManager.getNoteBook().IfChanged()) {
            NoteBookManager.getNoteBook().jBookSave();
        }
        getChallengeActivity().exitChallenge();
    }

    private void saveAndFinish() {
        // Same saving as saveAndExit but finishes the activity directly.
        flushWordStats();

        if(NoteBookManager.getNoteBook().IfChanged()) {
            NoteBookManager.getNoteBook().jBookSave();
        }
        getActivity().finish();
    }

    private void bindViews(final View rootView) {
        // 操作按钮
        answerStatTextView = (TextView) rootView.findViewById(R.id.answerStatTextView);
        resultTagTextView = (TextView) rootView.findViewById(R.id.resultTagTextView);
        exitButton = (Button) rootView.findViewById(R.id.exit_button);
        exitButton.setOnClickListener(this);
        mainColorGroup = (ViewGroup) rootView.findViewById(R.id.mainColorGroup);
        mainColorGroup.setOnClickListener(this);

        // 结果
        answerTextView = (TextView) rootView.findViewById(R.id.answerTextView);
        furiganaView = (FuriganaView) rootView.findViewById(R.id.challenge_answerFuriganaView);
        progressGroup = (ViewGroup) rootView.findViewById(R.id.progressGroup);
        // The progress group starts hidden.
        progressGroup.setVisibility(View.INVISIBLE);


        // 选择项
        choiceText0 = (TextView) rootView.findViewById(R.id.choiceTextView0);
        choiceText1 = (TextView) rootView.findViewById(R.id.choiceTextView1);
        choiceText2 = (TextView) rootView.findViewById(R.id.choiceTextView2);
        choiceText3 = (TextView) rootView.findViewById(R.id.choiceTextView3);
        choiceText4 = (TextView) rootView.findViewById(R.id.choiceTextView4);
        choiceText5 = (TextView) rootView.findViewById(R.id.choiceTextView5);
        choiceText6 = (TextView) rootView.findViewById(R.id.choiceTextView6);
        choiceText7 = (TextView) rootView.findViewById(R.id.choiceTextView7);
        // The lists keep layout order 0 to 7, which is what tags and choices indexes refer to.
        choiceTextViews = new ArrayList<TextView>(maxChoiceCount);
        choiceTextViews.add(choiceText0);
        choiceTextViews.add(choiceText1);
        choiceTextViews.add(choiceText2);
        choiceTextViews.add(choiceText3);
        choiceTextViews.add(choiceText4);
        choiceTextViews.add(choiceText5);
        choiceTextViews.add(choiceText6);
        choiceTextViews.add(choiceText7);

        // 选择项卡片
        choiceCard0 = (CardView) rootView.findViewById(R.id.choiceButton0);
        choiceCard1 = (CardView) rootView.findViewById(R.id.choiceButton1);
        choiceCard2 = (CardView) rootView.findViewById(R.id.choiceButton2);
        choiceCard3 = (CardView) rootView.findViewById(R.id.choiceButton3);
        choiceCard4 = (CardView) rootView.findViewById(R.id.choiceButton4);
        choiceCard5 = (CardView) rootView.findViewById(R.id.choiceButton5);
        choiceCard6 = (CardView) rootView.findViewById(R.id.choiceButton6);
        choiceCard7 = (CardView) rootView.findViewById(R.id.choiceButton7);
        choiceCards = new ArrayList<CardView>(maxChoiceCount);
        choiceCards.add(choiceCard0);
        choiceCards.add(choiceCard1);
        choiceCards.add(choiceCard2);
        choiceCards.add(choiceCard3);
        choiceCards.add(choiceCard4);
        choiceCards.add(choiceCard5);
        choiceCards.add(choiceCard6);
        choiceCards.add(choiceCard7);
        // Every card shares one click and one touch listener; the card tag tells them apart.
        for (int i = 0; i < choiceCards.size(); i++) {
            choiceCards.get(i).setOnClickListener(choiceClickListener);
            choiceCards.get(i).setOnTouchListener(choiceTouchListener);
        }

        // 选择面板
        choicesSpellGroup = (ViewGroup)rootView.findViewById(R.id.choicesSpellGroup);
        choiceFlowGroup = (FlowLayout) rootView.findViewById(R.id.choiceFlowGroup);
        // 听写按钮
        listenGroup = (ViewGroup) rootView.findViewById(R.id.listenButton);
        listenGroup.setOnClickListener(this);
        clearGroup = (ViewGroup) rootView.findViewById(R.id.clearButton);
        clearGroup.setOnClickListener(this);
        choicesSpellGroup.setVisibility(View.VISIBLE);

        romajiKeyboardButton = (Button) rootView.findViewById(R.id.showRomajiKeyboardButton);
        romajiKeyboardButton.setOnClickListener(this);

        // 设置点击背景
        if(getChallengeActivity().backgroundColorRes != 0)
            mainColorGroup.setBackgroundColor(getResources().getColor(getChallengeActivity().backgroundColorRes));

        // The hidden answerTextView only supplies the paint used when drawing ruby text.
        answerTextPaint = answerTextView.getPaint();
        answerTextView.setVisibility(View.GONE);

        // Keyboards are set up last, after every other view is bound.
        initKeyboards(rootView);
    }

    private void hideAnswerStat() {
        answerStatTextView.setVisibility(View.INVISIBLE);
    }


    @Override
    public void onStart() {
        super.onStart();
        // Registers for NextPressedEvent; onStop unregisters, so events are ignored while stopped.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    // Keyboard
    private void initKeyboards(View rootView) {
        keyboardGroup = (RelativeLayout) rootView.findViewById(R.id.keyboard);
        keyBoardView = (KeyBoardView) rootView.findViewById(R.id.keyboard_layout);
        // All three keyboards report back to this fragment, each through its own listener setter.
        keyBoardView.setKeyboardViewListener(this);
        setKeyboardHeight();

        jpNineKeyKeyboard = (JpIOKeyboardView) rootView.findViewById(R.id.keyboard_jp_nine_key);
        jpNineKeyKeyboard.setJpIOKeyboardViewListener(this);
        jpHandwritingKeyboard = (JpHandwritingKeyboardView) rootView.findViewById(R.id.keyboard_jp_handwriting);
        jpHandwritingKeyboard.setKeyboardViewListener(this);
    }

    private void switchToKeyboard() {
        // Keyboard types are 0 romaji, 1 nine-key, 2 handwriting; each switch stores its type and
        // resets the keyboards it hides.
        UserPrefs.setLastKeyboardType(0);
        answerTextView.setText("");
        keyboardGroup.setVisibility(View.VISIBLE);
        jpNineKeyKeyboard.setVisibility(View.GONE);
        jpNineKeyKeyboard.resetKeyboard();
        jpHandwritingKeyboard.setVisibility(View.GONE);
        jpHandwritingKeyboard.reset();
    }

    // 切换到手写键盘
    private void switchToHandwriting() {
        // Shows handwriting and resets the romaji and nine-key keyboards.
        UserPrefs.setLastKeyboardType(2);
        keyboardGroup.setVisibility(View.GONE);
        keyBoardView.resetInput();
        jpNineKeyKeyboard.setVisibility(View.GONE);
        jpNineKeyKeyboard.resetKeyboard();
        jpHandwritingKeyboard.setVisibility(View.VISIBLE);
    }

    // 切换到九键键盘
    private void switchToNineKey() {
        // Clears the answer view because the nine-key keyboard starts from empty input.
        UserPrefs.setLastKeyboardType(1);

        // 输入框需清空
        answerTextView.setText("");
        jpNineKeyKeyboard.setVisibility(View.VISIBLE);
        keyboardGroup.setVisibility(View.GONE);
        keyBoardView.resetInput();
        jpHandwritingKeyboard.setVisibility(View.GONE);
    }

    // 按保存的键盘类型显示键盘
    private void applyNextInputMode() {
        // A stored value other than 0, 1 or 2 leaves the keyboards as they are.
        int nextInputMode = UserPrefs.getLastKeyboardType();
        switch(nextInputMode) {
            case 0:
                switchToKeyboard();
                break;
            case 1:
                switchToNineKey();
                break;
            case 2:
                switchToHandwriting();
                break;
        }
    }

    // 依次切换到下一种键盘
    private void toggleInputMode() {
        // Cycles 0 to 1 to 2 and back to 0; each switch stores the new type, so the next question
        // opens on the last used keyboard.
        int nextInputMode = UserPrefs.getLastKeyboardType();
        switch(nextInputMode) {
            case 0:
                switchToNineKey();
                break;
            case 1:
                switchToHandwriting();
                break;
            case 2:
                switchToKeyboard();
                break;
        }
    }

    private void setKeyboardHeight() {
        Rect rectgle= new Rect();
        Window window= getActivity().getWindow();
        // The top of the window's visible frame is passed to the romaji keyboard as the status bar
        // height before it lays out again.
        window.getDecorView().getWindowVisibleDisplayFrame(rectgle);
        int StatusBarHeight= rectgle.top;
        keyBoardView.setKeyBroadParams(StatusBarHeight);

        keyBoardView.requestLayout();
        keyBoardView.resetInput();
    }


    protected void setInputText(String inputTextEffect) {
        // Stores and draws in one step and does not check inputState.
        inputText = inputTextEffect;
        furiganaView.setRubyText(answerTextPaint, inputTextEffect, -1, -1);
    }

    private void updateAnswerKeyboards() {
        // All three keyboards get the same expected spelling so switching mid-question keeps their
        // hints in line.
        String answerSpell = getRecite().GetSpellAnswerM();

        keyBoardView.setRightAnswer(answerSpell);
        jpNineKeyKeyboard.setAnswerText(answerSpell);
        jpHandwritingKeyboard.setHandwritingKeyboardRightAnswer(answerSpell);

    }

    private void showChoices() {
        String[] tmpChoices = getRecite().GetOrderedChoicesM();
        // Zero or more than eight ordered choices are logged and nothing changes.
        if(tmpChoices.length <= 0 || tmpChoices.length > maxChoiceCount) {
            AppUtils.debugLog("error length");
            return;
        } else if(tmpChoices.length == 1) {
            //单选项
            for(int i = 0; i < choices.length; i++) {
                //view i 为对应 button
                CardView cardView = choiceCards.get(i);
                // With one ordered choice, only cards whose current text equals it stay visible;
                // the rest keep their space.
                if(choices[i].equals(tmpChoices[0])) {
                    cardView.setVisibility(View.VISIBLE);
                } else {
                    cardView.setVisibility(View.INVISIBLE);
                }
            }

            return;
        }

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            LayoutTransition lt = choiceFlowGroup.getLayoutTransition();
            lt.setDuration(175);
        }

        // Cards are re-added to the flow layout in the session's order, not in index order.
        choiceFlowGroup.removeAllViews();
        ArrayList<String> selectedChoices = new ArrayList<>();
        for(int i = 0; i < selectedIndexes.size(); i++) {
            int tmpIndex = selectedIndexes.get(i);
            selectedChoices.add(choices[tmpIndex]);
        }

        // Sorting allows binarySearch; removing each hit lets duplicates match once each, so
        // selected texts ["か","か"] against ordered ["か","な","か"] mark cards 0 and 2.
        Collections.sort(selectedChoices);
        for(int i = 0; i < tmpChoices.length; i++) {
            CardView cardView = choiceCards.get(i);
            TextView choiceTextView = choiceTextViews.get(i);
            AppUtils.setTextLocale(choiceTextView, Locale.JAPANESE);
            int binarySearch = Collections.binarySearch(selectedChoices, tmpChoices[i]);
            if(binarySearch >= 0) {
                selectedChoices.remove(binarySearch);
                setChoiceSelected(cardView, true);
            } else {
                setChoiceSelected(cardView, false);
            }

            choiceTextView.setText(tmpChoices[i]);
            // Tags are reassigned to the new positions, so later taps index the ordered texts.
            cardView.setTag(i);

            choiceFlowGroup.addView(cardView);
        }

    }

    private void showFeedback(int questionState) {
        switch (questionState) {
            // A right answer shows "正确"; when the word contains kanji, the typed text is replaced
            // by the word with its reading.
            case STATE_ANSWER_RIGHT:
                answerStatTextView.setVisibility(View.VISIBLE);
                answerStatTextView.setText("正确");

                String word = NoteBookManager.getNoteBook().ReadWord(getRecite().GetRightNoteBookIdxM());
                String kanjiOnly = AppUtils.getKanjiText(word);
                String furiganaOnly = AppUtils.getKanaText(word);

                if (!kanjiOnly.equals(word)) {
                    // 有汉字,则返回furigana单词,否则使用原值
                    float resize = getChallengeActivity().getResources().getDimension(R.dimen.zz_material_display2_45)
                            / getChallengeActivity().getResources().getDimension(R.dimen.zz_material_headline_24);
                    String furigana = FuriganaUtils.buildRuby((int) resize, furiganaOnly, kanjiOnly);
                    // Empty or invalid markup falls back to "{kanji;kana}" so the word is still
                    // drawn with its reading.
                    if (TextUtils.isEmpty(furigana) || !FuriganaUtils.isValidRubyMarkup(furigana)) {
                        furigana = "{" + kanjiOnly + ";" + furiganaOnly + "}";
                    }

                    furiganaView.setRubyText(answerTextPaint, furigana, -1, -1);
                }
                break;
            case STATE_ANSWER_WRONG:
                // A wrong answer clears the stat text and draws the input against the expected
                // spelling.
                answerStatTextView.setVisibility(View.VISIBLE);
                answerStatTextView.setText("");
                showWrongAnswer();
                break;
        }
    }


    private void showWrongAnswer() {
        String word = getRecite().GetSpellAnswerM();
        String preferWord = getInputText();
        // The expected spelling and the user's input are compared with strike-through marking, and
        // the styled result replaces the answer view's text.
        SpannableStringBuilder spanBuilder = StringCompareTool.getInstance().compare(word, preferWord, StringCompareTool.AttributeType.STRIKE_THROUGH, false);
        furiganaView.setWrongAttributedString(answerTextPaint, spanBuilder);
    }

}

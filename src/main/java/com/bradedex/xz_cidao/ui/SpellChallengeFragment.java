/*
 * Runs one spelling question at a time from the activity's MixRecite session. The learner builds
 * an answer by tapping kana choice cards, by typing on one of three keyboards, or, in answer-hint
 * mode, by writing a kana on a handwriting pad. Input goes through onInputChanged into
 * currentInput and the furigana view. checkAnswer, or the HandwritingResultEvent handler, then
 * grades it, sets answerResult and moves inputState from 0 to 1. handleNextAction is the shared
 * step: in state 0 it submits, and in state 1 it advances the session and posts a
 * ChoiceRefreshEvent. The fragment receives EventBus events only between onStart and onStop, and
 * it must be hosted by ActivityComplexChallenge because every activity call goes through a cast to
 * that type.
 */
package com.bradedex.xz_cidao.ui;

import androidx.core.view.ViewCompat;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import lib.helper.app.cache.AppCacheManager;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bradedex.voltmemomobile.PackCore.MixRecite;
import com.bradedex.xz_cidao.CiDaoApplication;
import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.base.StatTrackerHolder;
import com.bradedex.xz_cidao.base.SoundEffectPlayerHolder;
import com.bradedex.xz_cidao.base.NoteBookManager;
import com.bradedex.xz_cidao.module.JpKeyboard.JpHandwritingKeyboardView;
import com.bradedex.xz_cidao.module.JpKeyboard.JpIOKeyboardView;
import com.bradedex.xz_cidao.module.handwriting.HandWritingView;
import com.bradedex.xz_cidao.module.handwriting.KanaRepository;
import com.bradedex.xz_cidao.module.hanzi.HandwritingRecognizer;
import com.bradedex.xz_cidao.module.keyboard.KeyBoardView;
import com.bradedex.xz_cidao.module.keyboard.KeyboardActionListener;
import com.bradedex.xz_cidao.module.keyboard.KeyboardCallback;
import com.bradedex.xz_cidao.tool.AppUtils;
import com.bradedex.xz_cidao.tool.StatTracker;
import com.bradedex.xz_cidao.tool.StringCompareTool;
import com.bradedex.xz_cidao.tool.UserPrefs;
import com.bradedex.xz_cidao.ui.event.UiStateHolders;
import com.bradedex.xz_cidao.ui.widget.furigana.FuriganaUtils;
import com.bradedex.xz_cidao.ui.widget.furigana.FuriganaView;
import com.wefika.flowlayout.FlowLayout;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

/**
 * Implements the listener interfaces of the three keyboards itself, so every keyboard callback
 * lands on this instance and works on the same fields.
 */
public class SpellChallengeFragment extends Fragment implements View.OnClickListener, KeyboardCallback, KeyboardActionListener, JpIOKeyboardView.Listener {
    /**
     * Holds the value returned by the last play or playDelayed call on AppCacheManager;
     * startNextQuestion treats 0 as a failed playback.
     */
    protected int reviewResult = 0;

    private TextView resultTagTextView;
    private TextView answerStatTextView;
    protected Button exitButton;
    protected ViewGroup mainColorGroup;

    private Button appealButton;
    protected TextView questionTextView;
    private FuriganaView answerFuriganaView;
    protected TextView answerTextView;
    private ViewGroup progressGroup;

    /**
     * The eight text views pair by position with the eight cards below: card i shows text view i.
     */
    protected TextView choiceTextView0, choiceTextView1, choiceTextView2, choiceTextView3, choiceTextView4, choiceTextView5, choiceTextView6, choiceTextView7;
    protected CardView choiceButton0, choiceButton1, choiceButton2,choiceButton3;
    protected CardView choiceButton4,choiceButton5, choiceButton6, choiceButton7;

    /**
     * Built in bindViews with exactly eight entries each, always indexed in parallel, so
     * choiceButtons.get(i) and choiceTextViews.get(i) belong to the same card.
     */
    protected ArrayList<CardView> choiceButtons;
    protected ArrayList<TextView> choiceTextViews;

    protected FlowLayout choiceFlowLayout;
    protected HandWritingView handwritingView;
    protected ViewGroup handwritingGroup;
    protected Button freshHandwritingButton;
    protected ImageView handwritingBackground;

    private KeyBoardView keyboardView;
    private RelativeLayout keyboardContainer;
    private JpIOKeyboardView jpIoKeyboardView;
    private JpHandwritingKeyboardView jpHandwritingKeyboardView;

    // 0: answering, 1: showing the result
    protected int inputState;
    // 0: none, 1: correct, 2: wrong
    protected int answerResult;

    private Button showRomajiKeyboardButton;
    /**
     * Written only through setCurrentInput and clearInputText, which also redraw
     * answerFuriganaView, so the field and the display stay in step.
     */
    private String currentInput;//当前的输入

    /**
     * Created lazily the first time showAppealResult needs it, then reused.
     */
    private HandwritingRecognizer strokeChecker;

    // blocks handleNextAction while the delayed advance after a correct handwriting answer is pending
    protected boolean skipNextInput;

    protected ViewGroup listenButtonGroup;
    protected ViewGroup clearButtonGroup;

    private TextPaint answerPaint;
    protected ViewGroup choicesSpellGroup;

    /**
     * Indices into choices in the order they were tapped; concatSelectedChoices joins them in this
     * order, so the order is the spelled answer. The click listener toggles entries, so an index
     * is present at most once.
     */
    protected ArrayList<Integer> selectedChoiceIndices;
    /**
     * Starts as an empty array in initQuestionState, so updateChoiceGroupVisibility sees length 0
     * before the first question is loaded.
     */
    protected String[] choices;

    /**
     * Set in loadQuestion from the first character of the answer, and only in answer-hint mode
     * when kana data loads.
     */
    protected boolean isHiragana;

    /**
     * Lowers the card to 1 dp elevation while pressed and restores 2 dp on release or cancel. It
     * returns false so the click listener still fires; Android performs the click after ACTION_UP,
     * so setChoiceStyle then sets the final elevation. Touches are ignored while the result is
     * shown.
     */
    private View.OnTouchListener choiceTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (inputState == 1) {
                return false;
            }
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    CardView child = (CardView) v;
                    ViewCompat.setElevation(child, AppUtils.dpToPx(getActivity(), 1.0F));
                    child.invalidate();
                    break;
                }
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL: {
                    CardView child = (CardView) v;
                    ViewCompat.setElevation(child, AppUtils.dpToPx(getActivity(), 2.0F));
                    child.invalidate();
                    break;
                }
            }

            return false;
        }
    };
    /**
     * Toggles one card. Example: with choices ["か","さ","な"], tapping card 2 then card 0 gives
     * indices [2,0] and input "なか"; tapping card 2 again leaves [0] and input "か". Removing a
     * selection resets the activity's answer state, while adding one may trigger an automatic
     * check through afterChoiceSelected.
     */
    private View.OnClickListener choiceClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (inputState == 1) {
                return;
            }

            CardView button = (CardView) v;
            // The tag is the choice index set in loadQuestion or bindChoices; a card without an
            // Integer tag would fail here on the cast or unboxing.
            int choiceIndex = (Integer) button.getTag();
            boolean selectedBefore = false;
            int selectedIndex = 0;
            for (int i = selectedChoiceIndices.size() - 1; i >= 0; i--) {
                if (selectedChoiceIndices.get(i) == choiceIndex) {
                    selectedIndex = i;
                    selectedBefore = true;
                    break;
                }
            }
            if (selectedBefore) {
                //删除
                setChoiceStyle(button, false);
                // selectedIndex is an int, so this is remove(int position) and not remove(Object).
                selectedChoiceIndices.remove(selectedIndex);
                refreshInputDisplay();
                getChallengeActivity().resetAnswerState();
                updateChoiceGroupVisibility();
            } else {
                //添加
                setChoiceStyle(button, true);
                selectedChoiceIndices.add(choiceIndex);
                refreshInputDisplay();
                afterChoiceSelected();
            }
        }
    };
    private int spareIndex;
    /**
     * Used as list capacity; the bounds checks in loadQuestion and bindChoices use the literal 8,
     * which matches this value.
     */
    protected static int maxChoiceCount = 8;

    /**
     * Every delayed step in this class posts here, so onDestroy can cancel all of them at once.
     */
    private Handler uiHandler = new Handler();
    /**
     * Static so the word and its strokes outlive this instance. The HandwritingResultEvent handler
     * sets them, and showAppealResult and ConfirmUploadListener read them.
     */
    private static String pendingAppealWord;
    static ArrayList<ArrayList<int[]>> pendingAppealStrokes;

    /**
     * Drops the stored word and strokes, after which showAppealResult reports that there is no
     * writing record.
     */
    public void clearPendingAppeal() {
        SpellChallengeFragment.pendingAppealWord = null;
        SpellChallengeFragment.pendingAppealStrokes = null;
    }


    /**
     * The result has the size of base. base is drawn at the origin and overlay is centred on
     * it. Example: a 300x300 base and a 201x201 overlay give an offset of (99 / 2) = 49 on each
     * axis, because integer division truncates. If the overlay is larger than the base, the offset
     * is negative and the overlay is clipped.
     */
    public Bitmap combineBitmap(Bitmap overlay, Bitmap base) {
        Bitmap combined = Bitmap.createBitmap(base.getWidth(), base.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvasTemp = new Canvas(combined);
        canvasTemp.drawBitmap(base, 0, 0, null);
        canvasTemp.drawBitmap(
                overlay,
                (base.getWidth() - overlay.getWidth()) / 2,
                (base.getHeight() - overlay.getHeight()) / 2,
                null);
        canvasTemp.save();
        canvasTemp.restore();
        return combined;
    }

    /**
     * Resets the input and card selection and fills the cards with the new question's choices. It
     * then picks one of three layouts: the handwriting pad in answer-hint mode (or the cards when
     * no kana data loads), the saved keyboard in skip mode, or the cards with an optional romaji
     * keyboard button. It must run after bindViews.
     */
    protected void loadQuestion() {
        clearInputText();
        selectedChoiceIndices.clear();
        clearChoiceSelection();
        refreshInputDisplay();

        resultTagTextView.setText(getMixRecite().GetRightExplain());
        String[] choices;

        choices = getMixRecite().GetSpellChoices();

        // There are only eight cards, so a larger choice set shows a toast and leaves the
        // challenge instead of indexing past the card lists.
        if (choices.length > 8) {
            Toast.makeText(CiDaoApplication.getAppContext(), "Error Spell Choice", Toast.LENGTH_LONG).show();
            exitToHome();
            return;
        }


        // i is declared outside the loop so the next loop continues where this one stopped.
        // Example: 5 choices fill cards 0 to 4, and cards 5 to 7 are cleared and set to GONE.
        int i;
        for (i = 0; i < choices.length; i++) {
            CardView button = choiceButtons.get(i);
            TextView textView = choiceTextViews.get(i);
            AppUtils.setTextLocale(textView, Locale.JAPANESE);
            textView.setText(choices[i]);
            button.setTag(i);
            button.setVisibility(View.VISIBLE);
        }

        // Stored only after the cards are filled; until here the local variable shadows the field.
        this.choices = choices;

        // hide the buttons left over after the last choice
        for (; i < choiceButtons.size(); i++) {
            CardView button = choiceButtons.get(i);
            TextView textView = choiceTextViews.get(i);
            textView.setText("");
            button.setVisibility(View.GONE);
        }

        // Clears the activity's pending-answer flag before any layout is chosen, on every
        // question.
        getChallengeActivity().clearAnswerPending();

        if (getChallengeActivity().isAnswerHintMode()) {
            String answerText = getMixRecite().GetSpellAnswer();
            String explain = getMixRecite().GetRightExplain();
            // find returns null for an answer with no stroke data, and loadKana can also refuse.
            // In both cases the else branch shows the choice cards and posts AnswerPendingEvent
            // instead.
            KanaRepository.KanaInfo kanaInfo = KanaRepository.getInstance().find(answerText);
            handwritingView.clear();
            // The null check comes first, so loadKana is never called with null.
            if (kanaInfo != null && handwritingView.loadKana(kanaInfo)) {
                handwritingGroup.setVisibility(View.VISIBLE);
                choicesSpellGroup.setVisibility(View.INVISIBLE);
                getChallengeActivity().updateActionIconByStep(0);
                getChallengeActivity().resetAnswerState();
                setHandwritingImage(false);

                // Only the first character decides the script label, so a two-kana answer is
                // labelled by its first kana.
                isHiragana = AppUtils.isHiragana(answerText.charAt(0));
                String spellTag = "平假名";

                if (!isHiragana) {
                    spellTag = "片假名";
                }

                String hintText = "";

                // A switch on a String compares with equals. Answers not listed keep the empty
                // hint, which leaves the label ending after the stroke count.
                switch (answerText) {
                    case "お":
                    case "オ":
                        hintText = "罗马音是o。";
                        break;
                    case "じ":
                        hintText = "不是ぢ。";
                        break;
                    case "ず":
                        hintText = "不是づ。";
                        break;
                    case "ぢ":
                        hintText = "不是じ。";
                        break;
                    case "づ":
                        hintText = "不是ず。";
                        break;
                    case "を":
                    case "ヲ":
                        hintText = "罗马音是wo。";
                        break;
                    case "ジ":
                        hintText = "不是ヂ。";
                        break;
                    case "ズ":
                        hintText = "不是ヅ。";
                        break;
                    case "ヂ":
                        hintText = "不是ジ。";
                        break;
                    case "ヅ":
                        hintText = "不是ズ。";
                        break;
                    case "りゅ":
                        hintText = "注意，平假名。";
                        break;
                    case "リュ":
                        hintText = "注意，片假名。";
                        break;
                }

                String strokeCountText = "";

                // A single kana shows its total stroke count. For a longer answer, the first
                // kana's count is looked up and the rest is shown as an addition. Example: 5
                // strokes in total with 3 for the first kana gives "共3+2划". If the first kana is
                // unknown, or has at least as many strokes as the whole entry, only the total is
                // shown.
                boolean multiChar = answerText.length() > 1;
                if (!multiChar) {
                    strokeCountText = String.format("共%d划", kanaInfo.strokeCount);
                } else {
                    KanaRepository.KanaInfo firstKanaInfo = KanaRepository.getInstance().find(answerText.substring(0, 1));
                    if (firstKanaInfo != null) {
                        if (kanaInfo.strokeCount > firstKanaInfo.strokeCount) {
                            strokeCountText = String.format("共%d+%d划", firstKanaInfo.strokeCount, kanaInfo.strokeCount - firstKanaInfo.strokeCount);
                        } else {
                            strokeCountText = String.format("共%d划", kanaInfo.strokeCount);
                        }
                    } else {
                        strokeCountText = String.format("共%d划", kanaInfo.strokeCount);
                    }
                }

                // Joins the script label, the stroke count text and the optional hint into the
                // line shown above the pad.
                String finalText = String.format("%s，%s。%s", spellTag, strokeCountText, hintText);
                resultTagTextView.setText(finalText);
            } else {
                handwritingGroup.setVisibility(View.INVISIBLE);
                keyboardContainer.setVisibility(View.GONE);
                jpIoKeyboardView.setVisibility(View.GONE);
                choicesSpellGroup.setVisibility(View.VISIBLE);

                EventBus.getDefault().post(new UiStateHolders.AnswerPendingEvent());
            }
            // In answer-hint mode the romaji keyboard button is hidden whichever branch ran.
            showRomajiKeyboardButton.setVisibility(View.GONE);
            return;
        }

        // In skip mode the keyboards replace the cards, and the saved keyboard type decides which
        // one opens.
        if(isSkipMode()) {
            getChallengeActivity().updateActionIconByStep(0);
            getChallengeActivity().resetAnswerState();
            // Both branches load the answer into all three keyboards, so switching keyboards later
            // keeps the right answer.
            setRightAnswerToKeyboards();
            handwritingGroup.setVisibility(View.INVISIBLE);
            restoreKeyboardMode();
            choicesSpellGroup.setVisibility(View.INVISIBLE);
            showRomajiKeyboardButton.setVisibility(View.GONE);
        } else {
            setRightAnswerToKeyboards();
            handwritingGroup.setVisibility(View.INVISIBLE);
            keyboardContainer.setVisibility(View.GONE);
            jpIoKeyboardView.setVisibility(View.GONE);
            choicesSpellGroup.setVisibility(View.VISIBLE);
            showRomajiKeyboardButton.setVisibility(View.VISIBLE);
            // When the question type needs the keyboard, the button shown just above is hidden
            // again.
            if(getChallengeActivity().isKeyboardRequiredForType()){
                showRomajiKeyboardButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Arguments are an empty Bundle; nothing in this class reads them.
     */
    public static SpellChallengeFragment newInstance() {
        SpellChallengeFragment fragment = new SpellChallengeFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    //重置输入状态
    private void resetInputState() {
        // Only the fragment's own state and the activity's action icon are reset; answerResult is
        // cleared separately by startNextQuestion.
        inputState = 0;
        getChallengeActivity().updateActionIconByStep(0);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only asks the runtime to collect garbage; the JVM is free to ignore it.
        System.gc();

        currentInput = "";
        // Runs before any view exists, so it touches only plain fields and the activity.
        initQuestionState();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_spell_challenge_u2, container, false);
        // Without a session the raw layout is returned with no views bound and no question
        // started.
        if (getMixRecite() == null) {
            return view;
        }
        // bindViews must come first because startNextQuestion writes to the views it binds.
        bindViews(view);
        startNextQuestion();
        getChallengeActivity().releaseCurrentFragment();
        // Makes this fragment the activity's keyboard controller, after the activity has released
        // its previous fragment.
        getChallengeActivity().keyboardController = SpellChallengeFragment.this;

        // In review mode the spell-question layout and hints are applied on top of the question
        // just loaded.
        if (getChallengeActivity().isReviewMode()) {
            showSpellQuestion();
        }
        return view;
    }

    /**
     * Item 0 submits the current answer and item 1 skips the word. Both first dismiss the
     * activity's showcase.
     */
    private void showModeChoiceDialog() {
        String[] items = new String[]{"显示卡片", "跳过单词训练"};
        new MaterialDialog.Builder(getChallengeActivity())
                .items(items)
                .itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                        getChallengeActivity().dismissShowcase();
                        switch (which) {
                            case 0:
                                //显示卡片
                                handleSubmitClick();
                                break;
                            case 1:
                                //直接跳过
                                skipWordTraining();
                                break;
                        }
                    }
                })
                .show();
    }

    /**
     * In answer-hint mode a submit without a handwriting result counts as a failed attempt, so it
     * goes to retryHandwriting instead of a text check.
     */
    private void handleSubmitClick() {
        if (getChallengeActivity().isAnswerHintMode()) {
            retryHandwriting();
            return;
        }
        checkAnswer();
    }

    /**
     * Shows the answer against the current input with struck-through differences, keeping the last
     * typed character (removeLastChar false).
     */
    private void showSpellAnswer(){
        String spellAnswer = getMixRecite().GetSpellAnswer();
        showWrongAnswerDiff(spellAnswer, getCurrentInput(), false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The null token removes every pending Runnable, so no delayed step touches the views
        // after destroy.
        if (uiHandler != null) {
            uiHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Order matters: the word is skipped and the perfect-run flag cleared before the next question
     * loads.
     */
    private void skipWordTraining() {
        getChallengeActivity().skipCurrentWord();
        getChallengeActivity().setPerfectRunFlag(false);
        getChallengeActivity().loadNextQuestion();
    }

    /**
     * Saves type 2 so restoreKeyboardMode reopens this keyboard, then hides and clears the other
     * two keyboards.
     */
    private void showHandwritingKeyboard() {
        UserPrefs.setLastKeyboardType(2);
        keyboardContainer.setVisibility(View.GONE);
        keyboardView.clearInput();
        jpIoKeyboardView.setVisibility(View.GONE);
        jpIoKeyboardView.resetInput();

        jpHandwritingKeyboardView.setVisibility(View.VISIBLE);
        if(getChallengeActivity().isReviewMode()){
            jpHandwritingKeyboardView.setKeyboardHandwritingHelpMode(true);
        }
    }

    /**
     * Same reset as the start of loadQuestion: text, selected indices, card styles and display.
     */
    private void resetChoices() {
        clearInputText();
        selectedChoiceIndices.clear();
        clearChoiceSelection();
        refreshInputDisplay();
    }

    /**
     * Ignored while the result is shown. Only visible cards are restyled, but the selection list
     * is cleared completely, and the display then becomes empty.
     */
    private void clearInput() {
        if (inputState == 1) {
            return;
        }

        keyboardView.clearInput();
        jpIoKeyboardView.resetInput();
        for(int i = 0; i< choiceButtons.size(); ++i){
            CardView button = choiceButtons.get(i);
            if(button.getVisibility()==View.VISIBLE) {
               setChoiceStyle(button,false);
            }
        }
        selectedChoiceIndices.clear();
        refreshInputDisplay();
        getChallengeActivity().resetAnswerState();
        updateChoiceGroupVisibility();
    }

    /**
     * Saves type 0. In review mode it also turns the key hints of this keyboard back on.
     */
    private void showHintKeyboard() {
        UserPrefs.setLastKeyboardType(0);
        answerTextView.setText("");
        keyboardContainer.setVisibility(View.VISIBLE);
        jpIoKeyboardView.setVisibility(View.GONE);
        jpIoKeyboardView.resetInput();
        jpHandwritingKeyboardView.setVisibility(View.GONE);
        jpHandwritingKeyboardView.reset();
        if(getChallengeActivity().isReviewMode()){
            keyboardView.setHintVisible(true);
            keyboardView.resetInput();
        }
    }

    /**
     * Opens the keyboard saved by the last show call; any other saved value opens none.
     */
    private void restoreKeyboardMode() {
        switch (UserPrefs.getLastKeyboardType()) {
            case 0:
                showHintKeyboard();
                break;
            case 1:
                showNineKeyKeyboard();
                break;
            case 2:
                showHandwritingKeyboard();
                break;
        }
    }

    /**
     * Cycles 0 to 1 to 2 and back to 0. Example: saved type 1 opens the handwriting keyboard,
     * which saves 2, so the next toggle opens the hint keyboard.
     */
    private void toggleKeyboard() {
        switch (UserPrefs.getLastKeyboardType()) {
            case 0:
                showNineKeyKeyboard();
                break;
            case 1:
                showHandwritingKeyboard();
                break;
            case 2:
                showHintKeyboard();
                break;
        }
    }

    /**
     * Called from onCreate; refreshHintFlag runs only outside skip mode and answer-hint mode.
     */
    private void initQuestionState() {
        selectedChoiceIndices = new ArrayList<>();
        choices = new String[0];

        if (!isSkipMode() && !getChallengeActivity().isAnswerHintMode()) {
            getChallengeActivity().refreshHintFlag();
        }
        skipNextInput = false;
    }

    /**
     * Does nothing in answer-hint mode. The basic explanation is split on newlines and used only
     * when it has exactly two lines. Example: "reading\nmeaning" gives both parts trimmed; one or
     * three lines give two empty strings.
     */
    private void showExplain(boolean successed) {
        if (getChallengeActivity().isAnswerHintMode()) {
            return;
        }
        recordAnswerAttempt();
        String title, explain2, basicExplain, reading, meaning;
        title = NoteBookManager.getNoteBook().ReadWord(getMixRecite().GetRightNoteBookIdx());
        explain2 = getMixRecite().GetRightExplain();
        basicExplain = getChallengeActivity().dictLibrary.GetExplainBasic(title);
        if (basicExplain.length() > 0) {
            String[] strings = basicExplain.split("\n");
            if (strings.length == 2) {
                reading = strings[0].trim();
                meaning = strings[1].trim();
            } else {
                reading = "";
                meaning = "";
            }
        } else {
            reading = "";
            meaning = "";
        }
        getChallengeActivity().showExplainCard(successed, null, title, explain2, reading, meaning);
    }

    /**
     * Joins the chosen texts in tap order; an empty selection gives "".
     */
    private String concatSelectedChoices() {
        String result = "";
        for (int i = 0; i < selectedChoiceIndices.size(); i++) {
            int index = selectedChoiceIndices.get(i);
            result += choices[index];
        }
        return result;
    }

    /**
     * Returns the index of the first differing character. If the shorter string runs out without a
     * difference, it returns 0, not the shorter length. Example: "かき" and "かく" give 1, while "か"
     * and "かき" give 0.
     */
    private int commonPrefixLength(String current, String answer) {
        int i = 0;
        for (i = 0; i < current.length() && i < answer.length(); ++i) {
            if (current.charAt(i) != answer.charAt(i)) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Skip mode is the activity's keyboard-input mode.
     */
    private boolean isSkipMode(){
       return getChallengeActivity().usesKeyboardInput();
    }

    /**
     * Saves type 1. In review mode, showHint is posted to the view so it runs on a later UI pass,
     * after the visibility change.
     */
    private void showNineKeyKeyboard() {
        UserPrefs.setLastKeyboardType(1);
        answerTextView.setText("");

        jpIoKeyboardView.setVisibility(View.VISIBLE);
        keyboardContainer.setVisibility(View.GONE);
        keyboardView.clearInput();
        jpHandwritingKeyboardView.setVisibility(View.GONE);
        if(getChallengeActivity().isReviewMode()) {
            keyboardView.setHintVisible(false);
            jpIoKeyboardView.post(new Runnable() {
                @Override
                public void run() {
                    jpIoKeyboardView.showHint();
                }
            });
        }
    }


    /**
     * Clears the pad and plays the word again; playWord stores the playback result in
     * reviewResult.
     */
    private void refreshHandwriting() {
        handwritingView.clear();
        playWord();
    }

    /**
     * Counts as a wrong handwriting answer. It marks the answer wrong, takes a heart and shows the
     * kana grid behind the pad. The strokes stay on screen for 300 ms before the pad clears. It
     * then shows the result state and plays sound 2.
     */
    private void retryHandwriting() {
        getChallengeActivity().lastAnswerWrong = true;
        consumeHeart();
        setHandwritingImage(true);
        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                handwritingView.clear();
            }
        }, 300);
        //答案结果
        answerResult = 2;
        showAnswerStatus(answerResult);

        showAnswerResult();
        SoundEffectPlayerHolder.getInstance().playSound(2);
    }

    /**
     * Goes back from the keyboard to the choice cards. It is refused while the result is shown or
     * when the question type needs the keyboard, and the disabled keyboard setting is saved.
     */
    private void hideKeyboardAndSkip() {
        if (inputState == 1) {
            return;
        }

        if (getChallengeActivity().isKeyboardRequiredForType()) {
            return;
        }

        clearInput();
        keyboardView.clearInput();
        UserPrefs.setKeyboardEnable(false);
        getChallengeActivity().refreshHintFlag();

        // The activity input state is reset to 0 only after 400 ms, on uiHandler, which onDestroy
        // clears.
        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                getChallengeActivity().updateActionIconByStep(0);
            }
        }, 400);

        keyboardContainer.setVisibility(View.GONE);
        jpIoKeyboardView.setVisibility(View.GONE);
        choicesSpellGroup.setVisibility(View.VISIBLE);
        showRomajiKeyboardButton.setVisibility(View.VISIBLE);
    }

    /**
     * Opens the saved keyboard in place of the cards and saves the keyboard as enabled; it is
     * ignored while the result is shown.
     */
    private void onRomajiKeyboardToggle() {
        if (inputState == 1) {
            return;
        }

        clearInput();

        UserPrefs.setKeyboardEnable(true);
        getChallengeActivity().updateActionIconByStep(0);
        restoreKeyboardMode();

        choicesSpellGroup.setVisibility(View.GONE);
        showRomajiKeyboardButton.setVisibility(View.GONE);
    }

    /**
     * Both exit paths stop audio and save the notebook only when it changed. This one leaves
     * through the activity's exitChallenge, while exitChallenge below finishes the activity
     * directly.
     */
    private void exitToHome() {
        clearReviewCache();
        if (NoteBookManager.getNoteBook().IfChanged()) {
            NoteBookManager.getNoteBook().jBookSave();
        }

        getChallengeActivity().exitChallenge();
    }

    private void exitChallenge() {
        clearReviewCache();
        if (NoteBookManager.getNoteBook().IfChanged()) {
            NoteBookManager.getNoteBook().jBookSave();
        }
        getActivity().finish();
    }

    /**
     * Does nothing when the session has no data left. Otherwise it resets both result codes and
     * the input state, loads the question and plays the word. A reviewResult of 0 after playWord
     * counts as a failed playback. Only the first three failures show a toast: the count goes 1,
     * 2, 3 with a toast each, then 4 with none.
     */
    private void startNextQuestion() {
        if (getMixRecite().DataSize() == 0) {
            return;
        }

        hideAnswerStatus();
        answerResult = 0;
        reviewResult = 0;

        resetInputState();
        loadQuestion();

        updateChoiceGroupVisibility();
        playWord();
        if (reviewResult == 0) {
            getChallengeActivity().audioFailCount++;
            if (getChallengeActivity().audioFailCount <= 3) {
                AppUtils.showToast("无法播放发音，请确保联网或已下载离线语音。");
            }
        }
    }

    /**
     * Swaps the right/wrong label for the explanation line.
     */
    private void hideAnswerStatus() {
        answerStatTextView.setVisibility(View.INVISIBLE);
        resultTagTextView.setVisibility(View.VISIBLE);
    }

    /**
     * Here it only hides the explain card; it runs before a new card is shown and before
     * advancing.
     */
    protected void recordAnswerAttempt() {
        getChallengeActivity().hideExplainCard();
    }

    /**
     * Clears the text and the ruby display together; -1, -1 is passed as in every other
     * setRubyText call here.
     */
    protected void clearInputText() {
        currentInput = "";
        answerFuriganaView.setRubyText(answerPaint, "", -1, -1);
    }

    protected void setCurrentInput(String currentInput) {
        this.currentInput = currentInput;

        answerFuriganaView.setRubyText(answerPaint, currentInput, -1, -1);
    }

    protected String getCurrentInput() {
        return currentInput;
    }

    /**
     * Plays the word through playDelayed after setting a 1000 ms delay, and stores the result in
     * reviewResult.
     */
    private void loadReviewState() {
        String word = NoteBookManager.getNoteBook().ReadWord(getMixRecite().GetRightNoteBookIdx());
        AppCacheManager.getInstance().setDelay(1000);
        reviewResult = AppCacheManager.getInstance().playDelayed(word);
    }

    private void playWord() {
        String word = NoteBookManager.getNoteBook().ReadWord(getMixRecite().GetRightNoteBookIdx());
        reviewResult = AppCacheManager.getInstance().play(word);
    }

    /**
     * Same lookup as playWord, but the result is dropped so reviewResult keeps the value from the
     * last counted playback.
     */
    private void replayWord() {
        String word = NoteBookManager.getNoteBook().ReadWord(getMixRecite().GetRightNoteBookIdx());
        AppCacheManager.getInstance().play(word);
    }

    private void clearReviewCache() {
        AppCacheManager.getInstance().stop();
    }

    /**
     * Review mode never costs a heart, and the count never goes below 0.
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

    /**
     * Correctness comes from answerResult == 1; outside answer-hint mode a used hint turns a right
     * answer into a wrong one. The progress line animates unless the session still has data and
     * the answer was wrong in review mode. Example: a wrong answer in review mode with questions
     * left hides the explain card but does not animate progress.
     */
    private void moveToNextQuestion() {
        boolean answerCorrect = answerResult == 1;
        boolean refreshHeartText = true;
        if (getChallengeActivity().isAnswerHintMode()) {
            getMixRecite().MoveToNextQuestion(answerCorrect);
        } else {
            if (getChallengeActivity().usedHint) {
                answerCorrect = false;
            }

            getMixRecite().MoveToNextQuestion(answerCorrect);
            if (!answerCorrect) {
                if (getChallengeActivity().isReviewMode()) {
                    refreshHeartText = false;
                }
            }
        }
        boolean updateHearts = true;
        if (getMixRecite().DataSize() != 0) {
            recordAnswerAttempt();
            updateHearts = refreshHeartText;
        }

        if (updateHearts) {
            getChallengeActivity().animateProgressLine();
        }

        if(getChallengeActivity().isReviewMode()){
            getChallengeActivity().dismissShowcase();
        }
        // Posted on every advance, whatever the outcome.
        EventBus.getDefault().post(new UiStateHolders.ChoiceRefreshEvent());
    }

    /**
     * If the input already matches, both keyboards are locked and the match is checked again after
     * 200 ms. Only a still-matching input is submitted, and then the keyboards stay locked;
     * otherwise they unlock. Input that is no longer a prefix of the answer resets the answer
     * state, while a valid prefix changes nothing.
     */
    private void checkChoiceAndDelay() {
        String currentInput = getCurrentInput();
        String answer = getMixRecite().GetSpellAnswer();
        if (getMixRecite().CheckChoiceMatch(currentInput)) {
            keyboardView.setKeyboardInteractive(false);
            jpIoKeyboardView.setKeyboardInteractive(false);

            //wait for finish input, callback
            uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    String currentInputCheck = getCurrentInput();
                    String answerCheck = getMixRecite().GetSpellAnswer();
                    if (getMixRecite().CheckChoiceMatch(currentInputCheck)) {
                        checkAnswer();

                        keyboardView.setKeyboardInteractive(false);
                        jpIoKeyboardView.setKeyboardInteractive(false);
                    } else {
                        keyboardView.setKeyboardInteractive(true);
                        jpIoKeyboardView.setKeyboardInteractive(true);
                    }
                }
            }, 200);
        } else if (!getMixRecite().AnswerStartWithS(currentInput)) {
            getChallengeActivity().resetAnswerState();
            updateChoiceGroupVisibility();
        }
    }

    /**
     * Re-checks the handwriting keyboard after 200 ms and submits only if it still reports the
     * right answer; unlike checkChoiceAndDelay, nothing is locked.
     */
    private void checkHandwritingAndDelay() {
        boolean answer = jpHandwritingKeyboardView.getRightAnswer();
        if (answer) {
            //wait for finish input, callback
            uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (jpHandwritingKeyboardView.getRightAnswer()) {
                        checkAnswer();
                    }
                }
            }, 200);
        }
    }

    /**
     * Empty input counts as wrong without asking the session. A right answer takes the result
     * state, plays sound 1 in strict mode or the word otherwise, and posts
     * AnswerCheckedEvent(true). Outside skip mode a wrong answer costs a heart, shows the result,
     * records the lesson and posts false.
     */
    private void checkAnswer() {
        // In review mode any playing audio and the showcase are stopped before grading.
        if (getChallengeActivity().isReviewMode()) {
            clearReviewCache();
            getChallengeActivity().dismissShowcase();
        }

        String currentInput = getCurrentInput();
        boolean result;
        if (!TextUtils.isEmpty(currentInput)) {
            result = getMixRecite().CheckChoiceMatch(currentInput);
        } else {
            result = false;
        }
        getChallengeActivity().lastAnswerWrong = !result;
        //答对
        if (result) {
            // Called before answerResult is set, on every right answer.
            getChallengeActivity().incrementHintCount();
            answerResult = 1;

            showAnswerStatus(answerResult);
            showAnswerResult();

            if (AppUtils.isStrictMode()) {
                SoundEffectPlayerHolder.getInstance().playSound(1);
            } else {
                playWord();
            }
            EventBus.getDefault().post(new UiStateHolders.AnswerCheckedEvent(true));
        } else {
            //跳过模式
            if (isSkipMode()){
                //提示模式
                if(keyboardView.getHintVisible()){
                    // The second wrong attempt: the keyboard hint is already visible from the
                    // first one, so this ends the question like a wrong answer outside skip mode.
                    consumeHeart();
                    if (getChallengeActivity().isReviewMode()) {
                        inputState = 1;
                    }
                    answerResult = 2;
                    showAnswerStatus(answerResult);
                    showAnswerResult();

                    String readWord = NoteBookManager.getNoteBook().ReadWord(getMixRecite().GetRightNoteBookIdx());
                    NoteBookManager.session.recordLesson(readWord, getMixRecite().CurrentQuestionType());
                    EventBus.getDefault().post(new UiStateHolders.AnswerCheckedEvent(false));
                } else {
                    // The first wrong attempt in skip mode shows keyboard hints and the answer
                    // text but does not call showAnswerResult. In review mode inputState stays as
                    // it was, so the next submit is graded again, now through the branch above.
                    // Outside review mode it moves to the result state.
                    consumeHeart();

                    if (!getChallengeActivity().isReviewMode()) {
                        inputState = 1;
                    }
                    getChallengeActivity().updateActionIconByStep(2);
                    keyboardView.setHintVisible(true);
                    keyboardView.resetInput();
                    // Only the keyboard that is visible gets its hint turned on; the hint
                    // keyboard's hint is set above whatever is visible.
                    if (jpIoKeyboardView.getVisibility() == View.VISIBLE) {
                        if (getChallengeActivity().isReviewMode()) {
                            jpIoKeyboardView.resetKeyboard();
                        }
                        jpIoKeyboardView.showAnswerHint();
                    }
                    if (jpHandwritingKeyboardView.getVisibility() == View.VISIBLE) {
                        jpHandwritingKeyboardView.setKeyboardHandwritingHelpMode(true);
                    }

                    answerResult = 2;
                    showAnswerStatus(answerResult);

                    String answerText = getMixRecite().GetSpellAnswer();
                    // Replaces the empty text that showAnswerStatus(2) just set.
                    answerStatTextView.setText("答案为：\n" + answerText);

                    playWord();
                }
            } else {
                consumeHeart();
                answerResult = 2;

                showAnswerStatus(answerResult);
                showAnswerResult();
                String readWord = NoteBookManager.getNoteBook().ReadWord(getMixRecite().GetRightNoteBookIdx());
                NoteBookManager.session.recordLesson(readWord, getMixRecite().CurrentQuestionType());
                EventBus.getDefault().post(new UiStateHolders.AnswerCheckedEvent(false));
            }
        }
    }

    /**
     * Automatic checking runs only while the activity shows a hint; otherwise only the button
     * groups are updated.
     */
    private void afterChoiceSelected() {
        if (getChallengeActivity().isHintShown()) {
            checkChoiceAndDelay();
        } else {
            updateChoiceGroupVisibility();
        }
    }

    /**
     * The clear button appears only when every choice is selected. Example: 4 choices with 4
     * selected show clear and hide listen, while 3 of 4 show listen. In the result state clear is
     * hidden and listen is left as it was.
     */
    private void updateChoiceGroupVisibility() {
        if (inputState == 1) {
            clearButtonGroup.setVisibility(View.GONE);
        } else {

            if (choices.length == 0 || choices.length != selectedChoiceIndices.size()) {
                listenButtonGroup.setVisibility(View.VISIBLE);
                clearButtonGroup.setVisibility(View.GONE);
            } else {
                listenButtonGroup.setVisibility(View.GONE);
                clearButtonGroup.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Code 1 shows the word with its reading as ruby, and code 2 shows the struck-through
     * difference. Any other code changes nothing.
     */
    private void showAnswerStatus(int result) {
        switch (result) {
            case 1:
                answerStatTextView.setVisibility(View.VISIBLE);
                answerStatTextView.setText("正确");

                String readWord = NoteBookManager.getNoteBook().ReadWord(getMixRecite().GetRightNoteBookIdx());
                String explainString = getMixRecite().GetRightExplain();
                String rubyNoteBook = AppUtils.getWordText(readWord);
                String furigana = AppUtils.getWordReading(readWord);

                // When the reading equals the word, no ruby is drawn and the display keeps the
                // last input.
                if (!furigana.equals(readWord)) {
                    String markdownText;
                    // A reading that is all kana uses the plain "{word;reading}" form without
                    // calling buildRuby.
                    if (AppUtils.isKanaOnly(furigana)) {
                        markdownText = "{" + rubyNoteBook + ";" + furigana + "}";
                    } else {
                        // The int cast truncates the ratio of the two dimensions; for example, a
                        // ratio of 1.9 becomes 1. If the built markup is empty or invalid, the
                        // fallback puts the word first and the reading second.
                        String markdownTextDes = FuriganaUtils.buildRuby((int) (getChallengeActivity().getResources().getDimension(R.dimen.zz_material_display2_45) / getChallengeActivity().getResources().getDimension(R.dimen.zz_material_headline_24)),
                                furigana,
                                rubyNoteBook);
                        if (!TextUtils.isEmpty(markdownTextDes) && FuriganaUtils.isValidRubyMarkup(markdownTextDes)) {
                            markdownText = markdownTextDes;
                        } else {
                            markdownText = "{" + rubyNoteBook + ";" + furigana + "}";
                        }
                    }
                    answerFuriganaView.setRubyText(answerPaint, markdownText, -1, -1);
                }
                break;
            case 2: {
                answerStatTextView.setVisibility(View.VISIBLE);
                answerStatTextView.setText("");
                showSpellAnswer();
                break;
            }
        }
    }

    /**
     * inputState becomes 1 first, so touches, clicks and handleNextAction already see the result
     * state. showExplain does nothing in answer-hint mode.
     */
    private void showAnswerResult() {
        inputState = 1;
        hideChoicesSpellGroup();
        showExplain(answerResult == 1);
        getChallengeActivity().updateActionIconByStep(2);
    }

    /**
     * INVISIBLE keeps the group's space in the layout, unlike GONE.
     */
    private void hideChoicesSpellGroup() {
        choicesSpellGroup.setVisibility(View.INVISIBLE);
    }

    /**
     * Cards with near-zero elevation are the ones styled as selected by setChoiceStyle; those
     * become visible and all other cards become invisible. The animation duration is set only when
     * SDK_INT is at least 11.
     */
    private void showSpellChoices(){
        if (Build.VERSION.SDK_INT >= 11) {
            choiceFlowLayout.getLayoutTransition().setDuration(175L);
        }
        String[] choices = getMixRecite().GetSpellChoices();
        for (int i = 0; i < choices.length; i++) {
            CardView button = choiceButtons.get(i);
            if (button.getCardElevation() < 0.001) {
                button.setVisibility(View.VISIBLE);
            } else {
                button.setVisibility(View.INVISIBLE);
            }
        }
    }


    /**
     * The compare result is drawn with strike-through; removeLastChar is passed on unchanged.
     */
    private void showWrongAnswerDiff(String answer, String question, boolean removeLastChar) {
        SpannableStringBuilder spannableStringBuilder = StringCompareTool.getInstance().compare(answer, question, StringCompareTool.AttributeType.STRIKE_THROUGH, removeLastChar);
        answerFuriganaView.setWrongAttributedString(answerPaint, spannableStringBuilder);
    }

    /**
     * Updates the input, then takes the same step as a continue: submit, or advance when the
     * result is shown.
     */
    @Override
    public void onAnswerSubmitted(boolean result, String word) {
        onInputChanged(word);
        handleNextAction();
    }

    /**
     * Only the "refresh_textview" key starts the delayed handwriting check; every special key
     * updates the input first.
     */
    @Override
    public void onSpecialKey(String key, String word) {
        onInputChanged(word);
        if(key!=null && key.equals("refresh_textview")){
            checkHandwritingAndDelay();
        }
    }

    /**
     * A committed input switches to the next keyboard type in the cycle.
     */
    @Override
    public void onInputCommitted(String word) {
        toggleKeyboard();
    }

    /**
     * Only uncommitted changes reach the input; committed ones are handled by onInputCommitted.
     */
    @Override
    public void onInputChanged(boolean committed, String word) {
        if (!committed) {
            onInputChanged(word);
        }
    }

    /**
     * Lowercase ASCII letters are romaji still being typed, so they are removed for the prefix
     * test but kept on screen. Example: "かk" is tested as "か" and shown as "かk". A valid prefix is
     * drawn plainly; otherwise the answer is shown against the input with the last character
     * dropped. Empty input only clears the display.
     */
    private void onInputChanged(String word) {
        String rightAnswer = getMixRecite().GetSpellAnswer();
        String current = word.replaceAll("[a-z]", "");
        if (word.length() == 0){
            setCurrentInput(word);
            return;
        }

        setCurrentInput(word);

        //是否是正确的前缀
        if (getMixRecite().AnswerStartWithS(current)) {
            answerFuriganaView.setRubyText(answerPaint, currentInput, -1, -1);
        } else {
            showWrongAnswerDiff(rightAnswer, currentInput, true);
        }
    }

    /**
     * usedHint is taken from the hint keyboard's state at submit time, and moveToNextQuestion
     * reads it later to grade the answer.
     */
    private void onFinishInput(String word) {
        //如果在提示模式输入
        if (keyboardView.getHintVisible()) {
            getChallengeActivity().usedHint = true;
        } else {
            getChallengeActivity().usedHint = false;
        }
        onInputChanged(word);
        checkAnswer();
    }

    /**
     * Screen width in pixels minus a 136 dp margin.
     */
    private int computeWidthForChoices() {
        DisplayMetrics metrics = new DisplayMetrics();
        getChallengeActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int margin = AppUtils.dpToPx(getChallengeActivity(), 136.0F);
        return metrics.widthPixels - margin;
    }

    /**
     * Rebuilds the input from the selected cards, so the display always follows the selection
     * list.
     */
    private void refreshInputDisplay() {
        setCurrentInput(concatSelectedChoices());
        touchInputLength();
    }

    private void touchInputLength() {
        getCurrentInput().length();
    }

    /**
     * Ignored in answer-hint mode; otherwise it acts like a continue.
     */
    @Override
    public void onReset() {
        if (getChallengeActivity().isAnswerHintMode()) {
            return;
        }
        handleNextAction();
    }


    /**
     * EventBus delivers by the onEvent method name and parameter type. When the perfect-run flag
     * is set, the two-item dialog appears instead of the next step.
     */
    public void onEvent(UiStateHolders.ContinueEvent event) {
        if (!getChallengeActivity().isPerfectRunFlag()) {
            handleNextAction();
        } else {
            //展示卡片
            showModeChoiceDialog();
        }
    }

    /**
     * Blocked while the 800 ms advance after a right handwriting answer is pending. State 0
     * submits, state 1 advances, and any other state does nothing.
     */
    public void handleNextAction() {
        if (skipNextInput) {
            return;
        }

        switch (inputState) {
            case 1:
                moveToNextQuestion();
                break;
            case 0:
                handleSubmitClick();
                break;
        }
    }

    /**
     * Stores the written character and its strokes for the appeal, saves the appeal image and
     * shows the appeal button. A right answer shows the result, plays sound 1 and advances by
     * itself after 800 ms. A wrong one shows a one-time toast, recorded under a user hint key,
     * before retryHandwriting.
     */
    public void onEvent(UiStateHolders.HandwritingResultEvent event) {
        pendingAppealWord = event.character;//readword
        pendingAppealStrokes = event.strokes;//笔画数据
        saveAppealImage();
        appealButton.setVisibility(View.VISIBLE);
        if (event.correct) {//代表写的对
            answerResult = 1;
            showAnswerStatus(answerResult);
            showAnswerResult();

            SoundEffectPlayerHolder.getInstance().playSound(1);

            // Set before the Runnable is posted, so a manual continue in the 800 ms gap cannot
            // advance twice.
            skipNextInput = true;
            uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    skipNextInput = false;
                    handleNextAction();
                }
            }, 800);
        } else {
            boolean hasKey = UserPrefs.isUserHint("hint_first_handwriting_wrong");
            if (!hasKey) {
                UserPrefs.setUserHint(true, "hint_first_handwriting_wrong");
                AppUtils.showToast("请严格按照标准轨迹进行书写，点击小旗可以看到错误说明。");
            }

            retryHandwriting();
        }
    }

    /**
     * A fixed name in the cache directory, so each saved image replaces the previous one.
     */
    protected String getAppealImagePath() {
        return AppUtils.getCacheDir() + "wrong-handwriting.png";
    }

    /**
     * Sizes come from 4/5 of the background's measured size. Example: 500 x 400 measured gives a
     * 400 x 320 crop. The kana grid is scaled to a square of the height minus 48 dp, and the white
     * background to the crop size plus 10 px each way. The three layers are then stacked and
     * written as JPEG at quality 100; an IOException is only printed.
     */
    private void saveAppealImage() {
        int min = handwritingBackground.getMeasuredHeight() * 4 / 5;
        int left = handwritingBackground.getMeasuredWidth() * 4 / 5;

        String appealImagePath = getAppealImagePath();
        Bitmap bitmap = handwritingView.cropBitmap(left, min, 0);
        // The kana drawable must be a BitmapDrawable for this cast to work.
        Bitmap bitmapGrid = ((BitmapDrawable) ContextCompat.getDrawable(getActivity(), handwritingView.getKanaImageId())).getBitmap();
        bitmapGrid = scaleBitmap(bitmapGrid, bitmapGrid.getWidth(), bitmapGrid.getHeight(), min - AppUtils.dpToPx(getChallengeActivity(), 48.0F), min - AppUtils.dpToPx(getChallengeActivity(), 48.0F));
        Bitmap bmpBG = BitmapFactory.decodeResource(getChallengeActivity().getResources(), R.drawable.appeal_white_bg);
        bmpBG = scaleBitmap(bmpBG, bmpBG.getWidth(), bmpBG.getHeight(), left + 10, min + 10);
        // handwriting on top of the kana grid on top of the white background
        Bitmap gridOnBackground = combineBitmap(bitmapGrid, bmpBG);
        // The handwriting goes last, so it is drawn over the grid and the background.
        bitmap = combineBitmap(bitmap, gridOnBackground);

        File file = new File(appealImagePath);
        try {
            FileOutputStream fileOutputStream = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
            fileOutputStream.flush();
            fileOutputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Scales by newWidth / oldWidth and newHeight / oldHeight with filtering. Example: 200 x 100
     * to 150 x 50 uses factors 0.75 and 0.5.
     */
    public Bitmap scaleBitmap(Bitmap origin, int oldWidth, int oldHeight, int newWidth, int newHeight) {
        Matrix matrix = new Matrix();
        matrix.postScale((float) newWidth / oldWidth, (float) newHeight / oldHeight);
        return Bitmap.createBitmap(origin, 0, 0, oldWidth, oldHeight,
                matrix, true);
    }

    /**
     * Rebuilds stroke XML from the stored appeal data and stops with a toast when the word or XML
     * is empty. It then recognizes and evaluates the strokes and shows a dialog with the saved
     * image, a title message and an optional tip. Code 7 ends with a toast. Codes 3, 4 and 8 each
     * have a message, 4 with result.detail inserted, and other rejected codes get a general one.
     */
    public void showAppealResult() {
        String word = pendingAppealWord;
        String strokesXml = StatTracker.buildStrokeXml(word, pendingAppealStrokes);
        if (TextUtils.isEmpty(word) || TextUtils.isEmpty(strokesXml)) {
            AppUtils.showToast("暂无书写记录");
            return;
        }
        LinearLayout contentLayout = new LinearLayout(getChallengeActivity());
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        contentLayout.setLayoutParams(layoutParams);
        contentLayout.setOrientation(LinearLayout.VERTICAL);

        ImageView imageView = new ImageView(getChallengeActivity());
        contentLayout.addView(imageView);
        TextView textView = new TextView(getChallengeActivity());
        contentLayout.addView(textView);

        // BitmapFactory.decodeFile returns null when the file cannot be decoded, which leaves the
        // image view empty.
        Bitmap bmpBackground = BitmapFactory.decodeFile(getAppealImagePath());
        imageView.setImageBitmap(bmpBackground);

        imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppUtils.spToPx(getContext(), 14.0F));
        // After addView into a LinearLayout the view holds LinearLayout.LayoutParams, so this cast
        // holds.
        LinearLayout.LayoutParams layoutParams1 = (LinearLayout.LayoutParams) textView.getLayoutParams();
        int margin = AppUtils.dpToPx(getContext(), 18.0F);
        int margin2 = AppUtils.dpToPx(getContext(), 12.0F);
        layoutParams1.setMargins(margin, margin2, margin, 0);
        textView.setLayoutParams(layoutParams1);

        MaterialDialog.Builder builder = new MaterialDialog.Builder(getChallengeActivity())
                .customView(contentLayout, false)
                .cancelable(true);

        if (strokeChecker == null) {
            strokeChecker = new HandwritingRecognizer(getContext());
        }

        HandwritingRecognizer.RecognizeResult result = strokeChecker.evaluateKana(word, strokeChecker.recognize(strokesXml));
        int resultCode = result.code;

        // 7: nothing was recognized
        if (resultCode == 7) {
            // Returns before the dialog built above is ever shown.
            AppUtils.showToast("没有数据需要查看");
            return;
        }

        boolean checkResult = strokeChecker.isAccepted(resultCode);
        String ueWriteDes = "";
        String messageText;

        if (checkResult) {
            messageText = "您的书写是正确的";

            // An accepted result is checked again with the alternative recognizer only in strict
            // mode and for words that need a stroke-order check; code 5 there replaces the
            // message.
            if (AppUtils.isStrictMode() && AppUtils.needsStrokeOrderCheck(word)) {
                HandwritingRecognizer.RecognizeResult checkOrderResult = strokeChecker.evaluateKana(word, strokeChecker.recognizeAlt(strokesXml));
                if (checkOrderResult.code == 5) {
                    messageText = "请注意下笔顺序，您的顺序不对";
                }
            }
        } else if (resultCode == 3) {
            messageText = "书写不规范。";
        } else if (resultCode == 4) {
            messageText = String.format("书写错误，写得更像是 %s。", result.detail);
            // The extra tip appears only when え was read as う or ラ; for every other case the text
            // view stays empty.
            if ("え".equals(word) && ("う".equals(result.detail) || "ラ".equals(result.detail))) {
                ueWriteDes = "提示：“え”必须【两笔】写完。";
            }
        } else if (resultCode == 8) {
            messageText = "书写过于潦草。";
        } else {
            messageText = "书写错误。";
        }
        textView.setText(ueWriteDes);
        builder.title(messageText).show();
    }

    /**
     * The listen button and the main background share one action. In review mode while answering,
     * the delayed play updates reviewResult; otherwise the word is replayed without changing it.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.clearButton:
                clearInput();
                break;
            case R.id.exit_button:
                confirmExitLesson();
                break;
            case R.id.freshHandWritingButton:
                refreshHandwriting();
                break;
            case R.id.handwritingAppealButton:
                showAppealResult();
                break;
            case R.id.listenButton:
            case R.id.mainColorGroup:
                if (getChallengeActivity().isReviewMode() && inputState == 0) {
                    loadReviewState();
                    break;
                }
                replayWord();
                break;
            case R.id.showRomajiKeyboardButton:
                onRomajiKeyboardToggle();
                break;
        }
    }

    /**
     * The positive button only dismisses. The negative button logs the abort statistics, with the
     * heart-based event chosen by whether heartCount is 0, and then exits through exitToHome.
     */
    public void confirmExitLesson() {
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
                        if (getChallengeActivity().heartCount == 0) {
                            StatTrackerHolder.getInstance().logAppEvent("z2_challenge_abort_no_heart");
                            StatTrackerHolder.getInstance().trackChallengeAbort("z2_challenge_abort_no_heart_qtype", getMixRecite().CurrentQuestionType());
                        } else
                            StatTrackerHolder.getInstance().trackChallengeAbort("z2_challenge_abort_has_heart_qtype", getMixRecite().CurrentQuestionType());
                        StatTrackerHolder.getInstance().logAppEvent("z1_challenge_abort");
                        // markEndTime runs before getElapsedSeconds is read for the time-cost
                        // event.
                        StatTrackerHolder.getInstance().markEndTime();
                        StatTrackerHolder.getInstance().trackTimeCost("z1_challenge_abort_time_cost", StatTrackerHolder.getInstance().getElapsedSeconds());
                        StatTrackerHolder.getInstance().trackHeartNumber("z1_challenge_abort_heart_number", getChallengeActivity().heartCount);
                        // Example: DataSize 6 left with totalQuestionCount 20 gives 70. A total of 0
                        // makes this float division produce -Infinity or NaN, which the int cast
                        // turns into Integer.MIN_VALUE or 0.
                        int passedPercentage = (int) ((getChallengeActivity().totalDataSize - getMixRecite().DataSize()) * 1.0F / getChallengeActivity().totalDataSize * 100.0F);
                        StatTrackerHolder.getInstance().trackPassedPercentage("z1_challenge_abort_passed_percentage", passedPercentage);
                        exitToHome();
                    }
                });

        builder.cancelable(true);
        //显示
        builder.build().show();
    }

    /**
     * Compares by identity with the two keyboard fields; any other view changes nothing. The
     * parameter hides the field of the same name, so the field is reached through this.
     */
    public void switchKeyboardVisibility(View keyboardContainer) {
        if (keyboardContainer == this.keyboardView) {
            keyboardContainer.setVisibility(View.VISIBLE);
            jpIoKeyboardView.setVisibility(View.GONE);
        } else if (keyboardContainer == this.jpIoKeyboardView) {
            keyboardContainer.setVisibility(View.VISIBLE);
            this.keyboardContainer.setVisibility(View.GONE);
        }
    }

    /**
     * "finish" and "textview" both submit through onFinishInput. Keyboard switching through
     * change_mode or nine_key is refused with a toast outside review mode while the matching
     * keyboard is in help or hint state.
     */
    @Override
    public void onCharKey(String command,String word) {
        switch (command) {
            case "change_mode":
                if (jpHandwritingKeyboardView.getKeyboardHandwritingHelpMode() && !getChallengeActivity().isReviewMode()) {
                    Toast.makeText(getContext(), "无法切换键盘，请按提示输入。", Toast.LENGTH_SHORT).show();
                    break;
                }
                toggleKeyboard();
                break;
            case "finish":
            case "textview":
                onFinishInput(word);
                break;
            case "back":
                onInputChanged(word);
                break;
            case "help":
                keyboardView.showRomajiHelpDialog(getActivity());
                break;
            case "hide":
                hideKeyboardAndSkip();
                break;
            case "submit_mode":
                checkAnswer();
                break;
            case "space":
                replayWord();
                break;
            case "nine_key":
                if (keyboardView.getHintVisible() && !getChallengeActivity().isReviewMode()) {
                    Toast.makeText(getContext(), "无法切换键盘，请按提示输入。", Toast.LENGTH_SHORT).show();
                    break;
                }
                toggleKeyboard();
                break;
        }
    }

    /**
     * true shows the kana's own grid image, used after a wrong answer, and false shows the plain
     * dotted cross.
     */
    public void setHandwritingImage(boolean withGrid){
        if(withGrid){
            handwritingBackground.setImageDrawable(ContextCompat.getDrawable(getActivity(), handwritingView.getKanaImageId()));
        } else {
            handwritingBackground.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_cross_dotted_line));
        }
    }

    /**
     * Only "back" is handled; other word keys are ignored.
     */
    @Override
    public void onWordKey(String command,String word) {
        if (command.equals("back")) {
            onInputChanged(word);
        }
    }

    /**
     * A space acts as continue, ASCII letters go to the romaji keyboard, and the three dash forms
     * become the long vowel mark ー. Any other text is ignored, and so is everything in answer-hint
     * mode.
     */
    @Override
    public void onText(String word) {
        if (getChallengeActivity().isAnswerHintMode()) {
            return;
        }
        if (word.equals(" ")) {
            handleNextAction();
        } else if (word.matches("[a-zA-Z]+")) {
            keyboardView.onRelease(word);
        } else if (word.equals("－") || word.equals("——") || word.equals("-")) {
            keyboardView.onRelease("ー");
        }
    }

    /**
     * Forwarded to the romaji keyboard as a "back" key; ignored in answer-hint mode.
     */
    @Override
    public void onFinish() {
        if (getChallengeActivity().isAnswerHintMode()) {
            return;
        }
        keyboardView.onClick2("", "back");
    }

    /**
     * Binds every view and attaches this fragment as listener, then builds the two parallel card
     * lists in index order 0 to 7. Everything else that touches views depends on it having run.
     */
    private void bindViews(View view) {
        answerStatTextView = (TextView) view.findViewById(R.id.answerStatTextView);
        resultTagTextView = (TextView) view.findViewById(R.id.resultTagTextView);
        exitButton = (Button) view.findViewById(R.id.exit_button);
        exitButton.setOnClickListener(this);
        resultTagTextView.setText("");

        appealButton = (Button) view.findViewById(R.id.handwritingAppealButton);
        appealButton.setOnClickListener(this);

        mainColorGroup = (ViewGroup) view.findViewById(R.id.mainColorGroup);
        mainColorGroup.setOnClickListener(this);

        answerTextView = (TextView) view.findViewById(R.id.answerTextView);
        answerFuriganaView = (FuriganaView) view.findViewById(R.id.challenge_answerFuriganaView);

        progressGroup = (ViewGroup) view.findViewById(R.id.progressGroup);
        progressGroup.setVisibility(View.INVISIBLE);


        handwritingGroup = (ViewGroup) view.findViewById(R.id.handwritingGroup);
        freshHandwritingButton = (Button) view.findViewById(R.id.freshHandWritingButton);
        handwritingView = (HandWritingView) view.findViewById(R.id.handwritingView);
        freshHandwritingButton.setOnClickListener(this);
        freshHandwritingButton.bringToFront();
        handwritingBackground = (ImageView) view.findViewById(R.id.handwritingBackgroundImageView);

        questionTextView = (TextView) view.findViewById(R.id.questionTextView);
        choiceTextView0 = (TextView) view.findViewById(R.id.choiceTextView0);
        choiceTextView1 = (TextView) view.findViewById(R.id.choiceTextView1);
        choiceTextView2 = (TextView) view.findViewById(R.id.choiceTextView2);
        choiceTextView3 = (TextView) view.findViewById(R.id.choiceTextView3);
        choiceTextView4 = (TextView) view.findViewById(R.id.choiceTextView4);
        choiceTextView5 = (TextView) view.findViewById(R.id.choiceTextView5);
        choiceTextView6 = (TextView) view.findViewById(R.id.choiceTextView6);
        choiceTextView7 = (TextView) view.findViewById(R.id.choiceTextView7);

        choiceTextViews = new ArrayList<>(maxChoiceCount);
        choiceTextViews.add(choiceTextView0);
        choiceTextViews.add(choiceTextView1);
        choiceTextViews.add(choiceTextView2);
        choiceTextViews.add(choiceTextView3);
        choiceTextViews.add(choiceTextView4);
        choiceTextViews.add(choiceTextView5);
        choiceTextViews.add(choiceTextView6);
        choiceTextViews.add(choiceTextView7);

        choiceButton0 = (CardView) view.findViewById(R.id.choiceButton0);
        choiceButton1 = (CardView) view.findViewById(R.id.choiceButton1);
        choiceButton2 = (CardView) view.findViewById(R.id.choiceButton2);
        choiceButton3 = (CardView) view.findViewById(R.id.choiceButton3);

        choiceButton4 = (CardView) view.findViewById(R.id.choiceButton4);
        choiceButton5 = (CardView) view.findViewById(R.id.choiceButton5);
        choiceButton6 = (CardView) view.findViewById(R.id.choiceButton6);
        choiceButton7 = (CardView) view.findViewById(R.id.choiceButton7);

        choiceButtons = new ArrayList<>(maxChoiceCount);
        choiceButtons.add(choiceButton0);
        choiceButtons.add(choiceButton1);
        choiceButtons.add(choiceButton2);
        choiceButtons.add(choiceButton3);
        choiceButtons.add(choiceButton4);
        choiceButtons.add(choiceButton5);
        choiceButtons.add(choiceButton6);
        choiceButtons.add(choiceButton7);

        for (int i = 0; i < choiceButtons.size(); i++) {
            choiceButtons.get(i).setOnClickListener(choiceClickListener);
            choiceButtons.get(i).setOnTouchListener(choiceTouchListener);
        }

        choicesSpellGroup = (ViewGroup) view.findViewById(R.id.choicesSpellGroup);
        choiceFlowLayout = (FlowLayout) view.findViewById(R.id.choiceFlowGroup);
        listenButtonGroup = (ViewGroup) view.findViewById(R.id.listenButton);
        listenButtonGroup.setOnClickListener(this);

        clearButtonGroup = (ViewGroup) view.findViewById(R.id.clearButton);
        clearButtonGroup.setOnClickListener(this);

        choicesSpellGroup.setVisibility(View.VISIBLE);

        showRomajiKeyboardButton = (Button) view.findViewById(R.id.showRomajiKeyboardButton);
        showRomajiKeyboardButton.setOnClickListener(this);
        showRomajiKeyboardButton.setVisibility(View.GONE);
        // 0 means the activity set no background color, so the layout's own color stays.
        if (getChallengeActivity().backgroundColorRes != 0) {
            mainColorGroup.setBackgroundColor(getResources().getColor(getChallengeActivity().backgroundColorRes));
        }

        // The hidden answerTextView only lends its paint, so the furigana view draws with that
        // text style.
        answerPaint = answerTextView.getPaint();
        answerTextView.setVisibility(View.GONE);

        choicesSpellGroup.setVisibility(View.VISIBLE);

        handwritingGroup.setVisibility(View.INVISIBLE);
        if(getChallengeActivity().isAnswerHintMode()){
            questionTextView.setText("听音书写假名");
        }

        bindKeyboards(view);
    }

    private void bindKeyboards(View view) {
        keyboardContainer = (RelativeLayout) view.findViewById(R.id.keyboard);
        keyboardView = (KeyBoardView) view.findViewById(R.id.keyboard_layout);
        keyboardView.setKeyboardViewListener(this);

        jpIoKeyboardView = (JpIOKeyboardView) view.findViewById(R.id.keyboard_jp_nine_key);
        jpIoKeyboardView.setJpIOKeyboardViewListener(this);
        // Needs keyboardView already bound, which is why it follows the lookups above.
        setKeyboardParams();

        jpHandwritingKeyboardView = (JpHandwritingKeyboardView) view.findViewById(R.id.keyboard_jp_handwriting);
        jpHandwritingKeyboardView.setKeyboardViewListener(this);
    }

    /**
     * Passes the top of the window's visible frame to the romaji keyboard. When the question type
     * needs the keyboard, its hide button is removed.
     */
    private void setKeyboardParams() {
        Rect rect = new Rect();
        getActivity().getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
        int top = rect.top;
        keyboardView.setKeyBroadParams(top);
        if (getChallengeActivity().isKeyboardRequiredForType()) {
            keyboardView.hideHideButton();
        }
        keyboardView.requestLayout();
    }

    /**
     * All three keyboards get the same answer text, whichever one is visible.
     */
    private void setRightAnswerToKeyboards() {
        String answerText = getMixRecite().GetSpellAnswer();
        keyboardView.setRightAnswer(answerText);
        jpIoKeyboardView.setAnswerText(answerText);
        jpHandwritingKeyboardView.setHandwritingKeyboardRightAnswer(answerText);
    }

    /**
     * Lays the cards out in the session's ordered choices and returns when there are 0 or more
     * than 8. A single ordered choice only shows the cards whose text equals it. Otherwise the
     * flow layout is rebuilt in order, and cards whose text is in the current selection are styled
     * as selected.
     */
    private void bindChoices() {
        String[] orderedChoices = getMixRecite().GetOrderedChoices();
        if (orderedChoices.length <= 0 || orderedChoices.length > 8) {
            AppUtils.logError("error length");
            return;
        }

        if (orderedChoices.length == 1) {
            for (int i = 0; i < this.choices.length; i++) {
                CardView button = choiceButtons.get(i);
                if (this.choices[i].equals(orderedChoices[0])) {
                    button.setVisibility(View.VISIBLE);
                } else {
                    button.setVisibility(View.INVISIBLE);
                }
            }
            return;
        }

        if (Build.VERSION.SDK_INT >= 11) {
            //启用layout动画
            choiceFlowLayout.getLayoutTransition().setDuration(175L);
        }

        choiceFlowLayout.removeAllViews();

        //计算已经选择的
        ArrayList<String> selectedChoices = new ArrayList<>();
        for (int i = 0; i < selectedChoiceIndices.size(); i++) {
            int index = selectedChoiceIndices.get(i);
            selectedChoices.add(choices[index]);
        }
        // binarySearch needs a sorted list. Each match is removed, so a repeated text is marked
        // once per selection. Example: "か" selected twice and shown three times marks the first
        // two cards only.
        Collections.sort(selectedChoices);

        for (int i = 0; i < orderedChoices.length; i++) {
            CardView button = choiceButtons.get(i);
            TextView textView = choiceTextViews.get(i);
            AppUtils.setTextLocale( textView, Locale.JAPANESE);

            int searchIndex = Collections.binarySearch(selectedChoices, orderedChoices[i]);
            if (searchIndex >= 0) {
                selectedChoices.remove(searchIndex);
                setChoiceStyle(button, true);
            } else {
                setChoiceStyle(button, false);
            }
            textView.setText(orderedChoices[i]);
            // Tags are reset to the positions in the ordered list.
            button.setTag(i);
            choiceFlowLayout.addView(button);
        }
    }

    /**
     * Selection is signalled by a pressed color and zero elevation, and showSpellChoices reads the
     * elevation back to find selected cards.
     */
    private void setChoiceStyle(CardView button, boolean selected) {
        if (selected) {
            button.setCardBackgroundColor(getResources().getColor(R.color.cardview_pressed_color));
            button.setCardElevation(0.0F);
        } else {
            button.setCardBackgroundColor(getResources().getColor(R.color.white));
            button.setCardElevation(AppUtils.dpToPx(getActivity(), 2.0F));
        }
    }

    /**
     * Restyles all eight cards, visible or not.
     */
    private void clearChoiceSelection() {
        for (int i = 0; i < choiceButtons.size(); i++) {
            CardView button = choiceButtons.get(i);
            setChoiceStyle(button, false);
        }
    }

    /**
     * Reads the session on each call, so it follows the activity's current reciteSession.
     */
    public MixRecite getMixRecite() {
        return getChallengeActivity().reciteSession;
    }

    /**
     * Throws ClassCastException when the result of getActivity() is not an ActivityComplexChallenge.
     */
    public ActivityComplexChallenge getChallengeActivity() {
        return (ActivityComplexChallenge) getActivity();
    }

    /**
     * Sets up review mode. Every bracket kind in the explanation becomes a parenthesis, each
     * parenthesized part is removed, and the rest is trimmed. Example: "to eat [v.]" becomes "to
     * eat (v.)", then "to eat ", then "to eat". It then plays the word after a delay and turns on
     * the hint of the saved keyboard type.
     */
    private void showSpellQuestion() {
        questionTextView.setText("请根据提示拼写单词");
        listenButtonGroup.setVisibility(View.VISIBLE);
        if (getChallengeActivity().isPerfectRunFlag()) {
            getChallengeActivity().updateActionIconByStep(3);
        } else {
            getChallengeActivity().updateActionIconByStep(2);
        }
        mainColorGroup.setClickable(true);

        String explain = getMixRecite().GetRightExplain();
        explain = explain.replaceAll("\\[|（|〔|【|［", "(");
        explain = explain.replaceAll("\\]|）|〕|】|］", ")");
        explain = explain.replaceAll("\\((.*?)\\)", "");
        explain = explain.trim();
        resultTagTextView.setText(explain);
        loadReviewState();
        switch (UserPrefs.getLastKeyboardType()) {
            case 0:
                keyboardView.setHintVisible(true);
                keyboardView.resetInput();
                break;
            case 1:
                jpIoKeyboardView.post(new Runnable() {
                    @Override
                    public void run() {
                        jpIoKeyboardView.showHint();
                    }
                });
                break;
            case 2:
                jpHandwritingKeyboardView.setKeyboardHandwritingHelpMode(true);
                break;
        }

    }

    /**
     * Registration here and removal in onStop keep EventBus calls balanced, so onEvent handlers
     * run only while the fragment is started.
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

}

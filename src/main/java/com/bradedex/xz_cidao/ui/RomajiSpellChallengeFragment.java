/*
 * Runs one romaji spelling question inside an ActivityComplexChallenge host, taking the current
 * word from the notebook through the host's MixRecite session. The answer is built one of two
 * ways, chosen by the host's usesKeyboardInput. One is up to eight choice cards whose texts are
 * joined in tap order. The other is a KeyBoardView whose callbacks arrive through the
 * KeyboardCallback and KeyboardActionListener methods. Both routes end in checkAnswer, which sets
 * answerState and usually moves challengeState from 0 (answering) to 1 (result shown);
 * handleEnterAction then either checks again or advances with MoveToNextQuestionR and posts
 * ChoiceRefreshEvent. The fragment is registered on EventBus only between onStart and onStop, and
 * any delayed work on its handler is dropped in onDestroy.
 */
package com.bradedex.xz_cidao.ui;

import androidx.core.view.ViewCompat;

import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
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
import com.bradedex.xz_cidao.CiDaoApplication;
import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.base.StatTrackerHolder;
import com.bradedex.xz_cidao.base.NoteBookManager;
import com.bradedex.xz_cidao.module.keyboard.KeyBoardView;
import com.bradedex.xz_cidao.module.keyboard.KeyboardActionListener;
import com.bradedex.xz_cidao.module.keyboard.KeyboardCallback;
import com.bradedex.xz_cidao.tool.AppUtils;
import com.bradedex.xz_cidao.tool.UserPrefs;
import com.bradedex.xz_cidao.ui.event.UiStateHolders;
import com.wefika.flowlayout.FlowLayout;
import lib.helper.app.cache.AppCacheManager;
import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

public class RomajiSpellChallengeFragment extends Fragment implements View.OnClickListener, KeyboardCallback, KeyboardActionListener {

    /**
     * Used only as the starting capacity of the two card lists; the eight-card limit checked in
     * loadQuestion and layoutChoices is written as the literal 8.
     */
    protected static int maxChoices = 8;
    protected TextView choiceTextView0, choiceTextView1, choiceTextView2, choiceTextView3, choiceTextView4, choiceTextView5, choiceTextView6, choiceTextView7;
    protected CardView choiceButton0, choiceButton1, choiceButton2, choiceButton3, choiceButton4, choiceButton5, choiceButton6, choiceButton7;
    protected Button exitButton;
    protected ViewGroup mainColorGroup;
    protected FlowLayout choiceFlowLayout;
    /**
     * Parallel to choiceButtons: position i in one list and position i in the other belong to the
     * same card, in the order the view ids are bound.
     */
    protected ArrayList<TextView> choiceTextViews;
    protected ArrayList<CardView> choiceButtons;
    protected ViewGroup listenButton;
    protected ViewGroup clearButton;
    protected TextView smallAboveTextView;
    protected TextView answerTextView;
    private ViewGroup progressGroup;
    protected ViewGroup choicesSpellGroup;
    private Button romajiKeyboardButton;

    // question elements:
    protected String[] choices;
    /**
     * Positions into choices, in the order the cards were tapped; a tap on an already selected
     * card removes its entry, so each position appears at most once.
     */
    protected ArrayList<Integer> selectedIndices;

    /**
     * Mirrors answerTextView, filled either from joined choice texts or from keyboard text, and
     * read by both answer checks.
     */
    private String currentAnswer;
    private int pendingCount;
    private TextView resultTagTextView;
    private RelativeLayout keyboardContainer;
    private KeyBoardView keyBoardView;
    private TextView answerStatTextView;
    private View errorLine0, errorLine1, errorLine2;

    protected int answerState;  // 1: correct, 2: wrong
    protected int challengeState;  // 0: answering, 1: result shown
    /**
     * Holds the value returned by AppCacheManager.play in updateWordStat and is reset to 0 at each
     * startQuestion.
     */
    protected int wordStat = 0;

    /**
     * Shared by the 200 ms answer recheck and the 400 ms icon update; onDestroy clears both.
     */
    private Handler handler = new Handler();

    /**
     * The arguments bundle is empty; everything the fragment needs comes from the host activity.
     */
    public static RomajiSpellChallengeFragment newInstance() {
        RomajiSpellChallengeFragment fragment = new RomajiSpellChallengeFragment();

        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Must follow every change to selectedIndices, because the displayed answer is rebuilt from
     * that list rather than edited in place.
     */
    private void updateAnswerText() {
        String answer = buildSelectedText();
        setCurrentAnswer(answer);
        measureAnswer();
    }

    /**
     * The clear button shows only while answering and only when every visible choice is selected.
     * With 4 choices, 4 selections show it and 3 hide it; with the empty choices set by initState,
     * 0 equals 0 but the non-zero test keeps it hidden.
     */
    private void refreshClearButton() {
        if (challengeState == 1) {
            clearButton.setVisibility(View.GONE);
        } else {
            if ((0 != choices.length) && (choices.length == selectedIndices.size()))
                clearButton.setVisibility(View.VISIBLE);
            else
                clearButton.setVisibility(View.GONE);
        }
    }

    /**
     * Hides the explanation card first, then reads the word, its explanation group and its basic
     * dictionary explanation for the card. A basic explanation such as "x\ny" fills both lines
     * with "x" and "y"; one line or three or more lines leave both empty.
     */
    private void showResult(boolean trueResult) {
        prepareActivityQuestion();

        String wordText = NoteBookManager.getNoteBook().ReadWord(getRecite().GetRightNoteBookIdxR());
        String wordGroup = getRecite().GetRightExplainR();
        String basicExplain = getChallengeActivity().dictLibrary.GetExplainBasic(wordText);

        String explain1 = "";
        String explain2 = "";
        if (basicExplain.length() > 0) {
            String[] lines = basicExplain.split("\n");
            // only a two-line explanation is used
            if (lines.length == 2) {
                explain1 = lines[0].trim();
                explain2 = lines[1].trim();
            }
        }
        getChallengeActivity().showExplainCard(trueResult, null, wordText, wordGroup, explain1, explain2);
    }

    /**
     * Resets text, selection and card colours before the new word is read, so nothing from the
     * last question stays highlighted. The word text is split at the pipe before being shown as
     * the result tag.
     */
    protected void loadQuestion() {
        clearAnswerText();
        selectedIndices.clear();
        resetChoiceCards();
        updateAnswerText();

        String wordText = NoteBookManager.getNoteBook().ReadWord(getRecite().GetRightNoteBookIdxR());
        wordText = AppUtils.splitBeforePipe(wordText);
        resultTagTextView.setText(wordText);

        String[] choicesLocal = getRecite().GetSpellChoicesR();
        // More than eight choices cannot fit the eight cards, so the lesson is saved and the host
        // is asked to exit instead of showing a partial question.
        if (choicesLocal.length > 8) {
            Toast.makeText(CiDaoApplication.getAppContext(), "Error Spell Choice", Toast.LENGTH_LONG).show();
            saveProgress();
            return;
        }

        // The index carries over between the two loops. With 5 choices, cards 0 to 4 are filled,
        // tagged 0 to 4 and shown, then cards 5 to 7 are emptied and hidden.
        int i = 0;
        for (; i < choicesLocal.length; ++i) {
            CardView choiceButton = choiceButtons.get(i);
            TextView choiceTextView = choiceTextViews.get(i);
            choiceTextView.setText(choicesLocal[i]);
            // The tag is the position that choiceClickListener reads back and stores in
            // selectedIndices.
            choiceButton.setTag(i);
            choiceButton.setVisibility(View.VISIBLE);
        }
        // Assigned only once the cards are filled; buildSelectedText indexes this array with the
        // stored card tags.
        choices = choicesLocal;
        for (; i < choiceButtons.size(); ++i) {
            CardView choiceButton = choiceButtons.get(i);
            TextView choiceTextView = choiceTextViews.get(i);
            choiceTextView.setText("");
            choiceButton.setVisibility(View.GONE);
        }

        // In keyboard mode the keyboard replaces the choice cards and the switch button is hidden.
        // Both branches call showRightAnswer, so the keyboard holds the expected answer even while
        // it is hidden.
        if (canContinueLesson()) {
            getChallengeActivity().updateActionIconByStep(0);
            getChallengeActivity().resetAnswerState();
            showRightAnswer();
            keyboardContainer.setVisibility(View.VISIBLE);
            choicesSpellGroup.setVisibility(View.INVISIBLE);
            romajiKeyboardButton.setVisibility(View.GONE);

        } else {
            showRightAnswer();
            keyboardContainer.setVisibility(View.GONE);
            choicesSpellGroup.setVisibility(View.VISIBLE);
            romajiKeyboardButton.setVisibility(View.VISIBLE);
            // Question types that require the keyboard offer no way back from the choice view to
            // the keyboard button, which stays hidden.
            if (getChallengeActivity().isKeyboardRequiredForType()) {
                romajiKeyboardButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Hides the host's explanation card so it does not cover the next question.
     */
    protected void prepareActivityQuestion() {
        getChallengeActivity().hideExplainCard();
    }

    protected void clearAnswerText() {
        currentAnswer = "";
        answerTextView.setText("");
    }

    /**
     * Keeps the field and the visible text in step; getCurrentAnswer reads only the field.
     */
    protected void setCurrentAnswer(String answer) {
        currentAnswer = answer;
        answerTextView.setText(answer);
    }

    protected String getCurrentAnswer() {
        return currentAnswer;
    }

    /**
     * Without a recite session on the host, the bare layout is returned with no views bound and no
     * question started. Otherwise bindViews must run before startQuestion, which uses every bound
     * view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_romaji_spell_challenge, container, false);
        if (null == getRecite())
            return rootView;

        bindViews(rootView);
        startQuestion();

        getChallengeActivity().onPresentationDone();
        // Registers this fragment as the host's keyboard controller once the question is on
        // screen.
        getChallengeActivity().keyboardController = this;

        needHint();
        return rootView;
    }

    /**
     * The flag is written before the toast, so the hint appears only on the first creation while
     * that preference is unset.
     */
    private void needHint() {
        if(!UserPrefs.isUserHint("romaji_spell_hint")){
            UserPrefs.setUserHint(true,"romaji_spell_hint");
            AppUtils.showLongToast("现在，请拼出假名的罗马音。");
        }
    }

    /**
     * Runs before onCreateView, so initState gives selectedIndices and choices non-null values
     * before refreshClearButton or buildSelectedText can read them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        System.gc();
        currentAnswer = "";
        initState();
    }

    /**
     * Registration starts here, so onEvent receives HintRequestEvent only while the fragment is
     * started.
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
     * Finds every view, puts the eight cards and their texts into position-ordered lists, and
     * gives every card the same click and touch listeners. It ends with initKeyboard, so the
     * keyboard is wired after the choice views.
     */
    private void bindViews(View rootView) {
        answerStatTextView = (TextView) rootView.findViewById(R.id.answerStatTextView);
        resultTagTextView = (TextView) rootView.findViewById(R.id.resultTagTextView);
        exitButton = (Button) rootView.findViewById(R.id.exit_button);
        exitButton.setOnClickListener(this);
        mainColorGroup = (ViewGroup) rootView.findViewById(R.id.mainColorGroup);
        mainColorGroup.setOnClickListener(this);
        // error lines:
        errorLine2 = rootView.findViewById(R.id.errorLine2);
        errorLine1 = rootView.findViewById(R.id.errorLine1);
        errorLine0 = rootView.findViewById(R.id.errorLine0);
        // answer text:
        answerTextView = (TextView) rootView.findViewById(R.id.answerTextView);
        smallAboveTextView = (TextView) rootView.findViewById(R.id.smallAboveTextView);
        // Choice Button:
        progressGroup = (ViewGroup) rootView.findViewById(R.id.progressGroup);
        progressGroup.setVisibility(View.INVISIBLE);
        choiceTextView0 = (TextView) rootView.findViewById(R.id.choiceTextView0);
        choiceTextView1 = (TextView) rootView.findViewById(R.id.choiceTextView1);
        choiceTextView2 = (TextView) rootView.findViewById(R.id.choiceTextView2);
        choiceTextView3 = (TextView) rootView.findViewById(R.id.choiceTextView3);
        choiceTextView4 = (TextView) rootView.findViewById(R.id.choiceTextView4);
        choiceTextView5 = (TextView) rootView.findViewById(R.id.choiceTextView5);
        choiceTextView6 = (TextView) rootView.findViewById(R.id.choiceTextView6);
        choiceTextView7 = (TextView) rootView.findViewById(R.id.choiceTextView7);
        // Added in id order, so index i in this list lines up with card i in choiceButtons.
        choiceTextViews = new ArrayList<TextView>(maxChoices);
        choiceTextViews.add(choiceTextView0);
        choiceTextViews.add(choiceTextView1);
        choiceTextViews.add(choiceTextView2);
        choiceTextViews.add(choiceTextView3);
        choiceTextViews.add(choiceTextView4);
        choiceTextViews.add(choiceTextView5);
        choiceTextViews.add(choiceTextView6);
        choiceTextViews.add(choiceTextView7);

        choiceButton0 = (CardView) rootView.findViewById(R.id.choiceButton0);
        choiceButton1 = (CardView) rootView.findViewById(R.id.choiceButton1);
        choiceButton2 = (CardView) rootView.findViewById(R.id.choiceButton2);
        choiceButton3 = (CardView) rootView.findViewById(R.id.choiceButton3);
        choiceButton4 = (CardView) rootView.findViewById(R.id.choiceButton4);
        choiceButton5 = (CardView) rootView.findViewById(R.id.choiceButton5);
        choiceButton6 = (CardView) rootView.findViewById(R.id.choiceButton6);
        choiceButton7 = (CardView) rootView.findViewById(R.id.choiceButton7);
        choiceButtons = new ArrayList<CardView>(maxChoices);
        choiceButtons.add(choiceButton0);
        choiceButtons.add(choiceButton1);
        choiceButtons.add(choiceButton2);
        choiceButtons.add(choiceButton3);
        choiceButtons.add(choiceButton4);
        choiceButtons.add(choiceButton5);
        choiceButtons.add(choiceButton6);
        choiceButtons.add(choiceButton7);
        // Every card shares one click listener and one touch listener; the card's tag tells the
        // click listener which choice was tapped.
        for (int i = 0; i < choiceButtons.size(); ++i) {
            choiceButtons.get(i).setOnClickListener(choiceClickListener);
            choiceButtons.get(i).setOnTouchListener(choiceTouchListener);
        }
        choicesSpellGroup = (ViewGroup) rootView.findViewById(R.id.choicesSpellGroup);
        choiceFlowLayout = (FlowLayout) rootView.findViewById(R.id.choiceFlowGroup);
        listenButton = (ViewGroup) rootView.findViewById(R.id.listenButton);
        listenButton.setOnClickListener(this);
        clearButton = (ViewGroup) rootView.findViewById(R.id.clearButton);
        clearButton.setOnClickListener(this);

        choicesSpellGroup.setVisibility(View.VISIBLE);
        romajiKeyboardButton = (Button) rootView.findViewById(R.id.showRomajiKeyboardButton);
        romajiKeyboardButton.setOnClickListener(this);

        // A zero resource id means the host has no custom colour, and the layout's own background
        // stays.
        if (getChallengeActivity().backgroundColorRes != 0) {
            mainColorGroup.setBackgroundColor(getResources().getColor(getChallengeActivity().backgroundColorRes));
        }

        // answer text:
        smallAboveTextView.setVisibility(View.GONE);

        initKeyboard(rootView);
    }

    /**
     * keyboardContainer is the part switched between shown and hidden; keyBoardView reports key
     * events back to this fragment.
     */
    private void initKeyboard(View rootView) {
        keyboardContainer = (RelativeLayout) rootView.findViewById(R.id.keyboard);

        keyBoardView = (KeyBoardView) rootView.findViewById(R.id.keyboard_layout);
        keyBoardView.setKeyboardViewListener(this);

        setupKeyboardFrame();
    }

    /**
     * Gives the selection and choice arrays their empty starting values before any views exist.
     */
    private void initState() {
        selectedIndices = new ArrayList<Integer>();
        choices = new String[0];

        // Only the choice-card mode asks the host to refresh its hint flag at creation.
        if (!canContinueLesson()) {
            getChallengeActivity().refreshHintFlag();
        }
    }

    private void measureAnswer() {
        String answer = getCurrentAnswer();
        int len = answer.length();
    }

    /**
     * Setting challengeState to 1 first turns off card taps, clearing and keyboard switching for
     * the rest of the question.
     */
    private void showResultState() {
        challengeState = 1;
        hideChoicesSpellGroup();
        showResult(answerState == 1);
        getChallengeActivity().updateActionIconByStep(2);
    }

    /**
     * Hides all three error underlines and returns to the answering state with the first action
     * icon.
     */
    private void resetViews() {
        errorLine0.setVisibility(View.GONE);
        errorLine1.setVisibility(View.GONE);
        errorLine2.setVisibility(View.GONE);

        challengeState = 0; // prepared mode
        getChallengeActivity().updateActionIconByStep(0);
    }

    /**
     * Clears the text, selection and card highlight, then rebuilds the answer text from the
     * now-empty selection.
     */
    private void resetChoices() {
        clearAnswerText();
        selectedIndices.clear();
        resetChoiceCards();
        updateAnswerText();
    }

    /**
     * Ignored once the result is shown. Only visible cards are reset, and refreshClearButton then
     * hides the button because the selection is empty.
     */
    private void clearSelection() {
        if (challengeState == 1)
            return;
        for (int i = 0; i < choiceButtons.size(); ++i) {
            CardView choiceButton = choiceButtons.get(i);
            if (View.VISIBLE == choiceButton.getVisibility())
                setChoiceCardState(choiceButton, false);
        }
        selectedIndices.clear();
        updateAnswerText();
        getChallengeActivity().resetAnswerState();
        refreshClearButton();
    }

    /**
     * Stops audio, writes the notebook only when it reports changes, then finishes the host
     * activity directly.
     */
    private void exitAndSave() {
        saveWordStats();
        if (NoteBookManager.getNoteBook().IfChanged())
            NoteBookManager.getNoteBook().jBookSave();
        getActivity().finish();
    }

    /**************************************************
     * choices:
     **************************************************/

    private String buildSelectedText() {
        // Joins choice texts in tap order. With choices {"ka","sa","ta"} and selectedIndices [2,
        // 0], the result is "taka".
        String text = "";
        for (int i = 0; i < selectedIndices.size(); ++i) {
            int choiceIndex = selectedIndices.get(i);
            text += choices[choiceIndex];
        }
        return text;
    }

    /**
     * Gives press feedback: elevation drops to 1dp on press and returns to 2dp on release or
     * cancel. It always returns false so the card's own touch handling and the click listener
     * still run.
     */
    private View.OnTouchListener choiceTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (challengeState == 1) {
                return false;
            }

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    CardView choiceButton = (CardView) v;
                    ViewCompat.setElevation(v, AppUtils.dpToPx(getActivity(), 1f));
                    choiceButton.invalidate();
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    choiceButton = (CardView) v;
                    ViewCompat.setElevation(v, AppUtils.dpToPx(getActivity(), 2f));
                    choiceButton.invalidate();
                    break;
            }
            return false;
        }
    };

    /**
     * Toggles a card. If its position is already selected it is removed and the answer state
     * reset; otherwise it is appended and the input is checked. With [3, 1] selected, tapping card
     * 3 leaves [1].
     */
    private View.OnClickListener choiceClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if 	(challengeState == 1) {
                return ;
            }

            CardView choiceButton = (CardView) v;
            // Holds the position set by loadQuestion or layoutChoices.
            int choiceIndex = (Integer) choiceButton.getTag();

            // check if selected?
            boolean selected = false;
            int selectedIndex = 0;
            int selectedCount = selectedIndices.size();
            for (int i = selectedIndices.size() - 1; i >= 0; --i) {
                if (selectedIndices.get(i) == choiceIndex) {
                    selected = true;
                    selectedIndex = i;
                    break;
                }
            }

            if (selected) {
                // move from selection to choices:
                setChoiceCardState(choiceButton, false);
                // Removes by list position, not by value, so the overload taking an int is the one
                // meant here.
                selectedIndices.remove(selectedIndex);
                updateAnswerText();
                getChallengeActivity().resetAnswerState();
                refreshClearButton();
            } else {
                // move from choices to selection:
                setChoiceCardState(choiceButton, true);
                selectedIndices.add(choiceIndex);
                updateAnswerText();
                checkAnswerOnInput();
            }
        }
    };

    /**
     * A selected card takes the pressed colour and zero elevation, an unselected one white and
     * 2dp. showSpellChoices reads that near-zero elevation back as the sign of a selected card.
     */
    private void setChoiceCardState(CardView choiceButton, boolean selected)
    {
        if (selected) { // set selected
            choiceButton.setCardBackgroundColor(this.getResources().getColor(R.color.cardview_pressed_color));
            choiceButton.setCardElevation(0.0f);
        } else {    // set unselected
            choiceButton.setCardBackgroundColor(this.getResources().getColor(R.color.white));
            choiceButton.setCardElevation(AppUtils.dpToPx(getActivity(), 2.0f));
        }
    }

    /**
     * Mode 1 shows the correct label and, when the word has a second part beside the pipe, splits
     * it over two lines. Mode 2 underlines as many answer lines as the text fills, from 1 to 3.
     * Any other mode changes nothing.
     */
    private void showAnswerStatus(int mode) {
        switch (mode) {
            case 1:     // correct:
                answerStatTextView.setVisibility(View.VISIBLE);
                answerStatTextView.setText("正确");
                String wordText = NoteBookManager.getNoteBook().ReadWord(getRecite().GetRightNoteBookIdxR());

                String rightSubtext = AppUtils.splitAfterPipe(wordText);
                String rightMaintext = AppUtils.splitBeforePipe(wordText);
                // When splitAfterPipe returns the whole word, there is no second part and the
                // answer line is left as typed.
                if (!rightSubtext.equals(wordText)) {
                    // An all-ASCII-letter second part goes on the small upper line and the main
                    // part on the answer line; otherwise the two swap places.
                    if (AppUtils.isAsciiLetters(rightSubtext)) {
                        smallAboveTextView.setVisibility(View.VISIBLE);
                        smallAboveTextView.setText(rightSubtext);
                        answerTextView.setText(rightMaintext);
                    } else {
                        smallAboveTextView.setVisibility(View.VISIBLE);
                        smallAboveTextView.setText(rightMaintext);
                        answerTextView.setText(rightSubtext);

                    }
                }
                break;
            case 2:     // wrong:
                answerStatTextView.setVisibility(View.VISIBLE);
                answerStatTextView.setText("");

                // Other line counts, such as 0 before the text is laid out or 4 and more, leave
                // the underlines as they were.
                int l = answerTextView.getLineCount();
                switch (l) {
                    case 3:
                        errorLine0.setVisibility(View.VISIBLE);
                        errorLine1.setVisibility(View.VISIBLE);
                        errorLine2.setVisibility(View.VISIBLE);
                        break;
                    case 2:
                        errorLine0.setVisibility(View.VISIBLE);
                        errorLine1.setVisibility(View.VISIBLE);
                        errorLine2.setVisibility(View.GONE);
                        break;
                    case 1:
                        errorLine0.setVisibility(View.VISIBLE);
                        errorLine1.setVisibility(View.GONE);
                        errorLine2.setVisibility(View.GONE);
                        break;
                }
                break;
        }
    }

    private void hideAnswerStatus() {
        // INVISIBLE rather than GONE keeps the status line's space, so the layout does not shift
        // when it reappears.
        answerStatTextView.setVisibility(View.INVISIBLE);
    }

    /**
     * Unhighlights all eight cards, hidden ones included.
     */
    private void resetChoiceCards() {
        for (int i = 0; i < choiceButtons.size(); ++i) {
            CardView choiceButton = choiceButtons.get(i);
            setChoiceCardState(choiceButton, false);
        }
    }

    /**
     * Rebuilds the flow layout in the order given by GetOrderedChoicesR and keeps the highlight on
     * strings already selected. A length outside 1 to 8 is only logged; a single choice just shows
     * the card whose text matches it.
     */
    private void layoutChoices() {
        String[] newChoices = getRecite().GetOrderedChoicesR();
        if (newChoices.length <= 0 || newChoices.length > 8) {
            AppUtils.logDebug("error length");
            return;
        }

        if (newChoices.length == 1) {
            for (int i = 0; i < choices.length; ++i) {
                CardView choiceButton = (CardView) choiceButtons.get(i);
                // Non-matching cards are made INVISIBLE, so they keep their place in the layout.
                if (choices[i].equals(newChoices[0])) choiceButton.setVisibility(View.VISIBLE);
                else choiceButton.setVisibility(View.INVISIBLE);
            }
            return;
        }

        // Shortens the add and remove animations on the flow layout to 175 ms on API 11 and above.
        if (Build.VERSION.SDK_INT >= 11) {
            choiceFlowLayout.getLayoutTransition().setDuration(175L);
        }
        // Every card is removed first and only the first newChoices.length cards are added back.
        choiceFlowLayout.removeAllViews();
        ArrayList<String> selectedList = new ArrayList<String>();
        for (int i = 0; i < selectedIndices.size(); i++) {
            int selectedIndex = selectedIndices.get(i);
            selectedList.add(choices[selectedIndex]);
        }
        // binarySearch needs a sorted list. Each hit is removed, so duplicates highlight only as
        // many cards as were picked: with "ka" and "ka" selected and new choices "ka","ka","ta",
        // the two "ka" cards are highlighted and "ta" is not.
        Collections.sort(selectedList);

        int i = 0;
        for (; i < newChoices.length; ++i) {
            CardView choiceButton = choiceButtons.get(i);
            TextView choiceTextView = choiceTextViews.get(i);
            AppUtils.setTextLocaleSafe(choiceTextView, Locale.JAPANESE);
            String choice = newChoices[i];

            int choiceIndex = Collections.binarySearch(selectedList, choice);
            if (choiceIndex >= 0) {
                selectedList.remove(choiceIndex);
                setChoiceCardState(choiceButton, true);
            } else {
                setChoiceCardState(choiceButton, false);
            }

            choiceTextView.setText(newChoices[i]);
            choiceButton.setTag(i);
            choiceFlowLayout.addView(choiceButton);
        }
    }

    /**************************************************
     * API:
     **************************************************/

    private void startQuestion() {
        // An empty session leaves the views as they are; otherwise status, state and views are
        // reset before the question loads.
        if (getRecite().DataSize() == 0) {
            return;
        }

        hideAnswerStatus();
        // Zero is neither correct (1) nor wrong (2), which marks the question as not yet answered.
        answerState = 0;

        wordStat = 0;

        resetViews();
        loadQuestion();
        refreshClearButton();
    }


    // handle button click:
    @Override
    public void onClick(View v) {
        // Dispatches by view id. mainColorGroup also uses this listener but matches no case, so
        // tapping it does nothing.
        switch (v.getId()) {
            case R.id.exit_button:
                showExitDialog();
                break;
            case R.id.clearButton:
                clearSelection();
                break;
            case R.id.showRomajiKeyboardButton:
                showRomajiKeyboard();
                break;
            case R.id.listenButton:
                recordCurrentWord();
                break;
            default:
                break;
        }
    }

    /**************************************************
     * common methods:
     **************************************************/

    private boolean canContinueLesson() {
        // True means the keyboard mode; it only asks the host whether keyboard input is in use.
        return getChallengeActivity().usesKeyboardInput();
    }

    /**
     * No heart is taken in review mode, and the count never goes below zero.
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
     * The single action used by the space key, onReset and HintRequestEvent: check while
     * answering, advance once the result is shown.
     */
    public void handleEnterAction() {
        if (challengeState == 0) {
            checkAnswer();
        } else if (challengeState == 1) {
            goToNextQuestion();
        }
    }

    /**
     * The flag passed to MoveToNextQuestionR is true only for a correct answer given without the
     * keyboard hint. The progress line animates unless this is review mode with that flag false
     * and questions still remain.
     */
    private void goToNextQuestion() {
        boolean shouldAddToError = (answerState == 1);
        if (getChallengeActivity().usedHint) shouldAddToError = false;
        getRecite().MoveToNextQuestionR(shouldAddToError);

        boolean shouldDump = shouldAddToError || !getChallengeActivity().isReviewMode();
        if (getRecite().DataSize() == 0) {
            shouldDump = true;
        } else {
            // The explanation card is hidden only while questions remain.
            prepareActivityQuestion();
        }
        if (shouldDump) {
            getChallengeActivity().animateProgressLine();
        }
        // The next question is not loaded here; a ChoiceRefreshEvent is posted on the default bus
        // instead.
        EventBus.getDefault().post(new UiStateHolders.ChoiceRefreshEvent());
    }

    private void hideChoicesSpellGroup() {
        choicesSpellGroup.setVisibility(View.INVISIBLE);
    }

    /**
     * For the current spell choices, shows only the cards whose elevation is near zero, meaning
     * selected by setChoiceCardState, and makes the rest INVISIBLE.
     */
    private void showSpellChoices() {
        if (Build.VERSION.SDK_INT >= 11) {
            choiceFlowLayout.getLayoutTransition().setDuration(175L);
        }

        String[] spellChoices = getRecite().GetSpellChoicesR();
        for (int i = 0; i < spellChoices.length; ++i) {
            CardView choiceButton = choiceButtons.get(i);
            if (choiceButton.getCardElevation() < 1e-3) {
                choiceButton.setVisibility(View.VISIBLE);
            } else {
                choiceButton.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Plays the current word and keeps the value play returns in wordStat.
     */
    private void updateWordStat() {
        String exampleText = NoteBookManager.getNoteBook().ReadWord(getRecite().GetRightNoteBookIdxR());

        wordStat = AppCacheManager.getInstance().play(exampleText);
    }

    /**
     * Plays the same word as updateWordStat but ignores the returned value; the listen button
     * calls it.
     */
    private void recordCurrentWord() {
        String exampleText = NoteBookManager.getNoteBook().ReadWord(getRecite().GetRightNoteBookIdxR());

        AppCacheManager.getInstance().play(exampleText);
    }

    /**
     * Only stops AppCacheManager playback.
     */
    private void saveWordStats() {
        AppCacheManager.getInstance().stop();
    }

    /**
     * Unlike exitAndSave, it ends through the host's exitChallenge rather than finishing the
     * activity itself.
     */
    private void saveProgress() {
        saveWordStats();

        // save notebook when exiting the lesson
        if (NoteBookManager.getNoteBook().IfChanged())
            NoteBookManager.getNoteBook().jBookSave();
        getChallengeActivity().exitChallenge();
    }

    /**
     * Hands the keyboard both sides of the pipe-split word so it can compare input and show hints.
     */
    private void showRightAnswer() {
        String wordText = NoteBookManager.getNoteBook().ReadWord(getRecite().GetRightNoteBookIdxR());
        String mainText = AppUtils.splitBeforePipe(wordText);
        String subText = AppUtils.splitAfterPipe(wordText);
        keyBoardView.setRightAnswer(mainText, subText);
    }

    /**
     * On a match the keyboard is locked and the check repeats after 200 ms; if it still matches,
     * checkAnswer runs, otherwise the keyboard unlocks. A non-matching input that is not a prefix
     * of the answer resets the answer state: with "sakura", "sak" does nothing and "sal" resets.
     */
    private void checkSpellAnswer() {
        String currentInput = getCurrentAnswer();
        String spellAnswer = getRecite().GetSpellAnswerR();

        boolean currentMatch = getRecite().CheckChoiceMatchR(currentInput);
        if (currentMatch) {
            keyBoardView.setKeyboardInteractive(false);

            // re-check shortly afterwards, the input may have changed meanwhile
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    String currentInput2 = getCurrentAnswer();
                    String spellAnswer2 = getRecite().GetSpellAnswerR();
                    boolean currentMatch2 = getRecite().CheckChoiceMatchR(currentInput2);
                    if (currentMatch2) {
                        checkAnswer();
                        // Stays locked after a confirmed answer so no input arrives while the
                        // result is shown.
                        keyBoardView.setKeyboardInteractive(false);
                    } else {
                        keyBoardView.setKeyboardInteractive(true);
                    }
                }
            }, 200);
        } else {
            if (!spellAnswer.startsWith(currentInput)) {
                getChallengeActivity().resetAnswerState();
                refreshClearButton();
            }
        }
    }

    /**
     * A choice tap checks the answer at once only while the host shows its hint; otherwise it only
     * updates the clear button.
     */
    private void checkAnswerOnInput() {
        if (getChallengeActivity().isHintShown()) {
            checkSpellAnswer();
            return;
        }
        refreshClearButton();
    }

    /**
     * An empty answer counts as wrong without asking the session. The host's awaitingNextQuestion
     * is set to the opposite of the match.
     */
    private void checkAnswer() {
        String currentAnswer = getCurrentAnswer();
        boolean currentMatch = false;
        if (!TextUtils.isEmpty(currentAnswer)) {
            currentMatch = getRecite().CheckChoiceMatchR(currentAnswer);
        }

        getChallengeActivity().awaitingNextQuestion = !currentMatch;
        if (currentMatch) {     //correct:
            getChallengeActivity().incrementHintCount();
            answerState = 1;
            showAnswerStatus(1);
            showResultState();

            updateWordStat();
            EventBus.getDefault().post(new UiStateHolders.AnswerCheckedEvent(true));
        }
        else if (canContinueLesson())   // keyboard input case:
        {
            // Reached when checkAnswer runs while the keyboard hint is already showing, for
            // example a keyboard submit through submitTextInput, which calls checkAnswer whatever
            // challengeState is. It takes a heart and shows the full wrong result.
            if (keyBoardView.getHintVisible()) {
                consumeHeart(); // Consume it as wrong.
                answerState = 2;
                showAnswerStatus(2);
                showResultState();

                String wordText = NoteBookManager.getNoteBook().ReadWord(getRecite().GetRightNoteBookIdxR());
                // Records the missed word with its question type in the notebook session.
                NoteBookManager.session.recordLesson(wordText, getRecite().CurrentQuestionType());
                EventBus.getDefault().post(new UiStateHolders.AnswerCheckedEvent(false));

            } else {
                // First keyboard miss: it takes a heart and sets challengeState to 1 without
                // showResultState, so the next enter advances. It also shows the hint, clears the
                // typed input and puts the expected spelling in the status text.
                consumeHeart();
                challengeState = 1;
                getChallengeActivity().updateActionIconByStep(2);
                keyBoardView.setHintVisible(true);
                keyBoardView.resetInput();

                answerState = 2;
                showAnswerStatus(2);
                String spellAnswer = getRecite().GetSpellAnswerR();
                answerStatTextView.setText("答案为：\n" + spellAnswer );

                updateWordStat();
            }

        } else {    //choices mode:
            // A wrong answer built from choice cards takes a heart, shows the full result and
            // records the word.
            consumeHeart();

            answerState = 2;
            showAnswerStatus(2);
            showResultState();

            String wordText = NoteBookManager.getNoteBook().ReadWord(getRecite().GetRightNoteBookIdxR());
            NoteBookManager.session.recordLesson(wordText, getRecite().CurrentQuestionType());
            EventBus.getDefault().post(new UiStateHolders.AnswerCheckedEvent(false));
        }
    }

    /**
     * Null when the host has no session, which onCreateView checks before binding anything.
     */
    public MixRecite getRecite() {
        return getChallengeActivity().reciteSession;
    }

    /**
     * The cast fails with ClassCastException in any other host and returns null while the fragment
     * is detached.
     */
    public ActivityComplexChallenge getChallengeActivity() {
        return (ActivityComplexChallenge) getActivity();
    }

    /**
     * Handles named keyboard actions: "finish" and "textview" submit the text, "back" only updates
     * it, "help" opens the romaji introduction, "hide" switches to choice cards; other names are
     * ignored.
     */
    @Override
    public void onCharKey(String method, String text) {
        switch (method){
            case "finish":
            case "textview":
                submitTextInput(text);
                break;
            case "back":
                setAnswerAndHideErrors(text);
                break;
            case "help":
                keyBoardView.showRomajiIntroDialog(getActivity());
                break;
            case "hide":
                toggleKeyboardHide();
                break;
            default:
                break;
        }
    }

    /**
     * Any edit of the typed text clears the wrong-answer underlines.
     */
    private void setAnswerAndHideErrors(String text) {
        setCurrentAnswer(text);
        errorLine0.setVisibility(View.GONE);
        errorLine1.setVisibility(View.GONE);
        errorLine2.setVisibility(View.GONE);
    }

    /**
     * The hint state is recorded before the check, so goToNextQuestion can keep hinted answers
     * from setting the flag passed to MoveToNextQuestionR.
     */
    private void submitTextInput(String text) {
        if (keyBoardView.getHintVisible()) getChallengeActivity().usedHint = true;
        else getChallengeActivity().usedHint = false;

        setAnswerAndHideErrors(text);
        checkAnswer();
    }

    /**
     * The text is always updated; only the "submit" method also runs the spell check.
     */
    @Override
    public void onSpecialKey(String method, String text) {
        setAnswerAndHideErrors(text);
        if (method != null && method.equals("submit")) {
            checkSpellAnswer();
        }
    }

    /**
     * A space acts as enter. Text made only of ASCII letters is passed to the keyboard, since
     * matches tests the whole string. Each of the three dash forms becomes the long-vowel mark;
     * anything else is ignored.
     */
    @Override
    public void onText(String primaryCode) {
        if (primaryCode.equals(" ")) {
            handleEnterAction();
        }
        else if (primaryCode.matches("[a-zA-Z]+")) {
            keyBoardView.onRelease(primaryCode);
        } else if (primaryCode.equals("－") || primaryCode.equals("——") || primaryCode.equals("-")) {
            keyBoardView.onRelease("ー");
        }
    }

    /**
     * Only the "back" method updates the answer text.
     */
    @Override
    public void onWordKey(String method, String text) {
        if (method.equals("back")) {
            setAnswerAndHideErrors(text);
        }
    }

    /**
     * Resetting from the keyboard side runs the same check-or-advance step as enter.
     */
    @Override
    public void onReset() {
        handleEnterAction();
    }

    /**
     * Sends an empty "back" click to the keyboard view.
     */
    @Override
    public void onFinish() {
        keyBoardView.onClick2("", "back");
    }

    /**
     * Drops the pending 200 ms recheck and 400 ms icon update so neither touches the views or host
     * after destruction.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Uses the top of the visible display frame as the status bar height for the keyboard layout;
     * question types that need the keyboard lose its hide key.
     */
    private void setupKeyboardFrame() {
        Rect rectangle = new Rect();
        getActivity().getWindow().getDecorView().getWindowVisibleDisplayFrame(rectangle);
        int statusBarHeight = rectangle.top;
        keyBoardView.setKeyBroadParams(statusBarHeight);

        keyBoardView.requestLayout();

        if (getChallengeActivity().isKeyboardRequiredForType()) {
            keyBoardView.hideHideKey();
        }
        keyBoardView.requestLayout();
    }

    /**
     * Screen width in pixels minus 136dp. A 1080 px screen at density 3 gives 1080 - 408 = 672.
     */
    private int computeKeyboardWidth() {
        DisplayMetrics display = new DisplayMetrics();
        getChallengeActivity().getWindowManager().getDefaultDisplay().getMetrics(display);
        int width = display.widthPixels;
        return (width - AppUtils.dpToPx(getChallengeActivity(), 136f));
    }

    /**
     * Ignored once the result is shown. Card selections are cleared first so they do not mix with
     * typed input, and the keyboard choice is saved in preferences.
     */
    private void showRomajiKeyboard() {
        if (challengeState == 1) {
            return;
        }
        clearSelection();
        UserPrefs.setKeyboardEnable(true);
        getChallengeActivity().updateActionIconByStep(0);

        keyboardContainer.setVisibility(View.VISIBLE);
        choicesSpellGroup.setVisibility(View.GONE);
        romajiKeyboardButton.setVisibility(View.GONE);
    }

    /**
     * Refused in the result state and for question types that need the keyboard. Typed input is
     * cleared, and the preference is saved as disabled before the views switch back to choice
     * cards.
     */
    private void toggleKeyboardHide() {
        if (challengeState == 1) return;
        if (getChallengeActivity().isKeyboardRequiredForType()) return;
        clearSelection();
        keyBoardView.clearInput();
        UserPrefs.setKeyboardEnable(false);
        getChallengeActivity().refreshHintFlag();
        // The icon update waits 400ms on the shared handler, whose callbacks onDestroy clears.
        Handler base = handler;
        base.postDelayed(new Runnable() {
            @Override
            public void run() {
                getChallengeActivity().updateActionIconByStep(0);
            }
        }, 400);

        keyboardContainer.setVisibility(View.GONE);
        choicesSpellGroup.setVisibility(View.VISIBLE);
        romajiKeyboardButton.setVisibility(View.VISIBLE);

    }

    /**
     * EventBus delivers HintRequestEvent to this method by its onEvent name, and only while the
     * fragment is registered.
     */
    public void onEvent(UiStateHolders.HintRequestEvent event) {
        handleEnterAction();
    }

    /**************************************************
     * presentation methods:
     **************************************************/
    public void showExitDialog() {
        // A cancelable confirmation: the negative button ends the challenge, while the positive
        // button or cancelling only closes the dialog.
        MaterialDialog.Builder dialogBuilder = new MaterialDialog.Builder(getActivity());
        dialogBuilder.content("结束闯关");
        dialogBuilder.negativeText("结束");
        dialogBuilder.positiveText("继续");
        dialogBuilder.callback(new MaterialDialog.ButtonCallback() {
            @Override
            public void onNegative(MaterialDialog dialog) {
                dialog.dismiss();

                // Abort statistics are logged before saveProgress, so they still read the current
                // question type, hearts and remaining data size.
                StatTrackerHolder.getInstance().trackLessonDistribute("z2_challenge_abort_lesson_distribute", getChallengeActivity().lessonId);

                // A zero heart count adds a separate no-heart abort event and tags the question
                // type under a different key.
                if (0 == getChallengeActivity().heartCount) {
                    StatTrackerHolder.getInstance().logAppEvent("z2_challenge_abort_no_heart");
                    StatTrackerHolder.getInstance().trackChallengeAbort("z2_challenge_abort_no_heart_qtype", getRecite().CurrentQuestionType());
                } else {
                    StatTrackerHolder.getInstance().trackChallengeAbort("z2_challenge_abort_has_heart_qtype", getRecite().CurrentQuestionType());
                }

                StatTrackerHolder.getInstance().logAppEvent("z1_challenge_abort");
                StatTrackerHolder.getInstance().markEndTime();
                StatTrackerHolder.getInstance().trackTimeCost("z1_challenge_abort_time_cost", StatTrackerHolder.getInstance().getElapsedSeconds());
                StatTrackerHolder.getInstance().trackHeartNumber("z1_challenge_abort_heart_number", getChallengeActivity().heartCount);

                // The float division keeps the result from truncating to 0 too early. DataSize 3
                // of 12 remaining gives 75, and 1 of 3 gives 66 after the int cast.
                int passedPercentage = (int) (1.0f * (getChallengeActivity().totalDataSize - getRecite().DataSize()) / getChallengeActivity().totalDataSize * 100);
                StatTrackerHolder.getInstance().trackPassedPercentage("z1_challenge_abort_passed_percentage", passedPercentage);


                // Saving comes last; it stops audio, writes a changed notebook and asks the host
                // to exit.
                saveProgress();
            }

            @Override
            public void onPositive(MaterialDialog dialog) {
                dialog.dismiss();
            }
        });
        dialogBuilder.cancelable(true);
        dialogBuilder.build().show();
    }
}

/*
 * Runs one multiple-choice question inside ActivityComplexChallenge: it plays the right word,
 * shows up to four explanation choices, takes a selection by tap or keyboard key, then judges it
 * and shows the result. The stage field drives the flow: confirm() in stage 0 calls
 * submitAnswer(), which sets stage 1 and shows the explain card, and confirm() in stage 1 calls
 * finishQuestion(), which removes the question from the recite session and posts
 * ChoiceRefreshEvent. choiceWordIds, rightWordId, selectedWordId and selectedIndex are shared
 * state that loadQuestion() fills and that the click listener, submitAnswer() and the reveal
 * helpers read. onCreateView() must bind the views before loadQuestion() runs, and the EventBus
 * registration in onStart()/onStop() lets a MatchEvent act as a confirm.
 */
package com.bradedex.xz_cidao.ui;

import android.os.Bundle;
import android.os.Handler;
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
import com.bradedex.xz_cidao.base.NoteBookManager;
import com.bradedex.xz_cidao.base.SoundEffectPlayerHolder;
import com.bradedex.xz_cidao.module.keyboard.KeyboardActionListener;
import com.bradedex.xz_cidao.tool.AppUtils;
import com.bradedex.xz_cidao.tool.UserPrefs;
import com.bradedex.xz_cidao.ui.event.UiStateHolders;

import java.util.ArrayList;
import java.util.Locale;

import de.greenrobot.event.EventBus;
import lib.helper.app.cache.AppCacheManager;

/**
 * Also acts as the activity's keyboardController, so typed keys arrive through onText, onFinish
 * and onReset.
 */
public class QuestionChoiceFragment extends Fragment implements View.OnClickListener, KeyboardActionListener {
    /**
     * Judgement of the current question: loadQuestion sets 0, submitAnswer sets 1 for right and 2
     * for wrong, and showResultStage and finishQuestion read it afterwards.
     */
    private int answerState;
    protected TextView answerTextView;

    private int unusedIndex;
    private View errorLine0;
    private View errorLine1;
    private View errorLine2;
    /**
     * Notebook indexes of the shown choices, in the same order as sentenceGroups; null until
     * loadQuestion reads them from the recite session.
     */
    private int[] choiceWordIds = null;
    private String questionText;
    private String rightWordText;
    private String rightExplain;
    /**
     * Notebook index, not choice position, of the right choice: choiceWordIds at the session's
     * right position.
     */
    private int rightWordId;
    /**
     * -1 when nothing is selected; submitAnswer compares this against the session's right notebook
     * index.
     */
    private int selectedWordId;
    private String selectedText;
    /**
     * Choice position 0 to 3 of the selection, or -1; onFinish re-clicks the group at this
     * position.
     */
    public int selectedIndex;

    protected TextView resultTagTextView;
    private TextView answerStatTextView;
    private ViewGroup progressGroup;
    protected ViewGroup mainColorGroup;


    /**
     * 0 while choosing and 1 once the result is shown; the choice click listener ignores taps in
     * stage 1.
     */
    protected int stage;

    protected ViewGroup choiceGroup;

    protected ViewGroup listenButton;
    protected TextView smallAboveTextView;

    protected Button exitButton;

    protected View choiceLine0;
    protected View choiceLine1;
    protected View choiceLine2;
    protected View choiceLine3;
    protected View choiceLine4;
    protected ViewGroup sentenceChoiceGroup0;
    protected ViewGroup sentenceChoiceGroup1;
    protected ViewGroup sentenceChoiceGroup2;
    protected ViewGroup sentenceChoiceGroup3;

    /**
     * sentenceGroups, choiceLabels and choiceTextViews are parallel lists indexed by choice
     * position 0 to 3, built in bindViews.
     */
    protected ArrayList<ViewGroup> sentenceGroups;
    /**
     * Holds choiceLine1 to choiceLine4 only, so entry i is choiceLine(i+1) and choiceLine0 is set
     * on its own.
     */
    protected ArrayList<View> choiceLines;
    protected ArrayList<TextView> choiceLabels;
    protected ArrayList<TextView> choiceTextViews;

    protected TextView choiceLabel0;
    protected TextView choiceLabel1;
    protected TextView choiceLabel2;
    protected TextView choiceLabel3;

    protected TextView choiceTextView0;
    protected TextView choiceTextView1;
    protected TextView choiceTextView2;
    protected TextView choiceTextView3;

    /**
     * Holds the delayed auto-submit posted by checkInstantAnswer; onDestroy clears it.
     */
    private Handler handler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Clears answer fields before any view exists; resetState also calls the activity, so it
        // needs the fragment attached.
        resetState();
    }



    public static QuestionChoiceFragment newInstance() {
        QuestionChoiceFragment fg = new QuestionChoiceFragment();
        // An empty argument bundle; the question comes from the activity's reciteSession instead.
        fg.setArguments(new Bundle());
        return fg;
    }

    public MixRecite getRecite() {
        // Can be null, in which case onCreateView returns the bare layout without binding or
        // loading.
        return getChallengeActivity().reciteSession;
    }

    private void replayQuestionIfAnswered() {
        // Replays the sentence only after the answer has been judged.
        if (stage == 1) {
            playQuestionSentence();
        }
    }

    private void playQuestionSentence() {
        AppCacheManager.getInstance().play(getRecite().GetQuestionSentenceC());
    }

    private void playRightWord() {
        // The recite session gives the notebook index, and the whole ReadWord string is passed to
        // the player without splitting at the pipe.
        int rightNoteBookIdx = getRecite().GetRightNoteBookIdxC();
        String text = NoteBookManager.getNoteBook().ReadWord(rightNoteBookIdx);

        AppCacheManager.getInstance().play(text);
    }

    private void enterChoosingStage() {

        // Error lines are hidden each time a question enters choosing.
        choiceGroup.setVisibility(View.VISIBLE);
        errorLine0.setVisibility(View.GONE);
        errorLine1.setVisibility(View.GONE);
        errorLine2.setVisibility(View.GONE);

        stage = 0;
        // Step 0 here and step 2 in showResultStage tell the activity which action icon fits the
        // stage.
        getChallengeActivity().updateActionIconByStep(0);
    }

    private void setAnswerText(String text) {
        answerTextView.setText(text);
    }

    public ActivityComplexChallenge getChallengeActivity() {
        return ((ActivityComplexChallenge) getActivity());
    }

    private int getChoiceTextWidth() {
        DisplayMetrics metrics = new DisplayMetrics();
        getChallengeActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Screen width less a fixed 136 dp margin; if dpToPx scales by a display density of 3,
        // that margin is 408 px and a 1080 px screen leaves 672.
        return metrics.widthPixels - AppUtils.dpToPx(getChallengeActivity(), 136.0F);
    }

    @Override
    public void onClick(View view) {
        // The listen button and the main colour area both replay the right word; ids not listed do
        // nothing.
        switch (view.getId()) {
            case R.id.listenButton:
                playRightWord();
                break;
            case R.id.exit_button:
                showExitDialog();
                break;
            case R.id.mainColorGroup:
                playRightWord();
                break;
            case R.id.ll_packman_container:
                getChallengeActivity().showHeartPurchaseDialog();
                break;
        }
    }

    public void showExitDialog() {
        // The negative button ends the challenge after logging abort statistics, and the positive
        // one only closes the dialog.
        MaterialDialog.Builder dlg = new MaterialDialog.Builder(getActivity());
        dlg.content("结束闯关").negativeText("结束").positiveText("继续")
                .callback(new MaterialDialog.ButtonCallback() {

                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        dialog.dismiss();

                        //Lesson Distribute
                        StatTrackerHolder.getInstance().trackLessonDistribute("z2_challenge_abort_lesson_distribute", getChallengeActivity().lessonId);

                        //Abort by No Heart
                        if (getChallengeActivity().heartCount == 0) {
                            StatTrackerHolder.getInstance().logAppEvent("z2_challenge_abort_no_heart");
                            StatTrackerHolder.getInstance().trackLessonDistribute("z2_challenge_abort_no_heart_qtype", getRecite().CurrentQuestionType());
                        } else {
                            StatTrackerHolder.getInstance().trackLessonDistribute("z2_challenge_abort_has_heart_qtype", getRecite().CurrentQuestionType());
                        }

                        //Aborted
                        StatTrackerHolder.getInstance().logAppEvent("z1_challenge_abort");

                        // The end time is marked first so the elapsed seconds read next cover the
                        // run up to this abort.
                        StatTrackerHolder.getInstance().markEndTime();
                        StatTrackerHolder.getInstance().trackTimeCost("z1_challenge_abort_time_cost", StatTrackerHolder.getInstance().getElapsedSeconds());
                        StatTrackerHolder.getInstance().trackHeartNumber("z1_challenge_abort_heart_number", getChallengeActivity().heartCount);
                        // Float math keeps the ratio from truncating to 0 before scaling: DataSize
                        // 5 left of totalDataSize 20 gives 75. A totalDataSize of 0 gives NaN or
                        // Infinity, which the int cast turns into 0 or Integer.MAX_VALUE.
                        int progress = (int) ( (getChallengeActivity().totalDataSize - getRecite().DataSize()) * 1.0f / getChallengeActivity().totalDataSize * 100 );
                        StatTrackerHolder.getInstance().trackPassedPercentage("z1_challenge_abort_passed_percentage", progress);

                        // Saving and exiting comes last so that all statistics above read the
                        // session while it is still open.
                        saveAndExit();
                    }

                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        dialog.dismiss();
                    }
                });
        // A cancelled dialog (back key or outside tap) behaves like the continue button: nothing
        // is logged.
        dlg.cancelable(true);
        dlg.build().show();
    }

    /**
     * Writes the notebook only when it reports changes, then hands control to the activity to
     * leave the challenge.
     */
    private void saveAndExit() {

        NoteBook currentNotebook = NoteBookManager.getNoteBook();
        if (currentNotebook.IfChanged())
            currentNotebook.jBookSave();
        getChallengeActivity().exitChallenge();
    }

    /**
     * Shared entry point for the space key, onReset and MatchEvent; a stage other than 0 or 1 does
     * nothing.
     */
    public void confirm() {
        switch (stage) {
            case 0:
                submitAnswer();
                break;

            case 1:
                finishQuestion();
                break;
        }
    }

    private void resetState() {
        // Empty strings and -1 mean no question text and no selection.
        questionText = "";
        rightWordText = "";
        rightExplain = "";
        selectedWordId = -1;
        selectedText = "";
        selectedIndex = -1;
        getChallengeActivity().refreshHintFlag();
    }

    private void showResultStage() {
        // Stage 1 is set before anything else so choice taps made during the result are ignored.
        stage = 1;
        choiceGroup.setVisibility(View.GONE);
        ProvideNextQuestion();
        // answerState must already be set by submitAnswer, since both the card and the sound
        // effect depend on it.
        showResult(answerState == 1);

        // Sound effect 1 plays only for a right answer and only when voice effects are not
        // switched off.
        if (!UserPrefs.isCloseVoiceEffect() && answerState == 1)
            SoundEffectPlayerHolder.getInstance().playSound(1);

        getChallengeActivity().updateActionIconByStep(2);
    }

    private void fadeOut(View panel) {
        panel.setVisibility(View.INVISIBLE);
        AlphaAnimation inAnimation = new AlphaAnimation(1.0f, 0.0f);
        inAnimation.setDuration(175);
        inAnimation.setFillAfter(false);
        inAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation arg0) {
            }

            @Override
            public void onAnimationRepeat(Animation arg0) {
            }

            @Override
            public void onAnimationEnd(Animation arg0) {
            }
        });

        panel.startAnimation(inAnimation);
    }

    private void ProvideNextQuestion() {

    }

    /**
     * updateScore hides any explain card before a new one is shown.
     */
    private void showResult(boolean correct) {
        updateScore();
        String word = NoteBookManager.getNoteBook().ReadWord(rightWordId);
        String explain = rightExplain;
        String speechEN = "";
        String speechJP = "";

        // The basic explanation supplies the example sentence pair shown on the card.
        String example = getChallengeActivity().dictLibrary.GetExplainBasic(word);
        if (example.length() > 0) {
            String[] exampleTexts = example.split("\n");
            // Used only when the text splits into exactly two lines: "A\nB" gives "A" and "B",
            // while "A\nB\nC" or a single line leaves both speeches empty; split drops trailing
            // empty strings, so "A\n" counts as one line.
            if (exampleTexts.length == 2) {
                speechEN = exampleTexts[0].trim();
                speechJP = exampleTexts[1].trim();
            }
        }

        getChallengeActivity().showExplainCard(correct, null, word, explain, speechEN, speechJP);
    }


    /**
     * Second confirm of a question: removes it from the session with its result and decides
     * whether the progress line advances.
     */
    private void finishQuestion() {
        int choiceIdx = getRecite().GetRightIdxC();

        boolean answerRight = (answerState == 1);

        getRecite().RemoveOneChoiceC(choiceIdx, answerState == 1);

        // A wrong answer in review mode does not advance the progress line.
        boolean moveOn = answerRight || !getChallengeActivity().isReviewMode();

        // DataSize is read after the removal; when the session is empty the line advances anyway,
        // so a wrong review answer with 3 items left does not animate but one with 0 left does.
        if (getRecite().DataSize() != 0) {
            updateScore();
        } else {
            moveOn = true;
        }

        if (moveOn) {
            getChallengeActivity().animateProgressLine();
        }

        // Listeners of this event are expected to bring up the next question; this fragment does
        // not load it itself.
        EventBus.getDefault().post(new UiStateHolders.ChoiceRefreshEvent());
    }

    /**
     * Positions outside 0 to 3 are ignored; the others are reset first so only one choice ever
     * looks selected.
     */
    private void highlightChoice(int index) {
        if (index < 0 || index >= sentenceGroups.size())
            return;

        for (int otherIdx = 0; otherIdx < sentenceGroups.size(); otherIdx++) {
            if (otherIdx == index)
                continue;

            ViewGroup otherGroup = sentenceGroups.get(otherIdx);
            AppUtils.setBackgroundRes(getActivity(), otherGroup, R.drawable.while_line_button_selector);
            choiceLabels.get(otherIdx).setTextColor(getResources().getColor(R.color.sentence_choice_text_color));
            choiceTextViews.get(otherIdx).setTextColor(getResources().getColor(R.color.sentence_choice_text_color));
        }

        // A plain colour replaces the selector drawable on the chosen group until another choice
        // or clearSelection restores it.
        sentenceGroups.get(index).setBackgroundColor(getResources().getColor(R.color.line_button_pressed_color));
        choiceLabels.get(index).setTextColor(getResources().getColor(R.color.zz_main_color));
        choiceTextViews.get(index).setTextColor(getResources().getColor(R.color.zz_main_color));
    }

    /**
     * Resets both the selection fields and every group's look, so state and display agree that
     * nothing is chosen.
     */
    private void clearSelection() {
        selectedWordId = -1;
        selectedText = "";
        selectedIndex = -1;

        setAnswerText("");

        for (int idx = 0; idx < sentenceGroups.size(); idx++) {
            ViewGroup sentenceGroup = sentenceGroups.get(idx);
            AppUtils.setBackgroundRes(getActivity(), sentenceGroup, R.drawable.while_line_button_selector);
            choiceLabels.get(idx).setTextColor(getResources().getColor(R.color.sentence_choice_text_color));
            choiceTextViews.get(idx).setTextColor(getResources().getColor(R.color.sentence_choice_text_color));
        }

    }

    @Override
    public void onText(String text) {
        // Keys 1 to 4 or a to d in either case select choices 0 to 3 through callOnClick, so they
        // pass the same checks as a tap; space confirms and other text is ignored.
        if (text.equals("1") || text.equals("a") || text.equals("A")) {
            sentenceChoiceGroup0.callOnClick();
        } else if (text.equals("2") || text.equals("b") || text.equals("B")) {
            sentenceChoiceGroup1.callOnClick();
        } else if (text.equals("3") || text.equals("c") || text.equals("C")) {
            sentenceChoiceGroup2.callOnClick();
        } else if (text.equals("4") || text.equals("d") || text.equals("D")) {
            sentenceChoiceGroup3.callOnClick();
        } else if (text.equals(" ")) {
            confirm();
        }
    }

    @Override
    public void onFinish() {
        // Re-clicks the selected group, which the click listener treats as a deselect because the
        // word matches selectedWordId; with selectedIndex -1 nothing happens.
        switch (selectedIndex) {
            case 0:
                sentenceChoiceGroup0.callOnClick();
                break;

            case 1:
                sentenceChoiceGroup1.callOnClick();
                break;

            case 2:
                sentenceChoiceGroup2.callOnClick();
                break;

            case 3:
                sentenceChoiceGroup3.callOnClick();
                break;
        }
    }

    protected void updateScore() {
        // Only hides the explain card; protected so a subclass can add more.
        getChallengeActivity().hideExplainCard();
    }

    @Override
    public void onReset() {
        confirm();
    }

    private void submitAnswer() {
        // Compares notebook indexes; with no selection selectedWordId is -1, so a non-negative
        // right index sends the confirm down the wrong branch.
        int rightPosition = getRecite().GetRightNoteBookIdxC();

        if (selectedWordId == rightPosition) {
            getChallengeActivity().awaitingNextQuestion = false;
            // answerState is set before showResultStage, which reads it.
            answerState = 1;
            // The activity's hint count goes up only on a right answer.
            getChallengeActivity().incrementHintCount();

            AppUtils.splitAfterPipe(NoteBookManager.getNoteBook().ReadWord(selectedWordId));
            NoteBookManager.getNoteBook().ReadDecryptExplain(selectedWordId);
            showAnswerState(answerState);
            showResultStage();
            EventBus.getDefault().post(new UiStateHolders.AnswerCheckedEvent(true));
        } else {
            // Flags the activity that this question was missed before the heart is taken.
            getChallengeActivity().awaitingNextQuestion = true;
            loseHeart();

            answerState = 2;
            showAnswerState(2);
            showResultStage();

            String word = NoteBookManager.getNoteBook().ReadWord(rightPosition);
            // The missed word is recorded with the question type in the shared session.
            NoteBookManager.session.recordLesson(word, getRecite().CurrentQuestionType());
            EventBus.getDefault().post(new UiStateHolders.AnswerCheckedEvent(false));
        }
    }

    /**
     * Review mode never costs a heart, and the count never drops below 0.
     */
    private void loseHeart() {
        if (getChallengeActivity().isReviewMode())
            return;

        if (getChallengeActivity().heartCount > 0) {
            getChallengeActivity().heartCount--;
            getChallengeActivity().animateHeartBean();
        }
    }

    private void showAnswerState(int answerState) {
        // The parameter shadows the field; values other than 1 and 2 leave the label as it is, and
        // 2 shows it with empty text.
        switch (answerState) {
            case 1:
                answerStatTextView.setVisibility(View.VISIBLE);
                answerStatTextView.setText("正确");
                break;

            case 2:
                answerStatTextView.setVisibility(View.VISIBLE);
                answerStatTextView.setText("");
                break;
        }
    }

    /**
     * Shows the right choice in green with its word text and the chosen wrong one with its own
     * word, and hides the rest.
     */
    private void showWrongResult() {
        for (int idx = 0; idx < sentenceGroups.size(); idx++) {
            // Stops when there are fewer choices than groups, leaving the extra groups as they
            // were.
            if (idx >= choiceWordIds.length)
                break;

            ViewGroup sentenceGroup = sentenceGroups.get(idx);

            if (choiceWordIds[idx] == rightWordId) {
                choiceLabels.get(idx).setTextColor(getResources().getColor(R.color.instant_right_green));
                choiceTextViews.get(idx).setTextColor(getResources().getColor(R.color.instant_right_green));

                AppUtils.setTextLocaleSafe(choiceTextViews.get(idx), Locale.JAPANESE);
                choiceTextViews.get(idx).setText(rightWordText);

                if (idx == selectedIndex) {
                    sentenceGroup.setBackgroundColor(getResources().getColor(R.color.line_button_pressed_color));
                } else {
                    AppUtils.setBackgroundRes(getActivity(), sentenceGroup, R.drawable.while_line_button_selector);
                }
            } else if (idx == selectedIndex) {
                int wordId = choiceWordIds[idx];
                String translation = NoteBookManager.getNoteBook().ReadWord(wordId);
                // The selected choice shows the part of its word after the pipe.
                translation = AppUtils.splitAfterPipe(translation);

                AppUtils.setTextLocaleSafe(choiceTextViews.get(idx), Locale.JAPANESE);
                choiceTextViews.get(idx).setText(translation);
                sentenceGroup.setBackgroundColor(getResources().getColor(R.color.line_button_pressed_color));
            } else {
                sentenceGroup.setVisibility(View.INVISIBLE);
            }

            if (selectedIndex == idx) {
                choiceLabels.get(idx).setTextColor(getResources().getColor(R.color.zz_main_color));
                choiceTextViews.get(idx).setTextColor(getResources().getColor(R.color.zz_main_color));
            }
        }

        for (int idx = 0; idx < choiceLines.size(); idx++) {
            View choiceLine = choiceLines.get(idx);
            // Shows only the separators around the selection: for selectedIndex 2, entries 1 and 2
            // are choiceLine2 and choiceLine3.
            if (idx == selectedIndex || idx == selectedIndex - 1) {
                choiceLine.setVisibility(View.VISIBLE);
            } else {
                choiceLine.setVisibility(View.INVISIBLE);
            }
        }

        // choiceLine0 is outside choiceLines, so selection 0 needs this extra step to show its
        // upper line.
        if (selectedIndex == 0) {
            choiceLine0.setVisibility(View.VISIBLE);
        } else {
            choiceLine0.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Recolours only the right choice and swaps in its word text; other groups keep their look,
     * including the highlighted wrong one.
     */
    private void showRightChoice() {
        for (int idx = 0; idx < sentenceGroups.size(); idx++) {
            if (idx >= choiceWordIds.length)
                break;

            if (choiceWordIds[idx] == rightWordId) {
                choiceLabels.get(idx).setTextColor(getResources().getColor(R.color.instant_right_green));
                choiceTextViews.get(idx).setTextColor(getResources().getColor(R.color.instant_right_green));

                AppUtils.setTextLocaleSafe(choiceTextViews.get(idx), Locale.JAPANESE);
                choiceTextViews.get(idx).setText(rightWordText);
            }
        }
    }

    private void revealRightChoiceOnly() {
        // Stays -1 when no choice matches rightWordId, which hides every separator; if several
        // match, the last one wins.
        int lastChoice = -1;

        for (int idx = 0; idx < sentenceGroups.size(); idx++) {
            if (idx >= choiceWordIds.length)
                break;

            ViewGroup sentenceGroup = sentenceGroups.get(idx);

            if (choiceWordIds[idx] == rightWordId) {
                choiceLabels.get(idx).setTextColor(getResources().getColor(R.color.instant_right_green));
                choiceTextViews.get(idx).setTextColor(getResources().getColor(R.color.instant_right_green));

                AppUtils.setTextLocaleSafe(choiceTextViews.get(idx), Locale.JAPANESE);
                choiceTextViews.get(idx).setText(rightWordText);
                sentenceGroup.setBackgroundColor(getResources().getColor(R.color.line_button_pressed_color));
                lastChoice = idx;
            } else {
                sentenceGroup.setVisibility(View.INVISIBLE);
            }
        }

        for (int idx = 0; idx < choiceLines.size(); idx++) {
            View choiceLine = choiceLines.get(idx);
            // Same separator rule as showWrongResult, keyed on the right choice: position 0 shows
            // choiceLine1 here and choiceLine0 below.
            if (idx == lastChoice || idx == lastChoice - 1) {
                choiceLine.setVisibility(View.VISIBLE);
            } else {
                choiceLine.setVisibility(View.INVISIBLE);
            }
        }

        if (lastChoice == 0) {
            choiceLine0.setVisibility(View.VISIBLE);
        } else {
            choiceLine0.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with the unregister in onStop, so onEvent receives MatchEvent only while the
        // fragment is started.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    /**
     * EventBus finds this handler by its onEvent name; a match is handled like a confirm.
     */
    public void onEvent(UiStateHolders.MatchEvent event) {
        confirm();
    }

    @Override
    public View onCreateView(LayoutInflater paramLayoutInflater, @Nullable ViewGroup paramViewGroup, @Nullable Bundle paramBundle) {
        ViewGroup localViewGroup = (ViewGroup) paramLayoutInflater.inflate(R.layout.fragment_choose_choice, paramViewGroup, false);

        // Without a recite session the fragment shows its raw layout and does not become the
        // keyboard controller.
        if (getRecite() == null) {
            return localViewGroup;
        }

        bindViews(localViewGroup);
        loadQuestion();
        // Views must be bound before loadQuestion, and the activity is told the question is ready
        // only afterwards.
        getChallengeActivity().onPresentationDone();
        getChallengeActivity().keyboardController = this;
        return localViewGroup;
    }

    private void loadQuestion() {
        // An empty session leaves the views as inflated and skips playback.
        if (getRecite().DataSize() == 0)
            return;

        resultTagTextView.setVisibility(View.INVISIBLE);
        answerStatTextView.setVisibility(View.INVISIBLE);
        // The previous selection is cleared before a new question is prepared.
        clearSelection();
        onSelectionChanged();

        NoteBook currentNotebook = NoteBookManager.getNoteBook();
        // A failed preparation closes the whole activity.
        if (!getRecite().PrepareQuestion()) {
            AppUtils.showLongToast("Init Choice Fail");
            getActivity().finish();
            return;
        }

        choiceWordIds = getRecite().GetSentenceChoicesC();

        int choicedPut = 0;
        // Fills at most four groups, one per choice, and handles a null array by skipping the
        // loop.
        for (; choiceWordIds != null && choicedPut < sentenceGroups.size() && choicedPut < choiceWordIds.length; choicedPut++) {
            TextView choiceTextView = choiceTextViews.get(choicedPut);
            TextView choiceLabelTextView = choiceLabels.get(choicedPut);
            ViewGroup sentenceGroup = sentenceGroups.get(choicedPut);

            choiceLabelTextView.setTextColor(getResources().getColor(R.color.sentence_choice_text_color));
            choiceTextView.setTextColor(getResources().getColor(R.color.sentence_choice_text_color));

            View choiceLine = choiceLines.get(choicedPut);

            int wordId = choiceWordIds[choicedPut];
            currentNotebook.ReadWord(wordId);
            String explain = currentNotebook.ReadDecryptExplain(wordId);

            // Explanations use the default locale, while revealed right words use Japanese.
            AppUtils.setTextLocaleSafe(choiceTextView, Locale.getDefault());
            choiceTextView.setText(explain);
            // The position tag is what the click listener reads back; groups left unfilled keep no
            // tag and are ignored.
            sentenceGroup.setTag(choicedPut);
            sentenceGroup.setVisibility(View.VISIBLE);
            choiceLine.setVisibility(View.VISIBLE);
        }

        for (; choicedPut < sentenceGroups.size(); choicedPut++) {
            ViewGroup sentenceGroup = sentenceGroups.get(choicedPut);
            View choiceLine = choiceLines.get(choicedPut);

            // Extra groups are hidden, but their separators stay visible.
            sentenceGroup.setVisibility(View.INVISIBLE);
            choiceLine.setVisibility(View.VISIBLE);
        }

        // Checked after the loops so the groups are already laid out; a missing or empty choice
        // list closes the activity.
        if (choiceWordIds == null || choiceWordIds.length == 0) {
            AppUtils.showLongToast("fail to load choice");
            getActivity().finish();
            return;
        }

        int rightIndex = getRecite().GetRightIdxC();
        // Maps the right choice position to its notebook index: with choices {40, 12, 7, 88} and
        // right position 2, rightWordId is 7.
        int rightNoteBookIdx = choiceWordIds[rightIndex];
        String word = currentNotebook.ReadWord(rightNoteBookIdx);

        String text = AppUtils.splitBeforePipe(word);
        String rightText = AppUtils.splitAfterPipe(word);

        String explain = currentNotebook.ReadDecryptExplain(rightNoteBookIdx);

        questionText = text;
        rightWordText = rightText;
        rightExplain = explain;
        rightWordId = rightNoteBookIdx;

        setAnswerText("");
        // Answer text is cleared and the word plays before choosing begins; answerState is reset
        // so a stale judgement cannot carry over.
        playRightWord();
        answerState = 0;
        enterChoosingStage();
    }

    private void bindViews(View view) {
        answerTextView = (TextView) view.findViewById(R.id.answerTextView);
        smallAboveTextView = (TextView) view.findViewById(R.id.smallAboveTextView);
        // The small text above and the progress group start hidden for this question type.
        smallAboveTextView.setVisibility(View.INVISIBLE);
        listenButton = (ViewGroup) view.findViewById(R.id.listenButton);
        listenButton.setOnClickListener(this);

        choiceGroup = (ViewGroup) view.findViewById(R.id.choiceGroup);
        errorLine2 = view.findViewById(R.id.errorLine2);
        errorLine1 = view.findViewById(R.id.errorLine1);
        errorLine0 = view.findViewById(R.id.errorLine0);

        exitButton = (Button) view.findViewById(R.id.exit_button);
        exitButton.setOnClickListener(this);

        resultTagTextView = (TextView) view.findViewById(R.id.resultTagTextView);
        answerStatTextView = (TextView) view.findViewById(R.id.answerStatTextView);

        progressGroup = (ViewGroup) view.findViewById(R.id.progressGroup);
        progressGroup.setVisibility(View.INVISIBLE);

        mainColorGroup = (ViewGroup) view.findViewById(R.id.mainColorGroup);
        mainColorGroup.setOnClickListener(this);

        choiceLine0 = view.findViewById(R.id.choiceLine0);
        choiceLine1 = view.findViewById(R.id.choiceLine1);
        choiceLine2 = view.findViewById(R.id.choiceLine2);
        choiceLine3 = view.findViewById(R.id.choiceLine3);
        choiceLine4 = view.findViewById(R.id.choiceLine4);

        choiceLines = new ArrayList<View>();
        choiceLines.add(choiceLine1);
        choiceLines.add(choiceLine2);
        choiceLines.add(choiceLine3);
        choiceLines.add(choiceLine4);

        choiceLabel0 = (TextView) view.findViewById(R.id.choiceLabel0);
        choiceLabel1 = (TextView) view.findViewById(R.id.choiceLabel1);
        choiceLabel2 = (TextView) view.findViewById(R.id.choiceLabel2);
        choiceLabel3 = (TextView) view.findViewById(R.id.choiceLabel3);

        choiceLabels = new ArrayList<TextView>();
        choiceLabels.add(choiceLabel0);
        choiceLabels.add(choiceLabel1);
        choiceLabels.add(choiceLabel2);
        choiceLabels.add(choiceLabel3);

        choiceTextView0 = (TextView) view.findViewById(R.id.choiceTextView0);
        choiceTextView1 = (TextView) view.findViewById(R.id.choiceTextView1);
        choiceTextView2 = (TextView) view.findViewById(R.id.choiceTextView2);
        choiceTextView3 = (TextView) view.findViewById(R.id.choiceTextView3);

        choiceTextViews = new ArrayList<TextView>();
        choiceTextViews.add(choiceTextView0);
        choiceTextViews.add(choiceTextView1);
        choiceTextViews.add(choiceTextView2);
        choiceTextViews.add(choiceTextView3);

        sentenceChoiceGroup0 = (ViewGroup) view.findViewById(R.id.sentenceChoiceGroup0);
        sentenceChoiceGroup1 = (ViewGroup) view.findViewById(R.id.sentenceChoiceGroup1);
        sentenceChoiceGroup2 = (ViewGroup) view.findViewById(R.id.sentenceChoiceGroup2);
        sentenceChoiceGroup3 = (ViewGroup) view.findViewById(R.id.sentenceChoiceGroup3);

        sentenceGroups = new ArrayList<ViewGroup>();
        sentenceGroups.add(sentenceChoiceGroup0);
        sentenceGroups.add(sentenceChoiceGroup1);
        sentenceGroups.add(sentenceChoiceGroup2);
        sentenceGroups.add(sentenceChoiceGroup3);

        for (int i = 0; i < sentenceGroups.size(); i++) {
            // All four groups share one listener, which tells them apart by their position tag.
            sentenceGroups.get(i).setOnClickListener(choiceClickListener);
        }

        // A resource id of 0 means the activity picked no colour, and the layout's own background
        // stays.
        if (getChallengeActivity().backgroundColorRes != 0)
            mainColorGroup.setBackgroundColor(getResources().getColor(getChallengeActivity().backgroundColorRes));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops a pending auto-submit so it cannot run after the fragment is destroyed.
        if (handler != null)
            handler.removeCallbacksAndMessages(null);
    }

    /**
     * Chooses or unchooses a choice: it maps the tag to a word, redirects to the right choice when
     * the explanations match, then toggles the selection.
     */
    private View.OnClickListener choiceClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View clickedView) {
            ViewGroup group = (ViewGroup) clickedView;
            if (group.getTag() == null)
                return;
            int idx = (int) group.getTag();

            // Rejects tags beyond the loaded choices, for example position 3 when only three
            // choices exist.
            if (idx < 0 || idx >= choiceWordIds.length)
                return;

            if (stage == 1)
                return;

            int wordId = choiceWordIds[idx];
            String wordText = NoteBookManager.getNoteBook().ReadWord(wordId);
            String explain = NoteBookManager.getNoteBook().ReadDecryptExplain(wordId);

            String text = AppUtils.splitBeforePipe(wordText);

            // a choice with the same explanation as the right one counts as the right choice
            if (explain.equals(rightExplain)) {
                idx = getRecite().GetRightIdxC();

                wordId = choiceWordIds[idx];
                wordText = NoteBookManager.getNoteBook().ReadWord(wordId);
                explain = NoteBookManager.getNoteBook().ReadDecryptExplain(wordId);

                text = AppUtils.splitBeforePipe(wordText);
            }

            if (stage == 1)
                return;
            // Tapping the word already selected deselects it and tells the activity to reset its
            // answer state.
            if (wordId == selectedWordId) {
                clearSelection();
                getChallengeActivity().resetAnswerState();
            } else {
                highlightChoice(idx);

                selectedText = text;
                selectedWordId = wordId;
                selectedIndex = idx;

                // With the hint shown, a right selection can submit itself without confirm.
                checkInstantAnswer();
            }
            // Called after both a selection and a deselection.
            onSelectionChanged();
        }
    };

    private void onSelectionChanged() {

    }

    /**
     * Works only while the activity shows the hint; without it, a selection waits for confirm.
     */
    private void checkInstantAnswer() {
        if (getChallengeActivity().isHintShown()) {
            int rightChoiceIdx = getRecite().GetRightIdxC();
            int rightCacheIdx = choiceWordIds[rightChoiceIdx];

            if (selectedWordId == rightCacheIdx) {
                showRightChoice();
                // A right selection turns green at once and is submitted after 350 ms.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Read again inside the delayed task because the session and selection can
                        // change in the meantime.
                        int rightChoiceIdx = getRecite().GetRightIdxC();
                        int rightCacheIdx = choiceWordIds[rightChoiceIdx];

                        // Skips the submit if the player already confirmed (stage 1) or changed
                        // the selection within the 350 ms, so a question is never judged twice.
                        if (stage == 0 && selectedWordId == rightCacheIdx) {
                            submitAnswer();
                        }
                    }
                }, 350);
            } else {
                // A wrong selection under the hint only resets the activity's answer state; no
                // heart is lost until confirm.
                getChallengeActivity().resetAnswerState();
            }
        }
    }

}

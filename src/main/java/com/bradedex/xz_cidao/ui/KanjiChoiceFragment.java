/*
 * Runs one kanji-reading multiple-choice question inside the challenge activity: it shows a word's
 * kanji, lists up to four candidate readings, and reports whether the chosen reading belongs to
 * the right word. Word ids come from the activity's MixRecite session, and each notebook entry is
 * split at its pipe into kanji and reading. loadQuestion fills the rows and sets STATE_ASKING. A
 * tap goes through choiceClickListener to highlighting and an optional delayed check, and
 * submitOrNext (from the event bus, the keyboard or the space key) either grades the answer or,
 * once graded, removes it and posts a ChoiceRefreshEvent. Grading updates shared activity fields
 * such as heartCount and awaitingNextQuestion.
 */
package com.bradedex.xz_cidao.ui;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextPaint;
import android.text.TextUtils;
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
import com.bradedex.xz_cidao.ui.widget.furigana.FuriganaUtils;
import com.bradedex.xz_cidao.ui.widget.furigana.FuriganaView;

import de.greenrobot.event.EventBus;

import lib.helper.app.cache.AppCacheManager;

import java.util.ArrayList;
import java.util.Locale;

public class KanjiChoiceFragment extends Fragment implements View.OnClickListener, KeyboardActionListener
{
    private String currentKanjiText;
    private String currentReading;
    /**
     * Word ids of the current question's choices, where entry i belongs to row i. It stays null
     * until loadQuestion fills it, and it is read through the row tags.
     */
    private int[] choiceWordIds = null;

    protected TextView answerTextView;
    protected TextView smallAboveTextView;
    protected FuriganaView answerFuriganaView;
    protected TextPaint answerPaint;
    protected ViewGroup listenButton;
    protected ViewGroup choiceGroup;
    protected ViewGroup sentenceChoiceGroup0;
    protected ViewGroup sentenceChoiceGroup1;
    protected ViewGroup sentenceChoiceGroup2;
    protected ViewGroup sentenceChoiceGroup3;
    protected ArrayList<ViewGroup> sentenceChoiceGroups;

    protected Button exitButton;

    private View errorLine2;
    private View errorLine1;
    private View errorLine0;

    protected TextView resultTagTextView;
    private TextView answerStatTextView;

    /**
     * Word id of the tapped choice, or -1 when nothing is selected. The click listener compares
     * against it to toggle a selection off.
     */
    private int selectedWordId;
    /**
     * Holds STATE_ASKING while the question is open and STATE_RIGHT once finishQuestion has run,
     * whether or not the answer was right.
     */
    protected int state;

    private ViewGroup progressGroup;
    protected ViewGroup mainColorGroup;

    protected View choiceLine0;
    protected View choiceLine1;
    protected View choiceLine2;
    protected View choiceLine3;
    protected View choiceLine4;

    /**
     * Holds choiceLine1 to choiceLine4, so list index k is choiceLine(k+1). choiceLine0 is left
     * out and handled separately wherever lines are shown or hidden.
     */
    protected ArrayList<View> choiceLines;

    protected TextView choiceLabel0;
    protected TextView choiceLabel1;
    protected TextView choiceLabel2;
    protected TextView choiceLabel3;

    protected ArrayList<TextView> choiceLabels;

    protected TextView choiceTextView0;
    protected TextView choiceTextView1;
    protected TextView choiceTextView2;
    protected TextView choiceTextView3;

    private String selectedText;
    protected ArrayList<TextView> choiceTexts;

    private String currentExplain;
    /**
     * One of the RESULT_ codes. loadQuestion resets it to RESULT_NOT_FINISHED, and onAnswerResult
     * sets it before finishQuestion reads it.
     */
    private int answerResult;
    private int currentWordId;
    /**
     * Row index of the current selection, or -1. onFinish uses it to pick which row to click.
     */
    public int selectedIndex;

    private int mode;
    /**
     * Shared by all four rows. The row index is stored as the view tag by loadQuestion, so a row
     * that has never been tagged is ignored.
     */
    private View.OnClickListener choiceClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            final ViewGroup group = (ViewGroup) v;
            if (group.getTag() == null) return;
            int choiceIdx = (int) group.getTag();

            if (choiceIdx < 0 || choiceIdx >= choiceWordIds.length)
            {
                return;
            }

            // Once finishQuestion has set STATE_RIGHT, taps no longer change the selection.
            if (state == STATE_RIGHT)
            {
                // avoid choose again
                return;
            }

            int wordId = choiceWordIds[choiceIdx];
            String wordStr = NoteBookManager.getNoteBook().ReadWord(wordId);
            String explain = NoteBookManager.getNoteBook().ReadDecryptExplain(wordId);

            String word = AppUtils.splitBeforePipe(wordStr);

            // A choice whose decrypted explanation equals the current word's counts as the right
            // one, so the selection moves to the right row. For example, tapping row 3 whose
            // explanation matches the word in right row 1 proceeds as if row 1 were tapped.
            if (explain.equals(currentExplain))
            {
                // 解释相同
                choiceIdx = getMixRecite().GetRightIdxKC();
                wordId = choiceWordIds[choiceIdx];

                wordStr = NoteBookManager.getNoteBook().ReadWord(wordId);
                NoteBookManager.getNoteBook().ReadDecryptExplain(wordId);

                word = AppUtils.splitBeforePipe(wordStr);
            }

            if (state == STATE_RIGHT)
            {
                // avoid choose again
                return;
            }

            // highlight button when tapped
            if (wordId == selectedWordId)
            {
                // Toggle selection
                clearSelection();
                getChallengeActivity().resetAnswerState();
            } else
            {
                highlightChoice(choiceIdx);
                selectedText = word;
                selectedWordId = wordId;
                selectedIndex = choiceIdx;
                checkAnswerDelayed();
            }
            resetPanels();
        }
    };
    /**
     * Created with no looper argument, so it posts to the looper of the thread that builds the
     * fragment. onDestroy drops its pending callbacks.
     */
    private Handler handler = new Handler();

    public KanjiChoiceFragment()
    {
    }

    /**
     * Attaches an empty arguments bundle. No question data travels through it, because everything
     * is read from the host activity.
     */
    public static KanjiChoiceFragment newInstance()
    {
        KanjiChoiceFragment mainFragment = new KanjiChoiceFragment();
        Bundle args = new Bundle();
        mainFragment.setArguments(args);
        return mainFragment;
    }

    /**
     * Puts the screen back into asking mode: it hides the three error lines, shows the choices and
     * sets the action icon to step 0.
     */
    private void showChoiceState()
    {
        errorLine2.setVisibility(View.GONE);
        errorLine1.setVisibility(View.GONE);
        errorLine0.setVisibility(View.GONE);
        state = STATE_ASKING;
        choiceGroup.setVisibility(View.VISIBLE);
        getChallengeActivity().updateActionIconByStep(0);
    }

    // 只显示正确选项及其假名
    private void showRightChoiceOnly()
    {
        int rightKanjiIndex = -1;
        for (int m = 0; m < sentenceChoiceGroups.size(); m++)
        {
            if (m >= choiceWordIds.length) break;

            int wordId = choiceWordIds[m];
            if (wordId == currentWordId)
            {
                rightKanjiIndex = m;
                choiceLabels.get(m).setTextColor(getResources().getColor(R.color.instant_right_green));
                choiceTexts.get(m).setTextColor(getResources().getColor(R.color.instant_right_green));
                AppUtils.setTextLocaleSafe(choiceTexts.get(m), Locale.JAPANESE);
                choiceTexts.get(m).setText(currentReading);
                sentenceChoiceGroups.get(m).setBackgroundColor(getResources().getColor(R.color.line_button_pressed_color));
            }
            else
            {
                sentenceChoiceGroups.get(m).setVisibility(View.INVISIBLE);
            }
        }

        for (int n = 0; n < choiceLines.size(); n++)
        {
            View view = choiceLines.get(n);
            if (n == rightKanjiIndex || n == rightKanjiIndex - 1)
            {
                view.setVisibility(View.VISIBLE);
            }
            else
            {
                view.setVisibility(View.INVISIBLE);
            }
        }

        if (rightKanjiIndex == 0)
        {
            choiceLine0.setVisibility(View.VISIBLE);
        }
        else
        {
            choiceLine0.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Resets the selection fields to their empty values, clears the answer text and gives every
     * row its default selector background and text colour.
     */
    private void clearSelection()
    {
        selectedWordId = -1;
        selectedText = "";
        selectedIndex = -1;
        showAnswerText("");
        for (int n = 0; n < sentenceChoiceGroups.size(); n++)
        {
            AppUtils.setBackgroundRes(getActivity(), sentenceChoiceGroups.get(n), R.drawable.while_line_button_selector);
            choiceLabels.get(n).setTextColor(getResources().getColor(R.color.sentence_choice_text_color));
            choiceTexts.get(n).setTextColor(getResources().getColor(R.color.sentence_choice_text_color));
        }
    }

    /**
     * The explain card is hidden before the new one is built. The basic dictionary explanation is
     * passed on as two lines only when splitting at newlines gives exactly two parts, so "a\nb"
     * gives "a" and "b", while one part or three parts leave both lines empty.
     */
    private void submitAnswer(boolean answerRight)
    {
        pauseQuestion();

        String wordStr = NoteBookManager.getNoteBook().ReadWord(currentWordId);
        String explain = currentExplain;

        String fullExplain = getChallengeActivity().dictLibrary.GetExplainBasic(wordStr);
        String line1 = "", line2 = "";
        if (fullExplain.length() > 0)
        {
            String[] explainSplit = fullExplain.split("\n");
            if (explainSplit.length == 2)
            {
                line1 = explainSplit[0].trim();
                line2 = explainSplit[1].trim();
            }
        }

        getChallengeActivity().showExplainCard(answerRight, null, wordStr, explain, line1, line2);
    }

    /**
     * Writes the notebook only if it reports changes, then lets the activity end the challenge.
     */
    private void saveAndExit()
    {
        if (NoteBookManager.getNoteBook().IfChanged())
        {
            NoteBookManager.getNoteBook().jBookSave();
        }

        getChallengeActivity().exitChallenge();
    }

    /**
     * Screen width in pixels minus a 136 dp margin. On a 1080 px wide screen, if dpToPx gives 408
     * px for 136 dp at density 3, the result is 672.
     */
    private int computeAnswerWidth()
    {
        DisplayMetrics metrics = new DisplayMetrics();
        getChallengeActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int screenWidth = metrics.widthPixels;
        int answerWidth = screenWidth - AppUtils.dpToPx(getChallengeActivity(), 136);

        return answerWidth;
    }

    /**
     * Review mode never costs a heart. Otherwise one heart is taken and the purchase dialog is
     * shown, but only while heartCount is above zero, so at zero nothing happens.
     */
    private void consumeHeart()
    {
        if (getChallengeActivity().isReviewMode())
        {
            // no heart consumption in review mode
            return;
        }

        if (getChallengeActivity().heartCount > 0)
        {
            getChallengeActivity().heartCount--;
            getChallengeActivity().showHeartPurchaseDialog();
        }
    }

    /**
     * Removes the just-answered item from the session, passing whether it was answered right. The
     * progress line is animated whenever the session is now empty. While data remains, the explain
     * card is hidden and the line is animated only for a right answer or outside review mode, so a
     * wrong answer in review mode moves nothing. The refresh event is posted in every case.
     */
    private void removeAnsweredChoice()
    {
        int plyIndex = getMixRecite().GetRightIdxKC();
        boolean computerTry = answerResult == RESULT_RIGHT ? true : false;
        getMixRecite().RemoveOneChoiceKC(plyIndex, answerResult == RESULT_RIGHT);

        boolean refresh = false;

        if (computerTry || !getChallengeActivity().isReviewMode())
        {
            refresh = true;
        }

        // when no data is left, the progress line is always animated
        boolean animate = true;
        if (getMixRecite().DataSize() != 0)
        {
            pauseQuestion();
            animate = refresh;
        }
        if (animate)
        {
            getChallengeActivity().animateProgressLine();
        }

        EventBus.getDefault().post(new UiStateHolders.ChoiceRefreshEvent());
    }

    /**
     * An index outside the row list changes nothing. Otherwise every other row gets its default
     * look and the chosen row gets the pressed background and the main colour.
     */
    private void highlightChoice(int choiceIdx)
    {
        if (0 <= choiceIdx && choiceIdx < sentenceChoiceGroups.size())
        {
            for (int i = 0; i < sentenceChoiceGroups.size(); i++)
            {
                if (i != choiceIdx)
                {
                    // 其它组
                    AppUtils.setBackgroundRes(getActivity(), sentenceChoiceGroups.get(i), R.drawable.while_line_button_selector);
                    choiceLabels.get(i).setTextColor(getResources().getColor(R.color.sentence_choice_text_color));
                    choiceTexts.get(i).setTextColor(getResources().getColor(R.color.sentence_choice_text_color));
                }
            }

            sentenceChoiceGroups.get(choiceIdx).setBackgroundColor(getResources().getColor(R.color.line_button_pressed_color));

            choiceLabels.get(choiceIdx).setTextColor(getResources().getColor(R.color.zz_main_color));
            choiceTexts.get(choiceIdx).setTextColor(getResources().getColor(R.color.zz_main_color));
        }
    }

    /**
     * Turns the current word's row green and replaces its text with the current reading. Other
     * rows are left as they are.
     */
    private void markRightChoices()
    {
        for (int i = 0; i < sentenceChoiceGroups.size(); i++)
        {
            if (i >= choiceWordIds.length) break;

            int wordId = choiceWordIds[i];
            if (wordId == currentWordId)
            {
                choiceLabels.get(i).setTextColor(getResources().getColor(R.color.instant_right_green));
                choiceTexts.get(i).setTextColor(getResources().getColor(R.color.instant_right_green));
                AppUtils.setTextLocaleSafe(choiceTexts.get(i), Locale.JAPANESE);
                choiceTexts.get(i).setText(currentReading);
            }
        }
    }

    /**
     * Looks up the right word by its notebook index in the session and plays it by its full word
     * string through the cache manager.
     */
    private void playWordAudio()
    {
        // play word pronunciation
        String word = NoteBookManager.getNoteBook().ReadWord(getMixRecite().GetRightNoteBookIdxKC());
        AppCacheManager.getInstance().play(word);
    }

    /**
     * Grades only while the activity shows a hint. A right pick is marked green at once and graded
     * 200 ms later. The runnable reads the right index again and requires STATE_ASKING and an
     * unchanged selection, so a deselect or a submit in between cancels it. Without a hint nothing
     * is graded here, and grading waits for submitOrNext.
     */
    private void checkAnswerDelayed()
    {
        if (getChallengeActivity().isHintShown())
        {
            int sentenceIdx = getMixRecite().GetRightIdxKC();
            final int wordId = choiceWordIds[sentenceIdx];
            if (selectedWordId == wordId)
            {
                // 答题正确
                markRightChoices();

                handler.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        int sentenceIdx = getMixRecite().GetRightIdxKC();
                        int right_word_id = choiceWordIds[sentenceIdx];
                        if (state == STATE_ASKING && selectedWordId == right_word_id)
                        {
                            onAnswerResult();
                        }
                    }
                }, 200);
            }
            else
            {
                // 答题错误
                getChallengeActivity().resetAnswerState();
            }
        }
    }

    /**
     * With an empty session this returns without touching the views. A failed PrepareQuestion, or
     * a null or empty choice array, shows a toast and finishes the activity.
     */
    private void loadQuestion()
    {
        if (getMixRecite().DataSize() == 0) return;

        resultTagTextView.setVisibility(View.INVISIBLE);
        answerStatTextView.setVisibility(View.INVISIBLE);

        clearSelection();
        resetPanels();

        NoteBook book = NoteBookManager.getNoteBook();
        boolean fRight;

        fRight = getMixRecite().PrepareQuestion();
        if (fRight)
        {
            choiceWordIds = getMixRecite().GetKanjiChoicesKC();

            // Fills rows up to the smaller of four and the number of choices, showing each word's
            // reading and tagging the row with its index. With three choices, rows 0 to 2 are
            // filled and tagged, and row 3 is made invisible by the next loop.
            int i = 0;
            for (i = 0; i < sentenceChoiceGroups.size(); i++)
            {
                if (choiceWordIds == null || i >= choiceWordIds.length)
                    break;

                TextView choiceTextView = choiceTexts.get(i);
                TextView label = choiceLabels.get(i);
                ViewGroup choiceButton = sentenceChoiceGroups.get(i);
                TextView text = choiceTexts.get(i);

                label.setTextColor(getResources().getColor(R.color.sentence_choice_text_color));
                text.setTextColor(getResources().getColor(R.color.sentence_choice_text_color));
                View line = choiceLines.get(i);
                int wordId = choiceWordIds[i];
                String wordString = book.ReadWord(wordId);
                String reading = AppUtils.splitAfterPipe(wordString);
                AppUtils.setTextLocaleSafe(choiceTexts.get(i), Locale.JAPANESE);
                choiceTextView.setText(reading);
                choiceButton.setTag(i);
                choiceButton.setVisibility(View.VISIBLE);
                line.setVisibility(View.VISIBLE);
            }

            // Unused rows are hidden, but their separator lines are still shown.
            for (; i < sentenceChoiceGroups.size(); i++)
            {
                ViewGroup choiceButton = sentenceChoiceGroups.get(i);
                View line = choiceLines.get(i);
                choiceButton.setVisibility(View.INVISIBLE);
                line.setVisibility(View.VISIBLE);
            }

            if (choiceWordIds == null || choiceWordIds.length == 0)
            {
                AppUtils.showLongToast("fail to load choice");
                getActivity().finish();
            }
            else
            {
                // right question
                int sentenceIdx = getMixRecite().GetRightIdxKC();
                int wordId = choiceWordIds[sentenceIdx];

                String wordStr = book.ReadWord(wordId);
                String kanji = AppUtils.splitBeforePipe(wordStr);
                String reading = AppUtils.splitAfterPipe(wordStr);
                String explain = book.ReadDecryptExplain(wordId);

                currentKanjiText = kanji;
                currentReading = reading;
                currentExplain = explain;
                currentWordId = wordId;

                AppUtils.setTextLocaleSafe(answerTextView, Locale.JAPANESE);
                showAnswerText(currentKanjiText);

                // audio prompt
                playWordAudio();

                answerResult = RESULT_NOT_FINISHED;

                showChoiceState();
            }
        }
        else
        {
            AppUtils.showLongToast("Init Choice Fail");
            getActivity().finish();
        }
    }

    // Show the right answer with furigana
    private void showFuriganaAnswer()
    {
        String rawWord = NoteBookManager.getNoteBook().ReadWord(currentWordId);
        String kanji = AppUtils.splitBeforePipe(rawWord);
        String reading = AppUtils.splitAfterPipe(rawWord);

        if (reading.equals(rawWord))
        {
            return;
        }

        // A reading made of ASCII letters skips ruby building and is wrapped straight into the
        // {kanji;reading} form.
        if (AppUtils.isAsciiLetters(reading))
        {
            // English word
            String synthesizedFuriRaw = "{" + kanji + ";" + reading + "}";
            answerFuriganaView.setRubyText(answerPaint, synthesizedFuriRaw, -1, -1);
        }
        else
        {
            float durWidth = getChallengeActivity().getResources().getDimension(R.dimen.zz_material_display2_45);
            float textWidth = getChallengeActivity().getResources().getDimension(R.dimen.zz_material_headline_24);
            // The integer ratio of the two dimensions sets how far ruby may spread. With 45 and 24
            // the cast truncates 1.875 to 1.
            int rubyExpandRate = (int) (durWidth / textWidth);
            String furigana = FuriganaUtils.buildRuby(rubyExpandRate, reading, kanji);
            String candidateRaw = furigana;
            // Falls back to plain {kanji;reading} markup when buildRuby yields nothing or markup
            // that fails validation.
            if (TextUtils.isEmpty(candidateRaw) || !FuriganaUtils.isValidRubyMarkup(candidateRaw))
            {
                candidateRaw = "{" + kanji + ";" + reading + "}";
            }

            answerFuriganaView.setRubyText(answerPaint, candidateRaw, -1, -1);
        }
    }

    /**
     * Draws the text through the furigana view using the hidden plain TextView's paint, so both
     * share font settings. An empty string blanks the answer.
     */
    private void showAnswerText(String answerText)
    {
        answerTextView.setVisibility(View.GONE);
        answerFuriganaView.setRubyText(answerPaint, answerText, -1, -1);
    }

    /**
     * RESULT_RIGHT shows the label and the furigana answer. RESULT_WRONG shows the stat view with
     * empty text. RESULT_NOT_FINISHED changes nothing.
     */
    private void showResultStat(int currentResult)
    {
        if (currentResult == RESULT_RIGHT)
        {
            answerStatTextView.setVisibility(View.VISIBLE);
            answerStatTextView.setText("正确");
            showFuriganaAnswer();
        }
        else if (currentResult == RESULT_WRONG)
        {
            answerStatTextView.setVisibility(View.VISIBLE);
            answerStatTextView.setText("");
        }
    }

    // 更新选项
    private void refreshChoices()
    {
        for (int i = 0; i < sentenceChoiceGroups.size(); i++)
        {
            if (i >= choiceWordIds.length)
            {
                break;
            }

            int wordId = choiceWordIds[i];
            if (wordId == currentWordId)
            {
                choiceLabels.get(i).setTextColor(getResources().getColor(R.color.instant_right_green));
                choiceTexts.get(i).setTextColor(getResources().getColor(R.color.instant_right_green));
                AppUtils.setTextLocaleSafe(choiceTexts.get(i), Locale.JAPANESE);
                choiceTexts.get(i).setText(currentReading);

                if (i == selectedIndex)
                {
                    sentenceChoiceGroups.get(i).setBackgroundColor(getResources().getColor(R.color.line_button_pressed_color));
                }
                else
                {
                    AppUtils.setBackgroundRes(getActivity(), sentenceChoiceGroups.get(i), R.drawable.while_line_button_selector);
                }
            }
            else if (i == selectedIndex)
            {
                wordId = choiceWordIds[i];
                String wordString = NoteBookManager.getNoteBook().ReadWord(wordId);
                String reading = AppUtils.splitAfterPipe(wordString);
                AppUtils.setTextLocaleSafe(choiceTexts.get(i), Locale.JAPANESE);
                choiceTexts.get(i).setText(reading);

                sentenceChoiceGroups.get(i).setBackgroundColor(getResources().getColor(R.color.line_button_pressed_color));

            }
            else
            {
                sentenceChoiceGroups.get(i).setVisibility(View.INVISIBLE);
            }

            if (selectedIndex == i)
            {
                choiceLabels.get(i).setTextColor(getResources().getColor(R.color.zz_main_color));
                choiceTexts.get(i).setTextColor(getResources().getColor(R.color.zz_main_color));
            }
        }

        //将choiceLine相应的去除
        for (int k = 0; k < choiceLines.size(); k++)
        {
            View line = choiceLines.get(k);
            if (k == selectedIndex || k == selectedIndex - 1)
            {
                line.setVisibility(View.VISIBLE);
            }
            else
            {
                line.setVisibility(View.INVISIBLE);
            }
        }

        if (selectedIndex == 0)
        {
            choiceLine0.setVisibility(View.VISIBLE);
        }
        else
        {
            choiceLine0.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Grades by comparing the selected word id with the session's right notebook index. Both
     * branches go through finishQuestion and post an AnswerCheckedEvent carrying the result.
     */
    private void onAnswerResult()
    {
        int answerNoteIdx = getMixRecite().GetRightNoteBookIdxKC();

        if (selectedWordId == answerNoteIdx)
        {
            getChallengeActivity().awaitingNextQuestion = false;

            answerResult = RESULT_RIGHT;

            getChallengeActivity().incrementHintCount();

            String wordStr = NoteBookManager.getNoteBook().ReadWord(selectedWordId);
            String reading = AppUtils.splitAfterPipe(wordStr);
            String explain = NoteBookManager.getNoteBook().ReadDecryptExplain(selectedWordId);

            showResultStat(answerResult);
            finishQuestion();

            EventBus.getDefault().post(new UiStateHolders.AnswerCheckedEvent(true));
        }
        else
        {
            // A wrong answer marks the activity as waiting for the next question, may cost a
            // heart, and records the right word with the current question type in the session log.
            getChallengeActivity().awaitingNextQuestion = true;

            consumeHeart();

            answerResult = RESULT_WRONG;
            showResultStat(RESULT_WRONG);
            finishQuestion();

            String wordStr = NoteBookManager.getNoteBook().ReadWord(answerNoteIdx);

            NoteBookManager.session.recordLesson(wordStr, getMixRecite().CurrentQuestionType());

            EventBus.getDefault().post(new UiStateHolders.AnswerCheckedEvent(false));
        }
    }

    /**
     * Must run before loadQuestion, because it builds the index-aligned row, label, text and line
     * lists that every other method walks. All four rows share one click listener.
     */
    private void bindViews(View v)
    {
        progressGroup = (ViewGroup) v.findViewById(R.id.progressGroup);

        answerTextView = (TextView) v.findViewById(R.id.answerTextView);
        smallAboveTextView = (TextView) v.findViewById(R.id.smallAboveTextView);
        answerFuriganaView = (FuriganaView) v.findViewById(R.id.challenge_answerFuriganaView);
        answerPaint = answerTextView.getPaint();
        smallAboveTextView.setVisibility(View.INVISIBLE);

        listenButton = (ViewGroup) v.findViewById(R.id.listenButton);
        listenButton.setOnClickListener(this);

        choiceGroup = (ViewGroup) v.findViewById(R.id.choiceGroup);

        errorLine2 = v.findViewById(R.id.errorLine2);
        errorLine1 = v.findViewById(R.id.errorLine1);
        errorLine0 = v.findViewById(R.id.errorLine0);

        exitButton = (Button) v.findViewById(R.id.exit_button);
        exitButton.setOnClickListener(this);

        resultTagTextView = (TextView) v.findViewById(R.id.resultTagTextView);
        answerStatTextView = (TextView) v.findViewById(R.id.answerStatTextView);

        progressGroup.setVisibility(View.INVISIBLE);

        mainColorGroup = (ViewGroup) v.findViewById(R.id.mainColorGroup);
        mainColorGroup.setOnClickListener(this);

        choiceLine0 = v.findViewById(R.id.choiceLine0);
        choiceLine1 = v.findViewById(R.id.choiceLine1);
        choiceLine2 = v.findViewById(R.id.choiceLine2);
        choiceLine3 = v.findViewById(R.id.choiceLine3);
        choiceLine4 = v.findViewById(R.id.choiceLine4);

        choiceLines = new ArrayList<View>();
        choiceLines.add(choiceLine1);
        choiceLines.add(choiceLine2);
        choiceLines.add(choiceLine3);
        choiceLines.add(choiceLine4);

        choiceLabel0 = (TextView) v.findViewById(R.id.choiceLabel0);
        choiceLabel1 = (TextView) v.findViewById(R.id.choiceLabel1);
        choiceLabel2 = (TextView) v.findViewById(R.id.choiceLabel2);
        choiceLabel3 = (TextView) v.findViewById(R.id.choiceLabel3);

        choiceLabels = new ArrayList<TextView>();
        choiceLabels.add(choiceLabel0);
        choiceLabels.add(choiceLabel1);
        choiceLabels.add(choiceLabel2);
        choiceLabels.add(choiceLabel3);

        choiceTextView0 = (TextView) v.findViewById(R.id.choiceTextView0);
        choiceTextView1 = (TextView) v.findViewById(R.id.choiceTextView1);
        choiceTextView2 = (TextView) v.findViewById(R.id.choiceTextView2);
        choiceTextView3 = (TextView) v.findViewById(R.id.choiceTextView3);

        choiceTexts = new ArrayList<TextView>();
        choiceTexts.add(choiceTextView0);
        choiceTexts.add(choiceTextView1);
        choiceTexts.add(choiceTextView2);
        choiceTexts.add(choiceTextView3);

        sentenceChoiceGroup0 = (ViewGroup) v.findViewById(R.id.sentenceChoiceGroup0);
        sentenceChoiceGroup1 = (ViewGroup) v.findViewById(R.id.sentenceChoiceGroup1);
        sentenceChoiceGroup2 = (ViewGroup) v.findViewById(R.id.sentenceChoiceGroup2);
        sentenceChoiceGroup3 = (ViewGroup) v.findViewById(R.id.sentenceChoiceGroup3);

        sentenceChoiceGroups = new ArrayList<ViewGroup>();
        sentenceChoiceGroups.add(sentenceChoiceGroup0);
        sentenceChoiceGroups.add(sentenceChoiceGroup1);
        sentenceChoiceGroups.add(sentenceChoiceGroup2);
        sentenceChoiceGroups.add(sentenceChoiceGroup3);

        for (int i = 0; i < sentenceChoiceGroups.size(); i++)
        {
            sentenceChoiceGroups.get(i).setOnClickListener(choiceClickListener);
        }

        // A zero resource id means no override, so the layout's own background is kept.
        if (getChallengeActivity().backgroundColorRes != 0)
        {
            mainColorGroup.setBackgroundColor(getResources().getColor(getChallengeActivity().backgroundColorRes));
        }
    }

    /**
     * Runs from onCreate before any view exists, giving the text fields non-null values so equals
     * calls in the click listener work before the first question. The activity is already attached
     * at that point.
     */
    private void resetState()
    {
        currentKanjiText = "";
        currentReading = "";
        currentExplain = "";
        selectedWordId = -1;
        selectedText = "";
        selectedIndex = -1;

        // reset hint count flag
        getChallengeActivity().refreshHintFlag();
    }

    /**
     * The view is made invisible at once, and a 175 ms fade from full to zero opacity then runs on
     * it. fillAfter is false, so the fade's end state is not kept.
     */
    private void fadeOut(final View view)
    {
        view.setVisibility(View.INVISIBLE);

        Animation alphaAnimation = new AlphaAnimation(1f, 0f);
        alphaAnimation.setDuration(175);
        alphaAnimation.setFillAfter(false);
        alphaAnimation.setAnimationListener(new Animation.AnimationListener()
        {

            @Override
            public void onAnimationStart(Animation animation)
            {
            }

            @Override
            public void onAnimationRepeat(Animation animation)
            {
            }

            @Override
            public void onAnimationEnd(Animation animation)
            {
            }
        });

        view.startAnimation(alphaAnimation);
    }

    private void clearFeedback()
    {
    }

    private void resetPanels()
    {
    }

    /**
     * STATE_RIGHT is set first so the click listener and any pending delayed check stop acting on
     * this question. The success sound, effect 1, plays only for a right answer and only when
     * voice effects are not turned off.
     */
    private void finishQuestion()
    {
        state = STATE_RIGHT;
        choiceGroup.setVisibility(View.GONE);

        clearFeedback();

        submitAnswer(answerResult == RESULT_RIGHT);

        if (!UserPrefs.isCloseVoiceEffect())
        {
            if (answerResult == RESULT_RIGHT)
            {
                SoundEffectPlayerHolder.getInstance().playSound(1);
            }
        }

        getChallengeActivity().updateActionIconByStep(2);
    }

    /**
     * Hides the explain card. submitAnswer and removeAnsweredChoice call it before they change the
     * screen.
     */
    protected void pauseQuestion()
    {
        getChallengeActivity().hideExplainCard();
    }

    /**
     * The negative button ends the challenge and the positive one continues. Before saving and
     * exiting, ending logs abort statistics split by whether hearts remain.
     */
    public void showExitDialog()
    {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity());
        builder.content("结束闯关");
        builder.negativeText("结束").positiveText("继续").callback(new MaterialDialog.ButtonCallback()
        {
            @Override
            public void onNegative(MaterialDialog materialDialog)
            {
                materialDialog.dismiss();
                StatTrackerHolder.getInstance().trackLessonDistribute("z2_challenge_abort_lesson_distribute", getChallengeActivity().lessonId);
                if (getChallengeActivity().heartCount == 0)
                {
                    // 闯关失败，退出
                    StatTrackerHolder.getInstance().logAppEvent("z2_challenge_abort_no_heart");
                    StatTrackerHolder.getInstance().trackChallengeAbort("z2_challenge_abort_no_heart_qtype", getMixRecite().CurrentQuestionType());
                }
                else
                {
                    // 闯关未完成退出
                    StatTrackerHolder.getInstance().trackChallengeAbort("z2_challenge_abort_has_heart_qtype", getMixRecite().CurrentQuestionType());
                }
                StatTrackerHolder.getInstance().logAppEvent("z1_challenge_abort");
                StatTrackerHolder.getInstance().markEndTime();
                StatTrackerHolder.getInstance().trackTimeCost("z1_challenge_abort_time_cost", StatTrackerHolder.getInstance().getElapsedSeconds());
                StatTrackerHolder.getInstance().trackHeartNumber("z1_challenge_abort_heart_number", getChallengeActivity().heartCount);

                int passedCount = getChallengeActivity().totalDataSize - getMixRecite().DataSize();
                int totalCount = getChallengeActivity().totalDataSize;
                // Progress as a whole percent. With 20 items in total and 15 left, 5 are passed,
                // giving 25. Because the division is done in float, a total of 0 does not throw.
                int percentage = (int) (passedCount * 1f / totalCount * 100);
                StatTrackerHolder.getInstance().trackPassedPercentage("z1_challenge_abort_passed_percentage", percentage);

                saveAndExit();
            }

            @Override
            public void onPositive(MaterialDialog materialDialog)
            {
                materialDialog.dismiss();
            }
        });
        builder.cancelable(true);
        MaterialDialog materialDialog = builder.build();
        materialDialog.show();
    }

    /**
     * Reads the activity's session field. It can be null, which onCreateView checks before binding
     * anything.
     */
    public MixRecite getMixRecite()
    {
        return getChallengeActivity().reciteSession;
    }

    /**
     * Assumes the host is ActivityComplexChallenge, so any other host throws ClassCastException.
     * While detached it returns null.
     */
    public ActivityComplexChallenge getChallengeActivity()
    {
        return (ActivityComplexChallenge) getActivity();
    }

    /**
     * Events are received only between onStart and onStop, so a SubmitOrNextEvent posted while the
     * fragment is stopped is not delivered here.
     */
    @Override
    public void onStart()
    {
        super.onStart();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop()
    {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        resetState();
    }

    /**
     * Both the listen button and the main colour area replay the word. The exit button asks for
     * confirmation before ending.
     */
    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.exit_button:
            {
                showExitDialog();
                break;
            }

            case R.id.listenButton:
            case R.id.mainColorGroup:
            {
                // play word pronunciation
                playWordAudio();
                break;
            }

            case R.id.ll_packman_container:
            {
                getChallengeActivity().showHeartPurchaseDialog();
                break;
            }

            default:
            {
                break;
            }
        }
    }

    /**
     * Picked up by name by greenrobot EventBus once register has been called in onStart.
     */
    public void onEvent(UiStateHolders.SubmitOrNextEvent event)
    {
        submitOrNext();
    }

    @Override
    public void onReset()
    {
        submitOrNext();
    }

    /**
     * With no session, the bare layout is returned unbound. The fragment then has no view
     * references, and its methods that touch views must not be called.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState)
    {
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.fragment_choose_kanji_choice, container, false);

        if (getMixRecite() == null)
        {
            return view;
        }

        bindViews(view);

        loadQuestion();

        getChallengeActivity().onPresentationDone();

        // The fragment becomes the keyboard target only after the first question has loaded, so
        // key input never reaches empty rows.
        getChallengeActivity().keyboardController = this;

        return view;
    }

    /**
     * Removes every pending callback, including a 200 ms grading check, so none runs after
     * destruction.
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        if (handler != null)
        {
            handler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Keys 1 to 4 and letters a to d, in either case, click rows 0 to 3, and space submits or
     * moves on. Any other text is ignored.
     */
    @Override
    public void onText(String text)
    {
        if (text.equals("1") || text.equals("a") || text.equals("A"))
        {
            sentenceChoiceGroup0.callOnClick();
        }
        else if (text.equals("2") || text.equals("b") || text.equals("B"))
        {
            sentenceChoiceGroup1.callOnClick();
        }
        else if (text.equals("3") || text.equals("c") || text.equals("C"))
        {
            sentenceChoiceGroup2.callOnClick();
        }
        else if (text.equals("4") || text.equals("d") || text.equals("D"))
        {
            sentenceChoiceGroup3.callOnClick();
        }
        else if (text.equals(" "))
        {
            submitOrNext();
        }
    }

    /**
     * Clicks the selected row again, which the click listener treats as a second tap and turns off
     * when it resolves to the same word. With no selection nothing happens.
     */
    @Override
    public void onFinish()
    {
        switch (selectedIndex)
        {
            case 0:
            {
                sentenceChoiceGroup0.callOnClick();
                break;
            }
            case 1:
            {
                sentenceChoiceGroup1.callOnClick();
                break;
            }
            case 2:
            {
                sentenceChoiceGroup2.callOnClick();
                break;
            }
            case 3:
            {
                sentenceChoiceGroup3.callOnClick();
                break;
            }
            default:
            {
                break;
            }
        }
    }

    /**
     * The first call grades the open question and the next call removes it. Because finishQuestion
     * sets STATE_RIGHT for right and wrong answers alike, the same key moves on after either
     * result.
     */
    public void submitOrNext()
    {
        if (state == STATE_ASKING)
        {
            onAnswerResult();
        }
        else if (state == STATE_RIGHT)
        {
            // For choice test, we need refresh choices
            removeAnsweredChoice();
        }
    }

    /**
     * STATE_RIGHT means the question has been answered, not that the answer was correct.
     */
    protected static final int STATE_ASKING = 0;
    protected static final int STATE_RIGHT = 1;

    private static final int RESULT_NOT_FINISHED = 0;
    private static final int RESULT_RIGHT = 1;
    private static final int RESULT_WRONG = 2;
}

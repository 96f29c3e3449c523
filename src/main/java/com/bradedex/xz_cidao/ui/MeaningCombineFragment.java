/*
 * Runs one sentence-building step of a challenge. It shows a translation and up to eight fragment
 * cards, and the user taps the cards in order to rebuild the sentence. Tapped card indices collect
 * in selectedIndices, and they are joined into inputText and into a ruby-annotated display string.
 * The answer is checked against the hosting challenge activity's reciteSession. answerState
 * switches between taking taps (0) and locked after grading (1), so a submit from the keyboard,
 * the event bus or onReset either grades the answer or moves to the next question. The hosting
 * activity must be an ActivityComplexChallenge, because nearly every step reads or updates its
 * hearts, hint flags, explain card and progress line.
 */
package com.bradedex.xz_cidao.ui;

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
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bradedex.voltmemomobile.PackCore.MixRecite;
import com.bradedex.xz_cidao.CiDaoApplication;
import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.base.StatTrackerHolder;
import com.bradedex.xz_cidao.base.ExpEncodeHolder;
import com.bradedex.xz_cidao.base.NoteBookManager;
import com.bradedex.xz_cidao.module.keyboard.KeyboardActionListener;
import com.bradedex.xz_cidao.tool.AppUtils;
import com.bradedex.xz_cidao.tool.UserPrefs;
import com.bradedex.xz_cidao.ui.event.UiStateHolders;
import com.bradedex.xz_cidao.ui.widget.furigana.FuriganaSegment;
import com.bradedex.xz_cidao.ui.widget.furigana.FuriganaUtils;
import com.bradedex.xz_cidao.ui.widget.furigana.SentenceFuriganaView;
import com.wefika.flowlayout.FlowLayout;

import de.greenrobot.event.EventBus;

import lib.helper.app.cache.AppCacheManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

public class MeaningCombineFragment extends Fragment implements View.OnClickListener, KeyboardActionListener {
  protected TextView answerTextView;
  private ScrollView sentenceScrollView;
  private TextView resultTagTextView;
  private TextView answerStatTextView;
  private ViewGroup progressGroup;
  private String inputText;
  /**
   * Grading outcome of the current question: 0 before grading, 1 when right and 2 when wrong;
   * moveToNext and lockAnswering read it.
   */
  protected int answerResult;
  /**
   * 0 while cards accept taps, 1 once the answer is graded; taps, clear and touch feedback are
   * ignored in state 1, and onSubmitAnswer picks grade or advance from it.
   */
  protected int answerState;
  /**
   * Holds the value returned by AppCacheManager.play when the answer audio is replayed; reset to 0
   * for each new question.
   */
  protected int answerScore = 0;
  protected ViewGroup listenButtonView, clearButtonView;
  /**
   * Number of card buttons bound from the layout; loadQuestion exits the challenge when a question
   * has more choices than this.
   */
  protected static int maxChoices = 8;
  protected Button exitButton;
  protected ViewGroup mainColorGroup;
  private int unusedCounter;
  protected ViewGroup choicesSpellGroup;
  protected FlowLayout choiceFlowGroup;
  protected CardView choiceButton0, choiceButton1, choiceButton2, choiceButton3, choiceButton4, choiceButton5, choiceButton6, choiceButton7;
  protected TextView choiceText0, choiceText1, choiceText2, choiceText3, choiceText4, choiceText5, choiceText6, choiceText7;
  protected ArrayList<CardView> choiceButtons;
  protected ArrayList<TextView> choiceTexts;
  /**
   * Card indices in the order the user tapped them; each index appears at most once because a
   * second tap on a card removes it.
   */
  protected ArrayList<Integer> selectedIndices;
  protected String[] choices; //选择数组，这里没有排序，一直是变化的，这里的下标应与Button标号和指针数组的下标对应
  /**
   * Parallel to choices, the same fragments but with ruby markup added where applyFurigana could
   * find readings; only used for the displayed sentence.
   */
  protected String[] spellChoices;
  private View errorLineView2, errorLineView1, errorLineView0;
  /**
   * Runs the delayed re-check in checkChoiceAnswer; its pending callbacks are dropped in
   * onDestroy.
   */
  private Handler handler = new Handler();
  /**
   * Last string passed to showSentence; highlightErrorSentence re-renders it and uses its length
   * to bound the error range.
   */
  private String sentenceText;
  protected SentenceFuriganaView sentenceFuriganaView;
  //------------------------------------------------------------------

  //=====================Constructor==================================
  public static MeaningCombineFragment newInstance() {
    // Arguments stay empty; all question data comes from the hosting activity's session.
    MeaningCombineFragment fragment = new MeaningCombineFragment();
    Bundle args = new Bundle();
    fragment.setArguments(args);
    return fragment;
  }
  //------------------------------------------------------------------

  //=====================Callbacks====================================

  @Override
  public void onText(String text) {
    // Only a single space counts as a submit key; any other typed text is ignored.
    if (text.equals(" ")) {
      onSubmitAnswer();
    }
  }
  //------------------------------------------------------------------

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    System.gc();
    // inputText starts empty so getInput never returns null before the first card tap.
    inputText = "";
    // initState calls into the activity, which is already attached when onCreate runs.
    initState();
  }

  @Override
  public void onClick(View v) {
    // A tap on the background only replays audio once the answer is locked, because
    // recordAnswerScore checks answerState.
    int vid = v.getId();
    switch (vid) {
      case R.id.listenButton:
        playAnswerAudio();
        break;
      case R.id.clearButton:
        onClearClick();
        break;
      case R.id.mainColorGroup:
        recordAnswerScore();
        break;
      case R.id.exit_button:
        showExitDialog();
        break;
    }
  }

  @Override
  public void onStart() {
    super.onStart();
    // onEvent only receives SubmitAnswerEvent while the fragment is started, between this
    // registration and the unregister in onStop.
    EventBus.getDefault().register(this);
  }

  @Override
  public void onStop() {
    EventBus.getDefault().unregister(this);
    super.onStop();
  }

  public void onEvent(UiStateHolders.SubmitAnswerEvent event) {
    onSubmitAnswer();
  }


  @Override
  public void onFinish() {
  }

  @Override
  public void onReset() {
    // A reset from the keyboard acts like submit: it grades in state 0 or advances in state 1.
    onSubmitAnswer();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_meaning_combine_sentecne_challenge, container, false);
    // Without a session, the bare layout is returned and no view is bound or question started.
    if (getQuestion() == null) {
      return view;
    }
    bindViews(view);
    // startQuestion touches the bound views, so it must follow bindViews.
    startQuestion();

    getChallengeActivity().onPresentationDone();
    // Routes the activity's keyboard callbacks (onText, onReset, onFinish) to this fragment.
    getChallengeActivity().keyboardController = this;
    //提示
    if (!UserPrefs.isUserHint("sentence_meaning_spell_hint")) {
      UserPrefs.setUserHint(true, "sentence_meaning_spell_hint");
      AppUtils.showToast("现在，请根据翻译组合句子。");
    }
    return view;
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Drops a pending 200 ms answer re-check so it cannot run against a destroyed fragment.
    if (handler != null) {
      handler.removeCallbacksAndMessages(null);
    }
  }

  private void recordAnswerScore() {
    // Replays the answer audio only after grading; handleAnswer calls this after lockAnswering for
    // that reason.
    if (answerState != 1) return;
    answerScore = AppCacheManager.getInstance().play(getQuestion().GetCombineAnswerM());
  }


  private void playAnswerAudio() {
    // Unlike recordAnswerScore, this plays the answer audio in any state.
    String audioFileName = getQuestion().GetCombineAnswerM();
    int audioResult = AppCacheManager.getInstance().play(audioFileName);
  }

  private void stopAudio() {
    AppCacheManager.getInstance().stop();
  }

  //==================Logic of Quiz===========================
  protected String getInput() {
    return inputText;
  }

  /**
   * Joins the chosen fragments in tap order; for example choices {"A","B","C"} and selectedIndices
   * [2,0] give "CA", and an empty selection gives "".
   */
  private String buildAnswerText() {
    String userInputText = "";
    for (int i = 0; i < selectedIndices.size(); i++) {
      int k = selectedIndices.get(i);
      String x = choices[k];
      userInputText = userInputText + x;
    }
    return userInputText;
  }

  /**
   * Same join as buildAnswerText but over spellChoices, so the displayed sentence carries ruby
   * markup; the first call from loadQuestion runs with an empty selection, before applyFurigana
   * has set spellChoices.
   */
  private String buildSpellText() {
    String userInputText = "";
    for (int i = 0; i < selectedIndices.size(); i++) {
      int k = selectedIndices.get(i);
      String x = spellChoices[k];
      userInputText = userInputText + x;
    }
    return userInputText;

  }

  /**
   * Auto-check only runs when the activity has its hint mode on; without it the user must submit
   * explicitly.
   */
  private void checkChoiceAnswer() {
    if (getChallengeActivity().isHintShown()) {
      String userInputText = getInput();
      if (getQuestion().CheckCombineChoiceMatchM(userInputText)) {
        //延迟若干毫秒
        handler.postDelayed(new Runnable() {
          @Override
          public void run() {
            //再判断一次
            String tmp = getInput();
            if (answerState == 0 && getQuestion().CheckCombineChoiceMatchM(tmp)) {
              handleAnswer();
            }
          }
        }, 200);
      } else {
        //此时非答案，判断是否能构成答案
        if (!getQuestion().AnswerStartWithM(userInputText)) {
          //这次给的内容构不成答案
          getChallengeActivity().resetAnswerState();
          showClearButton();
        }
      }
    } else {
      showClearButton();
    }
  }

  public void onSubmitAnswer() {
    // States other than 0 and 1 are ignored.
    switch (answerState) {
      case 0: {
        handleAnswer();
        break;
      }
      case 1: {
        moveToNext();
        break;
      }
      default: {
        break;
      }
    }
  }

  protected void updateProgress() {
    // Hides the explain card left over from the previous grading.
    getChallengeActivity().hideExplainCard();
  }

  private void bindViews(View view) {
    answerStatTextView = (TextView) view.findViewById(R.id.answerStatTextView);
    resultTagTextView = (TextView) view.findViewById(R.id.resultTagTextView);
    //关闭按钮

    exitButton = (Button) view.findViewById(R.id.exit_button);
    exitButton.setOnClickListener(this);
    //背景颜色
    mainColorGroup = (ViewGroup) view.findViewById(R.id.mainColorGroup);
    mainColorGroup.setOnClickListener(this);

    errorLineView2 = view.findViewById(R.id.errorLine2);
    errorLineView1 = view.findViewById(R.id.errorLine1);
    errorLineView0 = view.findViewById(R.id.errorLine0);

    answerTextView = (TextView) view.findViewById(R.id.answerTextView);

    //-ruby text for sentence-
    sentenceFuriganaView = (SentenceFuriganaView) view.findViewById(R.id.sentence_furiganaView);
    sentenceScrollView = (ScrollView) view.findViewById(R.id.sentence_scrollView);
    // Keeps the sentence scroll view from taking focus from the keyboard or cards.
    sentenceScrollView.setFocusableInTouchMode(false);
    sentenceScrollView.setFocusable(false);

    //--------- 底部拼写按钮组 -------------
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

    // List order pairs text view i with card i; the card tag set later is the same index into
    // choices.
    choiceTexts = new ArrayList<TextView>(maxChoices);
    choiceTexts.add(choiceText0);
    choiceTexts.add(choiceText1);
    choiceTexts.add(choiceText2);
    choiceTexts.add(choiceText3);
    choiceTexts.add(choiceText4);
    choiceTexts.add(choiceText5);
    choiceTexts.add(choiceText6);
    choiceTexts.add(choiceText7);

    choiceButton0 = (CardView) view.findViewById(R.id.choiceButton0);
    choiceButton1 = (CardView) view.findViewById(R.id.choiceButton1);
    choiceButton2 = (CardView) view.findViewById(R.id.choiceButton2);
    choiceButton3 = (CardView) view.findViewById(R.id.choiceButton3);
    choiceButton4 = (CardView) view.findViewById(R.id.choiceButton4);
    choiceButton5 = (CardView) view.findViewById(R.id.choiceButton5);
    choiceButton6 = (CardView) view.findViewById(R.id.choiceButton6);
    choiceButton7 = (CardView) view.findViewById(R.id.choiceButton7);
    choiceButtons = new ArrayList<CardView>(maxChoices);
    choiceButtons.add(choiceButton0);
    choiceButtons.add(choiceButton1);
    choiceButtons.add(choiceButton2);
    choiceButtons.add(choiceButton3);
    choiceButtons.add(choiceButton4);
    choiceButtons.add(choiceButton5);
    choiceButtons.add(choiceButton6);
    choiceButtons.add(choiceButton7);
    // Every card gets both the tap listener and the elevation touch listener.
    for (int i = 0; i < choiceButtons.size(); i++) {
      choiceButtons.get(i).setOnClickListener(choiceClickListener);
      choiceButtons.get(i).setOnTouchListener(choiceTouchListener);
    }
    choicesSpellGroup = (ViewGroup) view.findViewById(R.id.choicesSpellGroup);
    choiceFlowGroup = (FlowLayout) view.findViewById(R.id.choiceFlowGroup);
    listenButtonView = (ViewGroup) view.findViewById(R.id.listenButton);
    listenButtonView.setOnClickListener(this);

    clearButtonView = (ViewGroup) view.findViewById(R.id.clearButton);
    clearButtonView.setOnClickListener(this);
    choicesSpellGroup.setVisibility(View.VISIBLE);
    //------Color of mainColorGroup-------

    int grade_color_id = getChallengeActivity().backgroundColorRes;
    // A color resource of 0 means none was set, so the layout's own background stays.
    if (grade_color_id != 0) {
      mainColorGroup.setBackgroundColor(getResources().getColor(grade_color_id));
    }
  }

  private View.OnTouchListener choiceTouchListener = new View.OnTouchListener() {
    @Override
    public boolean onTouch(View v, MotionEvent event) {
      // Always returns false so the click listener still receives the tap; down lowers the card to
      // 1 dp and up or cancel raises it to 2 dp.
      if (answerState == 1) return false;
      switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN: {
          CardView cardViewText = (CardView) v;
          ViewCompat.setElevation(v, AppUtils.dpToPx(getActivity(), 1.0F));
          cardViewText.invalidate();
          break;
        }
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL: {
          CardView cardViewText = (CardView) v;
          ViewCompat.setElevation(v, AppUtils.dpToPx(getActivity(), 2.0F));
          cardViewText.invalidate();
          break;
        }
      }
      return false;
    }
  };

  private View.OnClickListener choiceClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      if (answerState == 1) return;
      CardView cardViewText = (CardView) v;
      // The tag is the card's index into choices, set in loadQuestion or showOrderedChoices.
      int currentIndex = (Integer) v.getTag();
      int foundIndex = -1;
      int finalSize = selectedIndices.size();
      // Searches from the end for the tapped index; since an index is added only when absent, at
      // most one entry matches.
      for (int i = finalSize - 1; i >= 0; i--) {
        int sIndex = selectedIndices.get(i);
        if (sIndex == currentIndex) {
          foundIndex = i;
          break;
        }
      }
      if (foundIndex != -1) {
        //撤回点击
        setChoiceSelected(cardViewText, false);
        // Removing by position keeps the order of the remaining taps, so undoing the middle of
        // [3,1,5] leaves [3,5].
        selectedIndices.remove(foundIndex);
        updateAnswerView();
        // After an undo the activity's answer state is reset, and no auto-check runs.
        getChallengeActivity().resetAnswerState();
        showClearButton();
      } else {
        //正常点击
        setChoiceSelected(cardViewText, true);
        selectedIndices.add(currentIndex);
        updateAnswerView();
        checkChoiceAnswer();
      }
    }
  };

  private void updateAnswerView() {
    // inputText is refreshed first because checkChoiceAnswer and handleAnswer read it through
    // getInput.
    inputText = buildAnswerText();
    String spellText = buildSpellText();
    showSentence(spellText);
    ensureInputLoaded();
    if (sentenceScrollView != null) {
      // Posted so the scroll to the bottom runs after the new sentence has been laid out.
      sentenceScrollView.post(new Runnable() {
        @Override
        public void run() {
          sentenceScrollView.fullScroll(ScrollView.FOCUS_DOWN);
        }
      });
    }
  }

  private void showSentence(String answerSpan) {
    sentenceText = answerSpan;
    // The plain answer text view stays hidden and only lends its paint, so the ruby view matches
    // its text style.
    answerTextView.setVisibility(View.GONE);
    sentenceFuriganaView.setVisibility(View.VISIBLE);
    TextPaint answerPaint = answerTextView.getPaint();
    // Passes -1, -1 in the range slots that highlightErrorSentence fills with the span to mark.
    sentenceFuriganaView.setRubyText(answerPaint, answerSpan, -1 ,-1);
  }

  private void setChoiceSelected(CardView cardView, boolean selected) {
    // Elevation 0 marks a selected card, and refreshChoiceVisibility reads the elevation back to
    // decide visibility.
    if (selected) {
      cardView.setCardBackgroundColor(getResources().getColor(R.color.cardview_pressed_color));
      cardView.setCardElevation(0);
    } else {
      cardView.setCardBackgroundColor(getResources().getColor(R.color.white));
      cardView.setCardElevation(AppUtils.dpToPx(getActivity(), 2.0F));
    }
  }

  private void showClearButton() {
    // Swaps the listen button for the clear button; no path here switches them back.
    listenButtonView.setVisibility(View.GONE);
    clearButtonView.setVisibility(View.VISIBLE);
  }

  /**
   * Screen width minus 136 dp; at density 3 on a 1080 px screen, 1080 - 408 = 672 px.
   */
  private int computeChoiceWidth() {
    DisplayMetrics displayMatrics = new DisplayMetrics();
    getChallengeActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMatrics);
    int w = displayMatrics.widthPixels;
    return w - AppUtils.dpToPx(getChallengeActivity(), 112 + 24);
  }

  private void showResultFeedback(int result) {
    // Result 1 shows the right-answer label, 2 clears the label and marks the wrong span; any
    // other value changes nothing.
    if (result == 1) {
      answerStatTextView.setVisibility(View.VISIBLE);
      answerStatTextView.setText("正确");
    } else if (result == 2) {
      answerStatTextView.setVisibility(View.VISIBLE);
      answerStatTextView.setText("");
      highlightErrorSentence();
    }
  }

  private void highlightErrorSentence() {
    TextPaint answerPaint = answerTextView.getPaint();
    String answerText = getQuestion().GetCombineAnswerM();
    String inputText = getInput();
    // Expected as a start and end index into sentenceText of the part that differs from the
    // answer.
    int[] diffInfo = FuriganaUtils.findRubyRange(choices,selectedIndices,answerText,inputText);
    // A missing, negative, reversed or too long range marks the whole sentence instead; for
    // sentence length 10, {4,12} marks 0 to 10.
    if(diffInfo== null||diffInfo[0]<0 ||diffInfo[1]<0 || diffInfo[0] > diffInfo[1]
            ||diffInfo[1]>sentenceText.length() || diffInfo[0] > sentenceText.length()) {
      sentenceFuriganaView.setRubyText(answerPaint, sentenceText, 0, sentenceText.length());
    }
    else{
      sentenceFuriganaView.setRubyText(answerPaint, sentenceText, diffInfo[0], diffInfo[1]);
    }
  }

  private void hideResultText() {
    answerStatTextView.setVisibility(View.INVISIBLE);
  }

  private void resetChoiceViews() {
    // Resets all eight cards, including ones hidden for shorter questions.
    for (int i = 0; i < choiceButtons.size(); i++) {
      setChoiceSelected(choiceButtons.get(i), false);
    }
  }

  // Shows buttons that are not elevated (selected) and hides the rest.
  private void refreshChoiceVisibility() {
    // Layout transitions exist from API 11; the 175 ms duration smooths the visibility changes.
    if (Build.VERSION.SDK_INT >= 11) {
      choiceFlowGroup.getLayoutTransition().setDuration(175);
    }
    String[] qChoices = getQuestion().GetCombineChoicesM();
    // Walks only as many cards as the question has choices; the rest keep their state.
    for (int i = 0; i < qChoices.length; i++) {
      CardView choiceButton = choiceButtons.get(i);
      // Float elevation is compared against a small threshold rather than exactly 0.
      if (choiceButton.getCardElevation() < 0.001) {
        choiceButton.setVisibility(View.VISIBLE);
      } else {
        choiceButton.setVisibility(View.INVISIBLE);
      }
    }
  }

  // Re-adds the choice buttons in the question's order, keeping already selected choices marked.
  private void showOrderedChoices() {
    String[] orderedChoices = getQuestion().GetOrderedCombineChoicesM();
    // Only 1 to 8 ordered choices are handled; anything else is reported as an error and the cards
    // are left alone.
    if (orderedChoices.length > 0 && orderedChoices.length <= 8) {
      // With a single ordered choice, only cards whose text equals it stay visible, and nothing is
      // reordered.
      if (orderedChoices.length == 1) {
        for (int i = 0; i < choices.length; i++) {
          CardView choiceButton = choiceButtons.get(i);
          if (choices[i].equals(orderedChoices[0])) {
            choiceButton.setVisibility(View.VISIBLE);
          } else {
            choiceButton.setVisibility(View.INVISIBLE);
          }
        }
        return;
      }
      if (Build.VERSION.SDK_INT >= 11) {
        choiceFlowGroup.getLayoutTransition().setDuration(175);
      }
      // The cards are removed and re-added in ordered sequence, and each card's tag becomes its
      // position in orderedChoices.
      choiceFlowGroup.removeAllViews();
      ArrayList<String> selectedChoices = new ArrayList<>();
      for (int i = 0; i < selectedIndices.size(); i++) {
        int k = selectedIndices.get(i);
        selectedChoices.add(choices[k]);
      }
      // Sorted so binarySearch works; removing each found entry makes duplicates count once each,
      // so two selected copies of a fragment mark at most two cards showing it.
      Collections.sort(selectedChoices);
      for (int i = 0; i < orderedChoices.length; i++) {
        CardView choiceButton = choiceButtons.get(i);
        TextView choiceTextView = choiceTexts.get(i);
        AppUtils.setTextLocale(choiceTextView, Locale.JAPANESE);
        int foundPosition = Collections.binarySearch(selectedChoices, orderedChoices[i]);
        if (foundPosition >= 0) {
          selectedChoices.remove(foundPosition);
          setChoiceSelected(choiceButton, true);
        } else {
          setChoiceSelected(choiceButton, false);
        }
        choiceTextView.setText(orderedChoices[i]);
        choiceButton.setTag(i);
        choiceFlowGroup.addView(choiceButton);
      }
      return;
    }
    AppUtils.reportError("error length");
  }

  private void startQuestion() {
    MixRecite question = getQuestion();
    int n = question.DataSize();
    // With no data nothing is prepared or shown, and the views keep their bound state.
    if (n == 0) return;
    hideResultText();
    // Result and score are cleared before the session prepares the next question.
    answerResult = 0;
    answerScore = 0;
    boolean success = getQuestion().PrepareQuestion();
    if (success) {
      // Unlocked before loadQuestion, so the cards are visible and accept taps when filled.
      unlockAnswering();
      loadQuestion();
      showClearButton();
    } else {
      // When the session cannot prepare a question, the user is told and the whole activity
      // closes.
      AppUtils.showToast("无法开启例句闯关，可能是找不到例句。");
      getActivity().finish();
    }
  }

  private void hideSpellGroup() {
    choicesSpellGroup.setVisibility(View.INVISIBLE);
  }

  private void moveToNext() {
    // Only answerResult 1 counts as right; 0 and 2 both count as wrong.
    boolean right = answerResult == 1;
    getQuestion().MoveToNextQuestionCombineM(right);
    // The progress line animates when the answer was right, outside review mode, or when no data
    // is left; a wrong answer in review mode with questions left gives no animation.
    boolean validAnswerData = right || !getChallengeActivity().isReviewMode();
    if (getQuestion().DataSize() != 0) {
      updateProgress();
    } else {
      validAnswerData = true;
    }
    if (validAnswerData) {
      getChallengeActivity().animateProgressLine();
    }
    // Refreshing for the next question is left to the ChoiceRefreshEvent subscribers.
    EventBus.getDefault().post(new UiStateHolders.ChoiceRefreshEvent());
  }

  private void initState() {
    selectedIndices = new ArrayList<>();
    // An empty array keeps answer building safe before the first question loads.
    choices = new String[0];
    getChallengeActivity().refreshHintFlag();
  }

  public MixRecite getQuestion() {
    // May be null; onCreateView checks for that before binding anything.
    return getChallengeActivity().reciteSession;
  }

  public ActivityComplexChallenge getChallengeActivity() {
    // Throws ClassCastException under any other host and returns null once detached.
    return (ActivityComplexChallenge) getActivity();
  }

  private void saveAndFinish() {
    // Both exit paths stop audio and save the notebook only when it changed; this one hands
    // closing to the activity's exitChallenge, while saveAndClose finishes the activity directly.
    stopAudio();
    if (NoteBookManager.getNoteBook().IfChanged()) {
      NoteBookManager.getNoteBook().jBookSave();
    }
    getChallengeActivity().exitChallenge();
  }

  private void saveAndClose() {
    stopAudio();
    if (NoteBookManager.getNoteBook().IfChanged()) {
      NoteBookManager.getNoteBook().jBookSave();
    }
    getActivity().finish();
  }

  private void handleAnswer() {
    String userInputText = getInput();

    boolean rightChoice = getQuestion().CheckCombineChoiceMatchM(userInputText);
    // The activity's wrong flag is set before either branch runs.
    getChallengeActivity().lastAnswerWrong = !rightChoice;
    if (rightChoice) {
      getChallengeActivity().incrementHintCount();
      // answerResult is set before lockAnswering, which reads it to decide the explain card's
      // success flag.
      answerResult = 1;
      showResultFeedback(1);
      lockAnswering();
      // Comes after lockAnswering because recordAnswerScore only plays once answerState is 1.
      recordAnswerScore();
      EventBus.getDefault().post(new UiStateHolders.AnswerCheckedEvent(true));
    } else {
      // On a wrong answer a heart is lost, and the word is recorded into the session's lesson list
      // with the question type.
      loseHeart();
      answerResult = 2;
      showResultFeedback(2);
      lockAnswering();
      String currentWord = NoteBookManager.getNoteBook().ReadWord(getQuestion().GetRightNoteBookIdxCombineM());
      NoteBookManager.session.recordLesson(currentWord, getQuestion().CurrentQuestionType());
      EventBus.getDefault().post(new UiStateHolders.AnswerCheckedEvent(false));
    }
  }

  private void loseHeart() {
    // No heart is taken in review mode; otherwise the count stops at 0 and is never made negative.
    if (getChallengeActivity().isReviewMode()) {
    } else {
      if (getChallengeActivity().heartCount > 0) {
        getChallengeActivity().heartCount--;
        getChallengeActivity().animateHeartBean();
      }
    }
  }

  protected void loadQuestion() {
    // Clears the previous selection before filling the cards, so the first updateAnswerView shows
    // an empty sentence.
    selectedIndices.clear();
    resetChoiceViews();
    updateAnswerView();
    String answerMeaing = getQuestion().GetCombineAnswerTranslationM();
    resultTagTextView.setText(answerMeaing);
    String[] qChoices = getQuestion().GetCombineChoicesM();

    int choiceSize = qChoices.length;

    // A question with more than eight choices cannot be shown, so the challenge is saved and
    // exited.
    if (choiceSize > maxChoices) {
      //极端
      Toast.makeText(CiDaoApplication.getAppContext(), "Error Combine Choice", Toast.LENGTH_LONG).show();
      saveAndFinish();
      return;
    }

    //OK for answer
    for (int i = 0; i < choiceSize; i++) {
      CardView choiceButton = choiceButtons.get(i);
      TextView choiceTextView = choiceTexts.get(i);
      AppUtils.setTextLocale(choiceTextView, Locale.JAPANESE);
      String choiceText = qChoices[i];
      choiceTextView.setText(choiceText);
      // The tag is the choice index, which the tap listener uses to find the fragment in choices.
      choiceButton.setTag(i);
      choiceButton.setVisibility(View.VISIBLE);
    }
    // choices keeps the session's order, matching each card's tag.
    choices = qChoices; //这里不排序
    applyFurigana(qChoices);
    //Close left
    for (int k = choiceSize; k < choiceButtons.size(); k++) {
      CardView choiceButton = choiceButtons.get(k);
      TextView choiceTextView = choiceTexts.get(k);
      choiceTextView.setText("");
      choiceButton.setVisibility(View.GONE);
    }
  }

  private void applyFurigana(String choices[]) {
    // Looks up the ruby markup stored for the answer sentence; without valid markup the plain
    // choices are used for display.
    String segmentMeaningSentence = ExpEncodeHolder.lookupExplain(getQuestion().GetCombineAnswerM());
    if (FuriganaUtils.isValidRubyMarkup(segmentMeaningSentence)){
      String annotationSentence = FuriganaUtils.simplifyRubyMarkup(segmentMeaningSentence);
      ArrayList<FuriganaSegment> ss = null;
     // The simplified markup is preferred when it is itself valid; otherwise the full markup is
     // parsed.
     if (FuriganaUtils.isValidRubyMarkup(annotationSentence)) {
        ss = FuriganaUtils.parseRubies(annotationSentence);
     } else {
        ss = FuriganaUtils.parseRubies(segmentMeaningSentence);
      }
      spellChoices = choices;
      if (ss != null && ss.size()>0) {
        spellChoices = new String[choices.length];
        for (int i = 0; i < choices.length; i++) {
          // Fragments of only kana or symbols need no reading and are kept as they are, and an
          // empty encoding also falls back to the raw fragment.
          if (FuriganaUtils.isKanaOrSymbolOnly(choices[i])) {
            spellChoices[i] = choices[i];
          } else {
            String replacedChoice = FuriganaUtils.encodeRubies(choices[i], ss);
            if (TextUtils.isEmpty(replacedChoice)) {
              spellChoices[i] = choices[i];
            } else {
              spellChoices[i] = replacedChoice;
            }
          }
        }
      }
    } else {
      // Without markup, spellChoices is the same array as choices.
      spellChoices = choices;
    }
  }

  private void unlockAnswering() {
    // Hides the error lines and reopens the cards for a new question, setting the action icon to
    // step 0.
    errorLineView0.setVisibility(View.GONE);
    errorLineView1.setVisibility(View.GONE);
    errorLineView2.setVisibility(View.GONE);
    answerState = 0;
    choicesSpellGroup.setVisibility(View.VISIBLE);
    getChallengeActivity().updateActionIconByStep(0);
  }

  private void lockAnswering() {
    // State 1 is set first, so taps arriving during the result display are ignored.
    answerState = 1;
    hideSpellGroup();
    boolean success = answerResult == 1;
    showAnswerResult(success);
    getChallengeActivity().updateActionIconByStep(2);
  }

  private void showAnswerResult(boolean success) {
    // The old explain card is hidden before the new one is shown with the right word, its
    // explanation and the translation.
    updateProgress();
    String rightWord = NoteBookManager.getNoteBook().ReadWord(getQuestion().GetRightNoteBookIdxCombineM());
    String rightExp = getQuestion().GetRightExplainCombineM();
    String answerM = getQuestion().GetCombineAnswerM();
    String answerMeaning = getQuestion().GetCombineAnswerTranslationM();
    getChallengeActivity().showExplainCard(success, null, rightWord, rightExp, answerM, answerMeaning);
  }

  private void ensureInputLoaded() {
    // Reads the current input and its length, with no other effect.
    String inputText = this.getInput();
    int tmp = inputText.length();
  }

  private void clearSelection() {
    // Same reset as the start of loadQuestion, without refilling the cards.
    selectedIndices.clear();
    resetChoiceViews();
    updateAnswerView();

  }

  private void onClearClick() {
    // Clear does nothing after grading or when no cards are bound.
    if (answerState == 1) return;
    if (choiceButtons.size() == 0) return;
    for (int k = 0; k < choiceButtons.size(); k++) {
      CardView cardViewText = (CardView) choiceButtons.get(k);
      int vDisplay = cardViewText.getVisibility();
      // Only visible cards are unselected; cards set GONE for shorter questions are left as they
      // are.
      if (vDisplay == ViewGroup.VISIBLE) {
        setChoiceSelected(cardViewText, false);
      }
    }
    selectedIndices.clear();
    updateAnswerView();
    // After clearing, the activity's answer state is reset as after an undo tap.
    getChallengeActivity().resetAnswerState();
    showClearButton();
  }

  public void showExitDialog() {
    MaterialDialog.Builder m = new MaterialDialog.Builder(getActivity());
    m.content("结束闯关");
    m.positiveText("结束");
    m.negativeText("继续");
    // Confirming logs the abort statistics and exits; cancelling or tapping outside only closes
    // the dialog.
    m.callback(new MaterialDialog.ButtonCallback() {
      @Override
      public void onPositive(MaterialDialog dialog) {
        dialog.dismiss();
        StatTrackerHolder.getInstance().trackLessonDistribute("z2_challenge_abort_lesson_distribute", getChallengeActivity().lessonId);
        // The abort reason is split by whether the user had run out of hearts.
        if (getChallengeActivity().heartCount == 0) {
          StatTrackerHolder.getInstance().logAppEvent("z2_challenge_abort_no_heart");
          StatTrackerHolder.getInstance().trackChallengeAbort("z2_challenge_abort_no_heart_qtype", getQuestion().CurrentQuestionType());
        } else {
          StatTrackerHolder.getInstance().trackChallengeAbort("z2_challenge_abort_has_heart_qtype", getQuestion().CurrentQuestionType());
        }

        StatTrackerHolder.getInstance().logAppEvent("z1_challenge_abort");
        // The end time is marked before the elapsed seconds are read for the time-cost event.
        StatTrackerHolder.getInstance().markEndTime();
        StatTrackerHolder.getInstance().trackTimeCost("z1_challenge_abort_time_cost", StatTrackerHolder.getInstance().getElapsedSeconds());
        StatTrackerHolder.getInstance().trackHeartNumber("z1_challenge_abort_heart_number", getChallengeActivity().heartCount);
        // This is the answered part of totalQuestionCount, truncated. For example, DataSize 3 left
        // of 12 gives 75.
        int percentage = (int) ((getChallengeActivity().totalDataSize - getQuestion().DataSize()) * 1.0f / getChallengeActivity().totalDataSize * 100);
        StatTrackerHolder.getInstance().trackPassedPercentage("z1_challenge_abort_passed_percentage", percentage);

        // Exits through saveAndFinish, so audio stops and a changed notebook is saved before the
        // activity leaves.
        saveAndFinish();
      }

      @Override
      public void onNegative(MaterialDialog dialog) {
        dialog.dismiss();
      }
    });
    m.cancelable(true);
    m.build().show();
  }
}

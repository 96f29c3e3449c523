/*
 * Builds one page of the result pager shown after a stage. Page 0 shows the stage title with
 * success or failure art and the star level. Every later page shows one notebook entry: its
 * reading, tone marks, explanation and an optional example sentence, plus a button that adds the
 * word to or removes it from NoteBookHolder's book, and a verdict taken from the session's
 * recorded mistakes. newInstance writes the arguments, onCreate reads them back, and onCreateView
 * binds the whole page at once from NoteBookManager and other static holders. Tapping the card or
 * the sentence plays audio through AppCacheManager.
 */
package com.bradedex.xz_cidao.ui;

import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import lib.helper.app.cache.AppCacheManager;

import com.bradedex.voltmemomobile.PackCore.NoteBook;
import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.base.LibaryHolder;
import com.bradedex.xz_cidao.base.ExpEncodeHolder;
import com.bradedex.xz_cidao.base.NoteBookHolder;
import com.bradedex.xz_cidao.base.NoteBookManager;
import com.bradedex.xz_cidao.module.QuestSyncClient;
import com.bradedex.xz_cidao.tool.AppUtils;
import com.bradedex.xz_cidao.ui.widget.furigana.FuriganaUtils;
import com.bradedex.xz_cidao.ui.widget.furigana.FuriganaView;
import com.bradedex.xz_cidao.ui.widget.furigana.SentenceFuriganaView;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

public class FinishPagerFragment extends Fragment {

    /**
     * Chooses the failure art when isSucc is false, as the switch in onCreateView shows.
     */
    protected int failType = 0;

    public static final String KEY_STAGE_IDX = "FinishPagerFragment.stage_idx";
    public static final String KEY_IS_SUCC = "FinishPagerFragment.is_succ";
    public static final String KEY_TITLE = "FinishPagerFragment.title";
    public static final String KEY_CUP_STAR_LEVEL = "FinishPagerFragment.cup_star_level";
    private int stageIdx;
    private boolean isSucc;
    private String title;
    private int cupStarLevel;

    /**
     * Puts all page inputs into the arguments Bundle rather than fields, so the framework can
     * rebuild the fragment with the same values after destroying and recreating it.
     */
    public static FinishPagerFragment newInstance(int stageIdx, boolean isSucc, String title, int cupStarLevel) {

        FinishPagerFragment pageFragment = new FinishPagerFragment();
        Bundle arguments = new Bundle();
        arguments.putInt(KEY_STAGE_IDX, stageIdx);
        arguments.putBoolean(KEY_IS_SUCC, isSucc);
        arguments.putString(KEY_TITLE, title);
        arguments.putInt(KEY_CUP_STAR_LEVEL, cupStarLevel);
        pageFragment.setArguments(arguments);

        return pageFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Here stageIdx still holds the pager position, not the notebook entry index.
        stageIdx = getArguments().getInt(KEY_STAGE_IDX);
        isSucc = getArguments().getBoolean(KEY_IS_SUCC);
        title = getArguments().getString(KEY_TITLE);
        cupStarLevel = getArguments().getInt(KEY_CUP_STAR_LEVEL);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View scrollView = inflater.inflate(R.layout.fragment_finish_stage_page, container, false);

        // When there is nothing to learn, the bare layout is returned with no view bound, on every
        // page including page 0.
        if (NoteBookManager.isNothingToLearn()) {
            return scrollView;
        }


        ViewGroup finishImageGroup = (ViewGroup) scrollView.findViewById(R.id.finishImageGroup);
        CardView cardGroup = (CardView) scrollView.findViewById(R.id.cardGroup);
        // Read again from the arguments because the else branch below decrements the field; if
        // onCreateView ran again on the same instance, reusing the field would shift the entry
        // back by one more each time.
        stageIdx = getArguments().getInt(KEY_STAGE_IDX);
        // Pager position 0 is the stage summary; any other position n maps to notebook entry n -
        // 1, so position 3 shows entry 2.
        if (stageIdx == 0) {
            finishImageGroup.setVisibility(View.VISIBLE);
            cardGroup.setVisibility(View.GONE);

            TextView title = (TextView) scrollView.findViewById(R.id.stageTitleTextView);
            ImageView finishImg = (ImageView) scrollView.findViewById(R.id.finishImageView);
            ImageView starLevelImageView = (ImageView) scrollView.findViewById(R.id.starLevelImageView);
            title.setText(this.title);
            if (isSucc) {
                // Levels 3, 2 and 1 each set a title color, a result image and a star image. Level
                // 0 sets only the zero-star image, and any other level leaves all three at the
                // layout defaults.
                switch (cupStarLevel) {
                    case 3:
                        title.setTextColor(getResources().getColor(R.color.challenge_succ3_color));
                        finishImg.setImageDrawable(ContextCompat.getDrawable(getActivity(),
                                R.drawable.ic_challenge_succ3));
                        starLevelImageView.setImageDrawable(ContextCompat.getDrawable(getActivity(),
                                R.drawable.ic_challenge_finish_star3));
                        break;
                    case 2:
                        title.setTextColor(getResources().getColor(R.color.challenge_succ2_color));
                        finishImg.setImageDrawable(ContextCompat.getDrawable(getActivity(),
                                R.drawable.ic_challenge_succ2));
                        starLevelImageView.setImageDrawable(ContextCompat.getDrawable(getActivity(),
                                R.drawable.ic_challenge_finish_star2_succ));
                        break;
                    case 1:
                        title.setTextColor(getResources().getColor(R.color.challenge_succ1_color));
                        finishImg.setImageDrawable(ContextCompat.getDrawable(getActivity(),
                                R.drawable.ic_challenge_succ1));
                        starLevelImageView.setImageDrawable(ContextCompat.getDrawable(getActivity(),
                                R.drawable.ic_challenge_finish_star1_succ));
                        break;
                    case 0:
                        starLevelImageView.setImageDrawable(ContextCompat.getDrawable(getActivity(),
                                R.drawable.ic_challenge_finish_star0));
                        break;
                }
            } else {
                // On failure the star image is not touched. failType 1 and 0 each set a title
                // color and image; any other value changes nothing.
                switch (failType) {
                    case 1:
                        title.setTextColor(getResources().getColor(R.color.challenge_fail1_color));
                        finishImg.setImageDrawable(ContextCompat.getDrawable(getActivity(),
                                R.drawable.ic_challenge_fail1));
                        break;
                    case 0:
                        title.setTextColor(getResources().getColor(R.color.challenge_fail2_color));
                        finishImg.setImageDrawable(ContextCompat.getDrawable(getActivity(),
                                R.drawable.ic_challenge_fail2));
                        break;
                }
            }

            return scrollView;
        } else {
            // Turns the pager position into the entry index that ReadWord, ReadDecryptExplain and
            // ReadAnyTimeT use below.
            stageIdx -= 1;
            finishImageGroup.setVisibility(View.GONE);
            cardGroup.setVisibility(View.VISIBLE);
        }

        //get the view
        TextView smallAboveTextView = (TextView) scrollView.findViewById(R.id.labelAnalysisTextView);
        TextView explanationLabelTextView = (TextView) scrollView.findViewById(R.id.explanationLabelTextView);
        TextView analysisDetailTextView = (TextView) scrollView.findViewById(R.id.analysisDetailTextView);
        TextView answerStatTextView = (TextView) scrollView.findViewById(R.id.answerStatTextView);
        ViewGroup analysisGroup = (ViewGroup) scrollView.findViewById(R.id.analysisGroup);
        final TextView collectTextView = (TextView) scrollView.findViewById(R.id.collectTextView);
        final TextView finishSmallAboveTextView = (TextView) scrollView.findViewById(R.id.smallAboveTextView);
        final TextView finishWordTextView = (TextView) scrollView.findViewById(R.id.wordTextView);
        final TextView finishExplanationTextView = (TextView) scrollView.findViewById(R.id.explanationTextView);
        ViewGroup explanationGroup = (ViewGroup) scrollView.findViewById(R.id.explanationGroup);
        final ViewGroup sentenceGroup = (ViewGroup) scrollView.findViewById(R.id.sentenceGroup);
        final TextView sentenceTextView = (TextView) scrollView.findViewById(R.id.sentenceTextView);
        TextView sentenceTranslationTextView = (TextView) scrollView.findViewById(R.id.sentenceTranslationTextView);

        FuriganaView enWordFuriganaView = (FuriganaView) scrollView.findViewById(R.id.word_furiganaView);

        SentenceFuriganaView enSentenceFuriganaView = (SentenceFuriganaView) scrollView.findViewById(R.id.sentence_furiganaView);

        TextView sentenceLabelView = (TextView) scrollView.findViewById(R.id.label_sentence);
        ImageView sentenceSoundView = (ImageView) scrollView.findViewById(R.id.icon_sentence_sound);

        LinearLayout toneContainer = (LinearLayout) scrollView.findViewById(R.id.word_toneContainer);
        ImageView toneOneImageView = (ImageView) scrollView.findViewById(R.id.word_toneOne);
        ImageView toneTwoImageView = (ImageView) scrollView.findViewById(R.id.word_toneTwo);

        //leadingGroupExtraHeight & leadingGroupLine
        View leadingGroupExtraHeight = scrollView.findViewById(R.id.leadingGroupExtraHeight);
        View leadingGroupLine = scrollView.findViewById(R.id.leadingGroupLine);

        //set font
        AppUtils.setTextLocaleSafe(finishWordTextView, Locale.JAPANESE);
        AppUtils.setTextLocaleSafe(finishSmallAboveTextView, Locale.JAPANESE);
        AppUtils.setTextLocaleSafe(sentenceTextView, Locale.JAPANESE);

        leadingGroupExtraHeight.setVisibility(View.GONE);
        leadingGroupLine.setVisibility(View.INVISIBLE);
        explanationGroup.setVisibility(View.VISIBLE);

        //get text
        NoteBook pack = NoteBookManager.getNoteBook();
        final String strWord = pack.ReadWord(stageIdx);
        String strExplanation = pack.ReadDecryptExplain(stageIdx);
        // Which parts of strWord the two split helpers return decides the display branches below,
        // including the check that strFirstWord equals strWord.
        final String strSmallAbove = AppUtils.splitAfterPipe(strWord);
        final String strFirstWord = AppUtils.splitBeforePipe(strWord);
        
        // This time value is compared with the session start time further down to tell answered
        // entries from unanswered ones.
        int anyTime = pack.ReadAnyTimeT(stageIdx);

        // The tone lookup uses the whole entry string, not a split part; an empty result hides the
        // tone row.
        String tone = NoteBookManager.getToneLib().ReadTone(strWord);
        if (TextUtils.isEmpty(tone)) {
            toneContainer.setVisibility(View.GONE);
        } else {
            // An empty array hides the row, and one id hides the second image. Ids past the second
            // are ignored.
            int[] toneIds = AppUtils.getToneDrawableIds(tone, 0);
            if (toneIds.length == 0) {
                toneContainer.setVisibility(View.GONE);
            } else {
                if (toneIds.length == 1) {
                    toneContainer.setVisibility(View.VISIBLE);
                    toneOneImageView.setVisibility(View.VISIBLE);
                    toneTwoImageView.setVisibility(View.GONE);
                    toneOneImageView.setImageResource(toneIds[0]);
                } else {
                    toneContainer.setVisibility(View.VISIBLE);
                    toneOneImageView.setVisibility(View.VISIBLE);
                    toneTwoImageView.setVisibility(View.VISIBLE);
                    toneOneImageView.setImageResource(toneIds[0]);
                    toneTwoImageView.setImageResource(toneIds[1]);
                }
            }
        }

        // The furigana view starts hidden, and only the non-ASCII branch below shows it.
        enWordFuriganaView.setVisibility(View.GONE);
        // When splitBeforePipe gives back the whole entry, strSmallAbove alone is shown as the
        // word, with no reading line above it.
        if (strFirstWord.equals(strWord)) {
            finishSmallAboveTextView.setVisibility(View.GONE);
            finishWordTextView.setVisibility(View.VISIBLE);
            enWordFuriganaView.setVisibility(View.GONE);
            finishWordTextView.setText(strSmallAbove);
            finishExplanationTextView.setText(strExplanation);
            //resize TONE
            if (toneContainer.getVisibility() == View.VISIBLE) {
                LinearLayout.LayoutParams toneContainerLayoutParams = (LinearLayout.LayoutParams) toneContainer.getLayoutParams();
                //2. SHOW WORD
                toneContainerLayoutParams.topMargin = 0;
                toneContainer.setLayoutParams(toneContainerLayoutParams);
            }

        } else {
            // Entries whose first part is not ASCII letters are drawn as ruby text. ASCII entries
            // use the two stacked text views instead.
            if (!AppUtils.isAsciiLetters(strFirstWord)) {
                //set small above word
                finishSmallAboveTextView.setVisibility(View.GONE);
                finishWordTextView.setVisibility(View.GONE);
                enWordFuriganaView.setVisibility(View.VISIBLE);

                // The first argument is the ratio of the two dimension resources truncated to an
                // int, so a ratio of 2.9 would pass 2.
                String strWordRuby = FuriganaUtils.buildRuby((int) (getActivity().getResources().getDimension(R.dimen.zz_material_display1_34) / getActivity().getResources().getDimension(R.dimen.zz_material_display0_16)), strSmallAbove, strFirstWord);
                // If buildRuby gives nothing usable, one group wraps the whole first part with the
                // whole reading: first part "X" and reading "Y" give "{X;Y}".
                if (TextUtils.isEmpty(strWordRuby) || !FuriganaUtils.isValidRubyMarkup(strWordRuby)) {
                    strWordRuby = "{" + strFirstWord + ";" + strSmallAbove + "}";
                }
                // Measured with the word text view's paint so the ruby follows its text size. Both
                // range arguments are -1 here, while the sentence call below passes the range from
                // findAnnotationRange.
                enWordFuriganaView.setRubyText(finishWordTextView.getPaint(), strWordRuby, -1, -1);

                //resize TONE
                if (toneContainer.getVisibility() == View.VISIBLE) {
                    LinearLayout.LayoutParams toneContainerLayoutParams = (LinearLayout.LayoutParams) toneContainer.getLayoutParams();
                    //2. SHOW WORD
                    toneContainerLayoutParams.topMargin = Math.round(enWordFuriganaView.getFuriganaHeight() / 2.0f);
                    toneContainer.setLayoutParams(toneContainerLayoutParams);
                }

            } else {
                finishSmallAboveTextView.setVisibility(View.VISIBLE);
                finishWordTextView.setVisibility(View.VISIBLE);
                enWordFuriganaView.setVisibility(View.GONE);
                // The parts are swapped here: the first part goes on the small line above and
                // strSmallAbove becomes the main word. Tone marks are always hidden for these
                // entries.
                finishSmallAboveTextView.setText(strFirstWord);
                finishWordTextView.setText(strSmallAbove);
                toneContainer.setVisibility(View.GONE);
            }

            // Shared by both non-plain branches; the plain branch sets the explanation itself.
            finishExplanationTextView.setText(strExplanation);
        }

        //5. HANDLE sentenceGroup
        sentenceGroup.setVisibility(View.GONE);
        // The key is used three times: passed to ExpEncodeHolder for the sentence markup, to
        // highlightMatch for the plain fallback, and to AppCacheManager for playback. The second
        // element is shown as the translation.
        final String[] expPair = LibaryHolder.lookupExplainPair(strWord);
        if (expPair != null) {
            final String key = expPair[0];
            String value = expPair[1];
            if (key.length() > 0 &&
                    !key.equals("=")) {
                sentenceGroup.setVisibility(View.VISIBLE);
                sentenceTranslationTextView.setText(value);
                final String enSentence = ExpEncodeHolder.lookupExplain(key);
                // Ruby display needs a non-empty sentence with valid markup; otherwise the plain
                // text view shows the key with the word marked by highlightMatch and rendered by
                // Html.fromHtml.
                if(!TextUtils.isEmpty(enSentence) && FuriganaUtils.isValidRubyMarkup(enSentence)) {

                  enSentenceFuriganaView.setVisibility(View.VISIBLE);
                  sentenceTextView.setVisibility(View.GONE);

                  // The simplified markup is preferred, but the original is passed when
                  // simplifying breaks validity. findAnnotationRange always works on the original.
                  String simplifiedSentence = FuriganaUtils.simplifyRubyMarkup(enSentence);
                  TextPaint paint = sentenceTextView.getPaint();
                  int[] range = FuriganaUtils.findAnnotationRange(strSmallAbove, strFirstWord, key, enSentence);
                  if(FuriganaUtils.isValidRubyMarkup(simplifiedSentence)) {
                    enSentenceFuriganaView.setRubyText(paint, simplifiedSentence, range[0], range[1]);
                  } else {
                    enSentenceFuriganaView.setRubyText(paint, enSentence, range[0], range[1]);
                  }

                  // The ruby height, truncated to an int, becomes extra top margin on the sentence
                  // label and the sound icon. For a height of 20, the label margin is 21 from API
                  // 14 up and 20 below, and the sound margin is its dimension plus 20.
                  int height = (int)enSentenceFuriganaView.getFuriganaHeight();
                  //modify
                  LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)sentenceLabelView.getLayoutParams();
                  if(Build.VERSION.SDK_INT >=  Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    lp.topMargin = height + 1;
                  } else {
                    lp.topMargin = height;
                  }
                  sentenceLabelView.setLayoutParams(lp);

                  lp = (LinearLayout.LayoutParams) sentenceSoundView.getLayoutParams();
                  lp.topMargin = (int)getActivity().getResources().getDimension(R.dimen.wordList_ic_sound_margin_top) + height;
                  sentenceSoundView.setLayoutParams(lp);

                } else {
                  enSentenceFuriganaView.setVisibility(View.GONE);
                  sentenceTextView.setVisibility(View.VISIBLE);

                  LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)sentenceLabelView.getLayoutParams();
                  lp.topMargin = 0;
                  sentenceLabelView.setLayoutParams(lp);

                  lp = (LinearLayout.LayoutParams) sentenceSoundView.getLayoutParams();
                  lp.topMargin =  (int)getActivity().getResources().getDimension(R.dimen.wordList_ic_sound_margin_top);
                  sentenceSoundView.setLayoutParams(lp);

                  sentenceTextView.setText(Html.fromHtml(AppUtils.highlightMatch(strSmallAbove, strFirstWord, key)));
                }

                // Tapping the sentence plays audio by the sentence key, while a tap on the card
                // plays the word.
                sentenceGroup.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AppCacheManager.getInstance().play(key);
                    }
                });
            }

            // The initial background shows whether strWord is already in NoteBookHolder's book. It
            // is set only when a sentence pair was found; otherwise the layout's own background
            // stays.
            if (NoteBookHolder.getInstance().WordExist(strWord)) {
                AppUtils.setBackgroundRes(getActivity(),collectTextView,R.drawable.finish_page_collected_button_selector);
            } else {
                AppUtils.setBackgroundRes(getActivity(),collectTextView,R.drawable.finish_page_collect_button_selector);
            }

        }


        cardGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppCacheManager.getInstance().play(strWord);
            }
        });


        // Membership is checked again on every tap, so repeated taps alternate between removing
        // and adding. Each change is saved at once with jBookSave, then a toast is shown and the
        // background swapped to match. Adding first calls giveUpLocalQuest with 2005, then stores
        // the word with its explanation.
        collectTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //1. Word Exist?
                if (NoteBookHolder.getInstance().WordExist(strWord)) {
                    //ERASE IT
                    NoteBookHolder.getInstance().EraseWord(strWord);
                    NoteBookHolder.getInstance().jBookSave();
                    AppUtils.showLongToast("已移出生词本");
                    AppUtils.setBackgroundRes(getActivity(),collectTextView,R.drawable.finish_page_collect_button_selector);

                } else {
                    //ADD IT
                    QuestSyncClient.giveUpLocalQuest(2005);
                    NoteBookHolder.getInstance().Add(strWord, strExplanation);
                    NoteBookHolder.getInstance().jBookSave();
                    AppUtils.showLongToast("已加入生词本");
                    AppUtils.setBackgroundRes(getActivity(),collectTextView,R.drawable.finish_page_collected_button_selector);
                }
            }
        });

        // The book name is compared with one fixed name. Only the prefix of the word-reason line
        // depends on the result: 假名的 when it matches, 单词的 otherwise.
        String KEY_NAME_YUON_50_ONLY = NoteBookManager.session.getBookName();
        boolean allJapaneseWord = KEY_NAME_YUON_50_ONLY.equals("日语五十音");

        // Holds the question codes recorded for this word in the session; a null or empty set
        // means no recorded mistakes.
        Set<Integer> errorSet = NoteBookManager.session.lessonIndexesByKey.get(strWord);
        if (errorSet != null && errorSet.size() > 0) {
            String question1String;
            String question1Detail = "";
            String question2String;
            String question2Detail = "";
            // Codes 0, 3, 4 and 6 add word-level labels, and 1, 2 and 5 add sentence-level ones.
            // The HashSet merges duplicates, such as 3 and 6 both giving 释义, and its iteration
            // order sets the order of labels in the text.
            Set<String> wordReason = new HashSet<>();
            if (errorSet.contains(0)) {
                if(allJapaneseWord) {
                  wordReason.add("发音");
                } else {
                  wordReason.add("发音");
                }
            }
            if (errorSet.contains(4)) {
                wordReason.add("罗马音");
            }
            if (errorSet.contains(3)) {
                wordReason.add("释义");
            }
            if (errorSet.contains(6)) {
                wordReason.add("释义");
            }
            if(!allJapaneseWord)
              question1String = "单词的";
            else
              question1String = "假名的";
            for (String ap : wordReason) {
                question1String += ap + "、";
            }

            if (!wordReason.isEmpty()) {
                // Cuts the trailing 、 before adding the closing phrase. For example, codes {0, 3}
                // in an ordinary book build 单词的发音、释义、 (labels in set order), which becomes
                // 单词的发音、释义基础不牢。
                int bb = question1String.length();
                question1Detail = question1String.substring(0, bb - 1) + "基础不牢。";
            }
            Set<String> sentenceReason = new HashSet<>();
            if (errorSet.contains(1)) {
                sentenceReason.add("原文");
            }
            if (errorSet.contains(2)) {
                sentenceReason.add("朗读");
            }
            if (errorSet.contains(5)) {
                sentenceReason.add("翻译");
            }

            question2String = "例句的";
            for (String ap : sentenceReason) {
                question2String += ap + "、";
            }

            // Comparing with the bare prefix is the same as testing sentenceReason for emptiness.
            if (!question2String.equals("例句的")) {
                int bb = question2String.length();
                question2Detail = question2String.substring(0, bb - 1) + "记忆不深。";
            } else {
                question2Detail = "";
            }
            // The word line comes first, then a line break and the sentence line. With only
            // sentence codes the text is just that line; with neither kind, for example only code
            // 7, it is empty, yet 答错 is still shown.
            analysisDetailTextView.setText(!TextUtils.isEmpty(question1Detail) ? question1Detail + "\n" + question2Detail : question2Detail);
            answerStatTextView.setVisibility(View.VISIBLE);
            answerStatTextView.setText("答错");
            answerStatTextView.setTextColor(getActivity().getResources().getColor(R.color.zz_main_color));
            analysisGroup.setVisibility(View.VISIBLE);
        } else {
            // With no recorded mistakes, the labels turn grey, the analysis is hidden, and the
            // verdict depends on the entry's time alone.
            explanationLabelTextView.setTextColor(getActivity().getResources().getColor(R.color.finish_pager_grey_color));
            sentenceLabelView.setTextColor(getActivity().getResources().getColor(R.color.finish_pager_grey_color));
            analysisGroup.setVisibility(View.GONE);
            // A time later than the session start counts as answered this session, giving 全对 when
            // the stage succeeded and 答对 otherwise. An earlier or equal time gives 未答 in grey.
            if (anyTime > NoteBookManager.session.getStartTime()) {
                if (isSucc) {
                    answerStatTextView.setText("全对");
                } else {
                    answerStatTextView.setText("答对");
                }
                answerStatTextView.setTextColor(getActivity().getResources().getColor(R.color.instant_right_green));
            } else {
                answerStatTextView.setText("未答");
                answerStatTextView.setTextColor(getActivity().getResources().getColor(R.color.finish_pager_grey_color));
            }

        }

        return scrollView;
    }
}

/*
 * Runs a study step for one lesson: it lists the lesson's words as cards, three per word, and
 * offers a matching challenge on the same words. The word lists come from raw JSON resources named
 * in the step's "lesson_list" config. In challenge mode the words are split into page-sized
 * groups. Each word gives two face-down cards, and the user flips cards to pair equal words while
 * losing one of three HP per wrong pair. When every group is cleared, a StepCompletedEvent is
 * posted, the screen returns to the normal list and a success dialog may show the reward points.
 * resetRound and buildCards rebuild the shared cards list that the adapter displays.
 */
package com.bradedex.xz_cidao.ui;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bradedex.xz_cidao.CiDaoApplication;
import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.base.SoundEffectPlayerHolder;
import com.bradedex.xz_cidao.base.StatTrackerHolder;
import com.bradedex.xz_cidao.module.Quest;
import com.bradedex.xz_cidao.tool.AppUtils;
import com.bradedex.xz_cidao.ui.event.UiStateHolders;
import com.bradedex.zzhanzi.presentation.misc.widget.HpView;
import com.bradedex.zzhanzi.presentation.misc.widget.IconButton;
import com.bradedex.zzhanzi.presentation.misc.widget.challenge.HpToast;
import com.bradedex.zzhanzi.presentation.misc.widget.decoration.GridSpacingDecoration;
import com.bradedex.zzhanzi.presentation.misc.widget.dialog.ZZHanziDialog;

import lib.helper.app.cache.AppCacheManager;
import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActivityHanziWordList extends AppCompatActivity implements View.OnClickListener, HanziPileAdapter.OnCardClickListener {
    /**
     * Columns in the grid, and the number of card types each word gets in normal mode.
     */
    private static final int CARD_TYPE_COUNT = 3;
    private static final int PAIR_SIZE = 2; // matching pair

    private RecyclerView recyclerView;
    private HpView hpView;
    private TextView pageIndexLabel;
    private IconButton challengeButton;

    /**
     * The single list shown by cardAdapter; buildCards clears and refills it in place, so the
     * adapter always sees the current round.
     */
    private List<HanziCard> cards;
    private List<String> words;
    /**
     * One list per lesson index, in the order parseLessonWords reads them; challenge groups are
     * cut from these.
     */
    private List<List<String>> wordGroups;
    /**
     * Positions of the cards picked in the current attempt: the first pick, then the second.
     */
    private ArrayList<Integer> selectedIndexes;
    /**
     * Positions already paired in the current group; clicks on them are ignored.
     */
    private ArrayList<Integer> matchedIndexes;
    /**
     * Word groups for the challenge pages, consumed in order through currentGroupIndex.
     */
    private ArrayList<List<String>> challengeGroups;
    /**
     * The cells matching selectedIndexes, kept so matched or failed cards can be animated without
     * looking them up again.
     */
    private ArrayList<HanziOverviewCell> selectedCells;

    private HanziPileAdapter cardAdapter;

    private Quest.StepItem stepItem;

    private int currentGroupIndex;
    /**
     * -1 when the intent carries no day count, so only an explicit 0 counts as the first quest
     * day.
     */
    private int questDayCount;
    private int stepItemIndex;
    private int matchedPairCount;
    private int remainingHp;

    /**
     * Starts as the intent's normal-step flag and becomes true once all challenge groups are
     * cleared; when true, quitting or failing returns to the normal list instead of closing.
     */
    private boolean normalMode;
    private boolean challengeMode;
    /**
     * Keeps the intent's original flag, since normalMode changes; only non-normal steps show
     * reward points.
     */
    private boolean isNormalStep;

    /**
     * A lesson list that yields no words finishes the activity; onCreate checks isFinishing right
     * after this call.
     */
    private void loadLessonList() {
        cards = new ArrayList<>();

        // get all lessons
        if (stepItem == null) return;
        JSONObject jLessonList = stepItem.config.optJSONObject("lesson_list");
        if (TextUtils.isEmpty(parseLessonWords(jLessonList))) {
            finish();
        }
    }

    /**
     * Estimates how many words fit on one challenge page. Whole cells fit along the screen height
     * minus the challenge button, times three columns, halved because each word takes two cards.
     * For example, 1800 px available and 300 px per cell give 1800 / 300 * 3 / 2 = 9 words, i.e.
     * 18 cards in 6 rows.
     */
    private int calcPageSize() {
        int margin = getResources().getDimensionPixelSize(R.dimen.zz_hanzi_overview_card_margin_dp);
        int cellWidth = GridSpacingDecoration.calculateColumnWidth(this, CARD_TYPE_COUNT, margin) + margin;
        int w = AppUtils.getScreenHeight(this) - getResources().getDimensionPixelOffset(R.dimen.challenge_button_size);
        return w / cellWidth * CARD_TYPE_COUNT / PAIR_SIZE;
    }

    private int getWordCount() {
        return words != null ? words.size() : 0;
    }

    private void initLists() {
        cards = new ArrayList<>();
        words = new ArrayList<>();
        wordGroups = new ArrayList<>();
        matchedIndexes = new ArrayList<>();
        selectedIndexes = new ArrayList<>();
        challengeGroups = new ArrayList<>();
        selectedCells = new ArrayList<>();
    }

    private boolean isFirstQuestDay() {
        return questDayCount == 0;
    }

    /**
     * Each key of the lesson list names a raw resource, up to its first dot, and maps to word-list
     * indexes into that resource's "wordlist" array. It appends words and groups for each key and
     * returns all word names joined. It returns null on an empty index list, a missing resource,
     * empty content, an out-of-range index or any exception.
     */
    private String parseLessonWords(JSONObject jLessonList){
        String data = "";
        ArrayList<Integer> lessonIndexes = null;
        try {
            for (Iterator<String> it = jLessonList.keys(); it.hasNext(); ) {
                String file = it.next();
                JSONArray jLesson = jLessonList.getJSONArray(file);
                lessonIndexes = new ArrayList<>();
                if (jLesson != null) {
                    for (int i = 0; i < jLesson.length(); i++) {
                        lessonIndexes.add(jLesson.getInt(i));
                    }
                }
                if (lessonIndexes.isEmpty() || TextUtils.isEmpty(file)) return null;
                // sort descending
                Collections.sort(lessonIndexes, Collections.reverseOrder());

                // get lesson content
                String wordlistFiles[] = file.split("\\.");
                if (wordlistFiles.length < 1) return null;
                int resId = AppUtils.getRawResourceId(wordlistFiles[0]);
                if (resId == 0) return null;
                String lessonJson = AppUtils.readRawResourceText(resId);
                if (TextUtils.isEmpty(lessonJson)) return null;
                JSONObject jLessonContent = new JSONObject(lessonJson);
                JSONArray jWordList = jLessonContent.optJSONArray("wordlist");
                if (jWordList == null || jWordList.length() == 0) return null;
                for (int i = 0; i < lessonIndexes.size(); i++) {
                    int wordIndex = lessonIndexes.get(i);
                    if (wordIndex < 0 || wordIndex >= jWordList.length()) return null;
                    JSONArray jWordGroup = jWordList.optJSONArray(wordIndex);
                    List<String> group = new ArrayList<>();
                    for (int j = 0; j < jWordGroup.length(); j++) {

                        String name = jWordGroup.optString(j);
                        // Empty names are skipped, so a group can hold fewer words than its JSON
                        // array.
                        if (!TextUtils.isEmpty(name)) {
                            data += name;
                            words.add(name);
                            group.add(name);
                        }
                    }
                    wordGroups.add(group);
                }

            }

            return data;
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * resetGroup starts over at the first challenge group with 3 HP; without it the group index
     * and HP carry over, as when moving to the next page. Both paths clear matched cards and the
     * pair count and swap the challenge button for the HP view.
     */
    private void resetRound(boolean challenge, boolean resetGroup) {
        if (resetGroup) {
            currentGroupIndex = 0;
            remainingHp = 3;
        }

        matchedPairCount = 0;
        challengeMode = challenge;
        matchedIndexes.clear();

        if (challenge) {
            challengeButton.setVisibility(View.GONE);
            hpView.setVisibility(View.VISIBLE);
        }
        else {
            challengeButton.setVisibility(View.VISIBLE);
            hpView.setVisibility(View.GONE);
        }
        hpView.setHp(remainingHp);

        buildCards();
        // Rebinds the adapter as well as notifying it, so the grid redraws from the rebuilt cards
        // list.
        recyclerView.setAdapter(cardAdapter);
        cardAdapter.notifyDataSetChanged();
        // The HP toast appears only when a whole challenge begins, not between its pages.
        if (challenge && resetGroup == true) {
            HpToast.showHp(remainingHp);
        }
    }

    /**
     * In normal mode every word gets all three card types in group order, e.g. 4 words make 12
     * cards. In challenge mode only the current group is used: each word gets PAIR_SIZE cards of
     * randomly picked types, and then the whole page is shuffled.
     */
    private void buildCards() {
        cards.clear();
        if (!challengeMode) {
            for (List<String> group:wordGroups) {
                for (String word:group) {
                    for (int i = 0; i < CARD_TYPE_COUNT; i++) {
                        HanziCard card = new HanziCard();
                        card.load(word, i);
                        cards.add(card);
                    }
                }
            }
        }
        else {
            // Past the last group the list is left empty.
            if (currentGroupIndex < challengeGroups.size()) {
                List<String> group = challengeGroups.get(currentGroupIndex);
                for (String word:group) {
                    // make each entry 2 of 3
                    ArrayList<Integer> indexes = new ArrayList<>(Arrays.asList(Integer.valueOf(0), Integer.valueOf(1), Integer.valueOf(2)));
                    Random rand = new Random();
                    for (int j = 0; j < PAIR_SIZE; j++) {
                        // choose a card type
                        int randIndex = rand.nextInt(indexes.size());
                        int cardIndex = indexes.get(randIndex);

                        HanziCard card = new HanziCard();
                        card.load(word, cardIndex);
                        cards.add(card);

                        indexes.remove(Integer.valueOf(randIndex));
                    }
                }
                Collections.shuffle(cards);
            }
        }
    }

    /**
     * The parameter hides the field of the same name and decides whether the dialog can be
     * cancelled and whether declining counts as a failure. Confirming leaves the challenge: back
     * to the normal list when normalMode is set, otherwise the activity closes.
     */
    private void showQuitDialog(boolean challengeMode) {
        new ZZHanziDialog.Builder(ActivityHanziWordList.this)
                .titleIcon(R.drawable.ic_dialog_leave)
                .title("出")
                .positiveIcon(R.drawable.ic_dialog_action_ok)
                .negativeIcon(R.drawable.ic_dialog_action_x)
                .positiveCallback(new ZZHanziDialog.Callback() {
                    @Override
                    public void onAction(@NonNull ZZHanziDialog dialog,
                                         @NonNull ZZHanziDialog.Action which) {
                        if (normalMode) {
                            resetRound(false, true);
                        }
                        else {
                            finish();
                        }
                    }
                })
                .negativeCallback(new ZZHanziDialog.Callback() {
                    @Override
                    public void onAction(@NonNull ZZHanziDialog dialog,
                                         @NonNull ZZHanziDialog.Action which) {
                        if (challengeMode) {
                            showFailDialog();
                        }
                    }
                })
                .cancelable(!challengeMode)
                .show();
    }

    /**
     * Retrying reshuffles the words into new groups and restarts from the first group with full
     * HP. Declining behaves like confirming the quit dialog.
     */
    private void showFailDialog() {
        HpToast.cancel();

        new ZZHanziDialog.Builder(ActivityHanziWordList.this)
                .titleIcon(R.drawable.ic_dialog_fail)
                .title("败")
                .positiveIcon(R.drawable.ic_dialog_action_retry)
                .negativeIcon(R.drawable.ic_dialog_action_x)
                .positiveCallback(new ZZHanziDialog.Callback() {
                    @Override
                    public void onAction(@NonNull ZZHanziDialog dialog,
                                         @NonNull ZZHanziDialog.Action which) {
                        selectedIndexes.clear();
                        buildChallengeGroups();
                        resetRound(true, true);
                    }
                })
                .negativeCallback(new ZZHanziDialog.Callback() {
                    @Override
                    public void onAction(@NonNull ZZHanziDialog dialog,
                                         @NonNull ZZHanziDialog.Action which) {
                        if (normalMode) {
                            resetRound(false, true);
                        }
                        else {
                            finish();
                        }
                    }
                })
                .show();

        SoundEffectPlayerHolder.getInstance().playSound(4);
    }

    /**
     * Points show on the positive button only for a positive reward on a step that did not start
     * in normal mode. For example, rewardPoint 5 on a challenge step shows "+ 5" and a point toast
     * on confirm, while 0 or a normal step shows a plain OK.
     */
    private void showSuccessDialog(int points) {
        HpToast.cancel();

        ZZHanziDialog.Builder builder = new ZZHanziDialog.Builder(ActivityHanziWordList.this)
                .title("赞")
                .titleIcon(R.drawable.ic_dialog_succ);

        final boolean showPoints = points > 0 && !isNormalStep;
        if (showPoints) {
            builder.positiveIcon(R.drawable.ic_point)
                    .positiveText("+ " + points);
        } else {
            builder.positiveIcon(R.drawable.ic_dialog_action_ok);
        }

        builder.positiveCallback(new ZZHanziDialog.Callback() {
            @Override
            public void onAction(@NonNull ZZHanziDialog dialog, @NonNull ZZHanziDialog.Action which) {
                if (showPoints) {
                    AppUtils.showPointToast(points);
                }
            }
        });

        builder.show();

        SoundEffectPlayerHolder.getInstance().playSound(3);

    }

    /**
     * Shuffles the words inside each lesson group and then cuts them into pages. On the first
     * quest day the first word is a page of its own. Next comes a page of the leftover count
     * modulo pageSize, then full pages. For example, 14 words with pageSize 6 on day 0 give pages
     * of 1, then 13 % 6 = 1, then two of 6.
     */
    private void buildChallengeGroups() {
        int pageSize = calcPageSize();
        List<String> wordList = new ArrayList<>();

        for (List<String> group:wordGroups) {
            Collections.shuffle(group);
            wordList.addAll(group);
        }
        challengeGroups.clear();
        int wordCount = getWordCount();
        if (isFirstQuestDay()) {
            List<String> group = new ArrayList<>();
            group.add(wordList.get(0));
            challengeGroups.add(group);
            // removeAll drops every element equal to one in the page, so later pages always start
            // again from index 0 of the remaining list.
            wordList.removeAll(group);
            wordCount -= 1;
        }
        int remain = wordCount % pageSize;
        if (remain > 0) {
            List<String> group = new ArrayList<>();
            for (int i = 0; i < remain && i < wordList.size(); i++) {
                group.add(wordList.get(i));
            }
            challengeGroups.add(group);
            wordList.removeAll(group);

            wordCount -= remain;
        }
        for (int i = 0; i < wordCount / pageSize; i++) {
            List<String> group = new ArrayList<>();
            for (int j = 0; j < pageSize && j< wordList.size(); j++) {
                group.add(wordList.get(j));
            }
            challengeGroups.add(group);
            wordList.removeAll(group);
        }
    }

    public boolean isChallengeMode() {
        return challengeMode;
    }

    /**
     * Normal mode only speaks the word. In challenge mode the state changes after the flip
     * animation ends: a first pick is remembered, tapping the same card again drops the pick, and
     * a second pick is compared by word name with the first.
     */
    @Override
    public void onCardClick(final int position, final HanziOverviewCell overviewCell) {
        final HanziCard card = cards.get(position);
        if (!challengeMode) {
            // play text in normal mode
            AppCacheManager.getInstance().play(card.getWordName());
        }
        else {
            overviewCell.toggleFlip(new HanziOverviewCell.AnimationCallback() {
                @Override
                public void onFinished() {
                    card.setFlagged(false);
                    // Already-paired cards take part in no selection.
                    if (matchedIndexes.contains(position)) return;
                    if (selectedIndexes.size() == 0) {
                        // hit 1st time
                        selectedIndexes.add(position);
                        selectedCells.add(overviewCell);
                        AppCacheManager.getInstance().play(card.getWordName());
                    }
                    else if (selectedIndexes.contains(position)) {
                        // hit again, give up
                        selectedIndexes.clear();
                        selectedCells.clear();
                    }
                    else {
                        // compare 2nd hit with 1st hit
                        selectedIndexes.add(position);
                        selectedCells.add(overviewCell);
                        AppCacheManager.getInstance().play(card.getWordName());

                        if (selectedIndexes.get(0) >= cards.size()) return;
                        HanziCard firstCard = cards.get(selectedIndexes.get(0));
                        if (card.getWordName().equals(firstCard.getWordName())) {
                            // A full pair of equal words counts as one match; both cells fade out,
                            // or the clicked position is refreshed when a cell reference is null.
                            if (selectedIndexes.size() == PAIR_SIZE) {
                                card.setFlagged(true);
                                matchedPairCount++;
                                matchedIndexes.addAll(selectedIndexes);

                                for (HanziOverviewCell cell: selectedCells) {
                                    if (cell != null) {
                                        cell.fadeOutOverview();
                                    } else {
                                        cardAdapter.notifyItemChanged(position);
                                    }
                                }
                                selectedIndexes.clear();
                                selectedCells.clear();
                                // The page is done once every card is paired, e.g. 6 cards need 3
                                // matches. Finishing the last page ends the challenge; otherwise
                                // the next page starts keeping the current HP.
                                if (matchedPairCount == cards.size()/PAIR_SIZE) {

                                    // level finished
                                    currentGroupIndex += 1;
                                    if (currentGroupIndex == challengeGroups.size()) {
                                        // Set before resetRound so that any later quit or failure
                                        // on this screen returns to the normal list.
                                        normalMode = true;
                                        resetRound(false, true);
                                        EventBus.getDefault().post(new UiStateHolders.StepCompletedEvent(questDayCount, stepItemIndex));
                                        showSuccessDialog(stepItem.rewardPoint);
                                    }
                                    else {
                                        resetRound(true, false);
                                    }
                                }
                            }
                        } else {
                            // failed
                            remainingHp--;

                            for (int selectedIndex : selectedIndexes) {

                                HanziCard selectedCard = cards.get(selectedIndex);
                                selectedCard.setReady(false);

                                for (HanziOverviewCell cell: selectedCells) {
                                    if (cell != null) {
                                        cell.showWritingOrImage(selectedCard.isReady());
                                    } else {
                                        cardAdapter.notifyItemChanged(position);
                                    }
                                }
                            }

                            selectedIndexes.clear();
                            selectedCells.clear();
                            SoundEffectPlayerHolder.getInstance().playSound(2);

                            hpView.setHp(remainingHp);
                            HpToast.showHp(remainingHp);

                            // At zero HP the matched positions are dropped so a retry starts
                            // clean; the fail dialog then offers a retry or leaving.
                            if (remainingHp <= 0) {
                                // clear matched cards for retry
                                matchedIndexes.clear();
                                showFailDialog();
                            }
                        }
                    }

                }
            });
        }
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.closeButton:
                // Leaving during a challenge asks first; in the normal list the screen closes at
                // once.
                if (challengeMode) {
                    showQuitDialog(false);
                }
                else {
                    finish();
                }
                break;
            case R.id.challengeButton:
                // A card picked before the last challenge was quit is no longer picked.
                selectedIndexes.clear();
                selectedCells.clear();
                // Starting a challenge always rebuilds the pages with fresh shuffles and full HP.
                buildChallengeGroups();
                resetRound(true, true);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hanzi_word_list);

        //title layout
        findViewById(R.id.closeButton).setOnClickListener(this);
        challengeButton = findViewById(R.id.challengeButton);
        challengeButton.setOnClickListener(this);
        hpView = findViewById(R.id.hpView);
        pageIndexLabel = findViewById(R.id.pageIndexLabel);

        // word list layout

        recyclerView = findViewById(R.id.recyclerView);
        GridLayoutManager manager = new GridLayoutManager(this, CARD_TYPE_COUNT);
        recyclerView.setLayoutManager(manager);

        int margin = getResources().getDimensionPixelSize(R.dimen.zz_hanzi_overview_card_margin_dp);
        GridSpacingDecoration decoration = new GridSpacingDecoration(CARD_TYPE_COUNT, margin);
        recyclerView.addItemDecoration(decoration);

        // The day count and step index are sent back unchanged in StepCompletedEvent when the
        // challenge is cleared.
        questDayCount = getIntent().getIntExtra("com.bradedex.xz_cidao.VAL_QUEST_DAY_CNT", -1);
        stepItemIndex = getIntent().getIntExtra("com.bradedex.xz_cidao.VAL_QUEST_STEP_ITEM_IDX", 0);
        normalMode = getIntent().getBooleanExtra("com.bradedex.xz_cidao.VAL_QUEST_STEP_ITEM_ISNORMAL", false);
        isNormalStep = normalMode;

        // Without a step item there is no lesson to load, so the screen closes before any lists
        // are created.
        stepItem = getIntent().getParcelableExtra(Quest.StepItem.class.getName());
        if (stepItem == null) {
            finish();
            return;
        }

        initLists();
        loadLessonList();
        // A missing or invalid lesson list has finished the screen: nothing to lay out.
        if (isFinishing()) return;

        cardAdapter = new HanziPileAdapter(this);
        cardAdapter.setItems(cards);
        cardAdapter.setOnCardClickListener(this);
        recyclerView.setAdapter(cardAdapter);

        // A step that is not marked normal opens directly in challenge mode on its first page.
        challengeMode = !normalMode;
        buildChallengeGroups();
        resetRound(challengeMode, true);
    }

    @Override
    protected void onPause() {
        //Stop Event Subscription
        super.onPause();
        StatTrackerHolder.getInstance().onActivityPaused(this);
        // Cancels any HP toast still showing when the screen pauses.
        HpToast.cancel();
    }

    @Override
    protected void onResume() {
        //Start Event Subscription
        super.onResume();
        StatTrackerHolder.getInstance().onActivityResumed(this);
        CiDaoApplication.setCurrentActivity(this);
    }

    /**
     * Returns the field itself, so the caller sees the same list that onCardClick fills and
     * resetRound clears.
     */
    public ArrayList<Integer> getMatchedIndexes() {
        return matchedIndexes;
    }
}

/*
 * Feeds a RecyclerView with a header row followed by one card per elapsed day of a quest, newest
 * day first. The item count comes straight from the quest's current day. The card contents come
 * from the groups list, which loadGroups fills from the quest's per-day steps; reload and
 * refreshItem refill it and notify the view. Each card shows up to fifteen step rows, and each
 * row's icon depends on the step type and on whether isGroupLocked locks that day. Taps on step
 * rows and hint areas are posted as EventBus events, and a header tap shows a toast with the
 * quest's points.
 */
package com.bradedex.xz_cidao.ui.adapter;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.base.NoteBookManager;
import com.bradedex.xz_cidao.base.SyncManagerHolder;
import com.bradedex.xz_cidao.module.Quest;
import com.bradedex.xz_cidao.module.QuestSyncClient;
import com.bradedex.xz_cidao.tool.AppUtils;
import com.bradedex.xz_cidao.tool.ListItem;
import com.bradedex.xz_cidao.tool.MainCardHelper;
import com.bradedex.xz_cidao.ui.event.UiStateHolders;
import app.data.FileHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Position 0 is always the header, and position p from 1 upward binds groups[p - 1]. Until
 * loadGroups has run, groups is empty, so bindGroupCard leaves each card holder as it was created,
 * with every step row hidden.
 */
public class MissionBacktrackAdapter extends RecyclerView.Adapter
{
    /**
     * View type of the header row. getItemViewType and onCreateViewHolder compare against the
     * literal 7, not against this constant.
     */
    public static final int TYPE_TOP = 7;
    /**
     * View type of a day card. getItemViewType and onCreateViewHolder compare against the literal
     * 1, not against this constant.
     */
    public static final int TYPE_CARD = 1;
    /**
     * Set by buildItemList from whether the notebook session has a mastered lesson. It decides
     * whether an item of type 17 or type 11 is added.
     */
    public boolean showExtraCard;
    /**
     * Set by buildItemList to true when the user has not joined a class. When true, an item of
     * type 13 is added.
     */
    public boolean showSignInCard;
    /**
     * Holds one entry per elapsed day. Index 0 is the current day (currentDay - 1) and the last
     * index is day 0. Only loadGroups rebuilds it, and it clears the list first.
     */
    private ArrayList<CardGroup> groups;
    /**
     * Holds the result of the last buildItemList call made by reload.
     */
    private ArrayList<ListItem> items;
    /**
     * Holds the custom items from MainCardHelper and is replaced on every buildItemList call.
     */
    private ArrayList<ListItem> quests;
    private Quest quest;
    /**
     * Only the constructor and the step click listener touch this flag, and both set it to false.
     */
    private boolean hintVisible;
    private Context context;
    /**
     * Drawable resource that each TopViewHolder sets as its round background when it is built.
     */
    private int backgroundRes;
    
    public MissionBacktrackAdapter(final Context context, final RecyclerView recyclerView, final Quest quest, final int backgroundRes) {
        this.groups = new ArrayList<CardGroup>();
        this.quests = new ArrayList<ListItem>();
        this.hintVisible = false;
        this.context = context;
        this.backgroundRes = backgroundRes;
        this.quest = quest;
    }
    
    /**
     * True when the free good tied to this quest's plan id is purchased. isGroupLocked uses the
     * same test to unlock every day.
     */
    private boolean isQuestDone() {
        final int n = SyncManagerHolder.getInstance().getFreeGoodIdForQuest(this.quest.getPlanId());
        return SyncManagerHolder.getInstance().isPurchased(n);
    }
    
    /**
     * Fills a card from groups[index]. An index past the end, as happens before the first
     * loadGroups, leaves the holder untouched. The binding loop runs over stepTitles, so steps
     * beyond the holder's fifteen rows are dropped.
     */
    private void bindGroupCard(final int index, final CardViewHolder cardViewHolder) {
        if (index >= this.groups.size()) {
            return;
        }
        final CardGroup cardGroup = this.groups.get(index);
        cardViewHolder.dayText.setText((CharSequence)cardGroup.title);
        // The submit button and the hint container share one visibility value, so they always
        // appear or hide together.
        cardViewHolder.submitButton.setVisibility(cardGroup.containerVisibility);
        cardViewHolder.hintContainer.setVisibility(cardGroup.containerVisibility);
        for (int i = 0; i < cardViewHolder.stepTitles.size(); ++i) {
            if (i < cardGroup.steps.size()) {
                this.bindStep(i, cardGroup.steps.get(i), cardViewHolder);
            }
        }
        // hide the step rows that have no step for this day
        for (int j = cardViewHolder.stepItems.size() - 1; j > cardGroup.steps.size() - 1; --j) {
            // Example: with 4 steps, j runs from 14 down to 4, so rows 0 to 3 keep the visibility
            // that bindStep gave them. The reset is needed because holders are recycled and may
            // still show rows left over from a day with more steps.
            cardViewHolder.stepItems.get(j).setVisibility(8);
        }
        cardViewHolder.dailyMissionContentGroup.invalidate();
        cardViewHolder.dailyMissionCardGroup.invalidate();
        cardViewHolder.oneQuestGroup.setVisibility(0);
    }
    
    /**
     * Applies one StepData to row n: the row visibility, the title, the text color resolved from
     * its resource id, and the icon. n must be below fifteen, the size of each holder list.
     */
    private void bindStep(final int n, final StepData stepData, final CardViewHolder cardViewHolder) {
        final ImageView imageView = cardViewHolder.stepIcons.get(n);
        final TextView textView = cardViewHolder.stepTitles.get(n);
        cardViewHolder.stepItems.get(n).setVisibility(stepData.visibility);
        textView.setText((CharSequence)stepData.text);
        textView.setTextColor(this.context.getResources().getColor(stepData.textColorRes));
        imageView.setImageResource(stepData.iconRes);
    }
    
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup viewGroup, final int n) {
        if (n == 1) {
            return new CardViewHolder(LayoutInflater.from(this.context).inflate(R.layout.mission_backtrack_list_item_mission_card, viewGroup, false));
        }
        if (n == 7) {
            return new TopViewHolder(LayoutInflater.from(this.context).inflate(R.layout.mission_backtrack_list_item_top, viewGroup, false));
        }
        return null;
    }
    
    @Override
    public int getItemViewType(final int n) {
        if (n == 0) {
            return 7;
        }
        return 1;
    }
    
    /**
     * Builds a flat item list: the custom items first, then at most one item of type 17 or 11,
     * then type 13, and finally a type 7 header at index 0 if anything was added. Example: no
     * custom items, a mastered lesson under another book name and no class joined gives [7, 11,
     * 13]. No custom items, no mastery and a joined class gives an empty list.
     */
    public ArrayList<ListItem> buildItemList() {
        NoteBookManager.getNoteBook();
        final ArrayList<ListItem> list = new ArrayList<ListItem>();
        // The assignment also replaces quests, so that field always holds the custom items of the
        // latest build.
        list.addAll(this.quests = MainCardHelper.loadCustomItems());
        this.showExtraCard = NoteBookManager.session.hasMastered();
        this.showSignInCard = !SyncManagerHolder.getInstance().hasJoinedClass();
        // Type 17 replaces type 11 only when the notebook's base name equals this literal and the
        // book has a mastered lesson. At most one of the two is added, after the custom items and before
        // type 13.
        if (FileHelper.getBaseName(NoteBookManager.getNoteBook().GetBookName()).equals("\u65e5\u8bed\u4e94\u5341\u97f3") && this.showExtraCard) {
            list.add(MainCardHelper.createItemOfType(17));
        }
        else if (this.showExtraCard) {
            list.add(MainCardHelper.createItemOfType(11));
        }
        if (this.showSignInCard) {
            list.add(MainCardHelper.createItemOfType(13));
        }
        // An empty list stays empty and gets no lone header.
        if (list.size() > 0) {
            final ListItem e = new ListItem();
            e.type = 7;
            list.add(0, e);
        }
        return list;
    }
    
    /**
     * A step is enabled when isPlainStep accepts its type from getStepTypeAt and its day is not
     * locked. loadGroups gives the green done icon to every step for which this returns false.
     */
    public boolean isStepEnabled(final int n, final int n2) {
        return isPlainStep(this.quest.getStepTypeAt(n, n2)) && !this.isGroupLocked(n);
    }
    
    // a day is locked when it lies more than three days before the current day of an unpurchased plan
    public boolean isGroupLocked(final int n) {
        final boolean wordQuest = Quest.isWordQuest(this.quest.getPlanId());
        boolean b = false;
        if (wordQuest) {
            return false;
        }
        // Plan ids from 40000 to 49999 are never locked.
        if (this.quest.getPlanId() >= 40000 && this.quest.getPlanId() < 50000) {
            return false;
        }
        final QuestSyncClient syncClient = SyncManagerHolder.getInstance();
        // Owning the plan's free good unlocks every day.
        if (syncClient.isPurchased(syncClient.getFreeGoodIdForQuest(this.quest.getPlanId()))) {
            return false;
        }
        // Example: with current day 10, days 0 to 6 are locked and days 7, 8 and 9 are not. When
        // the current day is 1 to 3, the bound is negative, so no day is locked.
        if (n <= this.quest.getCurrentDay() - 1 - 3) {
            b = true;
        }
        return b;
    }
    
    /**
     * Entry point for a full refresh. refreshItem is the lighter form, which rebuilds groups at
     * once but rebinds only one position.
     */
    public void reload() {
        // items is rebuilt on the calling thread, while groups is rebuilt by LoadTask's
        // onPostExecute on the main thread.
        this.items = this.buildItemList();
        new LoadTask().execute(new String[0]);
    }
    
    /**
     * Rebuilds all groups synchronously on the calling thread but notifies only adapter position
     * n. Other visible cards keep their current binding until they are rebound. n is an adapter
     * position, so 1 is the newest day.
     */
    public void refreshItem(final int n) {
        this.loadGroups();
        this.notifyItemChanged(n);
    }
    
    /**
     * Rebuilds groups from the quest, one CardGroup per day from currentDay - 1 down to 0, so
     * group 0 is the newest day. Example: a current day of 3 gives titles "3", "2" and "1", bound
     * at adapter positions 1, 2 and 3. A current day of 0 leaves groups empty.
     */
    public void loadGroups() {
        this.groups.clear();
        for (int i = this.quest.getCurrentDay() - 1; i >= 0; --i) {
            final CardGroup cardGroup = new CardGroup();
            cardGroup.title = String.format("%d", i + 1);
            cardGroup.steps = new ArrayList<StepData>();
            final List<Quest.StepItem> stepsOfDay = this.quest.getStepsOfDay(i, Quest.isSpecialQuest(this.quest.getPlanId()));
            // Starts as VISIBLE (0), and any step switches it to GONE (8). Only days whose step
            // list is null or empty show the submit button and the hint container.
            cardGroup.containerVisibility = 0;
            if (stepsOfDay != null) {
                for (int j = 0; j < stepsOfDay.size(); ++j) {
                    cardGroup.containerVisibility = 8;
                    final StepData stepData = new StepData();
                    final int stepTypeByDay = this.quest.getStepTypeByDay(i, j, Quest.isSpecialQuest(this.quest.getPlanId()));
                    // Rows of type 7 are bound as GONE, and so are the share and tap steps handled
                    // below.
                    if (stepTypeByDay == 7) {
                        stepData.visibility = 8;
                    }
                    else {
                        stepData.visibility = 0;
                    }
                    // a step name may carry a suffix after '#'
                    final String[] split = stepsOfDay.get(j).stepName.split("#");
                    // Example: "Read#2" shows "Read". "a#b#c" splits into three parts and "Read#"
                    // into one, so both keep the whole name.
                    if (split.length == 2) {
                        stepData.text = split[0];
                    }
                    else {
                        stepData.text = stepsOfDay.get(j).stepName;
                    }
                    // f2 is used only to choose the icon. A mainType of "share" forces 2 and "tap"
                    // forces 1, and both also hide the row; any other step keeps the day's step
                    // type.
                    int f = stepTypeByDay;
                    if (stepsOfDay.get(j).mainType.equals("share")) {
                        stepData.visibility = 8;
                        f = 2;
                    }
                    int f2 = f;
                    if (stepsOfDay.get(j).mainType.equals("tap")) {
                        stepData.visibility = 8;
                        f2 = 1;
                    }
                    // isStepEnabled checks the type from getStepTypeAt, not f2, so forcing share
                    // or tap does not affect this test. Steps on locked days and steps whose type
                    // isPlainStep rejects get the green done icon whatever f2 is.
                    if (!this.isStepEnabled(i, j)) {
                        stepData.iconRes = R.drawable.ic_done_green_24dp;
                    }
                    else {
                        // Example: an enabled step of type 14 gets the listen icon. A type that is
                        // not listed, such as 1, 2 or 7, falls to the info icon.
                        switch (f2) {
                            default: {
                                stepData.iconRes = R.drawable.mission_card_icon_info;
                                break;
                            }
                            case 18:
                            case 16:
                            case 15:
                            case 12:
                            case 10:
                            case 4: {
                                stepData.iconRes = R.drawable.mission_card_icon_video;
                                break;
                            }
                            case 9:
                            case 8:
                            case 5:
                            case 3:
                            case 17:
                            case 23:
                            case 27:
                            case 29: {
                                stepData.iconRes = R.drawable.mission_card_icon_win;
                                break;
                            }
                            case 21:
                            case 6: {
                                stepData.iconRes = R.drawable.mission_card_icon_challenge;
                                break;
                            }
                            case 20:
                            case 24: {
                                stepData.iconRes = R.drawable.mission_card_icon_voice;
                                break;
                            }
                            case 25:
                            case 26: {
                                stepData.iconRes = R.drawable.mission_card_icon_practice;
                                break;
                            }
                            case 19: {
                                stepData.iconRes = R.drawable.mission_card_icon_voice;
                                break;
                            }
                            case 13: {
                                stepData.iconRes = R.drawable.mission_card_icon_handwrite;
                                break;
                            }
                            case 11: {
                                stepData.iconRes = R.drawable.mission_card_icon_info;
                                break;
                            }
                            case 14: {
                                stepData.iconRes = R.drawable.mission_card_icon_listen;
                                break;
                            }
                        }
                    }
                    stepData.checked = false;
                    cardGroup.steps.add(stepData);
                    // These group fields are reassigned with the same values for every step, so
                    // they are set only on days with at least one step. On other days subtitle
                    // keeps its default empty string.
                    cardGroup.subtitle = String.valueOf(this.quest.getPoints());
                    cardGroup.topMargin = 0;
                    cardGroup.rightArrowVisibility = 8;
                    cardGroup.expanded = false;
                }
            }
            // When this flag is set, grayTaskIcon replaces the group icon with its gray
            // counterpart.
            if (cardGroup.needsGrayIcon) {
                cardGroup.icon = this.grayTaskIcon(cardGroup.icon);
            }
            this.groups.add(cardGroup);
        }
    }
    
    @Override
    public int getItemCount() {
        return this.quest.getCurrentDay() + 1;
    }
    
    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, final int n) {
        if (n == 0) {
            final TopViewHolder topViewHolder = (TopViewHolder)viewHolder;
        }
        else {
            final CardViewHolder cardViewHolder = (CardViewHolder)viewHolder;
            cardViewHolder.position = n;
            // tag each step row with "day-step" for the click listener
            for (int i = 0; i < cardViewHolder.stepItems.size(); ++i) {
                // Example: position 3 tags its rows "2-0" through "2-14". The first number is the
                // groups index, which is 0 for the newest day. Every row is tagged, hidden rows
                // included.
                cardViewHolder.stepItems.get(i).setTag((Object)String.format("%d-%d", n - 1, i));
            }
            this.bindGroupCard(n - 1, cardViewHolder);
            // Only the first card, at adapter position 1, shows the top spacer.
            if (n == 1) {
                cardViewHolder.topSpace_View.setVisibility(0);
            }
            else {
                cardViewHolder.topSpace_View.setVisibility(8);
            }
        }
    }
    
    /**
     * Maps a mission-card icon to its gray form. Any icon not listed, the practice icon included,
     * maps to the gray practice icon.
     */
    private int grayMissionIcon(final int n) {
        switch (n) {
            default: {
                return R.drawable.mission_card_icon_practice_gray;
            }
            case R.drawable.mission_card_icon_challenge: {
                return R.drawable.mission_card_icon_challenge_gray;
            }
            case R.drawable.mission_card_icon_handwrite: {
                return R.drawable.mission_card_icon_handwrite_gray;
            }
            case R.drawable.mission_card_icon_info: {
                return R.drawable.mission_card_icon_info_gray;
            }
            case R.drawable.mission_card_icon_learn: {
                return R.drawable.mission_card_icon_learn_gray;
            }
            case R.drawable.mission_card_icon_listen: {
                return R.drawable.mission_card_icon_listen_gray;
            }
            case R.drawable.mission_card_icon_share: {
                return R.drawable.mission_card_icon_share_gray;
            }
            case R.drawable.mission_card_icon_signin: {
                return R.drawable.mission_card_icon_signin_gray;
            }
            case R.drawable.mission_card_icon_sub: {
                return R.drawable.mission_card_icon_sub_gray;
            }
            case R.drawable.mission_card_icon_video: {
                return R.drawable.mission_card_icon_video_gray;
            }
            case R.drawable.mission_card_icon_voice: {
                return R.drawable.mission_card_icon_voice_gray;
            }
            case R.drawable.mission_card_icon_win: {
                return R.drawable.mission_card_icon_win_gray;
            }
        }
    }
    
    // step types that are not shown as enabled
    private static boolean isPlainStep(final int n) {
        // Eleven types are rejected: 0, 1, 2, 3, 8, 9, 17, 21, 23, 26 and 28. Example: type 4
        // returns true and type 3 returns false.
        return n != 0 && n != 1 && n != 2 && n != 3 && n != 8 && n != 9 && n != 17 && n != 21 && n != 23 && n != 26 && n != 28;
    }
    
    /**
     * Maps a task-center icon to its gray form. Any other value, 0 included, maps to the gray
     * fifty icon.
     */
    private int grayTaskIcon(final int n) {
        switch (n) {
            default: {
                return R.drawable.ic_task_center_fifty_gray;
            }
            case R.drawable.ic_task_center_handwriting: {
                return R.drawable.ic_task_center_handwriting_gray;
            }
            case R.drawable.ic_task_center_primary_talk_a: {
                return R.drawable.ic_task_center_primary_talk_a_gray;
            }
            case R.drawable.ic_task_center_primary_talk_b: {
                return R.drawable.ic_task_center_primary_talk_b_gray;
            }
            case R.drawable.ic_task_center_primary_talk_c: {
                return R.drawable.ic_task_center_primary_talk_c_gray;
            }
            case R.drawable.ic_task_center_pronunciation: {
                return R.drawable.ic_task_center_pronunciation_gray;
            }
            case R.drawable.ic_task_center_word_a: {
                return R.drawable.ic_task_center_word_a_gray;
            }
            case R.drawable.ic_task_center_word_b: {
                return R.drawable.ic_task_center_word_b_gray;
            }
            case R.drawable.ic_task_center_word_c: {
                return R.drawable.ic_task_center_word_c_gray;
            }
        }
    }
    
    /**
     * Only onPostExecute does work: it rebuilds the groups and notifies the adapter. The String
     * arguments of doInBackground are ignored and it returns null.
     */
    private class LoadTask extends AsyncTask<String, Object, Long>
    {
        @Override
        protected void onPostExecute(final Long n) {
            super.onPostExecute(n);
            // AsyncTask runs onPostExecute on the main thread, where RecyclerView also binds, so
            // this rebuild happens between binds.
            MissionBacktrackAdapter.this.loadGroups();
            MissionBacktrackAdapter.this.notifyDataSetChanged();
        }
        
        @Override
        protected void onPreExecute() {
            Log.i("iSpring", "DownloadTask -> onPreExecute, Thread name: " + Thread.currentThread().getName());
            super.onPreExecute();
        }
        
        @Override
        protected void onProgressUpdate(final Object... array) {
            Log.i("iSpring", "DownloadTask -> onProgressUpdate, Thread name: " + Thread.currentThread().getName());
            super.onProgressUpdate((Object[])array);
        }
        
        @Override
        protected Long doInBackground(final String... array) {
            // Only logs the worker thread's name. The null it returns reaches onPostExecute, which
            // does not read it.
            Log.i("iSpring", "DownloadTask -> doInBackground, Thread name: " + Thread.currentThread().getName());
            return null;
        }
    }
    
    /**
     * Header holder. Its text, click listener and background are set once in the constructor, so
     * they do not change when the header is rebound.
     */
    private class TopViewHolder extends RecyclerView.ViewHolder
    {
        TextView topText;
        TextView titleText;
        ImageView icon1;
        ImageView icon2;
        RelativeLayout roundBackground;
        RelativeLayout topButton;
        private View.OnClickListener buttonClickListener;
        
        public TopViewHolder(final View view) {
            super(view);
            this.buttonClickListener = (View.OnClickListener)new View.OnClickListener() {
                public void onClick(final View view) {
                    // The toast text has one %d, which is filled with the quest's current points
                    // each time the header is tapped.
                    AppUtils.showLongToast(String.format("\u4efb\u52a1\u7ec8\u70b9\u53ef\u4ee5\u9886\u53d6\u5230\uff1a\n\u5956\u6c60\u4e2d%d\u91d1\u5e01\u4ee5\u53ca\u4e00\u679a\u52cb\u7ae0\u3002", MissionBacktrackAdapter.this.quest.getPoints()));
                }
            };
            this.bindViews(view);
        }
        
        private void bindViews(final View view) {
            this.roundBackground = (RelativeLayout)view.findViewById(com.bradedex.xz_cidao.R.id.missback_round_background);
            this.topButton = (RelativeLayout)view.findViewById(com.bradedex.xz_cidao.R.id.missback_top_button);
            this.topText = (TextView)view.findViewById(com.bradedex.xz_cidao.R.id.mission_top_text);
            this.icon1 = (ImageView)view.findViewById(com.bradedex.xz_cidao.R.id.stepItem_top_1_icon);
            this.icon2 = (ImageView)view.findViewById(com.bradedex.xz_cidao.R.id.stepItem_top_2_icon);
            this.titleText = (TextView)view.findViewById(com.bradedex.xz_cidao.R.id.stepItem_top_text_title);
            // Points are read once, when the holder is created, not on each bind.
            this.topText.setText((CharSequence)("" + MissionBacktrackAdapter.this.quest.getPoints()));
            this.topButton.setOnClickListener(this.buttonClickListener);
            this.roundBackground.setBackground(MissionBacktrackAdapter.this.context.getResources().getDrawable(MissionBacktrackAdapter.this.backgroundRes));
        }
    }
    
    /**
     * Holds fifteen step rows in the parallel lists stepItems, stepTitles, stepIcons and
     * stepRightIcons. Index i of each list belongs to row i, which is what bindStep relies on.
     */
    private class CardViewHolder extends RecyclerView.ViewHolder
    {
        ViewGroup dailyMissionContentGroup;
        CardView dailyMissionCardGroup;
        View topSpace_View;
        View bottomSpace_View;
        RelativeLayout rightArrowViewGroup;
        ViewGroup hintContainer;
        TextView submitButton;
        LinearLayout oneQuestGroup;
        ViewGroup timeLimitGroup2;
        /**
         * Adapter position stored on each bind. The listeners use the row tag and
         * getAdapterPosition instead.
         */
        int position;
        TextView dayText;
        ArrayList<ViewGroup> stepItems;
        ArrayList<TextView> stepTitles;
        ArrayList<ImageView> stepIcons;
        ArrayList<ImageView> stepRightIcons;
        private View.OnClickListener hintClickListener;
        private View.OnClickListener stepClickListener;
        
        public CardViewHolder(final View view) {
            super(view);
            this.stepClickListener = (View.OnClickListener)new View.OnClickListener() {
                public void onClick(final View view) {
                    if (MissionBacktrackAdapter.this.hintVisible) {
                        MissionBacktrackAdapter.this.hintVisible = false;
                    }
                    // The tag is set in onBindViewHolder as "group-step". A tag that does not
                    // split into exactly two parts posts nothing.
                    final String[] split = ((String)view.getTag()).split("-");
                    if (split.length != 2) {
                        return;
                    }
                    final int intValue = Integer.valueOf(split[0]);
                    final int intValue2 = Integer.valueOf(split[1]);
                    // Both tag numbers and the quest's plan id go out together in one BacktrackStepClickEvent.
                    de.greenrobot.event.EventBus.getDefault().post((Object)new UiStateHolders.BacktrackStepClickEvent(intValue, intValue2, MissionBacktrackAdapter.this.quest.getPlanId()));
                }
            };
            this.hintClickListener = (View.OnClickListener)new View.OnClickListener() {
                public void onClick(final View view) {
                    // getAdapterPosition counts the header, so the newest day's card reports 1. It
                    // returns RecyclerView.NO_POSITION (-1) while adapter changes are pending.
                    final int s = CardViewHolder.this.getAdapterPosition();
                    de.greenrobot.event.EventBus.getDefault().post((Object)new UiStateHolders.BacktrackHintClickEvent(s));
                }
            };
            this.bindViews(view);
        }
        
        /**
         * Looks up every child view once. Each step row starts GONE and shares stepClickListener,
         * and bindGroupCard later shows the rows a day uses.
         */
        private void bindViews(final View view) {
            (this.hintContainer = (ViewGroup)view.findViewById(com.bradedex.xz_cidao.R.id.hintContainer)).setOnClickListener(this.hintClickListener);
            this.submitButton = (TextView)view.findViewById(com.bradedex.xz_cidao.R.id.submitButton);
            this.rightArrowViewGroup = (RelativeLayout)view.findViewById(com.bradedex.xz_cidao.R.id.rightArrowViewGroup);
            this.timeLimitGroup2 = (ViewGroup)view.findViewById(com.bradedex.xz_cidao.R.id.timeLimitGroup2);
            this.dayText = (TextView)view.findViewById(com.bradedex.xz_cidao.R.id.mission_day);
            this.oneQuestGroup = (LinearLayout)view.findViewById(com.bradedex.xz_cidao.R.id.oneQuestGroup);
            this.dailyMissionContentGroup = (ViewGroup)view.findViewById(com.bradedex.xz_cidao.R.id.dailyMissionContentGroup);
            this.dailyMissionCardGroup = (CardView)view.findViewById(com.bradedex.xz_cidao.R.id.dailyMissionCardGroup);
            // Removing the layout transition makes rows that are shown or hidden on bind change at
            // once instead of animating. setLayoutTransition needs API 11, hence the check.
            if (Build.VERSION.SDK_INT >= 11) {
                this.dailyMissionContentGroup.setLayoutTransition(null);
            }
            (this.stepItems = new ArrayList<ViewGroup>()).add((ViewGroup)view.findViewById(com.bradedex.xz_cidao.R.id.stepItem1));
            this.stepItems.add((ViewGroup)view.findViewById(com.bradedex.xz_cidao.R.id.stepItem2));
            this.stepItems.add((ViewGroup)view.findViewById(com.bradedex.xz_cidao.R.id.stepItem3));
            this.stepItems.add((ViewGroup)view.findViewById(com.bradedex.xz_cidao.R.id.stepItem4));
            this.stepItems.add((ViewGroup)view.findViewById(com.bradedex.xz_cidao.R.id.stepItem5));
            this.stepItems.add((ViewGroup)view.findViewById(com.bradedex.xz_cidao.R.id.stepItem6));
            this.stepItems.add((ViewGroup)view.findViewById(com.bradedex.xz_cidao.R.id.stepItem7));
            this.stepItems.add((ViewGroup)view.findViewById(com.bradedex.xz_cidao.R.id.stepItem8));
            this.stepItems.add((ViewGroup)view.findViewById(com.bradedex.xz_cidao.R.id.stepItem9));
            this.stepItems.add((ViewGroup)view.findViewById(com.bradedex.xz_cidao.R.id.stepItem10));
            this.stepItems.add((ViewGroup)view.findViewById(com.bradedex.xz_cidao.R.id.stepItem11));
            this.stepItems.add((ViewGroup)view.findViewById(com.bradedex.xz_cidao.R.id.stepItem12));
            this.stepItems.add((ViewGroup)view.findViewById(com.bradedex.xz_cidao.R.id.stepItem13));
            this.stepItems.add((ViewGroup)view.findViewById(com.bradedex.xz_cidao.R.id.stepItem14));
            this.stepItems.add((ViewGroup)view.findViewById(com.bradedex.xz_cidao.R.id.stepItem15));
            for (int i = 0; i < this.stepItems.size(); ++i) {
                this.stepItems.get(i).setVisibility(8);
                this.stepItems.get(i).setOnClickListener((View.OnClickListener)this.stepClickListener);
            }
            (this.stepTitles = new ArrayList<TextView>()).add((TextView)view.findViewById(com.bradedex.xz_cidao.R.id.stepItem1_title));
            this.stepTitles.add((TextView)view.findViewById(com.bradedex.xz_cidao.R.id.stepItem2_title));
            this.stepTitles.add((TextView)view.findViewById(com.bradedex.xz_cidao.R.id.stepItem3_title));
            this.stepTitles.add((TextView)view.findViewById(com.bradedex.xz_cidao.R.id.stepItem4_title));
            this.stepTitles.add((TextView)view.findViewById(com.bradedex.xz_cidao.R.id.stepItem5_title));
            this.stepTitles.add((TextView)view.findViewById(com.bradedex.xz_cidao.R.id.stepItem6_title));
            this.stepTitles.add((TextView)view.findViewById(com.bradedex.xz_cidao.R.id.stepItem7_title));
            this.stepTitles.add((TextView)view.findViewById(com.bradedex.xz_cidao.R.id.stepItem8_title));
            this.stepTitles.add((TextView)view.findViewById(com.bradedex.xz_cidao.R.id.stepItem9_title));
            this.stepTitles.add((TextView)view.findViewById(com.bradedex.xz_cidao.R.id.stepItem10_title));
            this.stepTitles.add((TextView)view.findViewById(com.bradedex.xz_cidao.R.id.stepItem11_title));
            this.stepTitles.add((TextView)view.findViewById(com.bradedex.xz_cidao.R.id.stepItem12_title));
            this.stepTitles.add((TextView)view.findViewById(com.bradedex.xz_cidao.R.id.stepItem13_title));
            this.stepTitles.add((TextView)view.findViewById(com.bradedex.xz_cidao.R.id.stepItem14_title));
            this.stepTitles.add((TextView)view.findViewById(com.bradedex.xz_cidao.R.id.stepItem15_title));
            (this.stepIcons = new ArrayList<ImageView>()).add((ImageView)view.findViewById(com.bradedex.xz_cidao.R.id.stepItem1_icon));
            this.stepIcons.add((ImageView)view.findViewById(com.bradedex.xz_cidao.R.id.stepItem2_icon));
            this.stepIcons.add((ImageView)view.findViewById(com.bradedex.xz_cidao.R.id.stepItem3_icon));
            this.stepIcons.add((ImageView)view.findViewById(com.bradedex.xz_cidao.R.id.stepItem4_icon));
            this.stepIcons.add((ImageView)view.findViewById(com.bradedex.xz_cidao.R.id.stepItem5_icon));
            this.stepIcons.add((ImageView)view.findViewById(com.bradedex.xz_cidao.R.id.stepItem6_icon));
            this.stepIcons.add((ImageView)view.findViewById(com.bradedex.xz_cidao.R.id.stepItem7_icon));
            this.stepIcons.add((ImageView)view.findViewById(com.bradedex.xz_cidao.R.id.stepItem8_icon));
            this.stepIcons.add((ImageView)view.findViewById(com.bradedex.xz_cidao.R.id.stepItem9_icon));
            this.stepIcons.add((ImageView)view.findViewById(com.bradedex.xz_cidao.R.id.stepItem10_icon));
            this.stepIcons.add((ImageView)view.findViewById(com.bradedex.xz_cidao.R.id.stepItem11_icon));
            this.stepIcons.add((ImageView)view.findViewById(com.bradedex.xz_cidao.R.id.stepItem12_icon));
            this.stepIcons.add((ImageView)view.findViewById(com.bradedex.xz_cidao.R.id.stepItem13_icon));
            this.stepIcons.add((ImageView)view.findViewById(com.bradedex.xz_cidao.R.id.stepItem14_icon));
            this.stepIcons.add((ImageView)view.findViewById(com.bradedex.xz_cidao.R.id.stepItem15_icon));
            this.topSpace_View = view.findViewById(com.bradedex.xz_cidao.R.id.topSpace_View);
            this.bottomSpace_View = view.findViewById(com.bradedex.xz_cidao.R.id.bottomSpace_View);
            (this.stepRightIcons = new ArrayList<ImageView>()).add((ImageView)view.findViewById(com.bradedex.xz_cidao.R.id.stepItem_right_1_icon));
            this.stepRightIcons.add((ImageView)view.findViewById(com.bradedex.xz_cidao.R.id.stepItem_right_2_icon));
            this.stepRightIcons.add((ImageView)view.findViewById(com.bradedex.xz_cidao.R.id.stepItem_right_3_icon));
            this.stepRightIcons.add((ImageView)view.findViewById(com.bradedex.xz_cidao.R.id.stepItem_right_4_icon));
            this.stepRightIcons.add((ImageView)view.findViewById(com.bradedex.xz_cidao.R.id.stepItem_right_5_icon));
            this.stepRightIcons.add((ImageView)view.findViewById(com.bradedex.xz_cidao.R.id.stepItem_right_6_icon));
            this.stepRightIcons.add((ImageView)view.findViewById(com.bradedex.xz_cidao.R.id.stepItem_right_7_icon));
            this.stepRightIcons.add((ImageView)view.findViewById(com.bradedex.xz_cidao.R.id.stepItem_right_8_icon));
            this.stepRightIcons.add((ImageView)view.findViewById(com.bradedex.xz_cidao.R.id.stepItem_right_9_icon));
            this.stepRightIcons.add((ImageView)view.findViewById(com.bradedex.xz_cidao.R.id.stepItem_right_10_icon));
            this.stepRightIcons.add((ImageView)view.findViewById(com.bradedex.xz_cidao.R.id.stepItem_right_11_icon));
            this.stepRightIcons.add((ImageView)view.findViewById(com.bradedex.xz_cidao.R.id.stepItem_right_12_icon));
            this.stepRightIcons.add((ImageView)view.findViewById(com.bradedex.xz_cidao.R.id.stepItem_right_13_icon));
            this.stepRightIcons.add((ImageView)view.findViewById(com.bradedex.xz_cidao.R.id.stepItem_right_14_icon));
            this.stepRightIcons.add((ImageView)view.findViewById(com.bradedex.xz_cidao.R.id.stepItem_right_15_icon));
        }
    }
    
    /**
     * Display values for one step row, built by loadGroups and applied by bindStep. text defaults
     * to empty and textColorRes to quest_text_color, and loadGroups keeps that color.
     */
    private class StepData
    {
        String text;
        int textColorRes;
        int visibility;
        int iconRes;
        boolean checked;
        
        private StepData() {
            this.textColorRes = com.bradedex.xz_cidao.R.color.quest_text_color;
            this.text = "";
        }
    }
    
    /**
     * Display values for one day's card. bindGroupCard reads title, containerVisibility and steps,
     * and loadGroups fills the other fields.
     */
    private class CardGroup
    {
        int icon;
        String title;
        int containerVisibility;
        /**
         * Kept in the day's step order. bindGroupCard binds at most the first fifteen.
         */
        ArrayList<StepData> steps;
        String subtitle;
        int rightArrowVisibility;
        boolean needsGrayIcon;
        boolean expanded;
        int topMargin;
        
        private CardGroup() {
            this.subtitle = "";
        }
    }
}

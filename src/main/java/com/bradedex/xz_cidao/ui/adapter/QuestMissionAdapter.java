/*
 * Drives a vertical quest screen: adapter position 0 is a header card with a countdown text and a
 * final reward box, and every later position is one day card holding a three-column grid of step
 * tiles. The quest is looked up by id from SyncManagerHolder on every access. buildCards() turns
 * it into CardItem/StepItem view state, newest day first, and onBindViewHolder hands each card's
 * steps to that card's own StepGridAdapter. Taps leave the adapter only as EventBus events or a
 * reward dialog. refresh() rebuilds the cards without notifying, so a notify such as reload() must
 * follow before the list shows them.
 */
package com.bradedex.xz_cidao.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.base.SyncManagerHolder;
import com.bradedex.xz_cidao.module.Quest;
import com.bradedex.xz_cidao.ui.event.UiStateHolders;
import com.bradedex.zzhanzi.presentation.misc.widget.decoration.GridSpacingDecoration;
import com.bradedex.zzhanzi.presentation.misc.widget.dialog.ZZHanziDialog;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

public class QuestMissionAdapter extends RecyclerView.Adapter {
    /**
     * Built by buildCards(): index 0 is the current day and higher indexes go back in time; card i
     * is bound at adapter position i + 1.
     */
    private ArrayList<CardItem> cards = new ArrayList<>();
    /**
     * Kept as an id rather than a Quest, so getQuest() always reflects the latest quest held by
     * SyncManagerHolder.
     */
    private Integer questId;
    /**
     * Header countdown text; when null the header hides its deadline text.
     */
    private String topText;
    /**
     * Shown only on the first day card (position 1), and only while the day status is 6.
     */
    private String bottomText;

    /**
     * getItemViewType() maps position 0 to TYPE_TOP and every other position to TYPE_CARD.
     */
    public static final int TYPE_CARD = 1;
    public static final int TYPE_TOP = 7;

    private Context context;

    public QuestMissionAdapter(Context context, Integer questId) {
        this.context = context;
        this.questId = questId;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Stays null only for a view type other than the two returned by getItemViewType().
        RecyclerView.ViewHolder holder = null;

        if (TYPE_CARD == viewType) {
            LayoutInflater inflater = LayoutInflater.from(context);
            View cardView = inflater.inflate(R.layout.zz_hanzi_mission_card, parent, false);
            holder = new QuestMissionAdapter.CardViewHolder(cardView);
        } else if (TYPE_TOP == viewType) {
            LayoutInflater inflater = LayoutInflater.from(context);
            View topView = inflater.inflate(R.layout.zz_hanzi_mission_card_top, parent, false);
            holder = new FinalBoxViewHolder(topView);
        }

        return holder;
    }

    /**
     * May return null. buildCards() and getItemCount() check for that; the bind and click paths
     * call it without a check and rely on getItemCount() being 0 when there is no quest.
     */
    public Quest getQuest() {
        return SyncManagerHolder.getInstance().getQuest(questId);
    }

    /**
     * View state for one day card; label is the 1-based day number, so day index 0 gets "1".
     */
    private class CardItem {
        String label;
        int listVisibility;
        ArrayList<StepItem> steps;
    }

    /**
     * Visibility fields hold View constants. Unset int fields are 0, which equals View.VISIBLE, so
     * any visibility buildCards() leaves untouched shows the view.
     */
    private class StepItem {
        int cardState;
        int stepState;
        int imageRes;
        int extraImageRes;
        int foregroundVisibility;
        int shadowVisibility;
        int containerVisibility;
    }

    /**
     * One instance per CardViewHolder, reused as holders are recycled; setSteps() swaps the data
     * and the card index that clicks report, and the caller must notify afterwards.
     */
    private class StepGridAdapter extends RecyclerView.Adapter {
        ArrayList<StepItem> steps;
        int cardIndex;

        /**
         * The argument is ignored; inflation and resources use the outer adapter's context.
         */
        public StepGridAdapter(Context context) {
            // do nothing
        }

        private void setSteps(ArrayList<StepItem> steps, int cardIndex) {
            this.steps = steps;
            this.cardIndex = cardIndex;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(context);
            View cardView = inflater.inflate(R.layout.zz_hanzi_mission_card_item, parent, false);
            return new StepViewHolder(cardView);
        }

        @Override
        public int getItemCount() {
            if (steps != null)
                return steps.size();
            else
                return 0;
        }

        /**
         * Every tile shares the single default view type.
         */
        @Override
        public int getItemViewType(int position) {
            return super.getItemViewType(position);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // A null list means the card had no built CardItem, so nothing is bound.
            if (steps == null || position >= steps.size())
                return;
            StepViewHolder stepHolder = (StepViewHolder) holder;
            StepItem item = steps.get(position);
            stepHolder.background.setImageResource(item.imageRes);
            stepHolder.container.setVisibility(item.containerVisibility);
            stepHolder.foreground.setVisibility(item.foregroundVisibility);
            stepHolder.shadow.setVisibility(item.shadowVisibility);
            // The foreground image is replaced only when it is shown; a recycled tile keeps its
            // old image, but hidden.
            if(item.foregroundVisibility==View.VISIBLE){
                stepHolder.foreground.setImageResource(item.extraImageRes);
            }

            // Tile width is derived from the screen for three columns and the card margin, so
            // every tile is square before the shadow is added; the cast needs the adapter's
            // context to be an Activity.
            int gridColumnCount = 3;
            int m = context.getResources().getDimensionPixelSize(R.dimen.zz_hanzi_main_card_margin_dp);
            int clientWidth = GridSpacingDecoration.calculateColumnWidth((Activity)context, gridColumnCount, m);
            int shadowHeight = 0;
            if(item.shadowVisibility==View.VISIBLE){
                // The shadow strip is 8/90 of the tile width, with integer division: a 270 px tile
                // gets a 24 px shadow and a 294 px tall container.
                shadowHeight = clientWidth*8/90;
            }
            // set card view image size
            ViewGroup.LayoutParams lParams =  stepHolder.container.getLayoutParams();
            lParams.width = clientWidth;
            lParams.height = clientWidth+shadowHeight;
            stepHolder.container.setLayoutParams(lParams);

            // The background stays square at the column width; the extra container height belongs
            // only to the shadow below it.
            lParams = stepHolder.background.getLayoutParams();
            lParams.width = clientWidth;
            lParams.height = clientWidth;
            stepHolder.background.setLayoutParams(lParams);

            // Height 0 when the shadow is hidden, so a recycled tile drops a shadow size it had
            // before.
            lParams = stepHolder.shadow.getLayoutParams();
            lParams.width = clientWidth;
            lParams.height = shadowHeight;
            stepHolder.shadow.setLayoutParams(lParams);
        }

        private class StepViewHolder extends RecyclerView.ViewHolder {
            ViewGroup container;
            ImageView background;
            ImageView foreground;
            ImageView shadow;

            /**
             * Field initializers run after super(view) and before bindViews(), so both listeners
             * already exist when they are attached.
             */
            public StepViewHolder(final View view) {
                super(view);
                bindViews(view);
            }

            private void bindViews(final View view) {
                container = (ViewGroup) view.findViewById(R.id.zz_hanzi_card_item_view);
                container.setOnClickListener(clickListener);
                container.setOnTouchListener(touchListener);
                background = (ImageView) view.findViewById(R.id.zz_hanzi_card_bg);
                foreground = (ImageView) view.findViewById(R.id.zz_hanzi_card_foreground_bg);
                shadow = (ImageView) view.findViewById(R.id.zz_hanzi_card_shadow);
            }

            /**
             * Gives pressed feedback by filtering the background drawable on down and clearing it
             * on up or cancel; returning false lets the click listener still receive the tap.
             */
            private View.OnTouchListener touchListener = new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    StepViewHolder holder = StepViewHolder.this;
                    int idx = holder.getAdapterPosition();
                    int action = event.getAction();
                    switch (action) {
                        case MotionEvent.ACTION_DOWN:
                            if (background.getDrawable() != null)
                                background.getDrawable().setColorFilter(0x22000000, PorterDuff.Mode.SRC_ATOP);
                            background.invalidate();
                            break;

                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            if (background.getDrawable() != null)
                                background.getDrawable().clearColorFilter();
                            background.invalidate();
                            break;
                    }
                    return false;
                }
            };

            /**
             * Reports the tapped tile as (card index, position within the grid); the card index is
             * the one last passed to setSteps().
             */
            private View.OnClickListener clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int pos = StepViewHolder.this.getAdapterPosition();
                    int cardIndex= StepGridAdapter.this.cardIndex;
                    EventBus.getDefault().post(new UiStateHolders.StepGridClickEvent(cardIndex, pos));
                }
            };

        }
    }

    public String getTopText() {
        return topText;
    }

    public String getBottomText() {
        return bottomText;
    }

    /**
     * Rebuilds cards only; bound views change after the next notify, for example from reload().
     */
    public void refresh(){
        buildCards();
    }

    /**
     * Fetches the quest twice and notifies the whole list, so it also shows cards built by an
     * earlier refresh(); it needs a non-null quest.
     */
    public void reload(){
        setTopText(getQuest().getRemainingClock());
        setBottomText(getQuest().getRemainingClockToDayEnd());
        notifyDataSetChanged();
    }

    public void setTopText(String topText) {
        this.topText = topText;
    }

    public void setBottomText(String bottomText) {
        this.bottomText = bottomText;
    }

    /**
     * Rebuilds the card list from the current day back to day 0. Per-step visibilities are set in
     * layers, with later rules overriding earlier ones: current-day step state, then day status 6,
     * then day status 8, then the first-day-not-started rule.
     */
    public void buildCards(){
        Quest quest = getQuest();
        if(quest==null) return;

        cards.clear();
        int currentDay = quest.getCurrentDay();
        for (int day = currentDay; day >= 0; day--) {
            // The quest has a single day status; every card in the loop reads the same value.
            int dayStatus = quest.getDayStatus();
            CardItem card = new CardItem();
            card.label = String.format("%d", day + 1); // label starts from index 1
            card.steps = new ArrayList<>();

            // Days at or past getDayCount() add no card, so the next cards move up. With
            // currentDay 8 and dayCount 7, days 8 and 7 are skipped, and cards[0] is day 6,
            // labelled "7".
            if(day>=quest.getDayCount()){
                continue;
            }

            // A null step list still adds the card, with an empty step grid.
            List<Quest.StepItem> stepItems = quest.getStepsOfDay(day, Quest.isSpecialQuest(quest.getPlanId()));
            card.listVisibility = View.VISIBLE;
            if (stepItems != null) {
                for (int index = 0; index < stepItems.size(); ++index) {
                    card.listVisibility = View.GONE;

                    StepItem stepItem = new StepItem();
                    stepItem.cardState = dayStatus;

                    // Step type values 30, 31 and 32 pick an icon; any other value leaves imageRes
                    // at 0.
                    int level = quest.getStepTypeAt(day, index);
                    switch (level) {
                        case 31:
                            stepItem.imageRes = R.drawable.zz_hanzi_icon_mission_write;
                            break;
                        case 30:
                            stepItem.imageRes = R.drawable.zz_hanzi_icon_mission_learn;
                            break;
                        case 32:
                            stepItem.imageRes = R.drawable.zz_hanzi_icon_mission_word_list;
                            break;
                        default:
                            break;
                    }

                    // Only the current day uses per-step progress from getDayState(index); earlier
                    // days are always shown plain and visible.
                    if(day == currentDay){
                        int stepState = quest.getDayState(index);
                        stepItem.stepState = stepState;

                        // State 2 shows the gold foreground because foregroundVisibility stays at
                        // its default 0, View.VISIBLE.
                        if (stepState == 2) {
                            stepItem.containerVisibility = View.VISIBLE;
                            stepItem.shadowVisibility = View.VISIBLE;
                            stepItem.extraImageRes = R.drawable.zz_hanzi_icon_gold;
                        } else if (stepState == 0) {
                            // State 0 hides the whole tile.
                            stepItem.containerVisibility = View.GONE;
                        } else if (stepState == 1) {
                            stepItem.shadowVisibility = View.VISIBLE;
                            stepItem.foregroundVisibility = View.GONE;
                        } else {
                            stepItem.shadowVisibility = View.GONE;
                            stepItem.foregroundVisibility = View.GONE;
                        }

                        // Status 6 runs after the step-state rules, so it replaces every
                        // current-day icon with the wait icon and forces the shadow on.
                        if(6==dayStatus){
                            stepItem.shadowVisibility = View.VISIBLE;
                            stepItem.imageRes = R.drawable.zz_hanzi_icon_mission_wait;
                        }
                    } else {
                        stepItem.containerVisibility = View.VISIBLE;
                        stepItem.shadowVisibility = View.GONE;
                        stepItem.foregroundVisibility = View.GONE;
                    }

                    // Status 8 marks every day's tiles with the fail overlay, but only the current
                    // day keeps a shadow.
                    if(dayStatus==8){
                        stepItem.foregroundVisibility = View.VISIBLE;
                        stepItem.extraImageRes = R.drawable.zz_hanzi_icon_fail;
                        if(day==currentDay){
                            stepItem.shadowVisibility = View.VISIBLE;
                        } else {
                            stepItem.shadowVisibility = View.GONE;
                        }
                    }

                    // Checked last, so before the first day starts only the first step is shown,
                    // shadowed and without an overlay, whatever the earlier rules set.
                    if(getQuest().isFirstDayNotStarted()){
                        if(index==0){
                            stepItem.containerVisibility = View.VISIBLE;
                            stepItem.shadowVisibility = View.VISIBLE;
                            stepItem.foregroundVisibility = View.GONE;
                        } else {
                            stepItem.containerVisibility = View.GONE;
                        }
                    }

                    card.steps.add(stepItem);
                }
            }

            cards.add(card);
        }
    }

    @Override
    public int getItemCount() {
        Quest quest = getQuest();
        if (quest == null) return 0;
        // One header plus getNextDay() day cards. Positions without a built card bind an empty
        // grid and a blank label.
        return quest.getNextDay()+1;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // Read once per bind and used by both the header and the card branches.
        final int dayStatus = getQuest().getDayStatus();

        if (position == 0) { // header
            FinalBoxViewHolder finalBoxViewHolder = (FinalBoxViewHolder) holder;
            // A null topText hides the text here, but the branches below may show it again; the
            // check after them settles it.
            if(getTopText()!=null) {
                finalBoxViewHolder.deadTimeText.setText(getTopText());
            } else {
                finalBoxViewHolder.deadTimeText.setVisibility(View.INVISIBLE);
            }
            // Before the first day starts, the whole header is hidden except its container.
            if(getQuest().isFirstDayNotStarted()){
                finalBoxViewHolder.finalBoxImage.setVisibility(View.INVISIBLE);
                finalBoxViewHolder.fingerImage.setVisibility(View.INVISIBLE);
                finalBoxViewHolder.deadTimeText.setVisibility(View.INVISIBLE);
            } else {
                finalBoxViewHolder.finalBoxImage.setVisibility(View.VISIBLE);
                finalBoxViewHolder.fingerImage.setVisibility(View.VISIBLE);
                finalBoxViewHolder.deadTimeText.setVisibility(View.VISIBLE);
                // After the last day, a completed quest shows a closed box with no actions, status
                // 8 shows a closed box with the deadline, and any other status shows an open box
                // that posts an action.
                if (getQuest().isAfterLastDay()) {
                    boolean hasCompletedQuest = SyncManagerHolder.getInstance().hasCompletedQuest(getQuest().getPlanId());
                    if (hasCompletedQuest) {
                        finalBoxViewHolder.finalBoxImage.setImageResource(R.drawable.hanzi_final_box);
                        finalBoxViewHolder.finalBoxImage.setOnClickListener(null);
                        finalBoxViewHolder.fingerImage.setVisibility(View.GONE);
                        finalBoxViewHolder.deadTimeText.setVisibility(View.GONE);
                    } else {
                        if (dayStatus == 8) {
                            finalBoxViewHolder.finalBoxImage.setImageResource(R.drawable.hanzi_final_box);
                            finalBoxViewHolder.finalBoxImage.setOnClickListener(null);
                            finalBoxViewHolder.fingerImage.setVisibility(View.GONE);
                            finalBoxViewHolder.deadTimeText.setVisibility(View.VISIBLE);
                        } else {
                            finalBoxViewHolder.finalBoxImage.setImageResource(R.drawable.hanzi_final_box_open);
                            finalBoxViewHolder.finalBoxImage.setOnClickListener(finalBoxViewHolder.boxClickListener);
                            finalBoxViewHolder.fingerImage.setVisibility(View.GONE);
                            finalBoxViewHolder.deadTimeText.setVisibility(View.VISIBLE);
                        }
                    }
                } else {
                    // While days remain, tapping the closed box opens the reward dialog; the day
                    // status then decides the finger icon and whether it can be pressed.
                    finalBoxViewHolder.finalBoxImage.setImageResource(R.drawable.hanzi_final_box);
                    finalBoxViewHolder.finalBoxImage.setOnClickListener(finalBoxViewHolder.dialogClickListener);
                    if (dayStatus == 6) {
                        // Listeners are cleared explicitly because header holders are recycled and
                        // may still carry the pressable finger's listeners.
                        finalBoxViewHolder.fingerImage.setOnClickListener(null);
                        finalBoxViewHolder.fingerImage.setOnTouchListener(null);
                        finalBoxViewHolder.fingerImage.setImageResource(R.drawable.hanzi_finger_ban);
                        finalBoxViewHolder.deadTimeText.setVisibility(View.INVISIBLE);
                    } else if (dayStatus == 7) {
                        finalBoxViewHolder.fingerImage.setVisibility(View.GONE);
                        finalBoxViewHolder.deadTimeText.setVisibility(View.VISIBLE);
                        finalBoxViewHolder.finalBoxImage.setImageResource(R.drawable.hanzi_final_box_open);
                        finalBoxViewHolder.finalBoxImage.setOnClickListener(finalBoxViewHolder.boxClickListener);
                    }
                    else if (dayStatus == 2 || dayStatus == 1) {
                        finalBoxViewHolder.fingerImage.setOnClickListener(null);
                        finalBoxViewHolder.fingerImage.setOnTouchListener(null);
                        finalBoxViewHolder.fingerImage.setImageResource(R.drawable.hanzi_finger_ban);
                        finalBoxViewHolder.deadTimeText.setVisibility(View.VISIBLE);
                    } else {
                        finalBoxViewHolder.fingerImage.setOnClickListener(finalBoxViewHolder.boxClickListener);
                        finalBoxViewHolder.fingerImage.setOnTouchListener(finalBoxViewHolder.fingerTouchListener);
                        finalBoxViewHolder.fingerImage.setImageResource(R.drawable.hanzi_finger_up);
                        finalBoxViewHolder.deadTimeText.setVisibility(View.VISIBLE);
                    }
                }
            }
            // Runs last because the branches above can make the deadline text visible even when
            // there is no top text to show.
            if(getTopText()==null && finalBoxViewHolder.deadTimeText.getVisibility()==View.VISIBLE) {
                finalBoxViewHolder.deadTimeText.setVisibility(View.INVISIBLE);
            }
        } else { // day steps
            CardViewHolder cardViewHolder = (CardViewHolder) holder;

            // Position 1 is the most recent day card, the only one that can show the opening time.
            if(position == 1 && dayStatus==6&&getBottomText()!=null) {
                cardViewHolder.openTimeText.setVisibility(View.VISIBLE);
                cardViewHolder.openTimeText.setText(getBottomText());
            } else {
                cardViewHolder.openTimeText.setVisibility(View.GONE);
            }
            cardViewHolder.position = position;
            // assign card steps adapter
            if(cards.size()>(position-1)){
                cardViewHolder.stepAdapter.setSteps(cards.get(position-1).steps, position-1);
                cardViewHolder.stepAdapter.notifyDataSetChanged();
                updateCardLabel(position-1, cardViewHolder);
            } else {
                // Clearing the steps keeps a recycled holder from showing another day's grid.
                cardViewHolder.stepAdapter.setSteps(null, position-1);
                cardViewHolder.stepAdapter.notifyDataSetChanged();
                cardViewHolder.missionDayText.setText("");
            }
            // Only the first day card gets the top spacing under the header.
            if (position==1) {
                cardViewHolder.topSpace.setVisibility(View.VISIBLE);
            } else {
                cardViewHolder.topSpace.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Takes a card index, not an adapter position. Example: label "3" with 7 days gives "3/7"; the
     * label is kept invisible, not removed, before the first day starts.
     */
    private void updateCardLabel(int position, CardViewHolder holder) {
        if(position>=cards.size()){
            return;
        }
        final CardItem card = cards.get(position);
        holder.missionDayText.setText(card.label+"/"+getQuest().getDayCount());
        if(getQuest().isFirstDayNotStarted()) {
            holder.missionDayText.setVisibility(View.INVISIBLE);
        } else {
            holder.missionDayText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return TYPE_TOP;
        } else {
            return TYPE_CARD;
        }
    }

    /**
     * Each holder owns its nested grid and StepGridAdapter, created once in bindViews() and
     * refilled on every bind.
     */
    private class CardViewHolder extends RecyclerView.ViewHolder {
        TextView openTimeText;
        ViewGroup timeLimitGroup;
        RecyclerView stepList;
        StepGridAdapter stepAdapter;
        GridLayoutManager gridManager;
        RelativeLayout arrowGroup;
        TextView missionDayText;
        int position;

        View topSpace;
        View bottomSpace;

        public CardViewHolder(View view) {
            super(view);
            bindViews(view);
        }

        private void bindViews(View view) {
            stepList = (RecyclerView) view.findViewById(R.id.zz_hanzi_main_card_list_view);
            openTimeText = (TextView) view.findViewById(R.id.zz_hanzi_card_open_time);
            // Three columns, matching the column count StepGridAdapter uses to size tiles; the
            // decoration adds the same margin between them.
            gridManager = new GridLayoutManager(context, 3);
            stepList.setLayoutManager(gridManager);

            final int GRID_COLUMN_COUNT = 3;
            int dp = context.getResources().getDimensionPixelSize(R.dimen.zz_hanzi_main_card_margin_dp);
            GridSpacingDecoration d = new GridSpacingDecoration(GRID_COLUMN_COUNT, dp);
            stepList.addItemDecoration(d);

            stepAdapter = new StepGridAdapter(context);
            stepList.setAdapter(stepAdapter);

            arrowGroup = (RelativeLayout)view.findViewById(R.id.rightArrowViewGroup);
            timeLimitGroup = (ViewGroup)view.findViewById(R.id.timeLimitGroup2);
            missionDayText = (TextView) view.findViewById(R.id.mission_day);

            topSpace = view.findViewById(R.id.topSpace_View);
            bottomSpace = view.findViewById(R.id.bottomSpace_View);
        }
    }

    /**
     * Header holder. Its listeners are fields so onBindViewHolder can reattach or detach them as
     * the quest state changes.
     */
    private class FinalBoxViewHolder extends RecyclerView.ViewHolder {
        TextView deadTimeText;
        ImageView fingerImage;
        ImageView finalBoxImage;

        public FinalBoxViewHolder(View view) {
            super(view);
            bindViews(view);
        }

        private void bindViews(View view) {
            deadTimeText = (TextView) view.findViewById(R.id.zz_hanzi_dead_time);
            fingerImage = (ImageView) view.findViewById(R.id.zz_hanzi_finger);
            finalBoxImage = (ImageView) view.findViewById(R.id.hanzi_final_box);
            // Initial listener only; onBindViewHolder sets the box's listener again on every bind.
            finalBoxImage.setOnClickListener(dialogClickListener);
        }

        /**
         * Converts the tapped view's id to an action code (2, 1, 3 or 4, else -1) and posts it
         * with this holder's adapter position.
         */
        private View.OnClickListener boxClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int action = -1;
                switch (v.getId()) {
                    case R.id.zz_hanzi_finger:
                    case R.id.hanzi_final_box:
                    case R.id.actionButton:
                    case R.id.submitButton:
                        action = 2;
                        break;
                    case R.id.timeLimitGroup2:
                        action = 1;
                        break;
                    case R.id.questRewardGroup:
                        action = 3;
                        break;
                    case R.id.mission_back_button:
                        action = 4;
                        break;
                    default:
                        break;
                }
                EventBus.getDefault().post(new UiStateHolders.MissionCardActionEvent(getAdapterPosition(), action));
            }
        };

        /**
         * Swaps the finger image to the down state while pressed and back on up or cancel;
         * returning false lets boxClickListener still receive the click.
         */
        private View.OnTouchListener fingerTouchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        fingerImage.setImageResource(R.drawable.hanzi_finger_down);
                        fingerImage.invalidate();
                        break;

                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        fingerImage.setImageResource(R.drawable.hanzi_finger_up);
                        fingerImage.invalidate();
                        break;
                }
                return false;
            }
        };

        /**
         * Shows the reward dialog with the quest's current points, except under day status 7.
         */
        private final View.OnClickListener dialogClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (7 == getQuest().getDayStatus()) {
                    return;
                }
                // show the final reward dialog
                ZZHanziDialog dialog = new ZZHanziDialog.Builder(v.getContext())
                        .customView(R.layout.dialog_final_reward)
                        .build();

                View dialogView = dialog.getCustomView();
                // The points and reward image are filled only if the builder produced a custom
                // view.
                if(dialogView!=null){
                    TextView pointsText = (TextView)dialogView.findViewById(R.id.pointTextView);
                    pointsText.setText(String.valueOf(getQuest().getPoints()));
                    ImageView rewardView = (ImageView)dialogView.findViewById(R.id.rewardImageView);
                    rewardView.setImageResource(R.drawable.ic_dialog_gain_point_0);
                }
                dialog.showDialog();
            }
        };

    }
}

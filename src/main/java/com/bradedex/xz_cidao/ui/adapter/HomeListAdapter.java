/*
 * Feeds the home screen's RecyclerView from three sources: a list of top cards (persisted custom
 * cards plus cards derived from lesson, voice and handbook state), today's quests from the sync
 * client turned into CardData snapshots, and the current lesson session laid out as rows of
 * scenes. No position is stored. getTopItemCount, getMissionStartPosition and
 * getMissionEndPosition split the list, and getItemViewType, getItemCount and onBindViewHolder all
 * derive indexes from that split. The top list and missionCards must therefore be rebuilt, through
 * reloadAll or refreshMissions, before notifying. Most taps do not change the adapter directly;
 * they post EventBus events, and onItemAdded and onItemRemoved are the entry points that apply
 * card insertions and removals to the list.
 */
package com.bradedex.xz_cidao.ui.adapter;

import android.animation.Animator;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextSwitcher;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import cimi.com.easeinterpolator.EaseCircularInInterpolator;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.material.tabs.TabLayout;
import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.base.NoteBookManager;
import com.bradedex.xz_cidao.base.SyncManagerHolder;
import com.bradedex.xz_cidao.module.LessonProgress;
import com.bradedex.xz_cidao.module.Quest;
import com.bradedex.xz_cidao.module.QuestSyncClient;
import com.bradedex.xz_cidao.tool.AppUtils;
import com.bradedex.xz_cidao.tool.ListItem;
import com.bradedex.xz_cidao.tool.MainCardHelper;
import com.bradedex.xz_cidao.tool.UserPrefs;
import com.bradedex.xz_cidao.ui.ActivityMainU1;
import com.bradedex.xz_cidao.ui.event.UiStateHolders;
import com.bradedex.xz_cidao.ui.event.SceneCardClickEvent;

import app.data.FileHelper;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

// Home list: top cards, then the "my missions" header with the mission cards,
// then the "free levels" header followed by rows of one or two scene items.
public class HomeListAdapter extends RecyclerView.Adapter {
    /**
     * Used for inflation, resources and drawables. buildTopItems, onSceneStateChanged and
     * TopPagerViewHolder cast it to ActivityMainU1, so the adapter must be created with that
     * activity or those casts throw ClassCastException.
     */
    private Context context;
    /**
     * The list this adapter feeds. It is kept so the adapter can scroll it, swap its item animator
     * before inserts and removals, and look up attached holders in updateCardProgress and
     * removeCard.
     */
    private RecyclerView recyclerView;
    /**
     * Source of today's quests. missionCards is built from its getTodayQuests list in the same
     * order, so a card index is also a quest index, and cardClickListener relies on that.
     */
    private QuestSyncClient questManager;

    /**
     * View type ids. Types 0 to 3 are computed from position. Top items return their own priority
     * field as the view type, so a ListItem placed in items must carry TYPE_TOP, TYPE_CAN_REMOVE,
     * TYPE_CANNOT_REMOVE or TYPE_TOP_SPACE, the only other values onCreateViewHolder has a branch
     * for.
     */
    public static final int TYPE_SECTION_HEADER = 0;
    public static final int TYPE_MISSION_CARD = 1;
    public static final int TYPE_SCENE_ONE = 2;
    public static final int TYPE_SCENE_TWO = 3;
    public static final int TYPE_TOP = 4;
    public static final int TYPE_CAN_REMOVE = 5;
    public static final int TYPE_CANNOT_REMOVE = 6;
    public static final int TYPE_TOP_SPACE = 7;

    /**
     * Attached to every section header. Flipping the stored fold flag changes
     * getMissionEndPosition, which shifts every later position, so a full notifyDataSetChanged is
     * used rather than item-level notifications. The free-levels header turns clickable off in
     * onBindViewHolder, so touches on it do not reach this listener.
     */
    private View.OnClickListener hintToggleListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            UserPrefs.setFoldMission(!UserPrefs.isFoldMission());
            refreshAll();
        }
    };

    /**
     * Gives scene circle images a pressed look by putting a color filter on their drawable while a
     * finger is down and removing it on up or cancel. A cancel arrives when the list starts
     * scrolling under the finger.
     */
    private View.OnTouchListener cardTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                // SRC_ATOP draws the filter color only over the drawable's own opaque pixels, so
                // the transparent area around a round image stays untouched. invalidate is needed
                // because changing the drawable's filter alone does not schedule a redraw.
                case MotionEvent.ACTION_DOWN:
                    ((ImageView) v).getDrawable().setColorFilter(0x22000000, PorterDuff.Mode.SRC_ATOP);
                    ((ImageView) v).invalidate();
                    break;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    ((ImageView) v).getDrawable().clearColorFilter();
                    ((ImageView) v).invalidate();
                    break;
                default:
                    break;
            }
            // Returning false leaves the event unconsumed, so the view's normal click handling
            // still runs and sceneClickListener fires on release.
            return false;
        }
    };

    /**
     * Cached flags for the three optional top cards, refreshed by buildTopItems and
     * onSceneStateChanged. onSceneStateChanged compares the old and new values to decide which add
     * or remove events to post, so these must reflect what the top list currently shows.
     */
    public boolean hasSceneBook;
    public boolean showHandbookEntry;
    public boolean hasEventEntry;

    /**
     * Top cards shown above the mission section. Index i here is adapter position i, which
     * onBindViewHolder and removeCard depend on. It stays null until getTopItemCount or reloadAll
     * builds it. buildTopItems and onItemAdded put a TYPE_TOP_SPACE spacer at index 0 before any
     * card.
     */
    private ArrayList<ListItem> items;
    /**
     * Custom cards persisted through MainCardHelper, newest at index 0. Each add or remove writes
     * the whole list back with saveCustomItems straight away. buildTopItems replaces it with a
     * freshly loaded copy.
     */
    private ArrayList<ListItem> savedItems = new ArrayList<>();

    /**
     * Shared by all scene circle images. The view's tag holds the scene index written during
     * binding, as computed by toSceneSlot, so one listener serves every slot of every row.
     */
    private View.OnClickListener sceneClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            SceneCardClickEvent uiState = null;
            switch (v.getId()) {
                case R.id.circle_bg00:
                case R.id.circle_bg10:
                case R.id.circle_bg11:
                    // The tag is an Integer set in onBindViewHolder. For the right slot of the
                    // last row it can be one past the last scene, and the range check below
                    // filters that out, so a hidden slot does nothing when tapped.
                    int countIndex = (int)v.getTag();
                    if (countIndex < NoteBookManager.session.getLessonCount()) {
                        // Unlocked scenes post an open event. Locked ones post an unlock request
                        // carrying the same index instead.
                        if (NoteBookManager.session.isUnlocked(countIndex)) {
                            // On Lollipop and later the event also carries the view and its
                            // on-screen center. For example, a 200 by 200 view whose top-left is
                            // at (40, 900) gives (140, 1000). Older versions get only the index.
                            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                int[] loc = {0, 0};
                                v.getLocationOnScreen(loc);
                                loc[0] += v.getWidth() / 2;
                                loc[1] += v.getHeight() / 2;
                                uiState = new SceneCardClickEvent(countIndex, v, loc);
                                EventBus.getDefault().post(uiState);
                            } else {
                                uiState = new SceneCardClickEvent(countIndex);
                                EventBus.getDefault().post(uiState);
                            }

                        }
                        else {
                            // A locked scene only posts the request here. Nothing in the adapter
                            // changes until a subscriber updates the session and the row is
                            // rebound.
                            UiStateHolders.UnlockLessonEvent counterIndex = new UiStateHolders.UnlockLessonEvent(countIndex);
                            EventBus.getDefault().post(counterIndex);
                        }
                    }
                // The case above has no break, so it falls through to this default, which also
                // does nothing.
                default:
                    break;
            }
        }
    };


    /**
     * Scene indexes, not adapter positions, whose lock icon should play a one-time slide-out the
     * next time their slot is bound. Each entry is removed the moment its animation starts, so a
     * later rebind does not replay it.
     */
    private Set<Integer> animatingPositions = new HashSet<Integer>();

    // 在创建ViewHolder时调用
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Each branch inflates with attachToRoot false and lets RecyclerView attach the view
        // itself. A viewType outside the eight constants gets null, and that value can only come
        // from a top ListItem's priority.
        if (viewType == TYPE_SECTION_HEADER) {
            return new HomeListAdapter.SectionHeaderViewHolder(LayoutInflater.from(context).inflate(R.layout.main_list_item_section_header, parent, false));
        } else if (viewType == TYPE_MISSION_CARD) {
            return new HomeListAdapter.MissionCardViewHolder(LayoutInflater.from(context).inflate(R.layout.main_list_item_mission_card, parent, false));
        } else if (viewType == TYPE_SCENE_ONE) {
            return new HomeListAdapter.SceneOneViewHolder(LayoutInflater.from(context).inflate(R.layout.main_list_item_scene_item_one, parent, false));
        } else if (viewType == TYPE_SCENE_TWO) {
            return new HomeListAdapter.SceneTwoViewHolder(LayoutInflater.from(context).inflate(R.layout.main_list_item_scene_item_two, parent, false));
        } else if (viewType == TYPE_TOP) {
            return new TopPagerViewHolder(LayoutInflater.from(context).inflate(R.layout.main_list_item_top, parent, false));
        } else if (viewType == TYPE_CANNOT_REMOVE) {
            return new NonRemovableViewHolder(LayoutInflater.from(context).inflate(R.layout.main_list_item_cannot_remove, parent, false));
        } else if (viewType == TYPE_CAN_REMOVE) {
            return new RemovableViewHolder(LayoutInflater.from(context).inflate(R.layout.main_list_item_can_remove, parent, false));
        } else if (viewType == TYPE_TOP_SPACE) {
            return new TopSpaceViewHolder(LayoutInflater.from(context).inflate(R.layout.main_list_item_top_space, parent, false));
        }
        return null;
    }

    /**
     * Queues the unlock animation for a scene index. The caller must then rebind that row, for
     * example with refreshAll, for it to play. Marking the same index twice still plays the
     * animation once.
     */
    public void markForAnimation(int position) {
        if (!animatingPositions.contains(position)) {
            animatingPositions.add(position);
        }
    }

    /**
     * Nothing is built eagerly. The top list is built on the first getTopItemCount call.
     * missionCards stays empty until rebuildMissionCards or reloadAll runs, and until then mission
     * card rows still appear, counted from the quest list, but bindMissionCard leaves them
     * unbound.
     */
    public HomeListAdapter(Context context, RecyclerView recyclerView) {
        this.context = context;
        this.recyclerView = recyclerView;
        questManager = SyncManagerHolder.getInstance();
    }

    /**
     * From API 21 the drawable is set directly. Below that the resource is passed as a URI so
     * Fresco's own pipeline loads it into the SimpleDraweeView.
     */
    private void setSceneImage(SimpleDraweeView imageView, int resId) {
        if (Build.VERSION.SDK_INT >= 21) {
            imageView.setImageDrawable(ContextCompat.getDrawable(context, resId));
        } else {
            imageView.setImageURI(AppUtils.getResourceUri(resId));
        }
    }

    /**
     * Shows the divider and the step area as a pair. hideMissionSteps undoes it for cards without
     * a step area.
     */
    private void showMiddleSection(MissionCardViewHolder card) {
        card.dividerView.setVisibility(View.VISIBLE);
        card.middleSection.setVisibility(View.VISIBLE);
    }

    private void hideMissionSteps(MissionCardViewHolder card) {
        card.dividerView.setVisibility(View.GONE);
        card.middleSection.setVisibility(View.GONE);
    }

    /**
     * Rebuilds missionCards from today's quests, one CardData per quest in the same order. Quest
     * state is turned into ready-to-apply text, icon, color and visibility values, and binding
     * reads only these snapshots. Call it before any notify that should show new quest state. Int
     * fields left unset stay 0, which equals View.VISIBLE for visibility fields.
     */
    public void rebuildMissionCards() {
        this.missionCards.clear();

        for (int j = 0; j <  questManager.getTodayQuests().size(); j++) {
            CardData card = new CardData();
            Quest quest = (Quest) questManager.getTodayQuests().get(j);
            // Only on the quest's first day is the back button hidden. On every other day the
            // field keeps its default 0, which is View.VISIBLE.
            if (quest.getCurrentDay() == 0) {
                card.backButtonVisibility = View.INVISIBLE;
            }
            // Status drives most of the card: whether steps are listed, the title counter, the
            // reward look and which right-hand control shows.
            int status = quest.getDayStatus();
            card.iconRes = getMissionIconRes(quest.getPlanId());
            // Title rule: with no day count, the bare title; before the last day, the title plus a
            // day counter; otherwise the title plus a completed suffix. The counter shows the
            // current day for status 6 and the next day for any other status. For example,
            // currentDay 2 of 7 gives "Title 2/7" with status 6 and "Title 3/7" otherwise.
            if (quest.getDayCount() < 1) {
                card.titleText = quest.getTitle();
            }
            else if (quest.getCurrentDay() < quest.getDayCount()) {
                if (status == 6) {
                    card.titleText = String.format("%s %d/%d", quest.getTitle(), quest.getCurrentDay(), quest.getDayCount());
                } else {
                    card.titleText = String.format("%s %d/%d", quest.getTitle(), quest.getCurrentDay() + 1, quest.getDayCount());
                }
            }
            else {
                card.titleText = String.format("%s 达成", quest.getTitle());
            }
            card.pointsText = String.valueOf(quest.getPoints());
            // The remaining-time text feeds both time views on the card, and the tip message feeds
            // the hint switcher.
            card.subtitleText = quest.getRemainingText();
            card.hintText = quest.getTipMessage();
            // Steps are listed only for statuses 1 to 5, and only when the quest reports no
            // version mismatch. hasSteps below ignores the mismatch, so a mismatched quest in
            // those statuses keeps the step area visible but with every row hidden.
            card.isStepMission = isStepMission(status) && (!quest.isVersionMismatch());
            if (card.isStepMission) {
                card.stepCount = quest.getStepCount();
                card.steps = new ArrayList<>();

                // One StepData per step, built in step order so index i matches the i-th step row
                // of the card view. The view holds at most 15 rows, and bindMissionCard drops any
                // step beyond that.
                for (int i = 0; i < quest.getStepCount(); i++) {
                    StepData data = new StepData();

                    {
                        // A step of type 7 is never shown as a row. It still takes an index, so
                        // later steps keep their row position.
                        if (quest.getStepType(i) == 7) {
                            data.stepVisibility = View.GONE;
                        }
                        else {
                            data.stepVisibility = View.VISIBLE;
                        }
                    }

                    String title = quest.getStepTitle(i);
                    int dayState = quest.getDayState(i);
                    data.titleText = title;
                    // Icon by step type. Types not listed fall back to the info icon. Type 2 also
                    // prefixes the title with a label.
                    switch (quest.getStepType(i)) {
                        case 1:
                            data.iconRes = R.drawable.mission_card_icon_signin;
                            break;
                        case 2:
                            data.iconRes = R.drawable.mission_card_icon_share;
                            data.titleText = "分享：" + title;
                            break;
                        case 3:
                        case 5:
                        case 8:
                        case 9:
                        case 17:
                        case 23:
                        case 27:
                        case 29:
                            data.iconRes = R.drawable.mission_card_icon_win;
                            break;
                        case 4:
                        case 10:
                        case 12:
                        case 15:
                        case 16:
                        case 18:
                            data.iconRes = R.drawable.mission_card_icon_video;
                            break;
                        case 6:
                        case 21:
                            data.iconRes = R.drawable.mission_card_icon_challenge;
                            break;
                        case 11:
                            data.iconRes = R.drawable.mission_card_icon_info;
                            break;
                        case 13:
                            data.iconRes = R.drawable.mission_card_icon_handwrite;
                            break;
                        case 14:
                            data.iconRes = R.drawable.mission_card_icon_listen;
                            break;
                        case 19:
                            data.iconRes = R.drawable.mission_card_icon_voice;
                            break;
                        case 20:
                            data.iconRes = R.drawable.mission_card_icon_voice;
                            break;
                        case 25:
                        case 26:
                            data.iconRes = R.drawable.mission_card_icon_practice;
                            break;
                        default:
                            data.iconRes = R.drawable.mission_card_icon_info;
                            break;
                    }
                    // dayState sets the completion look. 3 shows a done icon and the earned
                    // points. 2 shows a gain-point icon with a label. 1 is the normal look. 0 is
                    // locked and grayed. Any other value keeps the type icon, a text color field
                    // of 0, and reward visibility 0, which is VISIBLE, with empty reward text.
                    data.locked = false;

                    switch (dayState) {
                        case 3:
                            data.iconRes = R.drawable.ic_done_yellow_24dp;
                            data.textColorRes = R.color.quest_text_color;
                            // Positive points show as "+" and the number, for example 15 gives
                            // "+15". Zero or fewer shows the "+N" placeholder instead.
                            if (quest.getDayPoints(i) > 0) {
                                data.rewardText = String.format("+%s", quest.getDayPoints(i));
                            } else {
                                data.rewardText = String.format("+N");
                            }
                            data.rewardVisibility = View.VISIBLE;
                            break;
                        case 2:
                            data.iconRes = R.drawable.mission_card_icon_gain_point;
                            data.textColorRes = R.color.quest_text_color;
                            data.rewardText = "得金";
                            data.rewardVisibility = View.VISIBLE;
                            break;
                        case 1:
                            data.textColorRes = R.color.quest_text_color;
                            data.rewardVisibility = View.GONE;
                            break;
                        case 0:
                            data.textColorRes = R.color.mission_card_lock_text_color;
                            data.rewardVisibility = View.GONE;
                            data.locked = true;
                            break;
                        default:
                            break;
                    }
                    // This runs after the dayState switch. Case 0 does not replace the icon, so
                    // the gray mapping always receives a type icon.
                    if (data.locked) {
                        data.iconRes = toGrayCardIcon(data.iconRes);
                    }
                    card.steps.add(data);
                }
            }
            else {
                card.stepCount = 0;
            }
            // hasSteps, unlike isStepMission, ignores the version mismatch flag. Both come from
            // the same status test.
            card.hasSteps = isStepMission(status);
            card.pointsText = String.valueOf(quest.getPoints());
            // Defaults reset before the status switch. Statuses not listed keep these values and
            // leave the gift, gold and points color fields at 0.
            card.finalPrizeVisibility = View.GONE;
            card.rewardGroupVisibility = View.VISIBLE;
            card.stepListVisibility = View.VISIBLE;
            card.firstArrowVisibility = View.GONE;
            card.submitVisibility = View.GONE;
            card.blinkAction = false;

            // Status picks the reward look and the right-hand control. 1 and 2 show an arrow on
            // the first step. 3 and 4 show a submit button. 5 shows a blinking action button. 6
            // shows a right arrow, or an action button for special quests past their day range. 7
            // shows a final prize instead of reward and steps. 8 grays the card and shows an
            // action button. 9 and 11 show an action button, and 10 shows nothing.
            switch (status) {
                case 1:
                case 2:
                    card.grayed = false;
                    card.giftIconRes = R.drawable.ic_gift_golden;
                    card.goldIconRes = R.drawable.mission_card_money;
                    card.pointsColorRes = R.color.reward_text_color_golden;
                    card.rightArrowVisibility = View.GONE;
                    card.actionButtonVisibility = View.GONE;
                    card.firstArrowVisibility = View.VISIBLE;
                    break;
                case 3:
                    card.grayed = false;
                    card.giftIconRes = R.drawable.ic_gift_golden;
                    card.goldIconRes = R.drawable.mission_card_money;
                    card.pointsColorRes = R.color.reward_text_color_golden;
                    card.rightArrowVisibility = View.GONE;
                    card.actionButtonVisibility = View.GONE;
                    card.submitVisibility = View.VISIBLE;
                    break;
                case 4:
                    card.grayed = false;
                    card.giftIconRes = R.drawable.ic_gift_golden;
                    card.goldIconRes = R.drawable.mission_card_money;
                    card.pointsColorRes = R.color.reward_text_color_golden;
                    card.rightArrowVisibility = View.GONE;
                    card.actionButtonVisibility = View.GONE;
                    card.submitVisibility = View.VISIBLE;
                    break;
                case 5:
                    card.grayed = false;
                    card.giftIconRes = R.drawable.ic_gift_golden;
                    card.goldIconRes = R.drawable.mission_card_money;
                    card.pointsColorRes = R.color.reward_text_color_golden;
                    card.rightArrowVisibility = View.GONE;
                    card.actionButtonVisibility = View.VISIBLE;
                    card.actionButtonText = "提交";
                    // Only status 5 sets blinkAction. bindMissionCard and setStepProgress turn it
                    // into a pulsing animation on the action button.
                    card.blinkAction = true;
                    break;
                case 6:
                    card.grayed = false;
                    card.giftIconRes = R.drawable.ic_gift_golden;
                    card.goldIconRes = R.drawable.mission_card_money;
                    card.pointsColorRes = R.color.reward_text_color_golden;

                    // Special quests show the action button only when the quest is past its day
                    // range. Otherwise they fall back to the right arrow, like ordinary quests.
                    if (Quest.isSpecialQuest(quest.getPlanId())) {
                        card.rightArrowVisibility = View.GONE;
                        if (quest.isDayOutOfRange()) {
                            card.actionButtonVisibility = View.VISIBLE;
                            card.actionButtonText = "加速";
                        }
                        else {
                            card.rightArrowVisibility = View.VISIBLE;
                            card.actionButtonVisibility = View.GONE;
                            card.actionButtonText = "";
                        }
                    } else {
                        card.rightArrowVisibility = View.VISIBLE;
                        card.actionButtonVisibility = View.GONE;
                        card.actionButtonText = "";
                    }
                    break;
                case 7:
                    card.grayed = false;
                    card.giftIconRes = R.drawable.ic_gift_golden;
                    card.goldIconRes = R.drawable.mission_card_money;
                    card.pointsColorRes = R.color.reward_text_color_golden;
                    card.rightArrowVisibility = View.GONE;
                    card.actionButtonVisibility = View.VISIBLE;
                    card.actionButtonText = "领取";
                    // The final prize group replaces both the reward group and the step list, so
                    // the card shrinks to title, prize and button.
                    card.finalPrizeVisibility = View.VISIBLE;
                    card.rewardGroupVisibility = View.GONE;
                    card.stepListVisibility = View.GONE;
                    break;
                case 8:
                    card.giftIconRes = R.drawable.ic_gift_gray;
                    card.goldIconRes = R.drawable.mission_card_money_gray;
                    card.pointsColorRes = R.color.reward_text_color_gray;
                    // Status 8 is the only one that sets grayed. It switches the reward icons and
                    // points color to gray, and below also the title icon.
                    card.grayed = true;
                    card.rightArrowVisibility = View.GONE;
                    card.actionButtonVisibility = View.VISIBLE;
                    card.actionButtonText = "复活";
                    break;
                case 9:
                    card.grayed = false;
                    card.giftIconRes = R.drawable.ic_gift_golden;
                    card.goldIconRes = R.drawable.mission_card_money;
                    card.pointsColorRes = R.color.reward_text_color_golden;
                    card.rightArrowVisibility = View.GONE;
                    card.actionButtonVisibility = View.VISIBLE;
                    card.actionButtonText = "升级";
                    break;
                case 10:
                    card.grayed = false;
                    card.giftIconRes = R.drawable.ic_gift_golden;
                    card.goldIconRes = R.drawable.mission_card_money;
                    card.pointsColorRes = R.color.reward_text_color_golden;
                    card.rightArrowVisibility = View.GONE;
                    card.actionButtonVisibility = View.GONE;
                    card.actionButtonText = "";
                    break;
                case 11:
                    card.grayed = false;
                    card.giftIconRes = R.drawable.ic_gift_golden;
                    card.goldIconRes = R.drawable.mission_card_money;
                    card.pointsColorRes = R.color.reward_text_color_golden;
                    card.rightArrowVisibility = View.GONE;
                    card.actionButtonVisibility = View.VISIBLE;
                    card.actionButtonText = "领取";
                    break;
                default:
                    break;
            }
            // Graying the title icon happens last, after getMissionIconRes picked the colored one.
            if (card.grayed) {
                card.iconRes = toGrayTaskIcon(card.iconRes);
            }
            missionCards.add(card);
        }
    }

    /**
     * Adapter position of the "my missions" header, placed right after the top cards. It is -1
     * when there are no quests today, and then that header and all mission cards are left out of
     * the list.
     */
    public int getMissionStartPosition() {
        if(questManager.getTodayQuests().size() > 0) {
            return getTopItemCount();
        }
        else {
            return -1;
        }
    }

    /**
     * Position of the "free levels" header. With T top cards and n quests unfolded it is T + n +
     * 1: header at T, cards at T+1 to T+n. Folded it is T + 1. With no quests the header sits at
     * T. Everything after it is scene rows.
     */
    public int getMissionEndPosition() {
        return getMissionStartPosition() >= 0 ? (getMissionStartPosition() + (isMissionFolded() ? 0 : questManager.getTodayQuests().size()) + 1) : getTopItemCount();
    }

    @Override
    public int getItemViewType(int position) {
        // Top cards use their own priority as the view type.
        if (position < getTopItemCount()) {
            return items.get(position).priority;
        }

        if (getMissionStartPosition() >= 0) {
            if (position == getTopItemCount()) {
                return TYPE_SECTION_HEADER;
            } else if (position < getMissionEndPosition()) {
                return TYPE_MISSION_CARD;
            } else if (position == getMissionEndPosition()) {
                return TYPE_SECTION_HEADER;
            } else if ((position - getMissionEndPosition() - 1) % 3 == 0) {
                return TYPE_SCENE_ONE;
            } else {
                return TYPE_SCENE_TWO;
            }
        }
        else {
            // With no quests the only header is the free-levels one at T, and scene rows follow
            // the same three-row pattern.
            if (position == getMissionEndPosition()) {
                return TYPE_SECTION_HEADER;
            } else if ((position - getMissionEndPosition() - 1) % 3 == 0) {
                return TYPE_SCENE_ONE;
            } else {
                return TYPE_SCENE_TWO;
            }
        }
    }

    /**
     * Statuses 1 to 5 are the ones whose cards show a step area. rebuildMissionCards also uses
     * this to set hasSteps.
     */
    public boolean isStepMission(int status) {
        switch (status) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
                return true;
            default:
                return false;
        }
    }


    /**
     * Maps a plan id to the card's title icon. Listed ids get a fixed icon. Special-quest ids fall
     * into range buckets of 10000, so 45000 uses the 40000 bucket. Ids 70000 to 79999 and 110001
     * break out early and keep the initial icon. Every other id, including special ones outside
     * the ranges, reaches the final assignment and gets the default task icon.
     */
    private int getMissionIconRes(int planId) {
        int ic = R.drawable.ic_task_center_brzj1_class;

        switch (planId) {
            case 5000:
                ic = R.drawable.ic_task_center_fifty;
                break;
            case 5004:
                ic = R.drawable.ic_task_center_handwriting;
                break;
            case 5007:
                ic = R.drawable.ic_task_center_pronunciation;
                break;
            case 5010:
            case 5020:
            case 5050:
                ic = R.drawable.ic_task_center_word_a;
                break;
            case 5013:
            case 5023:
            case 5053:
                ic = R.drawable.ic_task_center_word_b;
                break;
            case 5016:
            case 5026:
            case 5056:
                ic = R.drawable.ic_task_center_word_c;
                break;
            case 5210:
            case 5250:
            case 5290:
            case 5330:
            case 5370:
            case 5410:
            case 5450:
                ic = R.drawable.ic_task_center_recite_word_a;
                break;
            case 5220:
            case 5260:
            case 5270:
            case 5340:
            case 5380:
            case 5420:
            case 5460:
                ic = R.drawable.ic_task_center_recite_word_b;
                break;
            case 5230:
            case 5310:
            case 5350:
            case 5390:
            case 5430:
                ic = R.drawable.ic_task_center_recite_word_c;
                break;
            case 5240:
            case 5320:
            case 5360:
            case 5400:
            case 5440:
                ic = R.drawable.ic_task_center_recite_word_d;
                break;
            case 6010:
            case 6020:
                ic = R.drawable.ic_task_center_primary_talk_a;
                break;
            case 6013:
            case 6023:
                ic = R.drawable.ic_task_center_primary_talk_b;
                break;
            case 6016:
            case 6026:
                ic = R.drawable.ic_task_center_primary_talk_c;
                break;
            default:
                // A break inside these if blocks leaves the whole switch, which skips the default
                // assignment below. A special id that matches no range falls through to it.
                if (Quest.isSpecialQuest(planId)) {
                    if (planId >= 40000 && planId < 50000) {
                        ic = R.drawable.ic_task_center_fifty_class;
                        break;
                    }
                    if (planId >= 50000 && planId < 60000) {
                        ic = R.drawable.ic_task_center_brcj1_class;
                        break;
                    }
                    if (planId >= 60000 && planId < 70000) {
                        ic = R.drawable.ic_task_center_brcj2_class;
                        break;
                    }
                    if (planId >= 70000 && planId < 80000) {
                        break;
                    }
                    if (planId >= 80000 && planId < 90000) {
                        ic = R.drawable.ic_task_center_brzj2_class;
                        break;
                    }
                    if (planId >= 90000 && planId < 100000) {
                        ic = R.drawable.ic_task_center_n2_class;
                        break;
                    }
                    if (planId >= 100000 && planId < 110000) {
                        ic = R.drawable.ic_task_center_n1_class;
                        break;
                    }
                    if (planId >= 110000 && planId < 120000) {
                        // Id 110001 is excluded from its bucket and keeps the initial icon set at
                        // the top of the method.
                        if (planId == 110001) {
                            break;
                        }
                        ic = R.drawable.ic_task_center_gkry_class;
                        break;
                    }
                    if (planId >= 120000 && planId < 130000) {
                        ic = R.drawable.ic_task_center_v2dj1_class;
                        break;
                    }
                    if (planId >= 130000 && planId < 140000) {
                        ic = R.drawable.ic_task_center_v2dj2_class;
                        break;
                    }
                }
                // Default task icon.
                ic = R.drawable.ic_task_center_bg;
                break;
        }
        return ic;
    }

    @Override
    public int getItemCount() {
        // Positions 0 up to the free-levels header cover the top cards, the mission part and both
        // headers, which makes end + 1 items. The scene rows come after them.
        return getMissionEndPosition() + 1 + getSceneRowCount();
    }

    /**
     * Scene count of the current session, or 0 when no session is loaded. Binding code reads
     * NoteBookManager.session directly and applies its own null check.
     */
    private int getSceneTotal() {
        LessonProgress sessionSceneData = NoteBookManager.session;
        if (sessionSceneData != null) {
            return sessionSceneData.getLessonCount();
        } else {
            return 0;
        }
    }

    /**
     * Rows needed for a given number of scenes under the one-two-two pattern. Each full group of
     * five takes three rows, and a remainder r of 1 to 4 takes ceil((r + 1) / 2) rows. For
     * example, 12 scenes give 2 * 3 = 6 rows, plus ceil(3 / 2) = 2 rows for the last 2 scenes: a
     * single row and a double row whose right slot is hidden.
     */
    private int getSceneRowCount() {
        int total = getSceneTotal();
        int oneCountRow = total / 5 * 3;
        int twoCountRow = total % 5 != 0 ? (int) Math.ceil( (total % 5 + 1) / 2.0 ) : 0;
        return oneCountRow + twoCountRow;
    }

    /**
     * First scene index shown in a row. Rows 0 to 4 start at scenes 0, 1, 3, 5 and 6; for row 4
     * that is 8 - ceil(4 / 3) = 8 - 2 = 6. A double row shows this index and the next.
     */
    private int toSceneSlot(int row) {
        return row*2 - (int)Math.ceil(row/3.0f);
    }

    // 跳转到最后一张任务卡片
    public void scrollToMissionEnd() {
        // The header sits at the start position with the cards right after it, so start + card
        // count is the last card. Nothing happens when there are no quests.
        if (getMissionStartPosition() >=0) {
            recyclerView.smoothScrollToPosition(getMissionStartPosition() + missionCards.size());
        }
    }

    // 功能：添加卡片
    public void onItemAdded(final UiStateHolders.HomeCardAddEvent state) {
        final ListItem item = MainCardHelper.createItemOfType(state.code);
        if (!TextUtils.isEmpty(state.message)) {
            item.title = state.message;
        }
        if (!TextUtils.isEmpty(state.title)) {
            item.subTitle = state.title;
        }
        if (!TextUtils.isEmpty(state.detail)) {
            item.tag = state.detail;
        }
        // extraData is copied whether or not it is set. It travels back out in the click event.
        item.extraData = state.extra;
        MainCardHelper.applyCardStyle(item);

        // With no top cards yet, a spacer is inserted first and announced right away, so the later
        // insert has index 1 to land on.
        if (getTopItemCount() == 0) {
            ListItem spacer = new ListItem();
            spacer.priority = TYPE_TOP_SPACE;
            items.add(0, spacer);
            notifyItemInserted(0);
        }

        // Scrolling to the top first means the delayed insertion happens on screen.
        recyclerView.smoothScrollToPosition(0);

        // 布局先到位，动画延后
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                //修改默认Item动画效果
                jp.wasabeef.recyclerview.animators.SlideInDownAnimator animator =
                        new jp.wasabeef.recyclerview.animators.SlideInDownAnimator(new DecelerateInterpolator());
                // Slide-in from above over 1000 ms. The top card holders implement
                // AnimateViewHolder, so this animator runs their own add animations. The animator
                // stays set on the RecyclerView for every later change until onItemRemoved
                // installs another.
                animator.setAddDuration(1000);
                recyclerView.setItemAnimator(animator);

                // Only types MainCardHelper supports are persisted. Other cards last only until
                // the top list is rebuilt.
                if (MainCardHelper.isSupportedItemType(item.type)) {
                    savedItems.add(0, item);
                    MainCardHelper.saveCustomItems(savedItems);
                }

                // This runs 500 ms after the first check, so a spacer is added here only if the
                // top list was emptied in between.
                if (getTopItemCount() == 0) {
                    ListItem spacer = new ListItem();
                    spacer.priority = TYPE_TOP_SPACE;
                    items.add(0, spacer);
                }
                // Index 1 places the new card directly under the spacer, so the newest card is on
                // top.
                items.add(1, item);
                notifyItemInserted(1);
            }
        }, 500);
    }

    // 功能: 移除卡片
    public void onItemRemoved(final UiStateHolders.HomeCardRemoveEvent state) {
        // state.count is taken as an index into items. A negative value means search for the first
        // item whose type equals state.level. If none matches, position stays -1 and only the
        // persisted list and the handbook state are updated.
        int position = state.count;
        if (position < 0) {
            position = -1;
            for (int i = 0; i < items.size(); i++) {
                if (items.get(i).type == state.level) {
                    position = i;
                    break;
                }
            }
        }

        if (MainCardHelper.isSupportedItemType(state.level)) {
            for (int i = 0; i < savedItems.size(); i++) {
                ListItem item = savedItems.get(i);
                // Matching rule: when either side has no tag, the first saved card of that type is
                // removed; when both have tags, type and tag must both match. At most one saved
                // entry is removed per event, and the list is written back right away.
                if (TextUtils.isEmpty(state.name) || TextUtils.isEmpty(item.tag)) {
                    if (item.type == state.level) {
                        savedItems.remove(i);
                        MainCardHelper.saveCustomItems(savedItems);
                        break;
                    }
                }
                else if (item.type == state.level && item.tag.equals(state.name)) {
                    savedItems.remove(i);
                    MainCardHelper.saveCustomItems(savedItems);
                    break;
                }
            }


        }

        // Type 13 is the handbook card. Removing it also calls closeHandbookEntry, and
        // buildTopItems adds that card only while isHandbookEntryClosed is false.
        if (state.level == 13) {
            SyncManagerHolder.getInstance().closeHandbookEntry();
        }

        if (position >= 0) {
            //修改默认Item动画效果
            jp.wasabeef.recyclerview.animators.FadeInAnimator animator =
                    new jp.wasabeef.recyclerview.animators.FadeInAnimator(new AccelerateInterpolator());
            // 375 ms matches the fade-out length in the card holders' animateRemoveImpl.
            animator.setRemoveDuration(375);
            recyclerView.setItemAnimator(animator);

            items.remove(position);
            notifyItemRemoved(position);
            // When one item is left it is treated as the spacer and cleared too. The mission
            // header then moves up to position 0.
            if (items.size() == 1) {
                items.clear();
                notifyItemRemoved(0);
            }
        }
    }

    /**
     * Full rebuild: the top list from storage and current state, then the mission snapshots, then
     * a full notify. Use it whenever positions may have shifted.
     */
    public void reloadAll() {
        this.items = buildTopItems();
        this.rebuildMissionCards();
        notifyDataSetChanged();
    }

    /**
     * Rebuilds all mission snapshots but redraws only the given adapter position. That fits
     * changes that keep the quest count and the top list the same.
     */
    public void refreshMission(int position) {
        this.rebuildMissionCards();
        notifyItemChanged(position);
    }

    /**
     * Rebuilds the snapshots, then, if the card at posInList is attached, reapplies its step rows
     * from index step on through setStepProgress. A card that is not attached picks up the new
     * data on its next bind. The cast requires posInList to be a mission card position.
     */
    public void updateCardProgress(int posInList, int step) {
        rebuildMissionCards();
        MissionCardViewHolder v = (MissionCardViewHolder)recyclerView.findViewHolderForAdapterPosition(posInList);
        if(v != null) {
            v.setStepProgress(step);
        }
    }

    /**
     * Rebuilds the mission snapshots and redraws everything, which is needed when the quest count
     * changes.
     */
    public void refreshMissions() {
        this.rebuildMissionCards();
        notifyDataSetChanged();
    }

    /**
     * Redraws with the current data only. No snapshot is rebuilt, so quest changes are not picked
     * up.
     */
    public void refreshAll() {
        notifyDataSetChanged();
    }

    /**
     * Re-reads the three top-card flags and posts add or remove events for changes, instead of
     * editing items directly.
     */
    public void onSceneStateChanged() {
        boolean lastSceneBookState = this.hasSceneBook;
        boolean lastHandbookState = this.showHandbookEntry;
        boolean lastVoiceState = this.hasEventEntry;
        this.hasSceneBook = NoteBookManager.session.hasMastered();
        // Both calls need the context to be ActivityMainU1, as in buildTopItems.
        this.hasEventEntry = ((ActivityMainU1) context).hasWordsNeedingVoice();
        this.showHandbookEntry = !SyncManagerHolder.getInstance().isHandbookEntryClosed();

        // A newly mastered book adds a card. This branch skips the voice and handbook checks
        // below, so those changes are not acted on in this call even though the flags were
        // updated.
        if (!lastSceneBookState && this.hasSceneBook) {
            // The book "日语五十音" gets HomeCardAddEvent code 17. Every other book gets code 11 with the
            // message "自选复习".
            if (FileHelper.getBaseName(NoteBookManager.getNoteBook().GetBookName()).equals("日语五十音")) {
                recyclerView.smoothScrollToPosition(0);
                UiStateHolders.HomeCardAddEvent resultState = new UiStateHolders.HomeCardAddEvent();
                resultState.code = 17;
                EventBus.getDefault().post(resultState);
            } else {
                UiStateHolders.HomeCardAddEvent resultState = new UiStateHolders.HomeCardAddEvent();
                resultState.code = 11;
                resultState.message = "自选复习";
                EventBus.getDefault().post(resultState);
            }
        } else {
            // While the voice entry stays, the type-12 card's subtitle follows the current lesson
            // title. Only that card is redrawn, and only when the text changed.
            if (this.hasEventEntry) {
                ListItem eventListItem = null;
                int index = -1;
                for(int i = 0; i < items.size(); ++i) {
                    if (items.get(i).type == 12) {
                        eventListItem = items.get(i);
                        index = i;
                        break;
                    }
                }
                if (eventListItem != null) {
                    String sub = ((ActivityMainU1) this.context).getCurrentLessonTitle();
                    // sub is compared with equals, so getCurrentLessonTitle must not return null
                    // here.
                    if (!sub.equals(eventListItem.subTitle)) {
                        eventListItem.subTitle = sub;
                        notifyItemChanged(index);
                    }
                }
            }

            // The loss of an entry is posted as a HomeCardRemoveEvent carrying only the item type, not an
            // index.
            if (lastVoiceState && !this.hasEventEntry) {
                // Type 12 is the voice card that buildTopItems adds.
                UiStateHolders.HomeCardRemoveEvent state = new UiStateHolders.HomeCardRemoveEvent(12);
                EventBus.getDefault().post(state);
            }

            // The same applies to the handbook card, type 13, when its entry gets closed.
            if (lastHandbookState && !showHandbookEntry) {
                UiStateHolders.HomeCardRemoveEvent state = new UiStateHolders.HomeCardRemoveEvent(13);
                EventBus.getDefault().post(state);
            }
        }
    }

    /**
     * Builds a fresh top list. As side effects it reloads savedItems and refreshes the three
     * flags. Order: persisted cards first, then the mastered-book card (11), the voice card (12,
     * only when scheduled turns exist) and the handbook card (13), with a spacer in front when
     * anything was added. An empty result means no top section at all.
     */
    public ArrayList<ListItem> buildTopItems() {
        ArrayList<ListItem> result = new ArrayList<>();

        // savedItems is replaced rather than merged, so any unsaved in-memory change to it is
        // dropped here.
        this.savedItems = MainCardHelper.loadCustomItems();
        result.addAll(this.savedItems);

        this.hasSceneBook = NoteBookManager.session.hasMastered();
        this.hasEventEntry = ((ActivityMainU1) this.context).hasWordsNeedingVoice();
        this.showHandbookEntry = !SyncManagerHolder.getInstance().isHandbookEntryClosed();

        String bookName = NoteBookManager.getNoteBook().GetBookName();
        String bookTitle = FileHelper.getBaseName(bookName);

        if (hasSceneBook) {
            ListItem item = MainCardHelper.createItemOfType(11);
            result.add(item);
        }
        if (hasEventEntry && AppUtils.hasScheduledTurns()) {
            ListItem scoreListItem = MainCardHelper.createItemOfType(12);
            scoreListItem.subTitle = ((ActivityMainU1) this.context).getCurrentLessonTitle();
            result.add(scoreListItem);
        }

        if (showHandbookEntry) {
            ListItem handbookListItem = MainCardHelper.createItemOfType(13);
            result.add(handbookListItem);
        }

        if (result.size() > 0) {
            ListItem spacer = new ListItem();
            spacer.priority = TYPE_TOP_SPACE;
            result.add(0, spacer);
        }

        return result;
    }

    /**
     * Builds the top list on first use, since getItemViewType and getItemCount can run before
     * reloadAll.
     */
    public int getTopItemCount() {
        if (items == null) {
            items = buildTopItems();
        }
        return items.size();
    }

    /**
     * Read from UserPrefs on each call, so a change there shows on the next layout pass without
     * any cached copy to update.
     */
    private boolean isMissionFolded() {
        return UserPrefs.isFoldMission();
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof SectionHeaderViewHolder) {
            final HomeListAdapter.SectionHeaderViewHolder sectionHeaderViewHolder = (HomeListAdapter.SectionHeaderViewHolder) holder;
            // A header before the free-levels position can only be the mission header. It gets the
            // fold button, with an icon for the current fold state, and stays clickable so
            // hintToggleListener can fold or unfold the cards.
            if (getMissionStartPosition() >= 0 && position < getMissionEndPosition()) {
                sectionHeaderViewHolder.titleView.setText("我的任务");
                sectionHeaderViewHolder.foldButton.setVisibility(View.VISIBLE);
                sectionHeaderViewHolder.itemView.setClickable(true);

                if (isMissionFolded()) {
                    sectionHeaderViewHolder.foldButton.setImageResource(R.drawable.hide_mission_button);
                }
                else {
                    sectionHeaderViewHolder.foldButton.setImageResource(R.drawable.show_mission_button);
                }
            } else {
                sectionHeaderViewHolder.titleView.setText("自由闯关");
                sectionHeaderViewHolder.foldButton.setVisibility(View.GONE);
                sectionHeaderViewHolder.itemView.setClickable(false);
            }
            return;
        } else if (holder instanceof MissionCardViewHolder) {
            // The card index counts from the first card after the mission header. For example,
            // with 2 top cards the header is at position 2 and position 3 is card 0.
            final int index = position - (getMissionStartPosition() + 1);
            final MissionCardViewHolder card = (MissionCardViewHolder)holder;
            card.position = index;

            // Each step row is tagged "card-step", for example "1-3" for card 1, step 3, so
            // stepClickListener can recover both indexes from the clicked view.
            for(int i = 0; i < card.stepItems.size(); ++i) {
                String tag = String.format("%d-%d", index, i);
                card.stepItems.get(i).setTag(tag);
            }

            bindMissionCard(index, card);

            // Show hint blink to first item.
            if (index == 0) {
                // startHintBlink itself decides whether the loop runs.
                startHintBlink(card);
            }
            // Top spacing only above the first card, and bottom spacing below every card but the
            // last, compared against today's quest count.
            if (index == 0) {
                card.topSpaceView.setVisibility(View.VISIBLE);
            }
            else {
                card.topSpaceView.setVisibility(View.GONE);
            }
            if (index == questManager.getTodayQuests().size() - 1) {
                card.bottomSpaceView.setVisibility(View.GONE);
            }
            else {
                card.bottomSpaceView.setVisibility(View.VISIBLE);
            }
            return;
        } else if (holder instanceof SceneOneViewHolder) {
            final SceneOneViewHolder SceneOneViewHolder = (SceneOneViewHolder)holder;

            // Reset first because holders are recycled. Only the very last adapter item keeps the
            // bottom space.
            SceneOneViewHolder.bottomSpace.setVisibility(View.GONE);

            boolean isLastItem = position == getItemCount() - 1;
            if (isLastItem) {
                SceneOneViewHolder.bottomSpace.setVisibility(View.VISIBLE);
            }

            // Row index among the scene rows, counted from the free-levels header.
            int i = position - (getMissionEndPosition() + 1);
            LessonProgress sessionSceneData = NoteBookManager.session;
            // With no session or no scenes the row is left as it was, apart from the spacing set
            // above.
            if (sessionSceneData == null || sessionSceneData.getLessonCount() == 0) {
                AppUtils.logDebug("场景信息错误");
                return;
            }

            if ( i < 0 ) {
                return;
            }

            String bookName = sessionSceneData.getBookName();

            // 单数项
            int countIndex = toSceneSlot(i);
            // The tag is what sceneClickListener reads. The number text is overwritten by the
            // title a few lines below.
            SceneOneViewHolder.nameView.setText( String.format("%d", countIndex) );
            SceneOneViewHolder.circleImage.setTag(countIndex);

            // Unlocked scenes show their scene image and rating text. Locked ones show the lesson
            // icon, and the rating text is set INVISIBLE so it keeps its space.
            int stars = sessionSceneData.getLevel(countIndex);
            boolean unlocked = sessionSceneData.isUnlocked(countIndex);
            String sceneTitle = sessionSceneData.getDisplayTitle(countIndex);
            String sceneDisc = AppUtils.getRatingLabel(stars);
            int sceneIcon = AppUtils.getIconResId(bookName, countIndex);
            int lessonIcon = AppUtils.getLessonIconResId(bookName, countIndex);


            if (unlocked) {
                setSceneImage(SceneOneViewHolder.circleImage, sceneIcon);
                SceneOneViewHolder.descView.setVisibility(View.VISIBLE);
            }
            else {
                SceneOneViewHolder.descView.setVisibility(View.INVISIBLE);
                setSceneImage(SceneOneViewHolder.circleImage, lessonIcon);
            }
            SceneOneViewHolder.nameView.setText(sceneTitle);
            SceneOneViewHolder.descView.setText(sceneDisc);

            // A pending unlock for this scene. The lesson icon is drawn on the lock view and slid
            // out to the right over the newly set scene image, then hidden when the animation
            // ends. Removing the index first keeps the effect from replaying on the next bind.
            if (animatingPositions.contains(countIndex)) {
                animatingPositions.remove(countIndex);
                Drawable d = ContextCompat.getDrawable(context, lessonIcon);
                SceneOneViewHolder.lockIcon.setImageDrawable(d);
                SceneOneViewHolder.lockIcon.setVisibility(View.VISIBLE);
                Animation an = AnimationUtils.loadAnimation(context, R.anim.move_out_to_right);
                an.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        SceneOneViewHolder.lockIcon.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                // ZORDER_BOTTOM draws the animating lock view beneath other content while it
                // moves.
                an.setZAdjustment(Animation.ZORDER_BOTTOM);
                an.setInterpolator(new EaseCircularInInterpolator());
                SceneOneViewHolder.lockIcon.startAnimation(an);
            } else {
                SceneOneViewHolder.lockIcon.setVisibility(View.GONE);
            }
            return;
        } else if (holder instanceof SceneTwoViewHolder) {
            final SceneTwoViewHolder SceneTwoViewHolder = (SceneTwoViewHolder)holder;

            SceneTwoViewHolder.bottomSpace.setVisibility(View.GONE);

            boolean isLastItem = position == getItemCount() - 1;
            if (isLastItem) {
                SceneTwoViewHolder.bottomSpace.setVisibility(View.VISIBLE);
            }

            int i = position - (getMissionEndPosition() + 1);
            LessonProgress sessionSceneData = NoteBookManager.session;
            if (sessionSceneData == null || sessionSceneData.getLessonCount() == 0) {
                AppUtils.logDebug("场景信息错误");
                return;
            }

            String bookName = sessionSceneData.getBookName();

            // 左
            int countIndex = toSceneSlot(i);
            // Both slots are reset to visible because holders are recycled. Slots out of range are
            // hidden again just below.
            SceneTwoViewHolder.circleGroup1.setVisibility(View.VISIBLE);
            SceneTwoViewHolder.circleGroup2.setVisibility(View.VISIBLE);
            if (countIndex >= 0 && countIndex < getSceneTotal()) {
                SceneTwoViewHolder.nameView1.setText( String.format("%d", countIndex));
            } else {
                SceneTwoViewHolder.circleGroup1.setVisibility(View.INVISIBLE);
            }

            SceneTwoViewHolder.circleImage1.setTag(countIndex);

            // lessonIcon is shared by both halves. When the right slot is out of range it still
            // holds the left scene's icon.
            int lessonIcon;
            {
                int stars = sessionSceneData.getLevel(countIndex);
                boolean unlocked = sessionSceneData.isUnlocked(countIndex);
                String sceneTitle = sessionSceneData.getDisplayTitle(countIndex);
                String sceneDisc = AppUtils.getRatingLabel(stars);
                int sceneIcon = AppUtils.getIconResId(bookName, countIndex);
                lessonIcon = AppUtils.getLessonIconResId(bookName, countIndex);


                if (unlocked) {
                    setSceneImage(SceneTwoViewHolder.circleImage1, sceneIcon);
                    SceneTwoViewHolder.descView1.setVisibility(View.VISIBLE);
                }
                else {
                    SceneTwoViewHolder.descView1.setVisibility(View.INVISIBLE);
                    setSceneImage(SceneTwoViewHolder.circleImage1, lessonIcon);
                }
                SceneTwoViewHolder.nameView1.setText(sceneTitle);
                SceneTwoViewHolder.descView1.setText(sceneDisc);

                if (animatingPositions.contains(countIndex)) {
                    // Same one-time unlock slide as the single row, for the left slot.
                    animatingPositions.remove(countIndex);
                    {
                        Drawable d = ContextCompat.getDrawable(context, lessonIcon);
                        SceneTwoViewHolder.lockIcon1.setImageDrawable(d);
                        SceneTwoViewHolder.lockIcon1.setVisibility(View.VISIBLE);
                        Animation an = AnimationUtils.loadAnimation(context, R.anim.move_out_to_right);
                        an.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                SceneTwoViewHolder.lockIcon1.setVisibility(View.GONE);
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {

                            }
                        });
                        an.setZAdjustment(Animation.ZORDER_BOTTOM);
                        an.setInterpolator(new EaseCircularInInterpolator());
                        SceneTwoViewHolder.lockIcon1.startAnimation(an);
                    }
                } else {
                    SceneTwoViewHolder.lockIcon1.setVisibility(View.GONE);
                }
            }

            // 右
            countIndex = toSceneSlot(i) + 1;
            // The right slot shows the next scene. In the last row this can be one past the end.
            // For example, with 12 scenes row 7 puts scene 11 on the left and index 12 on the
            // right, which is hidden.
            if (countIndex >= 0 && countIndex < getSceneTotal()){
                int stars = sessionSceneData.getLevel(countIndex);
                boolean unlocked = sessionSceneData.isUnlocked(countIndex);
                String sceneTitle = sessionSceneData.getDisplayTitle(countIndex);
                String sceneDisc = AppUtils.getRatingLabel(stars);
                int sceneIcon = AppUtils.getIconResId(bookName, countIndex);
                lessonIcon = AppUtils.getLessonIconResId(bookName, countIndex);


                if (unlocked) {
                    setSceneImage(SceneTwoViewHolder.circleImage2, sceneIcon);
                    SceneTwoViewHolder.descView2.setVisibility(View.VISIBLE);
                }
                else {
                    SceneTwoViewHolder.descView2.setVisibility(View.INVISIBLE);
                    setSceneImage(SceneTwoViewHolder.circleImage2, lessonIcon);
                }

                SceneTwoViewHolder.nameView2.setText(sceneTitle);
                SceneTwoViewHolder.descView2.setText(sceneDisc);

            }
            else {
                SceneTwoViewHolder.circleGroup2.setVisibility(View.INVISIBLE);
            }
            // The tag is set even when the slot is hidden. sceneClickListener's range check
            // ignores such an index.
            SceneTwoViewHolder.circleImage2.setTag(countIndex);

            // The unlock slide for the right slot uses whatever lessonIcon was set last.
            if (animatingPositions.contains(countIndex)) {
                animatingPositions.remove(countIndex);
                {
                    Drawable d = ContextCompat.getDrawable(context, lessonIcon);
                    SceneTwoViewHolder.lockIcon2.setImageDrawable(d);
                    SceneTwoViewHolder.lockIcon2.setVisibility(View.VISIBLE);
                    Animation an = AnimationUtils.loadAnimation(context, R.anim.move_out_to_right);
                    an.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            SceneTwoViewHolder.lockIcon2.setVisibility(View.GONE);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                    an.setZAdjustment(Animation.ZORDER_BOTTOM);
                    an.setInterpolator(new EaseCircularInInterpolator());
                    SceneTwoViewHolder.lockIcon2.startAnimation(an);
                }
            } else {
                SceneTwoViewHolder.lockIcon2.setVisibility(View.GONE);
            }
            return;
        } else if (holder instanceof RemovableViewHolder) {
            final RemovableViewHolder mainViewHolder = (RemovableViewHolder)holder;
            // Top cards come first in the adapter, so the adapter position indexes items directly.
            final ListItem item = items.get(position);

            // highlight mirrors the layout. When set, the title is on the left and the icon on the
            // right, 40 and 39 dp from the edges; otherwise it is the reverse. removeRule exists
            // only from API 17, so older devices only add the new rule.
            RelativeLayout.LayoutParams trllp = (RelativeLayout.LayoutParams)mainViewHolder.titleGroup.getLayoutParams();
            RelativeLayout.LayoutParams irllp = (RelativeLayout.LayoutParams)mainViewHolder.iconView.getLayoutParams();
            if (item.highlight) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    trllp.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    irllp.removeRule(RelativeLayout.ALIGN_PARENT_LEFT);
                }
                trllp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                irllp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                trllp.leftMargin = AppUtils.dpToPx(context, 40.0f);
                trllp.rightMargin = 0;
                irllp.rightMargin = AppUtils.dpToPx(context, 39.0f);
                irllp.leftMargin = 0;
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    trllp.removeRule(RelativeLayout.ALIGN_PARENT_LEFT);
                    irllp.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                }
                trllp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                irllp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                trllp.rightMargin = AppUtils.dpToPx(context, 40.0f);
                trllp.leftMargin = 0;
                irllp.leftMargin = AppUtils.dpToPx(context, 39.0f);
                irllp.rightMargin = 0;
            }
            mainViewHolder.mainTitleView.setText(item.title);
            mainViewHolder.iconView.setImageResource(item.iconRes);
            mainViewHolder.backgroundView.setImageResource(item.bgRes);
            // A tap on the overlay posts the card's type with its extra data, its title, and its
            // tag as the subtitle.
            mainViewHolder.darkerOverlay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    UiStateHolders.HomeCardClickEvent pageState = new UiStateHolders.HomeCardClickEvent(item.type);
                    pageState.extra = item.extraData;
                    pageState.title = item.title;
                    pageState.subtitle = item.tag;
                    EventBus.getDefault().post(pageState);
                }
            });
            // An empty subtitle collapses its view, so the title group takes less height.
            if (TextUtils.isEmpty(item.subTitle)) {
                mainViewHolder.subTitleView.setVisibility(View.GONE);
            } else {
                mainViewHolder.subTitleView.setText(item.subTitle);
                mainViewHolder.subTitleView.setVisibility(View.VISIBLE);
            }

            // Stored so removeCard can post the card's type and tag.
            mainViewHolder.itemId = item.type;
            mainViewHolder.itemName = item.tag;
            // The close button asks for confirmation first. Only the positive button leads to
            // removeCard.
            mainViewHolder.closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    confirmRemoveCard(mainViewHolder);
                }
            });
        } else if (holder instanceof NonRemovableViewHolder) {
            final NonRemovableViewHolder mainViewHolder = (NonRemovableViewHolder)holder;
            // Same binding as the removable card, minus the close button and the stored identity.
            final ListItem item = items.get(position);

            RelativeLayout.LayoutParams trllp = (RelativeLayout.LayoutParams)mainViewHolder.titleGroup.getLayoutParams();
            RelativeLayout.LayoutParams irllp = (RelativeLayout.LayoutParams)mainViewHolder.iconView.getLayoutParams();
            if (item.highlight) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    trllp.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    irllp.removeRule(RelativeLayout.ALIGN_PARENT_LEFT);
                }
                trllp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                irllp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                trllp.leftMargin = AppUtils.dpToPx(context, 40.0f);
                trllp.rightMargin = 0;
                irllp.rightMargin = AppUtils.dpToPx(context, 39.0f);
                irllp.leftMargin = 0;
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    trllp.removeRule(RelativeLayout.ALIGN_PARENT_LEFT);
                    irllp.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                }
                trllp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                irllp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                trllp.rightMargin = AppUtils.dpToPx(context, 40.0f);
                trllp.leftMargin = 0;
                irllp.leftMargin = AppUtils.dpToPx(context, 39.0f);
                irllp.rightMargin = 0;
            }
            mainViewHolder.mainTitleView.setText(item.title);
            mainViewHolder.iconView.setImageResource(item.iconRes);
            mainViewHolder.backgroundView.setImageResource(item.bgRes);
            mainViewHolder.darkerOverlay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    UiStateHolders.HomeCardClickEvent pageState = new UiStateHolders.HomeCardClickEvent(item.type);
                    pageState.extra = item.extraData;
                    pageState.title = item.title;
                    pageState.subtitle = item.tag;
                    EventBus.getDefault().post(pageState);
                }
            });

            if (TextUtils.isEmpty(item.subTitle)) {
                mainViewHolder.subTitleView.setVisibility(View.GONE);
            } else {
                mainViewHolder.subTitleView.setText(item.subTitle);
                mainViewHolder.subTitleView.setVisibility(View.VISIBLE);
            }
        }

    }

    /**
     * hintActive keeps the first-step press loop running. It is set when the hint is not yet
     * recorded in UserPrefs, and cleared by a step tap or by a bind with no visible first step.
     * The two Runnable fields hold the current loop's tasks.
     */
    private boolean hintActive = false;
    Runnable releaseHintTask = null;
    Runnable pressHintTask = null;

    private void startHintBlink(final MissionCardViewHolder card) {
        // The hint is recorded as shown the moment the loop is first turned on. A later call does
        // not turn it on again once it has been cleared.
        if(!UserPrefs.isUserHint("hint_quest_first_click_hint")) {
            UserPrefs.setUserHint(true, "hint_quest_first_click_hint");
            hintActive = true;
        }

        // No first step row means nothing to press, so the loop is switched off.
        if(card.stepItems == null || card.stepItems.size() == 0 || card.stepItems.get(0) == null) {
            hintActive = false;
            return;
        }

        final View firstStep = card.stepItems.get(0);

        // Item在屏幕内时，做提示动画
        if(firstStep.getVisibility() != View.VISIBLE) {
            hintActive = false;
            return;
        }

        // Press and release alternate every 1000 ms by posting each other. Each task stops if the
        // loop is off or if it is no longer the stored task. A rebind that creates new tasks
        // therefore ends the old chain instead of running two at once.
        pressHintTask = new Runnable() {
            @Override
            public void run() {
                if(!hintActive || pressHintTask != this) {
                    return;
                }
                firstStep.setPressed(true);
                ViewCompat.postOnAnimationDelayed(firstStep, releaseHintTask, 1000);
            }
        };

        releaseHintTask = new Runnable() {
            @Override
            public void run() {
                if(!hintActive || releaseHintTask != this) {
                    return;
                }
                firstStep.setPressed(false);
                ViewCompat.postOnAnimationDelayed(firstStep, pressHintTask, 1000);
            }
        };

        // The first press comes after 250 ms. When hintActive is false nothing is scheduled, and
        // any older chain stops at its next check.
        if(hintActive) {
            Handler handler = new Handler();
            handler.postDelayed(pressHintTask, 250);
        }
    }

    /**
     * Applies one CardData snapshot to a holder. When the snapshot list is shorter than the index,
     * as happens before rebuildMissionCards has run, it returns without touching the views.
     */
    private void bindMissionCard(int index, MissionCardViewHolder card) {

        if(index >= missionCards.size()) {
            return;
        }

        CardData cardData = missionCards.get(index);

        card.titleBgImage.setImageResource(cardData.iconRes);
        {
            card.questTitleView.setText(cardData.titleText);
            card.pointsView.setText(cardData.pointsText);

            card.limitTimeView.setText(cardData.subtitleText);
            card.limitTimeView2.setText(cardData.subtitleText);

            if (cardData.isStepMission) {
                int i = 0;
                // Binds steps up to the smaller of the card's 15 rows and the snapshot's step
                // count, then hides every remaining row so a recycled holder shows no leftover
                // steps.
                for (i = 0; i < cardData.stepCount && i < card.stepTitleViews.size(); i++) {
                    if(i < cardData.steps.size()) {
                        bindMissionStep(i, cardData.steps.get(i), card);
                    }
                }

                for (; i < card.stepItems.size(); i++) {
                    card.stepItems.get(i).setVisibility(View.GONE);
                }

                showMiddleSection(card);
            } else if (cardData.hasSteps) {
                for (int i = 0; i < card.stepItems.size(); i++) {
                    card.stepItems.get(i).setVisibility(View.GONE);
                }
                showMiddleSection(card);
            } else {
                hideMissionSteps(card);
            }
        }

        card.firstItemArrow.setVisibility(cardData.firstArrowVisibility);
        card.backButton.setVisibility(cardData.backButtonVisibility);
        card.submitButton.setVisibility(cardData.submitVisibility);

        // Show hint switcher.
        card.hintSwitcher.clearAnimation();
        // setText on a TextSwitcher puts the text on its other child and switches to it. The
        // animation is cleared first so no earlier switch is still running.
        card.hintSwitcher.setText(cardData.hintText);

        card.pointsView.setText(cardData.pointsText);
        card.finalPrizeGroup.setVisibility(cardData.finalPrizeVisibility);
        card.rewardGroup.setVisibility(cardData.rewardGroupVisibility);
        card.stepListContainer.setVisibility(cardData.stepListVisibility);
        card.giftImage.setImageDrawable(ContextCompat.getDrawable(context, cardData.giftIconRes));
        card.goldImage.setImageDrawable(ContextCompat.getDrawable(context, cardData.goldIconRes));
        card.pointsView.setTextColor(context.getResources().getColor(cardData.pointsColorRes));
        card.rightArrowGroup.setVisibility(cardData.rightArrowVisibility);
        card.actionButton.setVisibility(cardData.actionButtonVisibility);
        card.actionButton.setText(cardData.actionButtonText);

        // Status 5 cards pulse their action button until the finish-day hint is recorded in
        // UserPrefs. The pulse scales from 1.0 to 1.2 around the center, 800 ms each way, with no
        // end. Any other case clears a pulse left from a previous binding of the recycled holder.
        Animation animation = null;
        if(cardData.blinkAction && !UserPrefs.isUserHint("hint_quest_finish_day_hint")) {
            animation = new ScaleAnimation(1.0f, 1.2f, 1.0f, 1.2f, Animation.RELATIVE_TO_SELF,0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            animation.setDuration(800);
            animation.setStartOffset(0);
            animation.setRepeatMode(Animation.REVERSE);
            animation.setRepeatCount(Animation.INFINITE);
        }
        if (animation != null) {
            card.actionButton.startAnimation(animation);
        } else {
            card.actionButton.clearAnimation();
        }

        // Forces redraws of the views whose drawables, text or color changed.
        card.giftImage.invalidate();
        card.goldImage.invalidate();
        card.pointsView.invalidate();
        card.titleBgImage.invalidate();
        card.hintSwitcher.invalidate();
        card.contentGroup.invalidate();
        card.cardGroup.invalidate();
    }

    /**
     * Applies one StepData to row cardIndex. The four view lists are parallel, so the same index
     * picks the row, title, reward and icon. The index must be below 15.
     */
    private void bindMissionStep(int cardIndex, StepData item, MissionCardViewHolder card) {
        TextView rewardTextView = card.stepRewardViews.get(cardIndex);
        ImageView stepIcon = card.stepIconViews.get(cardIndex);
        TextView titleTextView1 = card.stepTitleViews.get(cardIndex);

        card.stepItems.get(cardIndex).setVisibility(item.stepVisibility);
        titleTextView1.setTextColor(context.getResources().getColor(item.textColorRes));
        titleTextView1.setText(item.titleText);

        rewardTextView.setVisibility(item.rewardVisibility);
        rewardTextView.setText(item.rewardText);

        stepIcon.setImageResource(item.iconRes);
    }

    /**
     * Gray variant of a step icon. Icons without a listed gray variant, including the practice
     * icon, map to the gray practice icon.
     */
    private int toGrayCardIcon(int ic) {
        switch (ic) {
            case R.drawable.mission_card_icon_challenge:
                ic = R.drawable.mission_card_icon_challenge_gray;
                break;
            case R.drawable.mission_card_icon_signin:
                ic = R.drawable.mission_card_icon_signin_gray;
                break;
            case R.drawable.mission_card_icon_share:
                ic = R.drawable.mission_card_icon_share_gray;
                break;
            case R.drawable.mission_card_icon_sub:
                ic = R.drawable.mission_card_icon_sub_gray;
                break;
            case R.drawable.mission_card_icon_win:
                ic = R.drawable.mission_card_icon_win_gray;
                break;
            case R.drawable.mission_card_icon_learn:
                ic = R.drawable.mission_card_icon_learn_gray;
                break;

            case R.drawable.mission_card_icon_info:
                ic = R.drawable.mission_card_icon_info_gray;
                break;
            case R.drawable.mission_card_icon_video:
                ic = R.drawable.mission_card_icon_video_gray;
                break;
            case R.drawable.mission_card_icon_voice:
                ic = R.drawable.mission_card_icon_voice_gray;
                break;

            case R.drawable.mission_card_icon_handwrite:
                ic = R.drawable.mission_card_icon_handwrite_gray;
                break;
            case R.drawable.mission_card_icon_listen:
                ic = R.drawable.mission_card_icon_listen_gray;
                break;
            default:
                ic = R.drawable.mission_card_icon_practice_gray;
                break;
        }
        return ic;
    }

    /**
     * Gray variant of a card title icon. Anything not listed, including the default task icon,
     * maps to the gray fifty icon.
     */
    private int toGrayTaskIcon(int ic){
        switch (ic) {
            case R.drawable.ic_task_center_word_a:
                ic = R.drawable.ic_task_center_word_a_gray;
                break;
            case R.drawable.ic_task_center_word_b:
                ic = R.drawable.ic_task_center_word_b_gray;
                break;
            case R.drawable.ic_task_center_word_c:
                ic = R.drawable.ic_task_center_word_c_gray;
                break;
            case R.drawable.ic_task_center_fifty:
                ic = R.drawable.ic_task_center_fifty_gray;
                break;
            case R.drawable.ic_task_center_handwriting:
                ic = R.drawable.ic_task_center_handwriting_gray;
                break;
            case R.drawable.ic_task_center_pronunciation:
                ic = R.drawable.ic_task_center_pronunciation_gray;
                break;
            case R.drawable.ic_task_center_recite_word_a:
                ic = R.drawable.ic_task_center_recite_word_a_gray;
                break;
            case R.drawable.ic_task_center_recite_word_b:
                ic = R.drawable.ic_task_center_recite_word_b_gray;
                break;
            case R.drawable.ic_task_center_recite_word_c:
                ic = R.drawable.ic_task_center_recite_word_c_gray;
                break;
            case R.drawable.ic_task_center_recite_word_d:
                ic = R.drawable.ic_task_center_recite_word_d_gray;
                break;
            case R.drawable.ic_task_center_brcj1_class:
                ic = R.drawable.ic_task_center_brcj1_class_gray;
                break;
            case R.drawable.ic_task_center_brcj2_class:
                ic = R.drawable.ic_task_center_brcj2_class_gray;
                break;
            case R.drawable.ic_task_center_brzj1_class:
                ic = R.drawable.ic_task_center_brzj1_class_gray;
                break;
            case R.drawable.ic_task_center_brzj2_class:
                ic = R.drawable.ic_task_center_brzj2_class_gray;
                break;
            case R.drawable.ic_task_center_fifty_class:
                ic = R.drawable.ic_task_center_fifty_class_gray;
                break;
            case R.drawable.ic_task_center_gkry_class:
                ic = R.drawable.ic_task_center_gkry_class_gray;
                break;
            case R.drawable.ic_task_center_n1_class:
                ic = R.drawable.ic_task_center_n1_class_gray;
                break;
            case R.drawable.ic_task_center_n2_class:
                ic = R.drawable.ic_task_center_n2_class_gray;
                break;
            case R.drawable.ic_task_center_primary_talk_a:
                ic = R.drawable.ic_task_center_primary_talk_a_gray;
                break;
            case R.drawable.ic_task_center_primary_talk_b:
                ic = R.drawable.ic_task_center_primary_talk_b_gray;
                break;
            case R.drawable.ic_task_center_primary_talk_c:
                ic = R.drawable.ic_task_center_primary_talk_c_gray;
                break;
            case R.drawable.ic_task_center_v2dj1_class:
                ic = R.drawable.ic_task_center_v2dj1_class_gray;
                break;
            case R.drawable.ic_task_center_v2dj2_class:
                ic = R.drawable.ic_task_center_v2dj2_class_gray;
                break;
            default:
                ic = R.drawable.ic_task_center_fifty_gray;
                break;
        }
        return ic;
    }

        /**
         * Header used for both sections. onBindViewHolder sets the title, fold button and
         * clickability for each position.
         */
        private class SectionHeaderViewHolder extends RecyclerView.ViewHolder {
        public TextView titleView;
        public ImageView foldButton;

        public SectionHeaderViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.sectionTitleTextView);
            foldButton = (ImageView)itemView.findViewById(R.id.foldMissionButton);
            itemView.setOnClickListener(hintToggleListener);
        }
    }

    /**
     * Non-removable top card. It implements the animators library's AnimateViewHolder, so
     * SlideInDownAnimator and FadeInAnimator run these custom animations for it.
     */
    private class NonRemovableViewHolder extends RecyclerView.ViewHolder implements jp.wasabeef.recyclerview.animators.holder.AnimateViewHolder {
        public ImageView backgroundView;
        public ImageView iconView;
        public ViewGroup titleGroup;
        public TextView mainTitleView;
        public TextView subTitleView;
        public View darkerOverlay;
        public CardView cardView;

        public NonRemovableViewHolder(View itemView) {
            super(itemView);
            cardView = (CardView)itemView.findViewById(R.id.itemCardView);
            iconView = (ImageView) itemView.findViewById(R.id.iconImageView);
            backgroundView = (ImageView) itemView.findViewById(R.id.backgroundImageView);
            titleGroup = (ViewGroup) itemView.findViewById(R.id.titleViewGroup);
            mainTitleView = (TextView) itemView.findViewById(R.id.mainTitleTextView);
            subTitleView = (TextView) itemView.findViewById(R.id.subTitleTextView);
            darkerOverlay = itemView.findViewById(R.id.darkerView);
        }

        @Override
        public void preAnimateAddImpl(RecyclerView.ViewHolder itemHolder) {
            // Starts one card height plus 11 dp above its slot, fully out of view, with icon and
            // title transparent.
            float height = (float) (-1 * itemView.getHeight() - AppUtils.dpToPx(context, 11.0f));
            itemView.setTranslationY(height);
            iconView.setAlpha(0.0f);
            mainTitleView.setAlpha(0.0f);
        }

        @Override
        public void preAnimateRemoveImpl(RecyclerView.ViewHolder holder) {}

        @Override
        public void animateAddImpl(RecyclerView.ViewHolder viewHolder, Animator.AnimatorListener listener) {
            // Slides down over 1000 ms while the icon and title fade in over 2000 ms, so the text
            // appears after the card has landed.
            itemView.animate()
                    .translationY(0.0f).setDuration(1000)
                    .setListener(listener)
                    .start();
            iconView.animate().alpha(1.0f).setDuration(2000).setListener(listener).start();
            mainTitleView.animate().alpha(1.0f).setDuration(2000).setListener(listener).start();
        }

        @Override
        public void animateRemoveImpl(RecyclerView.ViewHolder viewHolder, Animator.AnimatorListener listener) {
            // Fades the whole card over 375 ms, matching the remove duration set in onItemRemoved.
            itemView.animate()
                    .alpha(0.0f).setDuration(375)
                    .setListener(listener)
                    .start();
        }
    }

    /**
     * Removable top card. itemId and itemName identify it for removal. Its add animation slides
     * without any fade.
     */
    private class RemovableViewHolder extends RecyclerView.ViewHolder implements jp.wasabeef.recyclerview.animators.holder.AnimateViewHolder {
        public int itemId;
        public String itemName;
        public ImageView iconView;
        public ImageView backgroundView;
        public ViewGroup titleGroup;
        public TextView mainTitleView;
        public TextView subTitleView;
        public View darkerOverlay;
        public CardView cardView;
        public ViewGroup closeButton;

        public RemovableViewHolder(View itemView) {
            super(itemView);
            cardView = (CardView) itemView.findViewById(R.id.itemCardView);
            iconView = (ImageView) itemView.findViewById(R.id.iconImageView);
            backgroundView = (ImageView) itemView.findViewById(R.id.backgroundImageView);
            titleGroup = (ViewGroup) itemView.findViewById(R.id.titleViewGroup);
            mainTitleView = (TextView) itemView.findViewById(R.id.mainTitleTextView);
            subTitleView = (TextView) itemView.findViewById(R.id.subTitleTextView);
            closeButton = (ViewGroup) itemView.findViewById(R.id.closeBtn);
            darkerOverlay = itemView.findViewById(R.id.darkerView);
        }

        @Override
        public void preAnimateAddImpl(RecyclerView.ViewHolder itemHolder) {
            float height = (float) (-1 * itemView.getHeight() - AppUtils.dpToPx(context, 11.0f));
            itemView.setTranslationY(height);
        }

        @Override
        public void preAnimateRemoveImpl(RecyclerView.ViewHolder holder) {}

        @Override
        public void animateAddImpl(RecyclerView.ViewHolder viewHolder, Animator.AnimatorListener listener) {
            itemView.animate().translationY(0.0f).setDuration(1000).setListener(listener).start();
        }

        @Override
        public void animateRemoveImpl(RecyclerView.ViewHolder viewHolder, Animator.AnimatorListener listener) {
            itemView.animate().alpha(0.0f).setDuration(375).setListener(listener).start();
        }
    }

    /**
     * Double scene row: suffix 1 is the left slot and 2 the right. Both images share the press
     * filter and the scene click listener. The lock icons start hidden and appear only while an
     * unlock animation plays.
     */
    private class SceneTwoViewHolder extends RecyclerView.ViewHolder {
        TextView nameView1;
        TextView nameView2;
        ViewGroup circleGroup1;
        ViewGroup circleGroup2;

        SimpleDraweeView circleImage2;
        SimpleDraweeView circleImage1;

        ImageView lockIcon1;
        ImageView lockIcon2;
        TextView descView1;
        TextView descView2;
        View bottomSpace;

        public SceneTwoViewHolder(View v) {
            super(v);
            nameView1 = (TextView) v.findViewById(R.id.scene_name_textview10);
            nameView2 = (TextView) v.findViewById(R.id.scene_name_textview11);
            circleGroup1 = (ViewGroup) v.findViewById(R.id.circleGroup10);
            circleGroup2 = (ViewGroup) v.findViewById(R.id.circleGroup11);
            circleImage1 = (SimpleDraweeView) v.findViewById(R.id.circle_bg10);
            circleImage2 = (SimpleDraweeView) v.findViewById(R.id.circle_bg11);
            lockIcon1 = (ImageView) v.findViewById(R.id.circle_lock10);
            lockIcon2 = (ImageView)v.findViewById(R.id.circle_lock11);
            descView1 = (TextView)v.findViewById(R.id.scene_discription_textview10);
            descView2 = (TextView)v.findViewById(R.id.scene_discription_textview11);
            bottomSpace = v.findViewById(R.id.bottomSpace);
            circleImage1.setOnTouchListener(cardTouchListener);
            circleImage2.setOnTouchListener(cardTouchListener);
            circleImage1.setOnClickListener(sceneClickListener);
            circleImage2.setOnClickListener(sceneClickListener);
            lockIcon1.setVisibility(View.GONE);
            lockIcon2.setVisibility(View.GONE);
        }
    }

    /**
     * Single scene row. It uses the same press filter, click listener and hidden-lock setup as the
     * double row.
     */
    private class SceneOneViewHolder extends RecyclerView.ViewHolder {
        TextView nameView;
        SimpleDraweeView circleImage;
        ImageView lockIcon;
        TextView descView;
        View bottomSpace;

        public SceneOneViewHolder(View v) {
            super(v);
            nameView = (TextView) v.findViewById(R.id.scene_name_textview00);
            circleImage = (SimpleDraweeView) v.findViewById(R.id.circle_bg00);
            lockIcon = (ImageView) v.findViewById(R.id.circle_lock00);
            descView = (TextView)v.findViewById(R.id.scene_discription_textview00);
            bottomSpace = v.findViewById(R.id.bottomSpace);

            circleImage.setOnTouchListener(cardTouchListener);
            circleImage.setOnClickListener(sceneClickListener);
            lockIcon.setVisibility(View.GONE);
        }
    }

    /**
     * Empty spacer at the top of the top-card section. It needs no binding.
     */
    private class TopSpaceViewHolder extends RecyclerView.ViewHolder {
        public TopSpaceViewHolder(View v) {
            super(v);
        }
    }

    /**
     * Top pager row. It holds a ViewPager of fragments supplied by MainPagerAdapter, with tabs
     * that follow it. Everything is set up once per holder, so binding does nothing for it.
     */
    private class TopPagerViewHolder extends RecyclerView.ViewHolder {
        public TabLayout tabLayout;
        public ViewPager photoPager;
        public MainPagerAdapter photoAdapter;


        public TopPagerViewHolder(View v) {
            super(v);
            photoPager = (ViewPager) v.findViewById(R.id.photos_viewpager);

            tabLayout = (TabLayout) v.findViewById(R.id.tab_layout);
            photoAdapter = new MainPagerAdapter(((ActivityMainU1) context).getSupportFragmentManager());
            photoPager.setAdapter(photoAdapter);

            // The true flag makes the tabs refresh when the pager adapter's content changes.
            tabLayout.setupWithViewPager(photoPager, true);
        }
    }

    /**
     * Snapshot of one mission card, built by rebuildMissionCards. Visibility fields hold View
     * constants, and an unset int field stays 0, which is View.VISIBLE.
     */
    private class CardData {
        boolean grayed; // icon shown in gray
        int iconRes; // title background icon
        String hintText = "";
        String titleText = "";
        String subtitleText = ""; // time limit text
        String pointsText = "";
        int finalPrizeVisibility;
        int rewardGroupVisibility;
        int stepListVisibility;
        String actionButtonText = "";
        int giftIconRes;
        int goldIconRes;
        int pointsColorRes;
        int rightArrowVisibility;
        int actionButtonVisibility;
        boolean hasSteps;
        boolean isStepMission; // steps are listed on the card
        int stepCount;
        boolean blinkAction;
        ArrayList<StepData> steps;
        int firstArrowVisibility;
        int submitVisibility;
        int backButtonVisibility;
    }

    /**
     * Snapshot of one step row, built by rebuildMissionCards and applied by bindMissionStep.
     */
    private class StepData {
        int stepVisibility;
        int iconRes;
        boolean locked;
        int textColorRes;
        String titleText = "";
        int rewardVisibility;
        String rewardText = "";
    }

    /**
     * Mission snapshots, with index aligned to getTodayQuests. The list is empty until
     * rebuildMissionCards runs.
     */
    private ArrayList<CardData> missionCards = new ArrayList<>();
    /**
     * Holds a mission card with up to 15 step rows. position is the card index, not the adapter
     * position. It is set on each bind and read by click handling and setStepProgress.
     */
    private class MissionCardViewHolder extends RecyclerView.ViewHolder {
        /**
         * Action codes sent with MissionCardActionEvent. -1 is used for unknown views.
         */
        public static final int ACTION_TIME_LIMIT = 1;
        public static final int ACTION_SUBMIT = 2;
        public static final int ACTION_REWARD = 3;
        public static final int ACTION_DEFAULT = 4;

        int position;
        ArrayList<ViewGroup> stepItems;

        ArrayList<TextView> stepTitleViews;
        ArrayList<TextView> stepRewardViews;
        ArrayList<ImageView> stepIconViews;

        TextView submitButton;

        Button actionButton;
        ViewGroup timeLimitGroup2;
        TextView limitTimeView2;
        ImageView firstItemArrow;
        View topSpaceView;
        View bottomSpaceView;

        RelativeLayout backButton;
        TextView   questTitleView;
        ViewGroup timeLimitGroup;
        TextView limitTimeView;
        TextView pointsView;
        ViewGroup finalPrizeGroup;
        ViewGroup rightArrowGroup;
        ViewGroup rewardGroup;

        ImageView giftImage;
        ImageView goldImage;
        ImageView titleBgImage;
        View dividerView;
        TextSwitcher hintSwitcher;
        TextView hintView1;
        TextView hintView2;
        ViewGroup hintContainer;
        ViewGroup stepListContainer;
        ViewGroup middleSection;
        CardView cardGroup;
        ViewGroup contentGroup;

        public MissionCardViewHolder(View itemView) {
            super(itemView);
            // Bind views.
            bindViews(itemView);
        }

        private void bindViews(View itemView) {
            hintContainer = itemView.findViewById(R.id.hintContainer);
            finalPrizeGroup = (ViewGroup) itemView.findViewById(R.id.finalPrizeViewGroup);

            hintSwitcher = itemView.findViewById(R.id.questHintTextSwitcher);
            hintView1 = itemView.findViewById(R.id.questHint1TextView);
            hintView2 = itemView.findViewById(R.id.questHint2TextView);
            ((ViewGroup)hintView1.getParent()).removeView(hintView1);
            ((ViewGroup)hintView2.getParent()).removeView(hintView2);
            // A view that has a parent cannot be added elsewhere, so both hint views are first
            // detached from the inflated layout. A TextSwitcher accepts only two children, and
            // these are the two.
            hintSwitcher.addView(hintView1);
            hintSwitcher.addView(hintView2);

            rightArrowGroup = (ViewGroup)itemView.findViewById(R.id.rightArrowViewGroup);
            // Every card-level control shares cardClickListener, which tells them apart by view
            // id.
            hintContainer.setOnClickListener(cardClickListener);

            actionButton = (Button)itemView.findViewById(R.id.actionButton);
            actionButton.setOnClickListener(cardClickListener);

            timeLimitGroup = itemView.findViewById(R.id.timeLimitGroup);
            timeLimitGroup.setOnClickListener(cardClickListener);
            timeLimitGroup2 = itemView.findViewById(R.id.timeLimitGroup2);
            timeLimitGroup2.setOnClickListener(cardClickListener);

            questTitleView = (TextView)itemView.findViewById(R.id.quest_title);
            backButton = itemView.findViewById(R.id.mission_back_button);
            backButton.setOnClickListener(cardClickListener);
            limitTimeView2 = (TextView)itemView.findViewById(R.id.limitTime2);
            limitTimeView = (TextView)itemView.findViewById(R.id.limitTime);
            rewardGroup = itemView.findViewById(R.id.questRewardGroup);
            rewardGroup.setOnClickListener(cardClickListener);
            titleBgImage = itemView.findViewById(R.id.titleBgImageView);
            giftImage = itemView.findViewById(R.id.giftImageView);
            goldImage = itemView.findViewById(R.id.goldImageView);
            pointsView = itemView.findViewById(R.id.points);

            dividerView = itemView.findViewById(R.id.divider_mission);

            stepListContainer = itemView.findViewById(R.id.stepList_container);
            middleSection = itemView.findViewById(R.id.middleSectionContainer);
            contentGroup = itemView.findViewById(R.id.dailyMissionContentGroup);
            cardGroup = itemView.findViewById(R.id.dailyMissionCardGroup);

            // Removing the LayoutTransition stops automatic animations when rebinding changes
            // child visibility.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                contentGroup.setLayoutTransition(null);
            }

            firstItemArrow = (ImageView) itemView.findViewById(R.id.firstItemRightArrow);
            submitButton = (TextView)itemView.findViewById(R.id.submitButton);
            submitButton.setOnClickListener(cardClickListener);
            stepItems = new ArrayList<>();
            stepItems.add((ViewGroup) itemView.findViewById(R.id.stepItem1));
            stepItems.add((ViewGroup) itemView.findViewById(R.id.stepItem2));
            stepItems.add((ViewGroup) itemView.findViewById(R.id.stepItem3));
            stepItems.add((ViewGroup) itemView.findViewById(R.id.stepItem4));
            stepItems.add((ViewGroup) itemView.findViewById(R.id.stepItem5));
            stepItems.add((ViewGroup) itemView.findViewById(R.id.stepItem6));
            stepItems.add((ViewGroup) itemView.findViewById(R.id.stepItem7));
            stepItems.add((ViewGroup) itemView.findViewById(R.id.stepItem8));
            stepItems.add((ViewGroup) itemView.findViewById(R.id.stepItem9));
            stepItems.add((ViewGroup) itemView.findViewById(R.id.stepItem10));
            stepItems.add((ViewGroup) itemView.findViewById(R.id.stepItem11));
            stepItems.add((ViewGroup) itemView.findViewById(R.id.stepItem12));
            stepItems.add((ViewGroup) itemView.findViewById(R.id.stepItem13));
            stepItems.add((ViewGroup) itemView.findViewById(R.id.stepItem14));
            stepItems.add((ViewGroup) itemView.findViewById(R.id.stepItem15));

            // Rows start hidden, and binding shows only those a snapshot fills. Every row shares
            // the step listener, which reads the row's tag.
            for (int i = 0; i < stepItems.size(); i++) {
                stepItems.get(i).setVisibility(View.GONE);
                stepItems.get(i).setOnClickListener(stepClickListener);
            }

            // The title, reward and icon lists are built in the same row order as stepItems, so
            // one index addresses one row across all four lists.
            stepTitleViews = new ArrayList<>();
            stepTitleViews.add((TextView) itemView.findViewById(R.id.stepItem1_title));
            stepTitleViews.add((TextView) itemView.findViewById(R.id.stepItem2_title));
            stepTitleViews.add((TextView) itemView.findViewById(R.id.stepItem3_title));
            stepTitleViews.add((TextView) itemView.findViewById(R.id.stepItem4_title));
            stepTitleViews.add((TextView) itemView.findViewById(R.id.stepItem5_title));
            stepTitleViews.add((TextView) itemView.findViewById(R.id.stepItem6_title));
            stepTitleViews.add((TextView) itemView.findViewById(R.id.stepItem7_title));
            stepTitleViews.add((TextView) itemView.findViewById(R.id.stepItem8_title));
            stepTitleViews.add((TextView) itemView.findViewById(R.id.stepItem9_title));
            stepTitleViews.add((TextView) itemView.findViewById(R.id.stepItem10_title));
            stepTitleViews.add((TextView) itemView.findViewById(R.id.stepItem11_title));
            stepTitleViews.add((TextView) itemView.findViewById(R.id.stepItem12_title));
            stepTitleViews.add((TextView) itemView.findViewById(R.id.stepItem13_title));
            stepTitleViews.add((TextView) itemView.findViewById(R.id.stepItem14_title));
            stepTitleViews.add((TextView) itemView.findViewById(R.id.stepItem15_title));


            stepRewardViews = new ArrayList<>();
            stepRewardViews.add((TextView) itemView.findViewById(R.id.stepItem1_rewardTextView));
            stepRewardViews.add((TextView) itemView.findViewById(R.id.stepItem2_rewardTextView));
            stepRewardViews.add((TextView) itemView.findViewById(R.id.stepItem3_rewardTextView));
            stepRewardViews.add((TextView) itemView.findViewById(R.id.stepItem4_rewardTextView));
            stepRewardViews.add((TextView) itemView.findViewById(R.id.stepItem5_rewardTextView));
            stepRewardViews.add((TextView) itemView.findViewById(R.id.stepItem6_rewardTextView));
            stepRewardViews.add((TextView) itemView.findViewById(R.id.stepItem7_rewardTextView));
            stepRewardViews.add((TextView) itemView.findViewById(R.id.stepItem8_rewardTextView));
            stepRewardViews.add((TextView) itemView.findViewById(R.id.stepItem9_rewardTextView));
            stepRewardViews.add((TextView) itemView.findViewById(R.id.stepItem10_rewardTextView));
            stepRewardViews.add((TextView) itemView.findViewById(R.id.stepItem11_rewardTextView));
            stepRewardViews.add((TextView) itemView.findViewById(R.id.stepItem12_rewardTextView));
            stepRewardViews.add((TextView) itemView.findViewById(R.id.stepItem13_rewardTextView));
            stepRewardViews.add((TextView) itemView.findViewById(R.id.stepItem14_rewardTextView));
            stepRewardViews.add((TextView) itemView.findViewById(R.id.stepItem15_rewardTextView));

            stepIconViews = new ArrayList<>();
            stepIconViews.add((ImageView) itemView.findViewById(R.id.stepItem1_icon));
            stepIconViews.add((ImageView) itemView.findViewById(R.id.stepItem2_icon));
            stepIconViews.add((ImageView) itemView.findViewById(R.id.stepItem3_icon));
            stepIconViews.add((ImageView) itemView.findViewById(R.id.stepItem4_icon));
            stepIconViews.add((ImageView) itemView.findViewById(R.id.stepItem5_icon));
            stepIconViews.add((ImageView) itemView.findViewById(R.id.stepItem6_icon));
            stepIconViews.add((ImageView) itemView.findViewById(R.id.stepItem7_icon));
            stepIconViews.add((ImageView) itemView.findViewById(R.id.stepItem8_icon));
            stepIconViews.add((ImageView) itemView.findViewById(R.id.stepItem9_icon));
            stepIconViews.add((ImageView) itemView.findViewById(R.id.stepItem10_icon));
            stepIconViews.add((ImageView) itemView.findViewById(R.id.stepItem11_icon));
            stepIconViews.add((ImageView) itemView.findViewById(R.id.stepItem12_icon));
            stepIconViews.add((ImageView) itemView.findViewById(R.id.stepItem13_icon));
            stepIconViews.add((ImageView) itemView.findViewById(R.id.stepItem14_icon));
            stepIconViews.add((ImageView) itemView.findViewById(R.id.stepItem15_icon));

            topSpaceView = itemView.findViewById(R.id.topSpace_View);
            bottomSpaceView = itemView.findViewById(R.id.bottomSpace_View);
        }

        /**
         * Partial rebind from step nStep onward. Earlier rows keep their current views, later rows
         * are rebound or hidden, and the card-level fields are applied again. Title, title icon
         * and back button are left as they are. If nStep is past the step count, nothing is
         * rebound and rows from nStep on are hidden; for example, nStep 4 with 3 steps hides rows
         * 4 to 14.
         */
        public void setStepProgress(int nStep) {
            // The same guard as bindMissionCard, for a holder bound before the snapshots were
            // rebuilt.
            if(position >= missionCards.size()) {
                return;
            }
            CardData card = missionCards.get(position);
            if (card.isStepMission) {
                int i = 0;
                for (i = nStep; i < card.stepCount && i < stepTitleViews.size(); i++) {
                    if(i < card.steps.size())
                        bindMissionStep(i, card.steps.get(i), this);
                }

                for (; i < stepItems.size(); i++) {
                    stepItems.get(i).setVisibility(View.GONE);
                }

                showMiddleSection(this);
            } else if (card.hasSteps) {
                showMiddleSection(this);
            } else {
                hideMissionSteps(this);
            }

            this.limitTimeView2.setText(card.subtitleText);
            this.limitTimeView.setText(card.subtitleText);

            this.firstItemArrow.setVisibility(card.firstArrowVisibility);
            this.submitButton.setVisibility(card.submitVisibility);

            // Show hint switcher.
            this.hintSwitcher.clearAnimation();
            this.hintSwitcher.setText(card.hintText);

            this.pointsView.setText(card.pointsText);
            this.finalPrizeGroup.setVisibility(card.finalPrizeVisibility);
            this.rewardGroup.setVisibility(card.rewardGroupVisibility);
            this.stepListContainer.setVisibility(card.stepListVisibility);
            this.giftImage.setImageDrawable(ContextCompat.getDrawable(context, card.giftIconRes));
            this.goldImage.setImageDrawable(ContextCompat.getDrawable(context, card.goldIconRes));
            this.pointsView.setTextColor(context.getResources().getColor(card.pointsColorRes));
            this.rightArrowGroup.setVisibility(card.rightArrowVisibility);
            this.actionButton.setVisibility(card.actionButtonVisibility);
            this.actionButton.setText(card.actionButtonText);

            Animation animation = null;
            // The same status-5 pulse rule as bindMissionCard.
            if( card.blinkAction && !UserPrefs.isUserHint("hint_quest_finish_day_hint")) {
                animation = new ScaleAnimation(1.0f, 1.2f, 1.0f, 1.2f, Animation.RELATIVE_TO_SELF,0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                animation.setDuration(800);
                animation.setStartOffset(0);
                animation.setRepeatMode(Animation.REVERSE);
                animation.setRepeatCount(Animation.INFINITE);
            }
            if (animation != null) {
                actionButton.startAnimation(animation);
            } else {
                actionButton.clearAnimation();
            }

            giftImage.invalidate();
            goldImage.invalidate();
            pointsView.invalidate();
            hintSwitcher.invalidate();
        }

        /**
         * Any step tap stops the hint loop, then posts the card and step indexes parsed from the
         * "card-step" tag. A tag that does not split into two parts is ignored.
         */
        private View.OnClickListener stepClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(hintActive == true) {
                    hintActive = false;
                }

                String s = (String)view.getTag();
                String [] tags = s.split("-");

                if(tags.length != 2) {
                    return;
                }

                int missionIndex = Integer.valueOf(tags[0]);
                int stepIndex = Integer.valueOf(tags[1]);

                UiStateHolders.MissionStepClickEvent card = new UiStateHolders.MissionStepClickEvent(missionIndex, stepIndex);
                EventBus.getDefault().post(card);
            }
        };

        /**
         * Maps the clicked control to an action code and posts it with this card's index.
         */
        private View.OnClickListener cardClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int type = -1;

                switch(v.getId()) {
                    case R.id.timeLimitGroup2:
                    case R.id.timeLimitGroup:
                        type = ACTION_TIME_LIMIT;
                        break;

                    case R.id.hintContainer:
                        // Tapping the hint area does nothing for statuses 3 and 4, which show a
                        // submit button. For any other status it acts as submit. The lookup uses
                        // the card index, so missionCards and today's quests must still be
                        // aligned.
                        int status = ((Quest) questManager.getTodayQuests().get(position)).getDayStatus();
                        if(status == 3 || status == 4) {
                            return;
                        }
                        type = ACTION_SUBMIT;
                        break;

                    case R.id.actionButton:
                    case R.id.submitButton:
                        type = ACTION_SUBMIT;
                        break;

                    case R.id.questRewardGroup:
                        type = ACTION_REWARD;
                        break;

                    case R.id.mission_back_button:
                        type = ACTION_DEFAULT;
                        break;

                    default:
                        type = -1;
                        break;
                }

                UiStateHolders.MissionCardActionEvent card = new UiStateHolders.MissionCardActionEvent(position, type);
                EventBus.getDefault().post(card);
            }
        };
    }

    /**
     * Finds the holder's adapter position by scanning the top positions for the same attached
     * holder. A holder that is not attached yields -1, and no event is posted. The position found
     * is also its index in items, since top cards come first.
     */
    private void removeCard(RemovableViewHolder cardHolder) {
        //查找位置
        int index = -1;
        for (int i = 0; i < items.size(); i++) {
            RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(i);
            if (holder != null && holder == cardHolder) {
                index = i;
                break;
            }
        }

        if (index < 0) {
            return;
        }

        // Posts the card's type, tag and position in one remove event, the event type
        // onItemRemoved takes.
        UiStateHolders.HomeCardRemoveEvent state = new UiStateHolders.HomeCardRemoveEvent(cardHolder.itemId, cardHolder.itemName, index);
        EventBus.getDefault().post(state);
    }

    private void confirmRemoveCard(final RemovableViewHolder cardHolder) {
        // Shows a confirmation dialog. Removal runs only from the positive button; cancelling
        // leaves the card in place.
        new MaterialDialog.Builder(context)
                .content("您确定要删除该卡片吗？")
                .positiveText("删除卡片")
                .negativeText("取消")
                .negativeColor(context.getResources().getColor(R.color.negative_text_color))
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@androidx.annotation.NonNull MaterialDialog dialog, @androidx.annotation.NonNull DialogAction which) {
                        removeCard(cardHolder);
                    }
                })
                .show();
    }
}

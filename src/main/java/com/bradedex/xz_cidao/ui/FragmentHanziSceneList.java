/*
 * Shows the current quest's day-by-day steps in a RecyclerView and turns taps, dialog
 * confirmations and EventBus events into quest operations: starting or finishing a day, completing
 * a step, speeding up, reviving and claiming the final reward. Each operation runs as an AsyncTask
 * whose background step calls the shared QuestSyncClient, retrying once when ErrorState reports
 * code 2. Its onPostExecute then either refreshes the adapter or shows an error dialog built from
 * ErrorState. No field holds the quest; every read goes through the adapter's getQuest, so
 * replacing the adapter on a display-quest change redirects all later calls. onCreateView must run
 * before any handler, because it sets questModel, the adapter and the EventBus registration that
 * onDestroyView undoes along with the minute-long refresh timer.
 */
package com.bradedex.xz_cidao.ui;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.data.ErrorState;
import app.data.FileHelper;

import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.base.SoundEffectPlayerHolder;
import com.bradedex.xz_cidao.base.NoteBookManager;
import com.bradedex.xz_cidao.base.StatTrackerHolder;
import com.bradedex.xz_cidao.base.SyncManagerHolder;
import com.bradedex.xz_cidao.module.Quest;
import com.bradedex.xz_cidao.module.QuestSyncClient;
import com.bradedex.xz_cidao.tool.AppUtils;
import com.bradedex.xz_cidao.tool.StatTracker;
import com.bradedex.xz_cidao.tool.UserPrefs;
import com.bradedex.xz_cidao.ui.adapter.QuestMissionAdapter;
import com.bradedex.xz_cidao.ui.event.UiStateHolders;
import com.bradedex.zzhanzi.presentation.challenge.ChallengeActivity;
import com.bradedex.zzhanzi.presentation.misc.widget.dialog.ZZHanziDialog;
import com.bradedex.zzhanzi.presentation.misc.widget.dialog.customviews.QuestSubmitView;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * The host must be ActivityHanziMainU1, since getHostActivity casts getActivity to it and the
 * refresh timer uses it to reach the UI thread.
 */
public class FragmentHanziSceneList extends Fragment {
    /**
     * Action codes carried as the second value of QuestActionEvent; onQuestAction reacts only to
     * ACTION_OPEN and ACTION_REWARD, so the other two pass through with no effect.
     */
    public static final int ACTION_START = 1;
    public static final int ACTION_OPEN = 2;
    public static final int ACTION_REWARD = 3;
    public static final int ACTION_FINISH = 4;

    private LinearLayoutManager layoutManager;
    private RecyclerView recyclerView;
    private QuestMissionAdapter adapter;

    /**
     * Timer and task are created together by startRefreshTimer and cleared together by
     * stopRefreshTimer; a null timer means no refresh is scheduled.
     */
    private Timer refreshTimer = null;
    private TimerTask refreshTask = null;
    /**
     * Lets onResume refresh the adapter and start the timer once per fragment instance instead of
     * on every return to the foreground.
     */
    private boolean firstResume = true;

    /**
     * Set in onCreateView from SyncManagerHolder and used by every background task for its server
     * calls.
     */
    private QuestSyncClient questModel;
    /**
     * Display quest id read from UserPrefs for the current user and handed to the adapter; 0 means
     * there is nothing to show, and DisplayQuestChangeEvent compares against it to decide whether
     * to rebuild the adapter.
     */
    private int adapterMode = 0;

    /**
     * Decides whether the free speed-up dialog is offered instead of the coin one. Plans 40003,
     * 90010 and word quests only need free uses left; other plans also need the plan's free good
     * to be purchased or the quest to be special. Example: an ordinary plan with limit 2, one free
     * use recorded and no purchase gives false, so onSpeedUpRequested shows the coin dialog.
     */
    private boolean canSpeedUp(int day) {
        Quest quest = getCurrentQuest();
        boolean isVip = SyncManagerHolder.getInstance().isPurchased(SyncManagerHolder.getInstance().getFreeGoodIdForQuest(quest.getPlanId()));

        if (isVip || Quest.isSpecialQuest(quest.getPlanId())) {
            isVip = true;
        }

        // True while free uses remain: a count of 0 against a limit of 1 gives true, a count of 1
        // gives false.
        boolean exceeded = UserPrefs.getFreeSpeedUpCount(quest.getPlanId()) < getSpeedUpLimit(quest.getPlanId());
        if (quest.getPlanId() == 40003) {
            return exceeded;
        } else if (quest.getPlanId() == 90010) {
            return exceeded;
        } else if (Quest.isWordQuest(quest.getPlanId())) {
            return exceeded;
        } else {
            return isVip && exceeded;
        }
    }

    public static FragmentHanziSceneList newInstance() {
        FragmentHanziSceneList fragment = new FragmentHanziSceneList();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * StartQuestTask carries the day only so that its post-execute refresh receives it.
     */
    private void startQuest(int day) {

        new StartQuestTask().execute(day);
    }

    private void runFinishQuest(int day) {
        new FinishQuestTask().execute(day);
    }

    /**
     * Confirms submitting the current day. finish true runs FinishQuestTask and labels the button
     * with 5 points; finish false runs StartQuestTask with 0. Both hint flags are set on the first
     * call without showing anything. When FileHelper.checkPermission returns false, the message
     * from s_you_need_network_to_unlock replaces the dialog.
     */
    private void showSubmitDialog(final int day, final boolean finish) {
        if (!UserPrefs.isUserHint("hint_quest_one_direction"))
            UserPrefs.setUserHint(true, "hint_quest_one_direction");
        if (!UserPrefs.isUserHint("hint_quest_finish_day_hint")) {

            UserPrefs.setUserHint(true, "hint_quest_finish_day_hint");
        }

        if (FileHelper.checkPermission(getActivity()) == false) {
            FileHelper.showMessageDialog(getResources().getString(R.string.s_you_need_network_to_unlock), "", false, getActivity());
            return;
        }

        // The points only label the confirm button and drive the toast; neither task receives a
        // point value.
        final int points;
        if (finish) {
            points = 5;
        } else {
            points = 0;
        }
        ZZHanziDialog.Builder dialogBuilder = new ZZHanziDialog.Builder(getContext())
                .negativeIcon(R.drawable.ic_dialog_action_x)
                .positiveIcon(R.drawable.ic_point)
                .positiveText("+ " + points)
                .contentText("进")
                .cancelable(true);
        // The submit view shows the next day, the one after it and the total, e.g. current day 3
        // of 10 gives 4, 5 and 10.
        int nextDay = getCurrentQuest().getCurrentDay() + 1;
        int totalDays = getCurrentQuest().getDayCount();
        QuestSubmitView submitView = new QuestSubmitView(getContext());
        submitView.setParams(nextDay, nextDay + 1, totalDays);
        dialogBuilder.customView(submitView).positiveCallback(new ZZHanziDialog.Callback() {
            @Override
            public void onAction(@NonNull ZZHanziDialog dialog, @NonNull ZZHanziDialog.Action which) {
                // The toast is shown in the callback before the task starts, so it appears
                // whatever the server call later returns.
                if (points > 0) {
                    AppUtils.showPointToast(points);
                }
                if (!finish) {
                    startQuest(day);
                } else {
                    runFinishQuest(day);
                }
            }
        });

        dialogBuilder.show();

    }

    private String getBookBaseName() {
        return FileHelper.getBaseName(NoteBookManager.getNoteBook().GetBookName());
    }

    /**
     * Reached from showRewardHint and onQuestClicked when the day status is 7, behind the same
     * checkPermission gate as the dialogs.
     */
    private void claimReward(final int day) {
        if (!FileHelper.checkPermission(getActivity())) {
            FileHelper.showMessageDialog(getResources().getString(R.string.s_you_need_network_to_unlock), "", false, getActivity());
            return;
        }

        new ClaimRewardTask().execute(day);

    }

    /**
     * Free speed-ups allowed per plan: 1 for plans 40003 and 90010 and for word quests, 2 for
     * every other plan. canSpeedUp compares the per-plan free count in UserPrefs against it.
     */
    private int getSpeedUpLimit(int planId) {
        if (planId == 40003) {
            return 1;
        } else if (planId == 90010) {
            return 1;
        } else if (Quest.isWordQuest(planId)) {
            return 1;
        }
        return 2;
    }

    /**
     * count is the coin cost sent to moveQuestToNextDay, not a number of days;
     * showSpeedUpCoinDialog passes its computed cost here.
     */
    private void speedUpWithCoins(int day, int count)
    {

        new SpeedUpTask().execute(day, count);
    }

    /**
     * On a granted speed-up, SpeedUpFreeTask increments the free count that canSpeedUp checks.
     */
    private void speedUpFree(int day) {
        new SpeedUpFreeTask().execute(day);
    }

    /**
     * SyncManagerHolder's instance serves as the QuestSyncClient; this must run before any task,
     * which onCreateView ensures by calling it first.
     */
    private void initQuestModel() {

        questModel = SyncManagerHolder.getInstance();
    }

    /**
     * Reacts to a tap on the reward marker by day status: 11 does nothing, 7 claims the reward
     * directly, 8 only writes a debug log line with the quest's points, and any other status shows
     * a toast with the point count. The longer toast appears once, guarded by the
     * hint_quest_reward_click_hint flag, and the shorter one on later taps.
     */
    private void showRewardHint(int day) {
        Quest quest = getCurrentQuest();

        int state = quest.getDayStatus();
        if (state == 11) {
            // do nothing
            return;
        }

        if (state == 7) {
            claimReward(day);
            return;
        }

        if (state == 8) {
            AppUtils.logDebug(String.format("任务超期，无法获得勋章和奖池中的%d金币。", quest.getPoints()));
            return;
        }

        int points = quest.getPoints();
        if (!UserPrefs.isUserHint("hint_quest_reward_click_hint")) {
            UserPrefs.setUserHint(true, "hint_quest_reward_click_hint");
            AppUtils.showLongToast(String.format("完成每日任务，在任务终点，可以获得奖池中的%d金币以及一枚勋章。勋章成色受奖池大小影响。", points));
        } else {
            AppUtils.showLongToast(String.format("任务终点可以领取到：\n奖池中%d金币以及一枚勋章。", points));
        }
    }

    /**
     * Routes a tap on a step. The list index is first turned into a day. Status 8 then leads to a
     * revive, an earlier day or status 7 opens the step, and status 6 asks for a speed-up.
     * Otherwise the step's own state chooses between opening it and completing it.
     */
    private void onStepClicked(int day, int pos) {
        Quest quest = getCurrentQuest();

        // the list shows the latest day first, convert the position into a day index
        day = quest.getNextDay() - 1 - day;
        int state = quest.getDayStatus();
        boolean firstDay = getCurrentQuest().isFirstDayNotStarted();
        // When the first day has not started, status 8 launches both a revive and a speed-up at
        // cost 0, and the step opens in every case without the checks below.
        if (firstDay) {
            if (state == 8) {
                new ReviveTask().execute(day, 0);
                speedUpWithCoins(day, 0);

            }
            openStepDetail(day, pos);
            return;
        }

        if (state == 8) {
            showReviveDialog(day);
            return;
        }

        // Earlier days only open the detail screen and never change step state.
        if (day < quest.getCurrentDay()) {
            openStepDetail(day, pos);
            return;
        }
        if (state == 7) {
            openStepDetail(day, pos);
            return;
        }

        if (state == 6) {
            onSpeedUpRequested(day);
            return;
        }

        // State 1 or 3 opens the step, state 2 sends it through handleStepAction to
        // CompleteQuestTask, and any other value does nothing.
        int stepState = quest.getDayState(pos);
        quest.getStepType(pos);
        if (stepState == 1) {
            openStepDetail(day, pos);
        } else if (stepState == 2) {
            handleStepAction(day, pos);
        } else if (stepState == 3) {
            openStepDetail(day, pos);
        }

    }

    /**
     * Asks to revive the quest for a coin cost tiered on the current balance: over 10 and up to 40
     * costs 5, over 40 costs calcReward(coins), and 10 or less costs 0. Example: 30 coins cost 5,
     * while 100 coins cost whatever calcReward returns for 100.
     */
    private void showReviveDialog(final int day) {
        if (FileHelper.checkPermission(getActivity()) == false) {
            FileHelper.showMessageDialog(getResources().getString(R.string.s_you_need_network_to_unlock), "", false, getActivity());
            return;
        }
        final int coins = SyncManagerHolder.getInstance().getCurrentPoint();
        int quota = getCurrentQuest().calcReward(coins);
        int costCompare;
        if (coins < quota * 1.5)
            costCompare = -1;
        else if (coins == quota * 1.5)
            costCompare = 0;
        else {
            costCompare = 1;
        }
        int cost;
        if (coins > 10 && coins <= 40) cost = 5;
        else if (coins > 10) cost = quota;
        else cost = 0;
        final int reviveCost = cost;

        new ZZHanziDialog.Builder(getContext())
                .title("解封")
                .titleIcon(R.drawable.ic_dialog_revive_quest)
                .positiveText("- " + reviveCost)
                .positiveIcon(R.drawable.ic_point)
                .negativeIcon(R.drawable.ic_dialog_action_x)
                .positiveCallback(new ZZHanziDialog.Callback() {
                    @Override
                    public void onAction(@NonNull ZZHanziDialog dialog, @NonNull ZZHanziDialog.Action which) {
                        // The balance read when the dialog opened is compared with the cost; a
                        // shortfall shows a message, otherwise ReviveTask sends the cost and its
                        // enough flag reports the outcome.
                        if (coins > 0 && coins < reviveCost) {
                            FileHelper.showMessageDialog(getResources().getString(R.string.s_your_need_more_money),
                                    "", false, getActivity());
                        } else {
                            new ReviveTask().execute(day, reviveCost);
                        }
                    }
                })
                .show();

    }

    /**
     * Replaces any running timer with a new one that calls adapter.reload on the UI thread every
     * 60 seconds, first after 60 seconds, and also reloads once right away. Stopping first is
     * required because a cancelled Timer rejects new tasks and a TimerTask can be scheduled only
     * once; both would throw IllegalStateException.
     */
    private void startRefreshTimer() {
        stopRefreshTimer();

        if (null == refreshTimer) {
            refreshTimer = new Timer();
        }
        if (null == refreshTask) {
            refreshTask = new TimerTask() {
                @Override
                public void run() {
                    // TimerTask runs on the timer's own background thread, so the adapter is
                    // touched only through runOnUiThread.
                    getHostActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            adapter.reload();
                        }
                    });
                }
            };
        }
        refreshTimer.schedule(refreshTask, 60000, 60000);
        //refresh immediately
        adapter.reload();
    }

    /**
     * Cancels and clears both the timer and its task so the next start builds fresh ones; does
     * nothing when no timer is running.
     */
    private void stopRefreshTimer() {
        if (null != refreshTimer) {
            refreshTimer.cancel();
            refreshTimer = null;
            refreshTask = null;
        }
    }

    /**
     * Calls refresh and then reload, then notifyDataSetChanged so the RecyclerView redraws from
     * the reloaded quest.
     */
    private void refreshQuestList() {
        adapter.refresh();
        adapter.reload();
        adapter.notifyDataSetChanged();
    }

    /**
     * Both post-task and post-step refreshes rebuild the whole list whatever day or position they
     * receive.
     */
    private void refreshAfterTask(int day) {

        refreshQuestList();
    }

    private void refreshAfterStep(int day, int pos) {
        refreshQuestList();
    }

    /**
     * Posts RefreshRequest on the default EventBus for other subscribers to act on.
     */
    private void postRefreshEvent() {
        EventBus.getDefault().post(new UiStateHolders.RefreshRequest());
    }

    /**
     * CompleteQuestTask re-reads the step state in the background and only calls the server when
     * it is 2 and the step has points.
     */
    private void runCompleteQuest(int day, int pos) {

        new CompleteQuestTask().execute(day, pos);
    }

    /**
     * Chooses a screen by the step type at the given day and position. Type 28 only records a
     * tracking event. Types 30 and 31 open ChallengeActivity with the plan id, day and step index,
     * and type 32 opens ActivityHanziWordList with the step item. Other types do nothing.
     */
    private void openStepDetail(int day, int pos) {
        Quest quest = getCurrentQuest();
        int type = quest.getStepTypeAt(day, pos);

        switch (type) {

            case 28:

                // The tracking event uses the quest's current day rather than the tapped day.
                StatTrackerHolder.getInstance().trackQuestEvent("do_quest_action",
                        quest.getCurrentDay(), pos, quest.getPlanId());
                break;



            case 30:
            case 31: {
                Intent intent = new Intent(getContext(), ChallengeActivity.class);
                intent.putExtra("com.bradedex.xz_cidao.VAL_QUEST_ID", quest.getPlanId());
                intent.putExtra("com.bradedex.xz_cidao.VAL_QUEST_DAY_CNT", day);
                intent.putExtra("com.bradedex.xz_cidao.VAL_QUEST_STEP_ITEM_IDX", pos);
                startActivity(intent);
                break;


            }
            case 32: {
                Intent intent = new Intent(getActivity(), ActivityHanziWordList.class);
                intent.putExtra("com.bradedex.xz_cidao.VAL_QUEST_DAY_CNT", day);
                intent.putExtra("com.bradedex.xz_cidao.VAL_QUEST_STEP_ITEM_IDX", pos);
                // ISNORMAL is true for an earlier day or for a step already in state 3, e.g.
                // tapping day 2 while the current day is 4 passes true.
                intent.putExtra("com.bradedex.xz_cidao.VAL_QUEST_STEP_ITEM_ISNORMAL",
                        day < quest.getCurrentDay() || quest.getDayState(pos) == 3);
                intent.putExtra(Quest.StepItem.class.getName(), quest.getStepItemAt(day, pos));
                startActivity(intent);
                break;
            }

        }
    }

    /**
     * Step types 12 and 16 are not completed from a tap; every other type goes to
     * CompleteQuestTask.
     */
    private void handleStepAction(int day, int pos) {
        int type = getCurrentQuest().getStepType(pos);
        if (type == 12 || type == 16) {
            return;

        }
        runCompleteQuest(day, pos);
    }

    /**
     * Picks the free dialog when canSpeedUp allows it, otherwise the coin-cost dialog.
     */
    private void onSpeedUpRequested(int day) {
        if (canSpeedUp(day)) {
            showSpeedUpDialog(day);
        } else {
            showSpeedUpCoinDialog(day);
        }
    }

    /**
     * Posts the first reward returned by the start or finish call as a QuestRewardEvent; when the
     * call returned no rewards the value is null and nothing is posted.
     */
    public void postRewardEvent(JSONObject json) {
        if (json != null)
            EventBus.getDefault().post(new UiStateHolders.QuestRewardEvent(json));
    }

    /**
     * Dispatches a code from QuestActionEvent; ACTION_START, ACTION_FINISH and unknown codes are
     * ignored.
     */
    public void onQuestAction(int day, int code) {
        switch (code) {
            case ACTION_OPEN:
                onQuestClicked(day);
                break;

            case ACTION_REWARD:
                showRewardHint(day);
                break;
        }
    }

    /**
     * Only the first resume refreshes the adapter and starts the timer; every resume reports the
     * quest stat when a quest is present. The adapter exists by now because onCreateView runs
     * before onResume.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (firstResume) {
            firstResume = false;

            adapter.refresh();

            if (getHostActivity() != null) {
                startRefreshTimer();
            }
        }
        Quest quest = getCurrentQuest();
        if (quest != null)
            StatTracker.reportQuestStat(quest);
    }

    /**
     * Reads the quest through the adapter, so it follows whichever adapter DisplayQuestChangeEvent
     * last installed; onResume checks it for null before use.
     */
    public Quest getCurrentQuest() {
        return adapter.getQuest();
    }

    /**
     * A host of another type makes this cast throw ClassCastException.
     */
    public ActivityHanziMainU1 getHostActivity() {
        return (ActivityHanziMainU1) getActivity();
    }


    /**
     * Confirms a free speed-up with no cost shown; confirming runs SpeedUpFreeTask, behind the
     * same checkPermission gate as the other dialogs.
     */
    public void showSpeedUpDialog(final int day) {
        if (FileHelper.checkPermission(getActivity()) == false) {
            FileHelper.showMessageDialog(getResources().getString(R.string.s_you_need_network_to_unlock), "", false, getActivity());
            return;
        }

        Quest quest = getCurrentQuest();
        Math.max(0, getSpeedUpLimit(quest.getPlanId()) - UserPrefs.getFreeSpeedUpCount(quest.getPlanId()));
        new ZZHanziDialog.Builder(getContext())
                .titleIcon(R.drawable.ic_dialog_speedup)
                .title("开")
                .negativeIcon(R.drawable.ic_dialog_action_x)
                .positiveIcon(R.drawable.ic_dialog_action_ok)
                .positiveCallback(new ZZHanziDialog.Callback() {
                    @Override
                    public void onAction(@NonNull ZZHanziDialog dialog, @NonNull ZZHanziDialog.Action which) {
                        speedUpFree(day);
                    }
                }).cancelable(true)
                .show();

    }

    /**
     * Cost tiers follow showReviveDialog, with the streak bonus as the top tier: more than 10 and
     * up to 40 coins costs 5, more than 40 costs getStreakBonus, and 10 or fewer costs 0. Example:
     * 25 coins cost 5; 200 coins with a bonus of 30 cost 30.
     */
    public void showSpeedUpCoinDialog(final int day) {
        if (FileHelper.checkPermission(getActivity()) == false) {
            FileHelper.showMessageDialog(getResources().getString(R.string.s_you_need_network_to_unlock), "", false, getActivity());
            return;
        }
        int quota = getCurrentQuest().getStreakBonus();
        int coins = SyncManagerHolder.getInstance().getCurrentPoint();
        if (coins > 10 && coins <= 40) quota = 5;
        else if (coins > 10) quota = quota;
        else quota = 0;
        final int speedUpCost = quota;
        new ZZHanziDialog.Builder(getContext())
                .titleIcon(R.drawable.ic_dialog_speedup)
                .title("开")
                .negativeIcon(R.drawable.ic_dialog_action_x)
                .positiveText("- " + speedUpCost)
                .positiveIcon(R.drawable.ic_point)
                .positiveCallback(new ZZHanziDialog.Callback() {
                    @Override
                    public void onAction(@NonNull ZZHanziDialog dialog, @NonNull ZZHanziDialog.Action which) {
                        // coins is effectively final, so the callback sees the balance from when
                        // the dialog opened; a shortfall shows a message instead of sending the
                        // cost.
                        if (coins > 0 && coins < speedUpCost) {
                            FileHelper.showMessageDialog(getResources().getString(R.string.s_your_need_more_money),
                                    "", false, getActivity());
                        } else {
                            speedUpWithCoins(day, speedUpCost);
                        }
                    }
                }).cancelable(true)
                .show();

    }

    /**
     * Calls only adapter.refresh, without the reload and notifyDataSetChanged that
     * refreshQuestList adds.
     */
    public void onEvent(UiStateHolders.SceneListRefreshEvent term) {
        adapter.refresh();

    }

    /**
     * Inflates the list and binds a vertical LinearLayoutManager. It builds the adapter for the
     * stored display quest id and registers for EventBus events. questModel is set first so that
     * tasks started from events already have it. When the id is 0 the host activity is asked to
     * finish.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_hanzi_main, container, false);
        initQuestModel();

        recyclerView = (RecyclerView) view.findViewById(R.id.main_list_view);
        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        adapterMode = UserPrefs.getCurrentDisplayQuestId(SyncManagerHolder.getInstance().getUserId());
        if (adapterMode == 0) {
            // nothing to display, close the host activity
            getHostActivity().finish();
        }
        adapter = new QuestMissionAdapter(getActivity(), adapterMode);
        recyclerView.setAdapter(adapter);

        // EventBus delivers to the public onEvent methods by parameter type only while registered;
        // onDestroyView unregisters, and a later onCreateView registers again.
        EventBus.getDefault().register(this);


        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        stopRefreshTimer();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Maps the day status to an action. 3 or 4 submits without finishing, 5 submits with
     * finishing, and 6 asks for a speed-up. 7 claims the reward, 8 asks to revive, and 11 goes to
     * handleEmptyAction. Any other status is ignored.
     */
    public void onQuestClicked(final int day) {
        int state = getCurrentQuest().getDayStatus();
        switch (state) {
            case 11:
                handleEmptyAction(day);
                break;

            case 3:
            case 4:
                showSubmitDialog(day, false);
                break;

            case 6:
                onSpeedUpRequested(day);
                break;

            case 5:
                showSubmitDialog(day, true);
                break;

            case 7:
                claimReward(day);
                break;

            case 8:
                showReviveDialog(day);
                break;

        }
    }

    private void handleEmptyAction(int day) {
    }

    public void onEvent(UiStateHolders.HomeCardAddEvent result) {

    }

    public void onEvent(UiStateHolders.HomeCardRemoveEvent level) {
    }

    /**
     * first is the day and second the position; a step in state 1 becomes 2 locally, with no
     * server call, and the list is refreshed.
     */
    public void onEvent(UiStateHolders.StepStartEvent item) {
        int day = 0;
        int pos = 0;
        day = item.first;
        pos = item.second;

        Quest quest = getCurrentQuest();
        if (quest.getDayState(pos) == 1) {
            quest.setDayState(pos, 2);
        }

        refreshAfterStep(day, pos);
    }

    /**
     * A negative day is ignored. A step still in state 1 moves to 2 and is sent to
     * CompleteQuestTask. That task only calls the server for state 2, so a step already at 2 or 3
     * just gets the refresh. The list refreshes at once and again when the task finishes.
     */
    public void onEvent(UiStateHolders.StepFinishEvent item) {
        int day = item.first;
        int pos = item.second;
        if(day < 0)
            return;
        Quest quest = getCurrentQuest();
        if (quest.getDayState(pos) == 1) {
            quest.setDayState(pos, 2);
            runCompleteQuest(item.first, pos);
        }
        refreshAfterStep(day, pos);
    }

    /**
     * Refresh only; the day and position do not narrow it.
     */
    public void onEvent(UiStateHolders.StepRefreshEvent item) {

        int day = 0;
        int pos = 0;
        day = item.first;
        pos = item.second;
        refreshAfterStep(day, pos);

    }

    /**
     * first is the day and second the action code.
     */
    public void onEvent(UiStateHolders.QuestActionEvent item) {
        int action = item.second;
        onQuestAction(item.first, action);
    }

    /**
     * first is the list index, which onStepClicked converts to a day, and second the step
     * position.
     */
    public void onEvent(UiStateHolders.StepClickEvent item) {
        int pos = item.first;
        int idx = item.second;
        onStepClicked(pos, idx);

    }

    /**
     * Same routing as StepClickEvent, with x as the list index and y as the position.
     */
    public void onEvent(UiStateHolders.StepItemClickEvent item) {
        int pos = item.x;
        int idx = item.y;
        onStepClicked(pos, idx);
    }

    /**
     * Rebuilds the adapter only when the stored display quest id differs from adapterMode. The new
     * adapter becomes the source for getCurrentQuest, and the refresh timer reads the adapter
     * field on each tick, so it follows the new one too.
     */
    public void onEvent(UiStateHolders.DisplayQuestChangeEvent result) {
        if (adapterMode != UserPrefs.getCurrentDisplayQuestId(SyncManagerHolder.getInstance().getUserId())) {
            adapterMode = UserPrefs.getCurrentDisplayQuestId(SyncManagerHolder.getInstance().getUserId());
            adapter = new QuestMissionAdapter(getActivity(), adapterMode);
            recyclerView.setAdapter(adapter);
        }

    }

    /**
     * Base type for the tasks: Integer parameters, String progress and a Boolean success result;
     * its own background step just returns true. As inner classes, the tasks reach the fragment's
     * questModel, getCurrentQuest and dialogs.
     */
    public class BaseNetworkTask extends AsyncTask<Integer, String, Boolean> {
        @Override
        protected Boolean doInBackground(Integer... params) {
            return true;
        }
    }

    /**
     * Params are the day and the coin cost. The return value tells whether the exchange worked,
     * while okPtr tells whether the speed-up was granted. A true result with a false flag
     * therefore shows the failure dialog instead of the communication error.
     */
    public class SpeedUpTask extends BaseNetworkTask {
        private int day;
        private boolean speedUpOk = false;

        @Override
        protected Boolean doInBackground(Integer... params) {
            day = params[0];
            int points = params[1];
            boolean result;
            boolean[] okPtr = new boolean[1];
            Quest quest = getCurrentQuest();
            result = questModel.moveQuestToNextDay(quest, points, okPtr);
            // retry once on error code 2
            if (!result && ErrorState.getErrorCode() == 2) {
                result = questModel.moveQuestToNextDay(quest, points, okPtr);
            }
            // okPtr is read after any retry, so the flag reflects the last call made.
            speedUpOk = okPtr[0];
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (result) {
                if (speedUpOk) {
                    refreshAfterTask(day);

                } else {
                    FileHelper.showMessageDialog("加速失败，可能是金币不足", "", false, getActivity());

                }

            } else {
                // AppUtils.buildErrorMessage folds the ErrorState code and message into the detail
                // text of the dialog.
                String msg = ErrorState.getErrorMessage();

                FileHelper.showMessageDialog("通信错误，请稍候重试",
                        AppUtils.buildErrorMessage(ErrorState.getErrorCode(), msg),
                        false, getActivity());
            }
        }
    }

    /**
     * Same exchange as SpeedUpTask without a cost. Only a granted speed-up increments the plan's
     * free count, so refused or failed attempts do not use up the limit that canSpeedUp checks.
     */
    public class SpeedUpFreeTask extends BaseNetworkTask {
        private int day;
        private boolean speedUpOk = false;

        @Override
        protected Boolean doInBackground(Integer... params) {
            day = params[0];
            boolean[] okPtr = new boolean[1];
            boolean result;
            Quest quest = getCurrentQuest();
            result = questModel.moveQuestToNextDayFree(quest, okPtr);
            if (!result && ErrorState.getErrorCode() == 2) {
                result = questModel.moveQuestToNextDayFree(quest, okPtr);
            }

            speedUpOk = okPtr[0];

            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (result) {
                if (speedUpOk) {
                    int playId = getCurrentQuest().getPlanId();
                    UserPrefs.incrementFreeSpeedUpCount(playId);
                    refreshAfterTask(day);

                } else {
                    FileHelper.showMessageDialog("加速失败，可能是免金加速次数已经使用完毕。", "", false, getActivity());

                }

            } else {
                String msg = ErrorState.getErrorMessage();
                FileHelper.showMessageDialog("通信错误，请稍候重试",
                        AppUtils.buildErrorMessage(ErrorState.getErrorCode(), msg),
                        false, getActivity());
            }
        }
    }

    /**
     * Calls finishTodayQuest and keeps the first returned reward for a QuestRewardEvent. For
     * special quests it also loads the preset class step for the current day once the main call
     * has succeeded. The preset read's outcome does not change the task result. Error code 110
     * gets its own dialog; other failures show the generic one.
     */
    public class StartQuestTask extends BaseNetworkTask {
        private int day;
        private JSONObject firstReward;

        @Override
        protected Boolean doInBackground(Integer... params) {
            day = params[0];
            Quest quest = getCurrentQuest();
            boolean result;
            List<JSONObject> rewards = new ArrayList<>();
            result = questModel.finishTodayQuest(quest, rewards);
            if (false == result && ErrorState.getErrorCode() == 2) {
                result = questModel.finishTodayQuest(quest, rewards);
            }
            if (rewards.size() > 0) {
                // Only element 0 of the filled list is kept; an empty list leaves firstReward
                // null.
                firstReward = rewards.get(0);
            }
            if (result && Quest.isSpecialQuest(quest.getPlanId())) {
                boolean ok = questModel.readPresetClassStep(quest.getPlanId(), quest.getCurrentDay(), quest);
                if (!ok && ErrorState.getErrorCode() == 2) {
                    ok = questModel.readPresetClassStep(quest.getPlanId(), quest.getCurrentDay(), quest);
                }
            }

            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (result) {
                refreshAfterTask(day);
                postRewardEvent(firstReward);

            } else {
                String msg = ErrorState.getErrorMessage();
                int errorCode = ErrorState.getErrorCode();
                if (errorCode == 110) {
                    FileHelper.showMessageDialog("任务状态错误",
                            "重新启动最最日语，同步完成后。即可解决此问题",
                            false, getActivity());
                } else {
                    FileHelper.showMessageDialog("通信错误，请稍候重试",
                            AppUtils.buildErrorMessage(errorCode, msg),
                            false, getActivity());
                }
            }
        }
    }


    /**
     * Works like StartQuestTask but calls finishAllTodayQuest, and on success also records the
     * gain-point time when the client reports updates.
     */
    public class FinishQuestTask extends BaseNetworkTask {
        private int day;
        private JSONObject firstReward;

        @Override
        protected Boolean doInBackground(Integer... params) {
            day = params[0];
            boolean result;
            Quest quest = getCurrentQuest();

            List<JSONObject> rewards = new ArrayList<>();
            result = questModel.finishAllTodayQuest(quest, rewards);
            if (false == result && ErrorState.getErrorCode() == 2) {
                result = questModel.finishAllTodayQuest(quest, rewards);
            }
            if (rewards.size() > 0) {
                firstReward = rewards.get(0);
            }

            if (result && Quest.isSpecialQuest(quest.getPlanId())) {
                boolean ok = questModel.readPresetClassStep(quest.getPlanId(), quest.getCurrentDay(), quest);
                if (!ok && ErrorState.getErrorCode() == 2) {
                    ok = questModel.readPresetClassStep(quest.getPlanId(), quest.getCurrentDay(), quest);
                }
            }

            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (result) {
                refreshAfterTask(day);
                // getUpdateCount is read from the shared client after the call; a value above 0
                // stores the time in whole seconds, e.g. 5999 ms becomes 5.
                if (questModel.getUpdateCount() > 0) {
                    UserPrefs.setGainPointTime(SyncManagerHolder.getInstance().getUserId(),
                            getCurrentQuest().getPlanId(),
                            System.currentTimeMillis() / 1000);
                }
                postRewardEvent(firstReward);

            } else {
                String msg = ErrorState.getErrorMessage();
                int errorCode = ErrorState.getErrorCode();
                if (errorCode == 110) {
                    FileHelper.showMessageDialog("任务状态错误",
                            "重新启动最最日语，同步完成后。即可解决此问题",
                            false, getActivity());
                } else {
                    FileHelper.showMessageDialog("通信错误，请稍候重试",
                            AppUtils.buildErrorMessage(errorCode, msg),
                            false, getActivity());
                }

            }
        }
    }

    /**
     * Claims a step's points. It returns true without a server call when the step is not in state
     * 2 or has 0 points, and otherwise calls gainQuestStepReward with the step's main type. Any
     * true result marks the step 3 locally, so a step with no points is still completed.
     */
    public class CompleteQuestTask extends BaseNetworkTask {
        private int day;
        private int pos;
        private int state;

        @Override
        protected Boolean doInBackground(Integer... params) {
            day = params[0];
            pos = params[1];
            Quest quest = getCurrentQuest();
            // The state is read on the background thread from the adapter's quest at run time, not
            // when the task was created.
            state = quest.getDayState(pos);
            if (state != 2) {
                return true;
            }
            final String stepType = quest.getMainType(pos);
            if (quest.getDayPoints(pos) == 0) {
                //has nothing to complete
                return true;
            }
            boolean result = questModel.gainQuestStepReward(quest, pos, stepType);
            if (!result && ErrorState.getErrorCode() == 2) {
                result = questModel.gainQuestStepReward(quest, pos, stepType);
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (result) {
                // The gain-point time is stamped only when the client reports updated records,
                // using the same seconds conversion as FinishQuestTask.
                int updated = questModel.getUpdateCount();

                getCurrentQuest().setDayState(pos, 3);
                refreshAfterStep(day, pos);
                if (updated > 0) {
                    UserPrefs.setGainPointTime(SyncManagerHolder.getInstance().getUserId(),
                            getCurrentQuest().getPlanId(),
                            System.currentTimeMillis() / 1000);
                }

            } else {
                String msg = ErrorState.getErrorMessage();
                int errorCode = ErrorState.getErrorCode();
                if (errorCode == 110) {
                    FileHelper.showMessageDialog("任务状态错误",
                            "重新启动最最日语，同步完成后。即可解决此问题",
                            false, getActivity());
                } else {
                    String msgDetail = AppUtils.buildErrorMessage(errorCode, msg);
                    FileHelper.showMessageDialog("通信错误，请稍候重试",
                            msgDetail,
                            false, getActivity());
                }

            }
        }
    }

    /**
     * Calls finishQuestAndClaimReward, which fills quotaResult with the points in slot 0 and a
     * kind in slot 1. On success a dialog shows the points, the quest stat is reported, sound
     * effect 9 plays and the list is refreshed.
     */
    public class ClaimRewardTask extends BaseNetworkTask {
        private int day;
        private JSONObject reward;
        private int rewardKind;
        private int rewardPoints;

        @Override
        protected Boolean doInBackground(Integer... params) {
            day = params[0];
            boolean result = false;
            int[] quotaResult = new int[2];
            Quest quest = getCurrentQuest();
            List<JSONObject> rewards = new ArrayList<>();
            result = questModel.finishQuestAndClaimReward(quest, quotaResult, rewards);
            if (!result && ErrorState.getErrorCode() == 2) {
                result = questModel.finishQuestAndClaimReward(quest, quotaResult, rewards);
            }
            if (rewards.size() > 0) {
                reward = rewards.get(0);
            }
            // Both values stay 0 from the array's initial contents if the call leaves them unset.
            rewardPoints = quotaResult[0];
            rewardKind = quotaResult[1];
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (result) {
                int iconDrawableId;

                // A kind of 0 or less picks the first icon, anything higher the second.
                if (rewardKind <= 0) {
                    iconDrawableId = R.drawable.ic_dialog_gain_point_1;
                } else {
                    iconDrawableId = R.drawable.ic_dialog_gain_point_2;
                }

                new ZZHanziDialog.Builder(getActivity())
                        .titleIcon(iconDrawableId)
                        .title("奖")
                        .positiveText("+ " + rewardPoints)
                        .positiveIcon(R.drawable.ic_point)
                        .positiveCallback(new ZZHanziDialog.Callback() {
                            @Override
                            public void onAction(@NonNull ZZHanziDialog dialog, @NonNull ZZHanziDialog.Action which) {
                                AppUtils.showPointToast(rewardPoints);
                            }
                        })
                        .show();

                StatTracker.reportQuestStat(getCurrentQuest());

                SoundEffectPlayerHolder.getInstance().playSound(9);

                refreshQuestList();

            } else {
                String msg = ErrorState.getErrorMessage();

                FileHelper.showMessageDialog("通信错误，请稍候重试",
                        AppUtils.buildErrorMessage(ErrorState.getErrorCode(), msg),
                        false, getActivity());
            }
        }
    }

    /**
     * Params are the day and the coin cost. reviveQuest reports through enoughPtr whether the
     * balance covered the cost, and a true result with a false flag shows a toast instead of
     * refreshing. onStepClicked sends cost 0 for a first day that has not started.
     */
    public class ReviveTask extends BaseNetworkTask {
        private int day;
        private boolean coinsEnough = false;

        @Override
        protected Boolean doInBackground(Integer... params) {
            day = params[0];
            int points = params[1];
            boolean result = false;
            boolean[] enoughPtr = new boolean[1];
            Quest quest = getCurrentQuest();
            result = questModel.reviveQuest(quest, points, enoughPtr);
            if (false == result && ErrorState.getErrorCode() == 2) {
                result = questModel.reviveQuest(quest, points, enoughPtr);
            }
            coinsEnough = enoughPtr[0];
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (result) {
                if (coinsEnough) {
                    refreshAfterTask(day);
                } else {
                    AppUtils.showLongToast("金币不足，无法复活");
                }
            } else {
                String msg = ErrorState.getErrorMessage();
                int errorCode = ErrorState.getErrorCode();
                // Error code 110 shows the task-state dialog; every other code shows the generic
                // communication dialog with the built detail text.
                if (errorCode == 110) {
                    FileHelper.showMessageDialog("任务状态错误",
                            "重新启动最最日语，同步完成后。即可解决此问题",
                            false, getActivity());
                } else {
                    String msgDetail = AppUtils.buildErrorMessage(errorCode, msg);
                    FileHelper.showMessageDialog("通信错误，请稍候重试",
                            msgDetail,
                            false, getActivity());
                }
            }
        }
    }

}

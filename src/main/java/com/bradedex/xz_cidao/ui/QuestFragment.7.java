package com.bradedex.xz_cidao.ui;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.view.View;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import app.data.ErrorState;
import app.data.FileHelper;
import com.bradedex.xz_cidao.base.KHolder;
import com.bradedex.xz_cidao.module.MedalCatalog;
import com.bradedex.xz_cidao.module.Quest;
import com.bradedex.xz_cidao.module.QuestSyncClient;
import com.bradedex.xz_cidao.module.RecordInfo;
import com.bradedex.xz_cidao.module.TreasureItem;
import com.bradedex.xz_cidao.module.TreasureUtils;
import com.bradedex.xz_cidao.tool.AppUtils;
import com.bradedex.xz_cidao.tool.MainCardHelper;
import com.bradedex.xz_cidao.tool.UserPrefs;
import com.bradedex.xz_cidao.ui.adapter.HomeListAdapter;
import com.bradedex.xz_cidao.ui.event.UiStateHolders;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;

/**
 * Fragment showing the quest list. Each nested task sends one quest request in the background and
 * updates the list in onPostExecute. The position a task receives indexes
 * questManager.getTodayQuests(), and onPostExecute uses that index again, so it only points at the
 * same quest while that list keeps its order.
 */
public class QuestFragment extends Fragment implements View.OnClickListener {
    public static final int MODE_RECITE = 1;
    public static final int MODE_UPGRADE = 2;

    // 网络通信对话框
    public class NetworkTask extends AsyncTask<Integer, String, Boolean> {
        private ProgressDialog progressDialog = null;

        /**
         * The dialog cannot be cancelled, so the screen stays blocked until onPostExecute
         * dismisses it. Subclasses must keep calling super.onPostExecute, or the dialog is never
         * closed.
         */
        public NetworkTask() {
            this.progressDialog = new ProgressDialog(P());
            this.progressDialog.setMessage("服务器通信中");
            this.progressDialog.setCancelable(false);
        }

        @Override
        protected Boolean doInBackground(Integer... params) {
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            AppUtils.dismissDialogSafely(progressDialog);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (progressDialog != null)
                progressDialog.show();
        }
    }

    private HomeListAdapter adapter;

    private QuestSyncClient questManager;

    private LinearLayoutManager layoutManager = null;
    private int selectedPosition = 0;
    private int lastPosition = 0;

    /**
     * optString gives an empty string for a missing key, but getJSONObject throws when "extraData"
     * is absent or not an object. In that case the exception is logged and no item is added.
     * main_title is stored in message and sub_title in title.
     */
    public void onEvent(UiStateHolders.JsonHolderB msg) {
        try {
            JSONObject j = msg.json;
            final String tag = j.optString("card_tag");
            final String type = j.optString("card_type");
            final String title = j.optString("main_title");
            final String subTitle = j.optString("sub_title");
            final UiStateHolders.ResultState s = new UiStateHolders.ResultState();
            s.code = MainCardHelper.itemTypeOf(type);
            s.message = title;
            s.title = subTitle;
            s.extra = j.getJSONObject("extraData");
            s.detail = tag;

            adapter.onItemAdded(s);
        }  catch (Exception e){
            AppUtils.logDebug("Unexpected: extras is not a valid json"+ e.getMessage());

        }
    }

    public void onEvent(final UiStateHolders.ResultState s) {
        adapter.onItemAdded(s);
    }

    public void onEvent(final UiStateHolders.LevelState s) {
        adapter.onItemRemoved(s);
    }

    /**
     * Unfolding the mission section before the rebuild makes the refreshed list show it.
     */
    public  void onEvent(final UiStateHolders.ClassApplyEvent e) {
        UserPrefs.setFoldMission(false);
        refreshList();
    }

    public  void onEvent(final UiStateHolders.ClassTaskClaimedEvent e) {
        layoutManager.h3(adapter.getMissionStartPosition(), 0);
    }

    private void clearSelection(int position, int newPosition) {
    }

    /**
     * Converts at 100 points per unit, so 3 becomes 300.
     */
    private int toPoints(int p) {
        return p*100;
    }

    @Override
    public void onClick(View view) {
    }

    public class QuestActionTask extends NetworkTask {
        private Quest quest = null;
        private int pos = 0;
        private int step = 0;
        private int dayState = 0;

        public QuestActionTask() {
            super();
        }

        @Override
        protected Boolean doInBackground(Integer... params) {
            pos     = params[0];
            step    = params[1];

            quest = questManager.getTodayQuests().get(pos);
            dayState = quest.getDayState(step);
            // only a step in state 2 has a reward to gain
            if (dayState != 2) {
                return true;
            }

            String type = quest.getMainType(step);
            int cost = quest.getDayPoints(step);
            // A step worth zero points is never sent to the server. Like the state check above,
            // this path returns true, so onPostExecute still sets the step to state 3 and redraws
            // it.
            if (cost == 0) {
                return true;
            }

            boolean rs = questManager.gainQuestStepReward(quest, step, type);
            // retry once on error code 2
            if ( !rs && ErrorState.getErrorCode() == 2) {
                rs = questManager.gainQuestStepReward(quest, step, type);
            }
            return rs;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (result) {
                // The pending coin amount is read after the request finishes. The toast reports
                // that same amount for both counters, and the bonus of 5 is added only when it is
                // above zero.
                final int addCoin = questManager.getPendingCoins();
                quest.setDayState(step, 3);
                updateQuestStep(pos, step);
                if (addCoin > 0) {
                    KHolder.getInstance().addBonusPoints(5);
                    AppUtils.showLongToast(String.format("我的金币+%d，任务奖池+%d", addCoin, addCoin));
                }
            } else {

                // show message dialog
                String errorDetail = ErrorState.getErrorMessage();
                int errorCode = ErrorState.getErrorCode();
                // Error code 110 gets its own dialog asking the user to restart and resync. Every
                // other code shows the generic communication dialog with the code and detail.
                if (errorCode == 110) {
                    FileHelper.showMessageDialog("任务状态错误", "重新启动最最日语，同步完成后。即可解决此问题", false, P());
                } else {
                    FileHelper.showMessageDialog("通信错误，请稍候重试", AppUtils.buildErrorMessage(errorCode, errorDetail), false, P());
                }
            }

        }
    }

    public class ClaimTask extends NetworkTask {
        public ClaimTask() {
            super();
        }

        @Override
        protected Boolean doInBackground(Integer... params) {
            Integer cls = params[0];

            // params[0] is the class id passed to takeQuest. A failure here shows no dialog, and
            // the list is refreshed only on success.
            boolean rs = questManager.takeQuest(cls);
            if (!rs && ErrorState.getErrorCode() == 2) {
                rs = questManager.takeQuest(cls);
            }
            return rs;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (result) {
                // Filtering by the current category has to run before refreshList, so the rebuilt
                // list uses the filtered quests.
                String cat = getCurrentCategory();
                questManager.filterQuestsByCategory(cat);
                UserPrefs.setFoldMission(false);
                refreshList();
                adapter.notifyMissionsChanged();
            }
        }
    }

    public class ReviveTask extends NetworkTask {
        private int pos = 0;
        private boolean isRevived = false;

        public ReviveTask() {
            super();
        }

        @Override
        protected Boolean doInBackground(Integer... params) {
            pos = params[0];
            int step = params[1];
            // The one-element array is an out flag. The retry receives the same array, so
            // isRevived holds whatever the last call left in it.
            boolean[] hasRevived = new boolean[1];
            boolean rs = questManager.reviveQuest(questManager.getTodayQuests().get(pos), step, hasRevived);
            if (!rs && ErrorState.getErrorCode() == 2) {
                rs = questManager.reviveQuest(questManager.getTodayQuests().get(pos), step, hasRevived);
            }
            isRevived = hasRevived[0];
            return rs;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // A successful request can still leave the quest unrevived. That case is reported as
            // insufficient coins, not as a communication error.
            if (result) {
                if (isRevived) {
                    refreshQuestItem(pos);
                } else {
                    AppUtils.showLongToast("金币不足，无法复活");
                }
            } else {
                // show message dialog
                String errorDetail = ErrorState.getErrorMessage();
                int errorCode = ErrorState.getErrorCode();
                if (errorCode == 110) {
                    FileHelper.showMessageDialog("任务状态错误", "重新启动最最日语，同步完成后。即可解决此问题", false, P());
                } else {
                    FileHelper.showMessageDialog("通信错误，请稍候重试", AppUtils.buildErrorMessage(errorCode, errorDetail), false, P());
                }
            }
        }
    }


    // 奖励任务
    public class RewardTask extends NetworkTask {
        private int pos = 0;
        private int addedCoin;
        private int treasureId;
        private JSONObject rewardInfo;

        public RewardTask() {
            super();
        }

        @Override
        protected Boolean doInBackground(Integer... params) {
            pos = params[0].intValue();
            // rewards[0] receives the added coins and rewards[1] the treasure id. Both stay 0 if
            // the call does not fill them.
            int[] rewards = new int[2];

            List<JSONObject> shownObjects = new ArrayList<>();
            boolean rs = questManager.finishQuestAndClaimReward(questManager.getTodayQuests().get(pos), rewards, shownObjects);
            if (!rs && ErrorState.getErrorCode() == 2) {
                rs = questManager.finishQuestAndClaimReward(questManager.getTodayQuests().get(pos), rewards, shownObjects);
            }
            // Only the first shown object is kept, and rewardInfo stays null when the list is
            // empty.
            if (shownObjects.size() > 0) {
                rewardInfo = shownObjects.get(0);
            }
            addedCoin = rewards[0];
            treasureId = rewards[1];

            return rs;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (result) {
                String t, v, tag, treasureDesc;
                t = String.format("任务完成！您获得了以下奖励：");
                v = String.format("+%d", addedCoin);
                tag = "";
                treasureDesc = "";
                // The treasure title is looked up only when the id is a medal and also passes
                // isValidCategory. Otherwise treasureDesc stays empty, and tag stays empty too
                // unless the medal resolves.
                final boolean isRewardMedal = MedalCatalog.isMedal(treasureId);
                if (isRewardMedal) {
                    final RecordInfo medal = MedalCatalog.resolveMedal(treasureId);
                    tag = medal != null ? String.format("%s", medal.tag) : "";

                    final boolean isTreasureId = TreasureUtils.isValidCategory(treasureId);
                    if (isTreasureId) {
                        final TreasureItem item = TreasureUtils.getTreasureById(treasureId);
                        if (item != null) {
                            treasureDesc += String.format("%s", item.title);
                            AppUtils.showLongToast(String.format("获得宝物：%s\n请进入“我的包裹”查看",  item.title));
                        }
                    }
                }
                showInfoList(rewardInfo, true);

                // The notice count is captured before the dialog opens. Pending notices are
                // flushed only from the dismiss callback, after the dialog closes, and only if
                // there were any.
                final int pendingNoticeCount = getMainActivity().getPendingNoticeCount();

                showQuestAchievedDialog(t, v, tag, treasureDesc, pendingNoticeCount, dialog -> {
                    if (pendingNoticeCount > 0) {
                        getMainActivity().flushPendingNotices();
                    }
                });

                KHolder.getInstance().addBonusPoints(9);
                refreshList();
                onUnlockQuest(pos);
            } else {
                // show message dialog
                String errorDetail = ErrorState.getErrorMessage();
                FileHelper.showMessageDialog("通信错误，请稍候重试", AppUtils.buildErrorMessage(ErrorState.getErrorCode(), errorDetail), false, P());
            }
        }
    }

    // 任务全清
    public class ClearAllTask extends NetworkTask {
        private int pos = 0;
        private JSONObject shownInfo;

        public ClearAllTask() {
            super();
        }

        @Override
        protected Boolean doInBackground(Integer... params) {
            pos = params[0].intValue();
            // The quest object is kept so the preset step reload below can update the same
            // instance.
            Quest quest = questManager.getTodayQuests().get(pos);
            List<JSONObject> shownObjects = new ArrayList<>();

            boolean rs = questManager.finishAllTodayQuest(quest, shownObjects);
            if (!rs && ErrorState.getErrorCode() == 2) {
                rs = questManager.finishAllTodayQuest(quest, shownObjects);
            }
            if (shownObjects.size() > 0) {
                shownInfo = shownObjects.get(0);
            }

            // the step reload does not change the result
            if (rs) {
                // After a successful clear, only special quests reload the preset step for their
                // current day. That reload is retried once on error code 2, and its outcome is
                // discarded.
                if (Quest.isSpecialQuest(quest.getPlanId())) {

                    boolean stepRead = questManager.readPresetClassStep(quest.getPlanId(), quest.getCurrentDay(), quest);
                    if (!stepRead && ErrorState.getErrorCode() == 2) {
                        questManager.readPresetClassStep(quest.getPlanId(), quest.getCurrentDay(), quest);
                    }
                }
            }

            return rs;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (result) {
                refreshQuestItem(pos);
                // The pending coins are read after the item is redrawn. The bonus and toast follow
                // only when the amount is above zero.
                int addCoin = questManager.getPendingCoins();
                if (addCoin > 0) {
                    KHolder.getInstance().addBonusPoints(5);
                    String tips = String.format("任务全清奖励\n我的金币+%d，任务奖池+%d", addCoin, addCoin);
                    AppUtils.showLongToast(tips);
                }
                // shownInfo is null when the request returned no shown objects.
                postJsonEvent(shownInfo);

            } else {
                // show message dialog
                String errorDetail = ErrorState.getErrorMessage();
                int errorCode = ErrorState.getErrorCode();
                if (errorCode == 110) {
                    FileHelper.showMessageDialog("任务状态错误", "重新启动最最日语，同步完成后。即可解决此问题", false, P());
                } else {
                    FileHelper.showMessageDialog("通信错误，请稍候重试", AppUtils.buildErrorMessage(errorCode, errorDetail), false, P());
                }
            }
        }
    }

    public class EarlyFinishTask extends NetworkTask {
        private int pos = 0;
        private JSONObject shownInfo;

        public EarlyFinishTask() {
            super();
        }

        @Override
        protected Boolean doInBackground(Integer... params) {
            pos = params[0].intValue();
            // Same flow as ClearAllTask, but it finishes only this quest for today and gives no
            // coin toast.
            Quest quest = questManager.getTodayQuests().get(pos);
            List<JSONObject> shownObjects = new ArrayList<>();

            boolean rs = questManager.finishTodayQuest(quest, shownObjects);
            if (!rs && ErrorState.getErrorCode() == 2) {
                rs = questManager.finishTodayQuest(quest, shownObjects);
            }
            if (shownObjects.size() > 0) {
                shownInfo = shownObjects.get(0);
            }

            // the step reload does not change the result
            if (rs) {
                if (Quest.isSpecialQuest(quest.getPlanId())) {

                    boolean stepRead = questManager.readPresetClassStep(quest.getPlanId(), quest.getCurrentDay(), quest);
                    if (!stepRead && ErrorState.getErrorCode() == 2) {
                        questManager.readPresetClassStep(quest.getPlanId(), quest.getCurrentDay(), quest);
                    }
                }
            }

            return rs;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (result) {
                refreshQuestItem(pos);
                postJsonEvent(shownInfo);

            } else {
                // show message dialog
                String errorDetail = ErrorState.getErrorMessage();
                int errorCode = ErrorState.getErrorCode();
                if (errorCode == 110) {
                    FileHelper.showMessageDialog("任务状态错误", "重新启动最最日语，同步完成后。即可解决此问题", false, P());
                } else {
                    FileHelper.showMessageDialog("通信错误，请稍候重试", AppUtils.buildErrorMessage(errorCode, errorDetail), false, P());
                }
            }
        }
    }

    // 请假
    public class LeaveTask extends NetworkTask {
        private int pos = 0;
        private boolean hasLeaved = false;

        public LeaveTask() {
            super();
        }

        @Override
        protected Boolean doInBackground(Integer... params) {
            pos = params[0];
            int step = params[1];
            // params are {position, step, time}. hasLeaved0 is an out flag shared with the retry,
            // as in ReviveTask.
            int time = params[2];
            boolean[] hasLeaved0 = new boolean[1];
            boolean rs = questManager.postponeQuestDeadline(questManager.getTodayQuests().get(pos), step, time, hasLeaved0);
            if (!rs && ErrorState.getErrorCode() == 2) {
                rs = questManager.postponeQuestDeadline(questManager.getTodayQuests().get(pos), step, time, hasLeaved0);
            }
            hasLeaved = hasLeaved0[0];
            return rs;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (result) {
                // A successful request that did not postpone the deadline shows a possible coin
                // shortage instead of an error.
                if (hasLeaved) {
                    refreshQuestItem(pos);
                } else {
                    FileHelper.showMessageDialog("请假失败，可能是金币不足", "", false, P());
                }
            } else {
                // show message dialog
                String errorDetail = ErrorState.getErrorMessage();
                FileHelper.showMessageDialog("通信错误，请稍候重试", AppUtils.buildErrorMessage(ErrorState.getErrorCode(), errorDetail), false, P());
            }
        }
    }

    // 免费加速
    public class FreeSpeedUpTask extends NetworkTask {
        private int pos = 0;
        private boolean accelerated = false;

        public FreeSpeedUpTask() {
            super();
        }

        @Override
        protected Boolean doInBackground(Integer... params) {
            pos = params[0];
            // hasAdvanced0 is set by the call to show whether the quest actually moved to the next
            // day. A successful request can still leave it false.
            boolean[] hasAdvanced0 = new boolean[1];
            boolean rs = questManager.moveQuestToNextDayFree(questManager.getTodayQuests().get(pos), hasAdvanced0);
            if (!rs && ErrorState.getErrorCode() == 2) {
                rs = questManager.moveQuestToNextDayFree(questManager.getTodayQuests().get(pos), hasAdvanced0);
            }
            accelerated = hasAdvanced0[0];
            return rs;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (result) {
                // The per-plan free speed-up count is increased only when the quest really
                // advanced. The quest is fetched again from today's list at the same position.
                if (accelerated) {
                    Quest quest = questManager.getTodayQuests().get(pos);
                    UserPrefs.incrementFreeSpeedUpCount(quest.getPlanId());
                    refreshQuestItem(pos);
                } else {
                    FileHelper.showMessageDialog("加速失败，可能是免金加速次数已经使用完毕。", "", false, P());
                }
            } else {
                // show message dialog
                String errorDetail = ErrorState.getErrorMessage();
                FileHelper.showMessageDialog("通信错误，请稍候重试", AppUtils.buildErrorMessage(ErrorState.getErrorCode(), errorDetail), false, P());
            }
        }
    }

    // 有偿加速
    public class PaidSpeedUpTask extends NetworkTask {
        private int pos = 0;
        private boolean advanced = false;

        public PaidSpeedUpTask() {
            super();
        }

        @Override
        protected Boolean doInBackground(Integer... params) {
            pos = params[0];
            // params are {position, cost}, and the cost is passed unchanged to moveQuestToNextDay.
            int cost = params[1];
            boolean[] hasAdvanced0 = new boolean[1];
            boolean rs = questManager.moveQuestToNextDay(questManager.getTodayQuests().get(pos), cost, hasAdvanced0);
            if (!rs && ErrorState.getErrorCode() == 2) {
                rs = questManager.moveQuestToNextDay(questManager.getTodayQuests().get(pos), cost, hasAdvanced0);
            }
            advanced = hasAdvanced0[0];
            return rs;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (result) {
                if (advanced) {
                    refreshQuestItem(pos);
                } else {
                    FileHelper.showMessageDialog("加速失败，可能是金币不足", "", false, P());
                }
            } else {
                // show message dialog
                String errorDetail = ErrorState.getErrorMessage();
                FileHelper.showMessageDialog("通信错误，请稍候重试", AppUtils.buildErrorMessage(ErrorState.getErrorCode(), errorDetail), false, P());
            }
        }
    }

    public class NetworkUnlockTask extends NetworkTask {
        private int pos = 0;

        public NetworkUnlockTask() {
            super();
        }

        @Override
        protected Boolean doInBackground(Integer... params) {
            pos = params[0];
            Quest q = questManager.getTodayQuests().get(pos);

            boolean rs = true;
            // A quest with a day count of 0 loads its class info together with the step. Any other
            // quest reads only the preset step for its current day. Both paths are retried once on
            // error code 2.
            if (q.getDayCount() == 0 ) {
                rs = questManager.readClassInfoAndStep(q.getPlanId(), q.getCurrentDay(), q);
                if (!rs && ErrorState.getErrorCode() == 2) {
                    rs = questManager.readClassInfoAndStep(q.getPlanId(), q.getCurrentDay(), q);
                }
            } else {
                rs = questManager.readPresetClassStep(q.getPlanId(), q.getCurrentDay(), q);
                if (!rs && ErrorState.getErrorCode() == 2) {
                    rs = questManager.readPresetClassStep(q.getPlanId(), q.getCurrentDay(), q);
                }
            }

            return rs;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (result) {
                refreshQuestItem(pos);
            } else {
                // show message dialog
                String errorDetail = ErrorState.getErrorMessage();
                FileHelper.showMessageDialog("通信错误，请稍候重试", AppUtils.buildErrorMessage(ErrorState.getErrorCode(), errorDetail), false, P());
            }
        }
    }
}

package com.bradedex.xz_cidao.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.i0;
import androidx.annotation.j0;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bradedex.xz_cidao.CiDaoApplication;
import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.base.NoteBookManager;
import com.bradedex.xz_cidao.base.StatsRecorder;
import com.bradedex.xz_cidao.base.SyncManagerHolder;
import com.bradedex.xz_cidao.base.SyncStateHolder;
import com.bradedex.xz_cidao.module.LessonProgress;
import com.bradedex.xz_cidao.module.Quest;
import com.bradedex.xz_cidao.module.QuestSyncClient;
import com.bradedex.xz_cidao.tool.AppUtils;
import com.bradedex.xz_cidao.tool.UserPrefs;
import com.bradedex.xz_cidao.ui.adapter.HomeListAdapter;
import com.bradedex.xz_cidao.ui.event.UiStateHolders;
import app.data.ErrorState;
import app.data.FileHelper;
import de.greenrobot.event.EventBus;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;

public class QuestFragment extends Fragment implements View.OnClickListener {

    private RecyclerView questRecyclerView;
    private LinearLayoutManager layoutManager;
    private HomeListAdapter adapter;

    private boolean autoRefresh = true;
    private QuestSyncClient questManager;

    private int lastPosition = 0;

    public class LoadQuestsTask extends NetworkTask{
        @Override
        protected Boolean doInBackground(Integer... params) {
            boolean success = questManager.fetchCurrentQuests(questManager.getTodayQuests());
            // If the first fetch fails with error code 2, it is retried exactly once. Any other
            // failure, or a second failure, goes straight to the error dialog.
            if (!success && ErrorState.getErrorCode() == 2) {
                success = questManager.fetchCurrentQuests(questManager.getTodayQuests());
            }
            return success;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if(result) {
                questManager.filterQuestsByCategory(getCategory());
                refreshQuestView();
            } else {
                String msg = ErrorState.getErrorMessage();
                FileHelper.showMessageDialog("通信错误，请稍候重试", AppUtils.buildErrorMessage(ErrorState.getErrorCode(), msg), false, QuestFragment.this.P());
            }
        }
    }

    @Override
    public void I1() {
        super.I1();

        // The full reload happens only on the first I1() call for this fragment instance. Later
        // calls only notify the adapter of a scene change.
        if (autoRefresh) {
            autoRefresh = false;
            adapter.reloadAll();
        }
        if (adapter != null) {
            adapter.onSceneStateChanged();
        }
    }

    public void showSpeedUpDialog(final int questIdx){
        FileHelper fh = null;
        if(!fh.checkPermission(P())) {
            fh.showMessageDialog(x0().getString(R.string.s_you_need_network_to_unlock), "", false, P());
            return;
        }
        final Quest quest = questManager.getTodayQuests().get(questIdx);
        // This is the daily limit minus today's used count. With a limit of 3 and 5 used, the
        // result is -2, which is clamped to 0 below so the dialog never shows a negative count.
        int freeSpeedUpCount = getDailyFreeLimit(quest.getPlanId()) - UserPrefs.getFreeSpeedUpCount(quest.getPlanId());
        if (freeSpeedUpCount < 0)
            freeSpeedUpCount = 0;

        MaterialDialog.e builder = new MaterialDialog.e(P());
        builder.k1("加速任务");
        builder.A(String.format("立即学习明天的任务。今天还能免金加速%d次。", freeSpeedUpCount));
        builder.J0("取消").Z0("免金加速").R0(new MaterialDialog.l() {
            @Override
            public void a(@i0 final MaterialDialog materialDialog, @i0 DialogAction dialogAction) {
                materialDialog.dismiss();
            }
        }).T0(new MaterialDialog.l() {
            @Override
            public void a(@i0 final MaterialDialog materialDialog, @i0 DialogAction dialogAction) {
                materialDialog.dismiss();
                StatsRecorder.getInstance().recordEvent("free_speed_up", quest.getCurrentDay(), 999, quest.getPlanId());
                loadQuestItem(questIdx);
            }
        });

        builder.t(true);
        MaterialDialog dialog = builder.m();
        dialog.show();
    }

    public void showMoveToNextDialog(final int questIdx){
        FileHelper fh = null;
        if (!fh.checkPermission(P())) {
            fh.showMessageDialog(x0().getString(R.string.s_you_need_network_to_unlock), "", false, P());
            return;
        }
        final int price = questManager.getTodayQuests().get(questIdx).getStreakBonus();
        final int have = SyncManagerHolder.getInstance().getCoinCount();
        // The buy-coins button is added when the balance is at most 1.5 times the price. With a
        // price of 60, a balance of 90 shows it and a balance of 91 does not.
        final boolean buy = have <= 1.5 * price;
        MaterialDialog.e builder = new MaterialDialog.e(P());
        String msg = "今日任务已全部完成，明天自动刷新获取新的任务。您也可以选择手动加速任务。";
        // The coin balance is added to the message only when it is positive.
        if (have > 0)
            msg += String.format("您拥有%d金币。", have);
        builder.A(msg);
        builder.k1(String.format("加速任务需要%d金币", price));
        builder.J0("取消").Z0("加速").r(new MaterialDialog.f() {
            @Override
            public void b(MaterialDialog dialog) {
                dialog.dismiss();
            }

            @Override
            public void c(MaterialDialog dialog) {
                // buy coins
                onNeutralAction();
            }

            @Override
            public void d(MaterialDialog dialog) {
                dialog.dismiss();

                // The shortfall message only appears for a nonzero balance below the price. A
                // balance of 0 passes this check and the purchase continues.
                if (have > 0 && have < price) {
                    FileHelper fh = null;
                    fh.showMessageDialog(QuestFragment.this.x0().getString(R.string.s_your_need_more_money), "", false, QuestFragment.this.P());
                    return;
                }

                StatsRecorder.getInstance().recordEvent("move_to_next", questManager.getTodayQuests().get(questIdx).getCurrentDay(),
                        999, questManager.getTodayQuests().get(questIdx).getPlanId());
                loadQuestData(questIdx, price);
            }
        });

        if (buy) {
            builder.P0("购买金币");
        }

        builder.t(true);
        MaterialDialog dialog = builder.m();
        dialog.show();
    }

    public void postJsonEvent(JSONObject json) {
        // A null payload posts nothing.
        if (json == null)
            return;
        EventBus.getDefault().n(new UiStateHolders.JsonHolder(json));
    }

    public void showUnlockDialog(final int level) {
        if (SyncManagerHolder.getInstance().isLoginRequired()) {
            FileHelper fh = null;
            fh.showMessageDialog(String.format("登录后才能解锁新课"), "", false, P());
        } else {
            final ArrayList<Integer> lessons = new ArrayList<>();
            if (!NoteBookManager.session.isUnlocked(level))
                lessons.add(level);

            // The list is empty when the level is already unlocked. In that case a toast is shown
            // and no dialog opens.
            if (lessons.size() == 0) {
                AppUtils.showLongToast("Error: 未发现需解锁关卡");
                return;
            }

            FileHelper fh = null;
            if (!fh.checkPermission(CiDaoApplication.getAppContext())) {
                fh.showMessageDialog(x0().getString(R.string.s_you_need_network_to_unlock), "", false, P());
                return;
            }
            if (SyncStateHolder.getInstance().isSyncing()) {
                fh.showMessageDialog(x0().getString(R.string.s_is_syncing), "", false, P());
                return;
            }

            // lessons holds at most one entry at this point, so the price is always 60. An empty
            // list has already returned above.
            final int price = lessons.size() * 60;
            final int have = SyncManagerHolder.getInstance().getCoinCount();
            // Same 1.5x rule as the move-to-next dialog: for a single lesson priced 60, balances
            // up to 90 get the buy-coins button.
            final boolean buy = have <= 1.5 * price;
            MaterialDialog.e builder = new MaterialDialog.e(P());
            String msg = String.format("解锁需要%d金币。", price);
            // The coin balance is added to the message only when it is positive.
            if (have > 0)
                msg += String.format("您还有%d金币。", have);
            msg += "\n(重复解锁，金币自动返还)";
            builder.k1("解锁" + NoteBookManager.session.getDisplayTitle(level));
            builder.A(msg);
            builder.J0("取消").Z0("解锁").r(new MaterialDialog.f() {
                @Override
                public void b(MaterialDialog dialog) {
                    dialog.dismiss();
                }

                @Override
                public void c(MaterialDialog dialog) {
                    // buy coins
                    onNeutralAction();
                }

                @Override
                public void d(MaterialDialog dialog) {
                    dialog.dismiss();

                    // As in showMoveToNextDialog, a balance of 0 does not stop syncBook() here.
                    // Only a positive balance below the price does.
                    if (have > 0 && have < price) {
                        FileHelper fh = null;
                        fh.showMessageDialog(QuestFragment.this.x0().getString(R.string.s_your_need_more_money), "", false, QuestFragment.this.P());
                        return;
                    }

                    syncBook(lessons);
                }
            });

            if (buy) {
                builder.P0("购买金币");
            }

            builder.t(true);
            MaterialDialog dialog = builder.m();
            dialog.show();
        }
    }

    public void showRetryUploadDialog(final List<String> filenames, final int questID, final String categoty, final int day, final int actionID, final String path, final String jsonText) {
        // show dialog to retry
        MaterialDialog.e builder = new MaterialDialog.e(Y());
        builder.A("考试资料有部分未传送成功，请重试").Z0("重试").J0("取消").E0(x0().getColor(R.color.negative_text_color)).t(false).T0(new MaterialDialog.l() {
            @Override
            public void a(@i0 final MaterialDialog materialDialog, @i0 final DialogAction dialogAction) {
                // Each retry tap builds and executes a new task with the same arguments.
                DownloadTask uploadTask = new DownloadTask();
                uploadTask.filePaths = filenames;
                uploadTask.pageId = questID;
                uploadTask.quizType = categoty;
                uploadTask.detail = path;
                uploadTask.extraKey = jsonText;
                uploadTask.dayCount = day;
                uploadTask.stepItemIndex = actionID;
                uploadTask.execute();
            }
        }).f1();
    }

    public void showQuestAchievedDialog( String updateBookTitle, String coins, String metalTitle, String packageTitle, final int messageCount, DialogInterface.OnDismissListener dismissListener) {
        // With no current activity, no dialog is shown and dismissListener is never called.
        if (CiDaoApplication.getCurrentActivity() == null)
            return;

        final Dialog dialog = new Dialog(CiDaoApplication.getCurrentActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_quest_achieved_new);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));

        TextView metalTextView = (TextView) dialog.findViewById(R.id.metalTextView);
        TextView coinTextView = (TextView) dialog.findViewById(R.id.coinTextView);
        TextView packageTextView = (TextView) dialog.findViewById(R.id.packageTextView);
        ViewGroup packageViewGroup = (ViewGroup) dialog.findViewById(R.id.packageViewGroup);
        ViewGroup metalViewGroup = (ViewGroup) dialog.findViewById(R.id.metalViewGroup);
        ViewGroup messageGroup = (ViewGroup) dialog.findViewById(R.id.messageGroup);
        TextView messageCountTextView = (TextView) dialog.findViewById(R.id.messageCountTextView);
        coinTextView.setText(coins);
        if (!TextUtils.isEmpty(packageTitle)) {
            packageViewGroup.setVisibility(View.VISIBLE);
            packageTextView.setText(packageTitle);
        } else {
            packageViewGroup.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(metalTitle)) {
            metalViewGroup.setVisibility(View.VISIBLE);
            // The word "勋章" is removed from the medal title before display.
            metalTextView.setText(metalTitle.replace("勋章", ""));
        } else {
            metalViewGroup.setVisibility(View.GONE);
        }

        // The message row shows counts above zero as "+n". Zero or negative counts hide it.
        if (messageCount > 0) {
            messageGroup.setVisibility(View.VISIBLE);
            messageCountTextView.setText(String.format("+%d", messageCount));
        } else {
            messageGroup.setVisibility(View.GONE);
        }

        FrameLayout okButtonFrame = (FrameLayout) dialog.findViewById(R.id.okButtonFrame);
        okButtonFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.setOnDismissListener(dismissListener);
        // The dialog cannot be cancelled, so the OK frame is the only way out. Its dismiss
        // triggers dismissListener.
        dialog.setCancelable(false);
        dialog.show();
    }

    public void dispatchQuestAction(int questIdx, int action) {
        // Indices at or past the end of today's quest list are ignored.
        if (questIdx >= questManager.getTodayQuests().size())
            return;

        // Action codes other than 1–4 do nothing.
        switch (action) {
            case 1:
                handleQuestStart(questIdx);
                break;
            case 2:
                openQuestByType(questIdx);
                break;
            case 3:
                onRewardClick(questIdx);
                break;
            case 4:
                handleQuestStatus(questIdx);
                break;
        }
    }

    public ActivityMainU1 getMainActivity() {
        return (ActivityMainU1) P();
    }

    public void openQuestByType(final int questIdx) {
        final Quest quest = questManager.getTodayQuests().get(questIdx);
        // Statuses 3 and 4 submit with false and status 5 submits with true. Any status not listed
        // here does nothing.
        switch(quest.getDayStatus()) {
            case  3:
            case  4:
                submitToday(questIdx, false);
                break;
            case  5:
                submitToday(questIdx, true);
                break;
            case  6:
                handleQuestSelection(questIdx);
                break;
            case  7:
                showQuestPage(questIdx);

                break;
            case  8:
                showReviveDialog(questIdx);
                break;
            case  9:
                showUpgradeDialog(questIdx);
                break;
            case 11:
                unlockWithNetwork(questIdx);
                break;
        }
    }

    /**
     * Scans lessons 1 through unlockLimit inclusive. A limit below 1 yields an empty list.
     */
    public ArrayList<Integer> buildUnlockableList(int unlockLimit) {
        ArrayList<Integer> result = new ArrayList<Integer>();
        int lessonIdx = 1;
        while(lessonIdx <= unlockLimit) {
            if (!NoteBookManager.session.isUnlocked(lessonIdx)) {
                result.add(lessonIdx);
            }

            lessonIdx++;
        }

        return result;
    }

    /**
     * Quests outside the active list are always available. Quests inside it need hasAllTimes().
     */
    public boolean isQuestAvailable(Quest quest) {
        if (questManager.isInActiveList(quest.getPlanId())) {
            return quest.hasAllTimes();
        } else {
            return true;
        }
    }

    public void onEvent(UiStateHolders.RefreshSceneEvent event) {
        if (adapter != null)
            adapter.onSceneStateChanged();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @j0 ViewGroup container,
                             @j0 Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_main_new, container, false);

        initQuestManager();

        questRecyclerView = (RecyclerView) v.findViewById(R.id.main_list_view);
        layoutManager = new LinearLayoutManager(P());
        questRecyclerView.setLayoutManager(layoutManager);
        adapter = new HomeListAdapter(P(), questRecyclerView);
        questRecyclerView.setAdapter(adapter);

        checkQuestData();

        // Subscribes every onEvent handler in this class. The registration is undone in u1().
        EventBus.getDefault().s(this);
        return v;
    }

    public void startPlayWords(final int questIdx, int dayStatus) {

        final Quest quest = questManager.getTodayQuests().get(questIdx);
        if(quest == null) {
            return;
        }

        NoteBookManager.getNoteBook();
        ArrayList<Integer> books = quest.getLessonIds(dayStatus);
        // Lesson IDs take precedence over the JSON lesson list. Any failure shows a toast and
        // returns before the activity starts or the event is posted.
        if (books != null) {
            if (!scheduleQuestSteps(books)) {
                AppUtils.showLongToast("单词准备失败");
                return;
            }
        } else {
            if (quest.getLessonList(dayStatus) == null) {
                AppUtils.showLongToast("获取任务失败");
                return;
            }

            if (!selectWordsFromJson(quest.getLessonList(dayStatus))){
                AppUtils.showLongToast("单词准备失败");
                return;
            }
        }

        Intent intent = new Intent(P(), ActivityPlayWords.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        e3(intent);

        // This fragment receives this event itself through its own PlayWordsEvent handler, which
        // advances the day state from 1 to 2.
        EventBus.getDefault().n(new UiStateHolders.PlayWordsEvent(questIdx, dayStatus));
    }

    @Override
    public void u1() {
        super.u1();
        EventBus.getDefault().unregister(this);
    }

    public void onEvent(UiStateHolders.SceneStateEvent event) {
        if (adapter != null)
            adapter.onSceneStateChanged();
    }

    public void onEvent(UiStateHolders.UnlockLessonEvent event) {
        showUnlockDialog(event.count);
    }

    public void onEvent(UiStateHolders.RefreshAllEvent event) {
        adapter.refreshAll();
    }

    public void onEvent(UiStateHolders.ReloadAllEvent event) {
        adapter.reloadAll();
    }

    public void onEvent(UiStateHolders.UnlockedLessonsEvent event) {
        ArrayList<Integer> missions = event.values;
        LessonProgress bookFile = NoteBookManager.session;
        if (bookFile == null || bookFile.getLessonCount() == 0) {
            AppUtils.logDebug("场景信息错误");
            return;
        }
        // Both bounds are shifted down by getMissionEndPosition()+1, so row 0 is the first list
        // entry after the mission section. This matches the row numbers computed per lesson below.
        int firstVisible = layoutManager.y2() - (adapter.getMissionEndPosition() + 1);
        int lastVisible = layoutManager.C2() - (adapter.getMissionEndPosition() + 1);
        for (int lesson : missions) {
            // every five lessons take three rows of the list
            int row = (lesson + 1) / 5 * 3 + ((lesson + 1) % 5 == 0 ? 0 : (int)Math.ceil(((lesson + 1) % 5 + 1) / 2.0)) - 1;
            // Only lessons whose row lies in the shifted range are marked for animation.
            // refreshLayout() still runs when no lesson was marked.
            if (row < firstVisible || row > lastVisible)
                continue;

            adapter.markForAnimation(lesson);
        }

        adapter.refreshLayout();
    }

    public void onEvent(UiStateHolders.StepCompletedEvent event) {
        final int questIdx = event.first;
        final Quest quest = questManager.getTodayQuests().get(questIdx);

        // Step type 20 only runs the task. It does not mark the quest completed today and does not
        // refresh the item.
        if(quest.getStepType(event.second) == 20) {
            runQuestTask(questIdx, event.second);
        } else {
            quest.markCompletedToday();

            // The task runs only on the transition from state 1 to state 2. A repeated event for
            // the same step does not run it again.
            if(quest.getDayState(event.second) == 1) {
                quest.setDayState(event.second, 2);
                runQuestTask(questIdx, event.second);
            }

            refreshQuestItem(questIdx, event.second);
        }

    }

    public void onEvent(UiStateHolders.PlayWordsEvent event) {
        final int questIdx = event.first;
        int dayStatus = event.second;
        final Quest quest = questManager.getTodayQuests().get(questIdx);
        // Unlike the step handlers, this moves state 1 to 2 without running a quest task.
        if(quest.getDayState(dayStatus) == 1) {
            quest.setDayState(dayStatus, 2);
        }

        refreshQuestItem(questIdx, dayStatus);
    }

    public void onEvent(UiStateHolders.StepTestedEvent event) {
        final int questIdx = event.first;
        int dayStatus = event.second;

        // Negative indices are ignored before the list lookup.
        if (questIdx < 0)
            return;

        final Quest quest = questManager.getTodayQuests().get(questIdx);
        if(quest.getDayState(dayStatus) == 1) {
            quest.setDayState(dayStatus, 2);
            runQuestTask(event.first, dayStatus);
        }

        refreshQuestItem(questIdx, dayStatus);

    }

    public void onEvent(UiStateHolders.QuestItemChangedEvent event) {
        refreshQuestItem(event.first, event.second);
    }

    public void onEvent(UiStateHolders.ReloadQuestsEvent event) {
        reloadQuests();
    }

    public void onEvent(UiStateHolders.QuestButtonEvent event) {
        dispatchQuestAction(event.first, event.second);
    }

    public void onEvent(UiStateHolders.QuestActionEvent event) {
        handleQuestAction(event.first,event.second);
    }
}

package com.bradedex.xz_cidao.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import app.data.ErrorState;
import app.data.FileHelper;
import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.base.ActionCounter;
import com.bradedex.xz_cidao.base.NoteBookManager;
import com.bradedex.xz_cidao.base.StatLogHolder;
import com.bradedex.xz_cidao.base.SyncManagerHolder;
import com.bradedex.xz_cidao.module.LessonGoodManager;
import com.bradedex.xz_cidao.module.Quest;
import com.bradedex.xz_cidao.module.QuestSyncClient;
import com.bradedex.xz_cidao.tool.AppUtils;
import com.bradedex.xz_cidao.tool.UserPrefs;
import com.bradedex.xz_cidao.ui.event.UiStateHolders;
import de.greenrobot.event.EventBus;
import java.util.ArrayList;
import org.json.JSONObject;

public class QuestFragment extends Fragment implements View.OnClickListener{
    public static final int MODE_RECITE = 1;

    public static final int MAX_RETRIES = 3;



    private QuestSyncClient questManager;

    private int selectedPosition = 0;
    private int lastPosition = 0;


    public static QuestFragment newInstance() {
        QuestFragment fragment = new QuestFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    private void initQuestManager() {
        questManager = SyncManagerHolder.getInstance();
    }

    /**
     * Routes a tap on step position of the quest at index date by the step's day state, then its
     * step type. An index past the end of today's quests is ignored; only the upper bound is
     * checked, so a negative index still throws.
     */
    private void handleQuestAction(int date, int position) {
        if (date >= questManager.getTodayQuests().size()) {
            return;
        }
        int state = questManager.getTodayQuests().get(date).getDayState(position);
        int type = questManager.getTodayQuests().get(date).getStepType(position);

        // Day states other than 1, 2 and 3 do nothing.
        switch (state) {
            case 1:
                dispatchQuestAction(date, position);
                break;
            case 2:
                // In state 2, type 22 asks for a reply code, types 15, 16 and 18 open the step the
                // same way as state 1, and every other type goes through handleQuestClick.
                switch (type) {
                    case 22:
                        showReplyCodeDialog(date, position);
                        break;
                    case 15:
                    case 16:
                    case 18:
                        dispatchQuestAction(date, position);
                        break;
                    default:
                        handleQuestClick(date, position);
                        break;
                }
                break;
            case 3:
                // finished steps that can be opened again
                switch (type) {
                    case 4:
                    case 5:
                    case 6:
                    case 10:
                    case 11:
                    case 12:
                    case 13:
                    case 14:
                    case 15:
                    case 16:
                    case 18:
                    case 19:
                    case 20:
                    case 24:
                    case 25:
                    case 26:
                    case 27:
                    case 28:
                    case 29:
                        dispatchQuestAction(date, position);
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    /**
     * The whole response is forwarded only when it has a non-null "infolist" entry; priority is
     * passed through unchanged.
     */
    private void showInfoList(JSONObject jr, boolean priority) {
        if (jr != null && !jr.isNull("infolist")) {
            getMainActivity().handleNoticeList(jr, priority);
        }
    }


    /*
    任务超期后花费金币复活
     */
    private void showReviveDialog(final int questPosition) {
        if (!FileHelper.checkPermission(getActivity())) {
            FileHelper.showMessageDialog(getResources().getString(R.string.s_you_need_network_to_unlock),
                    "", false, getActivity());
            return;
        }
        // needCredit is derived from the current balance, so the price shown depends on how many
        // coins the user holds.
        int curCredit = SyncManagerHolder.getInstance().getCoinBalance();
        int needCredit = questManager.getTodayQuests().get(questPosition).calcReward(curCredit);
        // The balance must be strictly more than 1.5 times the cost to hide the buy option. For
        // example, a cost of 100 hides it only for a balance of 151 or more; a balance of exactly
        // 150 still shows it.
        boolean hasBuy = curCredit > (needCredit * 1.5);

        MaterialDialog.e builder = new MaterialDialog.e(getActivity());
        builder.A(String.format("您未在规定期限内完成任务，任务失败！您一共拥有%d金币，要花费%d金币复活吗？", curCredit, needCredit));
        builder.J0("取消");
        builder.Z0("复活");
        if (!hasBuy) {
            builder.P0("购买金币");
        }
        builder.r(new MaterialDialog.f() {
            @Override
            public void b(MaterialDialog materialDialog) {
                materialDialog.dismiss();
            }

            @Override
            public void c(MaterialDialog materialDialog) {
                onReviveNeutral();
            }

            @Override
            public void d(MaterialDialog materialDialog) {
                materialDialog.dismiss();
                if (curCredit > 0 && curCredit < needCredit) {
                    FileHelper.showMessageDialog(getResources().getString(R.string.s_your_need_more_money),
                            "", false, getActivity());
                } else {
                    // The cost entry is logged before the revive task starts, so it is recorded
                    // even if that request later fails.
                    StatLogHolder.getInstance().logCost("revive_quest", questManager.getTodayQuests().get(questPosition).getCurrentDay(),
                            999, questManager.getTodayQuests().get(questPosition).getPlanId());
                    new ReviveTask().execute(questPosition, needCredit);
                }

            }
        });
        builder.t(true);
        MaterialDialog dlg = builder.m();
        dlg.show();
    }

    /**
     * Both hint flags are set before the permission check. Each hint therefore fires at most once,
     * even when submission stops at that check.
     */
    private void submitToday(final int questPosition, boolean allFinished) {
        if (!UserPrefs.isUserHint("hint_quest_one_direction")) {
            UserPrefs.setUserHint(true, "hint_quest_one_direction");
            AppUtils.showLongToast("任务已提交，就无法重做任务。");
        }
        if (!UserPrefs.isUserHint("hint_quest_finish_day_hint")) {
            UserPrefs.setUserHint(true, "hint_quest_finish_day_hint");
        }
        if (!FileHelper.checkPermission(getActivity())) {
            FileHelper.showMessageDialog(getResources().getString(R.string.s_you_need_network_to_unlock),
                    "", false, getActivity());
            return;
        }
        // An unfinished day goes to EarlyFinishTask and a finished day goes to ClearAllTask. Both
        // paths log a cost entry before the task starts.
        if (!allFinished) {
            MaterialDialog.e builder = new MaterialDialog.e(getActivity());
            builder.A("您未完成所有任务，要提前提交今日任务吗？注意，未完成所有任务，会降低奖池的金币上限。可能会影响最终获得的勋章成色哦~");
            builder.J0("取消").Z0("提交").r(new MaterialDialog.f() {
                @Override
                public void b(MaterialDialog materialDialog) {
                    materialDialog.dismiss();
                }

                @Override
                public void d(MaterialDialog materialDialog) {
                    materialDialog.dismiss();
                    StatLogHolder.getInstance().logCost("early_finish_today", questManager.getTodayQuests().get(questPosition).getCurrentDay(),
                            999, questManager.getTodayQuests().get(questPosition).getPlanId());
                    startEarlyFinish(questPosition);
                }
            });
            builder.t(true);
            builder.m().show();
        } else {
            MaterialDialog.e builder = new MaterialDialog.e(getActivity());
            builder.A("所有任务已完成，要提交任务吗？");
            builder.J0("取消").Z0("提交").r(new MaterialDialog.f() {
                @Override
                public void b(MaterialDialog materialDialog) {
                    materialDialog.dismiss();
                }

                @Override
                public void d(MaterialDialog materialDialog) {
                    materialDialog.dismiss();
                    StatLogHolder.getInstance().logCost("normal_finish_today", questManager.getTodayQuests().get(questPosition).getCurrentDay(),
                            999, questManager.getTodayQuests().get(questPosition).getPlanId());
                    startNormalFinish(questPosition);
                }
            });
            builder.t(true);
            builder.m().show();
        }
    }

    /*
    提早交卷
     */
    private void startEarlyFinish(final int questPosition) {
        new EarlyFinishTask().execute(questPosition);
    }

    /*
    正常交卷
         */
    private void startNormalFinish(final int questPosition) {
        new ClearAllTask().execute(questPosition);
    }

    private void showInfoDialog(String msg) {
        new MaterialDialog.e(getActivity()).k1("小胖情报")
                .S(R.drawable.ic_launcher)
                .w0()
                .A(msg)
                .Z0("关闭")
                .f1();
    }

    /**
     * Events are tagged with good and plan id. For example, good 12 and plan 3 are logged as
     * "m-sale-12-3", and a later purchase start as "m-sale-start-12-3".
     */
    private void showSaleDialog(int date, int position) {
        Quest todayQuest = questManager.getTodayQuests().get(date);
        String content = todayQuest.getSaleContent(position);
        int planId = todayQuest.getPlanId();
        int goodId = todayQuest.getGoodId(position);
        // This branch only logs; the dialog is the same for every good type.
        if (LessonGoodManager.getGoodType(goodId) == 0) {
            AppUtils.logDebug("Call single good");
        }
        AppUtils.logInfo(String.format("MS POP"));
        StatLogHolder.getInstance().logEvent("ztk_sale_log", String.format("m-sale-%d-%d", goodId, planId));
        new MaterialDialog.e(getActivity()).k1("课程情报")
                .S(R.drawable.ic_launcher)
                .w0()
                .A(content)
                .Z0("购买")
                .J0("取消")
                .r(new MaterialDialog.f() {
                    @Override
                    public void d(MaterialDialog materialDialog) {
                        materialDialog.dismiss();
                        StatLogHolder.getInstance().logEvent("ztk_sale_log",
                                String.format("m-sale-start-%d-%d", goodId, planId));
                        AppUtils.openGoodPurchase(getMainActivity(), goodId, 0);
                    }
                })
                .f1();
    }

    private void showQuestOptions(final int date, final int position, final boolean needDeposit) {
        Quest todayQuest = questManager.getTodayQuests().get(date);

        final ArrayList<String> vdataNameList = todayQuest.getVdataNames(position);
        // With no video names there is nothing to list, so no dialog is shown.
        if (vdataNameList.size() <= 0) {
            return;
        }
        int type = todayQuest.getStepType(position);
        // For type 18 outside state 1, an unpurchased good adds one extra entry after the video
        // names. Its text must match the case in the selection callback below.
        if (todayQuest.getDayState(position) != 1 && type == 18) {
            int goodId = todayQuest.getGoodId(position);
            if (!SyncManagerHolder.getInstance().isGoodPurchased(goodId)) {
                vdataNameList.add("课程情报：必读");
            }
        }
        // The reward button appears only when a deposit is needed and the step is in state 2.
        final boolean enabled = needDeposit && (todayQuest.getDayState(position) == 2);
        String[] vdataNames = vdataNameList.toArray(new String[vdataNameList.size()]);
        String learnHint = todayQuest.getLearnHint(position);
        String stepTitle = todayQuest.getStepTitle(position);
        // An empty learn hint falls back to the step title.
        String title = TextUtils.isEmpty(learnHint) ? stepTitle : learnHint;
        MaterialDialog.e builder = new MaterialDialog.e(getActivity());
        builder.k1(title);

        MaterialDialog.e newBuilder = builder.j0(vdataNames).k0(new MaterialDialog.h() {
            @Override
            public void b(MaterialDialog materialDialog, View view, int position1, CharSequence charSequence) {
                // Indices below the number of video ids map to videos. Anything at or past that
                // count is an appended entry and is matched by its label text.
                if (position1 >= todayQuest.getVdataIds(position).size()) {
                    // entries appended after the video items
                    String valfromPos = charSequence.toString();
                    switch (valfromPos) {
                        case "课程情报：必读":
                            showSaleDialog(date, position);
                            break;
                        default:
                            break;
                    }
                } else {
                    StatLogHolder.getInstance().logQuestEvent(todayQuest.getCurrentDay(), selectedPosition, "question_gain_base");
                    switch (todayQuest.getDayState(position)){
                        case 1:
                            StatLogHolder.getInstance().logQuestEvent(todayQuest.getCurrentDay(),
                                    selectedPosition, "question_start_learn");
                            break;
                        case 3:
                            StatLogHolder.getInstance().logQuestEvent(todayQuest.getCurrentDay(),
                                    selectedPosition, "end_learn");
                            break;
                    }
                    playVideoListAt(date, position, position1);
                }
            }
        }).t(true);
        if (enabled) {
            // Type 16 gets its own button label; the action behind it is the same.
            if (type == 16) {
                newBuilder.Z0("答题得金");
            } else {
                newBuilder.Z0("得金");
            }
            newBuilder.T0(new MaterialDialog.l() {
                @Override
                public void a(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                    dialog.dismiss();
                    handleQuestClick(date, position);
                }
            });
        }
        newBuilder.f1();
    }

    /**
     * The task receives the base name of the current notebook, along with the quest ids.
     */
    private void syncBook(ArrayList<Integer> questIds) {
        String bookName = FileHelper.getBaseName(NoteBookManager.getNoteBook().GetBookName());
        SyncBookTask task = new SyncBookTask();
        task.setQuestIds(questIds);
        task.execute(bookName);
    }


    /**
     * Posts the state change of the step after a delay and opens its survey page.
     */
    private void openSurvey(final int date, final int position) {
        Quest todayQuest = questManager.getTodayQuests().get(date);
        Handler mHandler = new Handler();
        Runnable mRunnable = new Runnable() {
            @Override
            public void run() {
                EventBus.getDefault().post(new UiStateHolders.IntPair4(date, position));
            }
        };
        // The state event is scheduled before the URL check. It is posted after one second even
        // when there is no survey page to open.
        mHandler.postDelayed(mRunnable, 1000);
        String url = todayQuest.getUrl(position);
        if (TextUtils.isEmpty(url)) {
            return;
        }
        Intent i = new Intent(getActivity(), ActivityWebPage.class);
        i.putExtra("com.bradedex.xz_cidao.VAL_TOOLBAR_TITLE", "问卷调查");
        i.putExtra("com.bradedex.xz_cidao.VAL_SURVEY_URL", url);
        startActivity(i);
    }

    private void showReplyCodeDialog(final int date, final int position) {
        final String replyCode = questManager.getTodayQuests().get(date).getReplyCode(position);
        // With no reply code to check, the survey is finished straight away and no dialog is
        // shown.
        if (TextUtils.isEmpty(replyCode)) {
            finishSurvey(date, position);
        } else {
            MaterialDialog dialog = new MaterialDialog.e(getActivity()).k1("填写回执码得金")
                    .J0("取消").P0("重新填写问卷").Z0("得金").t(false).b()
                    .W("请输入问卷回执码", "", false, new MaterialDialog.g() {
                        @Override
                        public void a(@NonNull MaterialDialog dialog1, CharSequence input) {
                            // the positive button is only enabled for the matching code
                            if (replyCode.equals(input.toString())) {
                                // The counter is incremented each time the callback sees a
                                // matching code.
                                ActionCounter.getInstance().add(1);
                                dialog1.g(DialogAction.POSITIVE).setEnabled(true);
                            } else {
                                dialog1.g(DialogAction.POSITIVE).setEnabled(false);
                            }
                        }
                    }).T0(new MaterialDialog.l() {
                        @Override
                        public void a(@NonNull MaterialDialog dialog1, @NonNull DialogAction which) {
                            finishSurvey(date, position);
                        }
                    }).S0(new MaterialDialog.l() {
                        @Override
                        public void a(@NonNull MaterialDialog dialog1, @NonNull DialogAction which) {
                            openSurvey(date, position);
                        }
                    }).m();
            if (dialog.n() != null) {
                // numeric input
                dialog.n().setInputType(2);
            }
            dialog.show();
        }
    }


    /**
     * A version mismatch is handled first and ends the click. compareVersion() returning -1 offers
     * an upgrade; any other result tells the user to install a newer version.
     */
    private void onRewardClick(int position) {
        Quest quest = questManager.getTodayQuests().get(position);
        if (quest.isVersionMismatch()) {
            if (quest.compareVersion() == -1) {
                showUpgradeDialog(position);
            } else {
                new MaterialDialog.e(getActivity()).k1("请升级最新版软件")
                        .A("您的任务是在新版中添加的，当前版本无法支持，请下载最新版软件。")
                        .Z0("确定")
                        .f1();
            }
            return;
        }
        // Day status 11 ignores the click, 7 shows the special reward, and 8 explains the expiry.
        // Every other status shows the pool's points.
        int state = quest.getDayStatus();
        if (state == 11) {
            return;
        }
        if (state == 7) {
            handleSpecialReward(position);
        } else if (state == 8) {
            showInfoDialog(String.format("任务超期"
                    + "，无法获得勋章和奖池中的%d金币。", quest.getPoints()));
        } else {
            final int points = quest.getPoints();
            // The first click shows the full explanation dialog; later clicks show only a toast.
            if (!UserPrefs.isUserHint("hint_quest_reward_click_hint")) {
                UserPrefs.setUserHint(true, "hint_quest_reward_click_hint");
                showInfoDialog(String.format("完成每日任务，在任务终点，可以获得奖池中的" +
                        "%d金币以及一枚勋章。勋章成色受奖池大小影响。", points));
            } else {
                AppUtils.showLongToast(String.format("任务终点可以领取到：" +
                        "\n奖池中%d金币以及一枚勋章。", points));
            }
        }
    }

    /**
     * Checking stops at the first unavailable quest, so at most one toast is shown.
     */
    private void checkQuestData() {
        ArrayList<Quest> quests = questManager.getTodayQuests();
        boolean hasError = false;
        for (Quest quest : quests) {
            if (!isQuestAvailable(quest)) {
                hasError = true;
                break;
            }
        }
        if (hasError) {
            AppUtils.showLongToast("任务数据错误，请重启最最日语获取最新数据");
        }
    }

    private boolean isQuestEligible(int position) {
        Quest item = questManager.getTodayQuests().get(position);
        int freeGoodId = SyncManagerHolder.getInstance().getFreeGoodIdForQuest(item.getPlanId());
        boolean purchased = SyncManagerHolder.getInstance().isGoodPurchased(freeGoodId) || Quest.isSpecialQuest(item.getPlanId());
        // A quest has credit only while its free speed-up count is below the required count. For
        // example, a count of 2 against a requirement of 3 passes, but 3 against 3 does not.
        boolean hasCredit = UserPrefs.getFreeSpeedUpCount(item.getPlanId()) < getRequiredCount(item.getPlanId());
        // these plans only need the count check
        if (item.getPlanId() == 40003) {
            return hasCredit;
        }
        if (item.getPlanId() == 90010) {
            return hasCredit;
        }
        if (Quest.isWordQuest(item.getPlanId())) {
            return hasCredit;
        }
        // All other plans also need the free good to be purchased, or must be a special quest.
        return purchased && hasCredit;
    }

    /**
     * params[0] is the index into today's quests and params[1] is the step position.
     */
    public class CheckAnswerTask extends NetworkTask {
        private int questNum;

        @Override
        protected Boolean doInBackground(Integer... params) {
            questNum = params[0];
            int position = params[1];
            boolean res = questManager.upgradeQuestVersion(questManager.getTodayQuests().get(questNum), position);
            // retry once for this error code
            if (!res && ErrorState.getErrorCode() == 2) {
                res = questManager.upgradeQuestVersion(questManager.getTodayQuests().get(questNum), position);
            }
            return res;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            // The base call dismisses the progress dialog before the result dialog or the
            // follow-up action.
            super.onPostExecute(aBoolean);
            if (aBoolean) {
                onAnswerChecked(questNum);
            } else {
                String msg = ErrorState.getErrorMessage();
                FileHelper.showMessageDialog("通信错误，请稍候重试",
                        AppUtils.buildErrorMessage(ErrorState.getErrorCode(), msg), false, getActivity());
            }
        }
    }

    /**
     * Base class for the network tasks. The progress dialog is built in the constructor, so a task
     * must be created while the fragment has an activity. The dialog cannot be cancelled by the
     * user. It is shown in onPreExecute and dismissed only when a subclass's onPostExecute calls
     * through to super.
     */
    public class NetworkTask extends AsyncTask<Integer, String, Boolean> {
        private ProgressDialog progressDialog = null;

        public NetworkTask() {
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage("服务器通信中");
            progressDialog.setCancelable(false);
        }

        @Override
        protected Boolean doInBackground(Integer... params) {
            // The base task does no work and reports success.
            return true;

        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            AppUtils.dismissDialogSafely(progressDialog);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (progressDialog != null) {
                progressDialog.show();
            }
        }
    }

}

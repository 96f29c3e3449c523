/*
 * Builds a list screen with one group of class application sessions per batch type passed in the
 * launching intent, and routes taps to a package page, an intro page, a questionnaire page or a
 * saved result page. onCreate reads the batch types and verification text. loadGroups then builds
 * the groups from the sync manager, and setupRecyclerView hands them, the teacher contact and the
 * verification text to the adapter. A returned result can replace the verification text, which
 * onResume then pushes to the adapter. openOffer runs its eligibility checks in a fixed order
 * before starting any page when no saved apply result exists.
 */
package com.bradedex.xz_cidao.ui;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.base.SyncManagerHolder;
import com.bradedex.xz_cidao.module.ApplyInfo;
import com.bradedex.xz_cidao.module.ClassInfo;
import com.bradedex.xz_cidao.module.Quest;
import com.bradedex.xz_cidao.tool.AppUtils;
import com.bradedex.xz_cidao.tool.UserPrefs;
import com.bradedex.xz_cidao.ui.adapter.ClassServiceAdapter;

import java.util.ArrayList;
import java.util.List;

public class ActivityClassService extends AppCompatActivity implements ClassServiceAdapter.ClassServiceListener {
    private RecyclerView recyclerView;
    private ClassServiceAdapter adapter;
    private String[] batchTypes;
    private String verifyInfo;
    private String joinKey;
    private List<ClassServiceAdapter.PlanGroup> groups;
    /**
     * Stays false until the first onPause, so the onResume that follows onCreate does not refresh
     * the adapter that setupRecyclerView has just built.
     */
    private boolean hasGroups = false;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only results with code 10 update the verification text, and a null intent keeps the
        // current value; the framework delivers this before onResume, which then applies it.
        if (resultCode == 10) {
            if (data != null) {
                verifyInfo = data.getStringExtra("com.bradedex.xz_cidao.VAL_CLASS_SERVICE_VERIFY_INFO");
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_class_service);

        Intent intent = getIntent();
        // May be null when the extra is absent; loadGroups then leaves the group list empty.
        batchTypes = intent.getStringArrayExtra("com.bradedex.xz_cidao.VAL_CLASS_BATCH_TYPE_LIST");
        verifyInfo = intent.getStringExtra("com.bradedex.xz_cidao.VAL_CLASS_SERVICE_VERIFY_INFO");

        loadGroups();
        setupRecyclerView();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        switch (itemId) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        hasGroups = (groups != null && groups.size() > 0);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (hasGroups && adapter != null) {
            // Rebinds the whole list only when there is non-empty verification text and either the
            // contact section is hidden or the adapter holds a different code. Empty text or an
            // unchanged, visible code only triggers notifyPlansInserted.
            if (!TextUtils.isEmpty(verifyInfo) && (!adapter.isContactVisible() || !verifyInfo.equals(adapter.getVerifyCode()))) {
                adapter.setVerifyCode(verifyInfo);
                adapter.notifyDataSetChanged();
            } else {
                adapter.notifyPlansInserted();
            }
        }
    }

    @Override
    public void onPlanGroupClicked(int planGroupPosition, ClassServiceAdapter.PlanGroup planGroup) {
        // Groups with no sessions are ignored, and only the first session's goodId decides whether
        // the package page opens; an already purchased or zero goodId does nothing.
        if (planGroup != null && planGroup.sessions != null && planGroup.sessions.size() != 0) {
            ApplyInfo applyInfo = planGroup.sessions.get(0);
            if (applyInfo.goodId > 0 && !SyncManagerHolder.getInstance().isPurchased(applyInfo.goodId)) {
                AppUtils.openPackageDetail(this, applyInfo.goodId, 0);
            }
        }
    }

    @Override
    public void onPlanApplyClicked(int planGroupPosition, ApplyInfo applyInfo) {
        openOffer(applyInfo);
    }

    @Override
    public void onCopyText(String text) {
        AppUtils.copyToClipboard(text);
        AppUtils.showLongToast("已复制");
    }

    private void openOffer(ApplyInfo applyInfo) {
        // For example, cardTag "A" gives "A-apply". The questionnaire and result pages get this
        // tag, while the intro page gets the raw cardTag.
        String tag = String.format("%s-apply", applyInfo.cardTag);
        // The saved result is keyed by batch nickname; an empty value means the user has not
        // applied yet, so the eligibility checks below run.
        String applyResult = UserPrefs.getClassApplyResultData(applyInfo.batchNickname);

        if (TextUtils.isEmpty(applyResult)) {
            if (!applyInfo.isInApplyPeriod()) {
                AppUtils.showLongToast("报名结束");
                // Refreshes the list so the closed session is shown in its current state.
                adapter.notifyPlansInserted();
                return;
            }

            // 已报名
            if (SyncManagerHolder.getInstance().hasQuest(applyInfo.questId) || SyncManagerHolder.getInstance().hasCompletedQuest(applyInfo.questId)) {
                AppUtils.showLongToast("已参加过，不能再次参与");
                return;
            }

            // 需要购买
            if (applyInfo.goodId > 0 && !SyncManagerHolder.getInstance().isPurchased(applyInfo.goodId)) {
                AppUtils.openPackageDetail(this, applyInfo.goodId, 0);
                return;
            }

            // 是否有未完成任务
            if (AppUtils.isQuestAvailable(applyInfo.questId) && !Quest.isSpecialRange(applyInfo.questId)) {
                Quest questUnfinished = findUnfinishedQuest();
                if (questUnfinished != null) {
                    AppUtils.showCenteredShortToast(String.format("您需要完成“%s任务”才能报名", questUnfinished.getTitle()));
                    return;
                }
            }

            // 是否存在未过期课程
            if (AppUtils.needsUnlockCheck()) {
                AppUtils.showCenteredShortToast("禁止同时参与多个课程");
                return;
            }

            if ("class_intro".equals(applyInfo.channel)) {
                Intent intent = new Intent(this, ActivityClassIntro.class);
                intent.putExtra("com.bradedex.xz_cidao.VAL_MSG_DETAIL", applyInfo.introUrl);
                intent.putExtra("com.bradedex.xz_cidao.VAL_SMALL_CARD_TAG", applyInfo.cardTag);
                intent.putExtra("com.bradedex.xz_cidao.VAL_SMALL_CARD_LAST_VALID_DAY", applyInfo.lastValidDay);
                startActivity(intent);
            } else if ("apply_question".equals(applyInfo.channel)) {
                Intent intent = new Intent(this, ActivityApplyClass.class);
                intent.putExtra("com.bradedex.xz_cidao.VAL_CLASS_BATCH_NICKNAME", applyInfo.batchNickname);
                intent.putExtra("com.bradedex.xz_cidao.VAL_CLASS_QUESTIONNAIRE_URL", applyInfo.questionnaireUrl);
                intent.putExtra("com.bradedex.xz_cidao.VAL_SMALL_CARD_TAG", tag);
                intent.putExtra("com.bradedex.xz_cidao.VAL_SMALL_CARD_LAST_VALID_DAY", applyInfo.getJoinDay());
                intent.putExtra("com.bradedex.xz_cidao.VAL_JOIN_WX_LAST_VALID_TIME", applyInfo.getDeadline());
                startActivity(intent);
            } else {
                // Reached for any channel other than the two handled above.
                AppUtils.showLongToast("报名数据出错");
            }
        } else {
            // With a saved result, the intro channel still opens the intro page, with the same
            // extras as the first-time path.
            if ("class_intro".equals(applyInfo.channel)) {
                Intent intent = new Intent(this, ActivityClassIntro.class);
                intent.putExtra("com.bradedex.xz_cidao.VAL_MSG_DETAIL", applyInfo.introUrl);
                intent.putExtra("com.bradedex.xz_cidao.VAL_SMALL_CARD_TAG", applyInfo.cardTag);
                intent.putExtra("com.bradedex.xz_cidao.VAL_SMALL_CARD_LAST_VALID_DAY", applyInfo.lastValidDay);
                startActivity(intent);
            } else {
                ClassInfo classInfo = ClassInfo.parseJson(applyResult);
                // Backfills a missing lastValidTime from the session deadline and saves it back,
                // so later opens read it from prefs. If parsing returns null, null is still passed
                // as the result extra.
                if (classInfo != null && TextUtils.isEmpty(classInfo.lastValidTime) && !TextUtils.isEmpty(applyInfo.getDeadline())) {
                    classInfo.lastValidTime = applyInfo.getDeadline();
                    classInfo.saveToPrefs(applyInfo.batchNickname);
                }

                Intent intent = new Intent(this, ActivityApplyClassResult.class);
                intent.putExtra("com.bradedex.xz_cidao.VAL_CLASS_APPLY_RESULT", classInfo);
                intent.putExtra("com.bradedex.xz_cidao.VAL_CLASS_QUESTIONNAIRE_URL", applyInfo.questionnaireUrl);
                intent.putExtra("com.bradedex.xz_cidao.VAL_SMALL_CARD_TAG", tag);
                startActivity(intent);
            }
        }
    }

    /**
     * Returns src itself when it already fits. Otherwise it scans window starts from the last one
     * down and takes the first window whose first item or the item just before it is expired,
     * falling back to the start. Example: 6 items, maxLen 4; i starts at 2 and takes items 2..5 if
     * item 2 or 1 is expired. Otherwise i is 1 and it takes items 1..4 if item 1 or 0 is expired.
     * Otherwise it takes items 0..3.
     */
    private List<ApplyInfo> pickDisplayItems(List<ApplyInfo> src, int maxLen) {
        if (src.size() <= maxLen) {
            return src;
        }

        List<ApplyInfo> dst = new ArrayList<>(maxLen);
        for (int i = src.size() - maxLen; i >= 0; i--) {
            // Testing i == 0 first keeps src.get(i - 1) from reading index -1.
            if (i == 0 || src.get(i).isExpired() || src.get(i - 1).isExpired()) {
                for (int j = 0; j < maxLen; j++) {
                    dst.add(src.get(i + j));
                }
                break;
            }
        }

        return dst;
    }

    /**
     * Returns the first quest in sync-manager order whose plan is still available, or null when
     * none is.
     */
    private Quest findUnfinishedQuest() {
        List<Quest> quests = SyncManagerHolder.getInstance().getQuestList();
        if (quests.size() == 0) {
            return null;
        }

        for (Quest quest : quests) {
            if (AppUtils.isQuestAvailable(quest.getPlanId())) {
                return quest;
            }
        }

        return null;
    }

    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar_actionbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle("私房课服务");
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        View view = findViewById(R.id.toolbar_shadow);
        view.setVisibility(View.GONE);
        // The shadow view is shown only below API 21 and hidden otherwise.
        if (Build.VERSION.SDK_INT < 21) {
            view.setVisibility(View.VISIBLE);
        } else {
            view.setVisibility(View.GONE);
        }
    }

    private void setupRecyclerView() {
        // Must run after loadGroups, because the adapter is built with the groups list and
        // joinKey.
        setupToolbar();
        recyclerView = findViewById(R.id.classServiceRecyclerView);
        adapter = new ClassServiceAdapter(this, groups);
        adapter.setListener(this);
        adapter.setWechatId(joinKey);
        adapter.setVerifyCode(verifyInfo);

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
    }

    private void loadGroups() {
        // Read once here; later changes in the sync manager are not seen by the adapter until the
        // activity is recreated.
        joinKey = SyncManagerHolder.getInstance().getTeacherWechat();
        groups = new ArrayList<>();
        if (batchTypes != null && batchTypes.length > 0) {
            for (String batchType : batchTypes) {
                // At most four sessions are shown per batch type.
                List<ApplyInfo> applyInfoList = pickDisplayItems(SyncManagerHolder.getInstance().getApplyInfos(batchType), 4);

                ClassServiceAdapter.PlanGroup group = new ClassServiceAdapter.PlanGroup();
                // A group with sessions is titled from its first shown session. An empty group
                // uses a fallback title and a hint chosen by whether the last fetch failed.
                if (applyInfoList.size() > 0) {
                    group.title = String.format("%s期（%s）", batchType, applyInfoList.get(0).title);
                } else {
                    group.title = String.format("%s期（%s）", batchType, AppUtils.getPrivateClassTitle(batchType));
                    group.emptyHint = SyncManagerHolder.getInstance().isFetchFailed() ? "获取失败，请联网后重启APP" : "招生安排拟定中";
                }

                group.type = batchType;
                group.sessions = applyInfoList;
                groups.add(group);
            }
        }
    }
}

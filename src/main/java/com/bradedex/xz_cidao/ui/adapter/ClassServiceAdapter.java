/*
 * Drives a two-level list: an optional contact row on top, then one row per PlanGroup, each
 * hosting a nested list of ApplyInfo sessions with an apply button. Whether the contact row exists
 * is recomputed on every call from verifyCode and membership. So getItemCount, getItemViewType and
 * toDataIndex agree only if the adapter is notified after setVerifyCode or a membership change.
 * Each plan-group bind builds a fresh ClassPlanAdapter for that group's sessions. Clicks on the
 * copy fields, a group's message and a session's button go to the ClassServiceListener, which gets
 * data indexes rather than adapter positions.
 */
package com.bradedex.xz_cidao.ui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.base.SyncManagerHolder;
import com.bradedex.xz_cidao.module.ApplyInfo;
import com.bradedex.xz_cidao.tool.UserPrefs;

import java.util.List;

public class ClassServiceAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int TYPE_CONTACT = 1;
    private static final int TYPE_PLAN_GROUP = 2;

    private Context context;

    /**
     * Held by reference to the caller's list, so changes made there appear only after a notify
     * call such as notifyPlansInserted.
     */
    private List<PlanGroup> planGroups;
    private ClassServiceListener listener;
    /**
     * Shown and copied in the contact row; a null or empty value hides that row entirely, shifting
     * every plan group up by one position.
     */
    private String verifyCode;
    /**
     * Shown and copied as-is and plays no part in whether the contact row appears; a null value is
     * formatted by String.format as the text "null".
     */
    private String wechatId;

    public ClassServiceAdapter(Context context, List<PlanGroup> planGroups) {
        this.context = context;
        this.planGroups = planGroups;
    }



    /**
     * Picks the group's header text from its first session only. If that session has a positive
     * goodId, a purchased good gets the default schedule text and an unpurchased one an
     * HTML-styled purchase prompt. Otherwise a type "C" group seen by a non-member gets a
     * free-stage notice. Every other case, including a null group or empty sessions, falls back to
     * the default text. The return type is CharSequence so the Spanned from Html.fromHtml keeps
     * its underline and colour.
     */
    private CharSequence buildGroupMessage(PlanGroup planGroup) {
        if (planGroup != null && planGroup.sessions != null && planGroup.sessions.size() > 0) {
            if (planGroup.sessions.get(0).goodId > 0) {
                if (SyncManagerHolder.getInstance().isPurchased(planGroup.sessions.get(0).goodId)) {
                    return "私房课服务定期招生，节假日顺延，以下为最近阶段的招生安排";
                } else {
                    return Html.fromHtml("本阶段的私房课服务，需要您付费才能参与学习。<u><font color='#ff5722'>立即购买《培养计划》</font></u>，即可参与私房课。");
                }
            } else if ("C".equals(planGroup.type) && !SyncManagerHolder.getInstance().isMember()) {
                return "五十音私房课是《培养计划》的服务之一，学习内容系统完整，能够体验大部分的付费服务。五十音阶段，全程免费，欢迎参与。";
            } else {
                return "私房课服务定期招生，节假日顺延，以下为最近阶段的招生安排";
            }
        } else {
            return "私房课服务定期招生，节假日顺延，以下为最近阶段的招生安排";
        }
    }

    public String getVerifyCode() {
        return verifyCode;
    }

    // Skips the contact row when it is shown at the top
    private int toDataIndex(int position) {
        // Example: with the contact row visible, adapter position 1 maps to planGroups index 0;
        // with it hidden, positions and indexes are equal.
        return isContactVisible() ? position - 1 : position;
    }

    public boolean isContactVisible() {
        // Needs both a non-empty verifyCode and current membership, and membership is read from
        // SyncManagerHolder on each call rather than cached here.
        return !TextUtils.isEmpty(verifyCode) && SyncManagerHolder.getInstance().isMember();
    }

    public void notifyPlansInserted() {
        if (planGroups == null || planGroups.isEmpty()) {
            return;
        }
        // Offset by one when the contact row sits at position 0; e.g. a visible contact row and 3
        // groups refreshes positions 1 to 3.
        int startPosition = isContactVisible() ? 1 : 0;
        notifyItemRangeChanged(startPosition, planGroups.size());
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_CONTACT) {
            View contactView = LayoutInflater.from(context).inflate(R.layout.item_class_service_contact, parent, false);
            return new ContactViewHolder(contactView);
        }
        if (viewType == TYPE_PLAN_GROUP) {
            View view = LayoutInflater.from(context).inflate(R.layout.item_class_service_class_plan_group, parent, false);
            return new PlanGroupViewHolder(view);
        } else {
            return null;
        }
    }

    public void setListener(ClassServiceListener listener) {
        this.listener = listener;
    }

    public void setVerifyCode(String verifyCode) {
        this.verifyCode = verifyCode;
    }

    public void setWechatId(String wechatId) {
        this.wechatId = wechatId;
    }

    @Override
    public int getItemCount() {
        // Example: contact visible and 3 groups gives 4; a null list leaves just the contact row,
        // or 0 rows when it is hidden.
        int count = isContactVisible() ? 1 : 0;
        return planGroups == null ? count : count + planGroups.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Only position 0 can be the contact row, and only while it is visible; every other
        // position is treated as a plan group.
        if (position == 0 && isContactVisible()) {
            return TYPE_CONTACT;
        }
        return TYPE_PLAN_GROUP;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof ContactViewHolder) {
            ContactViewHolder contactViewHolder = (ContactViewHolder) holder;
            contactViewHolder.wechatText.setText(String.format("老师微信：%s", wechatId));
            contactViewHolder.verifyText.setText(String.format("验证码：%s", verifyCode));
        } else if (holder instanceof PlanGroupViewHolder) {
            PlanGroupViewHolder planGroupViewHolder = (PlanGroupViewHolder) holder;
            int dataIndex = toDataIndex(position);
            // The section heading belongs above the first group only; it is hidden explicitly in
            // the other case because a recycled holder may still show it.
            if (dataIndex == 0) {
                planGroupViewHolder.titleText.setVisibility(View.VISIBLE);
                planGroupViewHolder.titleText.setText("近期招生安排");
            } else {
                planGroupViewHolder.titleText.setVisibility(View.GONE);
            }

            PlanGroup group = planGroups.get(dataIndex);
            List<ApplyInfo> planList = group.sessions;
            planGroupViewHolder.groupTitleText.setText(group.title);
            planGroupViewHolder.messageText.setText(buildGroupMessage(group));
            // A null or empty session list swaps the nested list for the empty-hint block with the
            // group's own hint text; each branch sets both visibilities because holders are reused
            // across groups.
            if (planList != null && planList.size() > 0) {
                planGroupViewHolder.planRecycler.setVisibility(View.VISIBLE);
                planGroupViewHolder.emptyHintGroup.setVisibility(View.GONE);
                // A new nested adapter is made on every bind, so session rows keep no state
                // between binds beyond what the stored apply data and purchase checks give.
                ClassPlanAdapter classPlanAdapter = new ClassPlanAdapter(planList);
                planGroupViewHolder.planRecycler.setAdapter(classPlanAdapter);
            } else {
                planGroupViewHolder.planRecycler.setVisibility(View.GONE);
                planGroupViewHolder.emptyHintGroup.setVisibility(View.VISIBLE);
                planGroupViewHolder.emptyHintText.setText(group.emptyHint);
            }
        }
    }

    /**
     * Plain data holder: type is compared with "C" in buildGroupMessage, and sessions may be null
     * or empty, which the bind shows as the empty hint.
     */
    public static class PlanGroup {
        public String type;
        public String title;
        public String emptyHint;
        public List<ApplyInfo> sessions;
    }

    /**
     * Inner, non-static class so it can use the outer context and listener. Every branch of its
     * bind sets the button's text, colour and enabled state, so a reused row never keeps another
     * session's state.
     */
    class ClassPlanAdapter extends RecyclerView.Adapter<ClassPlanAdapter.ClassPlanViewHolder> {

        private List<ApplyInfo> plans;

        public ClassPlanAdapter(List<ApplyInfo> plans) {
            this.plans = plans;
        }

        @Override
        public void onBindViewHolder(ClassPlanViewHolder holder, int position) {
            ApplyInfo applyInfo = plans.get(position);

            holder.batchNameText.setText(applyInfo.batchNickname);
            holder.startText.setText(applyInfo.getValidPeriodLabel());

            // Checked in order: expired first, then open apply period, otherwise not yet started;
            // a session that reports both expired and in its apply period is shown as ended.
            if (applyInfo.isExpired()) {
                holder.applyButton.setText("报名结束");
                holder.applyButton.setTextColor(Color.parseColor("#D1D1D1"));
                holder.applyButton.setEnabled(false);
            } else if (applyInfo.isInApplyPeriod()) {
                // A stored apply result under the batch nickname marks the session as already
                // applied; the button stays enabled, so such clicks still reach
                // onPlanApplyClicked.
                String applyData = UserPrefs.getClassApplyResultData(applyInfo.batchNickname);
                if (!TextUtils.isEmpty(applyData)) {
                    holder.applyButton.setText("已经报名");
                    holder.applyButton.setTextColor(context.getResources().getColor(R.color.zz_main_color));
                    holder.applyButton.setEnabled(true);
                } else {
                    // Free sessions (goodId zero or less) and purchased goods get the apply label
                    // and the rest the buy label; both share one click path, so the listener tells
                    // them apart from the ApplyInfo itself.
                    if (applyInfo.goodId <= 0 || SyncManagerHolder.getInstance().isPurchased(applyInfo.goodId)) {
                        holder.applyButton.setText("立即报名");
                    } else {
                        holder.applyButton.setText("立即购买");
                    }
                    holder.applyButton.setTextColor(context.getResources().getColor(R.color.zz_main_color));
                    holder.applyButton.setEnabled(true);
                }
            } else {
                holder.applyButton.setText("还未开始");
                holder.applyButton.setTextColor(Color.parseColor("#D1D1D1"));
                holder.applyButton.setEnabled(false);
            }

        }

        @Override
        public ClassPlanViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(context).inflate(R.layout.item_class_plan, parent, false);
            return new ClassPlanViewHolder(view);
        }

        @Override
        public int getItemCount() {
            return plans != null ? plans.size() : 0;
        }

        class ClassPlanViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

            public TextView batchNameText;
            public TextView startText;
            public TextView applyButton;

            public ClassPlanViewHolder(View itemView) {
                super(itemView);

                batchNameText = itemView.findViewById(R.id.batchNickname_TextView);
                startText = itemView.findViewById(R.id.classApplyStart_TextView);
                applyButton = itemView.findViewById(R.id.applyClassBtn);

                applyButton.setOnClickListener(this);
            }

            @Override
            public void onClick(View view) {
                // getAdapterPosition gives NO_POSITION (-1) while the row is being laid out or
                // removed, and the range check drops such clicks. The index sent on counts within
                // this group's sessions, not the outer list.
                if (view.getId() == R.id.applyClassBtn && listener != null) {
                    int index = getAdapterPosition();
                    if (index >= 0 && index < plans.size()) {
                        listener.onPlanApplyClicked(index, plans.get(index));
                    }
                }
            }

        }

    }

    /**
     * onPlanGroupClicked gets an index into planGroups, onPlanApplyClicked an index within one
     * group's sessions, and onCopyText the raw wechatId or verifyCode.
     */
    public interface ClassServiceListener {

        void onCopyText(String text);

        void onPlanGroupClicked(int position, PlanGroup planGroup);

        void onPlanApplyClicked(int position, ApplyInfo classInfo);

    }

    /**
     * The copied values are read from the outer fields at click time, so calling setWechatId or
     * setVerifyCode changes what gets copied even before the row is rebound.
     */
    class ContactViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public TextView wechatText;
        public TextView verifyText;
        public TextView copyWechatText;
        public TextView copyCodeText;

        public ContactViewHolder(View itemView) {
            super(itemView);

            wechatText = itemView.findViewById(R.id.wechat_TextView);
            verifyText = itemView.findViewById(R.id.verifyInfo_TextView);
            copyWechatText = itemView.findViewById(R.id.copyWechat_TextView);
            copyCodeText = itemView.findViewById(R.id.copyIdentifyCode_TextView);

            copyWechatText.setOnClickListener(this);
            copyCodeText.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.copyWechat_TextView:
                    if (listener != null) {
                        listener.onCopyText(wechatId);
                    }
                    break;
                case R.id.copyIdentifyCode_TextView:
                    if (listener != null) {
                        listener.onCopyText(verifyCode);
                    }
                    break;
                default:
                    break;
            }

        }
    }

    class PlanGroupViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {

        public TextView titleText;
        public TextView groupTitleText;
        public TextView messageText;
        public ViewGroup emptyHintGroup;
        public TextView emptyHintText;
        public RecyclerView planRecycler;

        public PlanGroupViewHolder(View itemView) {
            super(itemView);

            titleText = itemView.findViewById(R.id.classPlanTitle_TextView);
            groupTitleText = itemView.findViewById(R.id.classPlanGroupTitle_TextView);
            messageText = itemView.findViewById(R.id.classPlanGroupMessage_TextView);
            emptyHintGroup = itemView.findViewById(R.id.classPlanEmptyHintGroup);
            emptyHintText = itemView.findViewById(R.id.classPlanEmptyHint_TextView);
            planRecycler = itemView.findViewById(R.id.classPlanRecyclerView);

            // Each group row gets one vertical layout manager for its nested list when the holder
            // is created; rebinding to another group only swaps the nested adapter.
            planRecycler.setLayoutManager(new LinearLayoutManager(context));
            messageText.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.classPlanGroupMessage_TextView && listener != null) {
                // Removes the contact-row offset; with the contact row visible, NO_POSITION
                // becomes -2, which the bounds check also rejects.
                int index = toDataIndex(getAdapterPosition());
                if (index >= 0 && index < planGroups.size()) {
                    listener.onPlanGroupClicked(index, planGroups.get(index));
                }
            }
        }
    }

}

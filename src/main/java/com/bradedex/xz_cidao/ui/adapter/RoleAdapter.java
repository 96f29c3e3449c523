/*
 * Shows talk-room roles as avatar cells in a RecyclerView, colouring the name and avatar border by
 * each member's isSelected flag and showing a check mark for completed ones. The mode given at
 * construction picks thin or thick borders for both states. Taps go to the OnItemClickListener
 * with the bound position. SpacingItemDecoration adds even gaps between cells. Icons load through
 * the hosting ActivityTalkRoomDialog, so context must be that activity.
 */
package com.bradedex.xz_cidao.ui.adapter;

import android.content.Context;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.ui.ActivityTalkRoomDialog;
import com.bradedex.xz_cidao.ui.widget.CircleView;
import com.bradedex.xz_cidao.ui.widget.ClickListeners.OnItemClickListener;

import java.util.ArrayList;

public class RoleAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    private LayoutInflater inflater;

    /**
     * Shared by reference with the caller; changes to isSelected or completed show only after the
     * caller notifies the adapter.
     */
    ArrayList<ActivityTalkRoomDialog.TalkRoomMember> roles;

    private OnItemClickListener listener;

    private int mode;  // 0 selects the thin avatar border, anything else the thick one

    public RoleAdapter(Context context, ArrayList<ActivityTalkRoomDialog.TalkRoomMember> roles, int mode) {
        this.context = context;
        this.roles = roles;
        this.inflater = LayoutInflater.from(context);
        this.mode = mode;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with a null root, so the item layout's own root layout parameters are dropped
        // and RecyclerView supplies default ones.
        View view = inflater.inflate(R.layout.item_role_complete, null);
        return new RoleViewHolder(view);
    }

    public void setOnRoleClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        if (roles != null) {
            return roles.size();
        } else {
            return 0;
        }
    }

    @Override
    public long getItemId(int i) {
        // Returns the position itself, or 0 for a null list or an index past the end.
        if (roles == null || i >= roles.size()) {
            return 0;
        } else {
            return i;
        }
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        RoleViewHolder viewHolder = (RoleViewHolder) holder;
        // Guards against a position past the end; such a holder keeps whatever it showed last but
        // still gets a click listener below.
        if (roles.size() > position) {
            ActivityTalkRoomDialog.TalkRoomMember member = roles.get(position);
            ((ActivityTalkRoomDialog) context).loadRoleIcon(viewHolder.avatarImage, member);
            viewHolder.nameText.setText(member.name);

            // Both branches set the text colour and border because holders are reused; an
            // unselected cell must drop the green it may have shown before.
            if (roles.get(position).isSelected) {
                viewHolder.nameText.setTextColor(context.getResources().getColor(R.color.talk_room_green_color));

                if (mode == 0) {
                    viewHolder.avatarImage.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.shape_evaluate_avator_green_thin));
                } else {
                    viewHolder.avatarImage.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.shape_evaluate_avator_green_thick));
                }
            } else {
                viewHolder.nameText.setTextColor(context.getResources().getColor(R.color.myPrimaryDarkColor));

                if (mode == 0) {
                    viewHolder.avatarImage.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.shape_evaluate_avator_gray_thin));
                } else {
                    viewHolder.avatarImage.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.shape_evaluate_avator_gray_thick));
                }
            }

            // The check mark is set in both branches for the same reason, so a reused cell never
            // keeps another role's completion state.
            if (roles.get(position).completed) {
                viewHolder.checkMark.setVisibility(View.VISIBLE);
            } else {
                viewHolder.checkMark.setVisibility(View.GONE);
            }
        }

        // A new listener is attached on every bind and captures this bind's position; the click
        // reports that value, not getAdapterPosition.
        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onItemClick(holder.itemView, position);
                }
            }
        });
    }

    public static class RoleViewHolder extends RecyclerView.ViewHolder {

        public ImageView avatarImage;
        public TextView nameText;
        public ImageView checkMark;
        public CircleView circleView;

        public RoleViewHolder(View itemView) {
            super(itemView);

            avatarImage = itemView.findViewById(R.id.roleAvatarImageView);
            nameText = itemView.findViewById(R.id.roleNameTextView);
            checkMark = itemView.findViewById(R.id.roleCheckMarkImageView);
            circleView = itemView.findViewById(R.id.circleView);
        }
    }

    /**
     * Every item gets spacing on its right and spacing on its left, except the first, whose left
     * gap is larger, so two neighbours always sit twice spacing apart.
     */
    public static class SpacingItemDecoration extends RecyclerView.ItemDecoration{

        private int spacing;
        public SpacingItemDecoration(int spacing){
            this.spacing = spacing;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view
                , RecyclerView parent, RecyclerView.State state) {
            outRect.right = spacing;
            // The first item gets a doubled left margin
            if( parent.getChildLayoutPosition(view) == 0){
                // Example: spacing 8 gives the first item 16 on the left and 8 on the right; each
                // later item gets 8 on each side, so neighbours end up 16 apart.
                outRect.left = spacing*2;
            }else{
                outRect.left = spacing;
            }
        }
    }

}

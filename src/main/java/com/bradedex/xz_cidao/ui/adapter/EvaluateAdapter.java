/*
 * Supplies grid cells that pair each talk-room member with the ranked item at the same index,
 * keeping both lists by reference. getCount follows profiles, but a cell fills its icon and text
 * only when talkMembers also has that index, so a shorter member list leaves trailing cells blank.
 * Icons load through the hosting ActivityTalkRoomDialog, so context must be that activity.
 */
package com.bradedex.xz_cidao.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.module.RankedItem;
import com.bradedex.xz_cidao.ui.ActivityTalkRoomDialog;
import com.bradedex.xz_cidao.ui.widget.GridViewItemLayout;

import java.util.ArrayList;

public class EvaluateAdapter extends BaseAdapter {
    private Context context;
    private ArrayList<RankedItem> profiles;
    private ArrayList<ActivityTalkRoomDialog.TalkRoomMember> talkMembers;
    private LayoutInflater inflater;

    public EvaluateAdapter(Context context, ArrayList<RankedItem> profiles,  ArrayList<ActivityTalkRoomDialog.TalkRoomMember> talkMembers) {
        this.context = context;
        this.profiles = profiles;
        this.inflater = LayoutInflater.from(context);
        this.talkMembers = talkMembers;
    }

    /**
     * Binds and measures one scratch cell per member at exactly width w with unspecified height,
     * returning nothing. Its whole effect is what setPosition, bind and measure do to
     * GridViewItemLayout, and each member index must also exist in profiles.
     */
    public void measureItems(int w) {
        GridViewItemLayout convertView = (GridViewItemLayout) inflater.inflate(R.layout.item_evaluate, null);

        int wms = View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY);

        int hms = 0;
        hms = View.MeasureSpec.makeMeasureSpec(hms, View.MeasureSpec.UNSPECIFIED);
        for (int i = 0; i < talkMembers.size(); i++) {
            ActivityTalkRoomDialog.TalkRoomMember member = talkMembers.get(i);
            RankedItem profile = profiles.get(i);
            convertView.setPosition(i);
            convertView.bind(member, profile);
            // Requested before each measure so the reused scratch view is measured again for its
            // new binding.
            convertView.requestLayout();
            convertView.measure(wms, hms);
        }
    }

    @Override
    public int getCount() {
        if (profiles != null) {
            return profiles.size();
        } else {
            return 0;
        }
    }

    @Override
    public Object getItem(int i) {
        if (profiles == null || i >= profiles.size()) {
            return null;
        } else {
            return profiles.get(i);
        }
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {

        // A new cell is inflated on every call; the view argument passed in for reuse is not used.
        GridViewItemLayout convertView = (GridViewItemLayout) inflater.inflate(R.layout.item_evaluate, null);
        ImageView avatarImageView = (ImageView) convertView.findViewById(R.id.userAvatarImageView);
        TextView nameTextView = (TextView) convertView.findViewById(R.id.userNameTextView);
        TextView roleNameTextView = (TextView) convertView.findViewById(R.id.roleNameTextView);
        convertView.setPosition(i);

        // Set avatar and names
        if (talkMembers.size() > i) {
            ActivityTalkRoomDialog.TalkRoomMember member = talkMembers.get(i);
            ((ActivityTalkRoomDialog) context).loadRoleIcon(avatarImageView, member);
            // The profile's title goes in the name field with a fixed suffix, while the member's
            // name goes in the role field.
            nameTextView.setText(profiles.get(i).title + " 饰");
            roleNameTextView.setText(member.name);
        }

        return convertView;
    }
}

package com.bradedex.xz_cidao.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.module.RankedItem;
import com.bradedex.xz_cidao.ui.ActivityTalkRoomDialog;

/**
 * One cell of the evaluation grid: who played which role. Knows its position in the grid.
 */
public class GridViewItemLayout extends LinearLayout {
    private int position;

    public GridViewItemLayout(Context context) {
        super(context);
    }

    public GridViewItemLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public int getPosition() {
        return position;
    }

    /**
     * Fills the name texts the same way the grid adapter does, so a measured cell matches a shown
     * one.
     */
    public void bind(ActivityTalkRoomDialog.TalkRoomMember member, RankedItem profile) {
        TextView name = findViewById(R.id.userNameTextView);
        TextView role = findViewById(R.id.roleNameTextView);
        if (name != null && profile != null) {
            name.setText(profile.title + " 饰");
        }
        if (role != null && member != null) {
            role.setText(member.name);
        }
    }
}

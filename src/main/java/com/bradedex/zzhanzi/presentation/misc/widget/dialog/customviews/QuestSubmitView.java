package com.bradedex.zzhanzi.presentation.misc.widget.dialog.customviews;

import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;

import com.bradedex.xz_cidao.R;

/**
 * Body of the submit dialog of a mission day: the day being submitted, the day that opens next and
 * the number of days of the mission.
 */
public class QuestSubmitView extends TextView {

    public QuestSubmitView(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
        int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
        setPadding(pad, pad, pad, pad);
    }

    public void setParams(int day, int nextDay, int totalDays) {
        setText(getContext().getString(R.string.zz_hanzi_quest_submit, day, nextDay, totalDays));
    }
}

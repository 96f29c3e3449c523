package com.bradedex.xz_cidao.module.expandtabview.filter.view;

import android.content.Context;
import android.graphics.Color;
import android.widget.CheckedTextView;

/**
 * A filter row: its checked state (set by the list's choice mode) shows in its text colour.
 */
public class FilterCheckedTextView extends CheckedTextView {

    public FilterCheckedTextView(Context context) {
        super(context);
        int pad = (int) (12 * context.getResources().getDisplayMetrics().density);
        setPadding(pad, pad, pad, pad);
        setTextSize(15);
        setTextColor(Color.DKGRAY);
    }

    @Override
    public void setChecked(boolean checked) {
        super.setChecked(checked);
        setTextColor(checked ? Color.rgb(0xE5, 0x39, 0x35) : Color.DKGRAY);
    }
}

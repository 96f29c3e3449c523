package com.bradedex.xz_cidao.module.expandtabview.filter.adapter;

import android.view.View;
import android.widget.FrameLayout;

/**
 * Supplies the titles of a filter bar and the panel view shown under each title.
 */
public interface FilterAdapter {
    View createView(int position, FrameLayout parentContainer);

    String getTitle(int position);

    int getCount();

    int getDefaultPosition(int position);
}

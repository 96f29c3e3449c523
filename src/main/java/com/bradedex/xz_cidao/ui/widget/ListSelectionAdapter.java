/*
 * Base for list adapters where the user checks rows and the checked row positions go to one
 * optional listener, either to collect or to delete them.
 */
package com.bradedex.xz_cidao.ui.widget;

import android.widget.BaseAdapter;

import java.util.ArrayList;

public abstract class ListSelectionAdapter extends BaseAdapter {
    public interface SelectionListener {
        void onSelectionCollect(ArrayList<Integer> data);
        void onSelectionDelete(ArrayList<Integer> data);
    }

    public SelectionListener listener;

    public ListSelectionAdapter() {
        listener = null;
    }
}

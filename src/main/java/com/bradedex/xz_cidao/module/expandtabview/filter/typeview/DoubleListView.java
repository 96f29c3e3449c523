/*
 * Builds a two-pane chooser from two equal-width ListViews in a horizontal LinearLayout, and both
 * report clicks to this view's onItemClick. A click on the left asks the ChildListProvider for
 * that item's children and loads them into the right list with no row checked. A click on the
 * right sends the checked left item, the clicked position and its child to the ItemSelectListener.
 * Both adapters must be set before any list is loaded or clicked, because the list setters and the
 * click handler use them directly.
 */
package com.bradedex.xz_cidao.module.expandtabview.filter.typeview;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.bradedex.xz_cidao.module.expandtabview.filter.adapter.CheckedItemAdapter;

import java.util.List;

/**
 * Two lists side by side: choosing a left item shows its children on the right; choosing a right
 * item reports the left item, the right position and the child.
 */
public class DoubleListView<L, M, R> extends LinearLayout
        implements AdapterView.OnItemClickListener {

    /**
     * Gives the right-hand rows for a left item. A null result goes to the right adapter as it is
     * and leaves no row checked.
     */
    public interface ChildListProvider<L, M, R> {
        List<R> getChildren(L item, int position);
    }

    public interface ItemSelectListener<L, M, R> {
        void onItemSelected(L item, int position, R child);
    }

    private final ListView leftList;
    private final ListView rightList;
    private CheckedItemAdapter<L> leftAdapter;
    private CheckedItemAdapter<R> rightAdapter;
    private ChildListProvider<L, M, R> childListProvider;
    private ItemSelectListener<L, M, R> itemSelectListener;

    public DoubleListView(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        leftList = newList(context, Color.rgb(0xF2, 0xF2, 0xF2));
        rightList = newList(context, Color.WHITE);
    }

    private ListView newList(Context context, int background) {
        ListView list = new ListView(context);
        list.setBackgroundColor(background);
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        list.setOnItemClickListener(this);
        // A width of 0 with weight 1 gives each pane half of the row, whatever its rows hold.
        addView(list, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        return list;
    }

    public DoubleListView<L, M, R> setChildListProvider(ChildListProvider<L, M, R> provider) {
        childListProvider = provider;
        return this;
    }

    public DoubleListView<L, M, R> setItemSelectListener(ItemSelectListener<L, M, R> listener) {
        itemSelectListener = listener;
        return this;
    }

    public void setLeftAdapter(CheckedItemAdapter<L> adapter) {
        leftAdapter = adapter;
        leftList.setAdapter(adapter);
    }

    public void setRightAdapter(CheckedItemAdapter<R> adapter) {
        rightAdapter = adapter;
        rightList.setAdapter(adapter);
    }

    /**
     * A negative checkedPosition only loads the list. Unlike setRightList, this does not clear
     * earlier choices or check the position against the list's size.
     */
    public void setLeftList(List<L> list, int checkedPosition) {
        leftAdapter.setList(list);
        if (checkedPosition >= 0) {
            leftList.setItemChecked(checkedPosition, true);
        }
    }

    public void setRightList(List<R> list, int checkedPosition) {
        rightAdapter.setList(list);
        // Clearing first means a reload never keeps a row checked from the previous children. The
        // check is then set only for a position inside the new list, so -1 leaves every row
        // unchecked.
        rightList.clearChoices();
        if (checkedPosition >= 0 && list != null && checkedPosition < list.size()) {
            rightList.setItemChecked(checkedPosition, true);
        }
    }

    /** Forgets the checked rows of both lists. */
    public void reset() {
        leftList.clearChoices();
        rightList.clearChoices();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (parent == leftList) {
            L item = leftAdapter.getItem(position);
            if (childListProvider != null) {
                setRightList(childListProvider.getChildren(item, position), -1);
            }
        } else if (itemSelectListener != null) {
            // A right click is reported only while a left row is checked and inside the left
            // adapter's range. Otherwise nothing is sent.
            int left = leftList.getCheckedItemPosition();
            if (left >= 0 && left < leftAdapter.getCount()) {
                itemSelectListener.onItemSelected(leftAdapter.getItem(left), position, rightAdapter.getItem(position));
            }
        }
    }
}

/*
 * Turns a list of items into checkable text rows for a filter panel: setList swaps in the data and
 * redraws, each row's text comes from the subclass's getText, and styleView styles a row once when
 * it is created.
 */
package com.bradedex.xz_cidao.module.expandtabview.filter.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.bradedex.xz_cidao.module.expandtabview.filter.view.FilterCheckedTextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of items shown as checkable text rows; subclasses give each item's text and may style
 * the row.
 */
public abstract class CheckedItemAdapter<T> extends BaseAdapter {

    private final Context context;
    private List<T> list;

    public CheckedItemAdapter(List<T> list, Context context) {
        this.context = context;
        setList(list);
    }

    public void setList(List<T> list) {
        // A null list becomes an empty one, so getCount gives 0 instead of throwing; any other
        // list is kept as given, not copied.
        this.list = list == null ? new ArrayList<T>() : list;
        notifyDataSetChanged();
    }

    public abstract String getText(T item);

    protected abstract void styleView(FilterCheckedTextView view);

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public T getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The cast expects every recycled row to be one this adapter created.
        FilterCheckedTextView view = (FilterCheckedTextView) convertView;
        if (view == null) {
            view = new FilterCheckedTextView(context);
            // Only new rows are styled, so recycled rows keep their earlier styling and only get
            // new text.
            styleView(view);
        }
        view.setText(getText(list.get(position)));
        return view;
    }
}

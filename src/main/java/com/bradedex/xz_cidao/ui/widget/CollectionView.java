/*
 * Flattens a Section into list lines: each Row adds an optional header line, then one line per
 * span of its indexes. LineAdapter builds each line as a horizontal layout of equal-width cells
 * and lets the renderer create and bind them. setData must be called after setCollectionAdapter,
 * because getView calls the renderer.
 */
package com.bradedex.xz_cidao.ui.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of rows, each a grid of cells: a Row holds item indexes of one view type laid out
 * span per line, under an optional label header. The renderer creates and binds the cells.
 */
public class CollectionView extends ListView {

    public static class Row {
        final int type;
        int span = 1;
        boolean selectable;
        String label = "";
        final List<Integer> indexes = new ArrayList<>();

        public Row(int type) {
            this.type = type;
        }

        public Row setSpan(int span) {
            // A span below 1 becomes 1; a span of 0 would stop setData's loop from advancing and
            // would divide by zero in getView.
            this.span = Math.max(span, 1);
            return this;
        }

        public Row setSelectable(boolean selectable) {
            this.selectable = selectable;
            return this;
        }

        public Row setLabel(String label) {
            // A null label becomes empty, and an empty label means the row gets no header line.
            this.label = label == null ? "" : label;
            return this;
        }

        public void addIndex(int index) {
            indexes.add(index);
        }
    }

    public static class Section {
        final List<Row> rows = new ArrayList<>();

        public void addRow(Row row) {
            rows.add(row);
        }
    }

    /** One list line: a header (first < 0) or up to span cells of a row. */
    private static class Line {
        Row row;
        int first;
    }

    private WordListItemRenderer renderer;
    private final List<Line> lines = new ArrayList<>();

    public CollectionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCollectionAdapter(WordListItemRenderer renderer) {
        this.renderer = renderer;
    }

    public void setData(Section section, boolean animate) {
        lines.clear();
        for (Row row : section.rows) {
            if (!TextUtils.isEmpty(row.label)) {
                Line header = new Line();
                header.row = row;
                header.first = -1;
                lines.add(header);
            }
            // The loop steps by span. For example, 7 indexes with span 3 give lines starting at 0,
            // 3 and 6, and the last of these holds one cell.
            for (int i = 0; i < row.indexes.size(); i += row.span) {
                Line line = new Line();
                line.row = row;
                line.first = i;
                lines.add(line);
            }
        }
        // A new adapter is set on every call, so the list rebuilds from lines.
        setAdapter(new LineAdapter());
    }

    private class LineAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return lines.size();
        }

        @Override
        public Object getItem(int position) {
            return lines.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public boolean isEnabled(int position) {
            // A header line takes its row's selectable flag too.
            return lines.get(position).row.selectable;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Line line = lines.get(position);
            Context context = parent.getContext();
            // A header is built through the renderer's item methods from its row's label; its
            // position is the list position.
            if (line.first < 0) {
                View header = renderer.createItemView(context, parent);
                renderer.bindItem(context, header, position, line.row.label);
                return header;
            }
            LinearLayout layout = new LinearLayout(context);
            layout.setOrientation(LinearLayout.HORIZONTAL);
            // Integer division by span, for example 1080 / 3 = 360. It is 0 while the parent has
            // no width yet.
            int cellWidth = parent.getWidth() / line.row.span;
            for (int i = 0; i < line.row.span; i++) {
                int at = line.first + i;
                if (at < line.row.indexes.size()) {
                    View cell = renderer.createViewForType(context, line.row.type, layout);
                    renderer.bindItemData(context, cell, line.row.type, cellWidth, line.row.indexes.get(at), line.row.label);
                    // the cell keeps the height its layout gives it (its overlays fill it)
                    layout.addView(cell, new LinearLayout.LayoutParams(0, cell.getLayoutParams() != null
                            ? cell.getLayoutParams().height : LayoutParams.WRAP_CONTENT, 1));
                } else {
                    // The weighted blank fillers keep the cells in a short last line as wide as
                    // those in full lines; with 7 and span 3, the last cell stays a third of the
                    // width.
                    layout.addView(new View(context), new LinearLayout.LayoutParams(0, 0, 1));
                }
            }
            return layout;
        }
    }
}

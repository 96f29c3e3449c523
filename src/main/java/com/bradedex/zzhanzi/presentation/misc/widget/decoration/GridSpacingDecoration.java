/*
 * Spaces grid items evenly, with the gap also at the left and right edges but not above the first
 * row, and works out the matching column width.
 */
package com.bradedex.zzhanzi.presentation.misc.widget.decoration;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.bradedex.xz_cidao.tool.AppUtils;

public class GridSpacingDecoration extends RecyclerView.ItemDecoration {

    private int spanCount;
    private int spacing;

    public GridSpacingDecoration(int spanCount, int spacing) {
        this.spanCount = spanCount;
        this.spacing = spacing;
    }

    /**
     * Screen width minus spanCount + 1 gaps, split into columns; 1080 px, spacing 10 and 3 spans
     * give (1080 - 40) / 3 = 346.
     */
    public static int calculateColumnWidth(Activity activity, int spanCount, int spacing) {
        return (AppUtils.getScreenWidth(activity) - spacing*(spanCount+1))/spanCount;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view); // item position

        int width = ((spanCount + 1) * spacing);
        int column = position % spanCount; // item column

        // Each item takes width / spanCount across; with 3 spans and spacing 10 that is 40 / 3 =
        // 13, giving left/right 10/3, 7/6 and 4/9, so the gaps are 10 except the right edge, which
        // is 9.
        outRect.left = spacing * (column + 1) - width / spanCount * column;
        outRect.right = width / spanCount - outRect.left;

        if (position >= spanCount) {
            outRect.top = spacing; // item top
        }
    }
}

/*
 * Builds one tab view per adapter page inside a horizontally scrolling strip, and keeps the tabs,
 * the indicator position and the scroll position in step with a ViewPager. setViewPager creates
 * the tabs once from the adapter's count and titles, so setCustomTabView and setDistributeEvenly
 * must be called before it to take effect. A single PageListener is registered on the current
 * pager. It forwards scroll offsets to the strip, scrolls the row with the indicator, and marks
 * the selected tab when the page changes.
 */
package com.bradedex.xz_cidao.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * A row of tabs, one per page of a ViewPager, with an indicator under the selected tab drawn by
 * SlidingTabStrip. Tapping a tab selects its page; swiping moves the indicator.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    /** Gives the indicator colour of a tab. */
    public interface TabColorizer {
        int getIndicatorColor(int position);
    }

    /**
     * This is the only child of this scroll view, and it holds the tab views in page order, so
     * child i is the tab of page i.
     */
    private final SlidingTabStrip tabStrip;
    /**
     * 0 means no custom layout, and each tab is then a bare TextView.
     */
    private int tabViewLayoutId;
    private int tabViewTextViewId;
    private boolean distributeEvenly;
    /**
     * Click handlers read this field when clicked, so they always act on the pager set most
     * recently.
     */
    private ViewPager viewPager;
    /**
     * One listener is kept for the life of the view, so it can be removed from an old pager before
     * it is added to a new one.
     */
    private final PageListener pageListener = new PageListener();

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        // Makes the strip at least as wide as this view, which evenly distributed tabs need in
        // order to share the full width.
        setFillViewport(true);
        tabStrip = new SlidingTabStrip(context);
        addView(tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    public void setCustomTabView(int layoutResId, int textViewId) {
        tabViewLayoutId = layoutResId;
        tabViewTextViewId = textViewId;
    }

    public void setDistributeEvenly(boolean distributeEvenly) {
        this.distributeEvenly = distributeEvenly;
    }

    public void setSelectedIndicatorColors(int... colors) {
        tabStrip.setSelectedIndicatorColors(colors);
    }

    public void setViewPager(ViewPager pager) {
        // Old tabs are removed first, even when pager is null, so tabs of an earlier pager never
        // stay.
        tabStrip.removeAllViews();
        if (viewPager != null) {
            // Without this, the old pager would keep moving this strip's indicator.
            viewPager.removeOnPageChangeListener(pageListener);
        }
        viewPager = pager;
        if (pager == null) {
            return;
        }
        pager.addOnPageChangeListener(pageListener);
        PagerAdapter adapter = pager.getAdapter();
        if (adapter == null) {
            return;
        }
        for (int i = 0; i < adapter.getCount(); i++) {
            View tabView;
            TextView titleView;
            // The layout is inflated with the strip as parent but not attached. titleView is null
            // when the id is not in it, and that tab then gets no title.
            if (tabViewLayoutId != 0) {
                tabView = LayoutInflater.from(getContext()).inflate(tabViewLayoutId, tabStrip, false);
                titleView = tabView.findViewById(tabViewTextViewId);
            } else {
                titleView = new TextView(getContext());
                tabView = titleView;
            }
            if (distributeEvenly) {
                // Width 0 with weight 1 shares the strip evenly: three tabs in a 900 px strip get
                // 300 px each.
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f);
                tabView.setLayoutParams(lp);
            }
            if (titleView != null) {
                titleView.setText(adapter.getPageTitle(i));
            }
            final int position = i;
            tabView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewPager.setCurrentItem(position);
                }
            });
            // Sets the selected state for the page already shown, before any page change arrives.
            tabView.setSelected(i == pager.getCurrentItem());
            tabStrip.addView(tabView);
        }
        tabStrip.setPositionAndOffset(pager.getCurrentItem(), 0f);
    }

    private class PageListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // Positions without a tab are ignored, which keeps getChildAt from returning null.
            if (position >= 0 && position < tabStrip.getChildCount()) {
                tabStrip.setPositionAndOffset(position, positionOffset);
                View tab = tabStrip.getChildAt(position);
                // The row scrolls with the indicator: halfway (offset 0.5) from a tab at left 400
                // with width 200 scrolls to x 500.
                smoothScrollTo(tab.getLeft() + (int) (positionOffset * tab.getWidth()), 0);
            }
        }

        @Override
        public void onPageSelected(int position) {
            // Only the new page's tab stays selected.
            for (int i = 0; i < tabStrip.getChildCount(); i++) {
                tabStrip.getChildAt(i).setSelected(i == position);
            }
            // Snaps the indicator onto the new page with no offset left over.
            tabStrip.setPositionAndOffset(position, 0f);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    }
}

package com.bradedex.xz_cidao.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * A ViewPager whose swiping can be switched off, or kept inside a range of pages [start, end]:
 * at the range's last page a swipe to the next page is refused, at its first page a swipe back.
 */
public class HorizontalLockViewPager extends ViewPager {
    private boolean scrollable = true;
    private int rangeStart = -1;
    private int rangeEnd = -1;
    private float downX;

    public HorizontalLockViewPager(Context context) {
        super(context);
    }

    public HorizontalLockViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollable(boolean scrollable) {
        this.scrollable = scrollable;
    }

    /**
     * Keeps swiping inside [start, end]; a current page outside it moves to the nearest end.
     */
    public void setScrollRange(int start, int end) {
        rangeStart = start;
        rangeEnd = end;
        int current = getCurrentItem();
        if (current < start) {
            setCurrentItem(start, false);
        } else if (current > end) {
            setCurrentItem(end, false);
        }
    }

    public void unlockScrollRange() {
        rangeStart = -1;
        rangeEnd = -1;
    }

    public void lockToPage(int page) {
        setScrollRange(page, page);
        setCurrentItem(page, false);
    }

    private boolean allowsSwipe(MotionEvent ev) {
        if (!scrollable) {
            return false;
        }
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = ev.getX();
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && rangeStart >= 0) {
            float dx = ev.getX() - downX;
            int current = getCurrentItem();
            if ((dx < 0 && current >= rangeEnd) || (dx > 0 && current <= rangeStart)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return allowsSwipe(ev) && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return allowsSwipe(ev) && super.onTouchEvent(ev);
    }
}

/*
 * Reports taps and long presses on RecyclerView children to a subclass by passing touches through
 * a GestureDetector from the intercept hook. It always returns false there, so the RecyclerView
 * never takes over the gesture.
 */
package com.bradedex.zzhanzi.presentation.misc.widget.decoration;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public abstract class RecyclerItemClickListener implements RecyclerView.OnItemTouchListener {

    private GestureDetector gestureDetector;

    public abstract void onItemClick(View view, int position);

    @Override
    public boolean onInterceptTouchEvent(final RecyclerView rv, MotionEvent e) {
        if (gestureDetector == null) {
            // Built on the first event and tied to that RecyclerView; the long-press handler
            // searches the view captured here.
            gestureDetector = new GestureDetector(rv.getContext(), new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    // Returning true makes the detector report the tap on the finger-up event,
                    // which triggers onItemClick below.
                    return true;
                }

                @Override
                public void onLongPress(MotionEvent e) {
                    View childView = rv.findChildViewUnder(e.getX(), e.getY());
                    if (childView != null) {
                        onItemLongPress(childView, rv.getChildAdapterPosition(childView));
                    }
                }
            });
        }
        View childView = rv.findChildViewUnder(e.getX(), e.getY());
        // The detector only sees events that land on a child, because the null check
        // short-circuits first.
        if (childView != null && gestureDetector.onTouchEvent(e)) {
            onItemClick(childView, rv.getChildAdapterPosition(childView));
        }
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {
        View childView = rv.findChildViewUnder(e.getX(), e.getY());
        if (childView != null) {
            onItemClick(childView, rv.getChildAdapterPosition(childView));
        }
    }

    /**
     * Empty by default; subclasses override it to receive long presses.
     */
    public void onItemLongPress(View view, int position) {}

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {}
}

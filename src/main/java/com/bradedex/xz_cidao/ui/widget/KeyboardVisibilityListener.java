/*
 * Detects soft keyboard visibility from layout changes. On every global layout it compares the
 * root view's height with the visible window frame, and treats a gap above 200 px as a shown
 * keyboard. It registers itself on the view tree in its constructor, and notifies the added
 * listeners only when the state flips, passing the gap as the keyboard height.
 */
package com.bradedex.xz_cidao.ui.widget;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

import java.util.LinkedList;
import java.util.List;

public class KeyboardVisibilityListener implements ViewTreeObserver.OnGlobalLayoutListener {

    private final View contentView;
    private boolean keyboardVisible;
    private final List<OnKeyboardVisibilityListener> listeners = new LinkedList<OnKeyboardVisibilityListener>();
    private int keyboardHeight;

    public KeyboardVisibilityListener(View contentView) {
        this(contentView, false);
    }

    public KeyboardVisibilityListener(View contentView, boolean defaultValue) {
        this.contentView = contentView;
        // Sets the starting state, so the first notification fires only on an actual change from
        // this value.
        this.keyboardVisible = defaultValue;

        contentView.getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    public void addListener(OnKeyboardVisibilityListener listener) {
        listeners.add(listener);
    }

    @Override
    public void onGlobalLayout() {
        Rect r = new Rect();
        contentView.getWindowVisibleDisplayFrame(r);
        // For example, a root height of 1920 and a visible frame from 0 to 1100 give 820, which is
        // above the threshold, so the keyboard counts as shown.
        int heightDiff = contentView.getRootView().getHeight() - (r.bottom - r.top);

        // A gap of exactly 200 matches neither branch, so the state stays as it was.
        if (!keyboardVisible && heightDiff > 200) {
            keyboardVisible = true;
            notifyKeyboardShown(heightDiff);
        } else if (keyboardVisible && heightDiff < 200) {
            keyboardVisible = false;
            notifyKeyboardHidden();
        }
    }

    private void notifyKeyboardShown(int keyboardHeight) {
        this.keyboardHeight = keyboardHeight;
        for (OnKeyboardVisibilityListener listener : listeners) {
            if (listener != null) {
                listener.onKeyboardShown(keyboardHeight);
            }
        }
    }

    private void notifyKeyboardHidden() {
        for (OnKeyboardVisibilityListener listener : listeners) {
            if (listener != null) {
                listener.onKeyboardHidden();
            }
        }
    }

    public interface OnKeyboardVisibilityListener {
        void onKeyboardShown(int keyboardHeight);

        void onKeyboardHidden();
    }
}

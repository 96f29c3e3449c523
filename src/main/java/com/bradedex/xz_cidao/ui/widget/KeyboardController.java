/*
 * Tracks whether the soft keyboard is up for the EditTexts inside a root view group, and reports
 * when it opens and closes. The constructor walks the view tree, registers itself as the focus
 * listener on every EditText it finds, and starts a background watcher thread that sleeps until
 * woken. A focus gain or showKeyboard records the root's current bottom edge and wakes the
 * watcher. The watcher polls that edge to detect the shrink and then the return to the recorded
 * value, fires the callback, and posts a focus-clearing message to the handler. A callback must be
 * set before the watcher first wakes, because it is invoked without a null check; stopWatching
 * ends the thread.
 */
package com.bradedex.xz_cidao.ui.widget;

import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class KeyboardController implements View.OnFocusChangeListener {

	private InputMethodManager inputMethodManager;
	private volatile boolean keyboardShown;
	private ViewGroup rootView;
	private View focusedView;
	private volatile int lastScreenBottom;
	private KeyboardWatcher watcher;
	private int[] locationOnScreen;
	
	private List<EditText> editTexts;

	private static final int WHAT_CLEAR_FOCUS = 0;

	/**
	 * Built with the no-argument constructor, so it runs on the looper of the thread that created
	 * the controller; the watcher posts here so that focus is cleared on that thread and not on
	 * the watcher.
	 */
	private final Handler focusHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			if (msg.what == WHAT_CLEAR_FOCUS) {
				if (focusedView != null) {
					focusedView.clearFocus();
					focusedView = null;
				}
			}
		}
	};

	@Override
	public void onFocusChange(View v, boolean hasFocus) {

		// Only focus gains matter. The first one while the keyboard is marked hidden snapshots the
		// bottom edge before waking the watcher, so the watcher has a baseline to compare against.
		if (hasFocus) {
			focusedView = v;
			if (!keyboardShown) {
				lastScreenBottom = getScreenBottom();
				watcher.wakeUp();
				keyboardShown = true;
			}
		}
	}

	public KeyboardController(ViewGroup rootView,
			InputMethodManager imManager) {

		this.rootView = rootView;
		makeFocusable();
		attachFocusListeners(rootView);
		inputMethodManager = imManager;
		locationOnScreen = new int[2];
		keyboardShown = false;	
		watcher = new KeyboardWatcher();
		watcher.start();
	}

	/**
	 * Gives the bottom edge in screen coordinates as top y plus height; for example, top 75 and
	 * height 1845 give 1920. The shared array avoids an allocation on every poll.
	 */
	private int getScreenBottom() {

		rootView.getLocationOnScreen(locationOnScreen);
		return locationOnScreen[1] + rootView.getHeight();
	}

	private void attachFocusListeners(ViewGroup root) {

		// Created lazily because this method recurses into nested groups, and all of them add to
		// one list.
		if (null == editTexts) {
			editTexts = new ArrayList<EditText>();
		}
		final int childCount = root.getChildCount();
		for (int i = 0; i <= childCount - 1; ++i) {

			final View v = root.getChildAt(i);
			if (v instanceof ViewGroup) {
				attachFocusListeners((ViewGroup) v);
			}
			if (v instanceof EditText) {
				EditText edit = (EditText) v;
				edit.setOnFocusChangeListener(this);
				edit.setCursorVisible(true);
				editTexts.add(edit);
			}
		}
	}

	private void makeFocusable() {

		rootView.setFocusable(true);
		rootView.setFocusableInTouchMode(true);
	}

	public void hideKeyboard() {
		if (keyboardShown) {
			inputMethodManager.toggleSoftInput(
					InputMethodManager.SHOW_IMPLICIT, 0);
			keyboardShown = false;
		}
	}

	public void showKeyboard() {
		// The snapshot must be taken before the wake-up so that the watcher compares against the
		// bottom edge from before the keyboard appeared.
		if (!keyboardShown) {
			lastScreenBottom = getScreenBottom();
			inputMethodManager.toggleSoftInput(0,
					InputMethodManager.HIDE_IMPLICIT_ONLY);
			watcher.wakeUp();
			keyboardShown = true;
		}
	}

	public void setKeyboardCallback(KeyboardCallback callback) {
		watcher.setCallback(callback);
	}

	public void stopWatching() {
		watcher.shutdown();
	}
	
	public interface KeyboardCallback {

		void onKeyboardOpening();

		void onKeyboardClosed();
	}

	/**
	 * Runs one loop per keyboard cycle: wait for wakeUp, poll until the bottom edge differs from
	 * the snapshot, report opening, then check every 500 ms until the edge returns to the snapshot
	 * and report closing. running is rechecked after each wait, and shutdown also notifies, so
	 * every inner loop can exit.
	 */
	private class KeyboardWatcher extends Thread {

		private AtomicBoolean running = new AtomicBoolean(true);
		private KeyboardCallback callback;

		public KeyboardWatcher() {
		}

		public void wakeUp() {

			synchronized (this) {
				notify();
			}
		}

		public void setCallback(KeyboardCallback callback) {
			this.callback = callback;
		}

		public void shutdown() {

			synchronized (this) {
				running.set(false);
				notify();
			}
		}

		@Override
		public void run() {

			while (running.get()) {

				synchronized (this) {
					try {
						wait();
					} catch (InterruptedException e2) {
						e2.printStackTrace();
					}
				}

				int screenBottom;
				screenBottom = getScreenBottom();
				// Polls without sleeping until the layout moves; for example, a snapshot of 1920
				// holds until the keyboard shrinks the view to a bottom of 1100.
				while (screenBottom == lastScreenBottom) {
					if (!running.get()) {
						break;
					}
					screenBottom = getScreenBottom();
				}

				// Keyboard opening
				if (running.get()) {
					callback.onKeyboardOpening();
				}

				// Continues only while the bottom is at or above the snapshot, so it ends once the
				// edge is actually smaller than the baseline.
				while (screenBottom >= lastScreenBottom) {
					if (!running.get()) {
						break;
					}
					screenBottom = getScreenBottom();
				}
				// Keyboard hidden completely
				while (screenBottom != lastScreenBottom) {
					if (!running.get()) {
						break;
					}
					synchronized (this) {
						try {
							wait(500);
						} catch (InterruptedException e1) {
							e1.printStackTrace();
						}
					}
					screenBottom = getScreenBottom();
				}

				if (running.get()) {
					callback.onKeyboardClosed();
				}

				// Clearing the flag lets the next focus gain or showKeyboard take a fresh snapshot
				// and wake the watcher again.
				if (keyboardShown) {				
					if (running.get()) {
						keyboardShown = false;
					}
				}

				if (running.get()) {
					// Hands focus clearing to focusHandler instead of doing it here, so the view
					// is touched on the handler's thread.
					focusHandler.obtainMessage(WHAT_CLEAR_FOCUS)
							.sendToTarget();
				}
			}
		}
	}
}

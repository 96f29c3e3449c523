/*
 * While active, keystrokes go to one listener: typed text reaches it through the text watcher, and
 * Enter, Delete and Escape reach it through the key listener. While inactive, both handlers pass
 * input through unchanged. setActive switches between the two by changing focusability and
 * requesting focus.
 */
package com.bradedex.xz_cidao.ui.widget;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

/**
 * Invisible input field that captures a hardware keyboard while active: every typed text is
 * handed to the listener and cleared, and Enter, Delete and Escape arrive as "ENTER", "DEL" and
 * "ESC".
 */
public class CaptureKeyboardInputEditText extends EditText {

    public interface InputListener {
        void onTextInput(String text);
    }

    private InputListener captureListener;
    private boolean active;

    public CaptureKeyboardInputEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The length check also stops the second afterTextChanged call that s.clear()
                // itself triggers, which arrives with empty text.
                if (!active || s.length() == 0) return;
                String text = s.toString();
                // The field is cleared before the callback, so the listener sees an empty field
                // and each typed text is reported once.
                s.clear();
                if (captureListener != null) captureListener.onTextInput(text);
            }
        });
        setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only key-up is handled, so each press is reported once; returning false hands
                // the key on to normal handling.
                if (!active || event.getAction() != KeyEvent.ACTION_UP) return false;
                String key = keyCode == KeyEvent.KEYCODE_ENTER ? "ENTER"
                        : keyCode == KeyEvent.KEYCODE_DEL ? "DEL"
                        : keyCode == KeyEvent.KEYCODE_ESCAPE ? "ESC" : null;
                // Any other key, or no listener, falls through to normal editing.
                if (key == null || captureListener == null) return false;
                captureListener.onTextInput(key);
                return true;
            }
        });
    }

    public void setCaptureListener(InputListener listener) {
        captureListener = listener;
    }

    public void setActive(boolean active) {
        this.active = active;
        // When not active, the field cannot be focused and so takes no keyboard input.
        setFocusable(active);
        setFocusableInTouchMode(active);
        showInput();
    }

    public void showInput() {
        // This does nothing while inactive.
        if (active) requestFocus();
    }
}

/*
 * Shows a chat input box in a dialog over the live player and hands typed text back through
 * InputListener. The box stays invisible until the soft keyboard takes space on screen, and a
 * later closing of the keyboard also closes the dialog, so box and keyboard open and close
 * together. Sending by button or Enter runs one length check before onSend; the preset button and
 * taps on the empty area only hide the keyboard and dismiss. No callback fires until setListener
 * is called.
 */
package com.bradedex.xz_cidao.module.liveplayer;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Rect;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.tool.AppUtils;

import java.util.Timer;
import java.util.TimerTask;

public class LiveChatInputDialog extends Dialog {
    private Context context;
    private View touchDismissAreaView;
    private LinearLayout inputMsgView;
    private EditText inputMsgEditText;
    private FrameLayout sendPresetMsgButton;
    private FrameLayout sendMsgButton;

    private InputMethodManager inputMethodManager;
    private InputListener listener;

    /**
     * Keyboard height seen at the previous layout pass; a drop from above zero to zero marks the
     * keyboard closing.
     */
    private int lastKeyboardHeight = 0;

    public LiveChatInputDialog(Context ctx, int theme) {
        super(ctx, theme);

        context = ctx;
        this.setContentView(R.layout.dialog_live_room_input_text_msg);
        touchDismissAreaView = findViewById(R.id.touchDismissAreaView);
        inputMsgView = findViewById(R.id.inputMsgView);
        inputMsgEditText = findViewById(R.id.inputMsgEditText);
        sendPresetMsgButton = findViewById(R.id.sendPresetMsgButton);
        sendMsgButton = findViewById(R.id.sendMsgButton);

        inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);

        touchDismissAreaView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the keyboard before dismissing, the same order every close path in this
                // dialog uses.
                toggleKeyboard();
                dismiss();
            }
        });

        sendPresetMsgButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleKeyboard();
                dismiss();
                if (listener != null) {
                    // Runs after the dialog is already dismissed.
                    listener.onPresetSend();
                }
            }
        });

        sendMsgButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendMessage();
            }
        });

        inputMsgEditText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                // Only the key-up of Enter sends and is consumed; key-down events and other keys
                // return false and keep their normal handling.
                if (keyEvent.getAction() != KeyEvent.ACTION_UP) {
                    return false;
                }
                if (keyCode != KeyEvent.KEYCODE_ENTER) {
                    return false;
                }

                sendMessage();

                return true;
            }
        });

        inputMsgEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (listener != null) {
                    // Fires on every edit, including text set by setInputText and the 40-character
                    // cut in sendMessage.
                    listener.onTextChanged(editable.toString());
                }
            }
        });

        // Hidden at first; the layout listener reveals it only once the keyboard takes space.
        inputMsgView.setAlpha(0.0f);
        inputMsgView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // height covered by the soft keyboard; dismiss once it closes
                Rect area = new Rect();
                View view = getWindow().getDecorView();
                view.getWindowVisibleDisplayFrame(area);
                // Root height minus the visible frame's bottom: with a 2000-pixel root and the
                // frame ending at 1200, h is 800 and the box is shown; when the frame returns to
                // 2000, h is 0 and the stored 800 closes the dialog. The first pass, with both at
                // 0, closes nothing.
                int h = view.getRootView().getHeight() - area.bottom;
                if (h <= 0) {
                    if (lastKeyboardHeight > 0) {
                        toggleKeyboard();
                        dismiss();
                    }
                }
                lastKeyboardHeight = h;
                if (h > 0) {
                    inputMsgView.setAlpha(1.0f);
                }
            }
        });
    }

    private void sendMessage() {
        if (inputMsgEditText == null) {
            return;
        }

        String text = inputMsgEditText.getText().toString();
        // An empty box shows a toast and sends nothing.
        if (text.length() <= 0) {
            AppUtils.showToastWithDuration("消息内容不能为空", Toast.LENGTH_SHORT);
            return;
        }

        // Over 40 Java chars, the text is cut to its first 40 and left in the box unsent, so a
        // 45-character entry needs a second send.
        if (text.length() > 40) {
            AppUtils.showToastWithDuration("发言字数不要超过40字哦", Toast.LENGTH_SHORT);
            String newText = text.substring(0, 40);
            inputMsgEditText.setText(newText);
            return;
        }

        if (listener != null) {
            listener.onSend(text);
        }
        toggleKeyboard();
        dismiss();
    }

    private void toggleKeyboard() {
        if (inputMethodManager == null) {
            return;
        }

        if (inputMsgEditText == null) {
            return;
        }

        // Requests the keyboard with SHOW_FORCED, then hides it from the edit text's window; every
        // caller runs this just before dismissing.
        inputMethodManager.showSoftInput(inputMsgEditText, InputMethodManager.SHOW_FORCED);
        inputMethodManager.hideSoftInputFromWindow(inputMsgEditText.getWindowToken(), 0);
    }

    @Override
    public void cancel() {
        super.cancel();
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    public void setListener(final InputListener listener) {
        this.listener = listener;
    }

    public void setInputText(final String text) {
        inputMsgEditText.setText(text);
        // text must not be null, since its length places the cursor at the end.
        inputMsgEditText.setSelection(text.length());
    }

    @Override
    public void show() {
        super.show();
        // A one-shot Timer requests the keyboard 200 ms after the dialog appears; the task cancels
        // its own Timer so the timer thread ends after this single run.
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() { // show the keyboard after a short delay
            public void run() {
                InputMethodManager inputMgr = (InputMethodManager) inputMsgEditText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMgr.showSoftInput(inputMsgEditText, 0);
                timer.cancel();
            }
        }, 200L);
    }

    public interface InputListener {
        public void onPresetSend();
        public void onSend(String msg);
        public void onTextChanged(String msg);
    }
}

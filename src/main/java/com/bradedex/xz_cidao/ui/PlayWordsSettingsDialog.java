/*
 * A dialog with two number pickers, a wait interval in seconds and a repeat count, both limited to
 * 1-5. onCreateDialog only inflates the layout; onStart fills the pickers from UserPrefs, tints
 * their dividers and wires the buttons. Start saves both values to UserPrefs, then passes them to
 * the optional listener and dismisses the dialog. setShowRepeat(false) hides the repeat row and
 * shows a hint in its place.
 */
package com.bradedex.xz_cidao.ui;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.NumberPicker;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;

import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.tool.UserPrefs;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class PlayWordsSettingsDialog extends AppCompatDialogFragment {
    private boolean showRepeat = true;
    public static final String WAIT_INTERVAL_KEY = "WaitInterval";
    public static final String REPEAT_TIMES_KEY = "RepeatTimes";

    public PlayWordsSettingsDialog() {
        super();
    }

    /**
     * Looks up NumberPicker's private mSelectionDivider field by reflection and swaps in a green
     * drawable. If the field is absent nothing changes, and a failed set is only printed.
     */
    private void tintDivider(NumberPicker picker) {
        Field[] pickerFields = NumberPicker.class.getDeclaredFields();
        for (Field pf : pickerFields) {
            if (pf.getName().equals("mSelectionDivider")) {
                pf.setAccessible(true);
                try {
                    pf.set(picker, new ColorDrawable(getResources().getColor(R.color.play_words_green)));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            }
        }
    }

    @SuppressLint("DefaultLocale")
    private void setupPicker(NumberPicker picker, String suffix, String settingsType) {
        picker.setMinValue(1);
        picker.setMaxValue(5);
        List<String> values = new ArrayList<>();
        for (int i = 1; i <= 5; ++i) {
            values.add(String.format("%d%s", i, suffix));
        }
        String[] valueArray = values.toArray(new String[0]);
        picker.setDisplayedValues(valueArray);
        picker.setWrapSelectorWheel(false);
        // Blocking descendant focus keeps the picker's text field from taking focus, so values
        // change only by scrolling.
        picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        if (WAIT_INTERVAL_KEY.equals(settingsType)) {
            picker.setValue(Math.max(UserPrefs.getPlayWordsInterval(), 1));
        } else if (REPEAT_TIMES_KEY.equals(settingsType)) {
            picker.setValue(Math.max(UserPrefs.getPlayWordsRepeat(), 1));
        } else {
            picker.setValue(3);
        }
    }

    @Override
    public void onStart() {
        // super.onStart shows the dialog, which creates its content view, and the findViewById
        // calls below depend on that. Because this runs on every start, the pickers are reloaded
        // from UserPrefs each time the dialog comes back to the foreground.
        super.onStart();
        final NumberPicker intervalPicker = (NumberPicker) getDialog().findViewById(R.id.np_playwords_settings_interval);
        setupPicker(intervalPicker, "s", WAIT_INTERVAL_KEY);
        tintDivider(intervalPicker);
        final NumberPicker repeatPicker = (NumberPicker) getDialog().findViewById(R.id.np_playwords_settings_repeat);
        setupPicker(repeatPicker, "次", REPEAT_TIMES_KEY);
        tintDivider(repeatPicker);

        Button startBtn = (Button) getDialog().findViewById(R.id.btn_playwords_settings_start);
        startBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Prefs are written before the listener runs, so a listener that reads UserPrefs
                // sees the new values.
                UserPrefs.setPlayWordsSettings(intervalPicker.getValue(), repeatPicker.getValue());
                if (confirmListener != null) {
                    confirmListener.onConfirm(intervalPicker.getValue(), repeatPicker.getValue());
                }
                dismiss();
            }
        });
        Button cancelBtn = (Button) getDialog().findViewById(R.id.btn_playwords_settings_cancel);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // Only the layout changes here: the repeat picker is still filled, and its value is still
        // saved on start.
        if (!showRepeat) {
            getDialog().findViewById(R.id.repeatGroup).setVisibility(View.GONE);
            getDialog().findViewById(R.id.space).setVisibility(View.GONE);
            View hintTextView = getDialog().findViewById(R.id.tv_hint);
            hintTextView.setVisibility(View.VISIBLE);
        }
    }

    public void setShowRepeat(boolean showRepeat) {
        this.showRepeat = showRepeat;
    }

    public interface OnSettingsConfirmListener {
        void onConfirm(int interval, int repeat);
    }

    private OnSettingsConfirmListener confirmListener;

    public void setOnSettingsConfirmListener(OnSettingsConfirmListener listener) {
        confirmListener = listener;
    }

    @SuppressLint("InflateParams")
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        builder.setView(inflater.inflate(R.layout.dialog_playwords_settings, null));
        return builder.create();
    }
}

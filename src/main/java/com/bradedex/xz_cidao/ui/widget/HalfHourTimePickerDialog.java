/*
 * Restricts a holo-light TimePickerDialog to whole and half hours by treating the minute picker as
 * an index of 30-minute steps. The constructor passes minute / 30 as the initial index, and
 * onAttachedToWindow finds the internal minute NumberPicker by reflection and limits it to "00"
 * and "30". onClick converts the index back to minutes for the positive button, reports 0:00 for
 * the neutral button, and does nothing for the negative button.
 */
package com.bradedex.xz_cidao.ui.widget;

import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.widget.NumberPicker;
import android.widget.TimePicker;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class HalfHourTimePickerDialog extends TimePickerDialog {
  private static final int minuteInterval = 30;
  private final TimePickerDialog.OnTimeSetListener timeSetListener;
  private TimePicker timePicker;
  public String title;
  public HalfHourTimePickerDialog(Context context, OnTimeSetListener listener, int hourOfDay, int minute, boolean is24HourView) {
    // the minute picker counts in half hours
    super(context, THEME_HOLO_LIGHT, listener, hourOfDay, minute / minuteInterval, is24HourView);
    this.timeSetListener = listener;
    getContext();
    // All three buttons route to this dialog's onClick rather than straight to the listener.
    setButton(BUTTON_POSITIVE, "设定提醒", this);
    setButton(BUTTON_NEUTRAL, "关闭提醒", this);
    setButton(BUTTON_NEGATIVE, "取消", this);
  }

  @Override
  public void onAttachedToWindow() {
    super.onAttachedToWindow();
    try {  // look up the internal picker views by reflection
      // If any lookup fails, timePicker stays null, and onClick then reports nothing for any
      // button.
      Class<?> classForid = Class.forName("com.android.internal.R$id");
      Field timePickerField = classForid.getField("timePicker");
      this.timePicker = (TimePicker) findViewById(timePickerField
                                                      .getInt(null));
      Field field = classForid.getField("minute");
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
        NumberPicker minutePicker = (NumberPicker) timePicker
                                        .findViewById(field.getInt(null));
        minutePicker.setMinValue(0);
        // 60 / 30 - 1 gives a range of 0 to 1, matching the two displayed labels "00" and "30"
        // built below.
        minutePicker.setMaxValue(60 / minuteInterval - 1);
        List<String> displayedValues = new ArrayList<String>();
        for (int i = 0; i < 60; i += minuteInterval) {
          displayedValues.add(String.format("%02d", i));
        }
        minutePicker.setDisplayedValues(displayedValues
                                            .toArray(new String[0]));
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    if (timeSetListener != null) {
      if (timePicker != null) {
        if (which == BUTTON_POSITIVE) {
          timePicker.clearFocus();
          // Index 1 becomes 1 * 30 = 30 minutes.
          timeSetListener.onTimeSet(timePicker,
                                    timePicker.getCurrentHour(),
                                    timePicker.getCurrentMinute() * minuteInterval);
        } else if (which == BUTTON_NEUTRAL) {
          // The neutral button reports 0:00 to the same listener.
          timeSetListener.onTimeSet(timePicker, 0, 0);
        }
      }
    }
  }

  @Override
  public void onTimeChanged(TimePicker picker, int hour, int minute) {
    super.onTimeChanged(picker, hour, minute);
    // A non-empty title is re-applied after every time change.
    if (title != null && title.length() > 0) {
      setTitle(title);
    }
  }

  /**
   * The empty body means the superclass onStop is never run.
   */
  @Override
  protected void onStop() {
  }
}

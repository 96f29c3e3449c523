package com.bradedex.xz_cidao.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RadioButton;

/**
 * Radio button that the question and questionnaire lists create in code for single-choice
 * answers; they style it (button drawable, background, padding) after creating it.
 */
public class ZZRadioButton extends RadioButton {

    public ZZRadioButton(Context context) {
        super(context);
    }

    public ZZRadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

/*
 * Checkable frame layout that flips between a selected and an unselected background drawable each
 * time it is clicked. State changes go through setChecked, which redraws and then tells the one
 * registered listener. The listener also gets an animate flag. A click passes true and
 * initialisation passes false. A disabled button ignores both clicks and calls to setChecked.
 */
package com.bradedex.zzhanzi.presentation.misc.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bradedex.zzhanzi.R;

public class SelectButton extends FrameLayout implements Checkable {
    public interface OnCheckedListener {
        /**
         * isAnimate carries the stored animate field, so setChecked or toggle called directly
         * repeat whatever value the last setCheckedWithAnim left.
         */
        void onCheckedChanged(SelectButton buttonView, boolean isChecked, boolean isAnimate);
    }

    private boolean checked = false;
    private OnCheckedListener listener;
    /**
     * Set while the listener runs, so a setChecked call made from inside the callback updates the
     * state but sends no second notification.
     */
    private boolean notifying;
    private boolean animate;


    public SelectButton(@NonNull Context context) {
        super(context);
        init();
    }

    public SelectButton(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {

        setBackgroundColor(Color.TRANSPARENT);

        setFocusable(true);
        setClickable(true);

        // checked is still false here, so setChecked returns at once; this line only sets animate
        // to false, and updateBackground below draws the unchecked image.
        setCheckedWithAnim(checked, false);

        updateBackground();

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                setCheckedWithAnim(!isChecked(), true);
            }
        });
    }

    private void setCheckedWithAnim(boolean checked, boolean animate) {
        this.animate = animate;
        setChecked(checked);
    }

    private void updateBackground() {
        if (checked) {
            setBackgroundResource(R.drawable.ic_challenge_select_selected);
        }
        else {
            setBackgroundResource(R.drawable.ic_challenge_select);
        }
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void setChecked(boolean checked) {

        // An unchanged value or a disabled view returns with no redraw and no callback.
        if (this.checked == checked) return;
        if (!isEnabled()) return;

        this.checked = checked;
        updateBackground();

        // 防止监听器回调中再次修改状态时重复通知
        if (!notifying && isEnabled()) {
            notifying = true;
            if (listener != null) {
                listener.onCheckedChanged(this, checked, animate);
            }
            notifying = false;
        }
    }

    /**
     * Holds one listener only; a new call replaces the old one, and null removes it.
     */
    public void setOnCheckedListener(OnCheckedListener listener) {
        this.listener = listener;
    }

    @Override
    public void toggle() {
        setChecked(!checked);
    }
}

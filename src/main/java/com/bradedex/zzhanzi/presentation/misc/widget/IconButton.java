/*
 * Image view styled as a button from XML: it is focusable and clickable, fits its icon to the
 * bounds, and gets the theme's selectable-item background for touch feedback.
 */
package com.bradedex.zzhanzi.presentation.misc.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

import com.bradedex.zzhanzi.R;

public class IconButton extends AppCompatImageView {

    /**
     * Only the attribute-set constructor below applies the button setup.
     */
    public IconButton(Context context) {
        super(context);
    }

    public IconButton(Context context,@Nullable AttributeSet attrs) {
        super(context,attrs);
        setFocusable(true);
        setClickable(true);

        setScaleType(ScaleType.FIT_CENTER);

        int[] attrsArray = new int[] { R.attr.selectableItemBackground };
        // Resolves the theme attribute to a drawable resource id, or 0 if the theme lacks it.
        TypedArray ta = getContext().obtainStyledAttributes(attrsArray);
        int resId = ta.getResourceId(0, 0);
        // resId is a plain int, so it remains usable after recycle().
        ta.recycle();
        setBackgroundResource(resId);
    }
}

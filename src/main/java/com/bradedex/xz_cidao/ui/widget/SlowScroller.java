/*
 * Scroller that stretches or shortens every startScroll duration by a settable factor, where 1.0
 * leaves timing unchanged.
 */
package com.bradedex.xz_cidao.ui.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.animation.Interpolator;
import android.widget.Scroller;

public class SlowScroller extends Scroller {
    private double scaleFactor = 1.0;

    public SlowScroller(Context context) {
        super(context);
        scaleFactor = 1.0;
    }

    public SlowScroller(Context context, Interpolator interpolator) {
        super(context, interpolator);
    }

    @SuppressLint("NewApi")
    public SlowScroller(Context context, Interpolator interpolator, boolean flywheel) {
        super(context, interpolator, flywheel);
    }

    public void setScaleFactor(double _factor) {
        scaleFactor = _factor;
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy, int duration) {
        // The scaled duration is truncated to an int; for example, 250 ms becomes 1000 ms with
        // factor 4.0 and 125 ms with factor 0.5.
        super.startScroll(startX, startY, dx, dy, (int) (duration * scaleFactor));
    }

}

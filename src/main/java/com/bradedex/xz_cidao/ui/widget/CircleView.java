/*
 * Draws a stroked circle inset in the view's bounds and runs an optional callback each time a View
 * animation on the view ends.
 */
package com.bradedex.xz_cidao.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.bradedex.xz_cidao.R;

/**
 * A ring drawn around a role avatar; runs a callback when an animation on it ends.
 */
public class CircleView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Runnable animationEndCallback;

    public CircleView(Context context) {
        this(context, null);
    }

    public CircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        // The ring colour is fixed from resources; only the width can change, through
        // setStokeWidth.
        paint.setColor(context.getResources().getColor(R.color.talk_room_green_color));
        paint.setStrokeWidth(2);
    }

    public void setStokeWidth(int width) {
        paint.setStrokeWidth(width);
        invalidate();
    }

    public void setAnimationEndCallback(Runnable callback) {
        this.animationEndCallback = callback;
    }

    @Override
    protected void onAnimationEnd() {
        super.onAnimationEnd();
        // The callback stays set after it runs, so it fires again on every later animation end.
        if (animationEndCallback != null) {
            animationEndCallback.run();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Half the stroke is taken off the radius because the stroke is centred on the path. For
        // example, a 100x80 view with width 2 gets a radius of 39 and the ring stays inside the
        // bounds.
        float half = paint.getStrokeWidth() / 2;
        float radius = Math.min(getWidth(), getHeight()) / 2f - half;
        // A view smaller than the stroke gives a radius of zero or less, and nothing is drawn.
        if (radius > 0) {
            canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius, paint);
        }
    }
}

/*
 * A RelativeLayout whose background is a BubbleDrawable built from its XML attributes, with
 * padding set so children stay clear of the border and arrow. Every layout pass and size change
 * pushes the size into the drawable. An animation requested before the view has a positive size is
 * stored in the pending fields and started from applySize once the view has one. Without
 * attributes no drawable exists, and the animation calls have no visible effect.
 */
package com.bradedex.xz_cidao.ui.widget.bubble;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;

public class BubbleLayout extends RelativeLayout
{

    private BubbleDrawable bubbleDrawable;

    // Animation starting has to be deferred until the size of the bubble is known.
    // This boolean indicates that this has been requested.
    private boolean pendingStart;
    /**
     * Sets the drawable as the background after resizing it; setBackground exists only from Jelly
     * Bean on, and older versions use setBackgroundDrawable.
     */
    private void applySize(int width, int height) {
        if (bubbleDrawable == null)
            return;

        bubbleDrawable.setSize(width, height);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            setBackground(bubbleDrawable);
        }
        else {
            //noinspection deprecation
            setBackgroundDrawable(bubbleDrawable);
        }
        // Starts a deferred request once, with the values saved by startAnimation.
        if (pendingStart && width > 0 && height > 0) {
            pendingStart = false;
            bubbleDrawable.startAnimation(pendingProgress, pendingSpeed, pendingDuration);
        }
    }

    public void startAnimation(float progress, float speed, long duration)
    {
        // Before the first layout both sizes are 0, so the call is saved for applySize, and a
        // later call overwrites an earlier pending one.
        if (getWidth() <= 0 || getHeight() <= 0) {
            pendingStart = true;
            pendingProgress = progress;
            pendingSpeed = speed;
            pendingDuration = duration;
        }
        else {
            pendingStart = false;
            if (bubbleDrawable != null)
                bubbleDrawable.startAnimation(progress, speed, duration);
        }
    }

    /**
     * Turns on resume-on-resize in the drawable; nothing in this class turns it off again.
     */
    public void startResumableAnimation(float progress, float speed, long duration) {
        if (bubbleDrawable != null) {
            bubbleDrawable.setResumeOnResize(true);
        }

        startAnimation(progress, speed, duration);
    }

    public void stopAnimation() {
        if (bubbleDrawable != null)
            bubbleDrawable.stopAnimation();
    }

    /**
     * Arguments of a deferred startAnimation, read by applySize once the view has a positive size.
     */
    private float pendingProgress;
    private float pendingSpeed;
    private long pendingDuration;

    private void init(Context context, AttributeSet attrs)
    {
        // Built during construction, when the view's size is still 0; applySize gives the drawable
        // its real size later.
        bubbleDrawable = BubbleDrawable.fromAttributes(this, context, attrs);
        if (bubbleDrawable != null) {
            setPadding(bubbleDrawable.getPaddingLeft(), bubbleDrawable.getPaddingTop(),
                    bubbleDrawable.getPaddingRight(), bubbleDrawable.getPaddingBottom());
        }
        pendingStart = false;
        pendingProgress = 0;
        pendingSpeed = 0;
        pendingDuration = 0;
    }

    public BubbleLayout(Context context) {
        super(context);
        init(context, null);
    }

    public BubbleLayout(Context context, @Nullable AttributeSet attrs)
    {
        super(context, attrs);
        init(context, attrs);
    }

    public BubbleLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    public BubbleLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes)
    {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);
    }

    @Override
    protected void onLayout(boolean isChanged, int l, int t, int r, int b)
    {
        super.onLayout(isChanged, l, t, r, b);
        // Passes the laid-out size, r - l by b - t, to the drawable on every layout pass; setSize
        // skips the work when the size is unchanged.
        applySize(r-l, b-t);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Zero sizes are skipped here, while onLayout still forwards them.
        if (w > 0 && h > 0) {
            applySize(w ,h);
        }
    }
}

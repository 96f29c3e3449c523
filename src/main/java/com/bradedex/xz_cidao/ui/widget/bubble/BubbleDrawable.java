/*
 * Draws a speech bubble as a border-colored rounded rectangle and arrow triangle, with
 * fill-colored copies inset by borderWidth drawn on top to leave a border line. All shapes come
 * from computeGeometry, which works from width and height, so any size change must go through
 * setSize to rebuild them. During an animation, an ObjectAnimator writes progress through
 * progressProperty and setProgress. draw then paints the whole bubble in the inactive colors and
 * repaints it in the active colors only to the right of x = progress. Cancel, stop and end all
 * reset progress, speed and duration to zero, after which resumeAnimation has nothing to restart.
 */
package com.bradedex.xz_cidao.ui.widget.bubble;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.FloatProperty;
import android.view.View;
import android.view.animation.LinearInterpolator;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bradedex.xz_cidao.R;

/**
 * A speech-bubble style drawable, with an optional "animating" state.
 * See {@link #startAnimation(float, float, long)}.
 */

public class BubbleDrawable extends Drawable {

    /**
     * Speed and duration of the last started animation, kept so resumeAnimation can restart it;
     * both are 0 when nothing is running.
     */
    private float animSpeed;
    private long animDuration;
    /**
     * Bubble size in pixels with the arrow included; the arrow takes arrowWidth of the width on
     * its side.
     */
    private int width = 500;
    private int height = 120;
    private float arrowWidth = 40f;
    private float arrowHeight = 60f;
    private float arrowOffset = 23f;
    /**
     * Not set by the constructor, so it stays 1, and every inset and padding uses 1 pixel.
     */
    private float borderWidth = 1f;
    private float cornerRadius = 8f;
    private int arrowPosition = ARROW_RIGHT;
    private int borderColor = Color.LTGRAY;
    private int inactiveBorderColor = Color.GRAY;
    private int fillColor = Color.WHITE;
    private int progressColor = Color.WHITE;
    private int inactiveFillColor = Color.WHITE;
    /**
     * Left edge, in pixels, of the region painted in active colors during an animation; it runs
     * from its start value up to width.
     */
    private float progress = 0;

    private float arrowTipX, arrowTipY;
    private float arrowStartX, arrowStartY;
    private float arrowEndX, arrowEndY;
    private float outerLeft, outerRight, outerTop, outerBottom;
    private float innerLeft, innerRight, innerTop, innerBottom;

    public static final int ARROW_LEFT = 0;
    public static final int ARROW_RIGHT = 1;
    private boolean animating = false;
    /**
     * When true, setSize restarts a running animation from its current offset.
     */
    private boolean resumeOnResize = false;

    private RectF outerRect;
    private RectF innerRect;
    private Path borderArrowPath;
    private Path fillArrowPath;
    private Paint borderPaint;
    private Paint fillPaint;
    private ObjectAnimator animator;



    /**
     * Lets the ObjectAnimator write progress through setProgress, which also marks the drawable as
     * animating and redraws it.
     */
    private final FloatProperty<BubbleDrawable> progressProperty = new FloatProperty<BubbleDrawable>("progress") {

        @Override
        public void setValue(BubbleDrawable object, float value) {
            object.setProgress(value);
        }

        @Override
        public Float get(BubbleDrawable object) {
            return object.progress;
        }
    };

    private void initPaints() {

        // Both paints fill, and draw sets their colors before each use, so the colors set here are
        // only starting values.
        borderPaint = new Paint();
        borderPaint.setStyle(Paint.Style.FILL);
        borderPaint.setStrokeCap(Paint.Cap.ROUND);
        borderPaint.setStrokeJoin(Paint.Join.ROUND);
        borderPaint.setStrokeWidth(borderWidth);
        borderPaint.setColor(borderColor);

        fillPaint = new Paint();
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setStrokeCap(Paint.Cap.ROUND);
        fillPaint.setStrokeJoin(Paint.Join.ROUND);
        fillPaint.setColor(fillColor);
    }

    /**
     * Clears the animation state and cancels the animator. Cancelling also runs the animator's
     * cancel listener, which sets the same fields to the same zero values.
     */
    private void cancelAnimation() {
        animating = false;
        progress = 0f;

        progress = 0f;
        animSpeed = 0f;
        animDuration = 0;
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        invalidateSelf();
    }

    /**
     * With ARROW_RIGHT, width 500, height 120, arrowWidth 40 and borderWidth 1, the outer rect is
     * 0..460 by 0..120 and the inner rect is 1..459 by 1..119. The arrow base then sits at x 459
     * with its tip at x 499. With ARROW_LEFT, the rect starts at arrowWidth and the arrow points
     * to x 0. New RectF and Path objects are made on every call.
     */
    private void computeGeometry()
    {
        // Compute outer rect, inner rect, arrow tip.
        if (arrowPosition == ARROW_RIGHT) {
            outerLeft = 0;
            outerTop = 0;
            outerRight = width - arrowWidth;
            outerBottom = height;
            innerLeft = outerLeft + borderWidth;
            innerTop = outerTop + borderWidth;
            innerRight = width - arrowWidth - borderWidth;
            innerBottom = height - borderWidth;
        }
        else /* ARROW_LEFT */ {
            outerLeft = arrowWidth;
            outerTop = 0f;
            outerRight = width;
            outerBottom = height;

            innerLeft = outerLeft + borderWidth;
            innerTop = outerTop + borderWidth;
            innerRight = outerRight - borderWidth;
            innerBottom = outerBottom - borderWidth;
        }

        outerRect = new RectF(outerLeft, outerTop, outerRight, outerBottom);
        innerRect = new RectF(innerLeft, innerTop, innerRight, innerBottom);

        // The arrow base spans arrowHeight from y = arrowOffset, and the tip sits halfway down;
        // offset 23 and height 60 give a base from 23 to 83 and a tip at 53.
        if (arrowPosition == ARROW_RIGHT) {
            arrowStartX = width - arrowWidth - borderWidth;    // Base x position of arrow.
            arrowStartY = arrowOffset;   // Base y position of arrow.
            arrowTipX = width - borderWidth;       // Tip x position of arrow.
            arrowTipY = arrowOffset + arrowHeight / 2f;   // Tip y position of arrow.
            arrowEndX = arrowStartX;    // Second base x position of arrow.
            arrowEndY = arrowStartY + arrowHeight;
        }
        else {
            arrowStartX = arrowWidth;
            arrowStartY = arrowOffset;
            arrowTipX = 0;
            arrowTipY = arrowOffset + arrowHeight / 2f;
            arrowEndX = arrowStartX;
            arrowEndY = arrowStartY + arrowHeight;
        }

        // Left open; because the border paint fills, the triangle is filled as if it were closed.
        borderArrowPath = new Path();
        borderArrowPath.moveTo(arrowStartX, arrowStartY);
        borderArrowPath.lineTo(arrowTipX, arrowTipY);
        borderArrowPath.lineTo(arrowEndX, arrowEndY);

        fillArrowPath = new Path();
        // The fill triangle is the border triangle shifted one borderWidth toward the rectangle.
        // It covers the rectangle's border strip where the arrow joins, which leaves a border line
        // only along the arrow's outer edges.
        if (arrowPosition == ARROW_RIGHT) {
            fillArrowPath.moveTo(arrowStartX - borderWidth, arrowStartY);
            fillArrowPath.lineTo(arrowTipX - borderWidth, arrowTipY);
            fillArrowPath.lineTo(arrowEndX - borderWidth, arrowEndY);
            fillArrowPath.close();
        } else {
            fillArrowPath.moveTo(arrowStartX + borderWidth, arrowStartY);
            fillArrowPath.lineTo(arrowTipX + borderWidth, arrowTipY);
            fillArrowPath.lineTo(arrowEndX + borderWidth, arrowEndY);
            fillArrowPath.close();
        }
    }

    /**
     * Converts the pixel offset into the form startAnimation expects: progress 200, speed 2 and
     * width 500 give 0.8, which startAnimation turns back into 0.8 × 500 / 2 = 200. When nothing
     * is running, animSpeed is 0 and startAnimation returns at once. The width check avoids a
     * division by zero, and the full animDuration is used again.
     */
    private void resumeAnimation() {
        startAnimation(width > 0 ? progress * animSpeed / width : 0, animSpeed, animDuration);
    }

    /**
     * Stores the shape and colors, then builds the paints and geometry. Width and height are used
     * as given, so a zero size yields degenerate shapes until setSize supplies a real one.
     */
    public BubbleDrawable(int width, int height,
                          int arrowPos,
                          float arrowOffset,
                          float arrowWidth,
                          float arrowHeight,
                          float cornerRadius,
                          int fillColor,
                          int borderColor,
                          int inactiveBorderColor,
                          int inactiveFillColor,
                          int progressColor)
    {
        super();

        this.width = width;
        this.height = height;
        this.arrowPosition = arrowPos;
        this.arrowWidth = arrowWidth;
        this.arrowHeight = arrowHeight;
        this.arrowOffset = arrowOffset;
        this.cornerRadius = cornerRadius;

        this.fillColor = fillColor;
        this.borderColor = borderColor;
        this.inactiveBorderColor = inactiveBorderColor;
        this.inactiveFillColor = inactiveFillColor;
        this.progressColor = progressColor;

        initPaints();
        computeGeometry();
    }

    /**
     * Returns null when attrs is null. The numeric indices are positions in the
     * R.styleable.BubbleLayout attribute array, each with a default, and the inactive border color
     * falls back to the border color read just before it. The drawable takes the view's current
     * size, which is 0 before layout, so it depends on a later setSize.
     */
    public static BubbleDrawable fromAttributes(View dialogView,
                                                Context context,
                                                AttributeSet attrs)
    {
        BubbleDrawable drawable = null;
        if (attrs != null) {
            final TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.BubbleLayout);

            int arrowPosition = typedArray.getInt(0, BubbleDrawable.ARROW_LEFT);
            float arrowWidth = typedArray.getDimension(3, 12.0f);
            float arrowHeight = typedArray.getDimension(1, 34.0f);
            float arrowOffset = typedArray.getDimension(2, 23.0f);
            float cornerRadius = typedArray.getDimension(6, 10.0f);
            int fillColor = typedArray.getColor(5, Color.WHITE);
            int borderColor = typedArray.getColor(4, Color.LTGRAY);
            int inactiveBorderColor = typedArray.getColor(7, borderColor);
            int inactiveFillColor = typedArray.getColor(9, Color.WHITE);
            int progressColor = typedArray.getColor(8, Color.LTGRAY);
            drawable = new BubbleDrawable(dialogView.getWidth(),
                    dialogView.getHeight(),
                    arrowPosition,
                    arrowOffset,
                    arrowWidth,
                    arrowHeight,
                    cornerRadius,
                    fillColor,
                    borderColor,
                    inactiveBorderColor,
                    inactiveFillColor,
                    progressColor);
            // The TypedArray has to be recycled once the values are read.
            typedArray.recycle();
        }
        return drawable;
    }



    @Override
    public void draw(@NonNull Canvas canvas) {

        // Both branches keep the same order: border shapes first, then fill shapes on top, so only
        // a borderWidth edge of border color stays visible.
        if (!animating) {
            borderPaint.setColor(borderColor);
            fillPaint.setColor(fillColor);

            canvas.drawRoundRect(outerRect, cornerRadius, cornerRadius, borderPaint);
            canvas.drawRoundRect(innerRect, cornerRadius, cornerRadius, fillPaint);
            canvas.drawPath(borderArrowPath, borderPaint);
            canvas.drawPath(fillArrowPath, fillPaint);
        } else {
            // Draw inactive portion first.
            borderPaint.setColor(inactiveBorderColor);
            fillPaint.setColor(inactiveFillColor);
            canvas.drawRoundRect(outerRect, cornerRadius, cornerRadius, borderPaint);
            canvas.drawRoundRect(innerRect, cornerRadius, cornerRadius, fillPaint);
            canvas.drawPath(borderArrowPath, borderPaint);
            canvas.drawPath(fillArrowPath, fillPaint);

            // Create a clip for progressive drawing.
            canvas.save();
            // The clip is the bubble's bounds moved right by progress. With width 500 and progress
            // 100 it covers x 100..600, so x 0..100 keeps the inactive colors, and the active part
            // shrinks as progress approaches width.
            Path p = new Path();
            p.moveTo(0,0);
            p.lineTo(width, 0);
            p.lineTo(width, height);
            p.lineTo(0, height);
            p.close();
            p.offset(progress, 0);
            canvas.clipPath(p, Region.Op.INTERSECT);

            // Now draw the active portion.
            borderPaint.setColor(borderColor);
            fillPaint.setColor(progressColor);
            canvas.drawRoundRect(outerRect, cornerRadius, cornerRadius, borderPaint);
            canvas.drawRoundRect(innerRect, cornerRadius, cornerRadius, fillPaint);
            canvas.drawPath(borderArrowPath, borderPaint);
            canvas.drawPath(fillArrowPath, fillPaint);
            // Restores the canvas so the clip does not affect later drawing.
            canvas.restore();
        }
    }

    /**
     * Padding must include the border width if present.
     *
     * @return the size to leave on the bottom of container
     */
    public int getPaddingBottom()
    {
        return (int) borderWidth;
    }


    /**
     * Padding must include the border width if present plus the space for the arrow.
     *
     * @return the size to leave on the left of container
     */
    public int getPaddingLeft()
    {
        // Truncated to int; arrowWidth 12.5 plus border 1 gives 13.
        return (int) (arrowPosition == ARROW_RIGHT ? borderWidth : arrowWidth + borderWidth);
    }

    /**
     * Padding must include the border width if present plus the space for the arrow.
     *
     * @return the size to leave on the right of container
     */
    public int getPaddingRight()
    {
        return (int) (arrowPosition == ARROW_RIGHT ? arrowWidth + borderWidth : borderWidth);
    }

    /**
     * Padding must include the border width if present.
     *
     * @return the size to leave on the top of container
     */
    public int getPaddingTop()
    {
        return (int) borderWidth;
    }

    /**
     * Any call, including one from the animator, switches draw to the two-color mode until the
     * animation is cancelled, ends, or stopAnimation runs.
     */
    public void setProgress(float val)
    {
        progress = val;
        animating = true;
        invalidateSelf();
    }

    public void setResumeOnResize(boolean resume) {
        resumeOnResize = resume;
    }

    @Override
    public void setAlpha(int i)
    {

    }

    @Override
    public void setColorFilter(@Nullable ColorFilter colorFilter)
    {

    }

    @Override
    public int getOpacity()
    {
        return PixelFormat.TRANSLUCENT;
    }

    /**
     * Animate a mask over the bubble, from the offset given by progress and speed
     * to the full width, over durationMs.
     * Does nothing unless speed and durationMs are positive.
     *
     * @param speed The speed in pixels per millisecond.
     * @param durationMs The duration of the animation in milliseconds.
     */
    public void startAnimation(float progress, float speed, long durationMs)
    {
        // Checked before anything is cancelled, so invalid arguments leave a running animation
        // untouched.
        if (speed <= 0.0 || durationMs <= 0) {
            return;
        }
        if (animating) {
            cancelAnimation();
        }

        animSpeed = speed;
        animDuration = durationMs;

        // Start value in pixels: progress 0.5, width 500 and speed 2 give 125, and a negative
        // result is raised to 0. The animator then moves linearly from there to width over
        // durationMs, whatever the speed.
        float firstAnimDuration = Math.max(0, progress * width/speed);
        animator = ObjectAnimator.ofFloat(this, progressProperty, firstAnimDuration, width);
        animator.setDuration(durationMs);
        animator.setInterpolator(new LinearInterpolator());
        // Cancel and end both return the drawable to its plain colors and zero the resume state.
        animator.addListener(new AnimatorListenerAdapter()
        {
            @Override
            public void onAnimationCancel(Animator animation)
            {
                animating = false;
                BubbleDrawable.this.progress = 0;
                BubbleDrawable.this.animSpeed = 0;
                BubbleDrawable.this.animDuration = 0;
                invalidateSelf();
            }

            @Override
            public void onAnimationEnd(Animator animation)
            {
                animating = false;
                BubbleDrawable.this.progress = 0;
                BubbleDrawable.this.progress = 0;
                BubbleDrawable.this.animSpeed = 0;
                BubbleDrawable.this.animDuration = 0;
                invalidateSelf();
            }

            @Override
            public void onAnimationStart(Animator animation)
            {
                animating = true;
            }
        });
        animator.start();
    }

    /**
     * Has the same effect as cancelAnimation, for callers outside the class.
     */
    public void stopAnimation() {
        animating = false;
        this.progress = 0;
        this.progress = 0;
        this.animSpeed = 0;
        this.animDuration = 0;
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        invalidateSelf();
    }

    /**
     * Ignored when the size is unchanged. Otherwise the geometry is rebuilt before any resume, so
     * the resumed animation runs to the new width.
     */
    public void setSize(int width, int height)
    {
        if (width != this.width || height != this.height) {
            this.width = width;
            this.height = height;
            computeGeometry();
            if (resumeOnResize)
                resumeAnimation();
            invalidateSelf();
        }
    }
}

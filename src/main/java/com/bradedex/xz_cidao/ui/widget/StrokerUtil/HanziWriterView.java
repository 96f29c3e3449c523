/*
 * A custom View that fills each stroke outline of a HanziBean and, in animate mode, reveals one
 * stroke at a time by tracing its median with a thick round pen clipped to that stroke's outline.
 * animCount is the index of the next stroke to animate, and strokeIndex is the stroke being
 * revealed. animateNextStroke advances them, and the animator's update listener refills animPath,
 * which onDraw paints. The end of each stroke is reported through StrokeAnimationListener, and the
 * next stroke starts only when animateNextStroke is called again. setHanziBean and
 * setAnimMode(true) must come before animateNextStroke.
 */
package com.bradedex.xz_cidao.ui.widget.StrokerUtil;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

public class HanziWriterView extends View
{
    public static int MODE_NORMAL = 0;
    public static int MODE_ANIMATE = 1;
    /**
     * Index of the next stroke to animate; setAnimCnt and previousStroke change it from outside
     * the animation.
     */
    public int animCount = 0;
    private AnimatorSet animatorSet;
    private int drawnColor;
    private Paint fillPaint;
    private HanziBean hanziBean;
    private int mode = MODE_NORMAL;
    private int normalColor;
    /**
     * The stroke being revealed: onDraw colors the strokes below it as drawn and clips the overlay
     * to its outline.
     */
    private int strokeIndex;
    private Paint strokePaint;
    private int strokeWidth = 120;
    private boolean animEnabled = false;
    /**
     * Growing prefix of the current median path, rewritten on every animation frame.
     */
    private Path animPath = new Path();

    public interface StrokeAnimationListener
    {
        void onStrokeEnd();
    }

    private StrokeAnimationListener listener;

    public int getMode()
    {
        return mode;
    }

    public HanziWriterView(Context context)
    {
        super(context);
        normalColor = Color.GRAY;
        drawnColor = Color.parseColor("#737373");
        initPaints();
    }

    public HanziWriterView(Context context, @Nullable AttributeSet attrs)
    {
        super(context, attrs);
        normalColor = Color.GRAY;
        drawnColor = Color.parseColor("#737373");
        initPaints();
    }

    public HanziWriterView(Context context, @Nullable AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        normalColor = Color.GRAY;
        drawnColor = Color.parseColor("#737373");
        initPaints();
    }

    /**
     * Gives a fixed color for each index from 0 to 6 and one shared color for every later index,
     * so strokes not yet drawn are told apart by position.
     */
    private int pickFadeColor(int index)
    {
        switch(index)
        {
            case 0:
                return Color.parseColor("#999999");
            case 1:
                return Color.parseColor("#dbdbdb");
            case 2:
                return Color.parseColor("#e0e0e0");
            case 3:
                return Color.parseColor("#e6e6e6");
            case 4:
                return Color.parseColor("#ebebeb");
            case 5:
                return Color.parseColor("#f0f0f0");
            case 6:
                return Color.parseColor("#f5f5f5");
            default:
                return Color.parseColor("#f7f7f7");
        }
    }

    private void initPaints()
    {
        fillPaint = new Paint();
        fillPaint.setStrokeWidth(20);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setAntiAlias(true);
        strokePaint = new Paint();
        strokePaint.setColor(drawnColor);
        strokePaint.setStrokeWidth(strokeWidth);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        strokePaint.setAntiAlias(true);
        strokePaint.setDither(true);
    }

    /**
     * Steps both counters back by one and animates again. After stroke 2 has finished (animCount
     * 3, strokeIndex 2), this gives 2 and 1, which passes the sequence check and replays stroke
     * 2's median.
     */
    public void previousStroke() {
        animCount--;
        strokeIndex--;

        animateNextStroke();
    }

    public void animateNextStroke() {
        if (!animEnabled) {
            return;
        }
        if (this.getVisibility() != VISIBLE) {
            return;
        }

        // Makes sure the paths match the current view size before they are read.
        hanziBean.updateSize(getWidth(), getHeight());

        if (hanziBean.getStrokePaths().size() <= 0 || hanziBean.getMedianPaths().size() <= 0) {
            return;
        }

        // Cancels a stroke that is still running, so only one animator writes animPath.
        if (animatorSet != null) {
            animatorSet.cancel();
        }

        mode = MODE_ANIMATE;
        if (animCount == 0) {
            strokeIndex = -1;
        }

        // The pen width scales with the view; an 800-pixel-wide view gives 88.
        strokeWidth = (int) (0.11 * getWidth());
        strokePaint.setStrokeWidth(strokeWidth);

        animatorSet = new AnimatorSet();
        // Restart from the first stroke when past the end or out of sequence.
        if (animCount >= hanziBean.getStrokeCount() || animCount != strokeIndex + 1) {
            // For a 5-stroke character, animCount 5 wraps back to stroke 0, and so does
            // setAnimCnt(3) while strokeIndex is 0.
            animCount = 0;
            strokeIndex = -1;
        }

        if (animCount < hanziBean.getStrokeCount()) {
            final Path path = hanziBean.getMedianPaths().get(animCount);
            ValueAnimator pathAnimator = ValueAnimator.ofFloat(0, 1f);
            pathAnimator.setDuration(1000);
            pathAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                PathMeasure pathMeasure;

                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float percentage = (Float) animation.getAnimatedValue();
                    // Created on the first frame and reused for the rest of this stroke.
                    if (pathMeasure == null) {
                        pathMeasure = new PathMeasure(path, false /* forceClosed */);
                    }
                    float measureLen = pathMeasure.getLength();
                    // Length to reveal: at 0.25 of a 200-pixel median, the first 50 pixels are
                    // copied into animPath.
                    float stop = measureLen * percentage;
                    animPath.reset();
                    pathMeasure.getSegment(0, stop, animPath, true /* startWithMoveTo */);
                    invalidate();
                }
            });
            pathAnimator.addListener(new Animator.AnimatorListener() {

                @Override
                public void onAnimationStart(Animator animation) {
                    // Advances strokeIndex when the animator starts, so onDraw clips to the stroke
                    // now being traced.
                    strokeIndex++;
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    if (listener != null) {
                        listener.onStrokeEnd();
                    }
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }

            });

            // Counted when the stroke is scheduled, ahead of strokeIndex, which moves only once
            // the animator starts.
            animCount++;

            animatorSet.playSequentially(pathAnimator);
            animatorSet.start();
        }
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (hanziBean == null)
            return;
        // The paths are rebuilt here when the view size has changed since the last call.
        hanziBean.updateSize(getWidth(), getHeight());

        // Draws from the last stroke down to the first, so lower-indexed strokes end up on top
        // where outlines overlap.
        for (int i = hanziBean.getStrokePaths().size() - 1; i >= 0; --i) {
            if (mode == MODE_NORMAL) {
                // In normal mode every stroke uses the same color.
                fillPaint.setColor(normalColor);
            }
            else if (i < strokeIndex) {
                // In animate mode, strokes before strokeIndex use drawnColor, and the current and
                // later strokes get pickFadeColor by index.
                fillPaint.setColor(drawnColor);
            }
            else {
                fillPaint.setColor(pickFadeColor(i));
            }

            canvas.drawPath(hanziBean.getStrokePaths().get(i), fillPaint);
        }

        if (mode == MODE_ANIMATE && strokeIndex < hanziBean.getStrokeCount() && hanziBean.getStrokePaths().size() > 0) {
            // The draw filter clears no flags and turns on anti-aliasing and bitmap filtering for
            // the draws that follow.
            canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG
                    | Paint.FILTER_BITMAP_FLAG));
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            // Limits the overlay to the outline of the stroke being revealed. With SRC_IN, the pen
            // shows only where pixels were already painted, so it colors inside that outline.
            canvas.clipPath(hanziBean.getStrokePaths().get(strokeIndex));

            strokePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            canvas.drawPath(animPath, strokePaint);
        }
    }

    /**
     * Sets the next stroke index directly; animateNextStroke resets it to 0 unless it equals
     * strokeIndex + 1.
     */
    public void setAnimCnt(int cnt) {
        animCount = cnt;
    }

    /**
     * While false, animateNextStroke returns without doing anything.
     */
    public void setAnimMode(boolean mode) {
        animEnabled = mode;
    }

    /**
     * Paths are not built here; the redraw calls updateSize in onDraw.
     */
    public void setHanziBean(HanziBean bean) {
        hanziBean = bean;
        invalidate();
    }

    public void setListener(StrokeAnimationListener listener) {
        this.listener = listener;
    }

    /**
     * Affects only the coloring and the overlay choice in onDraw; it neither redraws nor cancels a
     * running animator.
     */
    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setNormalColor(int color) {
        normalColor = color;
    }
}

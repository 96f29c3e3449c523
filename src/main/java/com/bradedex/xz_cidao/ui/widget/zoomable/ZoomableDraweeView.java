/*
 * Keeps a Matrix that onDraw applies to the canvas, and tracks the scale in a field instead of
 * reading it back from the matrix. Touches go to a ScaleGestureDetector for pinches and to a
 * GestureDetector for drags and double taps. Every change to the matrix is followed by
 * limitTranslation, which clamps the offset so the content keeps covering the view. Pinches keep
 * the scale within 1 to MAX_SCALE, and a double tap at 1x jumps to 2x at the tapped point.
 */
package com.bradedex.xz_cidao.ui.widget.zoomable;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.view.DraweeView;

/**
 * A Drawee view the user can pinch to zoom (1x to 4x), drag while zoomed, and double-tap to reset
 * or zoom in. With setZoomable(false) it behaves as a plain Drawee view.
 */
public class ZoomableDraweeView extends DraweeView<GenericDraweeHierarchy> {
    /**
     * The upper bound of pinch zoom; onScale fixes the lower bound at 1.
     */
    private static final float MAX_SCALE = 4f;

    private final Matrix transform = new Matrix();
    /**
     * Always equals the matrix's scale factor, because every postScale updates it to match.
     */
    private float scale = 1f;
    private boolean zoomable = true;
    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;

    public ZoomableDraweeView(Context context) {
        super(context);
        init(context);
    }

    public ZoomableDraweeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setHierarchy(new GenericDraweeHierarchyBuilder(context.getResources()).build());
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Clamps the new scale: at scale 3, a factor of 1.5 asks for 4.5, which is cut to
                // 4.
                float target = Math.max(1f, Math.min(MAX_SCALE, scale * detector.getScaleFactor()));
                // Scales by the ratio so the matrix ends at target; going from 3 to 4 posts 4/3.
                // The focus point stays under the fingers.
                transform.postScale(target / scale, target / scale, detector.getFocusX(), detector.getFocusY());
                scale = target;
                limitTranslation();
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                // At 1x the content exactly fills the view, so there is nothing to pan.
                if (scale <= 1f) {
                    return false;
                }
                // Scroll distances are the old position minus the new one, hence the negation.
                transform.postTranslate(-dx, -dy);
                limitTranslation();
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (scale > 1f) {
                    reset();
                } else {
                    // Zooms to 2x around the tap. The clamp that follows keeps the enlarged
                    // picture covering the view.
                    transform.postScale(2f, 2f, e.getX(), e.getY());
                    scale = 2f;
                    limitTranslation();
                }
                return true;
            }
        });
    }

    public void setZoomable(boolean zoomable) {
        this.zoomable = zoomable;
        if (!zoomable) {
            reset();
        }
    }

    private void reset() {
        transform.reset();
        scale = 1f;
        invalidate();
    }

    /** Keeps the zoomed content covering the view, so no empty margin can be dragged in. */
    private void limitTranslation() {
        float[] v = new float[9];
        transform.getValues(v);
        // Content W wide at scale s spans W*s, so its left edge may go from W - W*s to 0; with W
        // 100 and s 2, that is -100 to 0.
        float minX = getWidth() - getWidth() * scale;
        float minY = getHeight() - getHeight() * scale;
        float x = Math.max(minX, Math.min(0f, v[Matrix.MTRANS_X]));
        float y = Math.max(minY, Math.min(0f, v[Matrix.MTRANS_Y]));
        // Shifts by the difference instead of overwriting values, which keeps the scale entries
        // intact.
        transform.postTranslate(x - v[Matrix.MTRANS_X], y - v[Matrix.MTRANS_Y]);
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!zoomable) {
            return super.onTouchEvent(event);
        }
        // Every event reaches both detectors, so pinches, drags and double taps are all recognised
        // from the same stream.
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        if (scale > 1f && getParent() != null) {
            // While zoomed, a drag moves the picture instead of paging.
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        // The superclass still gets the event, and returning true keeps the rest of the gesture
        // coming here.
        super.onTouchEvent(event);
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The transform is applied only around the superclass drawing and is undone afterwards.
        int saveCount = canvas.save();
        canvas.concat(transform);
        super.onDraw(canvas);
        canvas.restoreToCount(saveCount);
    }
}

/*
 * Draws a selection underline under the child views laid out in this horizontal strip, plus a
 * full-width bottom border. setPositionAndOffset stores the current position and a fraction of the
 * way toward the next one. onDraw then slides the underline between the two children's edges and
 * blends their indicator colors by that fraction. Colors come from a custom colorizer when one is
 * set, and otherwise from a built-in one that cycles through a color array.
 */
package com.bradedex.xz_cidao.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;

class SlidingTabStrip extends LinearLayout {

    private static final int BOTTOM_BORDER_THICKNESS_DP = 0;

    /**
     * Alpha of 0x26 out of 0xff, applied to the theme foreground color to get the border color.
     */
    private static final byte UNDERLINE_ALPHA = (byte) 0x26;

    private static final int UNDERLINE_HEIGHT_DP = 3;

    private static final int DEFAULT_SELECTED_COLOR = 0xff33b5e5;

    private final int defaultUnderlineColor;

    private final int bottomBorderThickness;
    private final Paint bottomBorderPaint;

    private final int indicatorThickness;
    private final Paint indicatorPaint;

    private final DefaultTabColorizer defaultColorizer;

    private SlidingTabLayout.TabColorizer customColorizer;

    private int selectedPosition;
    private float selectionOffset;

    SlidingTabStrip(Context context) {
        this(context, null);
    }

    SlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A LinearLayout skips onDraw by default, so this is needed for the underline to be
        // painted.
        setWillNotDraw(false);

        final float density = getResources().getDisplayMetrics().density;

        TypedValue outValue = new TypedValue();
        // The resolved data is read as a color value and then given UNDERLINE_ALPHA.
        context.getTheme().resolveAttribute(android.R.attr.colorForeground, outValue, true);
        final int themeForegroundColor = outValue.data;
        defaultUnderlineColor = withAlpha(themeForegroundColor, UNDERLINE_ALPHA);

        defaultColorizer = new DefaultTabColorizer();
        defaultColorizer.setColors(DEFAULT_SELECTED_COLOR);

        // BOTTOM_BORDER_THICKNESS_DP makes the border zero pixels high, so the border drawRect in onDraw covers
        // no area.
        bottomBorderThickness = (int) (BOTTOM_BORDER_THICKNESS_DP * density);
        bottomBorderPaint = new Paint();
        bottomBorderPaint.setColor(defaultUnderlineColor);

        // Converts 3 dp to pixels and truncates; for example, density 2.0 gives 6 px.
        indicatorThickness = (int) (UNDERLINE_HEIGHT_DP * density);
        indicatorPaint = new Paint();
    }

    void setCustomTabColorizer(SlidingTabLayout.TabColorizer customTabColorizer) {
        customColorizer = customTabColorizer;
        invalidate();
    }

    /**
     * Clearing the custom colorizer makes onDraw fall back to the default one holding these
     * colors. An empty array makes getIndicatorColor throw ArithmeticException from the modulo by
     * zero.
     */
    void setSelectedIndicatorColors(int... colors) {
        // Make sure that the custom colorizer is removed
        customColorizer = null;
        defaultColorizer.setColors(colors);
        invalidate();
    }

    /**
     * offset is used as the fraction of the way from position toward position + 1, and each call
     * triggers a redraw.
     */
    void setPositionAndOffset(int position, float offset) {
        selectedPosition = position;
        selectionOffset = offset;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        final int height = getHeight();
        final int childCount = getChildCount();
        final SlidingTabLayout.TabColorizer tabColorizer = customColorizer != null ? customColorizer
                : defaultColorizer;

        if (childCount > 0) {
            // A position past the last child gives null here, and then nothing is drawn, not even
            // the border.
            View selectedTitle = getChildAt(selectedPosition);
            if (null == selectedTitle) {
                return;
            }
            int left = selectedTitle.getLeft();
            int right = selectedTitle.getRight();
            int color = tabColorizer.getIndicatorColor(selectedPosition);
            // Interpolates only when partly scrolled and a next child exists. For example, with
            // offset 0.25, a current child spanning 0 to 100 and the next spanning 100 to 180:
            // left = 0.25*100 + 0.75*0 = 25 and right = 0.25*180 + 0.75*100 = 120.
            if (selectionOffset > 0f && selectedPosition < (getChildCount() - 1)) {
                int nextColor = tabColorizer.getIndicatorColor(selectedPosition + 1);
                if (color != nextColor) {
                    // nextColor is passed first, so its weight grows as the offset increases.
                    color = blendColors(nextColor, color, selectionOffset);
                }
                View nextTitle = getChildAt(selectedPosition + 1);
                left = (int) (selectionOffset * nextTitle.getLeft() +
                        (1.0f - selectionOffset) * left);
                right = (int) (selectionOffset * nextTitle.getRight() +
                        (1.0f - selectionOffset) * right);
            }
            indicatorPaint.setColor(color);
            canvas.drawRect(left, height - indicatorThickness, right,
                    height, indicatorPaint);
        }
        // Drawn whether or not there are children.
        canvas.drawRect(0, height - bottomBorderThickness, getWidth(),
                height, bottomBorderPaint);
    }

    private static class DefaultTabColorizer implements SlidingTabLayout.TabColorizer {

        private int[] colors;

        @Override
        public final int getIndicatorColor(int position) {
            // Wraps the position around the array; for example, with 2 colors, position 3 gets
            // colors[1].
            return colors[position % colors.length];
        }

        void setColors(int... colors) {
            this.colors = colors;
        }

    }

    /**
     * Mixes each channel linearly, weighted by ratio toward color1; channels are truncated and the
     * result is fully opaque. For example, ratio 0.25 of red 200 and red 0 gives 50.
     */
    private static int blendColors(int color1, int color2, float ratio) {
        final float inverseRatio = 1f - ratio;
        float r = (Color.red(color1) * ratio) + (Color.red(color2) * inverseRatio);
        float g = (Color.green(color1) * ratio) + (Color.green(color2) * inverseRatio);
        float b = (Color.blue(color1) * ratio) + (Color.blue(color2) * inverseRatio);
        return Color.rgb((int) r, (int) g, (int) b);
    }

    /**
     * Keeps the RGB channels and replaces the alpha; the byte widens to int, so 0x26 stays 38.
     */
    private static int withAlpha(int color, byte alpha) {
        return Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
    }
}

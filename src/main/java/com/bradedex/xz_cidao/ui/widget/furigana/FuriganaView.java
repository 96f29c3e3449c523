/*
 * Parses ruby markup into base/reading pairs, lays them side by side on one line, and draws each
 * reading centred above its base. setRubyText resets all state: the paints, the highlight range,
 * the segments and the attributed text. setWrongAttributedString calls it first and sets the spans
 * after. onMeasure and onDraw walk the same segments with the same width rule, so the drawing fits
 * the measured size. Nothing wraps; setMaxWidth only caps the measured width.
 */
package com.bradedex.xz_cidao.ui.widget.furigana;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws ruby markup: plain text with "{base;reading}" groups (as FuriganaUtils writes them), the reading in half size above its
 * base. Base characters start..end-1 (counted in the base text, -1 for none) are drawn red.
 * setStrikeThruText strikes the whole text; setWrongAttributedString shows plain text whose
 * characters keep their own colour and strike-through spans.
 */
public class FuriganaView extends View {

    /**
     * Each entry is {base, reading}. Plain text between groups is stored with an empty reading.
     */
    private final List<String[]> segments = new ArrayList<>();
    /**
     * Replaced by a copy in setRubyText, so colour changes made in onDraw never touch the caller's
     * paint.
     */
    private TextPaint paint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
    /**
     * Integer.MAX_VALUE means no cap.
     */
    private int maxWidth = Integer.MAX_VALUE;
    private TextPaint rubyPaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
    /**
     * A half-open range of base-character indices counted across all segments. With -1 and -1, no
     * index matches.
     */
    private int highlightStart = -1, highlightEnd = -1;
    private boolean strikeThru;
    /**
     * Non-null only after setWrongAttributedString. Its spans are looked up by the running
     * base-character index.
     */
    private Spanned attributed;

    public FuriganaView(Context context) {
        super(context);
    }

    public FuriganaView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setRubyText(TextPaint textPaint, String markup, int start, int end) {
        paint = new TextPaint(textPaint);
        rubyPaint = new TextPaint(textPaint);
        // The reading is drawn at half the base size.
        rubyPaint.setTextSize(textPaint.getTextSize() / 2);
        highlightStart = start;
        highlightEnd = end;
        // Drops the spans of an earlier wrong answer.
        attributed = null;
        segments.clear();
        String rest = markup == null ? "" : markup;
        while (!rest.isEmpty()) {
            // Finds a '{', then the first '}' and ';' after it. For "ab{XY;z}c" this gives open 2,
            // semi 5 and close 7, which yields the segments "ab", "XY" over "z", and then "c".
            int open = rest.indexOf('{'), close = rest.indexOf('}', open + 1), semi = rest.indexOf(';', open + 1);
            // Text with no complete group, or with its ';' after the '}', is kept whole as plain
            // text.
            if (open < 0 || close < 0 || semi < 0 || semi > close) {
                segments.add(new String[]{rest, ""});
                break;
            }
            // An empty plain segment is skipped when a group opens the text.
            if (open > 0) {
                segments.add(new String[]{rest.substring(0, open), ""});
            }
            segments.add(new String[]{rest.substring(open + 1, semi), rest.substring(semi + 1, close)});
            rest = rest.substring(close + 1);
        }
        requestLayout();
        invalidate();
    }

    public void setStrikeThruText(boolean strike) {
        strikeThru = strike;
        invalidate();
    }

    /** A wrong answer compared with the right one: the spans mark the differing characters. */
    public void setWrongAttributedString(TextPaint textPaint, SpannableStringBuilder text) {
        setRubyText(textPaint, text.toString(), -1, -1);
        attributed = text;
    }

    /** The height of the reading line above the text. */
    public float getFuriganaHeight() {
        // The line spacing of the half-size paint, used both as the height reserved above the text
        // and as the offset of the base line.
        return rubyPaint.getFontSpacing();
    }

    /** Caps the measured width (a chat bubble's text room). */
    public void setMaxWidth(int maxWidth) {
        this.maxWidth = maxWidth;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float width = 0;
        for (String[] s : segments) {
            // Each segment takes the wider of its base and its reading: a 40 px base under a 60 px
            // reading takes 60 px.
            width += Math.max(paint.measureText(s[0]), rubyPaint.measureText(s[1]));
        }
        // The height is one reading line plus one base line plus padding. The width cap applies
        // after padding is added.
        setMeasuredDimension(resolveSize(Math.min(maxWidth, (int) Math.ceil(width) + getPaddingLeft() + getPaddingRight()), widthMeasureSpec),
                resolveSize((int) Math.ceil(getFuriganaHeight() + paint.getFontSpacing()) + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float x = getPaddingLeft();
        // ascent is negative, so subtracting it puts the top of the reading at the top padding.
        float rubyBase = getPaddingTop() - rubyPaint.ascent();
        float base = getPaddingTop() + getFuriganaHeight() - paint.ascent();
        // color is the paint's colour on entry, and it is restored after each segment. index
        // counts base characters across all segments.
        int color = paint.getColor(), index = 0;
        for (String[] s : segments) {
            float width = Math.max(paint.measureText(s[0]), rubyPaint.measureText(s[1]));
            // The reading is centred over the segment's width.
            canvas.drawText(s[1], x + (width - rubyPaint.measureText(s[1])) / 2, rubyBase, rubyPaint);
            float cx = x + (width - paint.measureText(s[0])) / 2;
            // Each character is drawn separately, because each one can have its own colour and
            // strike-through.
            for (int i = 0; i < s[0].length(); i++, index++) {
                String c = s[0].substring(i, i + 1);
                // Red highlight is set first, and a colour span then overrides it.
                paint.setColor(index >= highlightStart && index < highlightEnd ? Color.RED : color);
                ForegroundColorSpan[] colors = attributed == null ? new ForegroundColorSpan[0]
                        : attributed.getSpans(index, index + 1, ForegroundColorSpan.class);
                if (colors.length > 0) {
                    paint.setColor(colors[0].getForegroundColor());
                }
                paint.setStrikeThruText(strikeThru || (attributed != null
                        && attributed.getSpans(index, index + 1, StrikethroughSpan.class).length > 0));
                canvas.drawText(c, cx, base, paint);
                cx += paint.measureText(c);
            }
            paint.setColor(color);
            x += width;
        }
    }
}

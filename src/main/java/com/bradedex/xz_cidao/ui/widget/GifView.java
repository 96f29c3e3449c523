package com.bradedex.xz_cidao.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

/**
 * Plays an animated GIF (setMovieResource) and can be paused or moved to a time. Without a GIF it
 * shows a plain animated marker: a dot that pulses while playing and stays still when paused.
 */
public class GifView extends View {

    private static final int DEFAULT_DURATION = 1000;
    private static final int MARKER_COLOR = 0xFF3F7FBF;

    private Movie movie;
    private boolean paused;
    private int movieTime;
    private long movieStart;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public GifView(Context context) {
        super(context);
    }

    public GifView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GifView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setMovieResource(int resId) {
        movie = Movie.decodeStream(getResources().openRawResource(resId));
        requestLayout();
        invalidate();
    }

    public void setPaused(boolean paused) {
        if (this.paused == paused) {
            return;
        }
        this.paused = paused;
        if (!paused) {
            // Playing resumes from the current time.
            movieStart = SystemClock.uptimeMillis() - movieTime;
        }
        invalidate();
    }

    public boolean isPaused() {
        return paused;
    }

    public void setMovieTime(int time) {
        movieTime = time;
        movieStart = SystemClock.uptimeMillis() - time;
        invalidate();
    }

    private int duration() {
        int duration = movie != null ? movie.duration() : 0;
        return duration > 0 ? duration : DEFAULT_DURATION;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!paused) {
            movieTime = (int) ((SystemClock.uptimeMillis() - movieStart) % duration());
        }
        if (movie != null) {
            movie.setTime(movieTime);
            float scale = Math.min((float) getWidth() / Math.max(1, movie.width()),
                    (float) getHeight() / Math.max(1, movie.height()));
            canvas.save();
            canvas.scale(scale, scale);
            movie.draw(canvas, 0, 0);
            canvas.restore();
        } else {
            float fraction = (float) movieTime / duration();
            float radius = Math.min(getWidth(), getHeight()) / 2f;
            paint.setColor(MARKER_COLOR);
            canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius * (0.5f + 0.5f * fraction), paint);
        }
        if (!paused) {
            postInvalidateOnAnimation();
        }
    }
}

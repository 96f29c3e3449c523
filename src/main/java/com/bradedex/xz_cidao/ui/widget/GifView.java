package com.bradedex.xz_cidao.ui.widget;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An image whose animation (an animated drawable such as a frame list) can be paused and wound
 * back: the playing-voice symbols and the pacman of the challenge screen.
 */
public class GifView extends AppCompatImageView {

    public GifView(Context context) {
        super(context);
    }

    public GifView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPaused(boolean paused) {
        Drawable d = getDrawable();
        if (d instanceof Animatable) {
            if (paused) {
                ((Animatable) d).stop();
            } else {
                ((Animatable) d).start();
            }
        }
    }

    /** Shows the frame that is due timeMs after the start of the animation. */
    public void setMovieTime(int timeMs) {
        Drawable d = getDrawable();
        if (d instanceof AnimationDrawable) {
            AnimationDrawable frames = (AnimationDrawable) d;
            int total = 0;
            for (int i = 0; i < frames.getNumberOfFrames(); i++) {
                total += frames.getDuration(i);
            }
            int t = total > 0 ? timeMs % total : 0;
            int i = 0;
            while (i < frames.getNumberOfFrames() - 1 && t >= frames.getDuration(i)) {
                t -= frames.getDuration(i);
                i++;
            }
            frames.selectDrawable(i);
        }
    }
}

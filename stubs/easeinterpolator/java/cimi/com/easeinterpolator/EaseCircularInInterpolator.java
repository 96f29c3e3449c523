package cimi.com.easeinterpolator;

import android.view.animation.Interpolator;

/**
 * Stand-in for the EaseInterpolator library (not served by any registry here): circular ease in,
 * starting slowly and speeding up along a quarter circle.
 */
public class EaseCircularInInterpolator implements Interpolator {

    @Override
    public float getInterpolation(float t) {
        return 1f - (float) Math.sqrt(1f - t * t);
    }
}

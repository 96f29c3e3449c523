package cimi.com.easeinterpolator;

import android.view.animation.Interpolator;

/**
 * Stand-in for the EaseInterpolator library (not served by any registry here): exponential ease
 * in and out, slow at both ends and fast in the middle.
 */
public class EaseExponentialInOutInterpolator implements Interpolator {

    @Override
    public float getInterpolation(float t) {
        if (t <= 0f) {
            return 0f;
        }
        if (t >= 1f) {
            return 1f;
        }
        if (t < 0.5f) {
            return (float) Math.pow(2, 20 * t - 10) / 2f;
        }
        return (2f - (float) Math.pow(2, -20 * t + 10)) / 2f;
    }
}

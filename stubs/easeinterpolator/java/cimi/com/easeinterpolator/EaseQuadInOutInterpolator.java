package cimi.com.easeinterpolator;

import android.view.animation.Interpolator;

/**
 * Stand-in for the EaseInterpolator library (not served by any registry here): quadratic ease in
 * and out, slow at both ends and fastest at the middle.
 */
public class EaseQuadInOutInterpolator implements Interpolator {

    @Override
    public float getInterpolation(float t) {
        return t < 0.5f ? 2f * t * t : -1f + (4f - 2f * t) * t;
    }
}

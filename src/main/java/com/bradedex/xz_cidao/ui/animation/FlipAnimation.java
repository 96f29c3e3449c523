/*
 * Rotates a view about the Y axis through a Camera. The angle grows with the interpolated time,
 * and the rotation is centred on the view.
 */
package com.bradedex.xz_cidao.ui.animation;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Turns a view about its vertical centre line by the given degrees.
 */
public class FlipAnimation extends Animation {
    private final View view;
    private final float degrees;
    private final Camera camera = new Camera();

    public FlipAnimation(View view, float degrees) {
        this.view = view;
        this.degrees = degrees;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        float centerX = view.getWidth() / 2f;
        float centerY = view.getHeight() / 2f;
        Matrix matrix = t.getMatrix();
        // save and restore keep each frame's rotation from building on the one before; each frame
        // sets its angle from zero. For example, 180 degrees at half time gives 90, edge-on.
        camera.save();
        camera.rotateY(degrees * interpolatedTime);
        camera.getMatrix(matrix);
        camera.restore();
        // The pre and post translations move the centre to the origin and back, so the view turns
        // about its centre rather than its left edge.
        matrix.preTranslate(-centerX, -centerY);
        matrix.postTranslate(centerX, centerY);
    }
}

/*
 * Holds one cubic Bézier segment as four points and estimates its length; HandWritingView builds
 * these from stroke points and stamps one dot per unit of that length.
 */
package com.bradedex.xz_cidao.module.handwriting;

public class BezierCurve {
    public StrokePoint startPoint;
    public StrokePoint controlPoint1;
    public StrokePoint controlPoint2;
    public StrokePoint endPoint;

    public BezierCurve(StrokePoint startPoint, StrokePoint controlPoint1, StrokePoint controlPoint2, StrokePoint endPoint) {
        this.startPoint = startPoint;
        this.controlPoint1 = controlPoint1;
        this.controlPoint2 = controlPoint2;
        this.endPoint = endPoint;
    }

    /**
     * Sums ten chords between samples at t = 0, 0.1, ..., 1, which never exceeds the true arc
     * length, then truncates the sum to a whole number. Example: (0,0), (0,0), (10,0), (10,0) lie
     * on a straight line and give 10.
     */
    public float length() {
        int steps = 10;
        double length = 0;
        double lastX = 0;
        double lastY = 0;

        for (int step = 0; step <= steps; step++) {
            float t = (float) step / steps;
            double coordX = this.bezierCoordinate(t, this.startPoint.x, this.controlPoint1.x, this.controlPoint2.x, this.endPoint.x);
            double coordY = this.bezierCoordinate(t, this.startPoint.y, this.controlPoint1.y, this.controlPoint2.y, this.endPoint.y);
            if (step > 0) {
                double xDiff = coordX - lastX;
                double yDiff = coordY - lastY;
                length += Math.sqrt(xDiff * xDiff + yDiff * yDiff);
            }
            lastX = coordX;
            lastY = coordY;
        }

        return (int) length;
    }

    /**
     * Cubic Bernstein form for one axis: t = 0 gives start and t = 1 gives end.
     */
    public double bezierCoordinate(float t, float start, float control1, float control2, float end) {
        double mt = 1 - t;
        return start * mt * mt * mt + 3 * control1 * mt * mt * t + 3 * control2 * mt * t * t + end * t * t * t;
    }
}

/*
 * Holds two stroke points, used as the control points on either side of one stroke point.
 */
package com.bradedex.xz_cidao.module.handwriting;

public class ControlPointPair {
    public StrokePoint first;
    public StrokePoint second;
    public ControlPointPair(StrokePoint first, StrokePoint second) {
        this.first = first;
        this.second = second;
    }
}

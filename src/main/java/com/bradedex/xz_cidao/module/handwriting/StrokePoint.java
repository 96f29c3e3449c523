package com.bradedex.xz_cidao.module.handwriting;

public class StrokePoint {

    public final long timestamp;
    public float x, y;

    public StrokePoint(float x, float y) {
        this.x = x;
        this.y = y;
        // Wall-clock milliseconds, fixed at construction.
        this.timestamp = System.currentTimeMillis();
    }

    public float distanceTo(StrokePoint other) {
        return (float) Math.sqrt(Math.pow(other.x - this.x, 2) + Math.pow(other.y - this.y, 2));
    }

    /**
     * Distance per millisecond, using the time between the two points. For example, 10 units
     * over 20 ms gives 0.5. Same time gives NaN or Infinity, which is returned as 0.
     */
    public float speedTo(StrokePoint other) {
        float distance = distanceTo(other);
        float dt = Math.abs(this.timestamp - other.timestamp);
        float result = distance / dt;
        if (Float.isNaN(result) || Float.isInfinite(result)) {
            return 0;
        }
        return result;

    }
}

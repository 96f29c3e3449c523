/*
 * Estimates an integer DPI from the pixel distance between two points; returns 0 for a null
 * context or pos1, or for arrays shorter than two.
 */
package com.bradedex.xz_cidao.tool;

import android.content.Context;

public class DpiCalculator {
    public static int computeDpi(Context context, int[] pos1, int[] pos2){
        if(context == null || pos1 == null || pos1.length < 2 ||
                pos2.length < 2){
            return 0;
        }
        float width = 500;
        float w1 = AppUtils.dpToPx(context, width) / 375;
        // The distance is cut to whole pixels before scaling; e.g. points 300 px apart with w1 = 2
        // give wPos 150, so the result is 160 + 150 / 3.75 = 200.
        double wPos = (int) Math.hypot(Math.abs(pos2[0] - pos1[0]), Math.abs(pos2[1] - pos1[1])) / w1;
        double dpi = 160 + wPos / 3.75;
        return (int)dpi;
    }
}

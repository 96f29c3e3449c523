/*
 * Carries a clicked card's position, plus an optional view and bounds. The one-argument form
 * leaves both of those null, and the bounds array is stored without copying.
 */
package com.bradedex.xz_cidao.ui.event;

import android.view.View;

public class SceneCardClickEvent {
    public final int position;
    public View itemView;
    public int[] bounds;

    public SceneCardClickEvent(int position) {
        this.position = position;
    }

    public SceneCardClickEvent(int position, View itemView, int[] bounds) {
        this.position = position;
        this.itemView = itemView;
        this.bounds = bounds;
    }
}

/*
 * Moves a showcase highlight point away from a view. getPoint takes the view's top-left corner in
 * window coordinates and shifts it by half of each stored offset. create returns a plain
 * ViewTarget with no shift, and createWithOffset returns this class.
 */
package com.bradedex.xz_cidao.tool;

import android.graphics.Point;
import android.view.View;

import com.github.amlcurran.showcaseview.targets.ViewTarget;

public class OffsetViewTarget extends ViewTarget {

	private View view;
	private int offsetX = 0;
	private int offsetY = 0;
	
	public OffsetViewTarget(View view) {
		super(view);
		
		this.view = view;
	}
	
	public OffsetViewTarget(View view, int offsetX, int offsetY) {
		super(view);
		
		this.view = view;
		this.offsetX = offsetX;
		this.offsetY = offsetY;
	}
	
	public static ViewTarget create(View target) {
		return new ViewTarget(target);
	}
	
	public static ViewTarget createWithOffset(View target, int offsetX, int offsetY) {
		return new OffsetViewTarget(target,offsetX,offsetY);
	}
	
    @Override
    public Point getPoint() {
		final int[] location = new int[2];
		
		this.view.getLocationInWindow(location);
		
		// Example: a view at (100, 200) with offsets 40 and 10 gives (120, 205); odd offsets lose
		// their remainder in integer division.
		int targetX = location[0] + this.offsetX/2;
		int targetY = location[1] + this.offsetY/2;

		return new Point(targetX, targetY);
    }
}

/*
 * Reads and writes a view's layout-params width and requests layout after a change; the view must
 * already have layout params.
 */
package com.bradedex.xz_cidao.tool;

import android.view.View;

public class LayoutWidthHelper {
    private View view;
    public LayoutWidthHelper(View v){
        view = v;
    }
    public int getWidth(){
        return view.getLayoutParams().width;
    }
    public void setWidth(int arg){
        view.getLayoutParams().width = arg;
        view.requestLayout();
    }

}

/*
 * Declares a callback for reporting which view and position was clicked.
 */
package com.bradedex.xz_cidao.ui.widget;

import android.view.View;

public class ClickListeners {
    public interface OnItemClickListener{  
        public void onItemClick(View view, int position);  
    }  

}

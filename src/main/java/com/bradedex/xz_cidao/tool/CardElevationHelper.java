/*
 * Wraps a CardView so its elevation can be read and set as a float; setting it also requests a new
 * layout.
 */
package com.bradedex.xz_cidao.tool;

import androidx.cardview.widget.CardView;

public class CardElevationHelper {
    private CardView cardView;
    public CardElevationHelper(CardView v){
        cardView = v;
    }
    public float getCardElevation(){
        return cardView.getCardElevation();
    }
    public void setCardElevation(float arg){
        cardView.setCardElevation(arg);
        cardView.requestLayout();
    }

}

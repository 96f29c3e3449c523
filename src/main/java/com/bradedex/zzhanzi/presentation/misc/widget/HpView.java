/*
 * Image widget that shows one of four drawables for a hit-point count from 0 to 3. setHp clamps
 * the count into that range, then redraws.
 */
package com.bradedex.zzhanzi.presentation.misc.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

import com.bradedex.zzhanzi.R;

public class HpView extends AppCompatImageView {
    /**
     * Starts full, so a new view shows the three-point image.
     */
    private int hp = 3;

    private static final int MAX_HP = 3;

    public HpView(Context context) {
        super(context);
        init();
    }

    public HpView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        updateImage();
    }

    @SuppressLint("ResourceType")
    private void updateImage()
    {
        int resource = 0;
        // setHp keeps hp within 0..3, so one of the four cases always matches and resource is
        // never left at 0.
        switch (hp)
        {
            case MAX_HP:
                resource = R.drawable.ic_challenge_hp_3;
                break;
            case MAX_HP - 1:
                resource = R.drawable.ic_challenge_hp_2;
                break;
            case MAX_HP - 2:
                resource = R.drawable.ic_challenge_hp_1;
                break;
            case 0:
                resource = R.drawable.ic_challenge_hp_0;
                break;
        }
        setImageResource(resource);
    }

    public void setHp(int hp)
    {
        // For example, setHp(5) stores 3, setHp(-2) stores 0, and setHp(1) stores 1.
        if (hp > MAX_HP) this.hp = MAX_HP;
        else this.hp = Math.max(hp, 0);
        updateImage();
    }
}

/*
 * Shows a short, centered toast of three HP icons. The toast and its views are static, built on
 * the first showHp and then reused; cancel drops them, so the next call builds them again.
 */
package com.bradedex.zzhanzi.presentation.misc.widget.challenge;

import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.bradedex.xz_cidao.CiDaoApplication;
import com.bradedex.zzhanzi.R;

import java.util.ArrayList;
import java.util.List;

public class HpToast {

    /**
     * Filled in layout id order, index 0 first; showHp reads it up to MAX_HP - 1, so its size must
     * stay equal to MAX_HP.
     */
    private static List<ImageView> hpViews;
    private static Toast toast;
    private static final int MAX_HP = 3;

    public static void cancel() {
        if(toast != null) {
            toast.cancel();
            toast = null;
        }
    }

    public static void showHp(int hp) {
        if(toast == null) {
            toast = new Toast(CiDaoApplication.getAppContext());
            View hpToastLayout = LayoutInflater.from(CiDaoApplication.getAppContext()).inflate(R.layout.toast_challenge_hp, null, false);
            hpViews = new ArrayList<>();
            hpViews.add((ImageView)hpToastLayout.findViewById(R.id.hp_v_1));
            hpViews.add((ImageView)hpToastLayout.findViewById(R.id.hp_v_2));
            hpViews.add((ImageView)hpToastLayout.findViewById(R.id.hp_v_3));
            toast.setView(hpToastLayout);
            toast.setGravity(Gravity.CENTER, 0,0);
            toast.setDuration(Toast.LENGTH_SHORT);
        }

        ImageView imageView;
        for(int i = MAX_HP-1; i >= 0; i--) {
            imageView = hpViews.get(i);
            // Icon i is filled only when i < hp: hp 2 fills 0 and 1 and empties 2, hp 0 or below
            // empties all three, and hp 3 or above fills all three.
            if(i >= hp) {
                imageView.setImageResource(R.drawable.ic_challenge_hp_nofill);
            }
            else {
                imageView.setImageResource(R.drawable.ic_challenge_hp_fill);
            }
        }
        toast.show();
    }
}

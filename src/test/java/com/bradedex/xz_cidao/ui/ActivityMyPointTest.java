package com.bradedex.xz_cidao.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bradedex.xz_cidao.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Job 7.11: my coins, medals and treasures; buying coins opens the pack choice. */
@RunWith(RobolectricTestRunner.class)
public class ActivityMyPointTest {

    @Test
    public void freshUserSeesCoinsEmptyPadsAndThePackChoice() {
        ActivityMyPoint activity = Robolectric.buildActivity(ActivityMyPoint.class).setup().get();

        String coins = ((TextView) activity.findViewById(R.id.userPointNumberTextView)).getText().toString();
        assertTrue(coins, coins.startsWith("可用金币："));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.honourBlankHint_TextView).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.treasureBlankHint_TextView).getVisibility());

        activity.findViewById(R.id.purchasePointTextView).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof MaterialDialog);
        assertEquals("购买金币", ((MaterialDialog) dialog).getTitleView().getText().toString());
    }
}

/*
 * Tests the points screen in two ways. The first opens it for a fresh user, checks the coin label
 * prefix and both blank hints, then taps purchase and inspects the dialog that was shown last. The
 * second calls MedalCatalog.buildSummaryMedal on its own, once for each of six basic reading gold
 * ids.
 */
package com.bradedex.xz_cidao.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.module.MedalCatalog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Collections;

/** Job 7.11: my coins, medals and treasures; buying coins opens the pack choice. */
@RunWith(RobolectricTestRunner.class)
public class ActivityMyPointTest {

    @Test
    public void freshUserSeesCoinsEmptyPadsAndThePackChoice() {
        ActivityMyPoint activity = Robolectric.buildActivity(ActivityMyPoint.class).setup().get();

        String coins = ((TextView) activity.findViewById(R.id.userPointNumberTextView)).getText().toString();
        // The coin text is passed as the assertion message, so a failure shows the label that was
        // actually displayed.
        assertTrue(coins, coins.startsWith("可用金币："));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.honourBlankHint_TextView).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.treasureBlankHint_TextView).getVisibility());

        activity.findViewById(R.id.purchasePointTextView).performClick();
        // getLatestDialog returns the most recently shown dialog, which here is the one opened by
        // the purchase click just before.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof MaterialDialog);
        assertEquals("购买金币", ((MaterialDialog) dialog).getTitleView().getText().toString());
    }

    /** A basic reading gold medal held alone is listed with its own catalog record, which carries its own id. */
    @Test
    public void basicReadingGoldRecordsCarryTheirOwnIds() {
        int[] golds = {MedalCatalog.BASIC_READ_UP_A_GOLD, MedalCatalog.BASIC_READ_UP_B_GOLD, MedalCatalog.BASIC_READ_UP_C_GOLD,
                MedalCatalog.BASIC_READ_DOWN_A_GOLD, MedalCatalog.BASIC_READ_DOWN_B_GOLD, MedalCatalog.BASIC_READ_DOWN_C_GOLD};
        for (int gold : golds) {
            // Each round builds a fresh mutable list that holds only one gold id, so no other
            // medal can influence the summary.
            ArrayList<Integer> held = new ArrayList<>(Collections.singletonList(gold));
            // The summary's key is expected to equal the gold id passed in, for each of the six
            // ids, even though the first argument is the same constant every time.
            assertEquals(gold, MedalCatalog.buildSummaryMedal(MedalCatalog.SPOKEN_EXPERT_PASSER, held).key);
        }
    }
}

/*
 * Opens the package detail activity twice. Once it has a good id extra, and the test checks the
 * name, the price, the last outline row's validity and that the buy button opens a dialog. Once it
 * has no extras, and the activity is expected to be finishing right after setup.
 */
package com.bradedex.xz_cidao.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.bradedex.xz_cidao.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Job 12.3: a package's detail page, opened by good id as the answer screen opens it, shows the package and offers to buy it. */
@RunWith(RobolectricTestRunner.class)
public class ActivityPackageDetailTest {

    @Test
    public void showsThePackageOfTheGoodAndOffersToBuyIt() {
        // The extra key must match exactly the one the activity reads; good id 100 is expected to
        // show the package named 大家日本语1 priced ¥199.
        Intent intent = new Intent().putExtra("com.bradedex.xz_cidao.VAL_PACKAGE_DETAIL_GOOD_ID", 100);
        ActivityPackageDetail activity = Robolectric.buildActivity(ActivityPackageDetail.class, intent).setup().get();
        assertFalse(activity.isFinishing());
        assertEquals("大家日本语1", ((TextView) activity.findViewById(R.id.packageName_TextView)).getText().toString());
        assertEquals("¥199", ((TextView) activity.findViewById(R.id.packagePrice_TextView)).getText().toString());
        ListView outlines = activity.findViewById(R.id.outline_ListView);
        // Calling getView on the adapter with a null convertView builds the last row directly,
        // without needing the ListView to lay out its children.
        View lastRow = outlines.getAdapter().getView(outlines.getAdapter().getCount() - 1, null, outlines);
        assertEquals("90天", ((TextView) lastRow.findViewById(R.id.period_of_validity_textView)).getText().toString());   // the package's validity
        TextView buy = activity.findViewById(R.id.buyButton);
        assertEquals("立即购买", buy.getText().toString());
        buy.performClick();
        // The latest dialog must already be showing right after the click, with no looper idle in
        // between.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void withoutAPackageThePageCloses() {
        // No intent at all, so there is no good id, and setup should already have called finish.
        ActivityPackageDetail activity = Robolectric.buildActivity(ActivityPackageDetail.class).setup().get();
        assertTrue(activity.isFinishing());
    }
}

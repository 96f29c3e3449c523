/*
 * Signs in an account that has no teacher reviews and checks that the screen shows the subscribe
 * button and the reminder. It then follows the subscribe dialog through to the purchase dialog and
 * clicks buy. Afterwards no IdValueT event may have been collected, and the button must keep its
 * subscribe text.
 */
package com.bradedex.xz_cidao.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.bradedex.xz_cidao.P8Test;
import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.ui.event.UiStateHolders;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** Job 8.3: my teacher's reviews, and subscribing to them through the payment stand-in. */
@RunWith(RobolectricTestRunner.class)
public class TeacherReviewTest {

    @Test
    public void noReviewsYetOffersTheSubscriptionWhichStaysUnpaid() throws Exception {
        P8Test.signIn("p8review");
        // This list must still be empty at the end, which shows that the purchase did not record a
        // subscription.
        List<UiStateHolders.IdValueT> subscribed = P8Test.collect(UiStateHolders.IdValueT.class);
        ActivityTeacherReview a = Robolectric.buildActivity(ActivityTeacherReview.class).setup().get();
        TextView button = a.findViewById(R.id.subscribe_button);
        // The button's text is only checked after it becomes non-empty.
        P8Test.waitFor(() -> button.getText().length() > 0);
        assertEquals("立即订阅老师指导", button.getText().toString());
        assertEquals("还没有收到老师点评哦~", ((TextView) a.findViewById(R.id.remind_TextView)).getText().toString());

        button.performClick();
        assertNotNull(P8Test.dialogView("老师语音点评"));
        P8Test.dialogView("立即订阅").performClick();
        P8Test.waitFor(() -> P8Test.dialogView("购买") != null);
        assertNotNull(P8Test.dialogView("¥60"));
        P8Test.dialogView("购买").performClick();
        // The purchase dialog closing marks the end of the attempt.
        P8Test.waitFor(() -> P8Test.dialogView("购买") == null);
        assertTrue(subscribed.isEmpty());
        assertEquals("立即订阅老师指导", button.getText().toString());
    }
}

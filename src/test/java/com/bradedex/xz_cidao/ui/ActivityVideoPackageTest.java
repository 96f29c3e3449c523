/*
 * Buys video packages through the package screen, using the stub server and AlipayClient's
 * settable test answer. @Before starts the server and registers a buyer whose stored login the
 * purchase check uses. open() builds the screen for a good id and taps the first row's image to
 * show the package dialog. The payment tests click that dialog's purchase button and then the pay
 * dialog's, and settle() lets the asynchronous payment and server calls post back. The class-good
 * test instead checks that the button asks for a class and that the spinner marks a full class.
 */
package com.bradedex.xz_cidao.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.bradedex.xz_cidao.AppConfig;
import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.tool.pay.AlipayClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Job 12.2: view a video package and buy it; class goods ask for a class first. */
@RunWith(RobolectricTestRunner.class)
public class ActivityVideoPackageTest {

    @Before
    public void server() throws Exception {
        AppConfig.serverBase = "http://127.0.0.1:" + stubserver.StubServer.start(0);
        // a registered account, whose stored login the purchase check signs in with
        com.bradedex.xz_cidao.tool.ServerApi.register("buyer@example.com", "secret", "buyer");
        com.bradedex.xz_cidao.base.SyncManagerHolder.getInstance().setUserEmail("buyer@example.com");
        com.bradedex.xz_cidao.base.SyncManagerHolder.getInstance().setUserPassword("secret");
    }

    @After
    public void unpaid() {
        // Sets the payment answer back to 6001 after every test, so the 9000 set by the paid test
        // does not carry over into a later one.
        AlipayClient.setAnswerForTest("6001");
    }

    private ActivityVideoPackage open(int goodId) {
        Intent intent = new Intent().putExtra("com.bradedex.xz_cidao.VAL_TOTAL_GOOD_ID", goodId);
        ActivityVideoPackage activity = Robolectric.buildActivity(ActivityVideoPackage.class, intent).setup().get();
        ListView list = activity.findViewById(R.id.videoPackage_listView);
        // Tapping the first row's cover image opens the package dialog, which the tests then reach
        // through ShadowDialog.
        list.getAdapter().getView(0, null, list).findViewById(R.id.background_SimpleDraweeView).performClick();
        return activity;
    }

    /**
     * About a second of 20 ms sleeps, each followed by a main-looper idle, so that background
     * results get posted and run.
     */
    private void settle() throws InterruptedException {
        for (int i = 0; i < 50; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
    }

    @Test
    public void cancelledPaymentLeavesThePackageUnbought() throws Exception {
        ActivityVideoPackage activity = open(9);
        ShadowDialog.getLatestDialog().findViewById(R.id.purchaseButton).performClick();
        // The first click put the pay dialog on top, so the same lookup now finds the pay dialog's
        // button.
        ShadowDialog.getLatestDialog().findViewById(R.id.purchaseButton).performClick();   // pay dialog, Alipay
        settle();
        assertEquals("支付取消", ShadowToast.getTextOfLatestToast());
        assertTrue(!activity.isFinishing());
    }

    @Test
    public void paidPackageIsServedAndTheScreenCloses() throws Exception {
        // With the answer set to 9000 the payment goes through, and the screen finishing is the
        // outcome checked.
        AlipayClient.setAnswerForTest("9000");
        ActivityVideoPackage activity = open(9);
        ShadowDialog.getLatestDialog().findViewById(R.id.purchaseButton).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.purchaseButton).performClick();
        settle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void classGoodAsksForAClassAndMarksAFullOne() throws Exception {
        // Good 198 is a class good: its purchase button reads 选班 and leads to a class picker
        // instead of the pay dialog.
        open(198);
        TextView purchase = ShadowDialog.getLatestDialog().findViewById(R.id.purchaseButton);
        assertEquals("选班", purchase.getText().toString());
        purchase.performClick();
        settle();   // get_class_good_info from the stand-in server's catalog
        android.widget.Spinner classes = ShadowDialog.getLatestDialog().findViewById(R.id.classTimeSpinner);
        // The spinner lists the classes from the server's class info, and a class that is full
        // gets 已招满 appended to its name.
        assertEquals("一月班", classes.getAdapter().getItem(0));
        assertEquals("二月班-已招满", classes.getAdapter().getItem(1));
    }
}

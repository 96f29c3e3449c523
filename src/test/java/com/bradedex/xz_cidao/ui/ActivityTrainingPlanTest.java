/*
 * Drives a fresh account from the lesson screen's recommended list into the training plan screen,
 * then through its pay dialog with a payment that comes back cancelled. The stub server is started
 * and the account is registered and stored in the sync client first, because the purchase check
 * signs in with those stored credentials. Only then is the lesson screen opened, its first
 * recommended row tapped, and the started intent used to build the plan screen. The payment result
 * arrives asynchronously, so the test alternates short sleeps with main-looper idles before
 * reading the toast, the purchase flag and the price row.
 */
package com.bradedex.xz_cidao.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.base.SyncManagerHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Job 12.4: the recommended package of a fresh user opens its training plan; buying it asks to pay, and a cancelled payment leaves it unbought. */
@RunWith(RobolectricTestRunner.class)
public class ActivityTrainingPlanTest {

    @Test
    public void recommendedPackageOpensItsPlanAndAnUnpaidBuyKeepsItLocked() throws Exception {
        // Port 0 lets the stub server choose a free port; the port it returns goes into the base
        // URL that the app's server calls use.
        com.bradedex.xz_cidao.AppConfig.serverBase = "http://127.0.0.1:" + stubserver.StubServer.start(0);
        // a registered account, whose stored login the purchase check signs in with
        com.bradedex.xz_cidao.tool.ServerApi.register("plan@example.com", "secret", "plan");
        SyncManagerHolder.getInstance().setUserEmail("plan@example.com");
        SyncManagerHolder.getInstance().setUserPassword("secret");
        ActivityLesson lesson = ActivityLessonTest.openLessons();
        ViewPager pager = lesson.findViewById(R.id.viewPager);
        // FragmentPagerAdapter tags each page fragment as android:switcher:<pager id>:<position>,
        // so position 0 finds the recommended list.
        ActivityLesson.LessonListFragment recommend = (ActivityLesson.LessonListFragment) lesson.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + pager.getId() + ":0");
        ListView list = recommend.getListView();
        // The row comes straight from the adapter, without layout, and its darkerView overlay is
        // the view clicked to open the package's plan.
        list.getAdapter().getView(0, null, list).findViewById(R.id.darkerView).performClick();
        Intent next = shadowOf(lesson).getNextStartedActivity();
        assertEquals(ActivityTrainingPlan.class.getName(), next.getComponent().getClassName());

        ActivityTrainingPlan plan = Robolectric.buildActivity(ActivityTrainingPlan.class, next).setup().get();
        assertFalse(plan.isFinishing());
        assertEquals("99", ((TextView) plan.findViewById(R.id.priceTextView)).getText().toString());
        assertEquals("原价 ¥199", ((TextView) plan.findViewById(R.id.oldPriceTextView)).getText().toString());

        plan.findViewById(R.id.buyViewGroup).performClick();
        Dialog pay = ShadowDialog.getLatestDialog();
        assertEquals("五十音入门", ((TextView) pay.findViewById(R.id.orderGoodName_TextView)).getText().toString());
        pay.findViewById(R.id.purchaseButton).performClick();   // Alipay: the stand-in answers cancelled
        // Fifty rounds of a 20 ms sleep plus a main-looper idle give the payment's background
        // result about a second to post back before the checks.
        for (int i = 0; i < 50; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertEquals("支付取消", ShadowToast.getTextOfLatestToast());
        // Package 9 is the one this plan sells; because it stays unbought, the price row below is
        // still visible.
        assertFalse(SyncManagerHolder.getInstance().isPurchased(9));
        assertEquals(View.VISIBLE, plan.findViewById(R.id.priceViewGroup).getVisibility());
    }
}

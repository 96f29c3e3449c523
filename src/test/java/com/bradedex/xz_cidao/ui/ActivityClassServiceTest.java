package com.bradedex.xz_cidao.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.bradedex.xz_cidao.AppConfig;
import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.base.SyncControllerHolder;
import com.bradedex.xz_cidao.base.SyncManagerHolder;
import com.bradedex.xz_cidao.tool.AppUtils;
import com.bradedex.xz_cidao.tool.SyncController;
import com.bradedex.xz_cidao.tool.pay.AlipayClient;
import com.bradedex.xz_cidao.ui.adapter.ClassServiceAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import stubserver.StubAccess;

/** Job 12.5: the class service lists the shipped class plan's group and session; applying for a session whose course is unbought opens that course's plan to buy it first. */
@RunWith(RobolectricTestRunner.class)
public class ActivityClassServiceTest {

    private static void layout(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
        view.layout(0, 0, 1080, view.getMeasuredHeight());
    }

    /**
     * A fresh account (nothing bought) with the fifty-sound book open, signed in by a sync, which downloads the
     * class plan the server config names (the stand-in's push/class_plan.json: group B, session B1, good 9).
     */
    static void signIn() throws Exception {
        AppConfig.serverBase = "http://127.0.0.1:" + stubserver.StubServer.start(0);
        ActivityLessonTest.openBook();   // the training plan closes without a book
        String email = "class" + System.nanoTime() + "@mail.test";
        StubAccess.addUser(email, "pw12");
        sync(email, "pw12");
    }

    /** The sync of a login, as the login screen starts it: it downloads the class plan the server config names. */
    static void sync(String email, String password) throws Exception {
        SyncManagerHolder.getInstance().setLoginAccount(email);
        SyncManagerHolder.getInstance().setLoginSecret(password);
        SyncControllerHolder.getInstance().startSync(true, new SyncController.SyncListener() {
            public void onSyncStart() { }
            public void onSyncEnd() { }
            public void onProgress(int percent, String message) { }
        });
        for (int i = 0; i < 500 && SyncControllerHolder.getInstance().isSyncing(); i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
    }

    /**
     * Buys 五十音入门 (good 9) on its training plan, the payment stand-in answering paid for this call only;
     * the purchase opens the class service.
     */
    static ActivityClassService payForTheClass() throws Exception {
        signIn();
        Intent intent = new Intent().putExtra("com.bradedex.xz_cidao.VAL_PACKAGE_DETAIL_GOOD_ID", 9);
        ActivityTrainingPlan plan = Robolectric.buildActivity(ActivityTrainingPlan.class, intent).setup().get();
        Intent next = null;
        AlipayClient.setAnswerForTest("9000");
        try {
            plan.findViewById(R.id.buyViewGroup).performClick();
            ShadowDialog.getLatestDialog().findViewById(R.id.purchaseButton).performClick();
            for (int i = 0; i < 100 && next == null; i++) {
                Thread.sleep(20);
                ShadowLooper.idleMainLooper();
                next = shadowOf(plan).getNextStartedActivity();
            }
        } finally {
            AlipayClient.setAnswerForTest("6001");
        }
        assertEquals(ActivityClassService.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(ActivityClassService.class, next).setup().get();
    }

    /** The last plan group's row, bound as the list binds it; its sessions are laid out. */
    static View group(ActivityClassService activity) {
        RecyclerView groups = activity.findViewById(R.id.classServiceRecyclerView);
        ClassServiceAdapter adapter = (ClassServiceAdapter) groups.getAdapter();
        int last = adapter.getItemCount() - 1;
        RecyclerView.ViewHolder row = adapter.createViewHolder(groups, adapter.getItemViewType(last));
        adapter.bindViewHolder(row, last);
        layout(row.itemView);
        layout(row.itemView.findViewById(R.id.classPlanRecyclerView));
        return row.itemView;
    }

    static void applyForFirstSession(ActivityClassService activity) {
        RecyclerView sessions = group(activity).findViewById(R.id.classPlanRecyclerView);
        sessions.getChildAt(0).findViewById(R.id.applyClassBtn).performClick();
    }

    @Test
    public void applyingForAnUnboughtCoursesSessionOpensItsPlan() throws Exception {
        signIn();
        Intent intent = new Intent().putExtra("com.bradedex.xz_cidao.VAL_CLASS_BATCH_TYPE_LIST", new String[]{AppUtils.getBatchType(9)});
        ActivityClassService activity = Robolectric.buildActivity(ActivityClassService.class, intent).setup().get();
        assertEquals("B期（五十音班）", ((TextView) group(activity).findViewById(R.id.classPlanGroupTitle_TextView)).getText().toString());
        applyForFirstSession(activity);

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivityTrainingPlan.class.getName(), next.getComponent().getClassName());
        assertEquals(9, next.getIntExtra("com.bradedex.xz_cidao.VAL_PACKAGE_DETAIL_GOOD_ID", 0));
        assertTrue(next.getBooleanExtra("com.bradedex.xz_cidao.VAL_FROM_CLASS_SERVICE_PAGE", false));
    }

    /** Jobs 12.5 and 11.5 for a member: paying shows the shipped class plan in the drawer's 私房课服务, and its 直播课安排 the shipped live event. */
    @Test
    public void payingShowsTheClassPlanAndTheLiveEvent() throws Exception {
        payForTheClass();
        ActivityMainU1 main = Robolectric.buildActivity(ActivityMainU1.class).setup().get();
        assertEquals(View.VISIBLE, main.findViewById(R.id.classServiceGroup).getVisibility());   // a member's drawer rows show
        assertEquals(View.VISIBLE, main.findViewById(R.id.liveCalendarGroup).getVisibility());
        main.findViewById(R.id.classServiceGroup).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        ActivityClassService service = Robolectric.buildActivity(ActivityClassService.class, next).setup().get();
        assertEquals("B期（五十音班）", ((TextView) group(service).findViewById(R.id.classPlanGroupTitle_TextView)).getText().toString());
        assertEquals(1, ((RecyclerView) group(service).findViewById(R.id.classPlanRecyclerView)).getChildCount());

        main.findViewById(R.id.liveCalendarGroup).performClick();
        next = shadowOf(main).getNextStartedActivity();
        assertEquals(ActivityLiveCalendar.class.getName(), next.getComponent().getClassName());
        ActivityLiveCalendar calendar = Robolectric.buildActivity(ActivityLiveCalendar.class, next).setup().get();
        ViewPager pager = calendar.findViewById(R.id.viewPager);
        for (int i = 0; i < 100 && pager.getAdapter() == null; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        // live event 3 is held on Wednesdays: this week's is the last day shown
        int last = pager.getAdapter().getCount() - 1;
        assertTrue(pager.getAdapter().getPageTitle(last).toString().endsWith("周三"));
        pager.setCurrentItem(last);
        ShadowLooper.idleMainLooper();
        RecyclerView events = ((Fragment) pager.getAdapter().instantiateItem(pager, last)).getView().findViewById(R.id.recyclerView);
        layout(events);
        assertEquals("敬语入门", ((TextView) events.getChildAt(0).findViewById(R.id.item_live_calendar_title)).getText().toString());
    }
}

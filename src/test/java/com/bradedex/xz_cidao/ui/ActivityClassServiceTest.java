package com.bradedex.xz_cidao.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bradedex.xz_cidao.AppConfig;
import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.base.SyncControllerHolder;
import com.bradedex.xz_cidao.base.SyncManagerHolder;
import com.bradedex.xz_cidao.tool.AppUtils;
import com.bradedex.xz_cidao.tool.SyncController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import stubserver.StubAccess;

/** Job 12.5: the class service lists a plan group's sessions; applying for a session whose course is unbought opens that course's plan to buy it first. */
@RunWith(RobolectricTestRunner.class)
public class ActivityClassServiceTest {

    private static void layout(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
        view.layout(0, 0, 1080, view.getMeasuredHeight());
    }

    /** The class service after a login whose sync downloads the class plan file with one session of batch B1. */
    static ActivityClassService openWithSession(int requiredGoodId) throws Exception {
        AppConfig.serverBase = "http://127.0.0.1:" + stubserver.StubServer.start(0);
        RuntimeEnvironment.setQualifiers("zh-rCN");
        ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        AppUtils.createAppDirectories();   // as the start prepares the app's folders
        // the class plan file the login's server config names (push/class_plan.json)
        StubAccess.putFile("/push/class_plan.json", "{base_url:'class/',teacher_wechat:'teacher_b',class_list:[{apply_channel:'apply_question',"
                + "questionnaire_url:'b1.json',batch_nickname:'B1',require_purchase_good_id:" + requiredGoodId + ",title:'五十音班',card_tag:'B',"
                + "first_valid_time:'20990101-000000',apply_start_time:'20200101-000000',last_valid_day:'20991231'}]}");
        String email = "class" + System.nanoTime() + "@mail.test";   // a fresh user: nothing bought
        StubAccess.addUser(email, "pw12");
        SyncManagerHolder.releaseInstance();
        SyncManagerHolder.getInstance().setLoginAccount(email);
        SyncManagerHolder.getInstance().setLoginSecret("pw12");
        SyncControllerHolder.getInstance().startSync(true, new SyncController.SyncListener() {
            public void onSyncStart() { }
            public void onSyncEnd() { }
            public void onProgress(int percent, String message) { }
        });
        for (int i = 0; i < 500 && SyncControllerHolder.getInstance().isSyncing(); i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }

        Intent intent = new Intent().putExtra("com.bradedex.xz_cidao.VAL_CLASS_BATCH_TYPE_LIST", new String[]{AppUtils.getBatchType(9)});
        return Robolectric.buildActivity(ActivityClassService.class, intent).setup().get();
    }

    /** The last plan group's row; its sessions are laid out. */
    static View group(ActivityClassService activity) {
        RecyclerView groups = activity.findViewById(R.id.classServiceRecyclerView);
        layout(groups);
        View group = groups.getChildAt(groups.getChildCount() - 1);
        layout(group.findViewById(R.id.classPlanRecyclerView));
        return group;
    }

    static void applyForFirstSession(ActivityClassService activity) {
        RecyclerView sessions = group(activity).findViewById(R.id.classPlanRecyclerView);
        sessions.getChildAt(0).findViewById(R.id.applyClassBtn).performClick();
    }

    @Test
    public void applyingForAnUnboughtCoursesSessionOpensItsPlan() throws Exception {
        ActivityClassService activity = openWithSession(9);
        assertEquals("B期（五十音班）", ((TextView) group(activity).findViewById(R.id.classPlanGroupTitle_TextView)).getText().toString());
        applyForFirstSession(activity);

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivityTrainingPlan.class.getName(), next.getComponent().getClassName());
        assertEquals(9, next.getIntExtra("com.bradedex.xz_cidao.VAL_PACKAGE_DETAIL_GOOD_ID", 0));
        assertTrue(next.getBooleanExtra("com.bradedex.xz_cidao.VAL_FROM_CLASS_SERVICE_PAGE", false));
    }
}

/*
 * Runs the first-run path in Robolectric against the stub server and checks which screens open and
 * what state the singletons hold afterwards. The path goes from the login screen to the agreement
 * dialog, then the subject picker, then a tap on its first subject, and ends with the hanzi main
 * screen opening on a taken quest. waitForStartedActivity polls the application's queue of started
 * activities, pumping the main looper between checks, because the steps before each start run on
 * other threads. The second test first runs the whole first test as its setup and relies on what
 * it leaves behind. That includes the static AppConfig.serverBase, the SyncManagerHolder singleton
 * and UserPrefs.
 */
package com.bradedex.xz_cidao.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bradedex.xz_cidao.AppConfig;
import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.base.SyncManagerHolder;
import com.bradedex.xz_cidao.tool.UserPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ActivityHanziSubjectTest {

    /**
     * Each round runs main-looper tasks due within the next 100 ms, takes one started intent, then
     * sleeps 20 ms so background threads can move on.
     */
    private static Intent waitForStartedActivity() throws InterruptedException {
        // bounded by clock time: the first run's data preparation is a background task, slower on a busy machine
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            // getNextStartedActivity removes the intent from the queue, so intents without a
            // component are dropped and the loop goes on to the next one.
            if (next != null && next.getComponent() != null) {
                return next;
            }
            Thread.sleep(20);
        }
        return null;
    }

    /** Jobs 2.1 and 2.2: a first run picks a subject, takes its quest and opens the hanzi main screen on it. */
    @Test
    public void pickingASubjectTakesItsQuestAndOpensTheMainScreen() throws Exception {
        // StubServer.start(0) returns the port it listens on. AppConfig.serverBase is static and
        // is left set, so later tests in this JVM keep talking to this server.
        AppConfig.serverBase = "http://127.0.0.1:" + stubserver.StubServer.start(0);
        // Chinese resources, so screen texts match what the app shows in zh-CN.
        RuntimeEnvironment.setQualifiers("zh-rCN");
        ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        // setup() runs create, start and resume, which leaves the agreement dialog as the latest
        // dialog.
        Robolectric.buildActivity(ActivityLogin.class).setup();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        Intent subjectIntent = waitForStartedActivity();
        assertEquals(ActivityHanziSubject.class.getName(), subjectIntent.getComponent().getClassName());

        // The picker is built from the very intent that was started, so it gets the same extras.
        ActivityHanziSubject subject = Robolectric.buildActivity(ActivityHanziSubject.class, subjectIntent).setup().get();
        RecyclerView list = subject.findViewById(R.id.recyclerView);
        // A RecyclerView creates no view holders until it is measured and laid out. Without this,
        // findViewHolderForAdapterPosition(0) returns null.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 2000);
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.subject_bg_view).performClick();

        // The quest is taken before the main screen starts, so the start is polled for rather than
        // read once.
        Intent main = waitForStartedActivity();
        assertNotNull(main);
        assertEquals(ActivityHanziMainU1.class.getName(), main.getComponent().getClassName());
        assertTrue(subject.isFinishing());
        // The quest id the user prefs mark as current must be one the sync client holds.
        int userId = SyncManagerHolder.getInstance().getUserId();
        assertTrue(SyncManagerHolder.getInstance().hasQuest(UserPrefs.getCurrentDisplayQuestId(userId)));

        // The controller is kept so the screen can be driven through its end of life below.
        org.robolectric.android.controller.ActivityController<ActivityHanziMainU1> mainScreen = Robolectric.buildActivity(ActivityHanziMainU1.class, main).setup();
        ActivityHanziMainU1 hanziMain = mainScreen.get();
        // Lets the main screen's posted startup work run for half a second before checking that it
        // stayed open.
        ShadowLooper.idleMainLooper(500, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertTrue(!hanziMain.isFinishing());
        mainScreen.pause().stop().destroy();   // its scene list reloads itself every minute, also into later tests
    }

    /** Job 2.2: on a first run, a subject whose quest is already taken opens the hanzi main screen at once. */
    @Test
    public void pickingAnAlreadyTakenSubjectOpensTheMainScreen() throws Exception {
        // Leaves a user with the first subject's quest already taken, held in the shared
        // singletons.
        pickingASubjectTakesItsQuestAndOpensTheMainScreen();
        // A new picker, opened with the VAL_NEW_MISSION extra set to true, as on a first run.
        ActivityHanziSubject subject = Robolectric.buildActivity(ActivityHanziSubject.class, new Intent(RuntimeEnvironment.getApplication(),
                ActivityHanziSubject.class).putExtra("com.bradedex.xz_cidao.VAL_NEW_MISSION", true)).setup().get();
        RecyclerView list = subject.findViewById(R.id.recyclerView);
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 2000);
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.subject_bg_view).performClick();

        // Read once with no polling, so the main screen must be started during the click itself.
        Intent main = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(main);
        assertEquals(ActivityHanziMainU1.class.getName(), main.getComponent().getClassName());
        assertTrue(subject.isFinishing());
    }
}

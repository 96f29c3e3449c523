/*
 * Robolectric test that opening the login screen and accepting its first dialog cancels the
 * reminder notification by its id, while another notification from the app stays posted.
 */
package com.bradedex.xz_cidao.tool;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bradedex.xz_cidao.AppConfig;
import com.bradedex.xz_cidao.ui.ActivityLogin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** Job 13.7: coming back into the app (the login screen past the agreement) clears the reminder notification. */
@RunWith(RobolectricTestRunner.class)
public class ReminderHelperTest {
    @Test
    public void startingTheAppClearsTheReminder() throws Exception {
        // The server base points at a local stub server on the port returned by StubServer.start,
        // so the login screen's requests are answered.
        AppConfig.serverBase = "http://127.0.0.1:" + stubserver.StubServer.start(0);
        // A zh-rCN locale and mounted external storage match what the login screen expects on
        // start.
        RuntimeEnvironment.setQualifiers("zh-rCN");
        ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // A channel must exist before a notification built for it can be posted on Android 8 and
        // later.
        nm.createNotificationChannel(new NotificationChannel("r", "r", NotificationManager.IMPORTANCE_LOW));
        Notification reminder = new Notification.Builder(RuntimeEnvironment.getApplication(), "r")
                .setSmallIcon(android.R.drawable.ic_dialog_info).setContentTitle("reminder").build();
        nm.notify(ReminderHelper.NOTIFICATION_ID, reminder);
        // A second notification at NOTIFICATION_ID + 1 shows the cancel targets only the
        // reminder's id, not all notifications.
        nm.notify(ReminderHelper.NOTIFICATION_ID + 1, reminder);

        Robolectric.buildActivity(ActivityLogin.class).setup();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();

        // Exactly one notification remains: the neighbour, while the reminder itself is gone.
        assertEquals(1, shadowOf(nm).size());
        assertEquals(null, shadowOf(nm).getNotification(ReminderHelper.NOTIFICATION_ID));
    }
}

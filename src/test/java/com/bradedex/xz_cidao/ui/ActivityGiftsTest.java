/*
 * Tests the gift screen against a local stub server, with an account registered and logged in
 * through the sync client. In the first test, a new-user gift listed at login makes the main
 * screen open the gift screen by itself. Opening that gift pays 200 coins, and after the result
 * dialog the empty-state group shows. In the second test, the gift was already received through
 * the client, and opening it on screen shows the server's communication error. The screen stays on
 * the gift and the balance is unchanged. Both tests poll ShadowDialog until the dialog after the
 * progress dialog appears.
 */
package com.bradedex.xz_cidao.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.bradedex.xz_cidao.AppConfig;
import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.base.SyncManagerHolder;
import com.bradedex.xz_cidao.module.QuestSyncClient;
import com.bradedex.xz_cidao.tool.ServerApi;
import com.bradedex.xz_cidao.tool.UserPrefs;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Job 7.12: the gift the sync login lists opens its screen from the main screen; opening it pays its coins. */
@RunWith(RobolectricTestRunner.class)
public class ActivityGiftsTest {
    @Test
    public void theNewUserGiftListedAtLoginIsOpenedFromTheMainScreen() throws Exception {
        AppConfig.serverBase = "http://127.0.0.1:" + stubserver.StubServer.start(0);
        RuntimeEnvironment.setQualifiers("zh-rCN");
        ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        // register must succeed for the account to exist on the server before login.
        assertTrue(ServerApi.register("gift@w6.example", "pw6", "gift"));
        QuestSyncClient client = SyncManagerHolder.getInstance();
        // A no-op progress report is enough, since only Login's return value is checked.
        client.setProgressReport((percent, msg) -> { });   // the sync task reports the login's progress
        // After a successful Login, the client holds the gift list the server returned.
        assertTrue(client.Login("gift@w6.example", "pw6", UserPrefs.getDefaultNoteType(), UserPrefs.getIdentifyMkey(), "il"));

        // Setting up the main screen alone is enough to start the gift screen; no click is needed.
        Robolectric.buildActivity(ActivityMainU1.class).setup();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ActivityGifts.class.getName(), next.getComponent().getClassName());

        ActivityGifts gifts = Robolectric.buildActivity(ActivityGifts.class, next).setup().get();
        assertEquals("新用户礼包", ((TextView) gifts.findViewById(R.id.giftContentTextView)).getText().toString());
        gifts.findViewById(R.id.giftOpenButton).performClick();
        Dialog shown = ShadowDialog.getLatestDialog();
        // Opening first shows a ProgressDialog. The loop waits, up to 300 rounds, until the latest
        // dialog is something else: the result.
        for (int i = 0; i < 300 && (shown instanceof ProgressDialog || shown == null); i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
            shown = ShadowDialog.getLatestDialog();
        }
        // The result dialog reads 金币+200 (coins +200), and the client's balance agrees: 200 for an
        // account that started with none.
        assertEquals("金币+200", ((TextView) shown.findViewById(R.id.pointTextView)).getText().toString());
        assertEquals(200, client.getCurrentPoint());

        shown.findViewById(R.id.btnOK).performClick();
        ShadowLooper.idleMainLooper();
        // After the dialog's OK, the screen switches to its empty group.
        assertEquals(View.VISIBLE, gifts.findViewById(R.id.noneGroup).getVisibility());
    }

    @Test
    public void aGiftOpenedElsewhereStaysOnScreenWithTheServersError() throws Exception {
        AppConfig.serverBase = "http://127.0.0.1:" + stubserver.StubServer.start(0);
        ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        assertTrue(ServerApi.register("gift2@w6.example", "pw6", "gift"));
        QuestSyncClient client = SyncManagerHolder.getInstance();
        client.setProgressReport((percent, msg) -> { });
        assertTrue(client.Login("gift2@w6.example", "pw6", UserPrefs.getDefaultNoteType(), UserPrefs.getIdentifyMkey(), "il"));
        // The first listed gift is claimed through the client before the screen exists, so the
        // screen's own open is a second claim of the same gift.
        assertTrue(client.receiveGift(client.getGiftList().get(0).id));   // opened on another device

        // Built directly, not through the main screen; its open button still acts on a gift the
        // server has already paid out.
        ActivityGifts gifts = Robolectric.buildActivity(ActivityGifts.class).setup().get();
        gifts.findViewById(R.id.giftOpenButton).performClick();
        Dialog shown = ShadowDialog.getLatestDialog();
        for (int i = 0; i < 300 && (shown instanceof ProgressDialog || shown == null); i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
            shown = ShadowDialog.getLatestDialog();
        }
        // The server's refusal appears as a MaterialDialog titled 通信错误，请稍候重试 (communication error,
        // please try again later); the cast fails if another dialog type comes last.
        assertEquals("通信错误，请稍候重试", ((com.afollestad.materialdialogs.MaterialDialog) shown).getTitleView().getText().toString());
        assertEquals(View.VISIBLE, gifts.findViewById(R.id.giftGroup).getVisibility());
        // The balance is still 200, so the gift was paid out only once.
        assertEquals(200, client.getCurrentPoint());
    }
}

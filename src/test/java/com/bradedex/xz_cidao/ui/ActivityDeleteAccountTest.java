/*
 * Tests account deletion, reached from the About screen's menu, against a local stub server.
 * confirmWith runs the shared path: it creates and signs in an account, opens the delete screen
 * and types a phrase into the confirm dialog. The exact phrase gets the account removed on the
 * server, clears the stored e-mail and opens the login screen. A phrase that differs shows a
 * failure toast and leaves the account unchanged.
 */
package com.bradedex.xz_cidao.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bradedex.xz_cidao.AppConfig;
import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.base.SyncManagerHolder;
import com.bradedex.xz_cidao.tool.UserPrefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubAccess;

@RunWith(RobolectricTestRunner.class)
public class ActivityDeleteAccountTest {
    /**
     * The delete screen built by confirmWith; the tests read what it started from it.
     */
    private ActivityDeleteAccount a;

    @Before
    public void setUp() throws Exception {
        // Each test gets a newly started stub server, whose port goes into serverBase.
        AppConfig.serverBase = "http://127.0.0.1:" + stubserver.StubServer.start(0);
        // Aligns the emulated clock with the real one, so the login time the app sends is one the
        // server accepts.
        android.os.SystemClock.setCurrentTimeMillis(System.currentTimeMillis()); // the server checks the login time
    }

    private void confirmWith(String email, String phrase) throws Exception {
        // The server holds the account with this password, and the app is given the same
        // credentials before logging in offline.
        StubAccess.addUser(email, "secret1");
        SyncManagerHolder.getInstance().saveCredentials(email, "secret1");
        SyncManagerHolder.getInstance().loginOffline();
        // an installed app is signed; the request carries the signing certificate's hash
        android.content.pm.PackageInfo info = RuntimeEnvironment.getApplication().getPackageManager()
                .getPackageInfo(RuntimeEnvironment.getApplication().getPackageName(), 0);
        info.signatures = new android.content.pm.Signature[] {new android.content.pm.Signature("3082")};
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        // reached from About's menu item; the main screen under it is the current activity
        ActivityAbout about = Robolectric.buildActivity(ActivityAbout.class).setup().get();
        // About is registered as the application's current activity before the delete flow starts.
        com.bradedex.xz_cidao.CiDaoApplication.setCurrentActivity(about);
        // The menu click is expected to start the delete screen; its intent is reused to build
        // that screen, so the menu wiring is exercised as well.
        shadowOf(about).clickMenuItem(R.id.action_DeleteAccount);
        a = Robolectric.buildActivity(ActivityDeleteAccount.class, shadowOf(about).getNextStartedActivity()).setup().get();
        a.findViewById(R.id.btn_delete_account).performClick();
        // The delete button opens a MaterialDialog whose custom view is a LinearLayout with the
        // phrase field as its first child; the casts fail if that layout changes.
        MaterialDialog d = (MaterialDialog) ShadowDialog.getLatestDialog();
        ((EditText) ((LinearLayout) d.getCustomView()).getChildAt(0)).setText(phrase);
        // The phrase is checked when the positive button is clicked.
        d.getActionButton(DialogAction.POSITIVE).performClick();
    }

    /** Job 1.12: the typed phrase sends the request; the server drops the account; the app logs out. */
    @Test
    public void deletesTheAccountAndLogsOut() throws Exception {
        confirmWith("gone@mail.test", "我愿意注销账号");
        // The request completes asynchronously, so the started activity is awaited instead of
        // being read at once.
        Intent next = ActivityLoginTest.waitFor(() -> shadowOf(a).getNextStartedActivity());
        assertEquals(ActivityLogin.class.getName(), next.getComponent().getClassName());
        // A null account from StubAccess means the server dropped it.
        assertNull(StubAccess.account("gone@mail.test"));
        assertEquals("", UserPrefs.getUserEmail());
    }

    @Test
    public void wrongPhraseSendsNothing() throws Exception {
        // The right phrase with one trailing space is refused, so the match is exact, with no
        // trimming.
        confirmWith("stay@mail.test", "我愿意注销账号 ");
        ShadowLooper.idleMainLooper();
        // The toast says verification failed and asks for the phrase to be typed again.
        assertEquals("验证失败，请重新输入", ShadowToast.getTextOfLatestToast());
        // The stub's summary for the account is still the one an untouched account gives, showing
        // no request changed it.
        assertEquals("tester 0 0 false", StubAccess.account("stay@mail.test"));
    }
}

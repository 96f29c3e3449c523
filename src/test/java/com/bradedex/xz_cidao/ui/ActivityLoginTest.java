package com.bradedex.xz_cidao.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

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
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.Callable;

import stubserver.StubAccess;

/**
 * Jobs 1.5, 1.6 and 1.8. A returning e-mail user finds the login form open, which holds off the
 * delayed entry with the local account.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivityLoginTest {
    private ActivityLogin a;

    @Before
    public void setUp() throws Exception {
        a = openForReturningUser();
    }

    /** The first screen of a returning e-mail user (agreement accepted), against the stand-in server. */
    static ActivityLogin openForReturningUser() throws Exception {
        AppConfig.serverBase = "http://127.0.0.1:" + stubserver.StubServer.start(0);
        RuntimeEnvironment.setQualifiers("zh-rCN");
        ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(s -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(100, 0));
        UserPrefs.setHint(true, "hint_user_agreement");
        UserPrefs.setLastUserEmail("last@mail.test"); // a returning e-mail user sees the login panel
        return Robolectric.buildActivity(ActivityLogin.class).setup().get();
    }

    /** Job 1.5: e-mail and password log in, the notebook syncs, the main screen opens. */
    @Test
    public void logsInAndSyncsTheNotebook() throws Exception {
        StubAccess.addUser("login@mail.test", "secret1");
        submit("login@mail.test", "secret1");
        Intent next = waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals(ActivityMainU1.class.getName(), next.getComponent().getClassName());
        assertEquals("login@mail.test", SyncManagerHolder.getInstance().getUserEmail());
        assertEquals("tester 0 0 true", StubAccess.account("login@mail.test"));
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        StubAccess.addUser("wrong@mail.test", "secret1");
        submit("wrong@mail.test", "secret2");
        MaterialDialog d = waitFor(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog
                ? (MaterialDialog) ShadowDialog.getLatestDialog() : null);
        assertEquals("密码错误或失效，请重新登录", d.getContentView().getText().toString());
        assertNotEquals("wrong@mail.test", SyncManagerHolder.getInstance().getUserEmail());
        assertEquals("tester 0 0 false", StubAccess.account("wrong@mail.test"));
    }

    /** Job 1.6: the register panel creates the account (its 200 coins wait as a gift), then logs in to it. */
    @Test
    public void registersThenLogsIn() throws Exception {
        register("new@mail.test", "新人");
        reward().findViewById(R.id.btnOK).performClick();
        Intent next = waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        // a new account picks its study plan first
        assertEquals(ActivitySurvey.class.getName(), next.getComponent().getClassName());
        assertEquals("新人 0 0 true", StubAccess.account("new@mail.test"));
    }

    /** A tap on 邮箱登录 right after 同意 opens the login form, and the app waits for it: no local entry. */
    @Test
    public void emailLoginTappedAfterAgreementWaits() throws Exception {
        ActivityLogin b = agreedOnFirstStart();
        b.findViewById(R.id.loginOrRegisterTextView).performClick();
        while (!UserPrefs.isVersionDataEnsured()) {
            Thread.sleep(20);
        }
        Thread.sleep(200); // the data is prepared before the form is in place
        ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);
        assertNull(shadowOf(b).getNextStartedActivity());
        assertEquals(View.VISIBLE, b.findViewById(R.id.emailEditText).getVisibility());
    }

    /**
     * Job 1.7: WeChat, tapped while a first start prepares its data, registers and syncs; the account reads as WeChat,
     * and after a logout the first screen waits for the user on the social panel.
     */
    @Test
    public void wechatSignInDuringPreparation() throws Exception {
        ActivityLogin b = agreedOnFirstStart();
        b.findViewById(R.id.wechatButton).performClick();
        Dialog reward = reward();
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS); // the user reads the reward
        reward.findViewById(R.id.btnOK).performClick();
        Intent next = waitFor(() -> shadowOf(b).getNextStartedActivity());
        assertEquals(ActivitySurvey.class.getName(), next.getComponent().getClassName());
        assertEquals(2, SyncManagerHolder.getInstance().getLoginPlatform());

        // logged out (ActivitySettingList.logout), the first screen waits on the social panel, its pointer on WeChat
        SyncManagerHolder.getInstance().logout();
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities(); // the screens started before the logout
        ActivityLogin after = Robolectric.buildActivity(ActivityLogin.class).setup().get();
        ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);
        assertNull(shadowOf(after).getNextStartedActivity());
        assertEquals(View.VISIBLE, after.findViewById(R.id.wechatPointerImageView).getVisibility());
    }

    @Test
    public void duplicateEmailIsRefused() throws Exception {
        StubAccess.addUser("taken@mail.test", "secret1");
        register("taken@mail.test", "二号");
        MaterialDialog d = waitFor(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog
                ? (MaterialDialog) ShadowDialog.getLatestDialog() : null);
        assertEquals(a.getString(R.string.s_register_user_exist), d.getContentView().getText().toString());
        assertEquals("tester 0 0 false", StubAccess.account("taken@mail.test"));
    }

    /** Job 1.8: a sync that fails (the server out of reach) is run again from its error dialog. */
    @Test
    public void failedSyncIsRunAgain() throws Exception {
        StubAccess.addUser("retry@mail.test", "secret1");
        SyncManagerHolder.getInstance().saveCredentials("retry@mail.test", "secret1"); // an earlier login's
        String server = AppConfig.serverBase;
        java.net.ServerSocket closed = new java.net.ServerSocket(0);
        closed.close();
        AppConfig.serverBase = "http://127.0.0.1:" + closed.getLocalPort();
        submit("retry@mail.test", "secret1");
        MaterialDialog failed = waitFor(this::syncFailedDialog);
        AppConfig.serverBase = server;
        failed.getActionButton(DialogAction.NEGATIVE).performClick(); // 重新同步
        Intent next = waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals(ActivityMainU1.class.getName(), next.getComponent().getClassName());
        assertEquals(false, UserPrefs.isSyncFail());
        assertEquals("tester 0 0 true", StubAccess.account("retry@mail.test"));
    }

    /** Job 1.8: a signed-in user whose last sync failed is offered a resync at start, which runs. */
    @Test
    public void startAfterFailedSyncOffersResync() throws Exception {
        SyncManagerHolder.releaseInstance(); // a new process
        StubAccess.addUser("back@mail.test", "secret1");
        SyncManagerHolder.getInstance().saveCredentials("back@mail.test", "secret1");
        SyncManagerHolder.getInstance().setLoginAccount(""); // a new process: no login typed in this run
        UserPrefs.setLastUserEmail("");
        UserPrefs.setSyncFail(true);
        ActivityLogin b = Robolectric.buildActivity(ActivityLogin.class).setup().get();
        MaterialDialog offer = waitFor(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog
                && "检测到同步失败".equals(((MaterialDialog) ShadowDialog.getLatestDialog()).getTitleView().getText().toString())
                ? (MaterialDialog) ShadowDialog.getLatestDialog() : null);
        offer.getActionButton(DialogAction.NEGATIVE).performClick(); // 重新同步
        Intent next = waitFor(() -> shadowOf(b).getNextStartedActivity());
        assertEquals(ActivityMainU1.class.getName(), next.getComponent().getClassName());
        assertEquals(false, UserPrefs.isSyncFail());
        assertEquals("tester 0 0 true", StubAccess.account("back@mail.test"));
    }

    private MaterialDialog syncFailedDialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d instanceof MaterialDialog && d.isShowing()
                && "同步失败".equals(((MaterialDialog) d).getTitleView().getText().toString()) ? (MaterialDialog) d : null;
    }

    /** A new install's first screen up to 同意, its data still to prepare (setUp's screen prepared it first). */
    private ActivityLogin agreedOnFirstStart() throws Exception {
        while (!UserPrefs.isVersionDataEnsured()) {
            Thread.sleep(20);
        }
        UserPrefs.setVersionDataEnsured(false);
        UserPrefs.setHint(false, "hint_user_agreement");
        UserPrefs.setLastUserEmail("");
        ActivityLogin b = Robolectric.buildActivity(ActivityLogin.class).setup().get();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        return b;
    }

    private Dialog reward() throws Exception {
        return waitFor(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.btnOK) != null ? ShadowDialog.getLatestDialog() : null);
    }

    private void submit(String email, String password) {
        ((EditText) a.findViewById(R.id.emailEditText)).setText(email);
        ((EditText) a.findViewById(R.id.passwordEditText)).setText(password);
        a.findViewById(R.id.actionPostiveButton).performClick();
    }

    private void register(String email, String name) throws Exception {
        a.findViewById(R.id.loginOrRegisterTextView).performClick();
        for (int i = 0; i < 12 && a.findViewById(R.id.nameEditText).getVisibility() != View.VISIBLE; i++) {
            ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);
        }
        ((EditText) a.findViewById(R.id.nameEditText)).setText(name);
        submit(email, "secret1");
    }

    static <T> T waitFor(Callable<T> probe) throws Exception {
        for (int i = 0; i < 400; i++) {
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
            T found = probe.call();
            if (found != null) {
                return found;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }
}

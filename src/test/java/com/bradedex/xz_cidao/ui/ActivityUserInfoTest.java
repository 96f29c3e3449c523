/*
 * Checks the user info screen against the stub server's account store. open() adds an account
 * there, saves the same credentials locally with the needs-login flag set, opens the screen and
 * waits until the server's profile has filled the name and email fields. Each test then edits the
 * form, taps save and compares StubAccess.account, the saved name followed by three more
 * space-separated fields, with what the server should now hold.
 */
package com.bradedex.xz_cidao.ui;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bradedex.xz_cidao.AppConfig;
import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.base.SyncManagerHolder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubAccess;

@RunWith(RobolectricTestRunner.class)
public class ActivityUserInfoTest {
    private ActivityUserInfo a;

    @Before
    public void setUp() throws Exception {
        AppConfig.serverBase = "http://127.0.0.1:" + stubserver.StubServer.start(0);
        android.os.SystemClock.setCurrentTimeMillis(System.currentTimeMillis()); // the server checks the login time
    }

    private void open(String email) throws Exception {
        StubAccess.addUser(email, "secret1");
        // These credentials match the account just added to the stub, so a sign-in made with them
        // is accepted.
        SyncManagerHolder.getInstance().saveCredentials(email, "secret1");
        SyncManagerHolder.getInstance().setNeedsLogin(true);
        a = Robolectric.buildActivity(ActivityUserInfo.class).setup().get();
        // the screen asks the server for the profile
        ActivityLoginTest.waitFor(() -> "tester".equals(text(R.id.usernameEditText)) ? true : null);
        assertEquals(email, text(R.id.userEmailEditText));
    }

    /** Job 1.11: the server's profile is shown; a new nickname and gender are saved there. */
    @Test
    public void showsAndSavesTheProfile() throws Exception {
        open("me@mail.test");
        ((EditText) a.findViewById(R.id.usernameEditText)).setText("小明");
        a.findViewById(R.id.maleGroup).performClick();
        a.findViewById(R.id.saveButton).performClick();
        MaterialDialog d = ActivityLoginTest.waitFor(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog
                ? (MaterialDialog) ShadowDialog.getLatestDialog() : null);
        assertEquals("信息已保存", d.getContentView().getText().toString());
        // The record has moved from the new account's "tester 0 0 false" to the typed name with
        // its second field changed after the maleGroup tap, so both edits reached the server.
        assertEquals("小明 1 0 false", StubAccess.account("me@mail.test"));
    }

    @Test
    public void emptyNameIsNotSaved() throws Exception {
        open("blank@mail.test");
        ((EditText) a.findViewById(R.id.usernameEditText)).setText("  ");
        a.findViewById(R.id.saveButton).performClick();
        // One main-looper idle is enough for the toast; the record below is still the freshly
        // created one, so nothing was sent for a blank name.
        ShadowLooper.idleMainLooper();
        assertEquals("名字不能为空", ShadowToast.getTextOfLatestToast());
        assertEquals("tester 0 0 false", StubAccess.account("blank@mail.test"));
    }

    private String text(int id) {
        return ((EditText) a.findViewById(id)).getText().toString();
    }
}

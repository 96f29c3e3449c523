/*
 * Walks the three-step password reset against a local stub server: e-mail, the mailed check code,
 * then a new password. Each step's group becomes visible only after the server answers, so
 * waitVisible polls between steps. A wrong code must raise an error dialog. The final password is
 * read back from StubAccess to prove the server stored it.
 */
package com.bradedex.xz_cidao.ui;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.EditText;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bradedex.xz_cidao.AppConfig;
import com.bradedex.xz_cidao.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import stubserver.StubAccess;

@RunWith(RobolectricTestRunner.class)
public class ActivityForgetPasswordTest {

    /** Job 1.9: e-mail, the mailed check code (a wrong one is refused), then a new password that the server keeps. */
    @Test
    public void resetsThePasswordWithTheMailedCode() throws Exception {
        // The stub server, Chinese locale, mounted storage and an account with its old password
        // are all set before the screen is built.
        AppConfig.serverBase = "http://127.0.0.1:" + stubserver.StubServer.start(0);
        RuntimeEnvironment.setQualifiers("zh-rCN");
        ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        StubAccess.addUser("forget@mail.test", "oldpass1");
        ActivityForgetPassword a = Robolectric.buildActivity(ActivityForgetPassword.class).setup().get();

        ((EditText) a.findViewById(R.id.emailEditText)).setText("forget@mail.test");
        // Sending the e-mail asks the server to mail a code; the second step appears only after
        // the reply.
        a.findViewById(R.id.nextStepButton).performClick();
        waitVisible(a, R.id.secondStepGroup);

        ((EditText) a.findViewById(R.id.checkCodeEditText)).setText("1234567"); // not the six-digit code mailed
        a.findViewById(R.id.codeSubmitButton).performClick();
        // Only a MaterialDialog ends this wait.
        MaterialDialog wrong = ActivityLoginTest.waitFor(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog
                ? (MaterialDialog) ShadowDialog.getLatestDialog() : null);
        // The refusal text says the check code is wrong.
        assertEquals("验证码错误", wrong.getContentView().getText().toString());

        ((EditText) a.findViewById(R.id.checkCodeEditText)).setText(StubAccess.mailedCode("forget@mail.test"));
        a.findViewById(R.id.codeSubmitButton).performClick();
        waitVisible(a, R.id.thirdStepGroup);

        ((EditText) a.findViewById(R.id.passwordEditText)).setText("newpass2");
        ((EditText) a.findViewById(R.id.passwordConfirmEditText)).setText("newpass2");
        a.findViewById(R.id.confirmButton).performClick();
        // The new password is saved asynchronously. The loop polls up to 100 rounds for the
        // server's stored password to become newpass2, then asserts once more so a timeout fails
        // with the actual value.
        for (int i = 0; i < 100 && !"newpass2".equals(StubAccess.password("forget@mail.test")); i++) {
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        assertEquals("newpass2", StubAccess.password("forget@mail.test"));
    }

    /**
     * Each round idles the main looper by 100 ms of emulated time and sleeps 20 ms of real time
     * for background work. After up to 100 rounds it asserts visibility, so a timeout fails here.
     */
    static void waitVisible(android.app.Activity a, int id) throws InterruptedException {
        for (int i = 0; i < 100 && a.findViewById(id).getVisibility() != View.VISIBLE; i++) {
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        assertEquals(View.VISIBLE, a.findViewById(id).getVisibility());
    }
}

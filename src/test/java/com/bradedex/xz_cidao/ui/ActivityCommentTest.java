/*
 * Tests the feedback screen. The first test checks which stored e-mail is prefilled as the
 * contact. The second checks that a typed comment, posted to a local stub server, brings up the
 * success dialog. Before the screen is built, the second test points serverBase at the server,
 * sets a Chinese locale, reports storage as mounted and installs a signed package record for the
 * request to read.
 */
package com.bradedex.xz_cidao.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.widget.EditText;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bradedex.xz_cidao.AppConfig;
import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.tool.UserPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import app.quest.local.LocalQuestServer;

@RunWith(RobolectricTestRunner.class)
public class ActivityCommentTest {

    /** Feedback: an own account's e-mail is prefilled as the contact; a social or dummy login's is not. */
    @Test
    public void prefillsOnlyAnOwnAccountsEmail() {
        // Each case builds a fresh screen through shownContact, so each stored e-mail is read by a
        // screen created after it was set.
        UserPrefs.setUserEmail("user@mail.example");
        assertEquals("user@mail.example", shownContact());
        // An address at a social-login domain must leave the contact field blank.
        UserPrefs.setUserEmail("abc@wechat.accounts.example");
        assertEquals("", shownContact());
        // The local quest server's dummy e-mail also leaves the contact field blank.
        UserPrefs.setUserEmail(LocalQuestServer.DUMMY_EMAIL);
        assertEquals("", shownContact());
    }

    /** Job 13.5: the typed comment is posted to the server and the success alert shows. */
    @Test
    public void sendsTheCommentAndShowsSuccess() throws Exception {
        // The stub server is started and its returned port goes into serverBase, which the app
        // uses to reach the server.
        AppConfig.serverBase = "http://127.0.0.1:" + stubserver.StubServer.start(0);
        RuntimeEnvironment.setQualifiers("zh-rCN");
        ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        // an installed app is signed; the post carries the signing certificate's hash
        android.content.pm.PackageInfo info = RuntimeEnvironment.getApplication().getPackageManager()
                .getPackageInfo(RuntimeEnvironment.getApplication().getPackageName(), 0);
        // Gives the package a single-certificate signature array, so the post can compute its
        // hash.
        info.signatures = new android.content.pm.Signature[] {new android.content.pm.Signature("3082")};
        // Installing the edited info updates the package manager's record, so later package-info
        // lookups see the signature.
        org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        ActivityComment activity = Robolectric.buildActivity(ActivityComment.class).setup().get();
        ((EditText) activity.findViewById(R.id.commentEditText)).setText("the voice of word 3 is wrong");
        activity.findViewById(R.id.submitButton).performClick();
        // The post completes off the main thread. The loop idles the main looper and sleeps, up to
        // 100 rounds, until the latest dialog is a MaterialDialog. Dialogs of any other type do
        // not end the wait.
        MaterialDialog result = null;
        for (int i = 0; i < 100 && result == null; i++) {
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
            if (ShadowDialog.getLatestDialog() instanceof MaterialDialog) {
                result = (MaterialDialog) ShadowDialog.getLatestDialog();
            }
            Thread.sleep(20);
        }
        // A null here means no MaterialDialog appeared within the polling rounds.
        assertNotNull(result);
        // Success is told by the dialog's content text matching alert_title_succ, not by its
        // title.
        assertEquals(activity.getString(R.string.alert_title_succ), result.getContentView().getText().toString());
    }

    /**
     * Each call builds a new screen and returns the contact field's text as prefilled at creation.
     */
    private String shownContact() {
        ActivityComment activity = Robolectric.buildActivity(ActivityComment.class).setup().get();
        return ((EditText) activity.findViewById(R.id.contactEditText)).getText().toString();
    }
}

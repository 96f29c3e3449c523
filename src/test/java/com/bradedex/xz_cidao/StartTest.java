/*
 * Robolectric tests that drive the login screen's agreement dialog and check a raw-resource file
 * helper. Each test first points the app at a local stub server, switches to a Chinese locale and
 * marks external storage as mounted. Accepting the dialog is verified by polling for the activity
 * it launches; declining is verified by the login screen finishing without recording the agreement
 * hint.
 */
package com.bradedex.xz_cidao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import app.data.FileHelper;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bradedex.xz_cidao.tool.UserPrefs;
import com.bradedex.xz_cidao.ui.ActivityHanziSubject;
import com.bradedex.xz_cidao.ui.ActivityLogin;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

/** Jobs 1.1-1.4: the process starts, the agreement is accepted, the data is prepared, the local account enters. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Before
    public void setUp() throws Exception {
        // The number returned by the stub server start call becomes the port of the base URL.
        AppConfig.serverBase = "http://127.0.0.1:" + stubserver.StubServer.start(0);
        RuntimeEnvironment.setQualifiers("zh-rCN");
        ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
    }

    /**
     * Polls up to 500 times, idling the main looper for 100 ms per round and then sleeping 20 ms
     * of real time, so background work has about ten real seconds to post its start; returns null
     * if nothing starts.
     */
    static Intent waitForStartedActivity() throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            // Intents without a component are skipped, so only an explicit activity start ends the
            // wait.
            if (next != null && next.getComponent() != null) {
                return next;
            }
            Thread.sleep(20);
        }
        return null;
    }

    @Test
    public void acceptingTheAgreementEntersWithTheLocalAccount() throws Exception {
        ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class).setup().get();
        // The dialog shown during setup is taken as the agreement, and the cast fails if it is
        // another dialog type.
        MaterialDialog agreement = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertTrue(agreement.isShowing());
        agreement.getActionButton(DialogAction.POSITIVE).performClick();

        Intent next = waitForStartedActivity();
        assertNotNull(next);
        assertEquals(ActivityHanziSubject.class.getName(), next.getComponent().getClassName());
        // The default of false makes a missing new-mission extra fail this check.
        assertTrue(next.getBooleanExtra("com.bradedex.xz_cidao.VAL_NEW_MISSION", false));
        assertTrue(UserPrefs.isHintSet("hint_user_agreement"));
        assertTrue(login.isFinishing());

        // the subject screen opens on the new-mission flag
        Robolectric.buildActivity(ActivityHanziSubject.class, next).setup();
    }

    /** A raw resource copied into a folder that doesn't exist is reported as not extracted. */
    @Test
    public void extractingIntoAMissingFolderFails() {
        File target = new File(RuntimeEnvironment.getApplication().getCacheDir(), "missing/1.dat");
        // The cache folder exists but its missing subfolder is never created, so false is expected
        // rather than an exception.
        assertFalse(FileHelper.extractRawResource(R.raw.ans_right, target.getPath()));
    }

    @Test
    public void decliningTheAgreementLeaves() {
        ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class).setup().get();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.NEGATIVE).performClick();
        // Runs the work the click posted before checking whether the screen is finishing.
        ShadowLooper.idleMainLooper();
        assertTrue(login.isFinishing());
        assertFalse(UserPrefs.isHintSet("hint_user_agreement"));
    }
}

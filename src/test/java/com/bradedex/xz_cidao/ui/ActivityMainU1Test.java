/*
 * Runs two Robolectric tests of the home activity. One feeds a reward JSON with a single notice
 * card through handleNoticeList and flushPendingNotices, and checks the pending count and the
 * saved custom card count after each step. The other drives a new account end to end, from
 * registration through the reward dialog and the survey to the home. At each hand-off it waits for
 * the previous activity's next started intent and builds the next activity from it. Both tests
 * share the app's stored state through MainCardHelper and UserPrefs, and ActivityLoginTest
 * supplies the opening and polling helpers.
 */
package com.bradedex.xz_cidao.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.bradedex.xz_cidao.P8Test;
import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.base.NoteBookManager;
import com.bradedex.xz_cidao.tool.MainCardHelper;
import com.bradedex.xz_cidao.tool.UserPrefs;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ActivityMainU1Test {

    /** A quest reward's notice cards wait for its dialog, then become home cards once per tag. */
    @Test
    public void rewardNoticesWaitForTheDialogAndAreSavedOnce() throws Exception {
        ActivityMainU1 main = Robolectric.buildActivity(ActivityMainU1.class).setup().get();
        JSONObject reward = new JSONObject("{\"infolist\":[{\"card_tag\":\"n1\",\"card_type\":\"misc_info\","
                + "\"main_title\":\"Hello\",\"sub_title\":\"\",\"extraData\":{}}]}");
        // Card counts are checked relative to this starting size, so cards already saved by the
        // activity's setup do not affect the test.
        int before = MainCardHelper.loadCustomItems().size();

        // With the second argument true, the test expects the notice to wait in the pending queue,
        // and the saved list stays at its starting size.
        main.handleNoticeList(reward, true);
        assertEquals(1, main.getPendingNoticeCount());
        assertEquals(before, MainCardHelper.loadCustomItems().size());

        // Flushing empties the queue and saves exactly one card, so the saved list grows from
        // before to before + 1.
        main.flushPendingNotices();
        assertEquals(0, main.getPendingNoticeCount());
        assertEquals(before + 1, MainCardHelper.loadCustomItems().size());

        // The same card_tag n1 arrives again, this time with false, and the count stays at before
        // + 1, so a tag that was already saved is not added twice.
        main.handleNoticeList(reward, false);
        assertEquals(before + 1, MainCardHelper.loadCustomItems().size());
    }

    /**
     * A new e-mail account: register, the reward dialog, the survey's 学过初级教材 then 大家日本语; the
     * home opens on that book, installed for the account by its first sync (the test opens no notebook).
     */
    @Test
    public void aNewAccountsSurveyBookIsOpenOnTheHome() throws Exception {
        ActivityLogin login = ActivityLoginTest.openForReturningUser();
        // waitFor keeps polling until the supplier returns non-null, so "? true : null" turns a
        // false check into another round of waiting.
        ActivityLoginTest.waitFor(() -> UserPrefs.isVersionDataEnsured() ? true : null); // the first start's data

        login.findViewById(R.id.loginOrRegisterTextView).performClick();
        // The register form's fields only become usable once the toggle click has made the name
        // field visible.
        ActivityLoginTest.waitFor(() -> login.findViewById(R.id.nameEditText).getVisibility() == View.VISIBLE ? true : null);
        ((EditText) login.findViewById(R.id.nameEditText)).setText("小明");
        ((EditText) login.findViewById(R.id.emailEditText)).setText("survey21@mail.test");
        ((EditText) login.findViewById(R.id.passwordEditText)).setText("abc123");
        login.findViewById(R.id.actionPostiveButton).performClick();
        // Checking for btnOK picks out the reward dialog rather than any other dialog that was
        // shown last.
        Dialog reward = ActivityLoginTest.waitFor(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.btnOK) != null ? ShadowDialog.getLatestDialog() : null);
        reward.findViewById(R.id.btnOK).performClick();
        // After the reward is dismissed, the next activity the application starts is expected to
        // be the survey.
        Intent next = ActivityLoginTest.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals(ActivitySurvey.class.getName(), next.getComponent().getClassName());

        ActivitySurvey survey = Robolectric.buildActivity(ActivitySurvey.class, next).setup().get();
        // The two answers are clicked in this order; for each one the test waits until the option
        // is enabled, then idles the main looper 600 ms so the survey can move to its next step.
        for (int choice : new int[] {R.id.choiceCTextView, R.id.choiceATextView}) { // 学过初级教材, 大家日本语
            ActivityLoginTest.waitFor(() -> survey.findViewById(choice).isEnabled() ? true : null);
            survey.findViewById(choice).performClick();
            ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        }
        // Finishing the survey is expected to start the home activity, which is then built from
        // this same intent.
        Intent home = ActivityLoginTest.waitFor(() -> shadowOf(survey).getNextStartedActivity());
        assertEquals(ActivityMainU1.class.getName(), home.getComponent().getClassName());

        ActivityMainU1 main = Robolectric.buildActivity(ActivityMainU1.class, home).setup().get();
        // Idling lets the home's posted work finish before the notebook state and the container
        // contents are checked.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertFalse(NoteBookManager.isNothingToLearn());
        assertEquals("大家日本语1", UserPrefs.getLastNotebookName());
        assertNotNull(P8Test.find(main.findViewById(R.id.main_container), "学校"));
    }
}

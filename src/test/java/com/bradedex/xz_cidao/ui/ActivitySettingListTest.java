/*
 * Tests the settings list, with each test preparing UserPrefs before building the activity. Logout
 * goes through a MaterialDialog confirmation and is checked through the next started intent and
 * the cleared email. Password change depends on the stored email. The toggles dialog is laid out
 * so its rows can be clicked, then checked against UserPrefs before and after its neutral button.
 */
package com.bradedex.xz_cidao.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.tool.UserPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ActivitySettingListTest {

    /** Job 13.2: logging out forgets the account and starts the login screen on a fresh task. */
    @Test
    public void logoutClearsTheAccountAndOpensLogin() {
        // An email is stored first, so logout has an account to clear.
        UserPrefs.setUserEmail("user@mail.example");
        ActivitySettingList settings = Robolectric.buildActivity(ActivitySettingList.class).setup().get();
        settings.findViewById(R.id.logoutButton).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        // Idling runs the work posted after the confirmation, before the started intent is read.
        ShadowLooper.idleMainLooper();

        Intent next = shadowOf(settings).getNextStartedActivity();
        assertEquals(ActivityLogin.class.getName(), next.getComponent().getClassName());
        // The login intent must carry FLAG_ACTIVITY_CLEAR_TASK, so the screens behind it are
        // dropped.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        // After logout the stored email reads as the empty string.
        assertEquals("", UserPrefs.getUserEmail());
    }

    /** Job 1.10: an own account opens the password change; a social login gets none. */
    @Test
    public void changePasswordOnlyForAnOwnAccount() {
        UserPrefs.setUserEmail("user@mail.example");
        ActivitySettingList settings = Robolectric.buildActivity(ActivitySettingList.class).setup().get();
        settings.findViewById(R.id.changePasswordGroup).performClick();
        assertEquals(ActivityChangePassword.class.getName(),
                shadowOf(settings).getNextStartedActivity().getComponent().getClassName());

        // The same activity instance is reused, and only the stored email changes to a
        // social-login address.
        UserPrefs.setUserEmail("abc@wechat.accounts.example");
        settings.findViewById(R.id.changePasswordGroup).performClick();
        // The earlier intent was already taken off the queue, so null means this second click
        // started nothing.
        assertNull(shadowOf(settings).getNextStartedActivity());
    }

    /** Job 13.1: the toggles dialog writes the chosen switches and restores the defaults. */
    @Test
    public void togglesAreSavedAndRestored() {
        ActivitySettingList settings = Robolectric.buildActivity(ActivitySettingList.class).setup().get();
        settings.findViewById(R.id.toggleGroup).performClick();
        MaterialDialog toggles = (MaterialDialog) ShadowDialog.getLatestDialog();
        androidx.recyclerview.widget.RecyclerView list = toggles.getRecyclerView();
        // Exact 1000×2000 measure specs and a matching layout create view holders for rows 0 and
        // 2, which the clicks below need.
        list.measure(android.view.View.MeasureSpec.makeMeasureSpec(1000, android.view.View.MeasureSpec.EXACTLY),
                android.view.View.MeasureSpec.makeMeasureSpec(2000, android.view.View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 2000);
        // Clicking rows 0 and 2 turns on the voice-effect-off and hard-challenge switches, while
        // the startup-sync setting stays off.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        list.findViewHolderForAdapterPosition(2).itemView.performClick();
        assertTrue(UserPrefs.isCloseVoiceEffect());
        assertTrue(UserPrefs.isHardChallengeMode());
        assertTrue(!UserPrefs.isCloseStartupSync());
        // The neutral button restores the defaults, so both switches read false again.
        toggles.getActionButton(DialogAction.NEUTRAL).performClick();
        assertTrue(!UserPrefs.isCloseVoiceEffect());
        assertTrue(!UserPrefs.isHardChallengeMode());
    }
}

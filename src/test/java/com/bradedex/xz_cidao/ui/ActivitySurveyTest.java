package com.bradedex.xz_cidao.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;


import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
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

/** Job 2.7: answering the survey's questions takes the plan's quest and ends on the main screen; job 12.6: the server's notice opens the class introduction first, whose application leads on to the plan. */
@RunWith(RobolectricTestRunner.class)
public class ActivitySurveyTest {
    @Test
    public void answeringTheSurveyOpensTheNextScreen() throws Exception {
        AppConfig.serverBase = "http://127.0.0.1:" + stubserver.StubServer.start(0);
        RuntimeEnvironment.setQualifiers("zh-rCN");
        ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        Robolectric.buildActivity(ActivityLogin.class).setup();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        for (int i = 0; i < 60 && shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() == null; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        // The survey follows the first login of a registered account (ActivityLogin.goToMainScreen(true)):
        // its quests are the server's, taken in that account's session.
        ServerApi.register("survey@example.com", "secret", "survey");
        QuestSyncClient client = SyncManagerHolder.getInstance();
        client.setUserEmail("survey@example.com");
        client.setUserPassword("secret");
        assertTrue(client.loginOffline());
        ActivityClassServiceTest.sync("survey@example.com", "secret");   // the login's sync reads the class plan
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();   // the login screen's, after the sync

        // the server's notice (push_open_period) turns the fifty-sound plan into the class introduction, once
        ActivitySurvey survey = Robolectric.buildActivity(ActivitySurvey.class).setup().get();
        Intent next = answerFirstChoices(survey);
        assertEquals(ActivityClassIntro.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getStringExtra("com.bradedex.xz_cidao.VAL_MSG_DETAIL").endsWith("/push/class_intro.html"));

        // the introduction applies for the fifty-sound class's open session; the result's 等待开课 starts the plan
        ActivityClassIntro intro = Robolectric.buildActivity(ActivityClassIntro.class, next).setup().get();
        shadowOf(intro).clickMenuItem(R.id.action_apply_class);
        ActivityApplyClass apply = Robolectric.buildActivity(ActivityApplyClass.class, shadowOf(intro).getNextStartedActivity()).setup().get();
        assertEquals("B1报名", apply.getSupportActionBar().getTitle().toString());
        Intent result = ActivityApplyClassTest.answerAndSubmit(apply, R.id.singleChoice1);
        Robolectric.buildActivity(ActivityApplyClassResult.class, result).setup().get().onBackPressed();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        next = shadowOf(survey).getNextStartedActivity();
        assertEquals(ActivityMainU1.class.getName(), next.getComponent().getClassName());
        assertTrue(survey.isFinishing());

        survey = Robolectric.buildActivity(ActivitySurvey.class).setup().get();
        next = answerFirstChoices(survey);
        assertEquals(ActivityMainU1.class.getName(), next.getComponent().getClassName());
        assertTrue(survey.isFinishing());
        // the plan's quest is taken on the server, and the plan's book is kept (no survey at the next login)
        assertTrue(client.hasQuest(40003));
        assertTrue(UserPrefs.getLastNotebookName().length() > 0);
    }

    /** Answers each question with its first choice until the survey starts another screen. */
    private static Intent answerFirstChoices(ActivitySurvey survey) throws Exception {
        Intent next = null;
        for (int step = 0; step < 20 && next == null; step++) {
            View choice = survey.findViewById(R.id.choiceATextView);
            if (choice.isEnabled()) choice.performClick();
            for (int i = 0; i < 10; i++) {
                ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
                Thread.sleep(30);
            }
            if (ShadowDialog.getLatestDialog() instanceof MaterialDialog
                    && ShadowDialog.getLatestDialog().isShowing()) {
                ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
                ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            }
            next = shadowOf(survey).getNextStartedActivity();
        }
        assertNotNull(next);
        return next;
    }
}

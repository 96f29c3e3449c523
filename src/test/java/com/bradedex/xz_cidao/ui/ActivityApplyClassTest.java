package com.bradedex.xz_cidao.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.bradedex.xz_cidao.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 12.7: applying for a session that needs no purchase opens the batch's questionnaire page. */
@RunWith(RobolectricTestRunner.class)
public class ActivityApplyClassTest {

    @Test
    public void applyOpensTheBatchQuestionnaire() throws Exception {
        ActivityClassService service = ActivityClassServiceTest.openWithSession(0);
        ActivityClassServiceTest.applyForFirstSession(service);
        Intent next = shadowOf(service).getNextStartedActivity();
        assertEquals(ActivityApplyClass.class.getName(), next.getComponent().getClassName());
        String questionnaire = next.getStringExtra("com.bradedex.xz_cidao.VAL_CLASS_QUESTIONNAIRE_URL");
        assertTrue(questionnaire.endsWith("/push/class/b1.json"));   // the push base, the plan's base_url, the session's page

        ActivityApplyClass apply = Robolectric.buildActivity(ActivityApplyClass.class, next).setup().get();
        assertEquals("B1报名", apply.getSupportActionBar().getTitle().toString());
        WebView page = apply.findViewById(R.id.webPage_WebView);
        assertEquals(com.bradedex.xz_cidao.AppConfig.url(questionnaire) + "?user_id=" + com.bradedex.xz_cidao.base.SyncManagerHolder.getInstance().getUserId(), shadowOf(page).getLastLoadedUrl());
    }
}

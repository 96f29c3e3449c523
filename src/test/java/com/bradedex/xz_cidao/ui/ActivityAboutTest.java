package com.bradedex.xz_cidao.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.bradedex.xz_cidao.AppConfig;
import com.bradedex.xz_cidao.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ActivityAboutTest {

    /** Jobs 13.3 and 13.6: About shows the version; the agreement opens in the web page on the app's host. */
    @Test
    public void agreementOpensInTheWebPageWithTheUserId() {
        String savedBase = AppConfig.serverBase;   // given back: later tests' background calls would meet a closed port
        AppConfig.serverBase = "http://127.0.0.1:9";
        try {
            ActivityAbout about = Robolectric.buildActivity(ActivityAbout.class).setup().get();
            assertTrue(((TextView) about.findViewById(R.id.versionTextView)).getText().toString().startsWith("Ver: "));
            about.findViewById(R.id.user_agreement_text).performClick();
            Intent page = shadowOf(about).getNextStartedActivity();
            assertEquals(ActivityWebPage.class.getName(), page.getComponent().getClassName());

            ActivityWebPage web = Robolectric.buildActivity(ActivityWebPage.class, page).setup().get();
            WebView view = web.findViewById(R.id.webPage_WebView);
            assertEquals("http://127.0.0.1:9/docs/agreement.html?user_id=0", shadowOf(view).getLastLoadedUrl());
        } finally {
            AppConfig.serverBase = savedBase;
        }
    }

    /** Job 13.6: without a page address the web page closes at once. */
    @Test
    public void webPageWithoutAddressCloses() {
        assertTrue(Robolectric.buildActivity(ActivityWebPage.class).setup().get().isFinishing());
    }
}

/*
 * Checks that the class intro screen loads the page URL from its intent into its WebView, keeping
 * the given path and query and adding a user_id parameter. It also checks that pressing back
 * finishes the screen with result code 6, with the small-card tag from the intent handed back in
 * the result.
 */
package com.bradedex.xz_cidao.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import com.bradedex.xz_cidao.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 12.6: the class service opens a class's introduction page by its URL and card tag; leaving it hands the card tag back. */
@RunWith(RobolectricTestRunner.class)
public class ActivityClassIntroTest {

    @Test
    public void showsTheIntroPageAndHandsTheCardBack() {
        Intent intent = new Intent()
                .putExtra("com.bradedex.xz_cidao.VAL_MSG_DETAIL", "http://127.0.0.1/intro/class.html?b=2")
                .putExtra("com.bradedex.xz_cidao.VAL_SMALL_CARD_TAG", "card_7");
        ActivityClassIntro activity = Robolectric.buildActivity(ActivityClassIntro.class, intent).setup().get();
        WebView web = activity.findViewById(R.id.webPage_WebView);
        // The loaded URL is parsed instead of compared whole, because the added user_id parameter
        // makes the full string unknown in advance.
        Uri loaded = Uri.parse(shadowOf(web).getLastLoadedUrl());
        assertEquals("/intro/class.html", loaded.getPath());
        assertEquals("2", loaded.getQueryParameter("b"));
        assertTrue(loaded.getQueryParameterNames().contains("user_id"));

        activity.onBackPressed();
        // Result code 6 is the value the caller receives when the intro is left with back.
        assertEquals(6, shadowOf(activity).getResultCode());
        assertEquals("card_7", shadowOf(activity).getResultIntent().getStringExtra("com.bradedex.xz_cidao.VAL_SMALL_CARD_TAG"));
    }
}

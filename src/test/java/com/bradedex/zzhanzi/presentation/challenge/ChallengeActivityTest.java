/*
 * Checks that the challenge screen finishes during setup and shows an error toast when it is given
 * a quest id the client does not hold.
 */
package com.bradedex.zzhanzi.presentation.challenge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Job 6.1: a hanzi challenge opened for a quest the client doesn't hold says so and closes. */
@RunWith(RobolectricTestRunner.class)
public class ChallengeActivityTest {
    @Test
    public void anUnknownQuestClosesTheChallenge() {
        // The zh-rCN qualifier selects the Chinese resources, so the toast text can be compared
        // with the Chinese string below.
        RuntimeEnvironment.setQualifiers("zh-rCN");
        ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        ChallengeActivity activity = Robolectric.buildActivity(ChallengeActivity.class,
                new Intent().putExtra("com.bradedex.xz_cidao.VAL_QUEST_ID", 987654)).setup().get();
        // setup() runs create, start and resume, so the screen has already finished by the time
        // get() returns.
        assertTrue(activity.isFinishing());
        assertEquals("数据异常，未找到该任务", ShadowToast.getTextOfLatestToast());
    }
}

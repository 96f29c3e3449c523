/*
 * Tests the full-screen player in two modes. In the first, a playlist is passed in the intent.
 * Each completion of the video view moves to the next item, and completion of the last item
 * finishes the screen with result 5. In the second, a package intro is started through
 * LessonGoodManager.playIntroVideo, and the clip URL is fetched from a stub server. A good with no
 * clip on the server ends in a toast and a finished player. Expected paths go through ZzvHolder's
 * getPlayablePath, so the checks hold however a remote URL maps to what the view plays.
 */
package com.bradedex.xz_cidao.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;
import android.widget.VideoView;

import com.bradedex.xz_cidao.AppConfig;
import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.base.ZzvHolder;
import com.bradedex.xz_cidao.module.LessonGoodManager;
import com.bradedex.xz_cidao.module.VideoItem;
import com.bradedex.xz_cidao.module.VideoPlayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

/** Job 11.3: a playlist plays item after item full screen and answers result 5; an intro clip plays from the server, one it can't give closes. */
@RunWith(RobolectricTestRunner.class)
public class ActivityDirectVideoFullscreenTest {

    @Test
    public void playsTheListItemAfterItemAndAnswersResultFive() {
        ArrayList<VideoItem> items = new ArrayList<>();
        // Two items, each given a title and 0 at construction, with its URL set afterwards.
        for (int i = 1; i <= 2; i++) {   // as the live room's replay hands its parts over
            VideoItem item = new VideoItem("回放-" + i, 0);
            item.setUrl("http://download.example/live/replay" + i + ".mp4");
            items.add(item);
        }
        // The whole list reaches the player as one intent extra.
        Intent intent = new Intent().putExtra("com.bradedex.xz_cidao.VAL_VIDEO_PLAY_LIST", new VideoPlayList("回放", 0, items));
        ActivityDirectVideoFullscreen activity = Robolectric.buildActivity(ActivityDirectVideoFullscreen.class, intent).setup().get();
        VideoView video = activity.findViewById(R.id.video_view);
        TextView title = activity.findViewById(R.id.video_title);
        assertEquals("回放-1", title.getText().toString());
        // The first item's title and path are shown right after setup, with no completion yet.
        assertEquals(ZzvHolder.getIndex().getPlayablePath("http://download.example/live/replay1.mp4"), shadowOf(video).getVideoPath());

        // Robolectric plays no media, so completion is simulated by calling the listener the
        // player registered on the view; a null argument is accepted here.
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        assertEquals("回放-2", title.getText().toString());
        assertEquals(ZzvHolder.getIndex().getPlayablePath("http://download.example/live/replay2.mp4"), shadowOf(video).getVideoPath());
        // After the first of two items the player stays open.
        assertFalse(activity.isFinishing());

        // Completion of the last item finishes the screen, with 5 as its result code.
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        assertTrue(activity.isFinishing());
        assertEquals(5, shadowOf(activity).getResultCode());
    }

    /** A package's intro plays the clip the server gives for its id; a clip the server has not (good 184's) closes the player. */
    @Test
    public void anIntroClipPlaysFromTheServerAndOneItLacksCloses() throws Exception {
        // A fresh stub server, a registered account and its e-mail and password in the sync
        // manager give the app a signed-up user before the clip is requested.
        AppConfig.serverBase = "http://127.0.0.1:" + stubserver.StubServer.start(0);
        com.bradedex.xz_cidao.tool.ServerApi.register("viewer@example.com", "secret", "viewer");
        com.bradedex.xz_cidao.base.SyncManagerHolder.getInstance().setUserEmail("viewer@example.com");
        com.bradedex.xz_cidao.base.SyncManagerHolder.getInstance().setUserPassword("secret");
        ActivityDirectVideoFullscreen played = intro(227);
        // For an intro, the player's title is the fixed 课程试听 (course trial), not a clip name.
        assertEquals("课程试听", ((TextView) played.findViewById(R.id.video_title)).getText().toString());
        assertFalse(played.isFinishing());
        // The server hands out a URL under its own /video path, so the expected path is built from
        // serverBase.
        assertEquals(ZzvHolder.getIndex().getPlayablePath(AppConfig.serverBase + "/video/placeholder.mp4"),
                shadowOf((VideoView) played.findViewById(R.id.video_view)).getVideoPath());

        ActivityDirectVideoFullscreen missing = intro(184);
        // The toast reports that the video address could not be fetched, and the player finishes
        // itself.
        assertEquals("视频地址获取失败", ShadowToast.getTextOfLatestToast());
        assertTrue(missing.isFinishing());
    }

    /** The player a package's intro opens, once its first clip's url was asked for. */
    private static ActivityDirectVideoFullscreen intro(int goodId) throws Exception {
        // A bare Activity hosts the call; the player's intent is read from what it started.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        LessonGoodManager.playIntroVideo(goodId, host);
        Intent intent = shadowOf(host).getNextStartedActivity();
        ActivityDirectVideoFullscreen activity = Robolectric.buildActivity(ActivityDirectVideoFullscreen.class, intent).setup().get();
        VideoView video = activity.findViewById(R.id.video_view);
        // The clip URL arrives asynchronously. The loop polls up to 100 rounds until the view has
        // a path or the player is finishing. Either one ends the wait, and the caller checks which
        // happened.
        for (int i = 0; i < 100 && !activity.isFinishing() && shadowOf(video).getVideoPath() == null; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        return activity;
    }
}

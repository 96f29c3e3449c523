/*
 * Opens the full-screen player for the first item of package 9's course with its url already
 * cached, and checks that the view plays that url in ZzvHolder's playable form. Tapping play-next
 * for the following, unpaid item must raise the purchase prompt without changing the video path,
 * and the prompt's positive button closes the screen. The book is opened and the package's course
 * selected in BookInfoHolder before the activity is built, because the intent carries only the
 * group and item indexes plus the url.
 */
package com.bradedex.xz_cidao.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.VideoView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.base.BookInfoHolder;
import com.bradedex.xz_cidao.base.SyncManagerHolder;
import com.bradedex.xz_cidao.base.ZzvHolder;
import com.bradedex.xz_cidao.module.LessonGoodManager;
import com.bradedex.xz_cidao.tool.UserPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Job 11.2: the free video of an unbought course plays full screen; the next, paid one is refused with the purchase prompt. */
@RunWith(RobolectricTestRunner.class)
public class ActivityVideoFullscreenTest {
    /**
     * The url cached under key 901 below; the player is compared against ZzvHolder's playable path
     * for it, not the raw url.
     */
    private static final String URL = "http://download.example/video/901.mp4";

    @Test
    public void freeVideoPlaysAndTheUnpaidNextOneAsksToBuy() throws Exception {
        ActivityLessonTest.openBook();
        UserPrefs.setValidCachedVdata(901, URL);   // as the lesson video screen leaves it after fetching the url
        // Clearing the holder drops any state left by openBook, so selectBook runs on a fresh
        // instance.
        BookInfoHolder.clearInstance();
        assertTrue(BookInfoHolder.getInstance().selectBook(LessonGoodManager.getPackageTitle(9)));   // as the lesson screen opens the course
        // the intent ActivityVideoLearn.openFullscreen sends
        Intent intent = new Intent()
                .putExtra("com.bradedex.xz_cidao.VAL_GOOD_GROUP_INDEX", 0)
                .putExtra("com.bradedex.xz_cidao.VAL_GOOD_ITEM_INDEX", 0)
                .putExtra("com.bradedex.xz_cidao.VAL_VIDEO_VDATA_URL", URL);
        ActivityVideoFullscreen activity = Robolectric.buildActivity(ActivityVideoFullscreen.class, intent).setup().get();
        VideoView video = activity.findViewById(R.id.videoView);
        assertEquals(ZzvHolder.getIndex().getPlayablePath(URL), shadowOf(video).getVideoPath());

        activity.findViewById(R.id.playNext).performClick();
        MaterialDialog prompt = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals("播放提示", prompt.getTitleView().getText().toString());
        // The path is the same as before the tap: the paid item was never loaded into the view.
        assertEquals(ZzvHolder.getIndex().getPlayablePath(URL), shadowOf(video).getVideoPath());
        assertTrue(!SyncManagerHolder.getInstance().isPurchased(9));

        // Confirming the prompt ends the player, which is finishing afterwards.
        prompt.getActionButton(DialogAction.POSITIVE).performClick();
        assertTrue(activity.isFinishing());
    }
}

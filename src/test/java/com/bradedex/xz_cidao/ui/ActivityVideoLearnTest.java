/*
 * Exercises the lesson video screen against local caches and the stub server. start() sets the
 * last notebook, clears BookInfoHolder and builds the screen with the group and item indexes that
 * ActivityStage would send. The tests cover playing a cached url and passing it to and back from
 * the full-screen player, the detail page's teacher dialog and slide viewer, playing a url the
 * server supplies together with the expandable list's free and paid rows, and closing when the
 * group index is outside the book.
 */
package com.bradedex.xz_cidao.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.viewpager.widget.ViewPager;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bradedex.xz_cidao.AppConfig;
import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.base.BookInfoHolder;
import com.bradedex.xz_cidao.base.SyncManagerHolder;
import com.bradedex.xz_cidao.base.ZzvHolder;
import com.bradedex.xz_cidao.module.LessonGoodManager;
import com.bradedex.xz_cidao.tool.ServerApi;
import com.bradedex.xz_cidao.tool.UserPrefs;
import com.bradedex.xz_cidao.ui.event.UiStateHolders.OpenPurchaseEvent;

import de.greenrobot.event.EventBus;
import se.emilsjolander.stickylistheaders.ExpandableStickyListHeadersListView;

import java.io.InputStream;
import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ActivityVideoLearnTest {
    /**
     * Cached under key 22601 by the first test; the view is compared against ZzvHolder's playable
     * path for it, since that is what the view receives.
     */
    private static final String URL = "http://download.example/video/22601.mp4";

    /** The intent ActivityStage.startVideoLearn sends for the book's scene 0. */
    private static ActivityVideoLearn start(int groupIndex) {
        // The screen takes its book from this preference; clearing the holder afterwards keeps a
        // book chosen by an earlier test from being reused.
        UserPrefs.setLastNotebookName("N3培养计划");
        BookInfoHolder.clearInstance();
        Intent intent = new Intent()
                .putExtra("com.bradedex.xz_cidao.VAL_GOOD_GROUP_INDEX", groupIndex)
                .putExtra("com.bradedex.xz_cidao.VAL_GOOD_ITEM_INDEX", 0)
                .putExtra("com.bradedex.xz_cidao.VAL_IS_DISPLAY_WORDS", true);
        return Robolectric.buildActivity(ActivityVideoLearn.class, intent).setup().get();
    }

    @Test
    public void playsTheCachedItemAndHandsItToTheFullScreenPlayer() {
        // No stub server is started in this test, so the cached url is what the screen plays.
        UserPrefs.setValidCachedVdata(22601, URL);
        ActivityVideoLearn activity = start(0);

        VideoView videoView = activity.findViewById(R.id.videoView);
        assertEquals(ZzvHolder.getIndex().getPlayablePath(URL), shadowOf(videoView).getVideoPath());
        assertEquals(3, ((ViewPager) activity.findViewById(R.id.viewPager)).getAdapter().getCount());

        activity.findViewById(R.id.fullScreenButton).performClick();
        Intent fullscreen = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivityVideoFullscreen.class.getName(), fullscreen.getComponent().getClassName());
        assertEquals(URL, fullscreen.getStringExtra("com.bradedex.xz_cidao.VAL_VIDEO_VDATA_URL"));
        assertEquals(0, fullscreen.getIntExtra("com.bradedex.xz_cidao.VAL_GOOD_GROUP_INDEX", -1));

        // receiveResult delivers the full-screen player's result with a 5000 position; the path is
        // unchanged afterwards, so returning does not switch videos.
        shadowOf(activity).receiveResult(fullscreen, Activity.RESULT_OK,
                new Intent().putExtra("com.bradedex.xz_cidao.VAL_VIDEO_POSITION", 5000));
        assertEquals(ZzvHolder.getIndex().getPlayablePath(URL), shadowOf(videoView).getVideoPath());

        // Posting on the default EventBus reaches the running activity directly; for group 0 the
        // started package screen gets good id 226.
        EventBus.getDefault().post(new OpenPurchaseEvent(0));
        Intent purchase = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivityVideoPackage.class.getName(), purchase.getComponent().getClassName());
        assertEquals(226, purchase.getIntExtra("com.bradedex.xz_cidao.VAL_TOTAL_GOOD_ID", 0));
    }

    /**
     * 大家日本语1's first course is in slide mode: the detail page's teacher row shows the teacher dialog, its
     * preview text the slides, which the server serves.
     */
    @Test
    public void theDetailPageOpensTheTeacherIntroAndTheSlides() throws Exception {
        AppConfig.serverBase = "http://127.0.0.1:" + stubserver.StubServer.start(0);
        UserPrefs.setLastNotebookName("大家日本语1");
        BookInfoHolder.clearInstance();
        ActivityVideoLearn activity = Robolectric.buildActivity(ActivityVideoLearn.class, new Intent()).setup().get();
        ListView list = activity.findViewById(R.id.detailListView);
        // Laying the list out creates its child views, which getChildAt and performItemClick below
        // need; an unlaid ListView has no children.
        list.layout(0, 0, 480, 2000);

        // Row 0 is the teacher row, and the dialog's text must equal the holder's teacher intro
        // for the selected book.
        list.performItemClick(list.getChildAt(0), 0, 0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(BookInfoHolder.getInstance().getTeacherIntro(),
                ((TextView) dialog.findViewById(R.id.teacherInfoTextView)).getText().toString());

        // Row 1's preview button starts the slide screen, whose paths are read afterwards from its
        // static imagePaths field.
        list.getChildAt(1).findViewById(R.id.ppt_fullscreen_preview).performClick();
        Intent slides = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivityQuestionImageFullscreen.class.getName(), slides.getComponent().getClassName());
        assertEquals("[slides/dajia1_01.png, slides/dajia1_02.png, slides/dajia1_03.png]",
                ActivityQuestionImageFullscreen.imagePaths.toString());
        // Each slide path is turned by the index into a url the stub server answers, and each
        // image must decode to a bitmap 160 pixels wide.
        for (String path : ActivityQuestionImageFullscreen.imagePaths) {   // as Fresco loads each slide
            try (InputStream in = new URL(ZzvHolder.getIndex().getPlayablePath(path)).openStream()) {
                assertEquals(160, BitmapFactory.decodeStream(in).getWidth());
            }
        }
    }

    /**
     * The fifty-sound course's free video plays from the url the server gives; the list tab's header opens its
     * rows, the free row plays, the paid one offers the course's package.
     */
    @Test
    public void playsFromTheServerAndTheListOpensItsRows() throws Exception {
        ActivityLessonTest.openBook();
        AppConfig.serverBase = "http://127.0.0.1:" + stubserver.StubServer.start(0);
        ServerApi.register("learner@example.com", "secret", "learner");
        SyncManagerHolder.getInstance().setUserEmail("learner@example.com");
        SyncManagerHolder.getInstance().setUserPassword("secret");
        BookInfoHolder.clearInstance();
        // Package 9's title selects its course in the holder, as the overview does before it opens
        // this screen.
        assertTrue(BookInfoHolder.getInstance().selectBook(LessonGoodManager.getPackageTitle(9)));   // as the overview opens it
        ActivityVideoLearn activity = Robolectric.buildActivity(ActivityVideoLearn.class, new Intent()).setup().get();
        VideoView videoView = activity.findViewById(R.id.videoView);
        // The url is fetched in the background, so up to 100 rounds of a 20 ms sleep and a
        // main-looper idle wait for the view to receive a path.
        for (int i = 0; i < 100 && shadowOf(videoView).getVideoPath() == null; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        // The fetched url is cached under key 901, and the view plays the playable form of that
        // same url.
        String url = UserPrefs.getValidCachedVdata(901);
        assertTrue(url, url.endsWith("/video/placeholder.mp4"));
        assertEquals(ZzvHolder.getIndex().getPlayablePath(url), shadowOf(videoView).getVideoPath());

        ExpandableStickyListHeadersListView list = activity.findViewById(R.id.headerList);
        list.layout(0, 0, 480, 2000);
        assertTrue(list.isHeaderCollapsed(0));
        // The click listener sits on an ancestor of the scene name view, so the loop climbs
        // parents until it reaches a view that has one.
        View header = activity.findViewById(R.id.sceneNameTextView);
        while (!header.hasOnClickListeners()) {
            header = (View) header.getParent();
        }
        header.performClick();
        assertFalse(list.isHeaderCollapsed(0));

        // Stopping first means isPlaying after the tap shows that the free row 0 started playback
        // itself.
        videoView.stopPlayback();
        list.getWrappedList().performItemClick(null, 0, 0);
        assertTrue(videoView.isPlaying());
        // Row 1 is paid: its tap shows a dialog, and confirming that dialog opens the package
        // screen for good 9.
        list.getWrappedList().performItemClick(null, 1, 1);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        Intent purchase = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivityVideoPackage.class.getName(), purchase.getComponent().getClassName());
        assertEquals(9, purchase.getIntExtra("com.bradedex.xz_cidao.VAL_TOTAL_GOOD_ID", 0));
    }

    @Test
    public void aGroupTheBookLacksClosesTheScreen() {
        // Group 5 is beyond this book's groups, so the screen finishes with a toast instead of
        // playing.
        ActivityVideoLearn activity = start(5);
        assertTrue(activity.isFinishing());
        assertEquals("没有可播放的视频", ShadowToast.getTextOfLatestToast());
    }
}

/*
 * Plays one lesson video in a small VideoView and uses EventBus to keep it in step with the list,
 * detail and full-screen screens. onCreate checks that the group has items, builds the toolbar,
 * player and tab pager, registers on the bus and then calls playItem. playItem plays the URL
 * cached for the item's vdata id, or starts VideoUrlFetchTask, which resolves, caches and then
 * plays the fetched URL. openFullscreen hands the position and play state to the full-screen
 * player. onActivityResult stores what comes back and replays the item, and onPrepared applies
 * that stored state once and then resets it.
 */
package com.bradedex.xz_cidao.ui;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.VideoView;

import java.util.ArrayList;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.tabs.TabLayout;
import com.bradedex.xz_cidao.CiDaoApplication;
import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.base.BookInfoHolder;
import com.bradedex.xz_cidao.base.SyncManagerHolder;
import com.bradedex.xz_cidao.base.ZzvHolder;
import com.bradedex.xz_cidao.module.ConfigItem;
import com.bradedex.xz_cidao.module.DownloadLines;
import com.bradedex.xz_cidao.module.LessonGoodManager;
import com.bradedex.xz_cidao.module.VideoSection;
import com.bradedex.xz_cidao.tool.AppUtils;
import com.bradedex.xz_cidao.tool.UserPrefs;
import com.bradedex.xz_cidao.ui.event.UiStateHolders.CurrentItemEvent;
import com.bradedex.xz_cidao.ui.event.UiStateHolders.PlayingItemChangedEvent;
import com.bradedex.xz_cidao.ui.event.UiStateHolders.LockedVideoClickEvent;
import com.bradedex.xz_cidao.ui.event.UiStateHolders.UnlockedVideoClickEvent;
import com.bradedex.xz_cidao.ui.event.UiStateHolders.OpenPurchaseEvent;
import com.bradedex.xz_cidao.ui.event.UiStateHolders.PreviewClickEvent;
import com.bradedex.xz_cidao.ui.event.UiStateHolders.VideoItemClickEvent;

import app.data.ErrorState;
import de.greenrobot.event.EventBus;

/**
 * Lesson video screen: plays one item of a book's video good (extras VAL_GOOD_GROUP_INDEX and
 * VAL_GOOD_ITEM_INDEX) in a small player, under it the good's video list, its knowledge or slide
 * details and, with VAL_IS_DISPLAY_WORDS, the notebook's words. The full-screen player takes the
 * position over and hands it back; the list's locked rows and the full-screen player's purchase
 * button lead to the book's video package.
 */
public class ActivityVideoLearn extends AppCompatActivity implements MediaPlayer.OnPreparedListener {
    /**
     * Request code that onActivityResult matches to tell a full-screen result from other results.
     */
    private static final int REQUEST_FULLSCREEN = 1;

    private VideoView videoView;
    private int groupIndex;
    private int itemIndex;
    /**
     * URL last handed to startPlaying, before getPlayablePath maps it; openFullscreen passes this
     * form on and does nothing while it is still null.
     */
    private String videoUrl;
    /**
     * Position, in milliseconds, and play state for onPrepared to apply once; the defaults of 0
     * and true mean start at the beginning and play.
     */
    private int resumePosition = 0;
    private boolean resumePlaying = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_learn);
        Intent intent = getIntent();
        groupIndex = intent.getIntExtra("com.bradedex.xz_cidao.VAL_GOOD_GROUP_INDEX", 0);
        itemIndex = intent.getIntExtra("com.bradedex.xz_cidao.VAL_GOOD_ITEM_INDEX", 0);
        final boolean displayWords = intent.getBooleanExtra("com.bradedex.xz_cidao.VAL_IS_DISPLAY_WORDS", false);
        VideoSection section = BookInfoHolder.getInstance().getVideoGood(groupIndex);
        // Returning here skips the bus registration further down, which is why onDestroy checks
        // isRegistered and onPause checks videoView for null.
        if (section == null || section.items == null || section.items.isEmpty()) {
            AppUtils.showToast("没有可播放的视频");
            finish();
            return;
        }

        Toolbar toolbar = findViewById(R.id.toolbar_actionbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(section.goodName);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        videoView = findViewById(R.id.videoView);
        videoView.setOnPreparedListener(this);
        findViewById(R.id.fullScreenButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openFullscreen();
            }
        });

        // getCount uses the length of this array, so the pager only reaches position 2 (the word
        // list) when displayWords is set.
        final String[] titles = displayWords ? new String[]{"视频列表", "课程详情", "单词"} : new String[]{"视频列表", "课程详情"};
        ViewPager viewPager = findViewById(R.id.viewPager);
        // With this behaviour only the visible tab's fragment is resumed; the others stay at most
        // started.
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @NonNull
            @Override
            public Fragment getItem(int position) {
                if (position == 0) return VideoLearnListFragment.newInstance(groupIndex, itemIndex);
                if (position == 1) return VideoLearnDetailFragment.newInstance(groupIndex, itemIndex);
                return WordListFragment.newInstance();
            }

            @Override
            public int getCount() {
                return titles.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return titles[position];
            }
        });
        ((TabLayout) findViewById(R.id.tabLayout)).setupWithViewPager(viewPager);

        // Registration comes after videoView is set, because the event handlers pause it or play
        // into it.
        EventBus.getDefault().register(this);
        playItem(itemIndex);
    }

    /**
     * Plays an item from the URL cached for its vdata id, or fetches that URL first.
     */
    private void playItem(int index) {
        // itemIndex changes and the list is told the new item before the id is checked, so a row
        // still becomes current even when its id is missing. index must be within the group's
        // items, or get throws.
        itemIndex = index;
        EventBus.getDefault().post(new PlayingItemChangedEvent(index));
        ConfigItem item = BookInfoHolder.getInstance().getVideoGood(groupIndex).items.get(index);
        Integer vdataId = item.extras == null ? null : item.extras.get("sd480");
        // The id is null when extras is null or has no "sd480" entry; an id of 0 is also treated
        // as missing.
        if (vdataId == null || vdataId == 0) {
            AppUtils.showToast("无法获取 vdata_id");
            return;
        }
        String cachedUrl = UserPrefs.getValidCachedVdata(vdataId);
        if (TextUtils.isEmpty(cachedUrl)) {
            // The fetch runs in the background, and playback starts later in onPostExecute, or
            // never if the fetch fails.
            new VideoUrlFetchTask().execute(vdataId);
        } else {
            startPlaying(cachedUrl);
        }
    }

    private void startPlaying(String url) {
        videoUrl = url;
        videoView.setVideoPath(ZzvHolder.getIndex().getPlayablePath(url));
        videoView.start();
    }

    /**
     * The stored state is applied once and then reset. For example, a full-screen result of 42000
     * and false seeks to 42000 and pauses. The next item prepared after that starts at 0 and
     * plays.
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        if (resumePosition > 0) {
            videoView.seekTo(resumePosition);
        }
        if (!resumePlaying) {
            videoView.pause();
        }
        resumePosition = 0;
        resumePlaying = true;
    }

    private void openFullscreen() {
        // No URL yet (fetch pending or failed) means there is nothing to hand over.
        if (TextUtils.isEmpty(videoUrl)) {
            return;
        }
        Intent intent = new Intent(this, ActivityVideoFullscreen.class);
        intent.putExtra("com.bradedex.xz_cidao.VAL_GOOD_GROUP_INDEX", groupIndex);
        intent.putExtra("com.bradedex.xz_cidao.VAL_GOOD_ITEM_INDEX", itemIndex);
        intent.putExtra("com.bradedex.xz_cidao.VAL_VIDEO_POSITION", videoView.getCurrentPosition());
        // isPlaying is read before the pause two lines down; reading it after the pause would
        // always give false.
        intent.putExtra("com.bradedex.xz_cidao.VAL_VIDEO_PLAY_STAT", videoView.isPlaying());
        // VideoView reports -1 before the video is prepared, so the duration is clamped to 0.
        intent.putExtra("com.bradedex.xz_cidao.VAL_VIDEO_FULLSCREEN_DURATION", Math.max(videoView.getDuration(), 0));
        intent.putExtra("com.bradedex.xz_cidao.VAL_VIDEO_VDATA_URL", videoUrl);
        videoView.pause();
        startActivityForResult(intent, REQUEST_FULLSCREEN);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled return, such as the back key, leaves the small player paused where it was.
        if (requestCode == REQUEST_FULLSCREEN && resultCode == RESULT_OK && data != null) {
            resumePosition = Math.max(data.getIntExtra("com.bradedex.xz_cidao.VAL_VIDEO_POSITION", 0), 0);
            resumePlaying = data.getBooleanExtra("com.bradedex.xz_cidao.VAL_VIDEO_PLAY_STAT", false);
            // itemIndex may have been changed by CurrentItemEvent while the full-screen player
            // ran, so this plays the item the full-screen player was last on. A negative position
            // was clamped to 0, which means no seek.
            playItem(itemIndex);
        }
    }

    /** An unlocked row of the video list. */
    public void onEvent(UnlockedVideoClickEvent event) {
        playItem(event.id);
    }

    /** A locked row of the video list. */
    public void onEvent(LockedVideoClickEvent event) {
        // Playback is paused while the purchase prompt is shown.
        videoView.pause();
        new MaterialDialog.Builder(this)
                .title("播放提示")
                .content("您未购买本课程，为了能更好地学习日语，请先购买本课程")
                .negativeText("以后再说").positiveText("立即购买")
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull com.afollestad.materialdialogs.DialogAction which) {
                        openPurchase();
                    }
                }).show();
    }

    /** The full-screen player moved to another item. */
    public void onEvent(CurrentItemEvent event) {
        // Only the index and the list highlight change here; playback of the new item happens when
        // the full-screen player returns RESULT_OK.
        itemIndex = event.id;
        EventBus.getDefault().post(new PlayingItemChangedEvent(event.id));
    }

    /** The full-screen player's purchase button. */
    public void onEvent(OpenPurchaseEvent event) {
        openPurchase();
    }

    /** The detail list's teacher row: the book's teacher and intro in the teacher dialog. */
    public void onEvent(VideoItemClickEvent event) {
        LessonGoodManager.Teacher teacher = new LessonGoodManager.Teacher();
        teacher.name = BookInfoHolder.getInstance().getTeacherName();
        teacher.detail = BookInfoHolder.getInstance().getTeacherIntro();
        // The teacher avatar's resource id is turned into its entry name.
        teacher.avatar = getResources().getResourceEntryName(BookInfoHolder.getInstance().getTeacherAvatarRes());
        LessonGoodManager.showTeacherDetail(teacher);
    }

    /** The detail list's preview text: the good's slides in the full-screen viewer. */
    public void onEvent(PreviewClickEvent event) {
        // The viewer reads its images from this static field, so the field is set before the
        // activity starts; the list is a fresh copy of the group's image notes.
        ActivityQuestionImageFullscreen.imagePaths = new ArrayList<>(BookInfoHolder.getInstance().getVideoGood(groupIndex).itemImageNotes);
        startActivity(new Intent(this, ActivityQuestionImageFullscreen.class)
                .putExtra("com.bradedex.xz_cidao.VAL_IMAGE_FULL_SCREEN_CAN_MODIFY", false)
                .putExtra("com.bradedex.xz_cidao.VAL_IMAGE_FULL_SCREEN_CACHE_ENABLE", true));
    }

    private void openPurchase() {
        Intent intent = new Intent(this, ActivityVideoPackage.class);
        intent.putExtra("com.bradedex.xz_cidao.VAL_TOTAL_GOOD_ID", BookInfoHolder.getInstance().getGoodId());
        startActivity(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        CiDaoApplication.setCurrentActivity(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // videoView is null when onCreate finished early.
        if (videoView != null) {
            videoView.pause();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    /**
     * An inner class, so onPostExecute can call startPlaying and isFinishing on the activity.
     */
    private class VideoUrlFetchTask extends AsyncTask<Integer, Void, Boolean> {
        /**
         * One-element array handed to fetchVideoUrl; its first slot is read afterwards as the
         * fetched URL.
         */
        private final String[] fetchedUrl = new String[1];
        private int vdataId;

        @Override
        protected Boolean doInBackground(Integer... vdataIds) {
            // The id is kept so onPostExecute can cache the URL under it.
            vdataId = vdataIds[0];
            return SyncManagerHolder.getInstance().fetchVideoUrl(vdataId, fetchedUrl);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Once the screen is finishing, the result is dropped.
            if (isFinishing()) {
                return;
            }
            if (result && !TextUtils.isEmpty(fetchedUrl[0])) {
                // The resolved form is what gets cached, so a later playItem plays it without
                // resolving it again.
                String url = DownloadLines.resolveDownloadUrl(fetchedUrl[0]);
                UserPrefs.setValidCachedVdata(vdataId, url);
                startPlaying(url);
            } else {
                AppUtils.showToast("视频地址获取失败：" + ErrorState.getErrorMessage());
            }
        }
    }
}

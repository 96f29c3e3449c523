/*
 * Plays the items of a play list one at a time in a VideoView. playItem records the current index
 * and title, then either plays the item's url or first fetches a url for it in the background.
 * onCompletion moves to the next item and closes the screen after the last. itemIndex is shared
 * between playItem, onCompletion and the fetch task, which applies its url to the item at that
 * index.
 */
package com.bradedex.xz_cidao.ui;

import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.base.SyncManagerHolder;
import com.bradedex.xz_cidao.base.ZzvHolder;
import com.bradedex.xz_cidao.module.VideoItem;
import com.bradedex.xz_cidao.module.VideoPlayList;
import com.bradedex.xz_cidao.tool.AppUtils;

import java.util.ArrayList;

/**
 * Plays a VideoPlayList full screen, item after item (VAL_VIDEO_PLAY_LIST). An item without a url is
 * played from the url the server gives for its vdata id, which the callers pass in the duration slot
 * (new VideoItem(title, vdataId)). Answers result 5, the request code the talk room passes.
 */
public class ActivityDirectVideoFullscreen extends AppCompatActivity implements MediaPlayer.OnCompletionListener {
    private VideoView videoView;
    private TextView titleTextView;
    /**
     * Starts empty, so a missing or empty play list makes onCreate close the screen.
     */
    private ArrayList<VideoItem> items = new ArrayList<>();
    private int itemIndex;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_direct_video_fullscreen);
        videoView = findViewById(R.id.video_view);
        titleTextView = findViewById(R.id.video_title);
        videoView.setMediaController(new MediaController(this));
        videoView.setOnCompletionListener(this);
        // Set before any exit path, so result 5 is returned even when the list is empty or a url
        // fetch fails.
        setResult(5);

        VideoPlayList playList = getIntent().getParcelableExtra("com.bradedex.xz_cidao.VAL_VIDEO_PLAY_LIST");
        if (playList != null && playList.getItems() != null) {
            items = playList.getItems();
        }
        if (items.isEmpty()) {
            finish();
            return;
        }
        playItem(0);
    }

    private void playItem(int index) {
        itemIndex = index;
        VideoItem item = items.get(index);
        titleTextView.setText(item.getTitle());
        if (TextUtils.isEmpty(item.getUrl())) {
            // The fetch task later applies its url to items[itemIndex], which stays correct
            // because the next item is only started from onCompletion.
            new VideoUrlFetchTask().execute(item.getDuration());
        } else {
            startPlaying(item.getUrl());
        }
    }

    private void startPlaying(String url) {
        videoView.setVideoPath(ZzvHolder.getIndex().getPlayablePath(url));
        videoView.start();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // For example, with 3 items, finishing index 1 plays index 2, and finishing index 2 closes
        // the screen because 3 < 3 is false.
        if (itemIndex + 1 < items.size()) {
            playItem(itemIndex + 1);
        } else {
            finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        videoView.pause();
    }

    private class VideoUrlFetchTask extends AsyncTask<Integer, String, Boolean> {
        /**
         * A one-element array that fetchVideoUrl fills as its output slot.
         */
        private final String[] videoUrl = new String[1];

        @Override
        protected Boolean doInBackground(Integer... vdataIds) {
            return SyncManagerHolder.getInstance().fetchVideoUrl(vdataIds[0], videoUrl);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // A fetch that finishes after the screen started closing is dropped.
            if (isFinishing()) {
                return;
            }
            if (result) {
                // The fetched url is stored on the item as well as played.
                items.get(itemIndex).setUrl(videoUrl[0]);
                startPlaying(videoUrl[0]);
            } else {
                AppUtils.showLongToast("视频地址获取失败");
                finish();
            }
        }
    }
}

/*
 * Keeps one shared MediaPlayer that plays a local audio file, either whole or as a millisecond
 * segment. When the file is not cached, it downloads it into a cache path first, and it reports
 * each state change by posting events to the default EventBus. Play requests set currentPath,
 * currentId and the seekStart/seekEnd bounds; resumeOrPlay then picks startPlayback for a whole
 * file, or seekAndPlay when seekEnd is greater than seekStart. Both release the previous player
 * first, and completion work goes through one Handler, so releasing the player also drops queued
 * completions. stop bumps stopCount so that downloads started earlier do not begin playback when
 * they finish.
 */
package com.bradedex.xz_cidao.tool;

import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;

import com.bradedex.xz_cidao.CiDaoApplication;
import com.bradedex.xz_cidao.ui.event.UiStateHolders;

import app.data.Downloader;
import app.data.ErrorState;
import app.data.FileHelper;
import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class AudioPlayer {
    /**
     * Created by the first getInstance call and returned by every later one.
     */
    private static AudioPlayer instance;
    protected MediaPlayer mediaPlayer;
    protected String currentPath;
    /**
     * Id of the item being played or requested; -1 after stop and for the id-less play and
     * playRemote calls. Downloads compare against it to drop stale results, and getDuration and
     * getPosition treat id 0 specially.
     */
    protected int currentId;
    /**
     * Set only by pause and cleared by every new play request and by stop; playWithId uses it to
     * resume the existing player instead of rebuilding it.
     */
    protected boolean paused = false;
    /**
     * Created with no Looper argument, so it posts to the looper of the thread that first calls
     * getInstance, and completion handling runs there.
     */
    Handler handler = new Handler();

    private AudioPlayer() {
        mediaPlayer = null;
        currentPath = "";
        currentId = -1;
    }

    public static AudioPlayer getInstance() {
        if (instance == null) {
            instance = new AudioPlayer();
        }
        return instance;
    }

    /**
     * Maps a remote URL to its cache file path; playUrl checks it for an existing copy and
     * DownloadTask saves into it.
     */
    public static String resolvePath(String url) {
        return AppUtils.getVcachePath(url);
    }

    /**
     * Shared end step for natural completion, player errors and the segment timer reaching
     * seekEnd; the player is released before posting, so listeners already see isPlaying() as
     * false.
     */
    private Runnable completionRunnable = new Runnable() {
        @Override
        public void run() {
            releasePlayer();
            EventBus.getDefault().post(
                    new UiStateHolders.PlaybackCompletedEvent(currentId));
        }
    };
    /**
     * Polls the position every 10 ms during segment playback; cancelled on each new play and in
     * releasePlayer.
     */
    Timer progressTimer = null;
    /**
     * Segment bounds in milliseconds of the file's timeline; segment mode is on only while seekEnd
     * is greater than seekStart, and 0/0 means the whole file.
     */
    private int seekStart = 0;
    private int seekEnd = 0;
    /**
     * Incremented on every stop; each DownloadTask records the value when created and plays only
     * if it is unchanged when its download finishes.
     */
    private int stopCount = 0;

    /**
     * Removing all handler callbacks also drops completion posts already queued for the old
     * player, so a late completion cannot release a newly created one. Nulling the field
     * afterwards makes every later check see no player.
     */
    private void releasePlayer() {
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }

        if (progressTimer != null) {
            progressTimer.cancel();
            progressTimer = null;
        }

        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * Returns 0 unless a player is actually playing, so it is also 0 while paused. For id 0 in
     * segment mode, the segment length is returned: seekStart 1500 and seekEnd 4000 give 2500.
     */
    public int getDuration() {

        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            if (currentId == 0 && seekStart < seekEnd) {
                return seekEnd - seekStart;
            } else {
                return mediaPlayer.getDuration();
            }
        }
        return 0;
    }

    /**
     * Same rules as getDuration; for id 0 in segment mode, the position is relative to seekStart,
     * so a player at 2000 with seekStart 1500 reports 500.
     */
    public int getPosition() {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            if (currentId == 0 && seekStart < seekEnd) {
                return mediaPlayer.getCurrentPosition() - seekStart;
            } else {
                return mediaPlayer.getCurrentPosition();
            }
        }

        return 0;
    }

    public boolean isPlaying() {
        return mediaPlayer != null && mediaPlayer.isPlaying();
    }

    public boolean isPlayingId(int id) {
        return mediaPlayer != null && mediaPlayer.isPlaying()
                && currentId == id;
    }

    /**
     * Pauses only the matching id while it plays; the paused flag lets a later playWithId with the
     * same path and id resume from this position.
     */
    public void pause(int nId) {
        if (mediaPlayer != null && currentId == nId &&
                mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            paused = true;
            EventBus.getDefault().post(
                    new UiStateHolders.PlaybackPausedEvent(currentId));
        }
    }

    /**
     * Both branches build a new player from currentPath, so this never resumes a paused one.
     */
    public void resumeOrPlay() {
        if (seekEnd > seekStart) {
            seekAndPlay();
        } else {
            startPlayback();
        }
    }

    /**
     * A cached copy is played from disk. Otherwise the file is downloaded first when
     * FileHelper.checkPermission passes, or a toast is shown and nothing plays. Equal segStart and
     * segEnd, such as 0 and 0, play the whole file.
     */
    public void playUrl(String url, int segStart, int segEnd, int id) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        File audioFile = new File(resolvePath(url));
        if (audioFile.exists()) {
            playSegment(audioFile.getAbsolutePath(), segStart, segEnd, id);
        } else {
            if (FileHelper.checkPermission(CiDaoApplication.getAppContext())) {
                playRemoteSegment(url, segStart, segEnd, id);
            } else {
                AppUtils.showLongToast("检测到当前无网络连接");
                return;
            }
        }
    }

    public void play(String localPath) {
        playWithId(localPath, -1);
    }

    /**
     * Cancelling the timer and zeroing the bounds first means this request always leaves segment
     * mode, whether it resumes or restarts.
     */
    public void playWithId(String localPath, int id) {
        if (progressTimer != null) {
            progressTimer.cancel();
            progressTimer = null;
        }
        seekStart = 0;
        seekEnd = 0;
        // Resuming needs a live player, the same id, the paused flag and the same path; any
        // mismatch restarts from the beginning. localPath must not be null here.
        if (mediaPlayer != null && currentId == id && paused
                && localPath.equals(currentPath)) {
            paused = false;
            mediaPlayer.start();
            EventBus.getDefault().post(
                    new UiStateHolders.PlaybackStartedEvent(currentId, mediaPlayer.getDuration(), mediaPlayer.getCurrentPosition()));
        } else {
            // With the bounds zeroed above, resumeOrPlay goes to startPlayback.
            currentPath = localPath;
            currentId = id;
            paused = false;
            resumeOrPlay();
        }
    }

    // Use MediaPlayer to play a file from the start point to the end point
    public void playSegment(String localPath, int start, int end, int id) {
        // The bounds are stored before resumeOrPlay, which reads them to choose seeking playback.
        seekStart = start;
        seekEnd = end;
        currentPath = localPath;
        currentId = id;
        paused = false;
        resumeOrPlay();
    }

    /**
     * Plays the whole file. An IOException posts PlaybackFailedEvent; a missing file is only logged.
     */
    protected void startPlayback() {
        if (TextUtils.isEmpty(currentPath)) {
            return;
        }

        // Releasing first keeps a single player alive and cancels the timer and queued completions
        // of the previous one.
        releasePlayer();

        mediaPlayer = new MediaPlayer();
        try {
            FileInputStream fileInputStream = new FileInputStream(currentPath);

            mediaPlayer.reset();

            // Closing the stream right after setDataSource is allowed, because the descriptor only
            // has to stay valid during that call.
            try {
                mediaPlayer.setDataSource(fileInputStream.getFD());
            } finally {
                fileInputStream.close();
            }
            // prepare blocks until the file is ready, so start can follow directly.
            mediaPlayer.prepare();
            mediaPlayer.setLooping(false);
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // Posted through the handler so the release and the event run on the handler's
                    // thread rather than inside the player callback.
                    handler.post(completionRunnable);
                }
            });
            mediaPlayer.start();
            EventBus.getDefault().post(new UiStateHolders.PlaybackStartedEvent(currentId, mediaPlayer.getDuration(), mediaPlayer.getCurrentPosition()));

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
            EventBus.getDefault()
                    .post(new UiStateHolders.PlaybackFailedEvent(currentId));
        }
    }

    protected void seekAndPlay() {
        if (TextUtils.isEmpty(currentPath)) {
            return;
        }
        // Without a positive-length segment there is nothing to seek to, so the call does nothing;
        // resumeOrPlay never calls it in that case.
        if (seekEnd <= seekStart) {
            return;
        }
        releasePlayer();

        mediaPlayer = new MediaPlayer();
        try {
            FileInputStream fileInputStream = new FileInputStream(currentPath);
            mediaPlayer.reset();
            try {
                mediaPlayer.setDataSource(fileInputStream.getFD());
            } finally {
                fileInputStream.close();
            }
            mediaPlayer.prepare();
            mediaPlayer.setLooping(false);
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    handler.post(completionRunnable);
                }
            });
            // Playback starts only after the seek to seekStart finishes, so the segment never
            // plays from the file's beginning. The event carries the segment length and the offset
            // into it: seekStart 1500, seekEnd 4000 and a position of 1500 give 2500 and 0.
            mediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
                @Override
                public void onSeekComplete(MediaPlayer mp) {
                    mediaPlayer.start();
                    EventBus.getDefault().post(
                            new UiStateHolders.PlaybackStartedEvent(currentId, seekEnd - seekStart, mediaPlayer.getCurrentPosition() - seekStart));
                    if (seekEnd > seekStart) {
                        if (progressTimer != null) {
                            progressTimer.cancel();
                            progressTimer = null;
                        }
                        // Captures this player so that a timer post arriving after a newer player
                        // replaced it does not end the newer playback.
                        final MediaPlayer segmentPlayer = mp;
                        progressTimer = new Timer();
                        // Runs on the Timer's own thread every 10 ms. The end is detected there,
                        // but completion is handed to the handler. Several posts may queue before
                        // release; after the first one, the field no longer matches segmentPlayer,
                        // and releasePlayer also clears the queue.
                        progressTimer.scheduleAtFixedRate(new TimerTask() {
                            @Override
                            public void run() {
                                try {
                                    int mSecondPlayed = mediaPlayer
                                            .getCurrentPosition();
                                    if (mSecondPlayed >= seekEnd) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (mediaPlayer == segmentPlayer) {
                                                    completionRunnable.run();
                                                }
                                            }
                                        });
                                    }
                                } catch (Exception e) {
                                    // A tick racing with release can find the player null or
                                    // already released; the exception is logged and that tick is
                                    // skipped.
                                    e.printStackTrace();
                                    return;
                                }
                            }
                        }, 0, 10);
                    }

                }
            });
            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    // Returning false leaves the error unhandled, which makes MediaPlayer call the
                    // completion listener, so an error ends playback through completionRunnable.
                    return false;
                }
            });
            // The seek is asynchronous; the seek-complete listener above continues the work.
            mediaPlayer.seekTo(seekStart);
        } catch (Exception e) {
            // Any setup failure frees the new player and reports PlaybackFailedEvent for the
            // current id.
            e.printStackTrace();
            mediaPlayer.release();
            mediaPlayer = null;
            EventBus.getDefault()
                    .post(new UiStateHolders.PlaybackFailedEvent(currentId));
        }
    }

    public void playRemote(String url) {
        playRemoteWithId(url, -1);
    }

    /**
     * currentPath is left unchanged; DownloadTask supplies the downloaded path when it finishes.
     */
    public void playRemoteWithId(String url, int id) {
        seekStart = 0;
        seekEnd = 0;
        currentId = id;
        new DownloadTask(currentId, false).execute(url);
    }

    public void playRemoteSegment(String url, int start, int end, int id) {
        seekStart = start;
        seekEnd = end;
        currentId = id;
        new DownloadTask(currentId, false).execute(url);
    }

    /**
     * bCached makes the download post AudioCachedEvent with its result, in addition to any
     * playback.
     */
    public void playRemoteSegmentCached(String url, int start, int end, int id, boolean bCached) {
        seekStart = start;
        seekEnd = end;
        currentId = id;
        new DownloadTask(currentId, bCached).execute(url);
    }

    public void playRemoteCached(String url, int id, boolean bCached) {
        seekStart = 0;
        seekEnd = 0;
        currentId = id;
        new DownloadTask(currentId, bCached).execute(url);
    }

    /**
     * Bumping stopCount and clearing currentId both make pending DownloadTasks drop their result.
     */
    public void stop() {
        releasePlayer();
        stopCount++;
        currentId = -1;
        paused = false;
    }

    private class DownloadTask extends AsyncTask<String, Void, Boolean> {
        protected String localPath;
        protected int requestId;
        protected boolean cacheEnabled = false;
        /**
         * Initialised when the task is created, capturing how many stops had happened at request
         * time.
         */
        protected int requestStopCount = stopCount;

        public DownloadTask(int id, boolean cacheId) {
            requestId = id;
            cacheEnabled = cacheId;
        }

        @Override
        protected Boolean doInBackground(String... urls) {
            String url = urls[0];
            String savePath = resolvePath(url);

            boolean ok = Downloader.downloadFile(url, savePath);
            if (ok) {
                localPath = savePath;
                return true;
            } else {
                localPath = null;
                File tmpfile = new File(savePath);
                AppUtils.deleteFileIfExists(tmpfile);

                AppUtils.logDebug(ErrorState.getErrorDetail());
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (cacheEnabled) {
                EventBus.getDefault().post(
                        new UiStateHolders.AudioCachedEvent(result));
            }
            if (currentId != requestId || requestStopCount != stopCount) {
                return;
            }
            if (!TextUtils.isEmpty(localPath)) {
                if (seekEnd > seekStart) {
                    playSegment(localPath, seekStart, seekEnd, requestId);
                } else {
                    playWithId(localPath, requestId);
                }
            } else {
                EventBus.getDefault().post(
                        new UiStateHolders.PlaybackFailedEvent(requestId));
            }
        }
    }
}

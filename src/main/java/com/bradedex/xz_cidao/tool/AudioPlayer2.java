/*
 * Plays audio files through one shared MediaPlayer, and can first download a remote file into a
 * cache file named by the MD5 of its URL. Each playback carries a request id, and currentId marks
 * the one that owns the player. Position, duration, pause and seek calls with another id do
 * nothing or return 0, and a finished download plays only if its id is still current. prepareAsync
 * and its shorter forms run AudioLoadTask, whose onPostExecute calls play; play either resumes a
 * paused player or builds a new one in startPlayback. Playback changes are posted on the default
 * EventBus as UiStateHolders events.
 */
package com.bradedex.xz_cidao.tool;

import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.bradedex.xz_cidao.ui.event.UiStateHolders;

import de.greenrobot.event.EventBus;

import app.data.ErrorState;
import app.data.Downloader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class AudioPlayer2 {

    private static AudioPlayer2 instance = null;
    protected MediaPlayer player = null;
    protected boolean paused = false;
    /**
     * Read by the completion listener: when true, the player is released after playing to the end,
     * so a later play call has to build a new one.
     */
    protected boolean releaseOnComplete = true;
    protected String currentPath = "";
    protected int currentId = -1; // -1: has stopped.
    private AudioPlayer2() {

    }

    public static AudioPlayer2 getInstance() {
        if (instance == null) {
            instance = new AudioPlayer2();
        }
        return instance;
    }

    /**
     * Formats each byte as two lowercase hex digits. %x on a byte gives its unsigned value, so -1
     * becomes "ff" and a 16-byte MD5 digest becomes 32 characters.
     */
    static String toHex(byte[] bytes) {
        StringBuffer stringBuffer = new StringBuffer();
        for (byte b : bytes) {
            stringBuffer.append(String.format("%02x", b));
        }
        return stringBuffer.toString();
    }

    /**
     * Hashes the default-charset bytes of s. Used to turn a URL into a fixed-length cache file
     * name.
     */
    static String md5(String s) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] bytes = digest.digest(s.getBytes());
            return toHex(bytes);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private void releasePlayer() {
        // Stopping and resetting before release returns the player to idle. Clearing the field
        // makes the null checks elsewhere treat playback as absent.
        if (player != null) {
            player.stop();
            player.reset();
            player.release();
            player = null;
        }
    }

    public int getCurrentPosition(int requestId) {
        return currentId == requestId && player != null ? player.getCurrentPosition() : 0;
    }

    public int getDuration(int requestId) {
        return currentId == requestId && player != null ? player.getDuration() : 0;

    }

    public boolean isPlaying() {
        return player != null && player.isPlaying();
    }

    public boolean isPlayingId(int requestId) {
        return isPlaying() && currentId == requestId;
    }

    public void pause(int requestId) {
        if (player != null && currentId == requestId && player.isPlaying()) {
            player.pause();
            paused = true;
            EventBus.getDefault().post(new UiStateHolders.PlaybackPausedEvent(currentId));
        }
    }

    public void play(String localPath) {
        play(localPath, -1);
    }

    public void play(String localPath, int requestId) {
        play(localPath, requestId, true);
    }

    public void play(String localPath, int requestId, boolean releaseOnComplete) {
        this.releaseOnComplete = releaseOnComplete;
        // Resuming needs the same id, the same path and a paused player. Any difference starts
        // fresh playback from the beginning of localPath.
        if (player != null && currentId == requestId && paused && localPath.equals(currentPath)) {
            // restart the paused state.
            paused = false;
            player.start();
            EventBus.getDefault().post(new UiStateHolders.PlaybackStartedEvent(currentId, player.getDuration(), player.getCurrentPosition()));
        } else {
            currentPath = localPath;
            currentId = requestId;
            paused = false;
            startPlayback();
        }
    }

    protected void startPlayback() {
        if (TextUtils.isEmpty(currentPath)) {
            return;
        }
        // The previous player is released first, so only one MediaPlayer exists at a time.
        releasePlayer();
        player = new MediaPlayer();
        try {
            FileInputStream fis = new FileInputStream(currentPath);
            try {
                player.setDataSource(fis.getFD());
            } finally {
                // MediaPlayer permits closing the descriptor once setDataSource has returned.
                fis.close();
            }
            // prepare blocks until the file is ready, so getDuration is valid when the started
            // event is posted below.
            player.prepare();
            player.setLooping(false);
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // currentId is read when playback ends, so the event carries whichever id is
                    // current at that moment.
                    if (releaseOnComplete)
                        releasePlayer();
                    EventBus.getDefault().post(new UiStateHolders.PlaybackCompletedEvent(currentId));
                }
            });
            player.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
                @Override
                public void onSeekComplete(MediaPlayer mp) {
                    // need to resume paused play.
                    player.start();
                    EventBus.getDefault().post(new UiStateHolders.PlaybackStartedEvent(currentId, player.getDuration(), player.getCurrentPosition()));

                }
            });
            player.start();
            EventBus.getDefault().post(new UiStateHolders.PlaybackStartedEvent(currentId, player.getDuration(), player.getCurrentPosition()));
        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
            EventBus.getDefault().post(new UiStateHolders.PlaybackFailedEvent(currentId));
        }
    }

    public void loadFile(String localPath) {
        loadFileWithId(localPath, -1);
    }

    public void loadFileWithId(String localPath, int requestId) {
        loadFileNotify(localPath, requestId, false);
    }

    public void loadFileNotify(String localPath, int requestId, boolean notify) {
        prepareAsync(localPath, requestId, notify, true);
    }

    public void prepareAsync(String localPath, int requestId, boolean notify, boolean releaseOnComplete) {
        // Setting currentId before the download starts makes every earlier task's id stale, so
        // only the latest request plays when its download finishes.
        currentId = requestId;
        this.releaseOnComplete = releaseOnComplete;
        AudioLoadTask task = new AudioLoadTask(currentId, notify);
        task.execute(localPath);
    }

    public void seekTo(int requestId, int msec) {
        if (currentId == requestId && player != null) {
            player.seekTo(msec);
        }
    }

    public void stop() {
        releasePlayer();
        // Resetting to -1 makes pending AudioLoadTasks skip playback, except those whose own id is
        // -1, as with loadFile.
        currentId = -1;
        paused = false;
        releaseOnComplete = true;
    }

    /**
     * Downloads url into the cache without playing it: the task's id is never a current one.
     */
    public static void prefetch(String url) {
        getInstance().new AudioLoadTask(-2, false).execute(url);
    }

    public static void deleteCache(String url) {
        File cacheFile = new File(AppUtils.getVcacheDir(), md5(url));
        if (cacheFile.exists()) {
            cacheFile.delete();
        }
    }

    public static String getCachePath(String url) {
        File cacheFile = new File(AppUtils.getVcacheDir(), md5(url));
        return cacheFile.getAbsolutePath();
    }

    private class AudioLoadTask extends AsyncTask<String, Void, Boolean> {

        protected int requestId;
        protected String localPath;
        protected boolean notifyResult = false;

        public AudioLoadTask(int id, boolean notify) {
            requestId = id;
            notifyResult = notify;
        }

        @Override
        protected Boolean doInBackground(String... paths) {
            // The string given to execute is used as a remote path. Its download lands at
            // getCachePath of that string.
            String remotePath = paths[0];
            String localPath = getCachePath(remotePath);
            if (Downloader.downloadFile(remotePath, localPath)) {
                this.localPath = localPath;
                return true;
            }
            // On failure the partly written cache file is removed and localPath is left null,
            // which onPostExecute turns into a PlaybackFailedEvent.
            this.localPath = null;
            AppUtils.deleteFileIfExists(new File(localPath));
            AppUtils.logDebug(ErrorState.getErrorMessage());
            return false;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // The cached event is posted before the id check, so a superseded request still
            // reports its download result.
            if (notifyResult) {
                // Ready to play notification.
                EventBus.getDefault().post(new UiStateHolders.AudioCachedEvent(success));
            }
            if (currentId != requestId) {
                // current id changed! somebody wants to play something new.
                return;
            }
            if (!TextUtils.isEmpty(localPath)) {
                // only play when local path is available.
                play(localPath, requestId, releaseOnComplete);
            } else {
                // report an error for this request id.
                EventBus.getDefault().post(new UiStateHolders.PlaybackFailedEvent(requestId));
            }
        }
    }
}

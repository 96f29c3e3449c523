/*
 * Maps effect ids to files in the data cache directory and plays them with a MediaPlayer, unless
 * the user preference turns effects off. playSound builds the path, and playPath checks that the
 * file exists and rebuilds the player. The completion listener then frees the player once the
 * sound ends.
 */
package com.bradedex.xz_cidao.tool;

import android.media.MediaPlayer;

import app.data.FileHelper;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Plays short effect files from FileHelper.getDataCacheDir(), one at a time per instance; each new
 * sound stops the previous one.
 */
public class SoundEffectPlayer {
    /**
     * Effect ids accepted by playSound; SOUND_0 has no matching case, so it plays nothing.
     */
    public static final int SOUND_0 = 0;
    public static final int SOUND_1 = 1;
    public static final int SOUND_2 = 2;
    public static final int SOUND_3 = 3;
    public static final int SOUND_4 = 4;
    public static final int SOUND_5 = 5;
    public static final int SOUND_6 = 6;
    public static final int SOUND_7 = 7;
    public static final int SOUND_8 = 8;
    public static final int SOUND_9 = 9;
    public static final int SOUND_201 = 201;

    /**
     * File names under FileHelper.getDataCacheDir(). Ids 1 to 6 use the file of the same number,
     * SOUND_7, SOUND_8 and SOUND_9 use 8.dat, 9.dat and 10.dat, and SOUND_201 uses 201.dat.
     */
    public static final String SOUND_FILE_1 = "1.dat";
    public static final String SOUND_FILE_2 = "2.dat";
    public static final String SOUND_FILE_3 = "3.dat";
    public static final String SOUND_FILE_4 = "4.dat";
    public static final String SOUND_FILE_5 = "5.dat";
    public static final String SOUND_FILE_6 = "6.dat";
    public static final String SOUND_FILE_7 = "7.dat";
    public static final String SOUND_FILE_8 = "8.dat";
    public static final String SOUND_FILE_9 = "9.dat";
    public static final String SOUND_FILE_10 = "10.dat";
    public static final String SOUND_FILE_201 = "201.dat";

    protected MediaPlayer mediaPlayer = null;

    /**
     * Used both by stop and by the completion listener; nulling the field makes isPlaying return
     * false afterwards.
     */
    private void releaseMediaPlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    public boolean isPlaying(){
        if (mediaPlayer != null) {
            return mediaPlayer.isPlaying();
        }
        return false;
    }

    public void playSound(int soundId) {
        // Checked before any path is built, so muted effects cost no file access.
        if (UserPrefs.isCloseVoiceEffect()) {
            return;
        }
        // Stays empty for unknown ids, which playPath treats as nothing to play.
        String localPath = "";
        switch (soundId) {
            case SoundEffectPlayer.SOUND_1:
                localPath = FileHelper.getDataCacheDir()
                        + "/" + SoundEffectPlayer.SOUND_FILE_1;
                break;
            case SoundEffectPlayer.SOUND_2:
                localPath = FileHelper.getDataCacheDir()
                        + "/" + SoundEffectPlayer.SOUND_FILE_2;
                break;
            case SoundEffectPlayer.SOUND_3:
                localPath = FileHelper.getDataCacheDir()
                        + "/" + SoundEffectPlayer.SOUND_FILE_3;
                break;
            case SoundEffectPlayer.SOUND_4:
                localPath = FileHelper.getDataCacheDir()
                        + "/" + SoundEffectPlayer.SOUND_FILE_4;
                break;
            case SoundEffectPlayer.SOUND_5:
                localPath = FileHelper.getDataCacheDir()
                        + "/" + SoundEffectPlayer.SOUND_FILE_5;
                break;
            case SoundEffectPlayer.SOUND_6:
                localPath = FileHelper.getDataCacheDir()
                        + "/" + SoundEffectPlayer.SOUND_FILE_6;
                break;
            case SoundEffectPlayer.SOUND_7:
                localPath = FileHelper.getDataCacheDir()
                        + "/" + SoundEffectPlayer.SOUND_FILE_8;
                break;
            case SoundEffectPlayer.SOUND_8:
                localPath = FileHelper.getDataCacheDir()
                        + "/" + SoundEffectPlayer.SOUND_FILE_9;
                break;
            case SoundEffectPlayer.SOUND_9:
                localPath = FileHelper.getDataCacheDir()
                        + "/" + SoundEffectPlayer.SOUND_FILE_10;
                break;
            case SoundEffectPlayer.SOUND_201:
                localPath = FileHelper.getDataCacheDir()
                        + "/" + SoundEffectPlayer.SOUND_FILE_201;
            default:
                break;
        }
        playPath(localPath);
    }

    protected void playPath(String localPath) {
        // Empty paths and missing files return early without touching the current player, so an
        // unknown id does not cut off a sound in progress.
        if (localPath.length() == 0) {
            return;
        }
        if (!FileHelper.fileExists(localPath)) {
            return;
        }
        releaseMediaPlayer();

        mediaPlayer = new MediaPlayer();
        try {
            FileInputStream fileInputStream = new FileInputStream(localPath);
            try {
                // The stream may be closed once setDataSource returns, because the descriptor only
                // has to stay valid during that call.
                mediaPlayer.setDataSource(fileInputStream.getFD());
            } finally {
                fileInputStream.close();
            }
            mediaPlayer.prepare();
            mediaPlayer.setLooping(false);
            // Releasing on completion means a finished effect holds no player resources.
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    releaseMediaPlayer();
                }
            });
            mediaPlayer.start();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void stop(){
        releaseMediaPlayer();
    }
}

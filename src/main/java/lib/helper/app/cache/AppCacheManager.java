package lib.helper.app.cache;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.bradedex.xz_cidao.base.NoteBookManager;
import com.bradedex.xz_cidao.tool.AppUtils;
import com.bradedex.xz_cidao.ui.event.UiStateHolders;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayDeque;

import de.greenrobot.event.EventBus;

/**
 * Speaks words and sentences from the voice data of the open notebook (NoteBook.GetVocData), one
 * at a time. The play calls return 1 when the text has voice data and playback started, 0
 * otherwise. When a play that asked to be reported ends, CanvasSettledEvent is posted, so a screen
 * can move on after the voice; a play that returned 0 posts nothing.
 */
public class AppCacheManager {
    private static AppCacheManager instance;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ArrayDeque<String> queue = new ArrayDeque<>();
    private MediaPlayer mediaPlayer;
    /** Pause before playDelayed starts and between queued texts, in ms. */
    private int delay;

    public static synchronized AppCacheManager getInstance() {
        if (instance == null) {
            instance = new AppCacheManager();
        }
        return instance;
    }

    /**
     * Stops what is playing and plays text. With notify, CanvasSettledEvent is posted when it ends.
     */
    public int play(String text, boolean notify) {
        stop();
        return start(text, notify) ? 1 : 0;
    }

    public int play(String text) {
        return play(text, true);
    }

    public void setDelay(int ms) {
        delay = ms;
    }

    /**
     * Plays text after the delay; returns 0 at once when it has no voice data.
     */
    public int playDelayed(final String text) {
        stop();
        if (voiceOf(text).length == 0) {
            return 0;
        }
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                start(text, true);
            }
        }, delay);
        return 1;
    }

    /**
     * Plays text now when nothing plays, else after the current text and the delay.
     */
    public void enqueue(String text) {
        if ((mediaPlayer != null && mediaPlayer.isPlaying()) || !queue.isEmpty()) {
            queue.add(text);
        } else {
            start(text, true);
        }
    }

    /**
     * Stops playback and drops queued and delayed texts.
     */
    public void stop() {
        queue.clear();
        handler.removeCallbacksAndMessages(null);
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
        }
    }

    /**
     * Stops and frees the player; the next play makes a new one.
     */
    public void release() {
        stop();
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    private byte[] voiceOf(String text) {
        if (TextUtils.isEmpty(text)) {
            return new byte[0];
        }
        byte[] voice = NoteBookManager.getNoteBook().GetVocData(text);
        return voice == null ? new byte[0] : voice;
    }

    private boolean start(String text, final boolean notify) {
        byte[] voice = voiceOf(text);
        if (voice.length == 0) {
            return false;
        }
        try {
            File file = new File(AppUtils.getCacheDir(), "word_voice.mp3");
            FileOutputStream out = new FileOutputStream(file);
            out.write(voice);
            out.close();
            if (mediaPlayer == null) {
                mediaPlayer = new MediaPlayer();
            }
            mediaPlayer.reset();
            FileInputStream in = new FileInputStream(file);
            mediaPlayer.setDataSource(in.getFD());
            in.close();
            mediaPlayer.prepare();
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    onPlayed(notify);
                }
            });
            mediaPlayer.start();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private void onPlayed(boolean notify) {
        if (notify) {
            EventBus.getDefault().post(new UiStateHolders.CanvasSettledEvent());
        }
        if (!queue.isEmpty()) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!start(queue.poll(), true)) {
                        onPlayed(false);
                    }
                }
            }, delay);
        }
    }
}

/*
 * Plays a notebook's words aloud through one shared player. scheduleNext posts a delayed run of
 * startPlaying, which plays the current queue item from stored voice data or starts a
 * VoiceFetchTask to download it. onCompletion then steps through the queue, repeats it, or moves
 * to the next word via advanceOrStop. playState gates this loop: startPlaying and onCompletion do
 * nothing while paused or stopped, and pause and stop also drop any posted run. Listeners hear of
 * word, state, order, mode and strategy changes, and interval, repeat and strategy settings are
 * read from and written to UserPrefs.
 */
package com.bradedex.xz_cidao.module.player;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import app.data.Downloader;
import app.data.ErrorState;
import app.data.FileHelper;

import com.bradedex.voltmemomobile.PackCore.NoteBook;
import com.bradedex.xz_cidao.CiDaoApplication;
import com.bradedex.xz_cidao.base.LibaryHolder;
import com.bradedex.xz_cidao.base.NoteBookHolder;
import com.bradedex.xz_cidao.base.NoteBookManager;
import com.bradedex.xz_cidao.tool.AppUtils;
import com.bradedex.xz_cidao.tool.UserPrefs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class Player implements MediaPlayer.OnCompletionListener {

    public final static float DEFAULT_SPEED = 1f;

    /**
     * Values of playState; STATE_PLAYING is set by scheduleNext and lasts through the wait before
     * a play, which is what isScheduled reports.
     */
    public static final int STATE_STOPPED = 1;
    public static final int STATE_PAUSED  = 2;
    public static final int STATE_PLAYING = 3;

    //Singleton instance
    private static volatile Player instance;

    /**
     * Passed to MediaPlayer.setWakeMode so the CPU stays awake while audio plays with the screen
     * off.
     */
    private static final int WAKE_LOCK_MODE = PowerManager.PARTIAL_WAKE_LOCK;

    //Tracker for playing status
    private boolean playing;

    //Mode of playing words
    private PlayMode playMode;

    /**
     * Stays null until getGroupStrategy loads it from UserPrefs; it decides which items each
     * PlaybackQueue holds.
     */
    private GroupStrategy groupStrategy;

    //Player state
    private int playState = STATE_STOPPED;

    //Current position item in notebook
    private int position = 0;

    //Number of repeated play on current word
    private int repeatCount = -1;
    /**
     * Full passes made through the current word's queue; onCompletion compares it with
     * getRepeatCount, and every position change resets it to 0.
     */
    private int completedRounds = 0;

    /**
     * A value of 0 or less makes getPlaybackSpeed reload it from UserPrefs; getDelayMillis
     * multiplies it by 1000 to get the wait between items.
     */
    private float   playbackSpeed = -1f;

    /**
     * Supplies the words, their visible count and the word at each position; voice data is read
     * from NoteBookManager's notebook instead.
     */
    private NoteBook book;

    private MediaPlayer mediaPlayer;
    private AudioManager audioManager;

    private List<PlaybackListener> listeners;

    /**
     * Items for the word at position; null makes the next use rebuild it, which is how position
     * and strategy changes reach it.
     */
    private PlaybackQueue queue;

    /**
     * One-shot flag: the next getDelayMillis returns 0 and clears it, so a skipped or
     * just-downloaded item plays without the usual wait.
     */
    private boolean skipDelay = false;

    //Execute the delay task
    private Handler handler;

    //Latest voice fetch; results of earlier fetches are ignored
    private VoiceFetchTask pendingFetch;

    /**
     * Every focus loss handled here pauses, which also drops any posted play; only a permanent
     * loss also gives up focus, so the next startPlaying must request it again.
     */
    private AudioManager.OnAudioFocusChangeListener focusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)
            {
                pause();
            }
            else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                audioManager.abandonAudioFocus(focusListener);
                pause();
            }
            else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK)
            {
                pause();
            }
        }
    };

    /**
     * playMode is set before getRepeatCount runs; with the default LOOP that call returns 1
     * without touching the field, so repeatCount stays -1 until read from UserPrefs in LIST mode.
     * The Handler binds to the looper of the thread that builds the instance, and all posted plays
     * run there.
     */
    private Player(Context context)
    {
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setWakeMode(context, WAKE_LOCK_MODE);
        mediaPlayer.setOnCompletionListener(this);

        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        playMode = PlayMode.getDefault();
        repeatCount = getRepeatCount();
        playbackSpeed = getPlaybackSpeed();
        groupStrategy = getGroupStrategy();

        listeners = new ArrayList<>();

        handler = new Handler();
    }

    /**
     * Double-checked locking on the volatile field creates one shared Player; the context is only
     * used for that creation, and after release a new instance is built.
     */
    public static Player getInstance(Context context)
    {
        if (instance == null)
        {
            synchronized (Player.class)
            {
                if (instance == null)
                {
                    instance = new Player(context);
                }
            }
        }
        return instance;
    }

    /**
     * Never creates an instance, so it returns null before the first getInstance and after
     * release.
     */
    public static Player peekInstance() {
        return instance;
    }

    /**
     * A wait applies only while STATE_PLAYING with no pending skip: an interval of 2 gives 2000
     * ms. Otherwise it returns 0 and clears skipDelay, so one skip covers exactly one scheduling.
     */
    private long getDelayMillis() {
        if (!skipDelay && isScheduled()) {
            return (long)(getPlaybackSpeed() * 1000);
        }

        skipDelay = false;
        return 0;
    }

    /**
     * Reorders the visible list only for the two known notebooks; any other book keeps its order.
     * For NoteBookManager's book, the hash order list named after the book's base name is applied,
     * and RetreatShowLevel runs only if that file exists and the selection succeeds.
     */
    private void applyBookOrder() {
        if (book == NoteBookHolder.getInstance()) {
            book.RestartShowEnd();
            book.SortReverse(0, book.Size(), 9);
        } else
        if (book == NoteBookManager.getNoteBook()) {
            //Apply the saved order list of this book, if there is one
            String book_name = FileHelper.getBaseName(book.GetBookName());
            String book_order_path = AppUtils.getOrderListPath(book_name);
            boolean success = false;
            if (FileHelper.fileExists(book_order_path)) {
                success = book.SelectWithHashOrderList(book_order_path);
            }

            if (success)
            {
                book.RetreatShowLevel();
            }
       }
    }

    private void shuffleBook() {
        book.BookShuffle();
    }

    private void notifyPlayModeChanged(PlayMode playMode) {
        for(PlaybackListener listener : listeners) {
            listener.onPlayModeChanged(playMode);
        }
    }

    private void notifyGroupStrategy(GroupStrategy groupStrategy) {
        for(PlaybackListener listener : listeners) {
            listener.onGroupStrategyChanged(groupStrategy);
        }
    }

    private void notifyPlayStateChanged(int playState) {
        for(PlaybackListener listener : listeners) {
            listener.onPlayStateChanged(playState);
        }
    }

    private void notifyPlayingChanged(boolean playing) {
        for(PlaybackListener listener : listeners) {
            listener.onPlayingChanged(playing);
        }
    }

    private void notifyWordChanged(int pos, String word) {
        for(PlaybackListener listener : listeners) {
            listener.onWordChanged(pos, word);
        }
    }

    /**
     * Listeners hear only real changes; setting the same state again notifies nothing.
     */
    private void setPlayState(int playState) {
        if (playState != this.playState) {
            this.playState = playState;
            notifyPlayStateChanged((playState));
        }
    }

    /**
     * The paused state is set first, so a running play or a finishing download sees it and does
     * not continue; clearing the handler cancels any posted next play.
     */
    public void pause() {
        setPlayState(STATE_PAUSED);

        if(handler != null) {
            handler.removeCallbacksAndMessages(null);
        }

        if(mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
    }

    /**
     * getDelayMillis is evaluated as the postDelayed argument, before setPlayState runs, so a call
     * from a paused or stopped player plays at once while later items wait the interval. Earlier
     * posted plays are removed first, so at most one is pending.
     */
    public void scheduleNext() {

        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // A false result means nothing will call onCompletion for this item, so the
                // runnable moves on itself with no wait, e.g. after refused focus or a word
                // without voice.
                if (!startPlaying())
                {
                    skipDelay = true;
                    onCompletion(mediaPlayer);
                }
            }
        }, getDelayMillis());

        setPlayState(STATE_PLAYING);
    }

    /**
     * Clearing queue and completedRounds gives the next word its own queue and round count; stops
     * when LIST mode is at its last word or the book is empty.
     */
    public void advanceOrStop() {
        queue = null;
        completedRounds = 0;
        if (hasNextWord())
        {
            moveToNext();
            scheduleNext();
        } else {
            stop();
        }
    }

    public void setNoteBook(NoteBook book) {
        this.book = book;
    }

    public void addListener(PlaybackListener listener) {
        listeners.add(listener);
    }

    public void removeListener(PlaybackListener listener) {
        listeners.remove(listener);
    }

    /**
     * Resets state to the sentinels, frees the MediaPlayer and clears the singleton, so this
     * object is not reused and the next getInstance builds a fresh one.
     */
    public void release() {
        playState = STATE_STOPPED;
        queue = null;
        position = 0;
        completedRounds = 0;
        repeatCount = -1;
        playbackSpeed = -1;
        skipDelay = false;

        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }

        if (audioManager != null) {
            audioManager.abandonAudioFocus(focusListener);
        }

        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }

        instance = null;
    }

    /**
     * The ordinal is persisted for getGroupStrategy to read back; an existing queue keeps its
     * items until it is next rebuilt.
     */
    public void setGroupStrategy(GroupStrategy strategy) {
        if (strategy != getGroupStrategy()) {
            this.groupStrategy = strategy;
            UserPrefs.setPlayGroupStrategy(strategy.ordinal());
            notifyGroupStrategy(strategy);
        }
    }

    public void setPlaybackSpeed(int speed) {
        if (speed != getPlaybackSpeed()) {
            this.playbackSpeed = speed;
            UserPrefs.setPlayWordsInterval(speed);
        }
    }

    public void setNoteBookAtStart(NoteBook book) {
        setNoteBook(book);
        setPosition(0);
    }

    /**
     * The playing flag records ordered (true) versus shuffled (false), as isOrdered returns it;
     * the book is reordered or shuffled only when the flag changes.
     */
    public void setOrdered(boolean playing) {
        if (this.playing != playing) {
            this.playing = playing;
            if (this.playing)
            {
                //Reorder the noteBook to follow required order
                applyBookOrder();
                notifyPlayingChanged(true);
            } else {
                //Shuffle the noteBook
                shuffleBook();
                notifyPlayingChanged(false);
            }
        }
    }

    /**
     * Mode changes are only held in memory and announced; a new instance starts with
     * PlayMode.getDefault.
     */
    public void setPlayMode(PlayMode playMode) {
        if (playMode != getPlayMode()) {
            this.playMode = playMode;
            notifyPlayModeChanged(playMode);
        }
    }

    /**
     * Drops the queue and round count so the next play builds items for the new word; the value is
     * not range-checked here, hasWordsToPlay resets an out-of-range one to 0.
     */
    public void setPosition(int position) {
        this.position = position;
        queue = null;
        completedRounds = 0;
    }

    /**
     * Compared with getRepeatCount, which gives 1 in LOOP mode, so setting 1 while in LOOP stores
     * nothing.
     */
    public void setRepeatCount(int repeatCount) {
        if (repeatCount != getRepeatCount()) {
            this.repeatCount = repeatCount;
            UserPrefs.setPlayWordsRepeat(repeatCount);
        }
    }

    /**
     * Counts the book's visible words (ShowSize), the range every position check uses; 0 with no
     * book.
     */
    public int getWordCount() {
        return book == null ? 0 : book.ShowSize();
    }

    //Plays the current queue item, fetching its voice data when missing
    public boolean startPlaying()
    {
        //Nothing to do while stopped or paused
        if (isStopped() || isPaused()) {
            // true here means nothing is needed, keeping the runnable from skipping ahead while
            // paused or stopped.
            return true;
        }

        // Forgetting the previous fetch makes its onPostExecute see pendingFetch != this and do
        // nothing, so a stale download never resumes playback.
        pendingFetch = null;

        //Look for audio focus
        int result = audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN);
        // Without focus nothing plays, and false makes the runnable skip to the next item at once.
        if (result != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            return false;
        }

        if (hasWordsToPlay()) {
            String queueItem = getCurrentQueueItem();
            // Covers both "" from an empty queue and null from a word or example that could not be
            // loaded.
            if (TextUtils.isEmpty(queueItem)) {
                return false;
            }

            // The stripped word is used for display and lookup; the tagged item is kept for the
            // download, where the tag selects the language.
            String word = VoiceUrls.stripLanguageTag(queueItem);
            notifyWordChanged(getPosition(), word);

            NoteBook nb = NoteBookManager.getNoteBook();
            byte[] voc = nb.GetVocData(word);

            if (voc.length != 0) {
                try {
                    // Each play overwrites the same cache file, which playFile then opens; the
                    // catch blocks also turn any exception from playFile into false.
                    String voice= FileHelper.getCacheRoot() + "/voice.mp3";
                    File f = new File(voice);
                    f.createNewFile();
                    FileOutputStream vs = new FileOutputStream(f.getPath());
                    vs.write(voc);
                    vs.close();
                    boolean exist = new File(voice).exists();
                    //Play this audio
                    return playFile(voice);
                } catch (IOException e) {
                    e.printStackTrace();
                    e.getMessage();
                    return false;
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }
            } else {

                // Missing voice is downloaded only when the permission check passes and the
                // notebook lists voice for the word; otherwise false skips the word.
                if (FileHelper.checkPermission(CiDaoApplication.getAppContext()))
                {
                    if (NoteBookManager.getNoteBook().VocDataExistInList(word))
                    {
                        //Skip time wait of this missing word
                        skipDelay = true;
                        // skipDelay is set first so whatever onPostExecute triggers happens
                        // without a wait; returning true keeps the runnable from skipping while
                        // the download runs.
                        pendingFetch = new VoiceFetchTask();
                        pendingFetch.execute(queueItem);
                        return true;
                    }
                } else {
                    AppUtils.showLongToast("当前网络不可用，请检查网络");
                }
            }
        }

        return false;
    }

    //Stops playback and resets the player state
    public void stop() {
        // Besides dropping posted plays, stop puts repeatCount and playbackSpeed back to -1 so
        // their getters reload them from UserPrefs.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }

        //Clear player state
        setPosition(0);
        queue = null;
        completedRounds = 0;
        repeatCount = -1;
        playbackSpeed = -1f;
        skipDelay = false;
        setPlayState(STATE_STOPPED);

        if (mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
        }
    }

    /**
     * Both modes advance and wrap: with 5 words, position 4 becomes 0. advanceOrStop checks
     * hasNextWord first, so LIST mode never wraps there.
     */
    public int moveToNext() {
        switch (playMode) {
            case LIST:
            case LOOP:
                int next = position + 1;
                setPosition(next < getWordCount() ? next : 0);
                break;
        }

        return position;
    }

    /**
     * The stream is closed once setDataSource has taken its file descriptor, which MediaPlayer
     * allows; prepare is synchronous, so start follows directly, and I/O failures return false.
     */
    private boolean playFile(String voice)
    {
        if (TextUtils.isEmpty(voice)) {
            return false;
        }

        try {
            FileInputStream vs = new FileInputStream(voice);
            try {
                mediaPlayer.reset();
                mediaPlayer.setDataSource(vs.getFD());
            } finally {
                vs.close();
            }
            mediaPlayer.prepare();
            mediaPlayer.start();
            return true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Also resets an out-of-range position to 0, so a shrunk book restarts from its first word.
     */
    private boolean hasWordsToPlay()
    {
        if (book != null && book.ShowSize() > 0)
        {
            if (position < 0 || position >= getWordCount())
            {
                position = 0;
            }

            return true;
        }

        return false;
    }

    public void cyclePlayMode() {
        setPlayMode(PlayMode.switchToNextMode(getPlayMode()));
    }

    public void togglePlayOrder() {
        setOrdered(!playing);
    }

    /**
     * Builds the queue on first use for the current position; a fresh queue reports its first
     * item.
     */
    public String getCurrentQueueItem() {
        if (queue == null) {
            queue = new PlaybackQueue();
        }

        return queue.current();
    }


    public String getCurrentWord() {
        if (position >= 0 && position < getWordCount()) {
            return book.ReadWord(position);
        } else {
            return "";
        }
    }

    /**
     * Bounds the stored ordinal: too large gives the first constant and negative is raised to 0,
     * so a stored 5 or -3 both give WORD_1.
     */
    public GroupStrategy getGroupStrategy() {
        if (groupStrategy == null) {
            int index = UserPrefs.getPlayGroupStrategy();
            if (index >= GroupStrategy.values().length) {
                groupStrategy = GroupStrategy.values()[0];
            } else {
                groupStrategy = GroupStrategy.values()[Math.max(index, 0)];
            }
        }

        return groupStrategy;
    }

    /**
     * A stored value of 0 or less falls back to DEFAULT_SPEED; the result is cached until stop or
     * release resets it to -1.
     */
    public float getPlaybackSpeed() {
        if (playbackSpeed <= 0) {
            int ival = UserPrefs.getPlayWordsInterval();
            if (ival <= 0) {
                playbackSpeed = DEFAULT_SPEED;
            } else {
                playbackSpeed = ival;
            }
        }

        return playbackSpeed;
    }

    public boolean isOrdered() { return playing; }
    public PlayMode getPlayMode() { return playMode; }
    public int getPosition() { return position; }

    public boolean hasWords() {
        return getWordCount() > 0;
    }

    /**
     * LOOP has a next word whenever the book is non-empty; LIST only before the end, e.g. with 5
     * words position 3 does and 4 does not.
     */
    public boolean hasNextWord() {
        return getWordCount() > 0 && (PlayMode.LIST != getPlayMode() || position + 1 < getWordCount());
    }

    /**
     * LOOP plays each word's queue once regardless of the stored count; otherwise a stored 0 or
     * less becomes 1.
     */
    public int getRepeatCount() {
        if (getPlayMode() == PlayMode.LOOP) {
            return 1;
        }

        if (repeatCount <= 0) {
            int rval = UserPrefs.getPlayWordsRepeat();
            if (rval <= 0) {
                repeatCount = 1;
            } else {
                repeatCount = rval;
            }
        }

        return repeatCount;
    }

    public boolean isPaused() {
        return playState == STATE_PAUSED;
    }

    public boolean isScheduled() {
        return playState == STATE_PLAYING;
    }

    public boolean isStopped() {
        return playState == STATE_STOPPED;
    }

    /**
     * Callbacks run synchronously on the thread that changes the value, in registration order.
     */
    public interface PlaybackListener {
        void onPlayingChanged(boolean playing);

        void onWordChanged(int position, String newWord);

        void onPlayModeChanged(PlayMode playMode);

        void onPlayStateChanged(int state);

        void onGroupStrategyChanged(GroupStrategy groupStrategy);
    }

    //Provide the default dispatch for the player
    @Override
    public void onCompletion(MediaPlayer mp) {
        // Also called directly by the runnable and by VoiceFetchTask to move on. With
        // WORD_1_SENTENCE_1 and repeat 2: word, example, then completedRounds becomes 1 and the
        // queue rewinds; after the second pass it is 2, not below 2, so advanceOrStop moves on.
        if(!isStopped() && !isPaused())
        {
            if (queue == null) {
                queue = new PlaybackQueue();
            }

            if (queue.hasNext()) {
                queue.next();
                scheduleNext();
            } else {
                completedRounds++;

                if (completedRounds < getRepeatCount()) {
                    queue.rewind();
                    scheduleNext();
                } else {
                    advanceOrStop();
                }
            }
        }
    }

    /**
     * Downloads one item's voice off the main thread, stores it in NoteBookManager's notebook,
     * then plays the item or moves on; only the fetch still held in pendingFetch affects playback.
     */
    private class VoiceFetchTask extends AsyncTask<String, Void, String> {
        protected String localPath;
        protected String word;

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... words) {
            String word = words[0];
            // The untagged word from buildVoiceUrl is kept and returned, and onPostExecute matches
            // it against the queue.
            Pair<String, String> urlWordPair = VoiceUrls.buildVoiceUrl(word);
            String url = urlWordPair.first;

            word = urlWordPair.second;
            String debugMsg = "PlayWords voice of " + word;

            String voc_path = FileHelper.newTempPath();
            this.word = word;
            // On failure null is returned and the error detail logged, which onPostExecute treats
            // as a skip.
            if (Downloader.downloadFileSimple(url, voc_path)) {
                this.localPath = voc_path;
                return word;
            } else {
                this.localPath = null;
                debugMsg = ErrorState.getErrorDetail();
                Log.e("WordPlayer", debugMsg);
                return null;
            }
        }

        @Override
        protected void onPostExecute(String word) {
            if (word != null) {
                NoteBook nb = NoteBookManager.getNoteBook();
                String localPath = this.localPath;
                boolean success = nb.AddVoiceData(localPath, word);
                // The temp file is deleted once its data was handed over, whether or not
                // AddVoiceData succeeded.
                FileHelper.deleteFile(this.localPath);
                String msg;
                if (!success) {
                    msg = "Fail to AddVoiceData: " + localPath + ", word " + word;
                } else {
                    // A superseded fetch or a paused or stopped player keeps the stored voice but
                    // resumes nothing.
                    if (pendingFetch != this || isStopped() || isPaused()) {
                        return;
                    }
                    String queueItem = getCurrentQueueItem();

                    if(!TextUtils.isEmpty(queueItem))
                    {
                        //The audio data is for the current word
                        if (VoiceUrls.stripLanguageTag(queueItem).equals(word))
                        {
                            // The current item now has voice, so scheduleNext replays it from
                            // stored data with no wait because skipDelay is still set.
                            scheduleNext();
                            return;
                        }
                    }
                }
            }

            // Failed downloads, failed stores and a queue that moved on all end here; only the
            // latest fetch advances, with no wait.
            if (pendingFetch != this) {
                return;
            }
            onCompletion(mediaPlayer);
        }
    }

    public enum PlayMode {
        LOOP("循环播放"),
        LIST("列表播放");

        private String text;

        PlayMode(String text) {
            this.text = text;
        }

        public static PlayMode getDefault() {
            return LOOP;
        }

        /**
         * Alternates LOOP and LIST; null gives LOOP.
         */
        public static PlayMode switchToNextMode(PlayMode mode) {
            if (mode == null) {
                return getDefault();
            }

            switch (mode) {
                case LOOP:
                    return LIST;
                case LIST:
                    return LOOP;
                default:
                    return getDefault();
            }
        }

        public String getText() {
            return text;
        }
    }

    public enum GroupStrategy {
        WORD_1("播放单词"),
        WORD_1_SENTENCE_1("播放单词与例句");

        private String mTitle;

        GroupStrategy(String title) {
            this.mTitle = title;
        }

        /**
         * Titles in declaration order, so index i matches the ordinal that setGroupStrategy
         * stores.
         */
        public static CharSequence[] getAllTitleList() {
            List<String> list = new ArrayList<>();
            for(GroupStrategy gs : values()) {
                list.add(gs.getTitle());
            }

            return list.toArray(new CharSequence[0]);
        }

        public static GroupStrategy getDefault() {
            return WORD_1;
        }

        public boolean isSimpleStrategy() {
            return this == WORD_1 || this == WORD_1_SENTENCE_1;
        }

        public String getTitle() {
            return mTitle;
        }
    }

    /**
     * Items to speak for one word, fixed at construction; index starts at -1 and current() moves
     * it to 0, so the first item plays before next() is used.
     */
    private class PlaybackQueue implements Iterator<String> {
        private List<String> items;
        private Integer index = -1;

        private String word;
        private String example;
        private String explanation;

        /**
         * WORD_1_SENTENCE_1 queues the word then its example; other strategies only the word.
         * Either item may be null when it cannot be loaded.
         */
        PlaybackQueue() {
            items = new LinkedList<>();

            switch (getGroupStrategy()) {
                case WORD_1_SENTENCE_1: {
                    items.add(loadWord());
                    items.add(loadExample());
                    break;
                }
                case WORD_1: {
                    items.add(loadWord());
                    break;
                }
                default: {
                    items.add(loadWord());
                }
            }
        }

        private String loadWord() {
            if (word == null) {
                if (position >= 0 && position < getWordCount()) {
                    word = book.ReadWord(position);
                }
            }

            return word;
        }

        private String loadExample() {
            if (example == null) {
                if (TextUtils.isEmpty(loadWord())) {
                    return null;
                }

                // The example is the first entry of the returned pair; null when the word or pair
                // is missing.
                String[] pair = LibaryHolder.lookupExplainPair(loadWord());
                if (pair == null || pair.length == 0) {
                    return null;
                }

                example = pair[0];
            }

            return example;
        }

        private String loadExplanation() {
            if (explanation == null) {
                if (position >= 0 && position < getWordCount()) {
                    explanation = book.ReadDecryptExplain(position);
                }

                if (!TextUtils.isEmpty(explanation)) {
                    explanation = VoiceUrls.cleanExplanation(explanation);
                    explanation = VoiceUrls.getLanguageTag() + explanation;
                }
            }

            return explanation;
        }

        public String current() {
            index = Math.max(index, 0);
            // Returns "" when there is no item at the index.
            return items != null && items.size() > index ? items.get(index) : "";
        }

        @Override
        public boolean hasNext() {
            // With 2 items, index 0 has a next item and index 1 has none, which makes onCompletion
            // count a finished round.
            return items != null && items.size() > index + 1;
        }

        @Override
        public String next() {
            return hasNext() ? items.get(++index) : null;
        }

        public void rewind() {
            // The next current() then returns the first item again for another round.
            index = -1;
        }
    }
}

/*
 * Robolectric tests of the two audio players: a remote clip is downloaded once into the voice
 * cache, announced by a cached event and then played; a prefetch caches without playing; a stop
 * during download prevents playback; and a missing clip posts a failure and leaves no cache file.
 */
package com.bradedex.xz_cidao.tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.bradedex.xz_cidao.P8Test;
import com.bradedex.xz_cidao.ui.event.UiStateHolders;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.time.Duration;
import java.util.List;

/** Job 8.5: remote clips are downloaded into the voice cache once and played from there. */
@RunWith(RobolectricTestRunner.class)
public class AudioPlayersTest {
    /**
     * Served over HTTP by the test environment; only the downloaded bytes matter, not the content
     * type.
     */
    private static final String CLIP = "http://download.example/web/privacy.html";
    private static final String MISSING = "http://download.example/web/no-such-clip.mp3";

    @Before
    public void setUp() throws Exception {
        // Each test signs in first, as the cache paths and downloads need a user.
        P8Test.signIn("p8audio");
        // Every source reports a 2000 ms duration with no preparation delay, so prepared players
        // start at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
    }

    @Test
    public void remoteClipIsCachedAndPlayed() throws Exception {
        List<UiStateHolders.AudioCachedEvent> ready = P8Test.collect(UiStateHolders.AudioCachedEvent.class);
        // Arguments are the URL, a caller id (2) and a flag; the id is what isPlayingId checks
        // later.
        AudioPlayer.getInstance().playRemoteCached(CLIP, 2, true);
        P8Test.waitFor(() -> !ready.isEmpty());
        // flag true means the download succeeded.
        assertTrue(ready.get(0).flag);
        assertTrue(new File(AudioPlayer.resolvePath(CLIP)).length() > 0);
        assertTrue(AudioPlayer.getInstance().isPlayingId(2));
        AudioPlayer.getInstance().stop();

        // prefetch only fills AudioPlayer2's cache, so the player stays idle afterwards.
        AudioPlayer2.prefetch(CLIP);
        P8Test.waitFor(() -> new File(AudioPlayer2.getCachePath(CLIP)).length() > 0);
        assertFalse(AudioPlayer2.getInstance().isPlaying());
    }

    /** A clip downloaded for a caller that keeps the player (the talk room's standard voice) is kept after it ends. */
    @Test
    public void downloadedClipKeepsThePlayerWhenAskedTo() throws Exception {
        AudioPlayer2.getInstance().prepareAsync(CLIP, 1, false, false);
        P8Test.waitFor(() -> AudioPlayer2.getInstance().isPlayingId(1));
        // Advancing the main looper 3 s runs past the 2000 ms clip so playback completes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertFalse(AudioPlayer2.getInstance().isPlaying());
        // The duration is still reported for id 1 after the end, showing the player was kept
        // rather than released.
        assertEquals(2000, AudioPlayer2.getInstance().getDuration(1));
        AudioPlayer2.getInstance().stop();
    }

    @Test
    public void remoteClipStoppedWhileDownloadingIsNotPlayed() throws Exception {
        List<UiStateHolders.AudioCachedEvent> ready = P8Test.collect(UiStateHolders.AudioCachedEvent.class);
        AudioPlayer.getInstance().playRemoteCached(CLIP, -1, true);
        // Stop comes before the download finishes; the clip is still cached but must not start.
        AudioPlayer.getInstance().stop();
        P8Test.waitFor(() -> !ready.isEmpty());
        assertTrue(ready.get(0).flag);
        assertFalse(AudioPlayer.getInstance().isPlaying());
    }

    @Test
    public void missingClipIsReportedAndNotCached() throws Exception {
        List<UiStateHolders.AudioCachedEvent> ready = P8Test.collect(UiStateHolders.AudioCachedEvent.class);
        List<UiStateHolders.PlaybackFailedEvent> failed = P8Test.collect(UiStateHolders.PlaybackFailedEvent.class);
        AudioPlayer2.getInstance().loadFileNotify(MISSING, 5, true);
        P8Test.waitFor(() -> !failed.isEmpty());
        // The cached event arrives with flag false for the failed download, before the failure
        // event.
        assertFalse(ready.get(0).flag);
        assertEquals(5, failed.get(0).id);
        // A failed download leaves no file at the cache path.
        assertFalse(new File(AudioPlayer2.getCachePath(MISSING)).exists());
    }
}

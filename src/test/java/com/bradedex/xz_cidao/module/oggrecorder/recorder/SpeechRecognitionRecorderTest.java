/*
 * Robolectric tests of the speech-recognition recorder: a start and stop writes an Ogg file and an
 * MP3 copy, and invalid channel counts or qualities are rejected with IllegalArgumentException
 * while the recorder stays stopped.
 */
package com.bradedex.xz_cidao.module.oggrecorder.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bradedex.xz_cidao.P8Test;
import com.bradedex.xz_cidao.ui.event.UiStateHolders;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/** Job 8.4: a take for speech recognition is encoded to Ogg Vorbis, with an MP3 copy beside it. */
@RunWith(RobolectricTestRunner.class)
public class SpeechRecognitionRecorderTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void recordsOggAndMp3() throws Exception {
        P8Test.tone();
        List<UiStateHolders.RecordingStartedEvent> started = P8Test.collect(UiStateHolders.RecordingStartedEvent.class);
        List<UiStateHolders.RecordingStoppedEvent> stopped = P8Test.collect(UiStateHolders.RecordingStoppedEvent.class);
        File ogg = tmp.newFile("take.ogg");
        File mp3 = tmp.newFile("take.mp3");
        // The two-file constructor asks for the MP3 copy beside the Ogg output.
        SpeechRecognitionRecorder recorder = new SpeechRecognitionRecorder(ogg, mp3);
        // A new recorder starts in the stopped state.
        assertTrue(recorder.isStopped());
        recorder.start();
        P8Test.waitFor(() -> !started.isEmpty());
        Thread.sleep(500);
        assertTrue(recorder.isRecording());
        recorder.stop();
        // Waits for both the state and the event, as the stopped event alone may arrive before the
        // files are closed.
        P8Test.waitFor(() -> recorder.isStopped() && !stopped.isEmpty());
        byte[] data = Files.readAllBytes(ogg.toPath());
        // "OggS" is the capture pattern every Ogg page begins with.
        assertEquals("OggS", new String(data, 0, 4, "US-ASCII"));
        assertTrue(Files.size(mp3.toPath()) > 0);
    }

    @Test
    public void badSettingsAreRefusedBeforeRecording() {
        // The one-file constructor gives no MP3 copy; nothing is recorded here, so the file is
        // never created.
        SpeechRecognitionRecorder recorder = new SpeechRecognitionRecorder(new File(tmp.getRoot(), "x.ogg"));
        try {
            // Arguments read as sample rate, channels, bitrate; three channels must be refused
            // before any state changes.
            recorder.startWithBitrate(16000, 3, 48000);
            throw new AssertionError("three channels accepted");
        } catch (IllegalArgumentException expected) {
            assertTrue(recorder.isStopped());
        }
        try {
            // Arguments read as sample rate, channels, quality; 1.5 lies outside the accepted
            // quality range.
            recorder.startWithQuality(16000, 1, 1.5f);
            throw new AssertionError("quality 1.5 accepted");
        } catch (IllegalArgumentException expected) {
            assertFalse(recorder.isRecording());
        }
    }
}

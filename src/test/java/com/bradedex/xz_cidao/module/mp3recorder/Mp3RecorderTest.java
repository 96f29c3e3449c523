/*
 * Robolectric tests of the MP3 recorder: a recording started and stopped posts start and stop
 * events carrying the recorder's id, and writes MP3 frames; an unwritable path posts a failure
 * event and leaves the recorder not recording.
 */
package com.bradedex.xz_cidao.module.mp3recorder;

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

/** Job 8.4: a take from the microphone is encoded to MP3 (LAME) while recording. */
@RunWith(RobolectricTestRunner.class)
public class Mp3RecorderTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void recordsMp3AndReportsStartAndStop() throws Exception {
        P8Test.tone();
        // Collectors are registered before recording starts so no event is missed.
        List<UiStateHolders.RecordStartEvent> started = P8Test.collect(UiStateHolders.RecordStartEvent.class);
        List<UiStateHolders.RecordStopEvent> stopped = P8Test.collect(UiStateHolders.RecordStopEvent.class);
        File out = tmp.newFile("take.mp3");
        // The second argument is an id that comes back in the stop and failure events; 7 here,
        // checked at the stop event.
        Mp3Recorder recorder = new Mp3Recorder(out, 7);
        recorder.startRecording();
        P8Test.waitFor(() -> !started.isEmpty());
        // Gives the recorder time to read input so the volume reading reflects real samples.
        Thread.sleep(300);
        assertTrue(recorder.isRecording());
        // Expects a loud input; a silent source would fail this threshold.
        assertTrue(recorder.getVolume() > 40);
        recorder.stopRecording();
        P8Test.waitFor(() -> !stopped.isEmpty());
        assertEquals(7, stopped.get(0).id);
        byte[] mp3 = Files.readAllBytes(out.toPath());
        // More than 400 bytes means several encoded frames were written, not an empty or
        // header-only file.
        assertTrue(mp3.length > 400);
        // 0xFF then the top three bits of the next byte set is the 11-bit MPEG audio frame sync,
        // so the file starts straight with a frame.
        assertEquals((byte) 0xFF, mp3[0]);
        assertEquals(0xE0, mp3[1] & 0xE0);
    }

    @Test
    public void unwritableFileIsReportedAndNothingRecorded() throws Exception {
        List<UiStateHolders.RecordingFailedEvent> errors = P8Test.collect(UiStateHolders.RecordingFailedEvent.class);
        // The parent directories don't exist, so opening the output fails.
        Mp3Recorder recorder = new Mp3Recorder(new File(tmp.getRoot(), "no/such/dir/take.mp3"), 3);
        recorder.startRecording();
        P8Test.waitFor(() -> !errors.isEmpty());
        // The failure event pairs the recorder id (first) with the reason (second).
        assertEquals(3, errors.get(0).first);
        assertEquals(Mp3Recorder.MSG_FILE_NOT_FOUND, errors.get(0).second);
        assertFalse(new File(tmp.getRoot(), "no/such/dir/take.mp3").exists());
    }

    @Test
    public void aFailedStartLeavesTheRecorderFreeToStartAgain() throws Exception {
        List<UiStateHolders.RecordingFailedEvent> errors = P8Test.collect(UiStateHolders.RecordingFailedEvent.class);
        Mp3Recorder recorder = new Mp3Recorder(new File(tmp.getRoot(), "no/such/dir/take.mp3"), 4);
        recorder.startRecording();
        P8Test.waitFor(() -> !errors.isEmpty());
        // After the failure, isRecording must turn false so a later start is not blocked.
        P8Test.waitFor(() -> !recorder.isRecording());
    }
}

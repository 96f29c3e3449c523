/*
 * Records microphone audio on a background thread and streams it through a Vorbis encoder into an
 * output file, optionally also passing the same PCM to LAME for a second encoded file. A start
 * method stores the sample rate, channel count and either bitrate or quality, then launches
 * EncodeThread, which hands the inner PcmEncodeFeed to VorbisEncoder and turns its result code
 * into a message. The feed owns the AudioRecord and both output streams. The feed and the outer
 * class share one atomic state: feed start moves it from STOPPED to RECORDING, stopEncoding moves
 * it from RECORDING to STOPPING, and feed stop sets STOPPED. Each read also copies the samples
 * into shared fields so getVolume can report a level from another thread, and status and errors
 * reach the UI as EventBus events posted from two Handlers.
 */
package com.bradedex.xz_cidao.module.oggrecorder.recorder;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder.AudioSource;
import android.os.Handler;
import android.os.Message;
import android.os.Process;

import com.bradedex.xz_cidao.module.mp3recorder.LameUtil;
import com.bradedex.xz_cidao.module.mp3recorder.PCMFormat;
import com.bradedex.xz_cidao.module.oggrecorder.encoder.EncodeFeed;
import com.bradedex.xz_cidao.module.oggrecorder.encoder.VorbisEncoder;
import com.bradedex.xz_cidao.tool.AppUtils;
import com.bradedex.xz_cidao.ui.event.UiStateHolders;

import de.greenrobot.event.EventBus;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The basic class to handle streaming of raw recorder data to encoder and output to instantiated writable
 * file instance.
 */

public class SpeechRecognitionRecorder {

    private static final int DEFAULT_SAMPLE_RATE = 16000;
    private static final int DEFAULT_CHANNELS = 1;
    /**
     * 16000 * 3 gives a default target of 48000 bits per second.
     */
    private static final int DEFAULT_BITRATE = 16000 * 3;
    public static final int MSG_START = 1;
    public static final int MSG_STOP = 2;
    public static final int MSG_SUCCESS = 0;
    public static final int MSG_ENCODE_ERROR = -2;
    public static final int MSG_BUFFER_ERROR = -3;
    public static final int MSG_INIT_ERROR = -1;

    /**
     * Latest samples and their count, written by the audio thread in readPCMData and read by
     * getVolume. Both sides guard them with the SpeechRecognitionRecorder.class lock, so the array
     * and the count always belong to the same read.
     */
    private short[] pcmBuffer;
    /**
     * Last computed level in decibels. It keeps its old value when a read produced no samples.
     */
    private int volumeDb;
    private int pcmReadCount;

    /**
     * Encoding parameters set by a start method before the encode thread is launched, then read by
     * that thread and by the feed.
     */
    private long sampleRate;
    private long channels;
    private long bitrate;
    private float quality;
    /**
     * Selects which VorbisEncoder entry point EncodeThread calls.
     */
    private RecordingType recordingType;

    /**
     * Turns outer-level messages into UI events. MSG_START and MSG_SUCCESS have no case here, so
     * they are dropped.
     */
    private final Handler handler = new Handler() {
        public void handleMessage(Message message) {
            switch (message.what) {
                case MSG_STOP:
                    EventBus.getDefault().post(new UiStateHolders.RecordingStoppedEvent(-1));
                    break;
                case MSG_BUFFER_ERROR:
                    EventBus.getDefault().post(new UiStateHolders.EncodeErrorEvent());
                    break;
                case MSG_ENCODE_ERROR:
                    EventBus.getDefault().post(new UiStateHolders.EncodeErrorEvent());
                    break;
                case MSG_INIT_ERROR:
                    EventBus.getDefault().post(new UiStateHolders.EncodeErrorEvent());
                    break;
            }
        }
    };

    private final EncodeFeed encodeFeed;
    /**
     * Shared recorder state. It starts as STOPPED, and every transition happens inside the feed.
     */
    private final AtomicReference<RecorderState> state = new AtomicReference<RecorderState>(RecorderState.STOPPED);
    /**
     * Kept so a start method can refuse to launch a second encoder while this one is still alive.
     */
    private Thread encodeThread;

    private enum RecordingType {
        WITH_QUALITY,
        WITH_BITRATE
    }

    private class EncodeThread implements Runnable {
        @Override
        public void run() {
            // Gives the capture and encode loop audio-level scheduling priority, since it reads
            // the microphone in real time.
            Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
            int result = 0;

            switch (recordingType) {
                case WITH_BITRATE:
                    // Encode with target bitrate in bits per second as parameter
                    result = VorbisEncoder.startEncodingWithBitrate(sampleRate, channels, bitrate,
                            encodeFeed);
                    break;
                case WITH_QUALITY:
                    // Encode with quality parameter between -0.1 and 1.0
                    result = VorbisEncoder.startEncodingWithQuality(sampleRate, channels, quality,
                            encodeFeed);
                    break;
            }

            // Maps the encoder's return code to a message: 0 means success, -44 means
            // initialization failed, and any other value is treated as an encoding error.
            switch (result) {
                case EncodeFeed.SUCCESS:
                    handler.sendEmptyMessage(MSG_SUCCESS);
                    break;
                case EncodeFeed.ERROR_INITIALIZING:
                    handler.sendEmptyMessage(MSG_INIT_ERROR);
                    break;
                default:
                    handler.sendEmptyMessage(MSG_ENCODE_ERROR);
                    break;
            }
        }
    }

    private class PcmEncodeFeed implements EncodeFeed {

        /**
         * Buffers sized in init. encodedBuffer receives LAME output before it is written to the
         * encoded file.
         */
        private short[] pcmSamples;
        private byte[] encodedBuffer;
        private final PCMFormat pcmFormat = PCMFormat.PCM_16BIT;
        private int bufferSize;

        private FileOutputStream encodedStream;
        private OutputStream outputStream;
        private AudioRecord audioRecord;

        private final File outputFile;
        private File encodedFile;

        private static final int CODE_STOPPED = 0x01;
        private static final int CODE_BUFFER_SIZE_ERROR = 0x02;
        private static final int CODE_FILE_NOT_FOUND = 0x03;
        private static final int CODE_INIT_ERROR = 0x04;
        private static final int CODE_READ_ERROR = 0x05;
        private static final int CODE_ENCODE_ERROR = 0x06;
        private static final int CODE_WRITE_ERROR = 0x07;
        private static final int CODE_STARTED = 0x00;
        private static final int CODE_MAX = 0x07;
        /**
         * Sent as the id in every event this feed posts. It stays -1 because nothing in the class
         * assigns it.
         */
        private int id = -1;

        private Handler handler = new Handler() {
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case CODE_STOPPED:
                        EventBus.getDefault().post(new UiStateHolders.RecordingStoppedEvent(id));
                        break;
                    case CODE_STARTED:
                        EventBus.getDefault().post(new UiStateHolders.RecordingStartedEvent(id));
                        break;
                    default:
                        // Any other code is an error: report it and stop recording
                        EventBus.getDefault().post(new UiStateHolders.RecordingFailedEvent(id, msg.what));
                        stop();
                        break;
                }
            }
        };

        /**
         * With an encoded file, init opens a stream to it and sets up LAME, so each read is also
         * encoded there.
         */
        public PcmEncodeFeed(File outputFile, File encodedFile) {
            if (outputFile == null) {
                throw new IllegalArgumentException("File to save to must not be null");
            }
            this.outputFile = outputFile;
            this.encodedFile = encodedFile;
        }

        /**
         * Leaves encodedFile null, so init skips LAME and only the Vorbis output file is written.
         */
        public PcmEncodeFeed(File outputFile) {
            if (outputFile == null) {
                throw new IllegalArgumentException("File to save to must not be null");
            }
            this.outputFile = outputFile;
        }

        /**
         * Sizes the sample and LAME buffers and opens the encoded-file stream. On failure it posts
         * an error code and returns false, and the error branch of the handler then calls stop.
         */
        private boolean init() {
            try {
                bufferSize = AudioRecord.getMinBufferSize(DEFAULT_SAMPLE_RATE,
                        DEFAULT_CHANNELS, pcmFormat.getAudioFormat());
                if (bufferSize < 0) {
                    if (handler != null) {
                        handler.sendEmptyMessage(CODE_BUFFER_SIZE_ERROR);
                    }
                    return false;
                }
                pcmSamples = new short[bufferSize];
                // 'mp3buf' should be at least 7200 bytes long
                // to hold all possible emitted data.
                int mp3BufferSize = (int) (7200 + (bufferSize * 2 * 1.25));
                encodedBuffer = new byte[mp3BufferSize];
                // Without a second file, the buffers are all that is needed, so LAME is not
                // initialized.
                if (encodedFile == null) {
                    return true;
                }
                try {
                    encodedStream = new FileOutputStream(encodedFile);
                } catch (FileNotFoundException e) {
                    if (handler != null) {
                        handler.sendEmptyMessage(CODE_FILE_NOT_FOUND);
                    }
                    return false;
                }

                LameUtil.init((int) sampleRate, (int) channels, (int) sampleRate, (int) bitrate, 7);
                return true;

            } catch (Exception e) {
                if (handler != null) {
                    handler.sendEmptyMessage(CODE_INIT_ERROR);
                }
                return false;
            }
        }

        @Override
        public synchronized long readPCMData(byte[] buffer, int bufferSize) {
            long len = 0;
            if (!isStopped() && !isStopping()) {
                int bufferReadResult;
                bufferReadResult = audioRecord.read(buffer, 0, bufferSize);
                // Publishes a copy of the raw samples for getVolume. The count is the byte count
                // divided by 2 because each sample is 16 bits, so 640 bytes give 320 samples.
                synchronized (SpeechRecognitionRecorder.class) {
                    pcmBuffer = AppUtils.bytesToShortArray(buffer.clone());
                    pcmReadCount = bufferReadResult / 2;
                }

                int readSize = bufferReadResult / 2;
                short[] buffer2 = AppUtils.bytesToShortArray(buffer.clone());
                pcmSamples = buffer2;
                if (readSize < 0) {
                    if (handler != null) {
                        handler.sendEmptyMessage(CODE_READ_ERROR);
                    }
                } else if (readSize > 0 && encodedStream != null) {
                    // The mono samples are passed as both the left and right input, and only
                    // readSize samples are encoded.
                    int encodedSize = LameUtil.encode(buffer2, buffer2, readSize, encodedBuffer);
                    if (encodedSize < 0) {
                        if (handler != null) {
                            handler.sendEmptyMessage(CODE_ENCODE_ERROR);
                        }
                    } else if (encodedSize > 0) {
                        try {
                            encodedStream.write(encodedBuffer, 0, encodedSize);
                        } catch (IOException e) {
                            if (handler != null) {
                                handler.sendEmptyMessage(CODE_WRITE_ERROR);
                            }
                        }
                    }
                }
                if (bufferReadResult != AudioRecord.ERROR_INVALID_OPERATION && bufferReadResult != AudioRecord.ERROR_BAD_VALUE && bufferReadResult != AudioRecord.ERROR) {
                    len = bufferReadResult;
                } else {
                    len = 0;
                }
            }
            return len;
        }

        /**
         * Only acts from STOPPED. A buffer-size error is reported, but creation of the AudioRecord
         * is still attempted.
         */
        @Override
        public void start() {
            if (isStopped()) {
                SpeechRecognitionRecorder.this.handler.sendEmptyMessage(MSG_START);
                int channelSize = (channels == 1) ?
                        AudioFormat.CHANNEL_IN_MONO : AudioFormat.CHANNEL_IN_STEREO;
                int bufferSize = AudioRecord.getMinBufferSize((int) sampleRate, channelSize,
                        AudioFormat.ENCODING_PCM_16BIT);
                if (bufferSize < 0) {
                    SpeechRecognitionRecorder.this.handler.sendEmptyMessage(MSG_BUFFER_ERROR);
                }

                try {
                    audioRecord = new AudioRecord(AudioSource.MIC, (int) sampleRate,
                            channelSize, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
                    // RECORDING is set before init and before the output stream is opened. The
                    // isRecording check below then opens the file only if recording actually
                    // began.
                    state.set(RecorderState.RECORDING);
                    audioRecord.startRecording();

                    init();
                    if (handler != null) {
                        handler.sendEmptyMessage(CODE_STARTED);
                    }
                } catch (Exception e) {
                    AppUtils.logDebug("Failed to recorder to file");
                }

                // outputStream must be open before writeVorbisData can store anything, because
                // that method writes nothing while it is null.
                if (outputStream == null && isRecording()) {
                    try {
                        outputStream = new BufferedOutputStream(new FileOutputStream(outputFile));
                    } catch (FileNotFoundException e) {
                        AppUtils.logDebug("Failed to write to file");
                    }
                }
            }
        }

        @Override
        public synchronized void stop() {
            SpeechRecognitionRecorder.this.handler.sendEmptyMessage(MSG_STOP);

            if (isRecording() || isStopping()) {
                // STOPPED is set first so that readPCMData and writeVorbisData, which share this
                // lock, find the recorder stopped once they get it and do not touch the closed
                // streams.
                state.set(RecorderState.STOPPED);
                if (outputStream != null) {
                    try {
                        // Flushing pushes any Vorbis bytes still held by the BufferedOutputStream
                        // into the file before it is closed.
                        outputStream.flush();
                        outputStream.close();
                    } catch (final IOException e) {
                        AppUtils.logDebug("Failed to close output stream");
                    }
                    outputStream = null;
                }


                if (audioRecord != null) {
                    audioRecord.stop();
                    audioRecord.release();
                }

                LameUtil.close();

                //encoded file write stream closed
                if (encodedStream != null) {
                    try {
                        encodedStream.flush();
                        encodedStream.close();
                    } catch (final IOException e) {
                        AppUtils.logDebug("Failed to close output stream");
                    }
                    encodedStream = null;
                }
            }
        }

        @Override
        public void stopEncoding() {
            if (isRecording()) {
                state.set(RecorderState.STOPPING);
            }
        }

        // We receive encoded vorbis data to write
        @Override
        public synchronized int writeVorbisData(byte[] encodedData, int size) {
            // Writing is still allowed in STOPPING, so data encoded after stopEncoding is still
            // stored. It returns the bytes written, or 0 when nothing was written.
            if (encodedData != null && size > 0 && outputStream != null && !isStopped()) {
                try {
                    outputStream.write(encodedData, 0, size);
                    return size;
                } catch (final IOException e) {
                    // A failed write ends the whole recording rather than leaving a partial stream
                    // open.
                    stop();
                }
            }
            return 0;
        }
    }

    private enum RecorderState {
        RECORDING, STOPPED, STOPPING
    }

    public SpeechRecognitionRecorder(File outputFile) {
        if (outputFile == null) {
            throw new IllegalArgumentException("File to play must not be null.");
        }

        // An existing file is only marked for deletion when the VM exits, not deleted now.
        if (outputFile.exists()) outputFile.deleteOnExit();
        encodeFeed = new PcmEncodeFeed(outputFile);
    }

    public SpeechRecognitionRecorder(File outputFile, File encodedFile) {
        if (outputFile == null) {
            throw new IllegalArgumentException("File to play must not be null.");
        }

        if (outputFile.exists()) outputFile.deleteOnExit();
        encodeFeed = new PcmEncodeFeed(outputFile, encodedFile);
    }

    // Mean power of the samples in decibels
    private void computeVolume(final short[] source, int size) {
        double sum = 0;
        double amplitude = 0;
        for (int i = 0; i < size; i++) {
            // Each product fits in an int because a 16-bit square is at most 1073741824, and the
            // sum is kept in a double.
            sum += source[i] * source[i];
        }
        if (size > 0) {
            amplitude = sum / size;
            volumeDb = amplitude > 0 ? (int) (10 * Math.log10(amplitude)) : 0;
        }
    }

    /**
     * Safe to call from any thread while recording. The shared lock keeps the buffer and the count
     * consistent during the calculation.
     */
    public int getVolume() {
        synchronized (SpeechRecognitionRecorder.class) {
            computeVolume(pcmBuffer, pcmReadCount);
        }
        return volumeDb;
    }

    //Checks recording status
    public synchronized boolean isRecording() {
        return state.get() == RecorderState.RECORDING;
    }

    //Checks if recorder is stopped
    public synchronized boolean isStopped() {
        return state.get() == RecorderState.STOPPED;
    }

    //Checks if recorder is stopping
    public synchronized boolean isStopping() {
        return state.get() == RecorderState.STOPPING;
    }

    /**
     * The call is ignored unless stopped with no encode thread running. The state itself changes
     * in the feed, not here.
     */
    public synchronized void start() {
        // The state changes in the feed, not here, so a call made right after start, before the
        // thread has begun recording, also passes this check if the old thread has ended.
        if (isStopped() && (encodeThread == null || !encodeThread.isAlive())) {
            // Default values are 16KHz, mono and a target bitrate of 48000
            this.sampleRate = DEFAULT_SAMPLE_RATE;
            this.channels = DEFAULT_CHANNELS;
            this.bitrate = DEFAULT_BITRATE;
            recordingType = RecordingType.WITH_BITRATE;
            encodeThread = new Thread(new EncodeThread());
            encodeThread.start();
        }
    }

    public synchronized void startWithQuality(long sampleRate, long channels, float quality) {
        // Arguments are validated only when a start is actually possible. While a recording is
        // running, the call is ignored even if the arguments are invalid.
        if (isStopped() && (encodeThread == null || !encodeThread.isAlive())) {
            if (channels != 1 && channels != 2) {
                throw new IllegalArgumentException("Channels can only be one or two");
            }

            if (sampleRate <= 0) {
                throw new IllegalArgumentException("Invalid sample rate, must be above 0");
            }

            if ((quality < -0.1f) || (quality > 1.0f)) {
                throw new IllegalArgumentException("Quality must be between -0.1 and 1.0");
            }

            this.sampleRate = sampleRate;
            this.channels = channels;
            this.quality = quality;
            recordingType = RecordingType.WITH_QUALITY;
            encodeThread = new Thread(new EncodeThread());
            encodeThread.start();
        }
    }

    public synchronized void startWithBitrate(long sampleRate, long channels, long bitrate) {
        // Same guard as the other start methods: no validation and no new thread unless STOPPED
        // and the previous encode thread has ended.
        if (isStopped() && (encodeThread == null || !encodeThread.isAlive())) {
            if (channels != 1 && channels != 2) {
                throw new IllegalArgumentException("Channels can only be one or two");
            }

            if (sampleRate <= 0) {
                throw new IllegalArgumentException("Invalid sample rate, must be above 0");
            }

            if (bitrate <= 0) {
                throw new IllegalArgumentException("Target bitrate must be greater than 0");
            }

            this.sampleRate = sampleRate;
            this.channels = channels;
            this.bitrate = bitrate;
            recordingType = RecordingType.WITH_BITRATE;
            encodeThread = new Thread(new EncodeThread());
            encodeThread.start();
        }
    }

    //Asks the encoder to stop
    public synchronized void stop() {
        // Only requests STOPPING. The feed's stop must still run to set STOPPED and release the
        // microphone and the files.
        encodeFeed.stopEncoding();
    }
}

/*
 * Records mono 16-bit microphone audio on a background thread, encodes each buffer to MP3 through
 * LameUtil and appends the result to a file, reporting start, stop and failure as EventBus events
 * tagged with a request id. startRecording spawns the worker, which calls prepareRecorder to set
 * up the AudioRecord, buffers, output stream and encoder, then loops reading, encoding and writing
 * until stopRecording clears the volatile recording flag or an error breaks the loop. After the
 * loop the worker flushes the encoder, closes the file, releases the recorder and encoder, and
 * sends the stop code. Status codes travel through a Handler, and volume queries share a
 * class-level lock with the worker.
 */
package com.bradedex.xz_cidao.module.mp3recorder;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder.AudioSource;
import android.os.Handler;
import android.os.Message;

import com.bradedex.xz_cidao.ui.event.UiStateHolders;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class Mp3Recorder {

    private static final int DEFAULT_AUDIO_SOURCE = AudioSource.MIC;

    private static final int DEFAULT_SAMPLING_RATE = 44100;
    private static final int DEFAULT_LAME_IN_CHANNEL = 1;
    private static final int MP3_BITRATE = 32;
    private static final int DEFAULT_LAME_MP3_QUALITY = 7;
    private static final PCMFormat DEFAULT_AUDIO_FORMAT = PCMFormat.PCM_16BIT;
    private static final int DEFAULT_CHANNEL_CONFIG = AudioFormat.CHANNEL_IN_MONO;

    private static final int MAX_VOLUME_LEVEL = 2000;
    public static final int MSG_STARTED = 0;
    public static final int MSG_STOPPED = 1;
    public static final int MSG_INIT_BUFFER_ERROR = 2;
    public static final int MSG_FILE_NOT_FOUND =3;
    public static final int MSG_INIT_ERROR = 4;
    public static final int MSG_READ_ERROR = 5;
    public static final int MSG_ENCODE_ERROR = 6;
    public static final int MSG_WRITE_ERROR = 7;
    public static final int MSG_CLOSE_ERROR = 8;

    private AudioRecord audioRecord = null;
    private int bufferSize;
    private short[] pcmBuffer;
    private short[] lastPcmBuffer;
    private int lastReadCount;
    private byte[] mp3Buffer;

    private volatile boolean recording = false;
    private FileOutputStream outputStream;
    private File outputFile;
    private int volume;
    /**
     * Copied into every posted event; stays -1 when the one-argument constructor is used.
     */
    private int requestId = -1;

    /**
     * The no-argument Handler binds to the Looper of the thread constructing this recorder, so
     * that thread needs one; the worker only sends codes and the events are posted from the
     * Handler's thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch(msg.what) {
                case MSG_STARTED:
                    EventBus.getDefault().post(new UiStateHolders.RecordStartEvent(requestId));
                    break;
                case MSG_STOPPED:
                    EventBus.getDefault().post(new UiStateHolders.RecordStopEvent(requestId));
                    break;
                // Error codes 2 to 8 are posted as RecordingFailedEvent(requestId, code).
                default:
                    String logMsg = String.format("msg value=%d", msg.what);
                    EventBus.getDefault().post(new UiStateHolders.RecordingFailedEvent(requestId, msg.what));
                    break;
            }
        }
    };

    private static final PCMFormat PCM_FORMAT = DEFAULT_AUDIO_FORMAT;
    private static final int CHANNEL_MONO = DEFAULT_CHANNEL_CONFIG;
    private static final int SAMPLE_RATE = DEFAULT_SAMPLING_RATE;
    private static final int LAME_QUALITY = DEFAULT_LAME_MP3_QUALITY;
    private static final int AUDIO_SOURCE_MIC = DEFAULT_AUDIO_SOURCE;

    public Mp3Recorder(File outputFile) {
        this.outputFile = outputFile;
    }

    public Mp3Recorder(File outputFile, int requestId) {
        this.outputFile = outputFile;
        this.requestId = requestId;
    }

    /**
     * @param buffer   buffer
     * @param readSize readSize
     */
    private void calculateVolume(short[] buffer, int readSize) {
        // Each squared 16-bit sample is at most 32768², which still fits in an int, and the total
        // accumulates in a double.
        double sum = 0;
        for (int i = 0; i < readSize; i++) {
            sum += buffer[i] * buffer[i];
        }
        // With readSize 0 the volume keeps its previous value, which also covers getVolume before
        // any read, when lastPcmBuffer is still null.
        if (readSize > 0) {
            double amplitude = sum / readSize;
            // Volume is 10 * log10(mean square): a mean square of 1,000,000 gives 60. All-zero
            // samples give 0.
            volume = amplitude > 0 ? (int) (10 * Math.log10(amplitude)) : 0;
        }
    }

    /**
     * 取得录音资源
     *
     * @return true - 录音资源获得成功
     */
    private boolean prepareRecorder() {
        try {
            // The result is a byte count, or a negative error code for an unsupported
            // configuration, reported as MSG_INIT_BUFFER_ERROR.
            bufferSize = AudioRecord.getMinBufferSize(
                    SAMPLE_RATE,
                    CHANNEL_MONO,
                    PCM_FORMAT.getAudioFormat());

            if (bufferSize < 0) {
                if (handler != null) {
                    handler.sendEmptyMessage(MSG_INIT_BUFFER_ERROR);
                }
                return false;
            }

            // The internal buffer is twice the minimum byte size, giving the read loop slack
            // between reads.
            audioRecord = new AudioRecord(
                    AUDIO_SOURCE_MIC,
                    SAMPLE_RATE,
                    CHANNEL_MONO,
                    PCM_FORMAT.getAudioFormat(),
                    bufferSize * 2);

            // A byte count used as a short count, so one read can take twice the minimum bytes,
            // matching the doubled AudioRecord buffer.
            pcmBuffer = new short[bufferSize];
            // 存放MP3数据的缓冲区 大小为PCM的1.25倍再加7200
            mp3Buffer = new byte[(int) (7200 + (pcmBuffer.length * 2 * 1.25))];

            // 初始化 输出的文件
            try {
                outputStream = new FileOutputStream(outputFile);
            } catch (FileNotFoundException e) {
                if (handler != null) {
                    handler.sendEmptyMessage(MSG_FILE_NOT_FOUND);
                }
                // The encoder is not initialised yet at this point, so only the recorder needs
                // releasing.
                releaseRecorder();
                return false;
            }

            LameUtil.init(SAMPLE_RATE, DEFAULT_LAME_IN_CHANNEL, SAMPLE_RATE, MP3_BITRATE, LAME_QUALITY);
        } catch (Exception e) {
            // Reached when the AudioRecord constructor or encoder init throws; releaseRecorder
            // frees whatever was opened before the failure.
            if (handler != null) {
                handler.sendEmptyMessage(MSG_INIT_ERROR);
            }
            releaseRecorder();
            return false;
        }
        return true;
    }

    /**
     * Sends no message itself; each caller has already reported its own failure code.
     */
    private void releaseRecorder() {
        if (audioRecord != null) {
            audioRecord.release();
            audioRecord = null;
        }
        if (outputStream != null) {
            try {
                outputStream.close();
            } catch (IOException e) {
                // The error for this attempt has already been sent.
            }
        }
    }

    public int getMaxVolume() {
        return MAX_VOLUME_LEVEL;
    }

    public int getVolume() {
        // Uses the same lock as the worker so lastPcmBuffer and lastReadCount are read as a
        // matching pair.
        synchronized (Mp3Recorder.class) {
            calculateVolume(lastPcmBuffer, lastReadCount);
        }

        return volume;
    }

    /**
     * Returns the value from the last getVolume call without recomputing; 16-bit samples cap the
     * mean square near 1.07e9, so that value stays at 90 or below.
     */
    public int getClampedVolume(){
        if (volume < MAX_VOLUME_LEVEL){
            return volume;
        } else{
            return MAX_VOLUME_LEVEL;
        }
    }

    public boolean isRecording() {
        return recording;
    }

    /**
     * 录音开始
     *
     * @throws IOException
     */
    public void startRecording() throws IOException {
        // The flag is set before the thread starts, so a repeated call returns at once; the worker
        // resets it when it gives up or finishes.
        if (recording) {
            return;
        }

        recording = true;
        new Thread() {
            @Override
            public void run() {
                // 提高线程优先级
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
                if (!prepareRecorder()) {
                    // 此时已发送过对应的错误消息
                    recording = false;
                    return;
                }

                try {
                    audioRecord.startRecording();
                } catch (IllegalStateException e) {
                    if (handler != null) {
                        handler.sendEmptyMessage(MSG_INIT_ERROR);
                    }
                    releaseRecorder();
                    // prepareRecorder already initialised the encoder, so it is closed here along
                    // with the recorder.
                    LameUtil.close();
                    recording = false;
                    return;
                }

                if (handler != null) {
                    handler.sendEmptyMessage(MSG_STARTED);
                }

                // stopRecording only clears the flag; the loop sees it after the current blocking
                // read returns, and the tail below still runs.
                while (recording) {
                    int readSize = audioRecord.read(pcmBuffer, 0, bufferSize);
                    if (readSize < 0) {
                        if (handler != null) {
                            handler.sendEmptyMessage(MSG_READ_ERROR);
                        }
                        // Breaking instead of returning lets the flush, close and MSG_STOPPED
                        // below still run, so listeners get a failure event followed by a stop
                        // event.
                        break;
                    } else if (readSize == 0) {
                        // 未读到数据，继续读取
                        ;
                    } else {
                        // Mono input, so the same samples serve as both the left and right
                        // channels.
                        int encodedSize = LameUtil.encode(pcmBuffer, pcmBuffer, readSize, mp3Buffer);
                        if (encodedSize < 0) {
                            if (handler != null) {
                                handler.sendEmptyMessage(MSG_ENCODE_ERROR);
                            }
                            break;
                        }
                        if (encodedSize > 0) {
                            try {
                                outputStream.write(mp3Buffer, 0, encodedSize);
                            } catch (IOException e) {

                                if (handler != null) {
                                    handler.sendEmptyMessage(MSG_WRITE_ERROR);
                                }
                                break;
                            }
                        }
                        // A copy is stored so getVolume never reads pcmBuffer while the next read
                        // overwrites it.
                        synchronized (Mp3Recorder.class) {
                            lastPcmBuffer = pcmBuffer.clone();
                            lastReadCount = readSize;
                        }
                    }
                }

                // Writes out frames the encoder still holds; it must come before the stream is
                // closed and LameUtil.close is called.
                int flushResult = LameUtil.flush(mp3Buffer);
                if (flushResult < 0) {
                    if (handler != null) {
                        handler.sendEmptyMessage(MSG_ENCODE_ERROR);
                    }
                } else if (flushResult > 0) {
                    try {
                        outputStream.write(mp3Buffer, 0, flushResult);
                    } catch (IOException e) {
                        if (handler != null) {
                            handler.sendEmptyMessage(MSG_WRITE_ERROR);
                        }
                    }
                }
                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (IOException e) {
                        if (handler != null) {
                            handler.sendEmptyMessage(MSG_CLOSE_ERROR);
                        }
                    }
                }

                audioRecord.stop();
                audioRecord.release();
                audioRecord = null;
                LameUtil.close();
                // Cleared before MSG_STOPPED is sent, so a listener handling the stop event can
                // call startRecording again.
                recording = false;
                if (handler != null) {
                    handler.sendEmptyMessage(MSG_STOPPED);
                }
            }
        }.start();
    }

    /**
     * 录音停止
     */
    public void stopRecording() {
        recording = false;
    }
}

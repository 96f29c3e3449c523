/*
 * Declares the static native entry points of the MP3 encoder. They take Java arrays, and encode
 * and flush fill the given MP3 buffer and return an int.
 */
package com.bradedex.xz_cidao.module.mp3recorder;

/**
 * MP3 encoder (native, BradeDexMobile, over LAME).
 */
public class LameUtil {

    public static native void init(int inSampleRate, int inChannel, int outSampleRate, int outBitrate, int quality);

    public static native int encode(short[] bufferLeft, short[] bufferRight, int samples, byte[] mp3buf);

    public static native int flush(byte[] mp3buf);

    public static native void close();
}

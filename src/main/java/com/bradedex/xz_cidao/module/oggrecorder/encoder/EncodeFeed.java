package com.bradedex.xz_cidao.module.oggrecorder.encoder;

public interface EncodeFeed {

    int SUCCESS = 0;
    int ERROR_INITIALIZING = -44;

    /**
     * Returns the byte count read into buffer, or 0 when nothing was read.
     */
    long readPCMData(byte[] buffer, int bufferSize);

    void start();

    void stop();

    void stopEncoding();

    // We receive encoded vorbis data to write
    int writeVorbisData(byte[] vorbisData, int size);
}

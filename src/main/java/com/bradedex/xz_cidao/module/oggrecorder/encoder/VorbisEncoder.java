package com.bradedex.xz_cidao.module.oggrecorder.encoder;

/**
 * OGG Vorbis encoder (native, BradeDexMobile, over libvorbis): pulls PCM from the feed and
 * pushes Ogg pages back to it. Returns EncodeFeed.SUCCESS or an error code.
 */
public class VorbisEncoder {

    public static native int startEncodingWithBitrate(long sampleRate, long channels, long bitrate, EncodeFeed feed);

    public static native int startEncodingWithQuality(long sampleRate, long channels, float quality, EncodeFeed feed);
}

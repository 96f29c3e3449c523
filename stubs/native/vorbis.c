/*
 * VorbisEncoder (com.bradedex.xz_cidao.module.oggrecorder.encoder): OGG Vorbis encoding handed
 * on to Debian's libvorbis/libogg. It calls feed.start(), reads 16-bit little-endian PCM with
 * feed.readPCMData until it returns 0, writes each Ogg page with feed.writeVorbisData and ends
 * with feed.stop(). Returns 0 (EncodeFeed.SUCCESS) or -44 (ERROR_INITIALIZING).
 */
#include <jni.h>
#include <stdlib.h>
#include <vorbis/vorbisenc.h>

#define SUCCESS 0
#define ERROR_INITIALIZING -44
#define READ_SIZE 4096

static void write_page(JNIEnv *env, jobject feed, jmethodID write, ogg_page *page)
{
    jsize n = (jsize) (page->header_len + page->body_len);
    jbyteArray data = (*env)->NewByteArray(env, n);
    (*env)->SetByteArrayRegion(env, data, 0, page->header_len, (jbyte *) page->header);
    (*env)->SetByteArrayRegion(env, data, page->header_len, page->body_len, (jbyte *) page->body);
    (*env)->CallIntMethod(env, feed, write, data, n);
    (*env)->DeleteLocalRef(env, data);
}

static jint encode(JNIEnv *env, jobject feed, long rate, long channels, long bitrate, float quality, int by_quality)
{
    jclass cls = (*env)->GetObjectClass(env, feed);
    jmethodID start = (*env)->GetMethodID(env, cls, "start", "()V");
    jmethodID stop = (*env)->GetMethodID(env, cls, "stop", "()V");
    jmethodID read = (*env)->GetMethodID(env, cls, "readPCMData", "([BI)J");
    jmethodID write = (*env)->GetMethodID(env, cls, "writeVorbisData", "([BI)I");
    if (!start || !stop || !read || !write || channels < 1)
        return ERROR_INITIALIZING;

    vorbis_info vi;
    vorbis_info_init(&vi);
    int ret = by_quality ? vorbis_encode_init_vbr(&vi, channels, rate, quality)
                         : vorbis_encode_init(&vi, channels, rate, -1, bitrate, -1);
    if (ret) {
        vorbis_info_clear(&vi);
        return ERROR_INITIALIZING;
    }
    vorbis_comment vc;
    vorbis_dsp_state vd;
    vorbis_block vb;
    ogg_stream_state os;
    ogg_page og;
    ogg_packet op, header, header_comm, header_code;
    vorbis_comment_init(&vc);
    vorbis_analysis_init(&vd, &vi);
    vorbis_block_init(&vd, &vb);
    ogg_stream_init(&os, rand());

    (*env)->CallVoidMethod(env, feed, start);
    vorbis_analysis_headerout(&vd, &vc, &header, &header_comm, &header_code);
    ogg_stream_packetin(&os, &header);
    ogg_stream_packetin(&os, &header_comm);
    ogg_stream_packetin(&os, &header_code);
    while (ogg_stream_flush(&os, &og))
        write_page(env, feed, write, &og);

    jbyteArray buffer = (*env)->NewByteArray(env, READ_SIZE);
    int eos = 0;
    while (!eos) {
        jlong n = (*env)->CallLongMethod(env, feed, read, buffer, READ_SIZE);
        if ((*env)->ExceptionCheck(env))
            n = 0;
        if (n <= 0) {
            vorbis_analysis_wrote(&vd, 0);
        } else {
            jbyte *pcm = (*env)->GetByteArrayElements(env, buffer, NULL);
            long frames = (long) n / (2 * channels);
            float **in = vorbis_analysis_buffer(&vd, (int) frames);
            for (long i = 0; i < frames; i++)
                for (long c = 0; c < channels; c++) {
                    long k = (i * channels + c) * 2;
                    short s = (short) ((pcm[k + 1] << 8) | (pcm[k] & 0xff));
                    in[c][i] = s / 32768.0f;
                }
            (*env)->ReleaseByteArrayElements(env, buffer, pcm, JNI_ABORT);
            vorbis_analysis_wrote(&vd, (int) frames);
        }
        while (vorbis_analysis_blockout(&vd, &vb) == 1) {
            vorbis_analysis(&vb, NULL);
            vorbis_bitrate_addblock(&vb);
            while (vorbis_bitrate_flushpacket(&vd, &op)) {
                ogg_stream_packetin(&os, &op);
                while (!eos && ogg_stream_pageout(&os, &og)) {
                    write_page(env, feed, write, &og);
                    eos = ogg_page_eos(&og);
                }
            }
        }
    }
    (*env)->DeleteLocalRef(env, buffer);
    ogg_stream_clear(&os);
    vorbis_block_clear(&vb);
    vorbis_dsp_clear(&vd);
    vorbis_comment_clear(&vc);
    vorbis_info_clear(&vi);
    (*env)->CallVoidMethod(env, feed, stop);
    return SUCCESS;
}

JNIEXPORT jint JNICALL Java_com_bradedex_xz_1cidao_module_oggrecorder_encoder_VorbisEncoder_startEncodingWithBitrate(
        JNIEnv *env, jclass cls, jlong rate, jlong channels, jlong bitrate, jobject feed)
{
    return encode(env, feed, (long) rate, (long) channels, (long) bitrate, 0, 0);
}

JNIEXPORT jint JNICALL Java_com_bradedex_xz_1cidao_module_oggrecorder_encoder_VorbisEncoder_startEncodingWithQuality(
        JNIEnv *env, jclass cls, jlong rate, jlong channels, jfloat quality, jobject feed)
{
    return encode(env, feed, (long) rate, (long) channels, 0, quality, 1);
}

/*
 * LameUtil (com.bradedex.xz_cidao.module.mp3recorder): the MP3 encoder the recorders call,
 * handed on to Debian's libmp3lame. One encoder at a time, as the callers use it. An output
 * bitrate above 1000 is taken as bits per second, else as kbps.
 */
#include <jni.h>
#include <lame/lame.h>

static lame_global_flags *lame;

JNIEXPORT void JNICALL Java_com_bradedex_xz_1cidao_module_mp3recorder_LameUtil_init(
        JNIEnv *env, jclass cls, jint inRate, jint channels, jint outRate, jint bitrate, jint quality)
{
    if (lame)
        lame_close(lame);
    lame = lame_init();
    lame_set_in_samplerate(lame, inRate);
    lame_set_num_channels(lame, channels);
    lame_set_out_samplerate(lame, outRate);
    lame_set_brate(lame, bitrate > 1000 ? bitrate / 1000 : bitrate);
    lame_set_quality(lame, quality);
    if (channels == 1)
        lame_set_mode(lame, MONO);
    lame_init_params(lame);
}

/* Encodes samples 16-bit samples per channel into mp3buf; bytes written, < 0 on error. */
JNIEXPORT jint JNICALL Java_com_bradedex_xz_1cidao_module_mp3recorder_LameUtil_encode(
        JNIEnv *env, jclass cls, jshortArray jleft, jshortArray jright, jint samples, jbyteArray jmp3)
{
    if (!lame)
        return -1;
    jshort *left = (*env)->GetShortArrayElements(env, jleft, NULL);
    jshort *right = (*env)->GetShortArrayElements(env, jright, NULL);
    jbyte *mp3 = (*env)->GetByteArrayElements(env, jmp3, NULL);
    jsize size = (*env)->GetArrayLength(env, jmp3);
    int n = lame_encode_buffer(lame, left, lame_get_num_channels(lame) == 1 ? NULL : right,
                               samples, (unsigned char *) mp3, size);
    (*env)->ReleaseShortArrayElements(env, jleft, left, JNI_ABORT);
    (*env)->ReleaseShortArrayElements(env, jright, right, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, jmp3, mp3, 0);
    return n;
}

JNIEXPORT jint JNICALL Java_com_bradedex_xz_1cidao_module_mp3recorder_LameUtil_flush(
        JNIEnv *env, jclass cls, jbyteArray jmp3)
{
    if (!lame)
        return -1;
    jbyte *mp3 = (*env)->GetByteArrayElements(env, jmp3, NULL);
    jsize size = (*env)->GetArrayLength(env, jmp3);
    int n = lame_encode_flush(lame, (unsigned char *) mp3, size);
    (*env)->ReleaseByteArrayElements(env, jmp3, mp3, 0);
    return n;
}

JNIEXPORT void JNICALL Java_com_bradedex_xz_1cidao_module_mp3recorder_LameUtil_close(JNIEnv *env, jclass cls)
{
    if (lame)
        lame_close(lame);
    lame = NULL;
}

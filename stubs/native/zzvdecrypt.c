/*
 * Small working replacement of the native core library BradeDexMobile, part 3:
 * ZZVDecrypt.decryptZZVideo, written from its caller (FileProxyCache). The first chunk of a ZZV
 * video is XORed with a keystream made from the 29-byte parameter block that follows the "ZZV"
 * marker: byte i of the chunk is XORed with params[i % 29] ^ (i & 0xff). The same operation
 * encrypts, so a server stand-in can produce ZZV files with it.
 */
#include <jni.h>

JNIEXPORT void JNICALL Java_com_bradedex_voltmemomobile_PackCore_ZZVDecrypt_decryptZZVideo(
        JNIEnv *env, jclass cls, jbyteArray jparams, jbyteArray jchunk)
{
    jsize np = (*env)->GetArrayLength(env, jparams), nc = (*env)->GetArrayLength(env, jchunk);
    if (np == 0)
        return;
    jbyte *params = (*env)->GetByteArrayElements(env, jparams, NULL);
    jbyte *chunk = (*env)->GetByteArrayElements(env, jchunk, NULL);
    for (jsize i = 0; i < nc; i++)
        chunk[i] ^= (jbyte) (params[i % np] ^ (i & 0xff));
    (*env)->ReleaseByteArrayElements(env, jparams, params, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, jchunk, chunk, 0);
}

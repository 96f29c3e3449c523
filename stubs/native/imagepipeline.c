/*
 * Plain stand-in of Fresco's native library libimagepipeline, which ships for Android only: the native
 * methods of com.facebook.imagepipeline.memory.NativeMemoryChunk (Fresco 2.6.0), the off-heap buffers
 * that Fresco's default configuration keeps each fetched image's bytes in before Android's own
 * BitmapFactory decodes them. A chunk is a block of malloc'd memory; nothing here decodes an image.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

#define PTR(p) ((jbyte *) (intptr_t) (p))

JNIEXPORT jlong JNICALL Java_com_facebook_imagepipeline_memory_NativeMemoryChunk_nativeAllocate(
    JNIEnv *env, jclass cls, jint size)
{
    void *p = malloc(size);
    if (!p) {
        jclass c = (*env)->FindClass(env, "java/lang/OutOfMemoryError");
        if (c)
            (*env)->ThrowNew(env, c, "could not allocate a native memory chunk");
    }
    return (jlong) (intptr_t) p;
}

JNIEXPORT void JNICALL Java_com_facebook_imagepipeline_memory_NativeMemoryChunk_nativeFree(
    JNIEnv *env, jclass cls, jlong p)
{
    free(PTR(p));
}

/* Copies count bytes from the chunk at p into array[offset..]. */
JNIEXPORT void JNICALL Java_com_facebook_imagepipeline_memory_NativeMemoryChunk_nativeCopyToByteArray(
    JNIEnv *env, jclass cls, jlong p, jbyteArray array, jint offset, jint count)
{
    (*env)->SetByteArrayRegion(env, array, offset, count, PTR(p));
}

/* Copies count bytes from array[offset..] into the chunk at p. */
JNIEXPORT void JNICALL Java_com_facebook_imagepipeline_memory_NativeMemoryChunk_nativeCopyFromByteArray(
    JNIEnv *env, jclass cls, jlong p, jbyteArray array, jint offset, jint count)
{
    (*env)->GetByteArrayRegion(env, array, offset, count, PTR(p));
}

JNIEXPORT void JNICALL Java_com_facebook_imagepipeline_memory_NativeMemoryChunk_nativeMemcpy(
    JNIEnv *env, jclass cls, jlong dst, jlong src, jint count)
{
    memcpy(PTR(dst), PTR(src), count);
}

JNIEXPORT jbyte JNICALL Java_com_facebook_imagepipeline_memory_NativeMemoryChunk_nativeReadByte(
    JNIEnv *env, jclass cls, jlong p)
{
    return *PTR(p);
}

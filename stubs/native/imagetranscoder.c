/*
 * Plain stand-in of Fresco's native library libnative-imagetranscoder, which ships for Android only: the
 * native methods of com.facebook.imagepipeline.nativecode.NativeJpegTranscoder (Fresco 2.6.0), which
 * Fresco's default configuration calls to scale down and turn a JPEG before Android's BitmapFactory
 * decodes it (a request with ResizeOptions or auto-rotation, as the photo thumbnails of the question
 * screens make). The JPEG work is handed on to Debian's libjpeg-turbo: decompress at numerator/8 of
 * the size, turn the pixels as asked, compress again at the quality asked.
 */
#include <jni.h>
#include <jpeglib.h>
#include <setjmp.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define CHUNK 16384

typedef struct { struct jpeg_error_mgr mgr; jmp_buf jump; char msg[JMSG_LENGTH_MAX]; } error_state;

static void on_error(j_common_ptr cinfo)
{
    error_state *e = (error_state *) cinfo->err;
    cinfo->err->format_message(cinfo, e->msg);
    longjmp(e->jump, 1);
}

static void throw_io(JNIEnv *env, const char *msg)
{
    if ((*env)->ExceptionCheck(env))
        return;
    jclass c = (*env)->FindClass(env, "java/io/IOException");
    if (c)
        (*env)->ThrowNew(env, c, msg);
}

/* Reads the stream to its end into a malloc'd buffer; NULL with an exception pending on failure. */
static unsigned char *read_all(JNIEnv *env, jobject is, size_t *len)
{
    jmethodID read = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, is), "read", "([B)I");
    jbyteArray chunk = (*env)->NewByteArray(env, CHUNK);
    unsigned char *buf = NULL;
    size_t cap = 0;
    *len = 0;
    for (;;) {
        jint n = (*env)->CallIntMethod(env, is, read, chunk);
        if ((*env)->ExceptionCheck(env)) {
            free(buf);
            return NULL;
        }
        if (n < 0)
            return buf;
        if (*len + n > cap) {
            cap = (*len + n) * 2;
            buf = realloc(buf, cap);
        }
        (*env)->GetByteArrayRegion(env, chunk, 0, n, (jbyte *) buf + *len);
        *len += n;
    }
}

static void write_all(JNIEnv *env, jobject os, const unsigned char *data, size_t len)
{
    jmethodID write = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, os), "write", "([BII)V");
    jbyteArray chunk = (*env)->NewByteArray(env, CHUNK);
    for (size_t at = 0; at < len && !(*env)->ExceptionCheck(env); at += CHUNK) {
        jint n = len - at < CHUNK ? (jint) (len - at) : CHUNK;
        (*env)->SetByteArrayRegion(env, chunk, 0, n, (const jbyte *) data + at);
        (*env)->CallVoidMethod(env, os, write, chunk, 0, n);
    }
}

/*
 * Decodes the JPEG at numerator/8 of its size, applies the EXIF orientation (1 as stored, 2 mirrored,
 * 3 turned 180, 4 flipped, 5 transposed, 6 turned 90 clockwise, 7 transversed, 8 turned 270) and
 * encodes the result at the given quality.
 */
static void transcode(JNIEnv *env, jobject is, jobject os, int orientation, int numerator, int quality)
{
    size_t in_len;
    unsigned char *in = read_all(env, is, &in_len);
    if (!in)
        return;
    struct jpeg_decompress_struct d;
    struct jpeg_compress_struct c;
    error_state err;
    unsigned char *volatile pixels = NULL, *volatile turned = NULL, *out = NULL;
    unsigned long out_len = 0;
    d.err = c.err = jpeg_std_error(&err.mgr);
    err.mgr.error_exit = on_error;
    jpeg_create_decompress(&d);
    jpeg_create_compress(&c);
    if (setjmp(err.jump)) {
        throw_io(env, err.msg);
        goto done;
    }
    jpeg_mem_src(&d, in, in_len);
    jpeg_read_header(&d, TRUE);
    d.scale_num = numerator;
    d.scale_denom = 8;
    if (d.jpeg_color_space != JCS_GRAYSCALE)
        d.out_color_space = JCS_RGB;
    jpeg_start_decompress(&d);
    int w = d.output_width, h = d.output_height, n = d.output_components;
    pixels = malloc((size_t) w * h * n);
    while (d.output_scanline < d.output_height) {
        JSAMPROW row = pixels + (size_t) d.output_scanline * w * n;
        jpeg_read_scanlines(&d, &row, 1);
    }
    jpeg_finish_decompress(&d);

    int swap = orientation >= 5, ow = swap ? h : w, oh = swap ? w : h;
    turned = malloc((size_t) ow * oh * n);
    for (int y = 0; y < oh; y++) {
        for (int x = 0; x < ow; x++) {
            int sx = x, sy = y; /* the stored pixel shown at (x, y) */
            switch (orientation) {
            case 2: sx = w - 1 - x; break;
            case 3: sx = w - 1 - x; sy = h - 1 - y; break;
            case 4: sy = h - 1 - y; break;
            case 5: sx = y; sy = x; break;
            case 6: sx = y; sy = h - 1 - x; break;
            case 7: sx = w - 1 - y; sy = h - 1 - x; break;
            case 8: sx = w - 1 - y; sy = x; break;
            }
            memcpy(turned + ((size_t) y * ow + x) * n, pixels + ((size_t) sy * w + sx) * n, n);
        }
    }

    jpeg_mem_dest(&c, &out, &out_len);
    c.image_width = ow;
    c.image_height = oh;
    c.input_components = n;
    c.in_color_space = n == 1 ? JCS_GRAYSCALE : JCS_RGB;
    jpeg_set_defaults(&c);
    jpeg_set_quality(&c, quality, TRUE);
    jpeg_start_compress(&c, TRUE);
    while (c.next_scanline < c.image_height) {
        JSAMPROW row = turned + (size_t) c.next_scanline * ow * n;
        jpeg_write_scanlines(&c, &row, 1);
    }
    jpeg_finish_compress(&c);
    write_all(env, os, out, out_len);
done:
    jpeg_destroy_decompress(&d);
    jpeg_destroy_compress(&c);
    free(out);
    free(turned);
    free(pixels);
    free(in);
}

JNIEXPORT void JNICALL Java_com_facebook_imagepipeline_nativecode_NativeJpegTranscoder_nativeTranscodeJpeg(
    JNIEnv *env, jclass cls, jobject is, jobject os, jint rotation, jint numerator, jint quality)
{
    /* a clockwise turn of 0, 90, 180 or 270 degrees is the EXIF orientation 1, 6, 3 or 8 */
    static const int orientation[] = {1, 6, 3, 8};
    transcode(env, is, os, orientation[(rotation / 90) & 3], numerator, quality);
}

JNIEXPORT void JNICALL Java_com_facebook_imagepipeline_nativecode_NativeJpegTranscoder_nativeTranscodeJpegWithExifOrientation(
    JNIEnv *env, jclass cls, jobject is, jobject os, jint exif_orientation, jint numerator, jint quality)
{
    transcode(env, is, os, exif_orientation, numerator, quality);
}

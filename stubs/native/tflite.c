/*
 * Plain stand-in of TensorFlow Lite's JNI library (libtensorflowlite_jni), which ships for Android
 * only: the native methods of org.tensorflow.lite 2.16.1 (TensorFlowLite, NativeInterpreterWrapper,
 * TensorImpl) that the app's Classifier reaches through Interpreter(ByteBuffer, Options), run and
 * close. It is no recogniser: a model is a small text naming one float32 input and one float32
 * output tensor ("input float32 1 96 96 3" / "output float32 1 N" lines); running it takes the
 * input tensor and scores every output 0, so the app's own evaluation rejects what was written.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define MAX_DIMS 8
#define FLOAT32 1 /* TfLiteType kTfLiteFloat32 */

typedef struct { int index, rank, shape[MAX_DIMS]; size_t bytes; void *data; const char *name; } tensor;
typedef struct { int in_rank, in_shape[MAX_DIMS], out_rank, out_shape[MAX_DIMS]; } model;
typedef struct { tensor t[2]; } interpreter; /* t[0] input, t[1] output */

static void throw_arg(JNIEnv *env, const char *msg)
{
    jclass c = (*env)->FindClass(env, "java/lang/IllegalArgumentException");
    if (c)
        (*env)->ThrowNew(env, c, msg);
}

/* Reads "<word> float32 d1 d2 ..." from the model text into shape; returns the rank, 0 if absent. */
static int read_shape(const char *text, size_t len, const char *word, int *shape)
{
    size_t wl = strlen(word);
    for (size_t i = 0; i + wl < len; i++) {
        if ((i > 0 && text[i - 1] != '\n') || strncmp(text + i, word, wl) != 0)
            continue;
        char line[256];
        size_t n = 0;
        while (i + n < len && text[i + n] != '\n' && n < sizeof line - 1) {
            line[n] = text[i + n];
            n++;
        }
        line[n] = 0;
        char *p = line + wl;
        while (*p == ' ')
            p++;
        if (strncmp(p, "float32 ", 8) != 0)
            return 0;
        p += 8;
        int rank = 0;
        for (char *end; rank < MAX_DIMS; p = end) {
            long d = strtol(p, &end, 10);
            if (end == p || d <= 0)
                break;
            shape[rank++] = (int) d;
        }
        return rank;
    }
    return 0;
}

static jlong parse_model(JNIEnv *env, const char *text, size_t len)
{
    model *m = calloc(1, sizeof(model));
    m->in_rank = read_shape(text, len, "input", m->in_shape);
    m->out_rank = read_shape(text, len, "output", m->out_shape);
    if (m->in_rank == 0 || m->out_rank == 0) {
        free(m);
        throw_arg(env, "Contents do not encode a valid TensorFlow Lite model (stand-in: no input/output float32 lines)");
        return 0;
    }
    return (jlong) (intptr_t) m;
}

static void set_tensor(tensor *t, int index, const char *name, int rank, const int *shape)
{
    t->index = index;
    t->name = name;
    t->rank = rank;
    t->bytes = sizeof(float);
    for (int i = 0; i < rank; i++) {
        t->shape[i] = shape[i];
        t->bytes *= (size_t) shape[i];
    }
    t->data = calloc(1, t->bytes);
}

static jintArray shape_array(JNIEnv *env, tensor *t)
{
    jintArray a = (*env)->NewIntArray(env, t->rank);
    (*env)->SetIntArrayRegion(env, a, 0, t->rank, t->shape);
    return a;
}

/* Copies the tensor's floats into a (nested) Java float array; returns the floats consumed. */
static size_t read_array(JNIEnv *env, jobject arr, const float *src, size_t left)
{
    jclass fa = (*env)->FindClass(env, "[F");
    jsize n = (*env)->GetArrayLength(env, (jarray) arr);
    if ((*env)->IsInstanceOf(env, arr, fa)) {
        jsize k = (size_t) n < left ? n : (jsize) left;
        (*env)->SetFloatArrayRegion(env, (jfloatArray) arr, 0, k, src);
        return (size_t) k;
    }
    size_t used = 0;
    for (jsize i = 0; i < n && used < left; i++) {
        jobject sub = (*env)->GetObjectArrayElement(env, (jobjectArray) arr, i);
        used += read_array(env, sub, src + used, left - used);
        (*env)->DeleteLocalRef(env, sub);
    }
    return used;
}

#define NIW(name) Java_org_tensorflow_lite_NativeInterpreterWrapper_##name
#define TI(name) Java_org_tensorflow_lite_TensorImpl_##name
#define H(x) ((interpreter *) (intptr_t) (x))
#define T(x) ((tensor *) (intptr_t) (x))

JNIEXPORT void JNICALL Java_org_tensorflow_lite_TensorFlowLite_nativeDoNothing(JNIEnv *env, jclass c) {}

JNIEXPORT jlong JNICALL NIW(createErrorReporter)(JNIEnv *env, jclass c, jint size)
{
    return (jlong) (intptr_t) calloc(1, (size_t) size);
}

JNIEXPORT jlong JNICALL NIW(createModelWithBuffer)(JNIEnv *env, jclass c, jobject buf, jlong err)
{
    const char *text = (*env)->GetDirectBufferAddress(env, buf);
    jlong len = (*env)->GetDirectBufferCapacity(env, buf);
    if (text == NULL || len <= 0) {
        throw_arg(env, "Model ByteBuffer is not a direct buffer");
        return 0;
    }
    return parse_model(env, text, (size_t) len);
}

JNIEXPORT jlong JNICALL NIW(createModel)(JNIEnv *env, jclass c, jstring jpath, jlong err)
{
    const char *path = (*env)->GetStringUTFChars(env, jpath, NULL);
    FILE *f = fopen(path, "rb");
    (*env)->ReleaseStringUTFChars(env, jpath, path);
    if (f == NULL) {
        throw_arg(env, "Model file can't be opened");
        return 0;
    }
    char text[4096];
    size_t len = fread(text, 1, sizeof text, f);
    fclose(f);
    return parse_model(env, text, len);
}

JNIEXPORT jlong JNICALL NIW(createInterpreter)(JNIEnv *env, jclass c, jlong mh, jlong err, jint threads,
        jboolean xnnpack, jobject delegates)
{
    model *m = (model *) (intptr_t) mh;
    interpreter *in = calloc(1, sizeof(interpreter));
    set_tensor(&in->t[0], 0, "input", m->in_rank, m->in_shape);
    set_tensor(&in->t[1], 1, "output", m->out_rank, m->out_shape);
    return (jlong) (intptr_t) in;
}

JNIEXPORT void JNICALL NIW(run)(JNIEnv *env, jclass c, jlong h, jlong err)
{
    memset(H(h)->t[1].data, 0, H(h)->t[1].bytes); /* recognises nothing: every score 0 */
}

JNIEXPORT jboolean JNICALL NIW(resizeInput)(JNIEnv *env, jclass c, jlong h, jlong err, jint i, jintArray dims, jboolean strict)
{
    return JNI_FALSE;
}

static jobjectArray names(JNIEnv *env, int n, const char *name)
{
    jobjectArray a = (*env)->NewObjectArray(env, n, (*env)->FindClass(env, "java/lang/String"), NULL);
    if (n > 0)
        (*env)->SetObjectArrayElement(env, a, 0, (*env)->NewStringUTF(env, name));
    return a;
}

JNIEXPORT jobjectArray JNICALL NIW(getSignatureKeys)(JNIEnv *env, jclass c, jlong h) { return names(env, 0, NULL); }
JNIEXPORT jobjectArray JNICALL NIW(getInputNames)(JNIEnv *env, jclass c, jlong h) { return names(env, 1, "input"); }
JNIEXPORT jobjectArray JNICALL NIW(getOutputNames)(JNIEnv *env, jclass c, jlong h) { return names(env, 1, "output"); }
JNIEXPORT jlong JNICALL NIW(allocateTensors)(JNIEnv *env, jclass c, jlong h, jlong err) { return h; }
JNIEXPORT jboolean JNICALL NIW(hasUnresolvedFlexOp)(JNIEnv *env, jclass c, jlong h) { return JNI_FALSE; }
JNIEXPORT jint JNICALL NIW(getInputCount)(JNIEnv *env, jclass c, jlong h) { return 1; }
JNIEXPORT jint JNICALL NIW(getOutputCount)(JNIEnv *env, jclass c, jlong h) { return 1; }
JNIEXPORT jint JNICALL NIW(getInputTensorIndex)(JNIEnv *env, jclass c, jlong h, jint i) { return 0; }
JNIEXPORT jint JNICALL NIW(getOutputTensorIndex)(JNIEnv *env, jclass c, jlong h, jint i) { return 1; }
JNIEXPORT jint JNICALL NIW(getExecutionPlanLength)(JNIEnv *env, jclass c, jlong h) { return 1; }
JNIEXPORT void JNICALL NIW(allowFp16PrecisionForFp32)(JNIEnv *env, jclass c, jlong h, jboolean b) {}
JNIEXPORT void JNICALL NIW(allowBufferHandleOutput)(JNIEnv *env, jclass c, jlong h, jboolean b) {}
JNIEXPORT jlong JNICALL NIW(createCancellationFlag)(JNIEnv *env, jclass c, jlong h) { return 0; }
JNIEXPORT jlong JNICALL NIW(deleteCancellationFlag)(JNIEnv *env, jclass c, jlong f) { return 0; }
JNIEXPORT void JNICALL NIW(setCancelled)(JNIEnv *env, jclass c, jlong h, jlong f, jboolean b) {}

JNIEXPORT void JNICALL NIW(delete)(JNIEnv *env, jclass c, jlong err, jlong mh, jlong h)
{
    if (h) {
        free(H(h)->t[0].data);
        free(H(h)->t[1].data);
        free(H(h));
    }
    free((void *) (intptr_t) mh);
    free((void *) (intptr_t) err);
}

JNIEXPORT jlong JNICALL TI(create)(JNIEnv *env, jclass c, jlong h, jint index, jint subgraph)
{
    return (jlong) (intptr_t) &H(h)->t[index == 0 ? 0 : 1];
}

JNIEXPORT void JNICALL TI(delete)(JNIEnv *env, jclass c, jlong t) {} /* tensors belong to the interpreter */
JNIEXPORT jint JNICALL TI(dtype)(JNIEnv *env, jclass c, jlong t) { return FLOAT32; }
JNIEXPORT jintArray JNICALL TI(shape)(JNIEnv *env, jclass c, jlong t) { return shape_array(env, T(t)); }
JNIEXPORT jintArray JNICALL TI(shapeSignature)(JNIEnv *env, jclass c, jlong t) { return shape_array(env, T(t)); }
JNIEXPORT jint JNICALL TI(numBytes)(JNIEnv *env, jclass c, jlong t) { return (jint) T(t)->bytes; }
JNIEXPORT jboolean JNICALL TI(hasDelegateBufferHandle)(JNIEnv *env, jclass c, jlong t) { return JNI_FALSE; }
JNIEXPORT jint JNICALL TI(index)(JNIEnv *env, jclass c, jlong t) { return T(t)->index; }
JNIEXPORT jstring JNICALL TI(name)(JNIEnv *env, jclass c, jlong t) { return (*env)->NewStringUTF(env, T(t)->name); }
JNIEXPORT jfloat JNICALL TI(quantizationScale)(JNIEnv *env, jclass c, jlong t) { return 0.0f; }
JNIEXPORT jint JNICALL TI(quantizationZeroPoint)(JNIEnv *env, jclass c, jlong t) { return 0; }

JNIEXPORT jobject JNICALL TI(buffer)(JNIEnv *env, jclass c, jlong t)
{
    return (*env)->NewDirectByteBuffer(env, T(t)->data, (jlong) T(t)->bytes);
}

JNIEXPORT void JNICALL TI(writeDirectBuffer)(JNIEnv *env, jclass c, jlong t, jobject buf)
{
    void *src = (*env)->GetDirectBufferAddress(env, buf);
    if (src)
        memcpy(T(t)->data, src, T(t)->bytes);
}

JNIEXPORT void JNICALL TI(readMultiDimensionalArray)(JNIEnv *env, jclass c, jlong t, jobject dst)
{
    read_array(env, dst, T(t)->data, T(t)->bytes / sizeof(float));
}

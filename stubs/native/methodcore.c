/*
 * Small working replacement of the native core library BradeDexMobile, part 2: the handwriting
 * handles and text similarity of com.bradedex.voltmemomobile.PackCore.MethodCore, written from
 * their callers. A character is a list of strokes of points on a canvas of a set size. The
 * recognizer is a stand-in without a model: it classifies nothing (0 = no result). Similarity
 * works on the texts without whitespace, punctuation and furigana markup.
 */
#include <jni.h>
#include <stdlib.h>
#include <stdint.h>
#include <string.h>

typedef struct { int x, y; } point;
typedef struct { point *pts; int n, cap; } stroke;
typedef struct { int width, height; stroke *strokes; int n; } character;

static void character_clear(character *c)
{
    for (int i = 0; i < c->n; i++)
        free(c->strokes[i].pts);
    free(c->strokes);
    c->strokes = NULL;
    c->n = 0;
}

JNIEXPORT jlong JNICALL Java_com_bradedex_voltmemomobile_PackCore_MethodCore_characterNew(JNIEnv *env, jclass cls)
{
    return (jlong) (intptr_t) calloc(1, sizeof(character));
}

JNIEXPORT void JNICALL Java_com_bradedex_voltmemomobile_PackCore_MethodCore_characterSetWidth(JNIEnv *env, jclass cls, jlong h, jint w)
{
    if (h) ((character *) (intptr_t) h)->width = w;
}

JNIEXPORT void JNICALL Java_com_bradedex_voltmemomobile_PackCore_MethodCore_characterSetHeight(JNIEnv *env, jclass cls, jlong h, jint v)
{
    if (h) ((character *) (intptr_t) h)->height = v;
}

/* Appends a point to stroke s, creating the strokes up to s. */
JNIEXPORT void JNICALL Java_com_bradedex_voltmemomobile_PackCore_MethodCore_characterAdd(JNIEnv *env, jclass cls, jlong h, jint s, jint x, jint y)
{
    character *c = (character *) (intptr_t) h;
    if (!c || s < 0)
        return;
    if (s >= c->n) {
        c->strokes = realloc(c->strokes, sizeof(stroke) * (s + 1));
        memset(c->strokes + c->n, 0, sizeof(stroke) * (s + 1 - c->n));
        c->n = s + 1;
    }
    stroke *st = &c->strokes[s];
    if (st->n == st->cap) {
        st->cap = st->cap ? st->cap * 2 : 16;
        st->pts = realloc(st->pts, sizeof(point) * st->cap);
    }
    st->pts[st->n++] = (point) {x, y};
}

JNIEXPORT jlong JNICALL Java_com_bradedex_voltmemomobile_PackCore_MethodCore_characterStrokesSize(JNIEnv *env, jclass cls, jlong h)
{
    return h ? ((character *) (intptr_t) h)->n : 0;
}

JNIEXPORT void JNICALL Java_com_bradedex_voltmemomobile_PackCore_MethodCore_characterClear(JNIEnv *env, jclass cls, jlong h)
{
    if (h) character_clear((character *) (intptr_t) h);
}

JNIEXPORT void JNICALL Java_com_bradedex_voltmemomobile_PackCore_MethodCore_characterDestroy(JNIEnv *env, jclass cls, jlong h)
{
    if (!h) return;
    character_clear((character *) (intptr_t) h);
    free((void *) (intptr_t) h);
}

/* The recognizer has no state of its own: a non-zero handle. */
JNIEXPORT jlong JNICALL Java_com_bradedex_voltmemomobile_PackCore_MethodCore_recognizerNew(JNIEnv *env, jclass cls)
{
    return (jlong) (intptr_t) calloc(1, sizeof(int));
}

JNIEXPORT void JNICALL Java_com_bradedex_voltmemomobile_PackCore_MethodCore_recognizerClose(JNIEnv *env, jclass cls, jlong h)
{
}

JNIEXPORT void JNICALL Java_com_bradedex_voltmemomobile_PackCore_MethodCore_recognizerDestroy(JNIEnv *env, jclass cls, jlong h)
{
    free((void *) (intptr_t) h);
}

JNIEXPORT jlong JNICALL Java_com_bradedex_voltmemomobile_PackCore_MethodCore_recognizerClassify(JNIEnv *env, jclass cls, jlong rec, jlong ch, jint nbest)
{
    return 0;   /* no model: no candidates */
}

/* Results: classify makes none, so every handle is empty. */
JNIEXPORT jint JNICALL Java_com_bradedex_voltmemomobile_PackCore_MethodCore_resultSize(JNIEnv *env, jclass cls, jlong h)
{
    return 0;
}

JNIEXPORT jstring JNICALL Java_com_bradedex_voltmemomobile_PackCore_MethodCore_resultValue(JNIEnv *env, jclass cls, jlong h, jint i)
{
    return (*env)->NewStringUTF(env, "");
}

JNIEXPORT jfloat JNICALL Java_com_bradedex_voltmemomobile_PackCore_MethodCore_resultScore(JNIEnv *env, jclass cls, jlong h, jint i)
{
    return 0.0f;
}

JNIEXPORT void JNICALL Java_com_bradedex_voltmemomobile_PackCore_MethodCore_resultDestroy(JNIEnv *env, jclass cls, jlong h)
{
}

/* ---- similarity ---- */

static int dropped(jchar c)
{
    if (c <= 0x20 || (c < 0x80 && !((c >= '0' && c <= '9') || (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z'))))
        return 1;                                   /* whitespace, ASCII punctuation, {;} markup */
    return (c >= 0x3000 && c <= 0x303F)             /* CJK punctuation */
        || (c >= 0xFF01 && c <= 0xFF0F) || (c >= 0xFF1A && c <= 0xFF20)
        || (c >= 0xFF3B && c <= 0xFF40) || (c >= 0xFF5B && c <= 0xFF65)
        || c == 0x30FB || c == 0x2026 || c == 0x2014 || (c >= 0x2018 && c <= 0x201F);
}

/* The text of s without dropped characters; its length in *n. */
static jchar *clean(JNIEnv *env, jstring s, int *n)
{
    jsize len = (*env)->GetStringLength(env, s);
    const jchar *in = (*env)->GetStringChars(env, s, NULL);
    jchar *out = malloc(sizeof(jchar) * (len + 1));
    *n = 0;
    for (int i = 0; i < len; i++)
        if (!dropped(in[i]))
            out[(*n)++] = in[i];
    (*env)->ReleaseStringChars(env, s, in);
    return out;
}

/* 1 - Levenshtein distance / longer length; 1 for two empty texts. */
JNIEXPORT jdouble JNICALL Java_com_bradedex_voltmemomobile_PackCore_MethodCore_getSpeechRecognitionSimilarity(JNIEnv *env, jclass cls, jstring ja, jstring jb)
{
    int n, m;
    jchar *a = clean(env, ja, &n), *b = clean(env, jb, &m);
    double sim = 1.0;
    if (n || m) {
        int *row = calloc(m + 1, sizeof(int));
        for (int j = 0; j <= m; j++)
            row[j] = j;
        for (int i = 1; i <= n; i++) {
            int diag = row[0];
            row[0] = i;
            for (int j = 1; j <= m; j++) {
                int up = row[j];
                int best = diag + (a[i - 1] != b[j - 1]);
                if (up + 1 < best) best = up + 1;
                if (row[j - 1] + 1 < best) best = row[j - 1] + 1;
                row[j] = best;
                diag = up;
            }
        }
        sim = 1.0 - (double) row[m] / (n > m ? n : m);
        free(row);
    }
    free(a);
    free(b);
    return sim;
}

/* The share of the reference covered by the recognised text: longest common subsequence /
 * reference length; 0 for an empty reference. */
JNIEXPORT jdouble JNICALL Java_com_bradedex_voltmemomobile_PackCore_MethodCore_getUserPartRate(JNIEnv *env, jclass cls, jstring jrec, jstring jref)
{
    int n, m;
    jchar *a = clean(env, jrec, &n), *b = clean(env, jref, &m);
    double rate = 0.0;
    if (m) {
        int *row = calloc(m + 1, sizeof(int));
        for (int i = 1; i <= n; i++) {
            int diag = 0;
            for (int j = 1; j <= m; j++) {
                int up = row[j];
                row[j] = a[i - 1] == b[j - 1] ? diag + 1 : (up > row[j - 1] ? up : row[j - 1]);
                diag = up;
            }
        }
        rate = (double) row[m] / m;
        free(row);
    }
    free(a);
    free(b);
    return rate;
}

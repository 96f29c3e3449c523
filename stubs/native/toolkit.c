/*
 * Small working replacement of the native core library BradeDexMobile, part 1: the native
 * members of com.bradedex.voltmemomobile.PackCore.ToolKit, written from their callers.
 *   compress_file / decompress_file: gzip (RFC 1952) through zlib.
 *   kanatoromaji: Hepburn romaji of hiragana/katakana, lower case; small ya/yu/yo and small
 *   vowels join the kana before them, small tsu doubles the next consonant, the long-vowel mark
 *   repeats the last vowel, other characters pass through.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <zlib.h>

JNIEXPORT jboolean JNICALL
Java_com_bradedex_voltmemomobile_PackCore_ToolKit_compress_1file(JNIEnv *env, jclass cls, jstring jsrc, jstring jdst)
{
    const char *src = (*env)->GetStringUTFChars(env, jsrc, NULL);
    const char *dst = (*env)->GetStringUTFChars(env, jdst, NULL);
    jboolean ok = JNI_FALSE;
    FILE *in = fopen(src, "rb");
    gzFile out = in ? gzopen(dst, "wb9") : NULL;
    if (in && out) {
        char buf[65536];
        size_t n;
        ok = JNI_TRUE;
        while ((n = fread(buf, 1, sizeof buf, in)) > 0) {
            if (gzwrite(out, buf, (unsigned) n) != (int) n) {
                ok = JNI_FALSE;
                break;
            }
        }
        if (ferror(in))
            ok = JNI_FALSE;
    }
    if (out && gzclose(out) != Z_OK)
        ok = JNI_FALSE;
    if (in)
        fclose(in);
    (*env)->ReleaseStringUTFChars(env, jsrc, src);
    (*env)->ReleaseStringUTFChars(env, jdst, dst);
    return ok;
}

JNIEXPORT jboolean JNICALL
Java_com_bradedex_voltmemomobile_PackCore_ToolKit_decompress_1file(JNIEnv *env, jclass cls, jstring jsrc, jstring jdst)
{
    const char *src = (*env)->GetStringUTFChars(env, jsrc, NULL);
    const char *dst = (*env)->GetStringUTFChars(env, jdst, NULL);
    jboolean ok = JNI_FALSE;
    unsigned char magic[2] = {0, 0};
    FILE *probe = fopen(src, "rb");
    /* gzread would pass a plain file through: only gzip input is accepted */
    int is_gzip = probe && fread(magic, 1, 2, probe) == 2 && magic[0] == 0x1f && magic[1] == 0x8b;
    if (probe)
        fclose(probe);
    gzFile in = is_gzip ? gzopen(src, "rb") : NULL;
    FILE *out = in ? fopen(dst, "wb") : NULL;
    if (in && out) {
        char buf[65536];
        int n;
        ok = JNI_TRUE;
        while ((n = gzread(in, buf, sizeof buf)) > 0) {
            if (fwrite(buf, 1, (size_t) n, out) != (size_t) n) {
                ok = JNI_FALSE;
                break;
            }
        }
        int err;
        gzerror(in, &err);
        /* a truncated stream ends without its trailer: gzread reports it as an error */
        if (n < 0 || (err != Z_OK && err != Z_STREAM_END))
            ok = JNI_FALSE;
    }
    if (in && gzclose(in) != Z_OK)
        ok = JNI_FALSE;
    if (out && fclose(out) != 0)
        ok = JNI_FALSE;
    if (!ok && out)
        remove(dst);
    (*env)->ReleaseStringUTFChars(env, jsrc, src);
    (*env)->ReleaseStringUTFChars(env, jdst, dst);
    return ok;
}

/* Romaji of U+3041..U+3096; "" marks the small kana handled apart. */
static const char *const KANA[] = {
    "a", "a", "i", "i", "u", "u", "e", "e", "o", "o",                 /* ぁ-お */
    "ka", "ga", "ki", "gi", "ku", "gu", "ke", "ge", "ko", "go",        /* か-ご */
    "sa", "za", "shi", "ji", "su", "zu", "se", "ze", "so", "zo",      /* さ-ぞ */
    "ta", "da", "chi", "ji", "", "tsu", "zu", "te", "de", "to", "do", /* た-ど (っ) */
    "na", "ni", "nu", "ne", "no",                                     /* な-の */
    "ha", "ba", "pa", "hi", "bi", "pi", "fu", "bu", "pu",             /* は-ぷ */
    "he", "be", "pe", "ho", "bo", "po",                               /* へ-ぽ */
    "ma", "mi", "mu", "me", "mo",                                     /* ま-も */
    "", "ya", "", "yu", "", "yo",                                     /* ゃ-よ */
    "ra", "ri", "ru", "re", "ro",                                     /* ら-ろ */
    "wa", "wa", "i", "e", "wo", "n", "vu", "ka", "ke"                 /* ゎ-ゖ */
};

static int is_small_y(int k) { return k == 0x3083 || k == 0x3085 || k == 0x3087; }
static int is_small_vowel(int k) { return k == 0x3041 || k == 0x3043 || k == 0x3045 || k == 0x3047 || k == 0x3049; }
static int is_vowel(char c) { return c == 'a' || c == 'i' || c == 'u' || c == 'e' || c == 'o'; }

/* Appends s to out (capacity cap); returns the new length. */
static int put(jchar *out, int len, int cap, const char *s)
{
    while (*s && len < cap)
        out[len++] = (jchar) *s++;
    return len;
}

JNIEXPORT jstring JNICALL
Java_com_bradedex_voltmemomobile_PackCore_ToolKit_kanatoromaji(JNIEnv *env, jclass cls, jstring jkana)
{
    jsize n = (*env)->GetStringLength(env, jkana);
    const jchar *in = (*env)->GetStringChars(env, jkana, NULL);
    int cap = n * 4 + 4;
    jchar *out = malloc(sizeof(jchar) * cap);
    int len = 0;
    int doubled = 0;     /* a small tsu waits for the next syllable */
    for (int i = 0; i < n; i++) {
        int c = in[i];
        int k = (c >= 0x30A1 && c <= 0x30F6) ? c - 0x60 : c;   /* katakana -> hiragana */
        if (k < 0x3041 || k > 0x3096) {
            if (c == 0x30FC) {                                    /* ー */
                if (len > 0 && is_vowel((char) out[len - 1])) {
                    jchar vowel = out[len - 1];
                    out[len++] = vowel;
                }
            } else {
                out[len++] = (jchar) c;
            }
            continue;
        }
        if (k == 0x3063) {                                        /* っ */
            doubled = 1;
            continue;
        }
        char syl[8];
        strcpy(syl, KANA[k - 0x3041 + (is_small_y(k) ? 1 : 0)]);
        int next = (i + 1 < n) ? in[i + 1] : 0;
        int nk = (next >= 0x30A1 && next <= 0x30F6) ? next - 0x60 : next;
        size_t sl = strlen(syl);
        if (sl > 1 && syl[sl - 1] == 'i' && is_small_y(nk)) {    /* きゃ kya, しゃ sha, じゃ ja */
            char vowel = KANA[nk - 0x3041 + 1][1];
            syl[sl - 1] = 0;
            if (strcmp(syl, "sh") && strcmp(syl, "ch") && strcmp(syl, "j"))
                strcat(syl, "y");
            sl = strlen(syl);
            syl[sl] = vowel;
            syl[sl + 1] = 0;
            i++;
        } else if (sl > 0 && !is_small_vowel(k) && is_small_vowel(nk)) {   /* ふぁ fa, ウィ wi */
            char vowel = KANA[nk - 0x3041][0];
            syl[sl - 1] = 0;
            if (syl[0] == 0)
                strcpy(syl, "w");
            sl = strlen(syl);
            syl[sl] = vowel;
            syl[sl + 1] = 0;
            i++;
        }
        if (doubled) {
            if (!is_vowel(syl[0]))
                len = put(out, len, cap, syl[0] == 'c' ? "t" : (char[]) {syl[0], 0});
            doubled = 0;
        }
        len = put(out, len, cap, syl);
    }
    (*env)->ReleaseStringChars(env, jkana, in);
    jstring result = (*env)->NewString(env, out, len);
    free(out);
    return result;
}

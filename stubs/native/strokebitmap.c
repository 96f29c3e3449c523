/*
 * Small working replacement of the native library StrokeBitmapUtil: MethodCore.generateBitmap,
 * written from its callers. It renders a handwriting trace into a size x size 24-bit BMP file:
 * black ink of lineWidth pixels on white, the trace's canvas (width x height) scaled into the
 * square with a margin. smooth draws anti-aliased ink edges, else hard ones.
 * Trace: (character (value W) (width N) (height M) (strokes {"x,y", "x,y", }{"x,y", }))
 */
#include <ctype.h>
#include <jni.h>
#include <math.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static int number_after(const char *s, const char *key, int fallback)
{
    const char *p = strstr(s, key);
    return p ? atoi(p + strlen(key)) : fallback;
}

/* Darkens pixel (x, y) to at least coverage a (0..1). */
static void ink(float *img, int size, int x, int y, float a)
{
    if (x >= 0 && y >= 0 && x < size && y < size && img[y * size + x] < a)
        img[y * size + x] = a;
}

static void segment(float *img, int size, float x0, float y0, float x1, float y1, float r, int smooth)
{
    int minx = (int) floorf(fminf(x0, x1) - r - 1), maxx = (int) ceilf(fmaxf(x0, x1) + r + 1);
    int miny = (int) floorf(fminf(y0, y1) - r - 1), maxy = (int) ceilf(fmaxf(y0, y1) + r + 1);
    float dx = x1 - x0, dy = y1 - y0, len2 = dx * dx + dy * dy;
    for (int y = miny; y <= maxy; y++)
        for (int x = minx; x <= maxx; x++) {
            float px = x + 0.5f, py = y + 0.5f;
            float t = len2 > 0 ? ((px - x0) * dx + (py - y0) * dy) / len2 : 0;
            t = t < 0 ? 0 : t > 1 ? 1 : t;
            float ex = px - (x0 + t * dx), ey = py - (y0 + t * dy);
            float d = sqrtf(ex * ex + ey * ey);
            if (smooth)
                ink(img, size, x, y, fminf(1.0f, fmaxf(0.0f, r + 0.5f - d)));
            else if (d <= r)
                ink(img, size, x, y, 1.0f);
        }
}

static void put32(unsigned char *p, unsigned v) { p[0] = v; p[1] = v >> 8; p[2] = v >> 16; p[3] = v >> 24; }

JNIEXPORT void JNICALL Java_com_bradedex_voltmemomobile_PackCore_MethodCore_generateBitmap(
        JNIEnv *env, jclass cls, jstring jtrace, jint size, jint lineWidth, jstring jpath, jboolean smooth)
{
    if (size <= 0)
        return;
    const char *trace = (*env)->GetStringUTFChars(env, jtrace, NULL);
    const char *path = (*env)->GetStringUTFChars(env, jpath, NULL);
    int w = number_after(trace, "(width ", 0), h = number_after(trace, "(height ", 0);
    float *img = calloc((size_t) size * size, sizeof(float));
    float side = (float) (w > h ? w : h);
    float margin = size * 0.1f, scale = side > 0 ? (size - 2 * margin) / side : 1;
    float offx = margin + (side - w) * scale / 2, offy = margin + (side - h) * scale / 2;
    float r = lineWidth > 0 ? lineWidth / 2.0f : 0.5f;
    const char *p = strstr(trace, "(strokes");
    while (p && (p = strchr(p, '{')) != NULL) {
        const char *end = strchr(p, '}');
        if (!end)
            break;
        float lx = 0, ly = 0;
        int have = 0;
        for (const char *q = p; q && q < end; ) {
            int x, y, used;
            while (q < end && !isdigit((unsigned char) *q) && *q != '-')
                q++;
            if (q >= end || sscanf(q, "%d,%d%n", &x, &y, &used) != 2)
                break;
            q += used;
            float fx = offx + x * scale, fy = offy + y * scale;
            segment(img, size, have ? lx : fx, have ? ly : fy, fx, fy, r, smooth);
            lx = fx; ly = fy; have = 1;
        }
        p = end + 1;
    }
    int row = (size * 3 + 3) & ~3;
    unsigned char header[54] = {'B', 'M'};
    put32(header + 2, 54 + row * size);
    put32(header + 10, 54);
    put32(header + 14, 40);
    put32(header + 18, size);
    put32(header + 22, size);
    header[26] = 1;
    header[28] = 24;
    put32(header + 34, row * size);
    FILE *f = fopen(path, "wb");
    if (f) {
        fwrite(header, 1, 54, f);
        unsigned char *line = calloc(row, 1);
        for (int y = size - 1; y >= 0; y--) {          /* BMP rows go bottom-up */
            for (int x = 0; x < size; x++) {
                unsigned char v = (unsigned char) lrintf(255 * (1 - img[y * size + x]));
                line[x * 3] = line[x * 3 + 1] = line[x * 3 + 2] = v;
            }
            fwrite(line, 1, row, f);
        }
        free(line);
        fclose(f);
    }
    free(img);
    (*env)->ReleaseStringUTFChars(env, jtrace, trace);
    (*env)->ReleaseStringUTFChars(env, jpath, path);
}

#!/bin/bash
# Builds the native stand-in libraries (see each .c file) into the folder given as $1:
#   libBradeDexMobile.so  = toolkit.c methodcore.c zzvdecrypt.c lame.c vorbis.c
#   libStrokeBitmapUtil.so = strokebitmap.c
#   libtensorflowlite_jni.so = tflite.c (TensorFlow Lite's JNI library, loaded by org.tensorflow.lite.TensorFlowLite)
#   libimagepipeline.so = imagepipeline.c, libnative-imagetranscoder.so = imagetranscoder.c (Fresco's, for its
#   native memory chunks and its JPEG transcoder)
# Needs gcc, the JDK headers and the Debian packages zlib1g-dev, libmp3lame-dev, libvorbis-dev, libjpeg62-turbo-dev.
set -euo pipefail
out=${1:?usage: build.sh OUTDIR}
here=$(cd "$(dirname "$0")" && pwd)
jdk=${JAVA_HOME:-/usr/lib/jvm/default-java}
[ -f "$jdk/include/jni.h" ] || jdk=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
mkdir -p "$out"
flags=(-shared -fPIC -O2 -Wall -I"$jdk/include" -I"$jdk/include/linux")
gcc "${flags[@]}" -o "$out/libBradeDexMobile.so" \
    "$here/toolkit.c" "$here/methodcore.c" "$here/zzvdecrypt.c" "$here/lame.c" "$here/vorbis.c" \
    -lz -lmp3lame -lvorbisenc -lvorbis -logg -lm
gcc "${flags[@]}" -o "$out/libStrokeBitmapUtil.so" "$here/strokebitmap.c" -lm
gcc "${flags[@]}" -o "$out/libtensorflowlite_jni.so" "$here/tflite.c"
gcc "${flags[@]}" -o "$out/libimagepipeline.so" "$here/imagepipeline.c"
gcc "${flags[@]}" -o "$out/libnative-imagetranscoder.so" "$here/imagetranscoder.c" -ljpeg

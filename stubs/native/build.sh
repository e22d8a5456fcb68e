#!/bin/sh
# Builds the stand-ins for the app's native libraries (the PJSIP and WebRTC engine the app copies out
# of its APK, and the two libraries it loads by name) with gcc for this machine:
#   OUTDIR/jni/libstlport_shared.so, OUTDIR/jni/libjni_helpers.so   (empty; for java.library.path)
#   OUTDIR/apk/lib/{armeabi,armeabi-v7a}/{libwebrtc_shared,libpjsip}.so   (to pack into the APK)
#   OUTDIR/jni/libstandin_webrtc.so, OUTDIR/jni/libstandin_pjsip.so   (the engine itself)
# The app copies the APK's libraries into each test's data folder and loads that copy, so the ones
# in the APK are empty shells that need the engine by its fixed path: every copy finds the same
# natives and the same state, and the JVM can bind a native through any of them.
# Usage: sh build.sh OUTDIR
set -e
OUT=${1:?usage: build.sh OUTDIR}
DIR=$(cd "$(dirname "$0")" && pwd)
JH=${JAVA_HOME:-}
[ -f "$JH/include/jni.h" ] || JH=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
CC=${CC:-gcc}
FLAGS="-shared -fPIC -O2 -Wall -I$JH/include -I$JH/include/linux"
mkdir -p "$OUT/jni" "$OUT/apk/lib/armeabi" "$OUT/apk/lib/armeabi-v7a"
JNI=$(cd "$OUT/jni" && pwd)
for n in stlport_shared jni_helpers; do
    echo "/* empty stand-in for lib$n.so */" | $CC $FLAGS -x c -o "$OUT/jni/lib$n.so" -
done
$CC $FLAGS -o "$JNI/libstandin_webrtc.so" "$DIR/webrtc.c" -lpthread
$CC $FLAGS -o "$JNI/libstandin_pjsip.so" "$DIR/pjsip.c" -lpthread -ldl
for n in webrtc_shared:webrtc pjsip:pjsip; do
    echo "/* shell of lib${n%%:*}.so: the engine is libstandin_${n#*:}.so */" | $CC $FLAGS -x c \
        -o "$OUT/apk/lib/armeabi/lib${n%%:*}.so" - -Wl,--no-as-needed -L"$JNI" -lstandin_${n#*:} -Wl,-rpath,"$JNI"
done
cp "$OUT/apk/lib/armeabi/libwebrtc_shared.so" "$OUT/apk/lib/armeabi/libpjsip.so" "$OUT/apk/lib/armeabi-v7a/"

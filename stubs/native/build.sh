#!/bin/sh
# Builds the native stand-ins (see the C files here) into OUTDIR with gcc.
# Usage: stubs/native/build.sh OUTDIR
set -e
OUT=${1:?usage: build.sh OUTDIR}
SRC=$(cd "$(dirname "$0")" && pwd)
# JAVA_HOME must be a JDK (it needs include/jni.h); otherwise take the one javac belongs to.
if [ -z "$JAVA_HOME" ] || [ ! -f "$JAVA_HOME/include/jni.h" ]; then
    JAVA_HOME=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
fi
CC=${CC:-gcc}
FLAGS="-shared -fPIC -O2 -Wall -I$JAVA_HOME/include -I$JAVA_HOME/include/linux"

mkdir -p "$OUT"
$CC $FLAGS -o "$OUT/libfluidsynth.so" "$SRC/empty.c"
for name in charset ffi iconv intl z gio-2.0 glib-2.0 gmodule-2.0 gobject-2.0 gthread-2.0; do
    cp "$OUT/libfluidsynth.so" "$OUT/lib$name.so"
done
$CC $FLAGS -o "$OUT/libFluidsynthConnection.so" "$SRC/fluidsynth_connection.c" -lpthread
$CC $FLAGS -o "$OUT/libfix-GLES20.so" "$SRC/fix_gles20.c"

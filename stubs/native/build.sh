#!/usr/bin/env bash
# Builds the native stand-ins: every folder stubs/native/NAME holding C files becomes
# OUT/libNAME.so, compiled with gcc against the running JDK's JNI headers (Arm or x86).
set -e
out=${1:?usage: build.sh OUTDIR}
here=$(cd "$(dirname "$0")" && pwd)
jdk=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
mkdir -p "$out"
for dir in "$here"/*/; do
  name=$(basename "$dir")
  ls "$dir"*.c >/dev/null 2>&1 || continue
  gcc -shared -fPIC -O2 -Wall -I"$jdk/include" -I"$jdk/include/linux" \
      -o "$out/lib$name.so" "$dir"*.c -lm
done

#!/usr/bin/env bash
# Builds the C stand-ins of the native libraries the code loads (lib<name>.so for each <name>.c)
# with the machine's gcc and the JDK's jni.h, into the directory given (java.library.path).
set -euo pipefail
out=$1
here=$(cd "$(dirname "$0")" && pwd)
jdk=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
mkdir -p "$out"
for src in "$here"/*.c; do
  [ -e "$src" ] || continue
  lib=$out/lib$(basename "$src" .c).so
  if [ ! -f "$lib" ] || [ "$src" -nt "$lib" ]; then
    gcc -shared -fPIC -O2 -I"$jdk/include" -I"$jdk/include/linux" -o "$lib" "$src"
  fi
done

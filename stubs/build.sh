#!/usr/bin/env bash
# Builds the stand-in for the native library globofleet3 into lib/.
# Usage (from the project root, as the Maven build runs it): bash stubs/build.sh JDK_HOME
set -e
jdk="$1"
mkdir -p lib
gcc -shared -fPIC -I"$jdk/include" -I"$jdk/include/linux" -o lib/globofleet3.so stubs/globofleet3.c

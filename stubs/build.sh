#!/usr/bin/env bash
# Builds the stand-ins: the native library globofleet3 into lib/, and the example program,
# compiled outside target/classes, into the package lib/example.gfp.
# Usage (from the project root, as the Maven build runs it): bash stubs/build.sh JDK_HOME
set -e
jdk="$1"
mkdir -p lib target/example
gcc -shared -fPIC -I"$jdk/include" -I"$jdk/include/linux" -o lib/globofleet3.so stubs/globofleet3.c
"$jdk/bin/javac" -d target/example stubs/example/*.java
cp stubs/example/greeting.txt target/example/example/
"$jdk/bin/java" stubs/GfpPack.java lib/example.gfp target/example

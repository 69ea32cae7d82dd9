#!/usr/bin/env bash
# The Android part of the Maven build (generate-sources): puts the classes of the AARs on the class
# paths, makes R and the resource package with Debian's aapt, and builds the STPlayer JNI library.
# Usage: android-build.sh <target folder> <java.home>
set -euo pipefail
target=$1
java_home=$2
base=$(cd "$(dirname "$0")/.." && pwd)

# unpack <folder of .aar files> <classes destination> [folder whose AARs are skipped]
unpack() {
    for aar in "$target/aar/$1"/*.aar; do
        [ -e "$aar" ] || continue
        if [ -n "${3:-}" ] && [ -e "$target/aar/$3/$(basename "$aar")" ]; then continue; fi
        dir="$target/aar-unpacked/$(basename "$aar" .aar)"
        if [ ! -d "$dir" ]; then
            mkdir -p "$dir"
            (cd "$dir" && jar xf "$aar")
        fi
        if [ -f "$dir/classes.jar" ]; then
            mkdir -p "$2"
            (cd "$2" && jar xf "$dir/classes.jar")
        fi
    done
}
unpack main "$target/classes"
unpack test "$target/test-classes" main

# constraintlayout's own R: Debian's aapt rejects format= on the android: attributes it redeclares.
layout=$(ls -d "$target"/aar-unpacked/constraintlayout-*)
values=$layout/res/values/values.xml
sed -E -i 's/(<attr[^>]*) format="[^"]*"([^>]*name="android:)/\1\2/; s/(<attr[^>]*name="android:[^"]*"[^>]*) format="[^"]*"/\1/' "$values"

mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" \
    -S "$base/src/main/res" -S "$layout/res" --extra-packages androidx.constraintlayout.widget \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$target/generated-sources/r" -F "$target/resources.ap_"

mkdir -p "$target/native"
gcc -shared -fPIC -O2 -I"$java_home/include" -I"$java_home/include/linux" \
    -o "$target/native/libst-player-native-lib.so" "$base/src/main/cpp/st-player-native-lib.c" -lm

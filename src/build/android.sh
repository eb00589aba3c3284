#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied to target/aars/<scope>/, puts their classes
# on the compile (target/classes) and test (target/test-classes) class paths, then runs Debian's
# aapt over the app's and the AARs' resources: R.java for javac, and the resource package that
# Robolectric loads (named in com/android/tools/test_config.properties).
set -euo pipefail
target="$1"
base="$(cd "$(dirname "$0")/../.." && pwd)"
unpacked="$target/aar"
mkdir -p "$unpacked" "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"

res_args=()
packages=()
for scope in compile test; do
    dest="$target/classes"
    [ "$scope" = test ] && dest="$target/test-classes"
    for aar in "$target/aars/$scope"/*.aar; do
        [ -e "$aar" ] || continue
        dir="$unpacked/$(basename "$aar" .aar)"
        rm -rf "$dir" && unzip -qo "$aar" -d "$dir"
        for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
            [ -e "$jar" ] && unzip -qo "$jar" -d "$dest"
        done
        if [ "$scope" = compile ] && [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then
            res_args+=(-S "$dir/res")
            packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
        fi
    done
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" \
    -S "$base/src/main/res" "${res_args[@]}" \
    -A "$base/src/main/assets" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$target/generated-sources/r" \
    -F "$target/barkcam.ap_" \
    --extra-packages "$extra"

echo "android_resource_apk=$target/barkcam.ap_" > "$target/test-classes/com/android/tools/test_config.properties"

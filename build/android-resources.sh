#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aar (compile) and target/aar-all (with test), puts
# their classes on the class path (target/classes, test-only ones in target/test-classes), and runs
# Debian's aapt over the app's and the libraries' resources: R.java for every package and the
# resource apk that Robolectric loads.
# Usage: android-resources.sh <target dir> <framework-res.apk>
set -euo pipefail
target=$1
framework=$2
base=$(cd "$(dirname "$0")/.." && pwd)
unpacked=$target/aar-unpacked
mkdir -p "$unpacked" "$target/classes" "$target/test-classes" "$target/generated-sources/r"

unpack() { # aar, class output dir
    local name dir
    name=$(basename "$1" .aar)
    dir=$unpacked/$name
    rm -rf "$dir"
    unzip -q -o "$1" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$2"; fi
    done
    if [ -d "$dir/res" ]; then
        # aapt1 reads no <id name="x"/> shorthand.
        grep -rl '<id name=' "$dir/res" | xargs -r sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' || true
    fi
}

for aar in "$target"/aar/*.aar; do
    unpack "$aar" "$target/classes"
done
for aar in "$target"/aar-all/*.aar; do
    [ -f "$target/aar/$(basename "$aar")" ] || unpack "$aar" "$target/test-classes"
done

args=(-S "$base/src/main/res")
packages=()
for dir in "$unpacked"/*/; do
    if [ -d "$dir/res" ]; then args+=(-S "$dir/res"); fi
    packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
done
extra=$(IFS=:; echo "${packages[*]}")

aapt package -f -m --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" "${args[@]}" \
    -I "$framework" \
    -J "$target/generated-sources/r" \
    --extra-packages "$extra" \
    -F "$target/resources.ap_"

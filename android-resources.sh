#!/usr/bin/env bash
# Run by Maven (generate-sources) with the build folder: unpacks the support library's AARs,
# puts their classes into the class output (androidx.test's, which Robolectric brings, into
# test-aar-classes, which surefire adds to the test class path) and makes R and the resource apk,
# assets included, with Debian's aapt.
set -euo pipefail
target=$1
cd "$(dirname "$0")"
mkdir -p "$target/aar" "$target/classes" "$target/test-aar-classes" "$target/generated-sources/r"
res=()
packages=()
for aar in $(find "$target/aars" -name '*.aar' | sort); do
    # One folder per repository path: two AARs are both named runtime-1.1.1.
    dir=$target/aar/$(dirname "${aar#"$target/aars/"}")
    rm -rf "$dir"
    mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    if [[ $aar == */androidx/test/* ]]; then
        unzip -qo "$dir/classes.jar" -d "$target/test-aar-classes"
        continue
    fi
    if [ -f "$dir/classes.jar" ]; then unzip -qo "$dir/classes.jar" -d "$target/classes"; fi
    if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
    packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk \
    -S src/main/res "${res[@]}" -A src/main/assets \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J "$target/generated-sources/r" -F "$target/resources.ap_"

#!/usr/bin/env bash
# Run by Maven in generate-sources, after dependency:copy-dependencies has put the androidx aars in
# target/aars: puts each aar's classes.jar into target/classes, then has Debian's aapt build R
# (target/generated-sources/r) and the resource apk that Robolectric loads from the app's res and
# every aar's res.
set -euo pipefail
cd "$(dirname "$0")"
res=(-S src/main/res)
for aar in target/aars/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir"
    unzip -qo "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then unzip -qo "$dir/classes.jar" -d target/classes; fi
    if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
done
mkdir -p target/generated-sources/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J target/generated-sources/r \
    -F target/androidupdater.ap_ --custom-package com.welviren.library \
    --extra-packages androidx.appcompat:androidx.appcompat.resources:androidx.core

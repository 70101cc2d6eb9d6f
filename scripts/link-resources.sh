#!/usr/bin/env bash
# Links the app's, Capacitor's and every AAR's resources with Debian's aapt into
# target/resources.ap_ (the resource package Robolectric loads), generates the libraries' R
# classes, and unpacks each AAR's classes into target/classes, where javac and the tests find them.
# The app's own R.java is committed: --custom-package keeps aapt from writing a second one.
set -euo pipefail
cd "$(dirname "$0")/.."
cap=node_modules/@capacitor/android/capacitor/src/main
out=target/aar
gen=target/generated-sources/r
rm -rf "$out" "$gen"
mkdir -p "$out" "$gen" target/classes
res=(-S src/main/res -S "$cap/res")
pkgs=com.getcapacitor.android
for aar in target/deps/*.aar; do
    dir=$out/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d target/classes
    done
    if [ -d "$dir/res" ]; then
        # aapt1 reads <item type="id" name="x"/>, not the AAPT2 shorthand <id name="x"/>; and the
        # API 29 framework it links against has no android:lStar (API 31), put back in R below.
        find "$dir/res" -name '*.xml' -path '*/values*' -exec sed -i \
            -e 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' \
            -e '/<attr name="android:lStar"\/>/d' {} +
        res+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
        pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    fi
done
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk \
    "${res[@]}" -A src/main/assets -A "$cap/assets" \
    -F target/resources.ap_ -J "$gen" \
    --custom-package com.getcapacitor.android --extra-packages "$pkgs"
# androidx.core reads ColorStateListItem_android_lStar: put the attribute back into the styleable.
find "$gen" -name R.java -exec sed -i \
    -e '/int\[\] ColorStateListItem = {/,/};/s/0x0101031f, /&0x01010647, /' \
    -e 's/ColorStateListItem_alpha = 2;/ColorStateListItem_alpha = 3;/' \
    -e 's/ColorStateListItem_lStar = 3;/ColorStateListItem_lStar = 4;\n        public static final int ColorStateListItem_android_lStar = 2;/' {} +

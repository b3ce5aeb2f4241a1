#!/usr/bin/env bash
# Run by Maven in generate-sources. Unpacks the AARs that maven-dependency-plugin copied
# (their classes onto the class path, their res for aapt), then runs Debian's aapt to make
# R.java for the app and every AAR package, and the resource package Robolectric loads.
set -euo pipefail
target="$1"
base="$(cd "$(dirname "$0")/.." && pwd)"
unpacked="$target/aar-unpacked"
gen="$target/generated-sources/r"
rm -rf "$unpacked" "$gen"
mkdir -p "$unpacked" "$gen" "$target/classes" "$target/aar-test-classes" "$target/test-classes/com/android/tools"

res_args=(-S "$base/src/main/res")
packages=""
for aar in "$target"/aar-test/*.aar; do
    name="$(basename "$aar" .aar)"
    dir="$unpacked/$name"
    unzip -q -o "$aar" -d "$dir"
    # Test-scope AARs (Robolectric's androidx.test) reach only the test class path.
    classes="$target/aar-test-classes"
    if [ -f "$target/aar/$name.aar" ]; then
        classes="$target/classes"
        if [ -d "$dir/res" ]; then
            res_args+=(-S "$dir/res")
        fi
        packages="${packages:+$packages:}$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)"
    fi
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then
            unzip -q -o "$jar" -d "$classes"
        fi
    done
done

aapt package -f -m --auto-add-overlay --min-sdk-version 16 --target-sdk-version 34 \
    -M "$base/src/main/AndroidManifest.xml" "${res_args[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$gen" --extra-packages "$packages" -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.quavonix.jam.kesehatan
EOF

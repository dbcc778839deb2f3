#!/bin/bash
# The Android part of the Maven build (no Android Gradle plugin here):
# unpacks the AARs that maven-dependency-plugin copied to target/aars, puts their classes into
# target/classes, links the app's resources with every AAR's through Debian's aapt (R classes for the app,
# each library and com.melvarex.fcframework; target/app.apk for Robolectric), builds the JNI stand-in of
# stubs/native with gcc, and writes the test_config.properties that Robolectric reads.
# Arguments: target directory, java.home, framework-res.apk.
set -euo pipefail
target=$1
java_home=$2
framework_res=$3
base=$(cd "$(dirname "$0")/.." && pwd)
unpacked=$target/aar-unpacked
rm -rf "$unpacked" "$target/generated-sources/r"
mkdir -p "$unpacked" "$target/classes" "$target/generated-sources/r" "$target/native"

res_args=(-S "$base/src/main/res")
packages=(com.melvarex.fcframework)
for aar in "$target"/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$unpacked/$name
    mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$target/classes"
    for jar in "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$target/classes"
    done
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        # Three edits that Debian's older aapt needs to link these resources.
        find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
            -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
            -e 's#(<attr [^>]*name="android:[^"]*"[^>]*) format="[^"]*"#\1#g' \
            -e 's#(<attr [^>]*)format="[^"]*"([^>]*name="android:[^"]*")#\1\2#g' {} +
        find "$dir/res" -path '*/layout*' -name '*.xml' -exec sed -i 's#"@id/#"@+id/#g' {} +
        res_args+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done

aapt package -f -m --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" \
    -I "$framework_res" \
    "${res_args[@]}" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J "$target/generated-sources/r" \
    -F "$target/app.apk"

if [ -f "$base/stubs/native/native_stub.c" ]; then
    gcc -shared -fPIC -O2 -I"$java_home/include" -I"$java_home/include/linux" \
        -o "$target/native/libgrimper.so" "$base/stubs/native/native_stub.c"
fi

mkdir -p "$target/classes/com/android/tools"
cat > "$target/classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/app.apk
android_custom_package=com.tordarex.grimper
EOF

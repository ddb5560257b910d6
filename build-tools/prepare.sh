#!/usr/bin/env bash
# Runs from the Maven build (generate-sources): unpacks the Android libraries (AARs) that
# maven-dependency-plugin copied to target/aars, puts their classes on the class path, and has
# Debian's aapt make R (for the app and each library package) and the resource apk that
# Robolectric reads.
set -euo pipefail
base="$(cd "$(dirname "$0")/.." && pwd)"
target="$base/target"
aars="$target/aars"
unpacked="$target/aars-unpacked"
classes="$target/classes"
framework=/usr/share/android-framework-res/framework-res.apk

mkdir -p "$unpacked" "$classes" "$target/generated-sources/r" "$target/test-classes/com/android/tools"

res_args=(-S "$base/src/main/res")
packages=()
for aar in "$aars"/*.aar; do
    name="$(basename "$aar" .aar)"
    dir="$unpacked/$name"
    if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
        rm -rf "$dir"
        mkdir -p "$dir"
        unzip -q -o "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            # unzip exits 11 when a jar holds no META-INF to leave out.
            if [ -f "$jar" ]; then unzip -qq -o "$jar" -d "$classes" -x "META-INF/*" || [ $? -eq 11 ]; fi
        done
    fi
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_args+=(-S "$dir/res")
    fi
    pkg="$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)"
    [ -n "$pkg" ] && [ "$pkg" != "com.solvimex.cwdb" ] && packages+=("$pkg")
done

extra="$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)"
# aapt's notes on the libraries' watch-only overlays are left out of the output.
aapt package -f -m --auto-add-overlay \
    -J "$target/generated-sources/r" \
    -M "$base/src/main/AndroidManifest.xml" \
    "${res_args[@]}" \
    -I "$framework" \
    --extra-packages "$extra" \
    -F "$target/resources.ap_" 2>&1 | { grep -v 'nothing matches overlay' || true; }

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.solvimex.cwdb
EOF

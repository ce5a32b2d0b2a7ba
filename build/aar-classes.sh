#!/usr/bin/env bash
# Puts the classes of each AAR in target/aar on the class path (target/classes) and makes R and the
# resources apk with Debian's aapt from the app's manifest and res, beside each AAR's res; writes BuildConfig.
set -euo pipefail
cd "$(dirname "$0")/.."
target=target
rm -rf "$target/aar-x" "$target/generated-sources/r"
mkdir -p "$target/aar-x" "$target/classes" "$target/generated-sources/r" "$target/test-classes/com/android/tools"

res_args=()
packages=()
for aar in "$target"/aar/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$target/aar-x/$name"
    unzip -q -o "$aar" -d "$dir"
    mkdir -p "$dir/classes"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] || continue
        unzip -q -o "$jar" -x 'META-INF/*' -d "$dir/classes" >/dev/null 2>&1 || [ $? -eq 11 ]
    done
    cp -r "$dir/classes/." "$target/classes/"
    [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    # only the packages whose classes read their own R get one
    if grep -rlq "${package//.//}/R\\$" "$dir/classes"; then
        packages+=("$package")
    fi
done

extra=()
[ ${#packages[@]} -gt 0 ] && extra=(--extra-packages "$(IFS=:; echo "${packages[*]}")")
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" "${assets[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk "${extra[@]}" \
    -J "$target/generated-sources/r" -F "$target/resources.ap_"

# Android's build makes BuildConfig beside R; the app imports it and reads none of its fields
cat > "$target/generated-sources/r/com/telvilix/BuildConfig.java" <<EOF
package com.telvilix;

public final class BuildConfig {
}
EOF

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$target/resources.ap_
android_custom_package=com.telvilix
EOF

#!/usr/bin/env bash
# Puts the AARs' classes on the class paths and links the resources with Debian's aapt:
# generates R (app, com.garrevan.baseapp and the AAR packages), target/resources.ap_ and
# the test_config.properties through which Robolectric finds them.
set -euo pipefail
base=${1:-$(pwd)}
target=$base/target
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$target/aar-x"
mkdir -p "$target/aar-x" "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"

res_args=(-S "$base/src/main/res")
packages=com.garrevan.baseapp
unpack() { # $1 = aar, $2 = class output folder
    local name dir
    name=$(basename "$1" .aar)
    dir=$target/aar-x/$name
    [ -d "$dir" ] && return 1
    unzip -q -o "$1" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$2"
    return 0
}
for aar in "$target"/aar/*.aar; do
    [ -e "$aar" ] || continue
    unpack "$aar" "$target/classes" || continue
    dir=$target/aar-x/$(basename "$aar" .aar)
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i 's|<id name=|<item type="id" name=|g' {} +
        res_args+=(-S "$dir/res")
        packages=$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    fi
done
for aar in "$target"/aar-test/*.aar; do
    [ -e "$aar" ] || continue
    unpack "$aar" "$target/test-classes" || true
done

aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" "${res_args[@]}" \
    -A "$base/src/main/assets" -I "$framework" --extra-packages "$packages" -J "$target/generated-sources/r" -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
android_custom_package=com.wellevan.wellevan
PROPS

#!/usr/bin/env bash
# Runs Debian's aapt over src/main/res and the unpacked libraries' res folders: writes the R classes
# to target/generated-sources/r, the resource package to target/resources.ap_, and the
# test_config.properties through which Robolectric finds both.
set -euo pipefail
base=$1
framework=$2
target="$base/target"
aars="$base/android-libs/target/aars"
args=()
packages=()
for dir in "$aars"/*/; do
    [ -d "$dir/res" ] && args+=(-S "$dir/res")
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    [ -n "$pkg" ] && packages+=("$pkg")
done
packages+=(com.zoho.desk.asap.asap_community)
mkdir -p "$target/generated-sources/r" "$target/test-classes/com/android/tools"
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M "$base/src/main/AndroidManifest.xml" -I "$framework" \
    -S "$base/src/main/res" "${args[@]}" -A "$base/src/main/assets" \
    -J "$target/generated-sources/r" -F "$target/resources.ap_" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=com.talrono.judo3ds2
PROPS

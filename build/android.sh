#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aars (their classes next to the app's, the test-only
# ones next to the tests'), then runs Debian's aapt over the app's and the libraries' resources: it
# writes R for the app and for the libraries' packages, and the resources apk that Robolectric loads.
set -euo pipefail
base=$1 target=$2
framework=/usr/share/android-framework-res/framework-res.apk
[ -f "$framework" ] || { echo "missing $framework: apt-get install -y aapt android-framework-res" >&2; exit 1; }
rm -rf "$target/aar" "$target/generated-sources/r"
mkdir -p "$target/aar" "$target/classes" "$target/test-classes" "$target/generated-sources/r"
res=()
while IFS= read -r aar; do
    dir="$target/aar/$(echo "${aar#$target/aars/}" | tr / _)"
    mkdir -p "$dir" && (cd "$dir" && jar xf "$aar")
    classes="$target/classes"
    case "$aar" in */androidx/test/*) classes="$target/test-classes" ;; esac
    [ -f "$dir/classes.jar" ] && (cd "$classes" && jar xf "$dir/classes.jar")
    [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && res+=(-S "$dir/res")
done < <(find "$target/aars" -name '*.aar' | sort)
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -I "$framework" \
    -S "$base/src/main/res" "${res[@]}" -A "$base/src/main/assets" -J "$target/generated-sources/r" \
    --extra-packages android.support.v7.appcompat:android.support.compat:android.support.mediacompat:android.support.coordinatorlayout \
    -F "$target/resources.ap_"
mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=es.lannerio.verba7
PROPS

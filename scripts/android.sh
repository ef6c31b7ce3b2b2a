#!/usr/bin/env bash
# Android part of the Maven build (generate-sources): puts the classes of each AAR that
# maven-dependency-plugin copied to target/aar on the class path (unpacked into target/classes,
# test-only ones into target/test-classes), and runs Debian's aapt over the app's resources and
# those of the AARs: R for the app and each library, and target/resources.ap_ for Robolectric.
set -euo pipefail
target=$1
base=$(cd "$(dirname "$0")/.." && pwd)
framework=/usr/share/android-framework-res/framework-res.apk
[ -f "$framework" ] || { echo "missing $framework: apt-get install aapt android-framework-res" >&2; exit 1; }

mkdir -p "$target/classes" "$target/test-classes" "$target/aar-res" "$target/generated-sources/r"
res_args=()
for aar in "$target"/aar/*.aar; do
  name=$(basename "$aar" .aar)
  out="$target/classes"
  case "$name" in androidx.test.*) out="$target/test-classes" ;; esac
  tmp="$target/aar-res/$name"
  rm -rf "$tmp" && mkdir -p "$tmp"
  (cd "$tmp" && unzip -qo "$aar" classes.jar 'res/*' 2>/dev/null || true)
  [ -f "$tmp/classes.jar" ] && (cd "$out" && unzip -qo "$tmp/classes.jar")
  [ -d "$tmp/res" ] && res_args+=(-S "$tmp/res")
done

aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" -A "$base/src/main/assets" \
  -I "$framework" -J "$target/generated-sources/r" -F "$target/resources.ap_" \
  --extra-packages android.support.v7.appcompat:android.support.compat:android.support.mediacompat:android.support.v7.recyclerview:android.support.coordinatorlayout:de.hdodenhof.circleimageview:com.qiniu.android

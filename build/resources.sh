#!/bin/bash
# Puts the AndroidX and Material AARs in place for the build: each one's classes.jar goes into
# target/classes and its res/ into target/aar-res, then aapt makes R.java for the app and every
# library package, and the resource APK and merged manifest that Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
rm -rf $T/aar-res $T/generated-sources/r $T/dropped-styleable-attrs.txt
mkdir -p $T/classes $T/aar-res $T/generated-sources/r $T/test-classes/com/android/tools
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
packages=()
res_args=()
for aar in $T/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$T/aar-res/$name
  mkdir -p "$dir"
  unzip -q -o "$aar" classes.jar AndroidManifest.xml 'res/*' -d "$dir" 2>/dev/null || true
  if [ -f "$dir/classes.jar" ]; then
    unzip -q -o "$dir/classes.jar" -d $T/classes
  fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && packages+=("$pkg")
  if [ -d "$dir/res" ]; then
    # Qualifiers for API 30 and up need attributes that framework-res (API 29) lacks.
    rm -rf "$dir"/res/*-v3[0-9] "$dir"/res/*-v3[0-9]-* "$dir"/res/*-v[4-9][0-9]*
    python3 build/drop_resources.py --prepare "$dir/res"
    res_args+=(-S "$dir/res")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
run_aapt() {
  aapt package -f -m --auto-add-overlay --non-constant-id \
    -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    -I $FRAMEWORK --extra-packages "$extra" \
    -J $T/generated-sources/r -F $T/resources.ap_ 2>&1
}
# A library resource that needs a framework attribute newer than API 29 is dropped from its
# unpacked copy (a whole file, or the one values item that names it), and aapt runs again.
for attempt in $(seq 1 60); do
  if out=$(run_aapt); then break; fi
  echo "$out" | grep -iE "error" | head -20 >&2 || true
  python3 build/drop_resources.py <<<"$out" || { echo "$out" >&2; exit 1; }
done
python3 build/drop_resources.py --restore \
  ~/.m2/repository/org/robolectric/android-all/15-robolectric-14663667-2/android-all-15-robolectric-14663667-2.jar
cp src/main/AndroidManifest.xml $T/AndroidManifest.xml
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/$T/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=cn.ixlevik.app
PROPS

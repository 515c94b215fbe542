#!/usr/bin/env bash
# Android build step, run by Maven (generate-sources) after the AARs are copied into target/aar
# (main) and target/aar-test (tests): puts each AAR's classes.jar into the output folder, runs
# Debian's aapt over the app's and the AARs' resources (R.java for every package, the resource
# package Robolectric loads) and writes Robolectric's test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target
FW=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r" "$T/aar-res"
res=() pkgs=()
for a in "$T"/aar/*.aar "$T"/aar-test/*.aar; do
  d=${a%.aar}; rm -rf "$d"; unzip -qo "$a" -d "$d"
  out=$T/classes; case "$d" in */aar-test/*) out=$T/test-classes;; esac
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$out"
  if [ -d "$d/res" ] && [ "$out" = "$T/classes" ]; then
    r=$T/aar-res/$(basename "$d"); rm -rf "$r"; cp -r "$d/res" "$r"
    # Android 10's aapt does not read <id name="x"/> in values files
    find "$r" -path '*values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' {} +
    res+=(-S "$r")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --extra-packages "$extra" \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -I "$FW" \
  -J "$T/generated-sources/r" -F "$T/resources.ap_"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.LorneNex.wishtalk
PROPS

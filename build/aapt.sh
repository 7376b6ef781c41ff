#!/bin/bash
# Unpacks the AARs that Maven resolved (their classes.jar onto the class paths, their res/ into
# the resource build), then has Debian's aapt make R and the resource apk that Robolectric loads.
set -e
cd "$(dirname "$0")/.."
T=$PWD/target
FW=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar" && mkdir -p src/main/assets "$T/aar" "$T/classes" "$T/test-classes" "$T/generated-sources/r"
res=() extra=()
for scope in compile test; do
  for a in "$T"/aars-$scope/*.aar; do
    [ -e "$a" ] || continue
    d="$T/aar/$(basename "$a" .aar)"
    [ -d "$d" ] && continue
    mkdir -p "$d" && (cd "$d" && unzip -qo "$a")
    out="$T/classes"; [ $scope = test ] && out="$T/test-classes"
    [ -f "$d/classes.jar" ] && (cd "$out" && unzip -qo "$d/classes.jar" -x "META-INF/*" 2>/dev/null || [ $? = 11 ])
    if [ $scope = compile ] && [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
      res+=(-S "$d/res")
      pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
      [ -n "$pkg" ] && extra+=("$pkg")
    fi
  done
done
IFS=: ; pkgs="${extra[*]}"; unset IFS
aapt package -f -m --auto-add-overlay --no-version-vectors -I "$FW" \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A src/main/assets \
  --custom-package com.zenrozo.ntaxi --extra-packages "$pkgs" \
  -J "$T/generated-sources/r" -F "$T/resources.ap_"
rm -f "$T/generated-sources/r/com/zenrozo/ntaxi/Manifest.java"  # the code holds its own
mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<P
android_resource_apk=$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.zenrozo.ntaxi
P

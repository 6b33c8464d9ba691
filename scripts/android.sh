#!/usr/bin/env bash
# The Android build steps Maven has no plugin for: puts the classes of each AAR on the class paths,
# and links the resources with Debian's aapt into target/resources.ap_ and the R classes.
set -euo pipefail
cap=$1; t=target; fw=/usr/share/android-framework-res/framework-res.apk
mkdir -p $t/classes $t/test-classes/com/android/tools $t/generated-sources/r $t/unpacked
rm -rf $t/res $t/assets; mkdir -p $t/res $t/assets
res=(-S src/main/res); pkgs=()

# aapt v1 (API 29) reads neither the short <id name=""/> form nor android:lStar (API 31).
copy_res() {
  cp -r "$1" "$t/res/$2"
  find "$t/res/$2" -name '*.xml' -exec sed -i -E \
    -e 's#<id name="([^"]+)"\s*/>#<item name="\1" type="id"/>#g' \
    -e 's#<attr name="android:lStar"\s*/>#<attr name="android_lStar" format="float"/>#g' \
    -e 's#android:lStar=#app:android_lStar=#g' {} +
  res+=(-S "$t/res/$2")
}
copy_res "$cap/res" capacitor

# Each AAR's classes.jar and libs/*.jar go into the classes folder of its scope, META-INF kept.
for scope in main test; do
  out=$t/classes; [ $scope = test ] && out=$t/test-classes
  for aar in $t/aars/$scope/*.aar; do
    n=$(basename "$aar" .aar); d=$t/unpacked/$n
    rm -rf "$d"; unzip -qo "$aar" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$out"; done
    if [ $scope = main ] && [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
      copy_res "$d/res" "$n"
      pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)")
    fi
  done
done

cp -r "$cap/assets/." src/main/assets/. $t/assets/
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml -I $fw \
  "${res[@]}" -A $t/assets -J $t/generated-sources/r --custom-package com.getcapacitor.android \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" --output-text-symbols $t -F $t/resources.ap_

# What Robolectric reads to find the manifest and the linked resources.
cat > $t/test-classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=com.torterix.app
P

#!/usr/bin/env bash
# Android build steps that Maven has no plug-in for, called from pom.xml (maven-antrun-plugin):
#   unpack  - unzip every AAR in target/aar, fix its resources for aapt v1, put its classes in target/classes
#   aapt    - build the resource table and the libraries' R classes with Debian's aapt, and Robolectric's test config
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
case "$1" in
unpack)
  for f in $T/aar/*.aar; do
    d=${f%.aar}
    [ -d "$d" ] && continue
    unzip -qo "$f" -d "$d"
    for x in "$d"/res/values*/*.xml; do
      [ -f "$x" ] || continue
      sed -i -e 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' -e 's|<attr name="android:lStar"\s*/>||g' "$x"
    done
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      if [ -f "$j" ]; then unzip -qo "$j" -d $T/classes; fi
    done
  done
  ;;
aapt)
  res=(); pkgs=()
  for d in $T/aar/*/; do
    if [ -d "$d/res" ]; then res+=(-S "$d/res"); fi
    if [ -s "$d/R.txt" ]; then
      p=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
      if [ "$p" != androidx.compose.material3 ]; then pkgs+=("$p"); fi
    fi
  done
  extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
  rm -rf $T/generated-sources/r && mkdir -p $T/generated-sources/r
  aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I $FRAMEWORK -J $T/generated-sources/r -F $T/resources.ap_ --extra-packages "$extra"
  # The committed R.java files keep the ids; public.xml makes the table agree with them.
  rm -f $T/generated-sources/r/com/talbelix/tjpz/R.java $T/generated-sources/r/androidx/compose/material3/R.java
  mkdir -p $T/test-classes/com/android/tools
  printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.talbelix.tjpz\n' \
    "$PWD/src/main/AndroidManifest.xml" "$PWD/$T/resources.ap_" > $T/test-classes/com/android/tools/test_config.properties
  ;;
esac

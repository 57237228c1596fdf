#!/usr/bin/env bash
# Unpacks the AARs copied by maven-dependency-plugin, puts their classes where
# javac/surefire see them, runs aapt (v1) to make R.java + res.ap_, and writes
# Robolectric's com/android/tools/test_config.properties.
set -euo pipefail
cd "$(dirname "$0")"
T="$PWD/target"
FW=/usr/share/android-framework-res/framework-res.apk

rm -rf "$T/aar-x" "$T/generated-sources/r"
mkdir -p "$T/tmp" "$T/aar-x" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r"

# unzip a jar minus META-INF; exit 11 only means no META-INF entry matched -x
unjar() { unzip -qq -o "$1" -d "$2" -x 'META-INF/*' 2>/dev/null || [ $? -eq 11 ]; }

res_args=()
pkgs=()
# app AARs: classes -> target/classes, res -> aapt, package -> --extra-packages
for aar in "$T"/aar/*.aar; do
  d="$T/aar-x/$(basename "$aar" .aar)"
  unzip -qq -o "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$jar" ]; then unjar "$jar" "$T/classes"; fi
  done
  if [ -d "$d/res" ]; then res_args+=(-S "$d/res"); fi
  if [ -s "$d/R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n1)")
  fi
done

# test-only AARs (androidx.test:monitor, espresso-idling-resource): classes -> target/test-classes
for aar in "$T"/aar-test/*.aar; do
  d="$T/aar-x/test-$(basename "$aar" .aar)"
  unzip -qq -o "$aar" -d "$d"
  if [ -f "$d/classes.jar" ]; then unjar "$d/classes.jar" "$T/test-classes"; fi
done

# the app's own library keeps its resources under its own R
extra=$(printf '%s\n' com.privenex.taflib "${pkgs[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml \
  -S src/main/res "${res_args[@]}" \
  -A src/main/assets \
  -I "$FW" \
  -J "$T/generated-sources/r" \
  --extra-packages "$extra" \
  -F "$T/res.ap_"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$T/res.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.privenex.hibernatos
PROPS

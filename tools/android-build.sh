#!/usr/bin/env bash
# Maven's Android step (generate-sources): puts the AARs' classes on the class paths (main AARs into classes/,
# test-only ones into test-classes/), then Debian's aapt compiles src/main/res and the manifest into the resource
# apk that Robolectric loads, and makes R for the app and for every library package, compiled into classes/.
set -euo pipefail
T=$1
ROOT=$(cd "$(dirname "$0")/.." && pwd)
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
X=$T/aars/x
if [ ! -f "$T/aars/.unpacked" ] || [ "$ROOT/pom.xml" -nt "$T/aars/.unpacked" ]; then
  rm -rf "$X"
  for scope in main test; do
    out=$T/classes; [ $scope = test ] && out=$T/test-classes
    mkdir -p "$out"
    for aar in "$T"/aars/$scope/*.aar; do
      [ $scope = test ] && [ -f "$T/aars/main/$(basename "$aar")" ] && continue
      d=$X/$scope/$(basename "$aar" .aar)
      mkdir -p "$d" && unzip -qo "$aar" -d "$d"
      for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$out"; done
      if [ $scope = main ] && [ -d "$d/res" ]; then
        # Two forms aapt v1 rejects: <id name="x"/> and the API 31 attribute android:lStar.
        find "$d/res" -name '*.xml' -exec sed -i -e 's#<id name="\([^"]*\)"\s*/>#<item name="\1" type="id"/>#g' \
          -e '/android:lStar/d' {} +
      fi
    done
  done
  touch "$T/aars/.unpacked"
fi
gen=$T/generated-sources/r
if [ ! -f "$T/resources.ap_" ] || [ -n "$(find "$ROOT/src/main/res" "$ROOT/src/main/AndroidManifest.xml" "$T/aars/.unpacked" -newer "$T/resources.ap_" | head -1)" ]; then
  rm -rf "$gen" && mkdir -p "$gen"
  args=(); pkgs=()
  for d in "$X"/main/*; do
    [ -d "$d/res" ] && args+=(-S "$d/res")
    pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  done
  extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)
  aapt package -f -m --auto-add-overlay -M "$ROOT/src/main/AndroidManifest.xml" -I "$FRAMEWORK" \
    -S "$ROOT/src/main/res" "${args[@]}" -J "$gen" -F "$T/resources.ap_" --extra-packages "$extra"
  javac -nowarn -encoding UTF-8 -d "$T/classes" $(find "$gen" -name R.java)
fi
mkdir -p "$T/test-classes/com/android/tools"
echo "android_resource_apk=$T/resources.ap_" > "$T/test-classes/com/android/tools/test_config.properties"

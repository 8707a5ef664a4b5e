#!/usr/bin/env bash
# Build step (run by Maven in generate-sources): unpacks the AARs that Maven copied into target/aars, puts their classes on
# the class output (test-only AARs on the test output), and runs Debian's aapt over the app's and the AARs' resources. It
# writes R for the app and each AAR package, target/resources.ap_, and Robolectric's test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
base=$(pwd)
t=target
rm -rf "$t/aar-x" "$t/generated-sources/r"
mkdir -p "$t/aar-x" "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r" src/main/assets
res=()
pkgs=()
for aar in "$t"/aars/test/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$t/aar-x/$name"
  mkdir -p "$dir"
  unzip -qo "$aar" -d "$dir"
  out="$t/test-classes"
  [[ -f "$t/aars/main/$name.aar" ]] && out="$t/classes"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [[ -f $jar ]] && unzip -qo "$jar" -d "$out"
  done
  [[ $out == "$t/classes" ]] || continue
  [[ -d $dir/res ]] && res+=(-S "$dir/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | grep -v '^$' | paste -sd:)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk -J "$t/generated-sources/r" --extra-packages "$extra" \
  -F "$t/resources.ap_"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$base/$t/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
android_custom_package=com.evnerex.wawaji_android
PROPS

#!/usr/bin/env bash
# Maven's generate-sources step for the Android parts that Maven can't do itself: unpacks the AAR
# libraries that the dependency plugin copied to target/aar (their classes into target/classes,
# test-only ones into target/test-classes), packages the app's and the libraries' resources with
# Debian's aapt (R classes and resources.apk), and writes Robolectric's test config.
set -euo pipefail
cd "$(dirname "$0")/.."
top=$(pwd)
out=target/aar/unpacked
rm -rf "$out" target/generated-sources/r
mkdir -p "$out" target/classes target/test-classes/com/android/tools target/generated-sources/r

res=() packages=()
for aar in target/aar/main/*.aar target/aar/test/*.aar; do
  name=$(basename "$aar" .aar)
  classes=target/classes
  if [[ $aar == target/aar/test/* ]]; then
    [ -f "target/aar/main/$name.aar" ] && continue
    classes=target/test-classes
  fi
  unzip -q -o "$aar" -d "$out/$name"
  for jar in "$out/$name/classes.jar" "$out/$name"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$classes"
  done
  [ "$classes" = target/test-classes ] && continue
  if [ -d "$out/$name/res" ] && [ -n "$(ls -A "$out/$name/res")" ]; then
    # aapt1 fixes: <id/> items, format= on android: attrs in styleables, "@id/" outside values
    find "$out/$name/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e 's#(<attr name="android:[^"]*")[[:space:]]+format="[^"]*"#\1#g' \
      -e 's#<attr format="[^"]*"[[:space:]]+(name="android:)#<attr \1#g' {} +
    find "$out/$name/res" -name '*.xml' ! -path '*/values*' -exec sed -i 's#"@id/#"@+id/#g' {} +
    res+=(-S "$out/$name/res")
  fi
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$out/$name/AndroidManifest.xml" | head -n 1)")
done

aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
  -S src/main/res "${res[@]}" -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -J target/generated-sources/r -F target/resources.apk

cat > target/test-classes/com/android/tools/test_config.properties <<CONFIG
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_resource_apk=$top/target/resources.apk
android_custom_package=com.misaro.sem
CONFIG

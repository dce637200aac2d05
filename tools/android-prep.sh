#!/usr/bin/env bash
# Maven step (generate-sources): makes the AndroidX AARs that maven-dependency-plugin copied to target/aar
# usable on the JVM. Their classes go to target/classes; their resources are linked with the app's by
# Debian's aapt into R (package com.dalrono.sideload, plus each library's own R) and into target/app.ap_,
# which Robolectric loads through com/android/tools/test_config.properties.
set -euo pipefail
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
out=target; aars=$out/aar; res=(-S src/main/res); packages=()
rm -rf "$aars/x" "$out/generated-sources/r" "$out/app.ap_"
mkdir -p "$aars/x" "$out/classes" "$out/generated-sources/r" "$out/test-classes/com/android/tools"
for aar in "$aars"/*.aar; do
  dir=$aars/x/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$out/classes"
  if [ -d "$dir/res" ]; then
    # Debian's aapt (Android 10) reads neither <id name="x"/> nor the framework's newer android:lStar,
    # which core's R.styleable.ColorStateListItem_android_lStar is still named after.
    find "$dir/res" -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]+)"\s*/>#<item name="\1" type="id"/>#g' \
      -e 's#<attr name="android:lStar"\s*/>#<attr name="android_lStar" format="float"/>#g' {} +
    res+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$FRAMEWORK" "${res[@]}" \
  --custom-package com.dalrono.sideload --extra-packages "$extra" \
  -J "$out/generated-sources/r" -F "$out/app.ap_"
# aapt can exit 0 without writing its output.
[ -f "$out/app.ap_" ] || { echo "aapt wrote no $out/app.ap_" >&2; exit 1; }
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' "$PWD/$out/app.ap_" "$PWD/src/main/AndroidManifest.xml" \
  > "$out/test-classes/com/android/tools/test_config.properties"

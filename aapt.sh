#!/usr/bin/env bash
# Run by Maven at generate-sources. Unpacks the AARs that maven-dependency-plugin copied to
# target/aar (their classes go to target/classes, the test ones' to target/test-classes), then has
# aapt build R.java for the app and each library package (target/r) and the resource apk that
# Robolectric loads, named in test_config.properties.
set -e
cd "$(dirname "$0")"
T=target
mkdir -p $T/lib $T/classes $T/test-classes/com/android/tools $T/r
res=() pkgs=()
for a in $T/aar/main/*.aar $T/aar/test/*.aar; do
  d=$T/lib/$(basename "$a" .aar)
  unzip -qo "$a" -d "$d"
  case $a in $T/aar/main/*) out=$T/classes ;; *) out=$T/test-classes ;; esac
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $out
  if [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -I /usr/share/android-framework-res/framework-res.apk \
  -J $T/r -F $T/resources.ap_
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.talnetec.vuelatv\n' \
  "$PWD/src/main/AndroidManifest.xml" "$PWD/$T/resources.ap_" > $T/test-classes/com/android/tools/test_config.properties

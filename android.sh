#!/usr/bin/env bash
# Does for the Maven build what Gradle's Android plugin would: takes Capacitor's source from npm, puts the
# Android libraries' classes on the class path (target/classes), makes R for the app and every library with
# Debian's aapt, and packages the resources and assets that Robolectric loads (test_config.properties).
set -euo pipefail
cd "$(dirname "$0")"
T=target
CAP=node_modules/@capacitor/android/capacitor/src/main
[ -d "$CAP" ] || npm ci --no-audit --no-fund
rm -rf $T/aar $T/generated-sources/r && mkdir -p $T/aar $T/classes $T/generated-sources/r $T/test-classes/com/android/tools
for f in $T/libs/*.jar; do unzip -qo "$f" -d $T/classes; done
res=() pkgs=()
for f in $T/libs/*.aar $T/libs/test/*.aar; do
  d=$T/aar/$(basename "$f" .aar)
  unzip -qo "$f" -d "$d"
  out=$T/classes; [[ $f == */test/* ]] && out=$T/test-classes
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $out
  if [ -d "$d/res" ]; then
    res+=(-S "$d/res")
    pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)")
  fi
done
# aapt 1 knows neither the <id name="x"/> shorthand nor android:lStar (API 31); the latter keeps its R field.
find $T/aar -path '*/res/values*/*.xml' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g; s#<attr name="android:lStar"\s*/>#<attr name="android_lStar" format="float"/>#g' {} +
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S $CAP/res "${res[@]}" -A $CAP/assets \
  -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r -F $T/app.ap_ \
  --extra-packages "$(IFS=:; echo "com.getcapacitor.android:${pkgs[*]}")"
cat > $T/test-classes/com/android/tools/test_config.properties <<EOP
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/$CAP/assets
android_resource_apk=$PWD/$T/app.ap_
android_custom_package=com.alrorex.creator
EOP

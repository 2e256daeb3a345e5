#!/usr/bin/env bash
# Run by Maven with Capacitor's src/main and the AARs: unpacks their classes, and links all res and
# assets with Debian's aapt into target/app.apk, the APK that Robolectric loads, and the R classes.
set -e
cap=$1; shift; t=target; pk=com.getcapacitor.android
rm -rf $t/aar $t/gen $t/assets; mkdir -p $t/classes/com/android/tools $t/gen $t/aar
res=(-S src/main/res -S $cap/res)
for a in "$@"; do
  d=$t/aar/$(basename "$a" .aar); unzip -qo "$a" -d "$d"
  unzip -qo "$d/classes.jar" -d $t/classes
  if [ -d "$d/res" ]; then
    res+=(-S "$d/res"); pk+=:$(grep -o 'package="[^"]*' "$d/AndroidManifest.xml" | cut -d'"' -f2)
    # aapt v1 knows ids only as <item type="id">
    sed -i 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' "$d"/res/values/*.xml 2>/dev/null || true
  fi
done
cp -r src/main/assets $t/assets; cp $cap/assets/native-bridge.js $t/assets
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -A $t/assets "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $t/gen --custom-package ${pk%%:*} \
  --extra-packages ${pk#*:} -F $t/app.apk
echo "android_resource_apk=$PWD/$t/app.apk" > $t/classes/com/android/tools/test_config.properties

#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks the AARs that maven-dependency-plugin copied, puts their
# classes on the class paths, makes R and target/resources.apk with aapt, and tells Robolectric
# where the app is.
set -euo pipefail
t=target
unpack() { # unpack <aar dir> <classes dir> <aar is also in this dir: skip it>
  for aar in "$1"/*.aar; do
    name=$(basename "$aar" .aar)
    [ -n "${3:-}" ] && [ -e "$3/$name.aar" ] && continue
    rm -rf "$t/aar/$name" && mkdir -p "$t/aar/$name" "$2"
    unzip -qo "$aar" -d "$t/aar/$name"
    for jar in "$t/aar/$name"/classes.jar "$t/aar/$name"/libs/*.jar; do
      [ -e "$jar" ] || continue
      unzip -qo "$jar" -d "$2"
    done
  done
}
unpack $t/aars/main $t/classes
unpack $t/aars/test $t/test-classes $t/aars/main

# aapt 10 knows neither <id name=".."/> in values nor API 31's android:lStar.
grep -rlE '<id name=|android:lStar' $t/aar/*/res 2>/dev/null | xargs -r sed -i -E \
  -e 's#<id name="([^"]*)"[^/>]*/>#<item type="id" name="\1"/>#g' \
  -e 's#<attr name="android:lStar"/>#<attr name="android_lStar" format="float"/>#g'

res=(-S src/main/res) packages=resources
for dir in $t/aar/*/; do
  [ -d "$dir/res" ] || continue
  res+=(-S "$dir/res")
  if [ -s "$dir/R.txt" ]; then
    packages+=":$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)"
  fi
done
mkdir -p $t/generated-sources/r $t/test-classes/com/android/tools
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" \
  --extra-packages "$packages" -J $t/generated-sources/r -F $t/resources.apk

cat > $t/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.apk
android_custom_package=net.garvotec.android.worldclock.pro
EOF

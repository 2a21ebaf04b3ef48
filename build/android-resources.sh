#!/bin/sh
# Unpacks the support-library AARs that Maven copied (classes onto the class path, res for aapt),
# then runs Debian's aapt: the R classes and the resource apk that Robolectric reads.
set -e
target=$1
framework=$2
for scope in main test; do
  classes=$target/classes
  if [ $scope = test ]; then classes=$target/test-classes; fi
  mkdir -p "$classes"
  for aar in "$target"/aar/$scope/*.aar; do
    [ -e "$aar" ] || continue
    dir=${aar%.aar}
    rm -rf "$dir"
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      if [ -e "$jar" ]; then unzip -qo "$jar" -x 'META-INF/*' -d "$classes"; fi
    done
  done
done
mkdir -p "$target/generated-sources/r" "$target/tmp"
res=$target/aar/main
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res \
  -S "$res/com.android.support.appcompat-v7/res" -S "$res/com.android.support.support-compat/res" \
  -S "$res/com.android.support.coordinatorlayout/res" -I "$framework" \
  --extra-packages android.support.v7.appcompat:android.support.compat:android.support.coordinatorlayout:pt.sapo.android.sapokit.gcm \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"
# aapt writes a Manifest.java beside each R; the committed one is the app's only Manifest class.
find "$target/generated-sources/r" -name Manifest.java -delete

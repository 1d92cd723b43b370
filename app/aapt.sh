#!/bin/sh
# Builds the app's resources with Debian's aapt: R.java for the app and for every AAR that has
# resources (its package read from its manifest), and target/resources.ap_ for Robolectric.
set -e
aar=../libs/target/aar
res="-S ../src/main/res"
pkgs=""
for d in "$aar"/*/; do
  [ -f "$d/AndroidManifest.xml" ] || continue
  [ -d "$d/res" ] && res="$res -S $d/res"
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && pkgs="$pkgs:$p"
done
mkdir -p target/generated-sources/r
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml $res \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J target/generated-sources/r -F target/resources.ap_ --extra-packages "${pkgs#:}"

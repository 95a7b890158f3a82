#!/usr/bin/env bash
# Called by Maven (antrun, generate-sources): unpacks the AARs that maven-dependency-plugin copied
# (their classes go on the class path), runs aapt over the app's and the AARs' res/ to make R and
# the resource package that Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")"
T=target
mkdir -p $T/classes $T/test-classes/com/android/tools $T/generated-sources/r $T/robolectric

unpack() { # $1: folder of copied AARs, $2: class output folder
  for aar in "$1"/*/*.aar; do
    [ -e "$aar" ] || continue
    dir="${aar%.aar}"
    rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -e "$jar" ] && unzip -qo "$jar" -d "$2" -x 'META-INF/*'
    done
    [ "$2" = $T/classes ] || continue
    [ -d "$dir/res" ] && RES+=(-S "$dir/res")
    PKGS+=":$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)"
  done
}

RES=() PKGS="cn.briletia.common:cn.briletia.dp.business"
unpack $T/aar $T/classes
unpack $T/aar-test $T/test-classes

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${RES[@]}" \
  -J $T/generated-sources/r -F $T/robolectric/resources.ap_ --extra-packages "$PKGS"

cat > $T/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/robolectric/resources.ap_
android_custom_package=cn.briletia.dp
EOF

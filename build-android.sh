#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the support-library AARs and the
# ViewPagerIndicator apklib, makes R and the resource table with Debian's aapt, builds
# the stand-in native library from stubs/jni and tells Robolectric where the resources are.
set -euo pipefail
T=target
A=$T/aars
rm -rf "$A/x" "$A/apklib" "$T/generated-sources/r"
mkdir -p "$A/x" "$T/classes" "$T/generated-sources/r" "$T/native" "$T/test-classes/com/android/tools"
res=() pkgs=()
for aar in "$A"/*.aar; do
  d="$A/x/$(basename "$aar" .aar)"
  mkdir -p "$d" && unzip -qo "$aar" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$T/classes" -x 'META-INF/*'
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
mkdir -p "$A/apklib" && unzip -qo "$A"/com.viewpagerindicator.library.apklib -d "$A/apklib"
# The app uses CirclePageIndicator only; IcsLinearLayout (and the two indicators built on it) no longer
# compile against API 35, where LinearLayout.hasDividerBeforeChildAt became public.
rm "$A"/apklib/src/com/viewpagerindicator/{IcsLinearLayout,IconPageIndicator,TabPageIndicator}.java
res+=(-S "$A/apklib/res") pkgs+=(com.viewpagerindicator)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J "$T/generated-sources/r" -F "$T/resources.ap_"
echo "android_resource_apk=$(pwd)/$T/resources.ap_" > "$T/test-classes/com/android/tools/test_config.properties"
J=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(which javac)")")")}
gcc -shared -fPIC -I"$J/include" -I"$J/include/linux" -o "$T/native/libjniutil.so" stubs/jni/jniutil.c

#!/usr/bin/env bash
# Runs in Maven's generate-sources phase (pom.xml). Unpacks the AAR dependencies that
# maven-dependency-plugin copied to target/aar (their classes into target/classes, test-only ones
# into target/test-classes), compiles src/main/res and the AARs' res with Debian's aapt into R.java
# and the resources apk, and writes the config that Robolectric reads in its binary resource mode.
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target
APP=com.quavevex.tillionpanel.full
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$T/aar/x" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r"

unpack() { # aar, destination of its classes
  local d="$T/aar/x/$(basename "$1" .aar)"
  [ -f "$d/.done" ] && return 0
  rm -rf "$d" && unzip -qo "$1" -d "$d"
  for jar in "$d/classes.jar" "$d"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$2"
  done
  if [ -d "$d/res" ]; then # two things aapt 1 rejects in AndroidX values files
    find "$d/res" -path '*/values*/*.xml' -print0 | xargs -0 -r perl -0pi -e \
      's{<id name="([^"]+)"\s*/>}{<item type="id" name="$1"/>}g;
       s{<attr format="[^"]*" (name="android:)}{<attr $1}g;
       s{(<attr name="android:[^"]+")\s+format="[^"]*"}{$1}g'
  fi
  touch "$d/.done"
}

res=(-S src/main/res) packages=()
for aar in "$T"/aar/main/*.aar; do
  unpack "$aar" "$T/classes"
  d="$T/aar/x/$(basename "$aar" .aar)"
  [ -d "$d/res" ] && res+=(-S "$d/res")
  if [ -s "$d/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
  fi
done
for aar in "$T"/aar/test/*.aar; do
  [ -f "$T/aar/main/$(basename "$aar")" ] || unpack "$aar" "$T/test-classes"
done
# Library packages whose own code (or stand-in) reads its R from the app's resources.
packages+=(com.zenvitec.buzzad.benefit.presentation.feed com.zenvitec.buzzad.benefit.pop)

rm -rf "$T/generated-sources/r" && mkdir -p "$T/generated-sources/r"
assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" "${assets[@]}" \
  -I "$FRAMEWORK" --custom-package "$APP" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -J "$T/generated-sources/r" -F "$T/resources.ap_"
# The javadoc comments make R.java six times larger and javac twice as slow.
find "$T/generated-sources/r" -name R.java -print0 | xargs -0 perl -0pi -e 's{/\*\*.*?\*/\n?}{}gs'

cat > "$T/test-classes/com/android/tools/test_config.properties" <<CONFIG
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=$APP
CONFIG

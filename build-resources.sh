#!/usr/bin/env bash
# Unpacks the support library AARs, puts their classes on the class paths and runs aapt:
# R for the app and each library, and target/audio556044.ap_ that Robolectric reads.
set -eu
cd "$(dirname "$0")"
t=target
rm -rf "$t/aar" "$t/generated-sources/r"
mkdir -p "$t/aar" "$t/classes" "$t/test-classes" "$t/generated-sources/r"
res=() packages=()
for a in "$t"/aars/*.aar; do
  d="$t/aar/$(basename "$a" .aar)"
  mkdir -p "$d" && unzip -qo "$a" -d "$d"
  into="$t/classes"
  case "$a" in *androidx.test.monitor*) into="$t/test-classes" ;; esac
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$into" -x 'META-INF/*'
  [ -d "$d/res" ] && res+=(-S "$d/res")
  if [ -s "$d/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
  -J "$t/generated-sources/r" --extra-packages "$extra" -F "$t/audio556044.ap_"

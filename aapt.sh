#!/bin/bash
# Unpacks the AndroidX AARs for javac and the tests, and makes R.java and the resource apk with aapt.
set -e
cd "$(dirname "$0")"
T=$2
rm -rf $T/aar/x $T/generated-sources/r
mkdir -p $T/aar/x $T/classes $T/test-classes $T/generated-sources/r
res=()
pkgs=()
for scope in main test; do
  for aar in $T/aar/$scope/*.aar; do
    [ -e "$aar" ] || continue
    name=$(basename "$aar" .aar)
    dir=$T/aar/x/$name
    [ -d "$dir" ] && continue
    mkdir -p "$dir" && (cd "$dir" && jar xf "$aar")
    out=$T/classes
    [ -e "$T/aar/main/$name.aar" ] || out=$T/test-classes
    for j in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -e "$j" ] && (cd $out && jar xf "$j")
    done
    rm -rf $out/META-INF
    if [ -d "$dir/res" ] && [ -s "$dir/R.txt" ]; then
      res+=(-S "$dir/res")
      pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
  done
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$1" \
  -S src/main/res "${res[@]}" -A src/main/assets --extra-packages "$extra" \
  -J $T/generated-sources/r -F $T/resources.ap_

#!/usr/bin/env bash
# Makes R for com.meldeza.pf (and the packages whose classes read it) and the resources file that
# Robolectric loads, from src/main/res and the res/ of each unpacked AAR in $1.
set -euo pipefail
aar=$1 target=$2
res=() pkgs=com.meldeza.common:com.meldeza.ui:com.edmodo.cropper
for d in "$aar"/*/; do
  [ -f "$d/AndroidManifest.xml" ] || continue
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then res+=(-S "$d/res"); fi
  if [ -s "$d/R.txt" ] || [ -d "$d/res" ]; then
    pkg=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
    pkgs=$pkgs:$pkg
  fi
done
mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay -J "$target/generated-sources/r" -M src/main/AndroidManifest.xml \
  -S src/main/res "${res[@]}" -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$pkgs" -F "$target/resources.ap_"

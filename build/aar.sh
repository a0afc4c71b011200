#!/usr/bin/env bash
# Unpacks each AAR (and the ViewPagerIndicator apklib) that maven-dependency-plugin copied into $1:
# AAR classes go into the main output folder $2, test-only AARs (androidx.test) into $3.
set -euo pipefail
aar=$1 classes=$2 testclasses=$3
mkdir -p "$classes" "$testclasses"
for f in "$aar"/*.aar "$aar"/*.apklib; do
  [ -e "$f" ] || continue
  name=$(basename "$f"); name=${name%.*}
  case "$name" in com.viewpagerindicator.library-*) dir=$aar/viewpagerindicator ;; *) dir=$aar/${name} ;; esac
  [ -d "$dir" ] && [ "$dir" -nt "$f" ] && continue
  rm -rf "$dir"; unzip -q -o "$f" -d "$dir"
  [ -f "$dir/classes.jar" ] || continue
  case "$name" in androidx.test.*) out=$testclasses ;; *) out=$classes ;; esac
  unzip -q -o "$dir/classes.jar" -d "$out" -x 'META-INF/*' || [ $? -eq 11 ] # 11: a jar with no classes
done

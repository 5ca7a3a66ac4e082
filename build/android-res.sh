#!/usr/bin/env bash
# Build step run by the pom (generate-sources): unpacks the AARs that Maven copied out - their
# classes into target/classes (test-only AARs into aar/test-classes) - and runs Debian's aapt to
# make R (this package's and every AAR's own) and the resource package that Robolectric reads.
set -euo pipefail
target=$1
framework=$2
aar=$target/aar
rm -rf "$aar/x" "$target/generated-sources/r"
mkdir -p "$target/classes" "$aar/test-classes" "$target/generated-sources/r"
for kind in main test; do
    out=$target/classes
    [ "$kind" = test ] && out=$aar/test-classes
    for f in "$aar/$kind"/*.aar; do
        [ -e "$f" ] || continue
        d=$aar/x/$kind/$(basename "$f" .aar)
        mkdir -p "$d"
        unzip -qo "$f" -d "$d"
        if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d "$out" -x 'META-INF/*'; fi
    done
done
res=(-S src/main/res)
packages=()
for d in "$aar"/x/main/*; do
    if [ -d "$d/res" ]; then res+=(-S "$d/res"); fi
    if [ -s "$d/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
    fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$framework" "${res[@]}" \
    --extra-packages "$extra" -J "$target/generated-sources/r" -F "$target/resources.ap_"

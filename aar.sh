#!/usr/bin/env bash
# Run by Maven (antrun, generate-sources): unpacks the AARs that maven-dependency-plugin copied,
# puts their classes on the classpath and builds the resource APK and the androidx R classes with
# Debian's aapt against the given framework-res.apk.
#   bash aar.sh <target directory> <framework-res.apk>
set -euo pipefail
target=$1
framework=$2
res=()
packages=()
mkdir -p "$target/classes" "$target/test-classes" "$target/generated-sources/r"
for kind in main test; do
    classes=$target/classes
    [ "$kind" = test ] && classes=$target/test-classes
    for aar in "$target/aar/$kind"/*.aar; do
        [ -f "$aar" ] || continue
        dir=$target/aar/unpacked/$(basename "$aar" .aar)
        mkdir -p "$dir"
        unzip -qo "$aar" -d "$dir"
        for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -qo "$jar" -d "$classes"
        done
        if [ "$kind" = main ] && [ -d "$dir/res" ]; then
            # aapt v1 takes an id only in the <item type="id"/> form.
            find "$dir/res" -path '*/values*/*.xml' -exec \
                sed -i 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' {} +
            res+=(-S "$dir/res")
            packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
        fi
    done
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I "$framework" -F "$target/resources.ap_" \
    -J "$target/generated-sources/r" --extra-packages "$extra"

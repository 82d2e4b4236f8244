#!/usr/bin/env bash
# Build step, run by the pom before compiling: unpacks the support library AARs onto the class paths,
# writes the font copies (tools/FontJson.java) and has aapt compile the app's and the AARs' resources
# into R and target/textinflames.ap_. Usage: tools/resources.sh <java bin> <framework-res.apk> <font.ttf>
set -euo pipefail
bin=$1 framework=$2 ttf=$3 t=target

rm -rf $t/aar
for kind in main test; do
    out=$t/classes
    if [ $kind = test ]; then out=$t/test-classes; fi
    mkdir -p $out
    for f in $t/aars/$kind/*.aar; do
        d=$t/aar/$kind/$(basename "$f" .aar)
        mkdir -p "$d" && unzip -qo "$f" -d "$d"
        for j in "$d"/classes.jar "$d"/libs/*.jar; do
            if [ -e "$j" ]; then unzip -qo "$j" -x 'META-INF/*' -d $out; fi
        done
    done
done

raw=$t/generated-res/raw
if [ ! $t/generated-res.stamp -nt tools/FontJson.java ] || [ ! $t/generated-res.stamp -nt tools/fonts.txt ]; then
    rm -rf $raw && mkdir -p $raw
    "$bin/java" -Djava.awt.headless=true tools/FontJson.java "$ttf" tools/fonts.txt $raw
    touch $t/generated-res.stamp
fi

packages=$(grep -ho 'package="[^"]*"' $t/aar/main/*/AndroidManifest.xml | cut -d'"' -f2 | sort -u | paste -sd: -)
res=()
for d in $t/aar/main/*/res; do res+=(-S "$d"); done
mkdir -p $t/generated-sources/r
aapt package -f -m --auto-add-overlay --no-version-vectors --extra-packages "$packages" \
    -M src/main/AndroidManifest.xml -S src/main/res -S $t/generated-res "${res[@]}" -A src/main/assets \
    -I "$framework" -J $t/generated-sources/r -F $t/textinflames.ap_

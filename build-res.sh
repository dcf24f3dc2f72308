#!/bin/sh
# Run by Maven (generate-sources): unpacks the AAR dependencies that Maven copied to target/aar,
# puts their classes on the class path, and links the app's and the libraries' resources with
# Debian's aapt against API 29 framework-res. The app keeps its own R.java; only the libraries'
# R classes are generated.
set -e
T=target
A=$T/aar
FW=/usr/share/android-framework-res/framework-res.apk
S=""
P=""
for f in $A/*.aar; do
    d=${f%.aar}
    n=$(basename "$d")
    rm -rf "$d"
    unzip -qo "$f" -d "$d"
    case $n in
        monitor|espresso-idling-resource) out=$T/test-classes ;;
        *) out=$T/classes ;;
    esac
    mkdir -p $out
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $out
    if [ -n "$(ls "$d/res" 2>/dev/null)" ]; then
        S="$S -S $d/res"
        P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"
    fi
done
# android:lStar is API 31, which framework-res of API 29 can't link, and Debian's aapt reads
# <id> only in its older form.
sed -i '/android:lStar/d' $A/core/res/values/values.xml
sed -i 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|' $A/*/res/values/values.xml
rm -rf $T/generated-r
mkdir -p $T/generated-r $T/test-classes/com/android/tools
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $S -A src/main/assets -I $FW \
    -F $T/resources.ap_ -J $T/generated-r --extra-packages "${P#:}"
# This aapt writes every package's R to one flat R.java; each library package gets a copy.
for p in $(echo "${P#:}" | tr : ' '); do
    dir=$T/generated-r/$(echo $p | tr . /)
    mkdir -p $dir
    sed "s/^package .*;/package $p;/" $T/generated-r/R.java > $dir/R.java
done
rm $T/generated-r/R.java
B=$(pwd)
cat > $T/test-classes/com/android/tools/test_config.properties <<END
android_resource_apk=$B/$T/resources.ap_
android_merged_manifest=$B/src/main/AndroidManifest.xml
android_merged_assets=$B/src/main/assets
android_custom_package=com.sytarel.ocean
END

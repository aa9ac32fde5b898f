#!/usr/bin/env bash
# Unpacks the support library's AARs into the build, makes R.java and the resource package with
# Debian's aapt, and tells Robolectric where they are. Run by Maven in generate-sources, with the
# package the app is built as (app.package; R stays com.brisatix).
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
PACKAGE=${1:-com.brisatix}
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

rm -rf "$T/aar" "$T/generated-sources/r" "$T/generated-sources/aa" "$T/test-aar-classes"
mkdir -p "$T/aar" "$T/classes" "$T/generated-sources/r" "$T/generated-sources/aa" "$T/test-aar-classes"

res=(-S src/main/res)
for aar in "$T"/aars/*.aar; do
    dir="$T/aar/$(basename "$aar" .aar)"
    unzip -q -o "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$T/classes" -x 'META-INF/*'
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
done
for aar in "$T"/test-aars/*.aar; do
    unzip -q -o -j "$aar" classes.jar -d "$T/test-aar-classes/tmp"
    unzip -q -o "$T/test-aar-classes/tmp/classes.jar" -d "$T/test-aar-classes" -x 'META-INF/*'
    rm -rf "$T/test-aar-classes/tmp"
done

aapt package -f -m --auto-add-overlay --rename-manifest-package "$PACKAGE" \
    --extra-packages android.support.compat:android.support.v7.recyclerview:android.support.coordinatorlayout \
    -M src/main/AndroidManifest.xml "${res[@]}" -A src/main/assets -I "$FRAMEWORK" \
    -J "$T/generated-sources/r" -F "$T/resources.ap_"

# The manifest Robolectric reads, renamed as aapt renames it: relative class names made full.
sed -e "s/package=\"com.brisatix\"/package=\"$PACKAGE\"/" \
    -e 's/android:name="\./android:name="com.brisatix./' src/main/AndroidManifest.xml > "$T/AndroidManifest.xml"

config="$T/test-classes/com/android/tools"
mkdir -p "$config"
cat > "$config/test_config.properties" <<PROPS
android_merged_manifest=$PWD/$T/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_merged_assets=$PWD/src/main/assets
android_custom_package=$PACKAGE
PROPS

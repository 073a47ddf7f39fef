#!/bin/bash
# The AAR step of the build (pom.xml runs it at generate-sources with the target folder): unpacks
# each AAR that maven-dependency-plugin copied to target/aars (its classes into target/classes, its
# res for aapt), then runs aapt over the app's resources and theirs: R for the app and for each AAR
# package, and the resource apk that Robolectric reads through test_config.properties.
set -e
T=$1
B=$(dirname "$T")
mkdir -p "$T/aar" "$T/classes" "$T/generated-sources/r" "$T/test-classes/com/android/tools"
RES=()
PKGS=()
for a in "$T"/aars/*.aar; do
    d="$T/aar/$(basename "$a" .aar)"
    rm -rf "$d"
    unzip -qo "$a" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$j" ] && unzip -qqo "$j" -d "$T/classes"
    done
    if [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then
        RES+=(-S "$d/res")
        PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
done
aapt package -f -m --auto-add-overlay -M "$B/src/main/AndroidManifest.xml" -S "$B/src/main/res" "${RES[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J "$T/generated-sources/r" -F "$T/resources.ap_" \
    --extra-packages "$(IFS=:; echo "${PKGS[*]}")"
# The manifest's permission makes aapt write a Manifest class; the app's own src/ copy is the one kept.
rm -f "$T/generated-sources/r/com/quavedor/haoxue_gaokao/Manifest.java"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<END
android_merged_manifest=$B/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.quavedor.haoxue_gaokao
END

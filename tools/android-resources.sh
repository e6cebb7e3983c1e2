#!/usr/bin/env bash
# Android build step for Maven (called by maven-antrun in generate-sources): unpacks the AARs that
# maven-dependency-plugin copied to target/aar-files, puts their classes on the class path (test-scope
# ones on the tests'), and has Debian's aapt make the resources apk that Robolectric loads plus the
# libraries' R classes. The checked-in app R.java stays the only app R (res/values/public.xml pins its ids).
set -euo pipefail
base=$1 framework=$2 t=$1/target
rm -rf "$t/aar" "$t/android" "$t/generated-sources/r"
mkdir -p "$t/aar" "$t/android/res" "$t/android/assets" "$t/generated-sources/r" "$t/classes" "$t/test-classes/com/android/tools"

packages=()
for scope in main test; do
    out=$t/classes; [ "$scope" = test ] && out=$t/test-classes
    for aar in "$t/aar-files/$scope"/*/*.aar; do
        [ -f "$aar" ] || continue
        dir=$t/aar/$(basename "$aar" .aar)
        unzip -qo "$aar" -d "$dir"
        for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -qo "$jar" -d "$out"
        done
        [ "$scope" = main ] || continue
        [ -d "$dir/assets" ] && cp -r "$dir/assets/." "$t/android/assets/"
        if [ -d "$dir/res" ]; then
            # aapt v1 rejects <id name="x"/> and the android:lStar attribute that newer AARs declare.
            cp -r "$dir/res" "$t/android/res/$(basename "$dir")"
            find "$t/android/res/$(basename "$dir")" -path '*/values*/*.xml' -exec sed -i \
                -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
                -e 's#<attr name="android:lStar"\s*/>#<attr name="android_lStar" format="float"/>#g' {} +
        fi
        if [ -s "$dir/R.txt" ]; then
            packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
        fi
    done
done

[ -d "$base/src/main/assets" ] && cp -r "$base/src/main/assets/." "$t/android/assets/"
res_args=(-S "$base/src/main/res")
for r in "$t/android/res"/*; do res_args+=(-S "$r"); done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors -M "$base/src/main/AndroidManifest.xml" \
    "${res_args[@]}" -A "$t/android/assets" -I "$framework" -J "$t/generated-sources/r" \
    -F "$t/android/resources.ap_" --extra-packages "$extra"
rm -f "$t/generated-sources/r/uk/co/galravik/drawings/R.java"

cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$t/android/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$t/android/assets
android_custom_package=uk.co.galravik.drawings
PROPS

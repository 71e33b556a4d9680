#!/usr/bin/env bash
# Puts the AndroidX AARs' classes on the class path and links the app's and the libraries'
# resources with Debian's aapt2, for Robolectric. Run by Maven in generate-sources, from the
# project root, after copy-dependencies has put the AARs in target/aars.
set -euo pipefail
cd "$(dirname "$0")/.."
target=target
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$target/aar" "$target/res" "$target/generated-sources/r"
mkdir -p "$target/aar" "$target/res" "$target/classes" "$target/generated-sources/r" \
    "$target/test-classes/com/android/tools"
packages=()
links=()
for aar in "$target"/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$target/aar/$name"
    unzip -q -o "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$target/classes"
    for jar in "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$target/classes"
    done
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        # Debian's framework-res is API 29 and lacks android:lStar.
        { grep -rl 'android:lStar' "$dir/res" || true; } | xargs -r sed -i '/<attr name="android:lStar"\/>/d'
        aapt2 compile --dir "$dir/res" -o "$target/res/$name.zip"
        links+=(-R "$target/res/$name.zip")
    fi
done
aapt2 compile --dir src/main/res -o "$target/res/app.zip"
# The linked copy of the manifest drops android:dataExtractionRules, unknown to API 29.
sed 's/android:dataExtractionRules="[^"]*"//' src/main/AndroidManifest.xml > "$target/AndroidManifest.xml"
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
aapt2 link -o "$target/resources.apk" --manifest "$target/AndroidManifest.xml" -I "$framework" \
    --auto-add-overlay --non-final-ids --extra-packages "$extra" \
    --java "$target/generated-sources/r" "${links[@]}" "$target/res/app.zip"
# The app keeps its committed R.java.
rm -f "$target/generated-sources/r/au/com/fennovia/fairway/R.java"
echo "android_resource_apk=$(pwd)/$target/resources.apk" \
    > "$target/test-classes/com/android/tools/test_config.properties"

#!/usr/bin/env bash
# Android resource step for Maven (called from the pom in generate-sources): unpacks the AARs that
# maven-dependency-plugin copied to target/aars, puts their classes on the class path (unzipped into
# target/classes), merges the manifests, and runs Debian's aapt to make the R classes and the
# resource apk that Robolectric reads through com/android/tools/test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
if ! command -v aapt >/dev/null || [ ! -f "$FRAMEWORK" ]; then
    (apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq aapt android-framework-res) >&2
fi
rm -rf "$T/aar" "$T/gen" "$T/assets"
mkdir -p "$T/aar" "$T/gen" "$T/assets" "$T/classes" "$T/test-classes/com/android/tools"
[ -d src/main/assets ] && cp -r src/main/assets/. "$T/assets/"
res_args=() packages=() manifests=()
for aar in "$T"/aars/*.aar; do
    d="$T/aar/$(basename "$aar" .aar)"
    unzip -q -o "$aar" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d "$T/classes"
    for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d "$T/classes"; done
    [ -d "$d/assets" ] && cp -r "$d/assets/." "$T/assets/"
    manifests+=("$d/AndroidManifest.xml")
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    if [ -d "$d/res" ]; then
        # aapt 1 does not know some aapt2-era syntax
        rm -rf "$d"/res/*-v3[0-9]* "$d"/res/*-v[4-9][0-9]* "$d"/res/*-watch*
        find "$d/res" -name '*.xml' -path '*values*' -exec sed -i -E \
            -e 's#<id name="([^"]*)" */>#<item type="id" name="\1"/>#g' \
            -e 's#(<attr name="android:[^"]*") format="[^"]*"#\1#g' \
            -e 's#<attr format="[^"]*" (name="android:[^"]*")#<attr \1#g' \
            -e 's#<dimen name="([^"]*)">([0-9.]+%)</dimen>#<item type="dimen" name="\1">\2</item>#g' \
            -e 's#<attr name="android:lStar"/>##g' {} +
        find "$d/res" -name '*.xml' -path '*layout*' -exec sed -i -e 's#"@id/#"@+id/#g' {} +
        res_args+=(-S "$d/res")
    fi
    if [ -d "$d/res" ] || [ -s "$d/R.txt" ]; then packages+=("$pkg"); fi
done
python3 build/merge_manifest.py src/main/AndroidManifest.xml "$T/AndroidManifest.xml" "${manifests[@]}"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M "$T/AndroidManifest.xml" -S src/main/res "${res_args[@]}" \
    -A "$T/assets" -I "$FRAMEWORK" -J "$T/gen" --extra-packages "$extra" -F "$T/resources.ap_"
# android:lStar (API 31) is not in the API 29 framework: core reads its index under the old name
find "$T/gen" -name R.java -exec sed -i -E 's#( *public static (final )?int ColorStateListItem_lStar=([0-9]+);)#\1 public static final int ColorStateListItem_android_lStar=\3;#' {} +
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/$T/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.obsalio.chatenglish
PROPS

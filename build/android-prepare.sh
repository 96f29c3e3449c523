#!/usr/bin/env bash
# Android part of the Maven build (run by maven-antrun-plugin in generate-sources).
#   usage: android-prepare.sh <basedir> <build-dir> <jar-tool> <extra-app-R-packages a.b:c.d> <jetifier class path>
# 1. every AAR copied by maven-dependency-plugin to <build-dir>/aar-files/{main,test}/ is jetified
#    (android.support -> androidx), opened into <build-dir>/aars/<name>/, and its classes.jar (+ libs/*.jar)
#    extracted into <build-dir>/classes (main) or <build-dir>/test-classes (test-only AARs).
# 2. aapt (Debian's, v1) links src/main/res + every AAR's res against framework-res.apk:
#    <build-dir>/generated-sources/r/**/R.java and <build-dir>/android/resources.ap_ (with src/main/assets)
# 3. <build-dir>/test-classes/com/android/tools/test_config.properties tells Robolectric where they are.
set -euo pipefail
BASE=$(cd "$1" && pwd)
OUT=$(mkdir -p "$2" && cd "$2" && pwd)
JAR=${3:-jar}
EXTRA_APP_R=${4:-}
JETIFIER_CP=${5:-}
FRAMEWORK=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
AAPT=${AAPT:-aapt}
command -v "$AAPT" >/dev/null || { echo "aapt missing: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK" ] || { echo "$FRAMEWORK missing: apt-get install android-framework-res" >&2; exit 1; }

# ---- 1. AARs -> jetified copies -> classes + res
rm -rf "$OUT/aars" "$OUT/aar-jetified"
mkdir -p "$OUT/aars" "$OUT/aar-jetified" "$OUT/classes" "$OUT/test-classes"
pairs=()
for aar in "$OUT"/aar-files/main/*.aar; do
  pairs+=("$aar" "$OUT/aar-jetified/$(basename "$aar")")
done
java -cp "$JETIFIER_CP" "$BASE/build/Jetify.java" "${pairs[@]}" 2>&1 | grep -v '^Note:' || true
for scope in main test; do
  dest="$OUT/classes"; [ "$scope" = test ] && dest="$OUT/test-classes"
  for aar in "$OUT"/aar-files/$scope/*.aar; do
    [ -f "$aar" ] || continue
    name=$(basename "$aar" .aar)
    # test/ holds every AAR of the test class path: open only those not already in main/
    [ "$scope" = test ] && [ -f "$OUT/aar-files/main/$name.aar" ] && continue
    [ "$scope" = main ] && aar="$OUT/aar-jetified/$name.aar"
    d="$OUT/aars/$(echo "$aar" | md5sum | cut -c1-6)-$name"; mkdir -p "$d"
    (cd "$d" && "$JAR" xf "$aar")
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$j" ] && (cd "$dest" && "$JAR" xf "$j" && rm -rf META-INF/MANIFEST.MF META-INF/*.kotlin_module)
    done
    [ "$scope" = test ] && rm -rf "$d/res"   # test-only AARs (androidx.test) need no resources
    # AAR values were merged by aapt2; rewrite the aapt2-only forms that aapt (v1) rejects:
    if [ -d "$d/res" ]; then
      find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i \
        -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
        -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' {} +
      find "$d/res" -name '*.xml' ! -path '*/values*' -exec sed -i -e 's#"@id/#"@+id/#g' {} +
    fi
  done
done

# ---- 2. aapt
MANIFEST="$BASE/src/main/AndroidManifest.xml"
APP_PKG=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$MANIFEST" | head -1)
res_args=(-S "$BASE/src/main/res")
pkgs=()
for d in "$OUT"/aars/*/; do
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] || continue
  res_args+=(-S "${d%/}/res")
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && [ "$p" != "$APP_PKG" ] && pkgs+=("$p")
done
IFS=: read -ra more <<< "$EXTRA_APP_R"; pkgs+=("${more[@]}")
extra=$(printf '%s\n' "${pkgs[@]}" | grep -v '^$' | sort -u | paste -sd: -)
asset_args=()
# -0 zdat: the handwriting model is stored uncompressed, as AssetManager.openFd needs
[ -d "$BASE/src/main/assets" ] && asset_args=(-A "$BASE/src/main/assets" -0 zdat)

rm -rf "$OUT/generated-sources/r" && mkdir -p "$OUT/generated-sources/r" "$OUT/android"
"$AAPT" package -f -m --auto-add-overlay --no-version-vectors \
  -M "$MANIFEST" -I "$FRAMEWORK" "${res_args[@]}" "${asset_args[@]}" \
  -J "$OUT/generated-sources/r" ${extra:+--extra-packages "$extra"} \
  -F "$OUT/android/resources.ap_"
cp "$MANIFEST" "$OUT/android/AndroidManifest.xml"

# ---- 3. Robolectric's test_config.properties (read from the test class path)
cfg="$OUT/test-classes/com/android/tools"
mkdir -p "$cfg"
{
  echo "android_merged_manifest=$OUT/android/AndroidManifest.xml"
  echo "android_resource_apk=$OUT/android/resources.ap_"
  echo "android_custom_package=$APP_PKG"
} > "$cfg/test_config.properties"
echo "android-prepare: $(ls "$OUT"/aar-files/main/*.aar | wc -l) AARs, app=$APP_PKG, $(find "$OUT/generated-sources/r" -name R.java | wc -l) R.java"

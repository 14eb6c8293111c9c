#!/usr/bin/env bash
# Android step of the Maven build, run by exec-maven-plugin in generate-sources (see pom.xml).
#   1. unpacks the AARs that maven-dependency-plugin copied to target/aar/{main,test}/ and puts
#      their classes into target/classes (compile/runtime AARs) or target/test-classes
#      (test-only AARs), so javac and surefire see them without any classpath tricks;
#   2. compiles src/main/res + every AAR's res/ with Debian's aapt into one resource APK
#      (binary manifest + resources.arsc + assets) and generates R.java for the app package and
#      for every library package that has resources (their classes.jar reference their own R);
#   3. writes com/android/tools/test_config.properties so Robolectric finds that APK.
# Usage: android-res.sh <project basedir> <project build dir> <framework-res.apk>
set -euo pipefail
BASE=$1 OUT=$2 FRAMEWORK=$3
MANIFEST=$BASE/src/main/AndroidManifest.xml
GEN=$OUT/generated-sources/aapt
GEN_TEST=$OUT/generated-test-resources/aapt/com/android/tools
APK=$OUT/android/resources.ap_

for tool in aapt unzip; do
  command -v $tool >/dev/null || { echo "$tool missing: apt-get install aapt android-framework-res unzip" >&2; exit 1; }
done
[ -f "$FRAMEWORK" ] || { echo "$FRAMEWORK missing: apt-get install android-framework-res" >&2; exit 1; }
manifest_package() { sed -n 's/.*[[:space:]]package="\([^"]*\)".*/\1/p' "$1" | head -n1; }
APP_PKG=$(manifest_package "$MANIFEST")
mkdir -p "$OUT/classes" "$OUT/test-classes" "$OUT/android" "$GEN" "$GEN_TEST"

# 1. unpack each AAR once (a marker newer than the .aar means done)
unpack() {  # <dir with *.aar> <classes destination>
  local aar d j
  for aar in "$1"/*.aar; do
    [ -f "$aar" ] || continue
    d=${aar%.aar}
    [ "$d.done" -nt "$aar" ] && continue
    rm -rf "$d"
    unzip -q -o "$aar" -d "$d"
    # AAR res/ is written for aapt2; rewrite the aapt2-only forms these AARs use that aapt v1
    # rejects: <id name=".."/> ("Found tag id where item is expected"), a format on a reference
    # to a framework attr <attr format=".." name="android:.."/> ("already defined"), and
    # forward references to ids in layouts, @id/x before @+id/x ("No resource found")
    if [ -d "$d/res" ]; then
      find "$d/res" -path '*/values*/*.xml' -exec sed -E -i \
        -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
        -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
        -e 's#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g' {} +
      find "$d/res" -name '*.xml' ! -path '*/values*' -exec sed -i 's#="@id/#="@+id/#g' {} +
    fi
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
      if [ -f "$j" ]; then unzip -q -o "$j" -d "$2"; fi
    done
    touch "$d.done"
  done
  rm -f "$2/META-INF/MANIFEST.MF"
}
unpack "$OUT/aar/main" "$OUT/classes"
unpack "$OUT/aar/test" "$OUT/test-classes"

# 2. aapt: app res first (highest priority), then each AAR's res as an overlay
RES=(-S "$BASE/src/main/res")
ASSETS=()
[ -d "$BASE/src/main/assets" ] && ASSETS+=(-A "$BASE/src/main/assets")
PKGS=()
for d in "$OUT"/aar/main/*/; do
  [ -d "${d}res" ] && RES+=(-S "${d}res")
  [ -d "${d}assets" ] && ASSETS+=(-A "${d}assets")
  # R.txt lists the resources a library's code can reference; non-empty => it needs its own R
  [ -s "${d}R.txt" ] && PKGS+=("$(manifest_package "${d}AndroidManifest.xml")")
done
TMP_R=$OUT/android/r
rm -rf "$TMP_R"; mkdir -p "$TMP_R"
aapt package -f -m --auto-add-overlay \
  -M "$MANIFEST" -I "$FRAMEWORK" "${RES[@]}" "${ASSETS[@]}" \
  --extra-packages "$(IFS=:; echo "${PKGS[*]}")" -J "$TMP_R" -F "$APK"
# copy only changed R.java files, so an unchanged build does not recompile everything
(cd "$TMP_R" && find . -name '*.java') | while read -r f; do
  cmp -s "$TMP_R/$f" "$GEN/$f" || { mkdir -p "$(dirname "$GEN/$f")"; cp "$TMP_R/$f" "$GEN/$f"; }
done
(cd "$GEN" && find . -name '*.java') | while read -r f; do [ -f "$TMP_R/$f" ] || rm -f "$GEN/$f"; done
echo "aapt: $APK; R.java for $APP_PKG + ${#PKGS[@]} library packages"

# 3. Robolectric's "build system API" config, read from the test classpath
cat > "$GEN_TEST/test_config.properties" <<PROPS
android_merged_manifest=$MANIFEST
android_resource_apk=$APK
android_custom_package=$APP_PKG
PROPS

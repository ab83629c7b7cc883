#!/usr/bin/env bash
# Android resource/AAR prep for a Maven-only build.
#  $1 dir with the main AAR files copied by dependency:copy-dependencies (target/aars/*.aar)
#  $2 dir with the test-only AAR files (target/test-aars/*.aar)
#  $3 main classes output dir (target/classes)
#  $4 test classes output dir (target/test-classes)
#  $5 generated R source dir
#  $6 resource apk to write (binary resources for Robolectric)
set -euo pipefail
AARS=$1; TEST_AARS=$2; CLASSES=$3; TEST_CLASSES=$4; RDIR=$5; APK=$6
BASE=$(cd "$(dirname "$0")/../.." && pwd)
FRAMEWORK=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
AAPT=${AAPT:-aapt}
OWN_EXTRA_PACKAGES=${OWN_EXTRA_PACKAGES:-com.landalin.wallpaperslib:com.landalin.adverts:com.velvovik.sdk.android}

mkdir -p "$CLASSES" "$TEST_CLASSES" "$RDIR"

# unpack each AAR next to itself: target/aars/foo.aar -> target/aars/foo/
unpack_all() { local f; for f in "$1"/*.aar; do [ -f "$f" ] || continue; rm -rf "${f%.aar}"; unzip -q -o "$f" -d "${f%.aar}"; done; }
unpack_all "$AARS"; [ -d "$TEST_AARS" ] && unpack_all "$TEST_AARS"

# classes.jar (+ libs/*.jar) of every AAR -> classes dir (on javac/kotlinc/surefire classpath)
explode() { # $1 aar root dir  $2 dest
  local d=$1 dest=$2 j
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -q -o "$j" -d "$dest"
  done
  return 0
}
for d in "$AARS"/*/; do d=${d%/}; explode "$d" "$CLASSES"; done
if [ -d "$TEST_AARS" ]; then for d in "$TEST_AARS"/*/; do d=${d%/}; explode "$d" "$TEST_CLASSES"; done; fi
rm -f "$CLASSES/META-INF/MANIFEST.MF" "$TEST_CLASSES/META-INF/MANIFEST.MF"

# aapt v1 does not know the aapt2 shorthand <id name="x"/>: rewrite it to <item type="id" name="x"/>
find "$AARS" -path '*/res/values*' -name '*.xml' -exec grep -l '<id ' {} + 2>/dev/null \
  | xargs -r sed -i -E 's#<id([[:space:]]+name="[^"]*")[[:space:]]*/>#<item type="id"\1/>#g'
# nor a format on a framework attr inside a styleable (constraintlayout), nor a layout's forward @id/ (material)
find "$AARS" -path '*/res/values*' -name '*.xml' -exec sed -i -E 's#<attr format="[^"]*" name="android:#<attr name="android:#g' {} +
find "$AARS" -path '*/res/layout*' -name '*.xml' -exec sed -i -E 's#"@id/#"@+id/#g' {} +

# resources: -S for each AAR that has res/, --extra-packages for each AAR's manifest package
res_args=(); pkgs=()
for d in "$AARS"/*/; do d=${d%/};
  [ -f "$d/AndroidManifest.xml" ] || continue
  pkg=$(sed -n 's/.*[[:space:]]package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && pkgs+=("$pkg")
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then res_args+=(-S "$d/res"); fi
done
extra=$(printf '%s\n' "${pkgs[@]}" "${OWN_EXTRA_PACKAGES//:/$'\n'}" | sort -u | paste -sd: -)

assets_args=()
[ -d "$BASE/src/main/assets" ] && assets_args=(-A "$BASE/src/main/assets")

rm -rf "$RDIR"; mkdir -p "$RDIR"
cmd=("$AAPT" package -f -m --auto-add-overlay
  -M "$BASE/src/main/AndroidManifest.xml"
  -S "$BASE/src/main/res" "${res_args[@]}"
  "${assets_args[@]}"
  -I "$FRAMEWORK"
  -J "$RDIR" -F "$APK"
  --extra-packages "$extra")
printf '%q ' "${cmd[@]}" > "$(dirname "$APK")/aapt-command.txt"
"${cmd[@]}"
echo "android-prep: $(ls "$AARS"/*.aar | wc -l) AARs, R for app + $(echo "$extra" | tr : '\n' | wc -l) extra packages -> $APK"

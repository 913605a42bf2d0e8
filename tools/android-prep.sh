#!/bin/bash
# Prepare AARs (classes) and build resources with Debian's aapt (v1): merges app res + every unpacked AAR's res,
# writes R.java for the app package and every AAR package (--extra-packages),
# and target/resources.ap_ (resources.arsc + compiled xml) for Robolectric.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FW=/usr/share/android-framework-res/framework-res.apk
OUT_R=$T/generated-sources/r
rm -rf "$OUT_R" "$T/aar-res" "$T/aar" && mkdir -p "$OUT_R" "$T/aar-res" "$T/aar" "$T/classes"
# 1) unpack each AAR (copied by maven-dependency-plugin) and merge its classes into target/classes,
#    which is on the Kotlin, javac and surefire class paths
for f in $T/aar-files/*.aar; do
  n=$(basename "$f" .aar); d=$T/aar/$n; mkdir -p "$d"
  unzip -q -o "$f" -d "$d" 'classes.jar' 'libs/*' 'AndroidManifest.xml' 'R.txt' 'res/*' 2>/dev/null || true
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -qq -o "$j" -d "$T/classes" -x 'META-INF/MANIFEST.MF' 2>/dev/null || true
  done
done
pkgs=(); resargs=(-S src/main/res)
for d in $T/aar/*/; do
  m="$d/AndroidManifest.xml"; [ -f "$m" ] || continue
  p=$(grep -o 'package="[^"]*"' "$m" | head -1 | cut -d'"' -f2)
  [ -n "$p" ] && pkgs+=("$p")
  if [ -d "$d/res" ]; then
    # aapt v1 predates some attributes/qualifiers: copy and patch (see fixups below)
    n=$(basename "$d"); cp -r "$d/res" "$T/aar-res/$n"
    resargs+=(-S "$T/aar-res/$n")
  fi
done
# --- fixups for aapt v1 / API-29 framework-res (found by trial) ---
if [ -f tools/aapt-fixups.sh ]; then bash tools/aapt-fixups.sh "$T/aar-res"; fi
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | grep -vx -e com.quaberio.app -e androidx.lifecycle.runtime | paste -sd:)
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M src/main/AndroidManifest.xml -I "$FW" "${resargs[@]}" \
  -J "$OUT_R" --extra-packages "$extra" -F "$T/resources.ap_" --min-sdk-version 24 --target-sdk-version 29
# the app's own R.java is in the sources with fixed ids: drop the generated one
[ -f src/main/java/com/quaberio/app/R.java ] && rm -f "$OUT_R/com/quaberio/app/R.java"
# merged manifest for Robolectric (app manifest only; library manifests not merged)
cp src/main/AndroidManifest.xml "$T/AndroidManifest.xml"
# Robolectric (binary resources mode) finds the aapt output through this file on the test class path
mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/$T/AndroidManifest.xml
android_merged_assets=$PWD/$T/assets
android_custom_package=com.quaberio.app
PROPS
mkdir -p "$T/assets"
# the app's assets (e.g. the bundled patch notes), read by Robolectric through android_merged_assets
[ -d src/main/assets ] && cp -r src/main/assets/. "$T/assets/"
echo "aapt: $(find "$OUT_R" -name R.java | wc -l) R.java files, $(stat -c %s "$T/resources.ap_") bytes apk"

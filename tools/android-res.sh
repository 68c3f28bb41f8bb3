#!/usr/bin/env bash
# Android resources and AAR classes for a Maven build without the Android SDK.
# Run by exec-maven-plugin in generate-sources, after maven-dependency-plugin
# copied every AAR dependency (all scopes) to <build-dir>/aar.
#   1. unzips each AAR to <build-dir>/aar/<name>/ and normalises its values for aapt v1
#   2. unzips classes.jar and libs/*.jar of each AAR into <build-dir>/classes
#   3. aapt: app res + AAR res -> R.java (app + every AAR package) and resources.ap_
# usage: android-res.sh <basedir> <build-dir> [framework .apk, or dir with resources.arsc + AndroidManifest.xml]
set -euo pipefail
base=$1; out=$2; framework=${3:-/usr/share/android-framework-res/framework-res.apk}
aar=$out/aar; gen=$out/generated-sources/r; apk=$out/android; classes=$out/classes
command -v aapt >/dev/null || { echo "need aapt: apt-get install aapt android-framework-res" >&2; exit 1; }
if [ -d "$framework" ]; then   # android-all's resources.arsc + AndroidManifest.xml -> an apk aapt can -I
  (cd "$framework" && rm -f framework-res.apk && zip -q -0 framework-res.apk resources.arsc AndroidManifest.xml)
  framework=$framework/framework-res.apk
fi
[ -f "$framework" ] || { echo "no framework resources at $framework" >&2; exit 1; }
mkdir -p "$gen" "$apk" "$classes"

for f in "$aar"/*.aar; do
  [ -e "$f" ] || continue
  d=${f%.aar}; rm -rf "$d"; unzip -qo "$f" -d "$d"
  # aapt v1 knows neither aapt2's <id name="x"/> nor a format on a framework attr
  [ -d "$d/res" ] && find "$d/res" -path '*/values*/*.xml' -exec sed -i -E \
    -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
    -e 's#<id name="([^"]+)"[[:space:]]*>[[:space:]]*</id>#<item type="id" name="\1"/>#g' \
    -e 's#<attr format="[^"]*" name="(android:[^"]+)"#<attr name="\1"#g' \
    -e 's#<attr name="(android:[^"]+)" format="[^"]*"#<attr name="\1"#g' {} +
  for j in "$d/classes.jar" "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d "$classes" -x 'META-INF/MANIFEST.MF'
  done
done

dirs=("$base/src/main/res"); pkgs=()
while IFS= read -r m; do
  d=$(dirname "$m"); [ -d "$d/res" ] && dirs+=("$d/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$m" | head -n1)")
done < <(find "$aar" -mindepth 2 -maxdepth 2 -name AndroidManifest.xml | sort)
python3 "$base/tools/dedupe-attrs.py" "${dirs[@]}"   # androidx + old support libs define the same attrs
res=(); for d in "${dirs[@]}"; do res+=(-S "$d"); done
extra=$(printf '%s\n' "${pkgs[@]}" | grep -v '^cn\.com\.lorlatra$' | sort -u | paste -sd: -)

aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" -I "$framework" \
  "${res[@]}" -A "$base/src/main/assets" -J "$gen" --extra-packages "$extra" -F "$apk/resources.ap_"
cp "$base/src/main/AndroidManifest.xml" "$apk/AndroidManifest.xml"

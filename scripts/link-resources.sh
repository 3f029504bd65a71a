#!/usr/bin/env bash
# Unpacks the AAR dependencies (classes onto the class path, res/ into aapt), builds the sites database from its SQL
# script, and links all resources with Debian's aapt into R classes and the resource file that Robolectric reads.
set -euo pipefail
B=${1:-target}
FW=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$B/aar" "$B/classes" "$B/test-classes/com/android/tools" "$B/generated-res/raw" "$B/generated-sources/r"
# Libraries that others depend on go last: with aapt 1 the first -S wins.
ORDER="material preference appcompat appcompat-resources swiperefreshlayout recyclerview viewpager2 coordinatorlayout
  cardview transition constraintlayout browser fragment activity drawerlayout customview vectordrawable-animated
  vectordrawable"
res=() pkgs=()
for f in "$B"/aars/*.aar; do
  n=$(basename "$f" .aar); d="$B/aar/$n"
  if [ ! -d "$d" ] || [ "$f" -nt "$d" ]; then rm -rf "$d"; unzip -qo "$f" -d "$d"; fi
  out="$B/classes"; [ "$n" = monitor ] && out="$B/test-classes"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$out"; done
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -d "$d/res" ] && [ "$n" != monitor ] && [ -n "$p" ] && pkgs+=("$p")
done
for n in $ORDER; do [ -d "$B/aar/$n/res" ] && res+=(-S "$B/aar/$n/res"); done
for d in "$B"/aar/*/; do n=$(basename "$d"); case " $(echo $ORDER) monitor " in *" $n "*) ;; *) [ -d "$d/res" ] && res+=(-S "$d/res");; esac; done
rm -f "$B/generated-res/raw/data"
sqlite3 "$B/generated-res/raw/data" < src/main/sql/data.sql
mkdir -p "$B/assets"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$FW" \
  -S src/main/res -S "$B/generated-res" -S stubs/lib/res "${res[@]}" -A "$B/assets" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}"):com.auth0.android.lock" \
  -J "$B/generated-sources/r" -F "$B/resources.ap_"
A=$(cd "$B" && pwd)
cat > "$B/test-classes/com/android/tools/test_config.properties" <<P
android_resource_apk=$A/resources.ap_
android_merged_manifest=$(pwd)/src/main/AndroidManifest.xml
android_merged_assets=$A/assets
android_custom_package=com.bririnex.trucksmart
P

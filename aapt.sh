#!/usr/bin/env bash
# Unpacks the AAR dependencies (classes into the build folder's classes, resources for aapt) and
# links all resources into resources.ap_ with R classes for the app and every library package.
# Argument: the build folder (default target).
set -euo pipefail
cd "$(dirname "$0")"
t=${1:-target}; rm -rf $t/aar-res $t/generated-sources/aapt; mkdir -p $t/aar-res $t/classes $t/generated-sources/aapt
res=(-S src/main/res); pkgs=(de.pelrivo.webapp.library com.pelrivo.breakingpush de.pelrivo.quantum.tracking de.pelrivo.analytics_firebase de.pelrivo.usercentrics)
for aar in $t/aar/*.aar; do
  n=$(basename "$aar" .aar); d=$t/aar-res/$n; mkdir -p "$d"
  unzip -qo "$aar" classes.jar AndroidManifest.xml 'res/*' -d "$d" 2>/dev/null || true
  if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -x 'META-INF/*' -d $t/classes >/dev/null 2>&1 || true; fi
  if [ -d "$d/res" ]; then
    res+=(-S "$d/res")
    # aapt 1 knows <item type="id"> but not the short <id> tag, and links against API 29, which lacks android:lStar
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E -e 's#<id name="([^"]+)" */>#<item type="id" name="\1"/>#g' -e '/<attr name="android:lStar"\/>/d' {} +
  fi
  p=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2 || true); [ -n "$p" ] && pkgs+=("$p")
done
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $t/generated-sources/aapt -F $t/resources.ap_ \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
# the library code reads ColorStateListItem_android_lStar: below API 31 it is the library's own lStar
find $t/generated-sources/aapt -name R.java -exec sed -i -E 's#(public static final int ColorStateListItem_lStar = ([0-9]+);)#\1 public static final int ColorStateListItem_android_lStar = \2;#' {} +

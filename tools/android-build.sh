#!/usr/bin/env bash
# Does for Maven what an Android build would: takes tools/android-deps.txt without transitives,
# puts every jar's and AAR's classes into target/classes, links app and AAR resources with Debian's
# aapt into target/resources.ap_, compiles the library R classes (the app's R.java is its own, ids
# pinned by res/values/public.xml) and tells Robolectric where all of it is.
# Usage: android-build.sh <basedir> <build dir>
set -euo pipefail
BASE=$1 OUT=$2 FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
DEPS=$OUT/deps AARS=$OUT/aars GEN=$OUT/generated-sources/aapt MANIFEST=$OUT/robolectric/AndroidManifest.xml
if [ ! -f "$DEPS/pom.xml" ] || [ "$BASE/tools/android-deps.txt" -nt "$DEPS/pom.xml" ]; then
  rm -rf "$DEPS" && mkdir -p "$DEPS"
  { echo '<project><modelVersion>4.0.0</modelVersion><groupId>x</groupId><artifactId>deps</artifactId><version>1</version><dependencies>'
    grep -v '^#' "$BASE/tools/android-deps.txt" | while read -r gvt artifacts; do
      IFS=: read -r g v t <<<"$gvt"
      for a in $artifacts; do
        echo "<dependency><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>$t</type><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"
      done
    done
    echo '</dependencies></project>'; } > "$DEPS/pom.tmp"
  mvn -B -q -f "$DEPS/pom.tmp" dependency:copy-dependencies -DoutputDirectory="$DEPS/lib"
  mv "$DEPS/pom.tmp" "$DEPS/pom.xml"
fi
rm -rf "$AARS" "$GEN" "$OUT/services" && mkdir -p "$AARS" "$GEN" "$OUT/classes/META-INF/services"
into_classes() { # a jar's classes, its service lists appended rather than overwritten
  unzip -q -o "$1" -d "$OUT/classes" -x 'META-INF/services/*' 'META-INF/MANIFEST.MF' 2>&1 | { grep -v 'not matched' || true; }
  unzip -q -o "$1" 'META-INF/services/*' -d "$OUT/services" 2>/dev/null || return 0
  for s in "$OUT"/services/META-INF/services/*; do cat "$s" >> "$OUT/classes/META-INF/services/${s##*/}"; echo >> "$OUT/classes/META-INF/services/${s##*/}"; done
  rm -rf "$OUT/services"
}
rm -f "$OUT"/classes/META-INF/services/*
for f in "$DEPS"/lib/*; do
  case $f in
    *.jar) into_classes "$f" ;;
    *.aar) d=$AARS/$(basename "$f" .aar); unzip -q -o "$f" -d "$d"
           for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && into_classes "$j"; done ;;
  esac
done
# aapt1 knows neither <id name=".."/> nor attributes newer than framework-res.apk (API 29)
find "$AARS" -path '*/res/values*/*.xml' -exec sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item name="\1" type="id"/>#g' {} +
grep -rlE 'android:lStar' "$AARS"/*/res | xargs -r sed -i -E -e '/<attr name="android:lStar"[^>]*\/>/d' -e '/<item name="android:lStar">[^<]*<\/item>/d' -e 's/[[:space:]]android:lStar="[^"]*"//g'
# Robolectric's manifest: the app's, plus the host activity that compose's createComposeRule starts
mkdir -p "$(dirname "$MANIFEST")"
sed 's#</application>#<activity android:name="androidx.activity.ComponentActivity" android:exported="true"/></application>#' "$BASE/src/main/AndroidManifest.xml" > "$MANIFEST"
res=(-S "$BASE/src/main/res") packages=()
for d in "$AARS"/*; do
  [ -d "$d/res" ] && res+=(-S "$d/res")
  [ -s "$d/R.txt" ] && packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
mapfile -t packages < <(printf '%s\n' "${packages[@]}" | sort -u)
extra=$(IFS=:; echo "${packages[*]:1}")
aapt package -f -m --auto-add-overlay -M "$MANIFEST" "${res[@]}" -I "$FRAMEWORK" -F "$OUT/resources.ap_" \
  -J "$GEN" --custom-package "${packages[0]}" --extra-packages "$extra" > "$OUT/aapt.log" 2>&1 || { cat "$OUT/aapt.log"; exit 1; }
javac -nowarn -d "$OUT/classes" $(find "$GEN" -name R.java)
mkdir -p "$OUT/test-classes/com/android/tools"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.solvovio.chofer\n' \
  "$MANIFEST" "$OUT/resources.ap_" > "$OUT/test-classes/com/android/tools/test_config.properties"

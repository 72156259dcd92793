#!/usr/bin/env bash
# Called by Maven (exec-maven-plugin, generate-sources) after maven-dependency-plugin copied the
# AARs to target/aars/{main,test}. Usage: android-res.sh <basedir> <build dir> [aapt] [framework-res.apk]
#  1. unzip each AAR; its classes.jar (and libs/*.jar) go into target/classes (main) or target/test-classes (test)
#  2. aapt 1 compiles the app's and the main AARs' res/ into target/resources.ap_ (resources.arsc)
#     and writes R.java for the app package and, via --extra-packages, for every library package
#  3. javac compiles those R classes, less the ones that src/main/java holds, with src/main/java's Java files
#     into target/classes; the AARs' assets/ go into the package too (PDFBox-Android reads its own)
set -euo pipefail
B=$1; T=$2; AAPT=${3:-aapt}; FW=${4:-/usr/share/android-framework-res/framework-res.apk}
JAVAC=javac; [ -n "${JAVA_HOME:-}" ] && [ -x "$JAVA_HOME/bin/javac" ] && JAVAC="$JAVA_HOME/bin/javac"
rm -rf "$T/aar" "$T/generated-sources/r" "$T/assets"
mkdir -p "$T/aar" "$T/classes" "$T/test-classes" "$T/generated-sources/r" "$T/assets"

unpack() { # $1 aar, $2 class dir
  local d="$T/aar/$(basename "$1" .aar)"
  unzip -q -o "$1" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -q -o "$j" -d "$2"
  done
  return 0
}
for a in "$T"/aars/main/*.aar; do unpack "$a" "$T/classes"; done
for a in "$T"/aars/test/*.aar; do unpack "$a" "$T/test-classes"; done

res=(); pkgs=()
for a in "$T"/aars/main/*.aar; do
  d="$T/aar/$(basename "$a" .aar)"
  if [ -d "$d/res" ]; then
    # aapt 1 knows no <id name=".."/> tag (aapt2 syntax): rewrite it as <item type="id" .../>;
    # android:lStar (API 31) is not in the API 29 framework-res.apk: drop it from core's ColorStateListItem
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e '/<attr name="android:lStar"\/>/d' {} +
    res+=(-S "$d/res")
  fi
  [ -d "$d/assets" ] && cp -r "$d/assets/." "$T/assets/"
  pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
done
extra=$(IFS=:; echo "${pkgs[*]}")

"$AAPT" package -f -m --auto-add-overlay --non-constant-id \
  -M "$B/src/main/AndroidManifest.xml" -I "$FW" \
  -S "$B/src/main/res" "${res[@]}" \
  --extra-packages "$extra" \
  -A "$T/assets" -J "$T/generated-sources/r" -F "$T/resources.ap_"

# an R class that src/main/java holds (with the same ids, fixed by res/values/public.xml) stands for the generated one
(cd "$B/src/main/java" && find . -name '*.java') | while read -r f; do rm -f "$T/generated-sources/r/$f"; done
find "$T/generated-sources/r" -name R.java > "$T/r-sources.txt"
# core's ColorStateListInflaterCompat reads R.styleable.ColorStateListItem_android_lStar (dropped above):
# alias it to the index of core's own lStar attr so that code links
xargs sed -i -E 's#^([[:space:]]*)public static int ColorStateListItem_lStar *= *([0-9]+);#&\n\1public static int ColorStateListItem_android_lStar=\2;#' < "$T/r-sources.txt"
find "$B/src/main/java" -name '*.java' >> "$T/r-sources.txt"
"$JAVAC" -nowarn -encoding UTF-8 -d "$T/classes" @"$T/r-sources.txt"
echo "android-res: $(ls "$T"/aars/main/*.aar | wc -l) main AARs, $(wc -l < "$T/r-sources.txt") R classes, $T/resources.ap_"

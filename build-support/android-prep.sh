#!/usr/bin/env bash
# Android build glue for Maven (run by exec-maven-plugin in generate-sources):
#  0. links every app source file but those that build-support/left-out.txt (or the list given) names into
#     target/app-src, the tree that the build compiles;
#  1. puts classes.jar (+ libs/*.jar) of every unpacked AAR onto the class path by
#     extracting them into target/classes (main AARs) or target/test-classes (test AARs);
#  2. runs Debian's aapt over the app's res + every AAR's res -> R.java for the app and
#     every library package (same ids), and target/resources.ap_ (binary resources and assets);
#  3. compiles the R classes into target/classes;
#  4. writes com/android/tools/test_config.properties so Robolectric finds the
#     manifest and the resource APK (binary resources mode, the default).
# usage: android-prep.sh <project.basedir> <project.build.directory> [left-out list]
set -euo pipefail
B=$1; T=$2; AAR=$T/aar; LEFT_OUT=${3:-$B/build-support/left-out.txt}
FW=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
command -v aapt >/dev/null && [ -f "$FW" ] || { echo "need: apt-get install aapt android-framework-res" >&2; exit 1; }
# 0. the compiled source tree: src/main/java less the files still left out
APP=com/zalvafen/androidexample
rm -rf "$T/app-src"; mkdir -p "$T/app-src"
(cd "$B/src/main/java/$APP" && find . -type f -name '*.kt' | sed 's#^\./##' | sort) \
  | grep -vxF -f <(grep -v '^#' "$LEFT_OUT" | sed '/^$/d') | while read -r f; do
  mkdir -p "$T/app-src/$APP/$(dirname "$f")"; ln -s "$B/src/main/java/$APP/$f" "$T/app-src/$APP/$f"; done
STAMP=$T/android-prep.stamp
if [ -f "$STAMP" ] && [ -z "$(find "$AAR" -name "*.aar" -newer "$STAMP" -print -quit)" ] && [ -z "$(find "$B/src/main/res" "$B/src/main/assets" "$B/src/main/AndroidManifest.xml" -newer "$STAMP" -print -quit)" ]; then
  echo "android-prep: up to date"; exit 0; fi
mkdir -p "$T/classes" "$T/test-classes" "$T/generated-sources/r" "$T/test-classes/com/android/tools"
# 0. unzip each AAR (copied by maven-dependency-plugin to target/aar/{main,test}/*.aar) into a folder
for f in "$AAR"/main/*.aar "$AAR"/test/*.aar; do
  [ -f "$f" ] || continue
  d=${f%.aar}; rm -rf "$d"
  case $f in "$AAR"/test/*) [ -f "$AAR/main/${f##*/}" ] && continue;; esac   # test scope lists main AARs too
  mkdir -p "$d"; unzip -qo "$f" -d "$d"; rm -f "$d/lint.jar"
  # aapt2-only syntax -> aapt (v1): <id name="x"/>  ->  <item type="id" name="x"/>
  if [ -d "$d/res" ]; then
    # framework-res.apk is API 29: drop API 30+ overrides (they refer to newer android: resources)
    find "$d/res" -mindepth 1 -maxdepth 1 -type d -regextype posix-extended -regex '.*-v(3[0-9]|[4-9][0-9])(-.*)?' -exec rm -rf {} +
    find "$d/res" -path '*/values*/*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e 's#<id name="([^"]+)"[[:space:]]*>[[:space:]]*</id>#<item type="id" name="\1"/>#g' {} +
  fi
done
# drop <attr name="android:X"/> references (in declare-styleable) to attributes that API 29 lacks, e.g. lStar
FWATTRS=$T/framework-attrs.txt
aapt dump resources "$FW" | grep -oE 'spec resource 0x01010[0-9a-f]{3} android:attr/[A-Za-z_]+' | sed 's#.*/##' | sort -u > "$FWATTRS"
VALS=$(find "$AAR"/main/*/res "$AAR"/test/*/res -path '*/values*/*.xml' 2>/dev/null || true)
if [ -n "$VALS" ]; then
  for n in $(grep -hoE '<attr name="android:[A-Za-z_]+"' $VALS | sed -E 's/.*android:([A-Za-z_]+)"/\1/' | sort -u | comm -23 - "$FWATTRS"); do
    echo "android-prep: dropping android:$n (not in $FW)"
    sed -i -E "s#<attr name=\"android:$n\"[^>]*/>##g" $VALS
  done
fi
# 1. classes
for scope in main test; do
  dest=$T/classes; [ $scope = test ] && dest=$T/test-classes
  for d in "$AAR/$scope"/*/; do
    [ -d "$d" ] || continue
    for j in "$d"classes.jar "$d"libs/*.jar; do
      if [ -f "$j" ]; then unzip -qo "$j" -d "$dest"; fi
    done
  done
  rm -rf "$dest/META-INF/MANIFEST.MF" "$dest"/META-INF/*.SF "$dest"/META-INF/*.RSA "$dest"/META-INF/*.DSA "$dest/META-INF/versions"
done
# 2. resources
RES=(); PKGS=()
for d in "$AAR"/main/*/ "$AAR"/test/*/; do
  [ -d "$d" ] || continue
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && RES+=(-S "$d/res")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && [ -s "$d/R.txt" ] && PKGS+=("$pkg")
done
EXTRA=$(printf '%s\n' "${PKGS[@]}" | sort -u | paste -sd: -)
rm -rf "$T/generated-sources/r"; mkdir -p "$T/generated-sources/r"
set -x
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$B/src/main/AndroidManifest.xml" -S "$B/src/main/res" "${RES[@]}" -A "$B/src/main/assets" \
  -I "$FW" -J "$T/generated-sources/r" --extra-packages "$EXTRA" -F "$T/resources.ap_"
{ set +x; } 2>/dev/null
# 3. R classes
javac -nowarn -encoding UTF-8 -d "$T/classes" $(find "$T/generated-sources/r" -name R.java)
# 4. Robolectric config
cat > "$T/test-classes/com/android/tools/test_config.properties" <<P
android_merged_manifest=$B/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
P
touch "$STAMP"
echo "android-prep: ${#PKGS[@]} library R packages, $(( ${#RES[@]} / 2 )) AAR res dirs"

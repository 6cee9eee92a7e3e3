#!/usr/bin/env bash
# Called by exec-maven-plugin in generate-sources (cwd = project basedir).
# 0) installs Debian's aapt, android-framework-res (API 29) and unzip when missing
# 1) puts every unpacked AAR's classes.jar (+ libs/*.jar) into target/classes (test AARs: target/test-classes)
# 2) runs Debian's aapt v1 over the app's res and assets + every AAR's res -> target/resources.ap_ + R.java for all packages
# 3) compiles the R.java files into target/classes
# 4) writes com/android/tools/test_config.properties for Robolectric (binary resources mode)
set -euo pipefail
PKG="$1"
BASE="$(pwd)"
T="$BASE/target"
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
MANIFEST="$BASE/src/main/AndroidManifest.xml"
need=()
command -v aapt >/dev/null || need+=(aapt)
[ -f "$FRAMEWORK" ] || need+=(android-framework-res)
command -v unzip >/dev/null || need+=(unzip)
if [ ${#need[@]} -gt 0 ]; then
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq "${need[@]}"
fi
mkdir -p "$T/classes" "$T/test-classes" "$T/generated-sources/r"

# explode the .aar files copied by maven-dependency-plugin:copy-dependencies
for scope in main test; do
  for a in "$T"/aars/$scope/*.aar; do
    [ -f "$a" ] || continue
    d="${a%.aar}"
    if [ ! -d "$d" ] || [ "$a" -nt "$d" ]; then
      rm -rf "$d"; mkdir -p "$d"; unzip -qo "$a" -d "$d"
      # aapt2-only syntax that aapt v1 rejects:
      #  <id name="x"/>                      -> <item type="id" name="x"/>
      #  <attr format="f" name="android:x"/> -> <attr name="android:x"/>  (format on a framework attr)
      if [ -d "$d/res" ]; then
        find "$d/res" -path '*/values*/*.xml' -print0 | xargs -0 -r perl -0pi -e '
          s{<id(\s+name="[^"]*")\s*/>}{<item type="id"$1/>}g;
          s{<id(\s+name="[^"]*")\s*>\s*</id>}{<item type="id"$1/>}g;
          s{<attr\s+format="[^"]*"\s+name="(android:[^"]*)"\s*/>}{<attr name="$1"/>}g;
          s{<attr\s+name="(android:[^"]*)"\s+format="[^"]*"\s*/>}{<attr name="$1"/>}g;
        '
        #  forward references to ids that aapt2 collected from layouts: "@id/x" -> "@+id/x"
        find "$d/res" -path '*/layout*/*.xml' -print0 | xargs -0 -r perl -pi -e 's{"\@id/}{"\@+id/}g'
      fi
    fi
  done
done
res_args=(-S "$BASE/src/main/res")
pkgs=()
for d in "$T"/aars/main/*/; do
  d="${d%/}"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$T/classes"
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$T/classes"; done
  has_res=0; [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && has_res=1
  [ $has_res = 1 ] && res_args+=(-S "$d/res")
  # an R class for every library that has resources or whose R.txt names any (its code may use them)
  if [ $has_res = 1 ] || [ -s "$d/R.txt" ]; then
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    [ -n "$p" ] && pkgs+=("$p")
  fi
done
for d in "$T"/aars/test/*/; do
  d="${d%/}"
  # (their .kotlin_module files carry Kotlin 1.9 metadata with a flags field that kotlinc 1.7 cannot parse)
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$T/test-classes" -x 'META-INF/*.kotlin_module' 
done

extra=$(IFS=:; echo "${pkgs[*]}")
rm -rf "$T/generated-sources/r"; mkdir -p "$T/generated-sources/r"
aapt package -f -m --auto-add-overlay \
  --extra-packages "$extra" \
  -M "$MANIFEST" "${res_args[@]}" -A "$BASE/src/main/assets" \
  -I "$FRAMEWORK" \
  -J "$T/generated-sources/r" \
  -F "$T/resources.ap_"

find "$T/generated-sources/r" -name R.java > "$T/r-sources.txt"
javac -nowarn --release 8 -d "$T/classes" @"$T/r-sources.txt" 2>&1 | grep -v 'warning: \[options\]' || true

mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<P
android_merged_manifest=$MANIFEST
android_resource_apk=$T/resources.ap_
android_custom_package=$PKG
P
echo "aar.sh: $(echo "${pkgs[@]}" | wc -w) library packages, R classes: $(wc -l < "$T/r-sources.txt")"

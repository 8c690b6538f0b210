#!/usr/bin/env bash
# The Android build steps that Maven has no plugin for, run by the pom before the Kotlin compile:
# unpacks the AARs' classes, makes R and the resource apk with aapt, and gathers the native
# libraries into target/native. Argument: the JDK's home (for the JNI headers).
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target
rm -rf "$T/classes" "$T/test-classes" "$T/aar/res" "$T/gen" "$T/native"
mkdir -p "$T/classes" "$T/test-classes" "$T/aar/res" "$T/gen" "$T/native"

res=(-S src/main/res); pkgs=()
for aar in "$T"/aar/main/*.aar "$T"/aar/test/*.aar; do
  name=$(basename "$aar" .aar); out=$T/classes
  if [[ $aar == */test/* ]]; then [ -e "$T/aar/main/$name.aar" ] && continue; out=$T/test-classes; fi
  d=$T/aar/res/$name
  unzip -qo "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d "$out"; done
  [ -d "$d/res" ] || continue
  # aapt 1 reads neither <id name=".."/> nor the newer android:lStar attribute.
  find "$d/res" -path '*/values*/*.xml' -exec sed -i -E \
    -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
    -e 's#<attr name="android:lStar"\s*/>#<attr name="android_lStar" format="float"/>#g' {} +
  res+=(-S "$d/res")
  pkg=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)
  if [ -f "$d/classes.jar" ] && unzip -p "$d/classes.jar" | grep -a "${pkg//.//}/R\\$" >/dev/null; then pkgs+=("$pkg"); fi
done

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J "$T/gen" -F "$T/resources.ap_"
javac -nowarn -d "$T/classes" $(find "$T/gen" -name R.java)

mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=mirelix.fixvideo.repairvideo
PROPS

# The FFmpeg names that MainActivity loads are Debian's FFmpeg runtime under the old names.
lib=/usr/lib/$(gcc -print-multiarch)
for pair in avcodec-57:avcodec.so.59 avfilter-6:avfilter.so.8 avformat-57:avformat.so.59 \
  avutil-55:avutil.so.57 swresample-2:swresample.so.4 swscale-4:swscale.so.6; do
  ln -sf "$lib/lib${pair#*:}" "$T/native/lib${pair%%:*}.so"
done
gcc -shared -fPIC -O2 -I"$1/include" -I"$1/include/linux" stubs/untrunc/untrunc.c -o "$T/native/libuntrunc.so"

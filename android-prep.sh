#!/usr/bin/env bash
# Build helper for this android.support app under Maven + Robolectric (run by exec-maven-plugin in
# generate-sources). Usage: android-prep.sh <basedir> <target-dir>
set -euo pipefail
base=$1 target=$2
aar=$target/aar
gen=$target/generated-sources/r
fw=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$gen" "$target/native"

res_args=(-S "$base/src/main/res") pkgs=() seen=()
for f in "$aar"/*/*.aar; do
  [ -f "$f" ] || continue
  scope=$(basename "$(dirname "$f")") d=$target/aar-x/$(basename "$f" .aar)/
  out=$target/classes; [ "$scope" = test ] && out=$target/test-classes
  rm -rf "$d"; mkdir -p "$d"; unzip -qo "$f" -d "$d"
  for j in "$d"classes.jar "$d"libs/*.jar; do
    [ -f "$j" ] && { unzip -qo "$j" -d "$out" -x 'META-INF/*' || [ $? -eq 11 ]; }
  done
  # skip a res folder identical to one already added (androidx 1.0.0 twins of support 28)
  if [ -d "$d"res ] && [ -n "$(ls -A "$d"res)" ]; then
    h=$(cd "$d"res && find . -type f -exec md5sum {} + | sort -k2 | md5sum | cut -c1-32)
    [[ " ${seen[*]-} " == *" $h "* ]] || { seen+=("$h"); res_args+=(-S "${d}res"); }
  fi
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d"AndroidManifest.xml | head -1)
  [ -n "$p" ] && pkgs+=("$p")
done

# the app ships no assets; the tests' assets (a font) go into the resource apk that only Robolectric loads
assets=(); [ -d "$base/src/test/assets" ] && assets=(-A "$base/src/test/assets")
aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" "${res_args[@]}" "${assets[@]}" \
  -I "$fw" -J "$gen" -F "$target/resources.ap_" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")"

app_pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$base/src/main/AndroidManifest.xml" | head -1)
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=$app_pkg
PROPS

gcc -shared -fPIC -o "$target/native/libaudioid.so" "$base/stubs/native/audioid.c"

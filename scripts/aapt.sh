#!/usr/bin/env bash
# Run by Maven in generate-sources: unpacks the AARs that maven-dependency-plugin copied,
# puts their classes on the class paths, and makes R and the resource APK with Debian's aapt.
set -euo pipefail
cd "$(dirname "$0")/.."
project=$(pwd)
target=$project/target
framework=/usr/share/android-framework-res/framework-res.apk

unpack() { # $1: aar dir, $2: classes dir
  for aar in "$target/aar/$1"/*.aar; do
    [ -e "$aar" ] || continue
    dir=$target/aar-unpacked/$(basename "$aar" .aar)
    rm -rf "$dir" && mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -e "$jar" ] && unzip -q -o "$jar" -x 'META-INF/*' -d "$2"
    done
    echo "$dir"
  done
}
mkdir -p "$target/classes" "$target/test-classes" "$target/generated-sources/r"
main_aars=$(unpack main "$target/classes")
unpack test "$target/test-classes" > /dev/null

res_args=() packages=()
for dir in $main_aars; do
  [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(printf '%s\n' "${packages[@]}" | grep -v '^com.valrelix.mindbackup$' | sort -u | paste -sd: -)

aapt package -f -m -J "$target/generated-sources/r" -M src/main/AndroidManifest.xml \
  -S src/main/res "${res_args[@]}" -I "$framework" -F "$target/resources.ap_" \
  --auto-add-overlay --extra-packages "$extra"

mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$project/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.valrelix.mindbackup
PROPS

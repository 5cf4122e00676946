#!/usr/bin/env bash
# The Android resource step of the Maven build (no Gradle here): unpacks the AAR dependencies
# (classes onto the class path, res/ to aapt), runs Debian's aapt to make R.java and the resource
# package, and writes the config that Robolectric reads to find them.
set -euo pipefail
base=$1; target=$2
app=$base/src/main
framework=/usr/share/android-framework-res/framework-res.apk

unpack() { # $1 = folder of AAR files, $2 = where the classes go
  for aar in "$target/aar-files/$1"/*.aar; do
    [ -e "$aar" ] || continue
    dir=$target/aar/$(basename "$aar" .aar)
    rm -rf "$dir"; mkdir -p "$dir" "$2"
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -e "$jar" ] && unzip -q -o "$jar" -d "$2" -x 'META-INF/*'
    done
    if [ "$1" = main ] && [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
      res_args+=(-S "$dir/res")
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
  done
}

res_args=(); packages=()
unpack main "$target/classes"
unpack test "$target/test-classes"

rdir=$target/generated-sources/r
rm -rf "$rdir"; mkdir -p "$rdir"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M "$app/AndroidManifest.xml" -I "$framework" \
  -J "$rdir" -F "$target/resources.ap_" -A "$app/assets" --extra-packages "$extra" \
  -S "$app/res" "${res_args[@]}"

config=$target/test-classes/com/android/tools
mkdir -p "$config"
cat > "$config/test_config.properties" <<CONF
android_merged_manifest=$app/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.meldadex.manager
CONF

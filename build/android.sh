#!/usr/bin/env bash
# Android side of the build: unpacks the AndroidX AARs that Maven copied, makes R for the app and
# the libraries with Debian's aapt, puts the AARs' classes on the class paths and tells Robolectric
# where the compiled resources and the manifest are.
# Arguments: project folder, build folder, framework-res.apk.
set -euo pipefail
base=$1 out=$2 framework=$3
res_dirs=() packages=()

unpack() { # unpack <folder of copied aars> <classes folder>
  local aar dir
  for aar in "$1"/*/*.aar; do
    [ -e "$aar" ] || continue
    dir=${aar%.aar}
    rm -rf "$dir" && mkdir -p "$dir"
    unzip -qo "$aar" classes.jar AndroidManifest.xml 'res/*' -d "$dir" 2>/dev/null || true
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$2" -x 'META-INF/*'
    if [ "$1" = "$out/aar" ] && [ -d "$dir/res" ]; then
      # aapt v1 reads neither <id name=""/> nor the API 31 attribute lStar
      find "$dir/res" -path '*/values*/*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]*)"( */)?>#<item type="id" name="\1"/>#g' -e 's#</id>##g' \
        -e '/<attr name="android:lStar"\/>/d' {} +
      res_dirs+=(-S "$dir/res")
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
  done
}

mkdir -p "$out/classes" "$out/test-classes/com/android/tools" "$out/generated-sources/r"
unpack "$out/aar" "$out/classes"
unpack "$out/aar-test" "$out/test-classes"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" \
  "${res_dirs[@]}" -I "$framework" -J "$out/generated-sources/r" -F "$out/resources.ap_" \
  ${extra:+--extra-packages "$extra"}
cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$out/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=jp.prisalio.sakurapocket
PROPS

#!/usr/bin/env bash
# Takes the Android libraries (AARs) that Maven copied to target/aars apart: their classes.jar goes
# to the class path (target/classes, or target/test-classes for the test libraries), and their res/
# is linked with the app's own src/main/res by Debian's aapt. That makes the R class of every library
# package (target/generated-sources/r) and the resource APK Robolectric loads (target/resources.ap_).
set -euo pipefail
cd "$(dirname "$0")/.."
target=target
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$target/classes" "$target/test-classes" "$target/generated-sources/r"

mkdir -p "$target/aars/x/test"
for aar in "$target"/aars/test/*.aar; do
  unzip -qo "$aar" classes.jar -d "$target/aars/x/test" && unzip -qo "$target/aars/x/test/classes.jar" -d "$target/test-classes"
done

res_args=() packages=()
for aar in "$target"/aars/main/*.aar; do
  dir="$target/aars/x/$(basename "$aar" .aar)"
  rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$target/classes"
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  if [ -d "$dir/res" ]; then
    # Debian's aapt reads <id name="x"/> only in the <item type="id" name="x"/> form.
    find "$dir/res" -name 'values*.xml' -exec sed -i 's/<id name="\([^"]*\)"[^>]*\/>/<item type="id" name="\1"\/>/g' {} +
    res_args+=(-S "$dir/res")
  fi
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m -J "$target/generated-sources/r" -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  --auto-add-overlay --extra-packages "$extra" -I "$framework" -F "$target/resources.ap_"
# The app's own R.java is the one in src/main/java.
rm -f "$target/generated-sources/r/com/mivario/ultipromobile/R.java"

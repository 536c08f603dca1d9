#!/usr/bin/env bash
# Puts the AARs that Maven copied to target/aar on the class path and links the app's resources
# with Debian's aapt: classes.jar and libs/*.jar go into target/classes (test AARs into
# target/test-classes); aapt writes R for the app and every library into
# target/generated-sources/r and the resource package Robolectric loads into target/resources.ap_.
# Arguments: the build directory, the framework-res.apk to link against, the target SDK.
set -euo pipefail
target=$1 framework=$2 target_sdk=$3
base=$(cd "$target/.." && pwd)

res_args=()
packages=()
for kind in main test; do
  classes=$target/classes
  [ "$kind" = test ] && classes=$target/test-classes
  mkdir -p "$classes"
  for aar in "$target"/aar/"$kind"/*/*.aar; do
    [ -e "$aar" ] || continue
    dir=$target/aar-unpacked/$(basename "$aar" .aar)
    rm -rf "$dir" && mkdir -p "$dir"
    # unzip exits 11 when an AAR lacks one of the names (libs, res): that is no failure.
    unzip -qqo "$aar" classes.jar 'libs/*' 'res/*' AndroidManifest.xml -d "$dir" || [ $? -eq 11 ]
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      if [ -e "$jar" ]; then unzip -qqo "$jar" -d "$classes"; fi
    done
    [ "$kind" = main ] || continue
    if [ -d "$dir/res" ]; then
      # Debian's aapt reads only the long form of an id item.
      find "$dir/res" -path '*/values*' -name '*.xml' -exec \
        sed -i -e 's/<id name=/<item type="id" name=/g' -e 's#</id>#</item>#g' {} +
      res_args+=(-S "$dir/res")
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
  done
done

rm -rf "$target/generated-sources/r"
mkdir -p "$target/generated-sources/r"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  --min-sdk-version 24 --target-sdk-version "$target_sdk" \
  -M "$base/src/main/AndroidManifest.xml" -I "$framework" \
  -S "$base/src/main/res" "${res_args[@]}" \
  --extra-packages "$extra" \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"

#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aars, since Maven puts no AAR on a class path: their
# classes go to target/classes, and Debian's aapt makes from their res/ folders the R classes that
# androidx reads at run time and the resource apk that Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")/../.."
resources=()
packages=()
for aar in target/aars/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir"
  unzip -qo "$aar" -d "$dir"
  if [ -f "$dir/classes.jar" ]; then
    unzip -qo "$dir/classes.jar" -d target/classes -x 'META-INF/*'
  fi
  if [ -d "$dir/res" ]; then
    # aapt 10 takes an id only as <item type="id" .../>
    find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    resources+=(-S "$dir/res")
  fi
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
mkdir -p target/generated-sources/r target/aapt
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M src/test/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk \
  "${resources[@]}" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -J target/generated-sources/r \
  -F target/aapt/resources.ap_

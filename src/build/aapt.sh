#!/usr/bin/env bash
# Run by the Maven build (generate-sources). Maven puts no AAR on a class path, so each AAR's
# classes.jar is unpacked into the output folder (the test AARs into the test output folder).
# Debian's aapt then links the app's res with every AAR's res against framework-res.apk: it writes
# R for the app and for each AAR's package, and the resource package that Robolectric reads, named
# with the manifest in com/android/tools/test_config.properties.
set -euo pipefail
out=target
rm -rf "$out/aar-unpacked"
mkdir -p "$out/aar-unpacked" "$out/classes" "$out/test-classes/com/android/tools" "$out/generated-sources/r"

res=()
packages=()
for aar in "$out"/aar/*.aar "$out"/aar-test/*.aar; do
  dir="$out/aar-unpacked/$(basename "$aar" .aar)"
  unzip -qo "$aar" -d "$dir"
  classes="$out/classes"
  [[ $aar == */aar-test/* ]] && classes="$out/test-classes"
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$classes"
  if [[ $aar == */aar/* && -d $dir/res ]]; then
    # Debian's aapt wants <item type="id" .../> where some AARs write <id .../>
    find "$dir/res" -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    res+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done

aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -J "$out/generated-sources/r" -F "$out/resources.ap_"

cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPERTIES
android_resource_apk=$PWD/$out/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
PROPERTIES

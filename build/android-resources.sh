#!/usr/bin/env bash
# Resource step of the Maven build (run by maven-antrun-plugin in generate-sources):
# unpacks the AAR libraries' classes into target/classes, links the app's and the libraries'
# resources with Debian's aapt into target/resources.ap_, compiles the libraries' R classes,
# fetches DSBridge's page-side script (npm dsbridge@3.1.4) into the assets, and writes the
# test_config.properties that Robolectric's binary resource mode reads.
set -euo pipefail
top=$(pwd)
t=$top/target
aars=$t/aars
gen=$t/generated-sources/r
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$aars" "$gen" "$t/assets"
mkdir -p "$aars" "$gen" "$t/classes" "$t/assets/js" "$t/test-classes/com/android/tools"

res_args=(-S "$top/src/main/res")
packages=()
IFS=':' read -r -a list < <(tr -d '\n' < "$t/aars.txt"; echo) 
for aar in "${list[@]}"; do
  [ -n "$aar" ] || continue
  name=$(basename "$aar" .aar)
  dir=$aars/$name
  mkdir -p "$dir"
  unzip -qo "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$t/classes" -x 'META-INF/*' 2>/dev/null || true
  for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d "$t/classes" -x 'META-INF/*' 2>/dev/null || true; done
  if [ -d "$dir/res" ]; then
    # aapt v1 rejects some syntax that newer AARs use: rewrite the copy.
    find "$dir/res" -name '*.xml' -path '*/values*' -exec sed -i -E \
      -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
      -e 's#(<attr name="android:[^"]*") format="[^"]*"#\1#g' \
      -e 's#<attr format="[^"]*" (name="android:[^"]*")#<attr \1#g' {} +
    find "$dir/res" -name '*.xml' -path '*/layout*' -exec sed -i -e 's#"@id/#"@+id/#g' {} +
    res_args+=(-S "$dir/res")
    if [ -s "$dir/R.txt" ]; then
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n1)")
    fi
  fi
done

# DSBridge's page-side script, served by AssetsResourceHandler as js/dsbridge.js.
if [ ! -f "$t/dsbridge-3.1.4.tgz" ]; then
  (cd "$t" && npm pack dsbridge@3.1.4 --silent >/dev/null)
fi
tar -xzf "$t/dsbridge-3.1.4.tgz" -C "$t" package/dist/dsbridge.js
cp "$t/package/dist/dsbridge.js" "$t/assets/js/dsbridge.js"

extra=$(IFS=':'; echo "${packages[*]}")
aapt package -f --auto-add-overlay -M "$top/src/main/AndroidManifest.xml" "${res_args[@]}" \
  -A "$t/assets" -I "$framework" -m -J "$gen" --extra-packages "$extra" -F "$t/resources.ap_"

# The app's own R and androidx.fragment's R are committed source.
rm -f "$gen/com/melsadex/ftp/R.java" "$gen/androidx/fragment/R.java"
find "$gen" -name R.java > "$t/r-sources.txt"
javac -nowarn -d "$t/classes" @"$t/r-sources.txt"

cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=com.melsadex.ftp
PROPS

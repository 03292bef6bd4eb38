#!/usr/bin/env bash
# Unpacks every AAR that Maven copied to target/aar (classes into target/classes, which Maven puts
# first on the compile and test class paths), then links the app's resources with the libraries'
# against Debian's framework-res.apk into target/resources.apk, the apk that Robolectric loads.
# The ids that the project's own R.java files hold are pinned with --stable-ids; R classes are
# generated only for the library packages that hold no R.java of their own in src/main/java.
# Usage: resources.sh TARGET_DIR KEPT_SOURCES_DIR
set -euo pipefail
target=$1
sources=$2
project=$(cd "$(dirname "$0")/.." && pwd)
work=$target/aapt
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$work"
mkdir -p "$work/flat" "$work/unpacked" "$work/r" "$target/classes" "$target/test-classes/com/android/tools"

packages=()
for aar in "$target"/aar/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$work/unpacked/$name
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qqo "$jar" -x 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA' 'module-info.class' \
      'META-INF/versions/*' -d "$target/classes"
  done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    aapt2 compile --dir "$dir/res" -o "$work/flat/$name.zip"
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done

# androidx.core references android:attr/lStar (API 31), which framework-res.apk (API 29) lacks:
# a second -I apk declares just that attribute at its real id.
mkdir -p "$work/lstar/res/values"
cat > "$work/lstar/res/values/lstar.xml" <<'XML'
<resources>
  <attr name="lStar" format="float"/>
  <public type="attr" name="lStar" id="0x01010647"/>
</resources>
XML
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' \
  > "$work/lstar/AndroidManifest.xml"
aapt2 compile --dir "$work/lstar/res" -o "$work/lstar.zip"
aapt2 link --static-lib -o "$work/lstar.apk" -I "$framework" --manifest "$work/lstar/AndroidManifest.xml" \
  "$work/lstar.zip" 2>/dev/null || aapt2 link -o "$work/lstar.apk" -I "$framework" \
  --manifest "$work/lstar/AndroidManifest.xml" "$work/lstar.zip"

# Stable ids from the given R.java files: every field that holds a resource id (styleables aside).
own_r=$(cd "$project/src/main/java" && find . -name R.java | sed 's|^\./||')
for r in $own_r; do
  awk '/public static final class / { type = $5 }
       type != "styleable" && /public static int [A-Za-z0-9_]+ = [0-9]+;/ {
         name = $4; value = $6; sub(";", "", value)
         if (type == "style") gsub("_", ".", name)
         printf "com.fenberix.app:%s/%s = 0x%08x\n", type, name, value }' "$project/src/main/java/$r"
done | sort -u > "$work/stable-ids.txt"

aapt2 compile --dir "$project/src/main/res" -o "$work/flat/app.zip"
overlays=()
for flat in "$work"/flat/*.zip; do
  [ "$flat" = "$work/flat/app.zip" ] || overlays+=(-R "$flat")
done
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
# The app's assets go into the apk too: Robolectric reads them from there.
assets=()
[ -d "$project/src/main/assets" ] && assets=(-A "$project/src/main/assets")
aapt2 link -o "$target/resources.apk" -I "$framework" -I "$work/lstar.apk" \
  --manifest "$project/src/main/AndroidManifest.xml" --stable-ids "$work/stable-ids.txt" \
  --auto-add-overlay --non-final-ids --java "$work/r" --extra-packages "$extra" \
  "${assets[@]}" "$work/flat/app.zip" "${overlays[@]}"

# The project's own R.java files are the ones compiled; the generated twins are dropped.
for r in $own_r; do rm -f "$work/r/$r"; done
cp -r "$work/r/." "$sources/"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$project/src/main/AndroidManifest.xml
android_merged_assets=$project/src/main/assets
android_resource_apk=$target/resources.apk
android_custom_package=com.fenberix.app
PROPS

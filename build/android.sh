#!/usr/bin/env bash
# Build step, run by Maven in generate-sources: unpacks the AndroidX AARs that Maven copied into
# target/aars-main and target/aars-test, puts their classes on the class paths, and packages the
# app's and the AARs' resources with Debian's aapt into one resource APK (what Robolectric loads)
# and an R class for each library package.
set -euo pipefail
cd "$(dirname "$0")/.."
t=$PWD/target
rm -rf "$t/aar" "$t/gen"
mkdir -p "$t/aar" "$t/gen" "$t/classes" "$t/test-classes/com/android/tools"
res=(); pkgs=()
for aar in "$t"/aars-main/*.aar "$t"/aars-test/*.aar; do
  name=$(basename "$aar" .aar)
  out=$t/classes
  if [[ $aar == */aars-test/* ]]; then
    [ -e "$t/aars-main/$name.aar" ] && continue
    out=$t/test-classes
  fi
  d=$t/aar/$name
  mkdir -p "$d" && (cd "$d" && jar xf "$aar")
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && (cd "$out" && jar xf "$j")
  done
  if [[ $out == "$t/classes" && -d $d/res ]] && [ -n "$(ls -A "$d/res")" ]; then
    # aapt v1 takes neither <id name="x"/> nor the API 31 attribute android:lStar.
    find "$d/res" -name '*.xml' -exec sed -i -e 's#<id name="\([^"]*\)"\s*/>#<item name="\1" type="id"/>#g' \
      -e '/android:lStar/d' {} +
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
  fi
done
rm -rf "$t/classes/META-INF/MANIFEST.MF" "$t/test-classes/META-INF/MANIFEST.MF"
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$t/gen" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F "$t/resources.ap_"
# The app's own R.java is committed with its fixed ids (res/values/public.xml pins them).
rm "$t/gen/fr/jalralin/aapreader/R.java"
javac -nowarn -d "$t/classes" $(find "$t/gen" -name R.java)
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=fr.jalralin.aapreader
PROPS

#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks the AndroidX AARs that the dependency plugin copied into
# target/aar, links the app's resources with theirs using Debian's aapt into target/media-save.ap_
# (the resource apk that Robolectric loads) and compiles the libraries' R classes.
set -euo pipefail
shopt -s nullglob
mkdir -p target/classes
for a in target/aar/*.aar; do
  d=${a%.aar}
  rm -rf "$d" && unzip -qo "$a" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do unzip -qo "$j" -d target/classes; done
  # aapt 1 knows neither aapt2's <id name=".."/> nor the API 31 attribute android:lStar.
  for v in "$d"/res/values*/*.xml; do
    sed -i -e 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' -e '/<attr name="android:lStar"\s*\/>/d' "$v"
  done
done
for j in target/aar/*.jar; do unzip -qo "$j" -d target/classes; done

res=()
for r in target/aar/*/res; do res+=(-S "$r"); done
rm -rf target/r && mkdir -p target/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -F target/media-save.ap_ -J target/r \
  --extra-packages androidx.activity:androidx.core:androidx.customview.poolingcontainer:androidx.compose.foundation:androidx.compose.ui:androidx.compose.ui.graphics:androidx.compose.material3:androidx.lifecycle.runtime:androidx.lifecycle.viewmodel:androidx.savedstate
# The app's own R is the committed one in src/main/java.
rm -rf target/r/com/renraria
javac -nowarn -d target/classes $(find target/r -name R.java)

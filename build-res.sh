#!/usr/bin/env bash
# Unpacks the AARs of the colon-separated list given as argument into target/aar, puts their classes into target/classes,
# rewrites the few resource forms that Debian's aapt 10 rejects, then makes R for the app and
# every library package, and the resource APK that Robolectric loads (target/app.ap_).
set -e
rm -rf target/aar target/r
mkdir -p target/aar target/r target/classes
res=() packages=()
IFS=: read -ra aars <<< "$1"
for aar in "${aars[@]}"; do
  dir=target/aar/$(basename "$aar" .aar)
  mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d target/classes; fi
  done
  if [ -d "$dir/res" ]; then
    find "$dir/res" -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' -e 's/"@id\//"@+id\//g' \
      -e 's/ format="[a-z|]*"\( name="android:\)/\1/g' -e 's/"android:lStar"/"android_lStar" format="float"/g' {} +
    res+=(-S "$dir/res")
  fi
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
  -J target/r -F target/app.ap_ --extra-packages "$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd:)"
javac -nowarn -d target/classes $(find target/r -name R.java)

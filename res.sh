#!/usr/bin/env bash
# Build step run by maven-antrun-plugin with the AARs' paths: unpacks each AAR, puts its classes in
# target/classes, compiles the app's and the libraries' resources with aapt into
# target/resources.ap_, and compiles the libraries' R classes. The app's own R.java stays as written.
set -euo pipefail
rm -rf target/aar target/r
mkdir -p target/aar target/r target/classes
res=() pkgs=()
for aar in $1; do
  dir=target/aar/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d target/classes
  done
  if [ -d "$dir/res" ]; then
    # aapt 1 doesn't know the <id name="..."/> shorthand
    find "$dir/res" -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    res+=(-S "$dir/res")
  fi
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -F target/resources.ap_ -J target/r \
  --custom-package androidx.appcompat --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
javac -nowarn -d target/classes $(find target/r -name R.java)

#!/usr/bin/env bash
# Run by mvn in target/, after the AARs are copied to aar/ (main) and aar-test/ (tests): puts their
# classes on the class path, links src/main/res with their resources into resources.ap_ (the package
# Robolectric loads) and writes R for the app and for every AAR package.
# $1: the framework-res.apk to link against.
set -e
unpack() { # $1: an AAR, unzipped beside it; $2: where its classes go
  rm -rf "${1%.aar}" && unzip -qo "$1" -d "${1%.aar}"
  for j in "${1%.aar}"/classes.jar "${1%.aar}"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -x 'META-INF/MANIFEST.MF' -d "$2"; fi
  done
}
res=()
pkgs=()
for a in aar/*.aar; do
  unpack "$a" classes
  d=${a%.aar}
  # aapt1 knows neither API 31+ folders nor <id name=".."/> in values files.
  rm -rf "$d"/res/*-v3[1-9]* "$d"/res/*-v[4-9][0-9]*
  if [ -d "$d/res" ]; then
    sed -i 's/<id name=/<item type="id" name=/' "$d"/res/values*/*.xml
    res+=(-S "$d/res")
  fi
  pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml"))
done
for a in aar-test/*.aar; do unpack "$a" test-classes; done
mkdir -p generated-sources/r assets
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
  -I "$1" -J generated-sources/r -F resources.ap_ --extra-packages "$(IFS=:; echo "${pkgs[*]}")"

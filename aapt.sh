#!/usr/bin/env bash
# Run by mvn in target/, after the AARs are copied to aar/ (main) and aar-test/ (tests): puts their
# classes on the class path, links src/main/res with their resources into resources.ap_ (the package
# Robolectric loads) and writes R for the app and for every AAR package.
# $1: the framework-res.apk to link against.
set -e
jars() { # $1: unpacked AAR, $2: where its classes go
  for j in "$1"/classes.jar "$1"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -x 'META-INF/MANIFEST.MF' -d "$2"; fi
  done
}
res=()
pkgs=()
for a in aar/*.aar; do
  d=${a%.aar}
  rm -rf "$d" && unzip -qo "$a" -d "$d"
  jars "$d" classes
  # aapt1 knows neither API 31+ folders nor <id name=".."/> in values files.
  rm -rf "$d"/res/*-v3[1-9]* "$d"/res/*-v[4-9][0-9]*
  if [ -d "$d/res" ]; then
    sed -i 's/<id name=/<item type="id" name=/' "$d"/res/values*/*.xml
    res+=(-S "$d/res")
  fi
  pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml"))
done
for a in aar-test/*.aar; do
  rm -rf "${a%.aar}" && unzip -qo "$a" -d "${a%.aar}"
  jars "${a%.aar}" test-classes
done
mkdir -p generated-sources/r assets
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
  -I "$1" -J generated-sources/r -F resources.ap_ --extra-packages "$(IFS=:; echo "${pkgs[*]}")"

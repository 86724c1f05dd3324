#!/usr/bin/env bash
# Recursos de Android para Maven: abre los AARs que copia el pom (classes.jar a target/classes),
# compila con aapt2 sus res, los de Capacitor y los de la app, y los enlaza en target/recursos.ap_
# con las clases R de las librerias. El R de la app es el R.java del repo: no se genera otro.
set -euo pipefail
t=target
cap=node_modules/@capacitor/android/capacitor/src/main
rm -rf "$t/aar" "$t/generated-sources/r" "$t/assets"
mkdir -p "$t/aar" "$t/generated-sources/r" "$t/classes" "$t/assets"
capas=()
extra=""
for aar in "$t"/aars/*.aar; do
    d="$t/aar/$(basename "$aar" .aar)"
    unzip -qo "$aar" -d "$d"
    if [ -f "$d/classes.jar" ]; then
        unzip -qo "$d/classes.jar" -d "$t/classes"
    fi
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
        aapt2 compile --dir "$d/res" -o "$d.zip"
        capas+=(-R "$d.zip")
    fi
    if [ -s "$d/R.txt" ]; then
        extra="$extra:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"
    fi
done
aapt2 compile --dir "$cap/res" -o "$t/aar/capacitor.zip"
aapt2 compile --dir src/main/res -o "$t/aar/app.zip"
aapt2 link -I /usr/share/android-framework-res/framework-res.apk \
    --manifest src/main/AndroidManifest.xml --auto-add-overlay \
    "${capas[@]}" -R "$t/aar/capacitor.zip" -R "$t/aar/app.zip" -o "$t/recursos.ap_" \
    --java "$t/generated-sources/r" --custom-package com.getcapacitor.android \
    --extra-packages "${extra#:}"
cp -r "$cap/assets/." src/main/assets/. "$t/assets/"

#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks the AARs that Maven copied into target/aars, puts their
# classes into target/classes (the compile and test class path), compiles their resources and the
# app's with aapt2, and links them into target/resources.ap_ (read by Robolectric) and R classes
# for the app and for every library package (target/generated-sources/r).
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
W=$T/aar
rm -rf "$W" "$T/generated-sources/r"
mkdir -p "$W" "$T/classes" "$T/generated-sources/r"
overlays=()
packages=()
for aar in "$T"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$W/$name
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$T/classes"
  done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # aapt2 2.19 knows no <macro>: put each macro's value where it is used. It also fails on
    # references to @android:drawable/ (pre-API-21 lines only), which are dropped.
    python3 - "$dir/res" <<'PY'
import os, re, sys
files = [os.path.join(d, f) for d, _, fs in os.walk(sys.argv[1]) for f in fs if f.endswith('.xml')]
macros = {}
for f in files:
    text = open(f, encoding='utf-8').read()
    found = re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', text)
    if found:
        macros.update(found)
        open(f, 'w', encoding='utf-8').write(re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', '', text))
for f in files:
    text = open(f, encoding='utf-8').read()
    new = re.sub(r'@macro/([\w.]+)', lambda m: macros[m.group(1)], text)
    new = '\n'.join(l for l in new.split('\n') if '@android:drawable/' not in l)
    if new != text:
        open(f, 'w', encoding='utf-8').write(new)
PY
    aapt2 compile --dir "$dir/res" -o "$W/$name.zip"
    overlays+=(-R "$W/$name.zip")
  fi
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  fi
done
aapt2 compile --dir src/main/res -o "$W/app.zip"
aapt2 link -I "$T/android-all.jar" --manifest src/main/AndroidManifest.xml \
  "$W/app.zip" "${overlays[@]}" --auto-add-overlay --no-version-vectors \
  --java "$T/generated-sources/r" --custom-package be.kuleuven.cue \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -o "$T/resources.ap_"

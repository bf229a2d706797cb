#!/usr/bin/env bash
# Build step (generate-sources): unpacks the AARs, and makes R with Debian's aapt.
# Usage: android-prep.sh <basedir> <target>
set -euo pipefail
base=$1; target=$2
cd "$base"

# 1. AARs: classes into target/classes (test AARs into target/test-classes), res for aapt.
uz() { local rc=0; unzip -qq -o "$@" 2>"$target/unzip.err" || rc=$?; grep -v '^caution: ' "$target/unzip.err" >&2 || true
       [ $rc -eq 0 ] || [ $rc -eq 11 ]; }
rm -rf "$target/aar" "$target/aar-test"; mkdir -p "$target/aar" "$target/aar-test" "$target/classes" "$target/test-classes"
res_args=(); pkgs=()
for f in "$target"/aar-files/*.aar; do
  d=$target/aar/$(basename "$f" .aar); uz "$f" -d "$d" -x 'jni/*'
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && uz "$j" -d "$target/classes" -x META-INF/MANIFEST.MF; done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then res_args+=(-S "$d/res"); fi
  if [ -s "$d/R.txt" ]; then pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"); fi
done
# apklibs (sources + res, i.e. PullToRefresh): sources into generated-sources/apklib, less the unused ones that do not build
# against the public SDK 35 (PullToRefreshWebView* use android.util.FloatMath) and extras/; res and R package as for the AARs.
rm -rf "$target/apklib" "$target/generated-sources/apklib"; mkdir -p "$target/apklib" "$target/generated-sources/apklib"
for f in "$target"/apklib-files/*.apklib; do
  [ -f "$f" ] || continue
  d=$target/apklib/$(basename "$f" .apklib); uz "$f" -d "$d"
  (cd "$d/src" && find . -name '*.java' | grep -v -e '/extras/' -e '/PullToRefreshWebView' | while read -r s; do
    mkdir -p "$target/generated-sources/apklib/$(dirname "$s")"; cp "$s" "$target/generated-sources/apklib/$s"; done)
  res_args+=(-S "$d/res"); pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
for f in "$target"/aar-test-files/*.aar; do
  [ -f "$f" ] || continue
  d=$target/aar-test/$(basename "$f" .aar); uz "$f" -d "$d" classes.jar 'libs/*'
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && uz "$j" -d "$target/test-classes" -x META-INF/MANIFEST.MF; done
done

# 2. R.java and the resource package.
mkdir -p "$target/generated-sources/r"
extra=$(IFS=:; echo "${pkgs[*]}")
assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
cmd=(aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml
     -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res_args[@]}" "${assets[@]}"
     --extra-packages "$extra" -J "$target/generated-sources/r" -F "$target/resources.ap_")
echo "${cmd[*]}" > "$target/aapt-command.txt"
"${cmd[@]}"

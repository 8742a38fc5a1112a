#!/usr/bin/env bash
# Unpacks the androidx AARs that Maven copied into target/aar (and target/aar-test), puts their
# classes on the class path, and links the app's resources with theirs through Debian's aapt:
# R classes for the app and every library, and resources.ap_ for Robolectric. Argument: the
# build directory (default target).
set -euo pipefail
cd "$(dirname "$0")"
T=${1:-$PWD/target}
rm -rf "$T/aar-x" "$T/generated-sources/r"
mkdir -p "$T/aar-x" "$T/classes" "$T/test-classes" "$T/generated-sources/r"
res=() pkgs=()
unpack() { # aar, classes dir, link its resources
  local d=$T/aar-x/$(basename "$1" .aar)
  mkdir -p "$d" && (cd "$d" && jar xf "$1")
  [ -f "$d/classes.jar" ] && (cd "$2" && jar xf "$d/classes.jar" && rm -rf META-INF)
  if [ "$3" = yes ] && [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    { grep -rl "<id name=" "$d/res" || true; } | xargs -r sed -i -E 's#<id name="([^"]*)"[^/]*/>#<item type="id" name="\1"/>#g'
    res+=(-S "$d/res")
    pkgs+=("$(sed -nE 's/.*package="([^"]+)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
}
for a in "$T"/aar/*.aar; do unpack "$a" "$T/classes" yes; done
for a in "$T"/aar-test/*.aar; do [ -e "$T/aar/${a##*/}" ] || unpack "$a" "$T/test-classes" no; done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J "$T/generated-sources/r" -F "$T/resources.ap_"

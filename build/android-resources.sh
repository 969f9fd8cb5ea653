#!/bin/bash
# Run by exec-maven-plugin in generate-sources (env from pom.xml: TARGET MANIFEST RES ASSETS PKG).
# Unpacks the AARs copied by maven-dependency-plugin onto the class path, runs aapt to make R.java
# and the resource apk, and writes Robolectric's test_config.properties.
set -euo pipefail
: "${TARGET:?}" "${MANIFEST:?}" "${RES:?}" "${ASSETS:?}" "${PKG:?}"
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
die() { echo "android-resources.sh: ERROR: $*" >&2; exit 1; }
command -v aapt >/dev/null || die "aapt not found; install it: apt-get install aapt android-framework-res"
[ -f "$FRAMEWORK" ] || die "$FRAMEWORK not found; install it: apt-get install android-framework-res"
command -v jar >/dev/null || die "the JDK's jar tool is not on PATH"
[ -f "$MANIFEST" ] || die "manifest $MANIFEST not found"

AP=$TARGET/resources.ap_
GEN=$TARGET/generated-sources/r
RES_ARGS=() PKGS=()

# unpack <folder of .aar files> <classes dir> [folder whose AARs to skip]
unpack() {
  local aar name dir j stamp
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    name=$(basename "$aar" .aar)
    [ -n "${3:-}" ] && [ -e "$3/$name.aar" ] && continue
    dir=$TARGET/aar/$name
    if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
      rm -rf "$dir" && mkdir -p "$dir" && (cd "$dir" && jar xf "$aar")
    fi
    stamp=$2/META-INF/aar-stamps/$name
    if [ ! -e "$stamp" ] || [ "$dir" -nt "$stamp" ]; then
      for j in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$j" ] && (cd "$2" && jar xf "$j")
      done
      mkdir -p "${stamp%/*}" && touch "$stamp"
    fi
    if [ "$2" = "$TARGET/classes" ]; then
      if [ -d "$dir/res" ]; then RES_ARGS+=(-S "$dir/res"); fi
      if [ -s "$dir/R.txt" ]; then
        PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n1)")
      fi
    fi
  done
}
mkdir -p "$TARGET/classes" "$TARGET/test-classes"
unpack "$TARGET/aars/main" "$TARGET/classes"
unpack "$TARGET/aars/test" "$TARGET/test-classes" "$TARGET/aars/main"

INPUTS=("$MANIFEST" "$TARGET/aars/main")
APP_RES=() ASSET_ARGS=()
[ -d "$RES" ] && APP_RES=(-S "$RES") && INPUTS+=("$RES")
[ -d "$ASSETS" ] && ASSET_ARGS=(-A "$ASSETS") && INPUTS+=("$ASSETS")
EXTRA=$(printf '%s\n' "${PKGS[@]}" | { grep -vxe "$PKG" -e '' || true; } | sort -u | paste -sd: -)

CFG=$TARGET/test-classes/com/android/tools/test_config.properties
CONFIG=$(printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s' "$MANIFEST" "$AP" "$PKG")
# aapt reruns when an input is newer than the .ap_ or the manifest path / package changed
if [ ! -f "$AP" ] || [ ! -d "$GEN" ] || [ "$(cat "$CFG" 2>/dev/null)" != "$CONFIG" ] || [ -n "$(find "${INPUTS[@]}" -newer "$AP" -print -quit)" ]; then
  rm -rf "$GEN" "$AP" && mkdir -p "$GEN"
  aapt package -f -m --auto-add-overlay -M "$MANIFEST" "${APP_RES[@]}" "${RES_ARGS[@]}" \
    -I "$FRAMEWORK" ${EXTRA:+--extra-packages "$EXTRA"} "${ASSET_ARGS[@]}" -0 ogg -0 wav -0 mp3 \
    -J "$GEN" -F "$AP" || { rm -f "$AP"; die "aapt failed"; }
fi

mkdir -p "${CFG%/*}" && printf '%s\n' "$CONFIG" > "$CFG"

#!/usr/bin/env bash
# generate-sources (exec-maven-plugin, env vars): AAR classes -> target/classes (test AARs: test-classes);
# aapt2 compile every res/ dir, aapt2 link -> target/resources.ap_ + R.java (app + every AAR package); assets
set -euo pipefail
: "${AAR_LIST:?}" "${TEST_AAR_LIST:?}" "${TARGET:?}" "${MANIFEST:?}" "${APP_RES:?}" "${APP_ASSETS:?}"
: "${FRAMEWORK_RES:?}" "${AAPT2:=aapt2}" "${JOBS:=$(nproc)}" "${STUB_RES:=}" "${STUB_PACKAGES:=}"
AAR_DIR=$TARGET/aar GEN=$TARGET/generated-sources/r ASSETS=$TARGET/merged-assets FLAT=$TARGET/aapt2
# classes dirs are wiped too: a dependency dropped from the POM must not linger there
rm -rf "$AAR_DIR" "$GEN" "$ASSETS" "$FLAT" "$TARGET/resources.ap_" "$TARGET/classes" "$TARGET/test-classes"
mkdir -p "$AAR_DIR" "$TARGET/classes" "$TARGET/test-classes" "$GEN" "$ASSETS" "$FLAT"
unzip_classes() {  # <aar dir> <dest>; a later AAR's class overwrites an earlier one's of the same name
  local jar
  for jar in "$1"/classes.jar "$1"/libs/*.jar; do if [ -f "$jar" ]; then unzip -qo "$jar" -d "$2"; fi; done
}
manifest_pkg() { sed -n 's/.*package="\([^"]*\)".*/\1/p' "$1" | head -1; }
app_pkg=$(manifest_pkg "$MANIFEST")
jobs=()   # aapt2 compile jobs: <res dir> <flat zip>
flats=()  # the AARs' flat zips, class path order
pkgs=()
IFS=':' read -r -a aars < "$AAR_LIST" || true
i=0
for aar in "${aars[@]}"; do
  [ -n "$aar" ] || continue
  i=$((i + 1)); name=$(printf %03d $i)-$(basename "$aar" .aar); dir=$AAR_DIR/$name
  mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
  unzip_classes "$dir" "$TARGET/classes"
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then jobs+=("$dir/res" "$FLAT/$name.zip"); flats+=("$FLAT/$name.zip"); fi
  if [ -d "$dir/assets" ]; then cp -r "$dir/assets"/. "$ASSETS"/; fi
  if [ -f "$dir/AndroidManifest.xml" ]; then
    p=$(manifest_pkg "$dir/AndroidManifest.xml"); if [ -n "$p" ] && [ "$p" != "$app_pkg" ]; then pkgs+=("$p"); fi
  fi
done
if [ -d "$APP_ASSETS" ]; then cp -r "$APP_ASSETS"/. "$ASSETS"/; fi
IFS=':' read -r -a test_aars < "$TEST_AAR_LIST" || true
for aar in "${test_aars[@]}"; do
  [ -n "$aar" ] || continue
  dir=$AAR_DIR/test/$(basename "$aar" .aar); mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
  unzip_classes "$dir" "$TARGET/test-classes"
done
# the stand-ins' resources (stubs/res) link after the AARs and before the app; their packages get an R too
stub=()
if [ -n "$STUB_RES" ] && [ -d "$STUB_RES" ]; then
  jobs+=("$STUB_RES" "$FLAT/stubs.zip"); stub=(-R "$FLAT/stubs.zip")
  IFS=':' read -r -a stub_pkgs <<< "$STUB_PACKAGES"; pkgs+=("${stub_pkgs[@]}")
fi
# aapt2 compile: one .zip of .flat files per res dir, $JOBS in parallel
jobs+=("$APP_RES" "$FLAT/app.zip")
printf '%s\n' "${jobs[@]}" | xargs -d '\n' -n 2 -P "$JOBS" sh -c 'exec "$0" compile --dir "$1" -o "$2"' "$AAPT2"
# aapt2 link: everything as overlays (-R), where the last definition wins: AARs in reverse class path order (the
# first-declared library wins, as in AGP's merge), the app last. --auto-add-overlay: overlays may add resources.
overlays=()
for ((k = ${#flats[@]} - 1; k >= 0; k--)); do overlays+=(-R "${flats[k]}"); done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
"$AAPT2" link --auto-add-overlay --manifest "$MANIFEST" -I "$FRAMEWORK_RES" "${overlays[@]}" "${stub[@]}" -R "$FLAT/app.zip" \
  -A "$ASSETS" --java "$GEN" ${extra:+--extra-packages "$extra"} -o "$TARGET/resources.ap_"
echo "android-res: ${#aars[@]} AARs, ${#flats[@]} with res, $(printf '%s\n' "${pkgs[@]}" | sort -u | grep -c .) extra R packages"

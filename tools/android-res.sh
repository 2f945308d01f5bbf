#!/usr/bin/env bash
# Android resource + AAR step of the Maven build (no Gradle, no Android SDK).
# Runs in the generate-sources phase (exec-maven-plugin), after maven-dependency-plugin (initialize phase)
# has copied every AAR dependency to target/aars/<groupId.artifactId-version>.aar.
#  1. unzips each AAR to target/aar/<name>/ (patching two aapt2-only constructs in its res/ for aapt v1)
#  2. puts each AAR's classes.jar (and libs/*.jar) on the class path by unzipping it into target/classes
#  3. runs aapt v1 over the app's res/ plus every AAR's res/ (app first = app wins) against
#     Debian's framework-res.apk (API 29) -> target/generated-sources/aapt/<app package>/R.java,
#     target/aapt/R.txt (final ids) and target/aapt/resources.ap_ (binary resources Robolectric loads)
#  4. writes an R class for every library package that has an R.txt (its own symbols, final ids),
#     as the Android Gradle plugin does: library code (androidx.appcompat.R, androidx.core.R, ...) needs them.
# usage: android-res.sh <basedir> <framework-res.apk>
set -euo pipefail
BASE=${1:?basedir}
FRAMEWORK=${2:?path to framework-res.apk}
T="$BASE/target"
AAR_FILES="$T/aars"
AARS="$T/aar"
CLASSES="$T/classes"
GEN="$T/generated-sources/aapt"
OUT="$T/aapt"
MANIFEST="$BASE/src/main/AndroidManifest.xml"
# project packages whose code imports their own R: they share the app's table
EXTRA_PACKAGES=com.obnenor.merge:com.obnenor.core:com.obnenor.advertizer:com.obnenor.gandalf

command -v aapt >/dev/null || { echo "aapt not found: apt-get install aapt" >&2; exit 1; }
command -v unzip >/dev/null || { echo "unzip not found: apt-get install unzip" >&2; exit 1; }
[ -f "$FRAMEWORK" ] || { echo "$FRAMEWORK not found: apt-get install android-framework-res" >&2; exit 1; }

mkdir -p "$CLASSES" "$OUT" "$AARS"
rm -rf "$GEN"; mkdir -p "$GEN"

# --- 1 + 2: unzip AARs, patch res, classes.jar -> target/classes ------------------------------------
for f in "$AAR_FILES"/*.aar; do
  [ -f "$f" ] || continue
  name=$(basename "$f" .aar)
  d="$AARS/$name"
  if [ ! -f "$d/.unpacked" ] || [ "$f" -nt "$d/.unpacked" ]; then
    rm -rf "$d"; unzip -qo "$f" -d "$d"
    # aapt v1 compat: '<id name="x"/>' (aapt2-only shorthand, e.g. lifecycle 2.3 / savedstate 1.1)
    # -> '<item type="id" name="x"/>'; android: attrs re-declared with a format (constraintlayout 2.1)
    # -> drop the format (aapt v1: 'Attribute "android:x" has already been defined').
    if [ -d "$d/res" ]; then
      find "$d/res" -path '*/values*' -name '*.xml' -exec perl -0pi -e '
        s{<id(\s+name="[^"]*")\s*/>}{<item type="id"$1/>}g;
        s{<id(\s+name="[^"]*")\s*>\s*</id>}{<item type="id"$1/>}g;
        s{<attr\s+format="[^"]*"\s+name="(android:[^"]*)"}{<attr name="$1"}g;
        s{<attr\s+name="(android:[^"]*)"\s+format="[^"]*"}{<attr name="$1"}g;
      ' {} +
    fi
    touch "$d/.unpacked"
    rm -f "$d/.classes"
  fi
  # classes. META-INF is skipped (MANIFEST.MF etc. would clash), except Kotlin's *.kotlin_module files,
  # which kotlinc needs to see top-level/extension functions; they get a per-AAR name so they can't clash.
  if [ ! -f "$d/.classes" ] || [ ! -d "$CLASSES/META-INF" ]; then
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
      [ -f "$j" ] || continue
      unzip -qo "$j" -x 'META-INF/*' -d "$CLASSES" || [ $? -eq 11 ]
      mkdir -p "$CLASSES/META-INF"
      for m in $(unzip -Z1 "$j" 'META-INF/*.kotlin_module' 2>/dev/null || true); do
        unzip -p "$j" "$m" > "$CLASSES/META-INF/$name-$(basename "$m")"
      done
    done
    touch "$d/.classes"
  fi
done

# --- 3: aapt -----------------------------------------------------------------------------------------
res_args=()
for d in "$AARS"/*/; do
  d=${d%/}
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then res_args+=(-S "$d/res"); fi
done
assets=()
[ -d "$BASE/src/main/assets" ] && assets=(-A "$BASE/src/main/assets")

# With several -S the first match (left to right) wins; --auto-add-overlay lets the later (library)
# dirs add resources the app doesn't have. res/values/public.xml in the app pins chosen ids.
aapt package -f -m --auto-add-overlay \
  -M "$MANIFEST" \
  -I "$FRAMEWORK" \
  -S "$BASE/src/main/res" "${res_args[@]}" \
  --extra-packages "$EXTRA_PACKAGES" \
  "${assets[@]}" \
  -J "$GEN" \
  --output-text-symbols "$OUT" \
  -F "$OUT/resources.ap_"

# --- 4: library R classes from each AAR's R.txt, with the final ids from target/aapt/R.txt ------------
nlib=0
for d in "$AARS"/*/; do
  d=${d%/}
  [ -s "$d/R.txt" ] && [ -f "$d/AndroidManifest.xml" ] || continue
  pkg=$(tr '\n' ' ' < "$d/AndroidManifest.xml" | sed -n 's/.*<manifest[^>]*[[:space:]]package="\([^"]*\)".*/\1/p')
  [ -n "$pkg" ] || continue
  dir="$GEN/${pkg//.//}"; mkdir -p "$dir"
  # several AARs may share a package: collect their symbol lists first
  cat "$d/R.txt" >> "$dir/.symbols"
done
for sym in $(find "$GEN" -name .symbols); do
  dir=$(dirname "$sym"); pkg=${dir#"$GEN"/}; pkg=${pkg//\//.}
  sort -u "$sym" | awk -v pkg="$pkg" '
    NR == FNR { k = $2 " " $3; v = $0; sub(/^[^ ]+ [^ ]+ [^ ]+ /, "", v); val[k] = v; next }
    { k = $2 " " $3
      if (!(k in val)) { missing++; next }
      if (!($2 in body)) order[++n] = $2
      body[$2] = body[$2] "    public static final " $1 " " $3 " = " val[k] ";\n" }
    END {
      print "/* generated by tools/android-res.sh from the AAR R.txt and target/aapt/R.txt */"
      print "package " pkg ";\n\npublic final class R {"
      for (i = 1; i <= n; i++) print "  public static final class " order[i] " {\n" body[order[i]] "  }"
      print "}"
      if (missing) print pkg ": " missing " symbols not in the final table" > "/dev/stderr"
    }' "$OUT/R.txt" - > "$dir/R.java"
  rm -f "$sym"
  nlib=$((nlib + 1))
done

echo "android-res: $(( ${#res_args[@]} / 2 )) library res dirs, $nlib library R classes, app R in $GEN"

#!/usr/bin/env bash
# Run by Maven in generate-sources. Puts the classes of the AARs that Maven resolved (their paths are
# in target/aars-main.txt and target/aars-test.txt) into target/classes, or target/test-classes for
# the test-only ones, links the app's resources with theirs through Debian's aapt into
# target/resources.ap_ (read by Robolectric) and writes the R classes: com.elrotix and
# com.briravik.otr_kotlin from aapt, each library's own from its R.txt with the linked values.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
framework=/usr/share/android-framework-res/framework-res.apk
stamp=$t/android-build.stamp
if [ -f $stamp ] && [ -z "$(find pom.xml scripts src/main/AndroidManifest.xml src/main/res -newer $stamp | head -n 1)" ]; then
  exit 0
fi
rm -rf $t/aar $t/generated-sources/r $t/r-txt
mkdir -p $t/aar $t/classes $t/test-classes $t/generated-sources/r $t/r-txt

# unpack AAR CLASSES_DIR: its classes.jar and libs/*.jar go into CLASSES_DIR
unpack() {
  local dir=$t/aar/$(basename "$1" .aar)
  unzip -q -o "$1" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$2"; fi
  done
}

res_args=()
main_aars=$(tr ':' '\n' < $t/aars-main.txt)
for aar in $main_aars; do
  unpack "$aar" $t/classes
  dir=$t/aar/$(basename "$aar" .aar)
  pkg=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)
  if [ -f "$dir/R.txt" ]; then cat "$dir/R.txt" >> "$t/r-txt/$pkg.txt"; fi
  if [ -d "$dir/res" ]; then
    # what aapt v1 and framework-res of API 29 refuse in these libraries' resources
    find "$dir/res" -maxdepth 1 -type d -regex '.*-v\([3-9][0-9]\|[1-9][0-9][0-9]\)' -exec rm -rf {} +
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' {} +
    find "$dir/res" -name '*.xml' ! -path '*/values*' -exec sed -i 's#"@id/#"@+id/#g' {} +
    res_args+=(-S "$dir/res")
  fi
done
for aar in $(tr ':' '\n' < $t/aars-test.txt); do
  if ! grep -qxF "$aar" <<< "$main_aars"; then unpack "$aar" $t/test-classes; fi
done

aapt package -f -m --auto-add-overlay --no-crunch -M src/main/AndroidManifest.xml -S src/main/res \
  "${res_args[@]}" -I $framework -J $t/generated-sources/r -F $t/resources.ap_ \
  --output-text-symbols $t/r-txt --extra-packages com.briravik.otr_kotlin

# each library's R: the names of its R.txt, the values of the app's
for txt in $t/r-txt/*.txt; do
  pkg=$(basename "$txt" .txt)
  [ "$txt" = $t/r-txt/R.txt ] && continue
  out=$t/generated-sources/r/${pkg//.//}/R.java
  mkdir -p "$(dirname "$out")"
  awk -v pkg="$pkg" '
    NR == FNR { v = $0; sub(/^[^ ]+ [^ ]+ [^ ]+ /, "", v); value[$2 " " $3] = v; kind[$2 " " $3] = $1; next }
    ($2 " " $3) in value && !seen[$2 " " $3]++ {
      body[$2] = body[$2] "    public static " kind[$2 " " $3] " " $3 " = " value[$2 " " $3] ";\n" }
    END {
      print "package " pkg ";\n\npublic final class R {"
      for (type in body) printf "  public static final class %s {\n%s  }\n", type, body[type]
      print "}" }' $t/r-txt/R.txt "$txt" > "$out"
done
touch $stamp

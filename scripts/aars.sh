#!/usr/bin/env bash
# Puts the AARs that Maven copied to target/aars on the class path (their classes.jar and libs/*.jar
# merged into target/classes) and runs aapt once over the app's resources and every AAR's, which
# gives target/resources.ap_ for Robolectric and the libraries' R classes.
set -euo pipefail
t=target
x=$t/aar-x
mkdir -p $t/classes $t/generated-sources/aapt
if [ ! -f $x/.done ] || [ pom.xml -nt $x/.done ]; then
  rm -rf $x && mkdir -p $x
  for aar in $t/aars/*.aar; do
    d=$x/$(basename "$aar" .aar)
    unzip -q -o "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$jar" ] && unzip -q -o "$jar" -d $t/classes
    done
    # aapt1 reads no <id name=".."/> in values and knows no API 31 attribute.
    if [ -d "$d/res" ]; then
      find "$d/res" -path '*values*' -name '*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]*)"[[:space:]]*/>#<item name="\1" type="id"/>#g' \
        -e 's#<id name="([^"]*)"[[:space:]]*></id>#<item name="\1" type="id"/>#g' \
        -e '/<attr name="android:lStar"[[:space:]]*\/>/d' {} +
    fi
  done
  rm -f $t/classes/META-INF/MANIFEST.MF $t/classes/META-INF/*.SF $t/classes/META-INF/*.RSA $t/classes/META-INF/*.DSA
  touch $x/.done
fi
res=(-S src/main/res)
pkgs=()
for d in $x/*/; do
  [ -d "$d/res" ] && res+=(-S "$d/res")
  if [ -s "$d/R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml "${res[@]}" \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk -F $t/resources.ap_ -J $t/generated-sources/aapt \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
# The app's own R.java is hand-written (its ids are pinned by res/values/public.xml).
rm -f $t/generated-sources/aapt/org/bradelio/tarv/R.java

#!/usr/bin/env bash
# Android build steps Maven has no plugin for. Run by exec-maven-plugin in generate-sources,
# right after maven-dependency-plugin copied every AAR to target/aar/{compile,test}/.
#  1. AAR classes.jar + libs/*.jar  -> target/classes (compile scope) or target/test-classes (test scope)
#  2. Debian aapt (v1) over src/main/res + the compile-scope AARs' res -> target/app-res.apk
#     (resources.arsc + binary manifest, read by Robolectric) and the libraries' R classes
#  3. check both hand-written R classes (com.platform.devicesync, com.platform.runtime: one
#     resource table, one id space) against aapt's ids
set -euo pipefail
cd "$(dirname "$0")/.."
OWN_R=(com/platform/devicesync com/platform/runtime)
FW=/usr/share/android-framework-res/framework-res.apk          # API 29 (apt-get install aapt android-framework-res)
X=target/aar-x GEN=target/aapt-gen
rm -rf "$X" "$GEN"; mkdir -p "$X" "$GEN" target/classes target/test-classes

res=() pkgs=(com.platform.runtime)
for aar in target/aar/*/*.aar; do
  scope=$(basename "$(dirname "$aar")") d=$X/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  out=target/test-classes; [ "$scope" = compile ] && out=target/classes
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d "$out"
  done
  rm -rf "$out/module-info.class" "$out/META-INF/versions"
  [ "$scope" = compile ] || continue
  [ -d "$d/res" ] && res+=(-S "$d/res")
  [ -s "$d/R.txt" ] && pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
# aapt v1 does not know aapt2's <id name="x"/> shorthand
sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item name="\1" type="id"/>#g' "$X"/*/res/values/values.xml

# framework-res is API 29; androidx.core uses android:lStar and the manifest android:dataExtractionRules (API 31).
# Declare them, with their real ids, in a stub "android" package.
mkdir -p "$X/lstar/res/values"
echo '<manifest package="android"/>' > "$X/lstar/AndroidManifest.xml"
echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/>
  <attr name="dataExtractionRules" format="reference"/><public type="attr" name="dataExtractionRules" id="0x0101063e"/></resources>' > "$X/lstar/res/values/a.xml"
aapt package -x -f -M "$X/lstar/AndroidManifest.xml" -S "$X/lstar/res" -F "$X/lstar.apk"

aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -I "$FW" -I "$X/lstar.apk" \
  -S src/main/res "${res[@]}" -A src/main/assets \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -J "$GEN" -F target/app-res.apk 2>&1 | { grep -v 'ResourceType W' || true; }

# ids pinned by res/values/public.xml must equal the hand-written R.java files (hex or decimal)
ids() { awk '/class [a-z]+ *\{/ { t = $0; sub(/.*class /, "", t); sub(/ *\{.*/, "", t) }
             /int [A-Za-z0-9_]+ *= *[0-9]/ { l = $0; sub(/.*int /, "", l); gsub(/[ ;]/, "", l)
               split(l, kv, "="); v = kv[2]; if (v !~ /^0x/) v = sprintf("0x%08x", v + 0)
               print t "." kv[1] "=" v }' "$1" | sort; }
for p in "${OWN_R[@]}"; do
  bad=$(comm -23 <(ids "src/main/java/$p/R.java") <(ids "$GEN/$p/R.java"))
  [ -z "$bad" ] || { echo "src/main/java/$p/R.java disagrees with aapt (fix res/values/public.xml): $bad" >&2; exit 1; }
  rm "$GEN/$p/R.java"      # the hand-written one is compiled instead
done
javac -nowarn -encoding UTF-8 --release 17 -d target/classes $(find "$GEN" -name R.java)

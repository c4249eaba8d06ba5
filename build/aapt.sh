#!/usr/bin/env bash
# Compiles src/main/res with Debian's aapt (v1) together with the AARs' resources, for Robolectric.
# R.java stays the one place where the app's ids are written: public.xml is generated from it.
# Writes: target/app.ap_ (resource APK), target/generated-sources/aapt (the AARs' R classes),
# the AARs' classes into target/classes, and Robolectric's test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
T=${1:-target}
rm -rf $T/aar-x $T/res $T/generated-sources/aapt
mkdir -p $T/aar-x $T/res $T/generated-sources/aapt $T/classes $T/test-classes/com/android/tools

# unpack each AAR: classes to target/classes, resources patched for aapt v1
libres=(); pkgs=()
for aar in $T/aar/*.aar; do
    d=$T/aar-x/$(basename "$aar" .aar)
    unzip -q -o "$aar" -d "$d"
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
        [ -f "$j" ] && { unzip -q -o "$j" -d $T/classes -x 'META-INF/*' 2>/dev/null || [ $? -eq 11 ]; }
    done
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
        find "$d/res" -name '*.xml' -path '*values*' -exec sed -i -E \
            -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
            -e 's#<attr name="android:lStar"\s*/>#<attr name="android_lStar" format="float"/>#g' {} +
        libres+=(-S "$d/res")
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
done

# the app's resources plus public.xml pinning every value of R.java
cp -r src/main/res/. $T/res/
python3 - "$T/res/values/public.xml" <<'EOF'
import re, sys
out, typ = [], None
for line in open('src/main/java/com/gardetia/book/R.java'):
    m = re.search(r'class (\w+)\s*\{', line)
    if m: typ = m.group(1); continue
    m = re.search(r'int (\w+)\s*=\s*(0x[0-9a-fA-F]+)', line)
    if m and typ:
        if typ == 'id': out.append('  <item type="id" name="%s"/>' % m.group(1))
        out.append('  <public type="%s" name="%s" id="%s"/>' % (typ, m.group(1).replace('_', '.') if typ == 'style' else m.group(1), m.group(2)))
open(sys.argv[1], 'w').write('<resources>\n%s\n</resources>\n' % '\n'.join(out))
EOF

extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml -S $T/res "${libres[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -F $T/app.ap_ \
    -m -J $T/generated-sources/aapt --extra-packages "$extra" --non-constant-id
rm -f $T/generated-sources/aapt/com/gardetia/book/R.java

cat > $T/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$(realpath $T/app.ap_)
android_custom_package=com.gardetia.book
EOF

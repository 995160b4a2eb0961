#!/bin/bash
# Makes R for the app and every library package, and the resource package Robolectric loads.
set -e
cd "$(dirname "$0")"
T=target; G=$T/generated-sources/r; mkdir -p $G $T/generated-test-resources/com/android/tools
for f in $T/aar-files/*.aar; do n=$(basename $f .aar); mkdir -p $T/aar/$n; unzip -q -o $f -d $T/aar/$n; [ -f $T/aar/$n/classes.jar ] && unzip -q -o $T/aar/$n/classes.jar -d $T/classes -x "META-INF/*" && { unzip -q -o $T/aar/$n/classes.jar "META-INF/*.kotlin_module" -d $T/classes 2>/dev/null || true; }; done
# android-all holds the hidden int Context.getUserId(), which the SDK's android.jar leaves out and
# which the Application's own String getUserId() would clash with in javac. javac alone sees copies
# of Context and ContextWrapper with that name changed; the pom deletes them after compiling.
python3 - "$1" <<'PY'
import sys, zipfile, os
with zipfile.ZipFile(sys.argv[1]) as z:
    for c in ('android/content/Context.class', 'android/content/ContextWrapper.class'):
        os.makedirs('target/classes/android/content', exist_ok=True)
        open('target/classes/' + c, 'wb').write(z.read(c).replace(b'\x00\x09getUserId', b'\x00\x09getUser_d'))
PY
ARGS=""; PKGS=""
for d in $T/aar/*/; do
  [ -d $d/res ] && { grep -rl "<id name" $d/res | xargs -r perl -pi -e 's|<id name="([^"]*)"\s*/>|<item type="id" name="$1"/>|g'; ARGS="$ARGS -S $d/res"; }
  p=$(grep -o 'package="[^"]*"' $d/AndroidManifest.xml | cut -d'"' -f2); PKGS="$PKGS:$p"
done
for d in stubs/res/*/; do [ -d "$d" ] && { ARGS="$ARGS -S $d"; PKGS="$PKGS:$(basename $d)"; }; done
[ -d src/main/assets ] && ARGS="$ARGS -A src/main/assets"
aapt package -f -m -J $G -M src/main/AndroidManifest.xml -S src/main/res $ARGS -I /usr/share/android-framework-res/framework-res.apk --auto-add-overlay --extra-packages ${PKGS#:} -F $T/resources.ap_
cat > $T/generated-test-resources/com/android/tools/test_config.properties << P
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.quaribex.video.livechat.lite
P

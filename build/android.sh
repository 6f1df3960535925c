#!/usr/bin/env bash
# Maven's generate-sources step: unpacks the AARs onto the class path, links the app's
# resources with the libraries' through Debian's aapt into R classes and a resource APK
# for Robolectric, and builds the app's native library libmp4-jni with gcc.
set -euo pipefail
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf $T/aar && mkdir -p $T/aar $T/classes $T/test-classes $T/generated-sources/r $T/native src/main/assets

for f in $T/aar-files/*.aar; do
  d=$T/aar/$(basename "$f" .aar)
  unzip -qo "$f" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $T/classes -x 'META-INF/*'
done
for f in $T/aar-test-files/*.aar; do
  d=$T/aar-test/$(basename "$f" .aar)
  mkdir -p "$d" && unzip -qo "$f" classes.jar -d "$d"
  unzip -qo "$d/classes.jar" -d $T/test-classes -x 'META-INF/*'
done

# aapt v1 does not read some aapt2-only markup of the libraries
find $T/aar -path '*/res/values*/*.xml' -exec sed -i -E \
  -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
  -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' {} +
find $T/aar -path '*/res/layout*/*.xml' -exec sed -i 's#="@id/#="@+id/#g' {} +

LIBRES=()
for d in $T/aar/*/res; do [ -n "$(ls -A "$d")" ] && LIBRES+=(-S "$d"); done
PKGS=androidx.appcompat:androidx.appcompat.resources:androidx.cardview:androidx.constraintlayout.widget:androidx.coordinatorlayout:androidx.core:androidx.drawerlayout:androidx.fragment:androidx.lifecycle.runtime:androidx.lifecycle.viewmodel:androidx.recyclerview:androidx.savedstate:androidx.transition:androidx.viewpager2:com.google.android.gms.base:com.google.android.gms.common:com.google.android.material:com.google.zxing.client.android:com.google.firebase:com.google.firebase.messaging
aapt package -f -m --auto-add-overlay --no-crunch -M src/main/AndroidManifest.xml -S src/main/res "${LIBRES[@]}" \
  -A src/main/assets -I $FRAMEWORK --extra-packages $PKGS -J $T/generated-sources/r -F $T/resources.ap_

mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.norvivel.esaacademy
PROPS

if ls src/main/jni/*.c >/dev/null 2>&1; then
  JH=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(which javac)")")")}
  gcc -shared -fPIC -O2 -I"$JH/include" -I"$JH/include/linux" -o $T/native/libmp4-jni.so src/main/jni/*.c
fi

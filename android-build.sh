#!/usr/bin/env bash
# Android side of the Maven build (run by exec-maven-plugin in generate-sources, after the AARs
# are copied into target/aars): unpacks them, puts every AAR's classes on the class path (target/classes),
# links the app's res/ with the AARs' res/ using Debian's aapt, writes the R classes, and points
# Robolectric at the linked resources.
set -euo pipefail
cd "$(dirname "$0")"
target=target
framework=/usr/share/android-framework-res/framework-res.apk

mkdir -p "$target/classes" "$target/generated-sources/r" "$target/test-classes/com/android/tools"
res_args=(-S src/main/res)
packages=()
for file in "$target"/aars/*.aar; do
  aar=${file%.aar}/
  mkdir -p "$aar" && unzip -qo "$file" -d "$aar"
  for jar in "$aar"classes.jar "$aar"libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$target/classes"
  done
  [ -d "$aar"res ] && res_args+=(-S "$aar"res)
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar"AndroidManifest.xml | head -n 1)
  [ -n "$pkg" ] && packages+=("$pkg")
done
extra=$(IFS=:; echo "com.welbelor.mocaa${packages:+:${packages[*]}}")

aapt package -f -m --auto-add-overlay --extra-packages "$extra" \
  -M src/main/AndroidManifest.xml "${res_args[@]}" -I "$framework" \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$target/resources.ap_
android_custom_package=com.jalderio.mus.nativesample
PROPS

# Throw-away TLS keystore for the stand-in server (stubs/server), naming every host in stubs/hosts.
keystore=$target/standin-keystore.p12
if [ ! -f "$keystore" ]; then
  san=$(awk '/^[0-9]/ { for (i = 2; i <= NF; i++) printf ",dns:%s", $i }' stubs/hosts)
  keytool -genkeypair -noprompt -alias standin -keyalg RSA -keysize 2048 -validity 3650 \
    -dname CN=standin -ext "san=ip:127.0.0.1$san" -storetype PKCS12 \
    -keystore "$keystore" -storepass standin-pass
fi

#!/usr/bin/env bash
# Android build steps Maven has no plugin for here: unpacks the AARs that Maven copied (their classes
# onto the class paths), links the app's resources with theirs through Debian's aapt into R.java and
# the resource apk Robolectric reads (the bundled web app packed in as asset app.zip), and makes the
# self-signed key store of the local content server.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
rm -rf "$t/aar" "$t/assets" "$t/generated-sources/r"
mkdir -p "$t/aar" "$t/assets" "$t/generated-sources/r" "$t/classes" "$t/test-classes"
res=() packages=()
for aar in "$t"/test-aars/*.aar; do
  name=$(basename "$aar" .aar)
  out="$t/aar/$name"
  unzip -qo "$aar" -d "$out"
  if [ -f "$t/aars/$name.aar" ]; then dest="$t/classes"; else dest="$t/test-classes"; fi
  for jar in "$out"/classes.jar "$out"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$dest"
  done
  if [ "$dest" = "$t/classes" ] && [ -d "$out/res" ]; then
    # aapt1 knows neither <id name=".."/> in values nor the API 31 attribute android:lStar.
    find "$out/res" -name '*.xml' -path '*values*' -exec sed -i \
      -e 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' \
      -e '/android:lStar/d' {} +
    res+=(-S "$out/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$out/AndroidManifest.xml" | head -n 1)")
  fi
done
rm -rf "$t/classes/META-INF" "$t/test-classes/META-INF"
(cd src/main/webapp && zip -qrX "../../../$t/assets/app.zip" .)
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -A "$t/assets" -J "$t/generated-sources/r" -F "$t/app.apk" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")"
if [ ! -f "$t/contentserver.p12" ]; then
  keytool -genkeypair -keystore "$t/contentserver.p12" -storetype PKCS12 -storepass changeit \
    -alias contentserver -keyalg RSA -keysize 2048 -validity 3650 -dname CN=localhost \
    -ext san=dns:localhost,ip:127.0.0.1 >/dev/null 2>&1
fi

#!/usr/bin/env bash
# Makes what Maven can't make in the run that needs it: the AARs' classes as jars, the libraries'
# R classes and the app's resource package (aapt), and the stand-ins' certificate (keytool).
set -euo pipefail
cd "$(dirname "$0")/.."
T=target/prepare
rm -rf "$T" && mkdir -p "$T/aars" "$T/classes" "$T/res" "$T/gen"
mvn -q -B dependency:copy-dependencies -DincludeTypes=aar -DincludeScope=runtime -DoutputDirectory="$T/aars"
mvn -q -B dependency:copy -Dartifact=androidx.test:monitor:1.8.0:aar -DoutputDirectory="$T/aars"
for aar in "$T"/aars/*.aar; do
    name=$(basename "$aar" .aar)
    unzip -qo -d "$T/aar-$name" "$aar" classes.jar 'res/*' >/dev/null 2>&1 || true
done
mv "$T/aar-monitor-1.8.0/classes.jar" "$T/monitor.jar"
for jar in "$T"/aar-*/classes.jar; do unzip -qo -d "$T/classes" "$jar"; done
cp -r "$T/aar-core-1.8.0/res" "$T/res/core" && sed -i '/android:lStar/d' "$T/res/core/values/values.xml"
aapt package -f -m -M src/main/AndroidManifest.xml -S src/main/res \
    -S "$T/aar-media3-session-1.4.1/res" -S "$T/aar-media3-exoplayer-1.4.1/res" \
    -S "$T/aar-media-1.7.0/res" -S "$T/res/core" --auto-add-overlay \
    --extra-packages androidx.media3.session:androidx.media3.exoplayer:androidx.media:androidx.core \
    -I /usr/share/android-framework-res/framework-res.apk -F "$T/resources.ap_" -J "$T/gen"
rm "$T/gen/de/privabex/radio/R.java"   # the app's R is src/main/java/de/privabex/radio/R.java
javac -nowarn -d "$T/classes" $(find "$T/gen" -name R.java)
jar cf "$T/android-libs.jar" -C "$T/classes" .
# The stand-ins' certificate, for every host name in stubs/hosts, and the trust store that holds it.
keytool -genkeypair -keystore "$T/stubs.p12" -storetype PKCS12 -storepass changeit -alias stubs \
    -keyalg RSA -keysize 2048 -validity 30 -dname CN=station.example \
    -ext "SAN=dns:station.example,dns:radio-station.example,dns:api.deezer.com,dns:*.dzcdn.net,dns:stream.laut.fm" 2>/dev/null
keytool -exportcert -keystore "$T/stubs.p12" -storepass changeit -alias stubs -file "$T/stubs.cer" 2>/dev/null
keytool -importcert -noprompt -keystore "$T/truststore.p12" -storetype PKCS12 -storepass changeit -alias stubs -file "$T/stubs.cer" 2>/dev/null

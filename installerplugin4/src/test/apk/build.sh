#!/bin/sh
# Builds the two signed sample apks that the installer tests parse and install into $1.
set -e
out=$1
cd "$(dirname "$0")"
rm -f "$out"/sample*
keytool -genkeypair -keystore "$out/sample.jks" -storepass android -keypass android -alias sample \
    -keyalg RSA -keysize 2048 -validity 10000 -dname CN=sample
for name in one two; do
    aapt2 link --manifest AndroidManifest.xml --rename-manifest-package "com.example.sample.$name" \
        -I /usr/share/android-framework-res/framework-res.apk -o "$out/sample-$name.apk"
    apksigner sign --v4-signing-enabled false --ks "$out/sample.jks" --ks-pass pass:android "$out/sample-$name.apk"
done

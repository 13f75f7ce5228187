#!/bin/bash
# Builds what Maven can't for an Android app (run by Maven in generate-sources, from the project
# folder): unpacks each AAR's classes, links all resources with aapt2 into target/app.apk under the
# ids of the committed R.java, writes the libraries' R classes to target/r, and makes the stand-in
# server's certificate, trusted through target/trust.p12.
set -e
cd target
rm -rf aar flat r
mkdir -p aar flat r classes test-classes
packages=
for file in aars/*.aar; do
    name=$(basename "$file" .aar)
    unzip -qo "$file" -d "aar/$name"
    case $name in
        monitor-*|espresso-idling-resource-*) out=test-classes ;;
        *) out=classes ;;
    esac
    [ -f "aar/$name/classes.jar" ] && unzip -qo "aar/$name/classes.jar" -d $out
    if [ -n "$(ls -A "aar/$name/res" 2>/dev/null)" ]; then
        aapt2 compile --dir "aar/$name/res" -o "flat/$name.zip"
    fi
    if [ -s "aar/$name/R.txt" ]; then
        packages=$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "aar/$name/AndroidManifest.xml")
    fi
done
aapt2 compile --dir ../src/main/res -o flat/app.zip
overlays=
for file in flat/*.zip; do
    [ "$file" = flat/app.zip ] || overlays="$overlays -R $file"
done
aapt2 link -o app.apk -I /usr/share/android-framework-res/framework-res.apk \
    --manifest ../src/main/AndroidManifest.xml --auto-add-overlay --stable-ids ../src/main/stable-ids.txt \
    --java r --extra-packages "${packages#:}" $overlays -R flat/app.zip
# The committed R.java is the app's R.
rm r/com/lorlalia/ec/R.java

if [ ! -f trust.p12 ]; then
    rm -f stub.p12 other.p12
    for name in stub other; do
        keytool -genkeypair -keystore $name.p12 -storepass stubpass -alias $name -keyalg RSA \
            -dname CN=127.0.0.1 -ext SAN=ip:127.0.0.1 -validity 3650 2>/dev/null
    done
    keytool -exportcert -keystore stub.p12 -storepass stubpass -alias stub -file stub.cer 2>/dev/null
    keytool -importcert -noprompt -keystore trust.p12 -storepass stubpass -alias stub -file stub.cer 2>/dev/null
fi

#!/bin/sh
# Unpacks the AARs' classes into target/classes; aapt links all res into target/resources.apk and R.
set -e
cd target
rm -rf gen && mkdir gen
res="-S ../src/main/res" pkgs=""
for a in dependency/*.aar; do
    d=${a%.aar}
    unzip -qo "$a" -d "$d"
    [ ! -f "$d/classes.jar" ] || unzip -qo "$d/classes.jar" -d classes
    [ -d "$d/res" ] || continue
    # aapt v1 lacks the <id name=…/> shorthand.
    grep -rl '<id name=' "$d/res" | xargs -r sed -i 's/<id name=/<item type="id" name=/g'
    res="$res -S $d/res" pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"
done
aapt package -f -m --auto-add-overlay --max-res-version 30 --extra-packages "${pkgs#:}" -M ../src/main/AndroidManifest.xml \
    $res -I /usr/share/android-framework-res/framework-res.apk -J gen -F resources.apk
javac -nowarn -d classes $(find gen -name R.java)

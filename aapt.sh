#!/bin/sh
# Unpacks each AAR that Maven copied to target/aar (classes into target/classes, res into target/aar/<name>)
# and has Debian's aapt make the R classes of the app and of every library, and the resource apk Robolectric reads.
set -e
cd target
mkdir -p classes r
res="" pkgs=""
for aar in aar/*.aar; do
    dir="${aar%.aar}"
    rm -rf "$dir" && mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d classes -x 'META-INF/*'
    [ -d "$dir/res" ] && res="$res -S $dir/res"
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    pkgs="$pkgs${pkgs:+:}$pkg"
done
aapt package -f -m --auto-add-overlay --extra-packages "$pkgs" -S ../src/main/res $res \
    -I /usr/share/android-framework-res/framework-res.apk -M ../src/main/AndroidManifest.xml -J r -F app.ap_
javac -nowarn -d classes $(find r -name '*.java')

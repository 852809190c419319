#!/usr/bin/env bash
# Called by pom.xml (generate-sources). Maven resolves the AARs but puts none on a class path:
# this unpacks each AAR's classes.jar (main AARs into target/classes, test-only ones into
# target/test-classes), then runs Debian's aapt over the app's and the AARs' res/ to make the
# R classes and the resource apk that Robolectric reads through test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/aar $T/classes $T/test-classes/com/android/tools $T/generated-sources/r
res_args=() packages=()
unpack() { # $1: aar file, $2: where its classes go
    local dir=$T/aar/$(basename "$1" .aar)
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir" && unzip -qo "$1" -d "$dir"
        [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$2" -x 'META-INF/*' 2>/dev/null
    fi
    [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
    local pkg
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    [ -n "$pkg" ] && packages+=("$pkg")
    return 0
}
main=$(tr ':' '\n' < $T/classpath-main.txt | grep '\.aar$' || true)
for aar in $main; do unpack "$aar" $T/classes; done
for aar in $(tr ':' '\n' < $T/classpath-test.txt | grep '\.aar$' || true); do
    grep -qxF "$aar" <<< "$main" || unpack "$aar" $T/test-classes
done
mkdir -p src/main/assets
# The local shell's pty helper (src/main/c/pty.c), built for this machine and put where
# LocalTerminalAdapter reads it under Robolectric, whose ABI is armeabi-v7a. Not committed.
PTY=src/main/assets/armeabi-v7a/pty
if [ ! -x $PTY ] || [ src/main/c/pty.c -nt $PTY ]; then
    mkdir -p "$(dirname $PTY)" && gcc -O2 -o $PTY src/main/c/pty.c
fi
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
    -S src/main/res "${res_args[@]}" -A src/main/assets -I $FRAMEWORK \
    -J $T/generated-sources/r --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -F $T/resources.ap_
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.app.terminal
PROPS

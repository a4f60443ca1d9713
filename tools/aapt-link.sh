#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to <build>/aars, puts their classes into <build>/classes, and
# links src/main/res with every AAR's res through Debian's aapt: R for the app and for each AAR's
# package goes to <build>/generated-sources/r, the resources to <build>/resources.ap_.
set -euo pipefail
build=$1
framework=/usr/share/android-framework-res/framework-res.apk
gen=$build/generated-sources/r
mkdir -p "$build/classes" "$gen"
rm -rf "$build/aar"
res_args=()
packages=()
for aar in "$build"/aars/*.aar; do
    dir=$build/aar/$(basename "$aar" .aar)
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    # unzip's 11 means no META-INF entry to leave out
    [ ! -f "$dir/classes.jar" ] || unzip -q -o "$dir/classes.jar" -d "$build/classes" -x 'META-INF/*' >/dev/null 2>&1 || [ $? -eq 11 ]
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        # aapt 1 refuses <id name="x"/> and core-splashscreen's API 31 attributes in values-v31.
        find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' {} +
        rm -rf "$dir/res/values-v31"
        res_args+=(-S "$dir/res")
        packages+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m -J "$gen" -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    --auto-add-overlay --extra-packages "$extra" -I "$framework" -F "$build/resources.ap_"

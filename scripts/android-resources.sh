#!/bin/bash
# Unpacks the support library's AARs (classes onto the class path, res beside
# the app's) and makes R and target/resources.ap_ with Debian's aapt.
set -e
cd "$(dirname "$0")/.."
T=target
mkdir -p $T/classes $T/generated-sources/r $T/assets
RES_ARGS=()
PACKAGES=()
for aar in $T/aar/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$T/aar/$name
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir"
        unzip -q -o "$aar" -d "$dir"
        [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d $T/classes -x 'META-INF/*'
    fi
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        RES_ARGS+=(-S "$dir/res")
        PACKAGES+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done
cp -r src/main/assets/. $T/assets/ 2>/dev/null || true
# FaceDetector's cascade, from the OpenCV natives jar of this machine's platform
case "$(uname -m)" in aarch64|arm64) CV=linux-arm64 ;; *) CV=linux-x86_64 ;; esac
unzip -q -o -j ~/.m2/repository/org/bytedeco/opencv/4.13.0-1.5.13/opencv-4.13.0-1.5.13-$CV.jar \
    org/bytedeco/opencv/$CV/share/opencv4/lbpcascades/lbpcascade_frontalface.xml -d $T/assets
EXTRA=$(IFS=:; echo "${PACKAGES[*]}")
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res "${RES_ARGS[@]}" \
    -A $T/assets -I /usr/share/android-framework-res/framework-res.apk \
    -J $T/generated-sources/r ${EXTRA:+--extra-packages "$EXTRA"} \
    -F $T/resources.ap_

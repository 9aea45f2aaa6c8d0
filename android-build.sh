#!/usr/bin/env bash
# Called by Maven (generate-sources): unpacks the AARs (support library, RxAndroid) onto the class path
# and runs Debian's aapt for the R classes and target/resources.ap_ that Robolectric reads.
set -e
out=$1; aar=$out/aar; x=$aar/x; rdir=$out/generated-sources/r
mkdir -p "$out/classes" "$out/test-classes" "$rdir" "$out/assets"
for kind in main test; do
  dest=$out/classes; [ $kind = test ] && dest=$out/test-classes
  for f in "$aar/$kind"/*.aar; do
    [ -f "$f" ] || continue
    d=$x/$(basename "$f" .aar); mkdir -p "$d"; unzip -qo "$f" -d "$d"
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
      [ -f "$j" ] && unzip -qo "$j" -d "$dest"
    done
    if [ -d "$d/res" ] && [ -z "$(ls -A "$d/res")" ]; then rmdir "$d/res"; fi
  done
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res \
  -S "$x/com.android.support.appcompat-v7/res" -S "$x/com.android.support.support-compat/res" \
  -S "$x/com.android.support.recyclerview-v7/res" -S "$x/com.android.support.coordinatorlayout/res" \
  -S "$x/com.android.support.support-media-compat/res" -A "$out/assets" \
  --extra-packages android.support.v7.appcompat:android.support.compat:android.support.v7.recyclerview:android.support.coordinatorlayout:android.support.mediacompat:com.alsatec.tools_privacyspacy \
  -J "$rdir" -F "$out/resources.ap_"

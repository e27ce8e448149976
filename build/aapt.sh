#!/usr/bin/env bash
# Run by the pom in target/: unpacks the AARs that Maven copied to aar/, puts their classes in
# classes/, links every resource with Debian's aapt into resources.ap_ (read by Robolectric, as
# test_config.properties says), and writes the R classes of the AARs' packages. The app's own R
# classes are committed.
# Usage: aapt.sh <project dir> <framework-res.apk>
set -e
base=$1
mkdir -p classes generated-sources/aapt test-classes/com/android/tools
res=(); pkgs=()
for a in aar/*.aar; do
  d=${a%.aar}
  [ -d "$d" ] || unzip -qo "$a" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d classes
  if [ -d "$d/res" ]; then
    # Debian's aapt can't read <id name="x"/>.
    grep -rl '<id name=' "$d/res" | xargs -r sed -i 's/<id name=/<item type="id" name=/g'
    res+=(-S "$d/res")
  fi
  [ -s "$d/R.txt" ] && pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml"))
done
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" \
  "${res[@]}" --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -I "$2" -F resources.ap_ -J generated-sources/aapt
rm -f generated-sources/aapt/com/jalrario/store/R.java generated-sources/aapt/androidx/coordinatorlayout/R.java
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.jalrario.store\n' \
  "$base/src/main/AndroidManifest.xml" "$PWD/resources.ap_" > test-classes/com/android/tools/test_config.properties

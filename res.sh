#!/usr/bin/env bash
# Run by Maven in generate-sources: unpacks the AARs copied to target/aars (classes into
# target/classes, resources beside them), then aapt makes R and the resource apk for Robolectric.
set -e
t=target
rm -rf $t/aar $t/r
mkdir -p $t/aar $t/classes $t/r $t/test-classes/com/android/tools
res=() pkgs=()
for a in $t/aars/*.aar; do
  d=$t/aar/$(basename $a .aar)
  unzip -qo $a -d $d
  for j in $d/classes.jar $d/libs/*.jar; do [ ! -f $j ] || unzip -qo $j -d $t/classes; done
  pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml))
  [ ! -d $d/res ] || res+=(-S $d/res)
done
# aapt v1 does not read the <id name="x"/> form that aapt2 writes.
grep -rlZ '<id name=' $t/aar | xargs -0r sed -i 's/<id name=\("[^"]*"\)/<item type="id" name=\1/g'
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $t/r \
  --extra-packages $(IFS=:; echo "${pkgs[*]}") -F $t/resources.ap_
echo "android_resource_apk=$PWD/$t/resources.ap_" > $t/test-classes/com/android/tools/test_config.properties

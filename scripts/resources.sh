#!/usr/bin/env bash
# Run by pom.xml in generate-sources: unpacks the AARs that maven-dependency-plugin copied to
# target/aars, links the app's, Capacitor's and the AARs' resources into one table with Debian's
# aapt (library R classes into target/gen), and tells Robolectric where the result lies.
set -euo pipefail
cap=$1 t=target
rm -rf $t/aar $t/res $t/assets $t/gen
mkdir -p $t/aar $t/res $t/assets $t/gen $t/classes $t/test-classes/com/android/tools
cp -r "$cap/assets/." src/main/assets/. $t/assets/
cp -r "$cap/res" $t/res/capacitor
packages=com.getcapacitor.android
for aar in $t/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$t/aar/$name
  unzip -qo "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d $t/classes -x 'META-INF/*'
  [ -d "$dir/assets" ] && cp -r "$dir/assets/." $t/assets/
  [ -d "$dir/res" ] && cp -r "$dir/res" "$t/res/$name"
  packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
done
# This aapt knows API 29's attributes only: it rejects androidx.core's android:lStar and <id name=.
find $t/res -name '*.xml' -exec sed -i -e '/android:lStar/d' -e 's/<id name=/<item type="id" name=/g' {} +
res=(); for dir in $t/res/*; do res+=(-S "$dir"); done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  --extra-packages "$packages" -I /usr/share/android-framework-res/framework-res.apk \
  -A $t/assets -F $t/resources.apk -J $t/gen
# src/main/java/com/peltedor/app/R.java is the app's R; res/values/public.xml keeps its ids.
rm $t/gen/com/peltedor/app/R.java
cat > $t/test-classes/com/android/tools/test_config.properties <<PROPERTIES
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.apk
android_merged_assets=$PWD/$t/assets
android_custom_package=com.peltedor.app
PROPERTIES

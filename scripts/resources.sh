#!/usr/bin/env bash
# Fetches the AARs (Android libraries) that the app and Robolectric use, puts their classes on the
# class path (target/classes) and links the app's resources with theirs by Debian's aapt: R.java
# for every package, and target/resources.ap_ for Robolectric.
set -euo pipefail
cd "$(dirname "$0")/.."
# Google's POMs name their AAR dependencies without a type, so Maven cannot resolve them as
# dependencies: the closure is listed here and copied by a generated POM, without transitives.
aars="
  androidx.activity:activity:1.2.4 androidx.annotation:annotation-experimental:1.0.0
  androidx.appcompat:appcompat:1.3.1 androidx.appcompat:appcompat-resources:1.3.1
  androidx.arch.core:core-runtime:2.1.0 androidx.asynclayoutinflater:asynclayoutinflater:1.0.0
  androidx.cardview:cardview:1.0.0 androidx.coordinatorlayout:coordinatorlayout:1.1.0
  androidx.core:core:1.5.0 androidx.cursoradapter:cursoradapter:1.0.0
  androidx.customview:customview:1.0.0 androidx.documentfile:documentfile:1.0.0
  androidx.drawerlayout:drawerlayout:1.0.0 androidx.exifinterface:exifinterface:1.3.2
  androidx.fragment:fragment:1.3.6 androidx.interpolator:interpolator:1.0.0
  androidx.legacy:legacy-support-core-ui:1.0.0 androidx.legacy:legacy-support-core-utils:1.0.0
  androidx.lifecycle:lifecycle-livedata:2.0.0 androidx.lifecycle:lifecycle-livedata-core:2.3.1
  androidx.lifecycle:lifecycle-runtime:2.3.1 androidx.lifecycle:lifecycle-runtime-ktx:2.3.1
  androidx.lifecycle:lifecycle-viewmodel:2.3.1
  androidx.lifecycle:lifecycle-viewmodel-savedstate:2.3.1 androidx.loader:loader:1.0.0
  androidx.localbroadcastmanager:localbroadcastmanager:1.0.0 androidx.print:print:1.0.0
  androidx.recyclerview:recyclerview:1.1.0 androidx.savedstate:savedstate:1.1.0
  androidx.slidingpanelayout:slidingpanelayout:1.0.0
  androidx.swiperefreshlayout:swiperefreshlayout:1.0.0 androidx.tracing:tracing:1.0.0
  androidx.transition:transition:1.2.0 androidx.vectordrawable:vectordrawable:1.1.0
  androidx.vectordrawable:vectordrawable-animated:1.1.0
  androidx.versionedparcelable:versionedparcelable:1.1.1 androidx.viewpager:viewpager:1.0.0
  androidx.viewpager2:viewpager2:1.0.0 com.github.bumptech.glide:gifdecoder:4.12.0
  com.github.bumptech.glide:glide:4.12.0 com.google.android.exoplayer:exoplayer-common:2.14.2
  com.google.android.exoplayer:exoplayer-core:2.14.2
  com.google.android.exoplayer:exoplayer-extractor:2.14.2
  com.google.android.material:material:1.2.1 androidx.test:monitor:1.8.0"
items=""
for gav in $aars; do
  IFS=: read -r g a v <<< "$gav"
  items+="<artifactItem><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>aar</type></artifactItem>"
done
mkdir -p target
echo "<project><modelVersion>4.0.0</modelVersion><groupId>aars</groupId><artifactId>aars</artifactId>
<version>1</version><build><plugins><plugin><artifactId>maven-dependency-plugin</artifactId><version>3.8.1</version>
<configuration><outputDirectory>aar</outputDirectory><artifactItems>$items</artifactItems></configuration>
</plugin></plugins></build></project>" > target/aars.xml
mvn -q -B -f target/aars.xml dependency:copy

out=target/aar-unpacked
rm -rf "$out" && mkdir -p "$out" target/classes target/generated-sources/r
res=() packages=()
for aar in target/aar/*.aar; do
  dir="$out/$(basename "$aar" .aar)"
  unzip -qo "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d target/classes
  if [ -d "$dir/res" ]; then
    # aapt 1 does not read <id name="x"/>.
    find "$dir/res" -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    res+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -I /usr/share/android-framework-res/framework-res.apk -J target/generated-sources/r -F target/resources.ap_

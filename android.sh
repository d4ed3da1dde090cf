#!/bin/bash
# Run by Maven first: puts the AndroidX closure of deps.txt (group:artifacts:version:type[:test]) on the
# class paths, then compiles the resources with aapt for Robolectric.
set -e; shopt -s nullglob
cd "$(dirname "$0")"
T=$PWD/target S= P=
if [ ! -f $T/unpacked ]; then
  mkdir -p $T/aar $T/classes $T/test-classes
  { echo '<project><modelVersion>4.0.0</modelVersion><groupId>x</groupId><artifactId>x</artifactId><version>1</version><dependencies>'
    while IFS=: read g as v t s; do for a in ${as//,/ }; do echo "<dependency><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>$t</type><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"; done; done < deps.txt
    # Fetched only, for kotlinc and kapt (pom.xml)
    for a in kotlin-compose-compiler-plugin:2.1.20 kotlin-stdlib:2.0.21; do echo "<dependency><groupId>org.jetbrains.kotlin</groupId><artifactId>${a%:*}</artifactId><version>${a#*:}</version></dependency>"; done
    echo '</dependencies></project>'; } > $T/aar/pom.xml
  mvn -q -B -f $T/aar/pom.xml dependency:resolve
  while IFS=: read g as v t s; do for a in ${as//,/ }; do
    f=~/.m2/repository/${g//.//}/$a/$v/$a-$v.$t o=$T/classes d=$T/aar/$g.$a
    [ "$s" ] && o=$T/test-classes
    [ $t = aar ] && unzip -qo $f -d $d && f="$d/classes.jar $d/libs/*.jar"
    for j in $f; do unzip -qo $j -d $o -x '*module-info.class' 2>/dev/null; done
  done; done < deps.txt
  touch $T/unpacked
fi
# aapt 1 rejects android:lStar and <id name=..> in the libraries' res.
for d in $T/aar/*/; do
  [ -d $d/res ] && S="$S -S $d/res" && find $d/res -name '*.xml' -exec sed -i '/android:lStar/d; s/<id name=/<item type="id" name=/' {} +
  [ -s $d/R.txt ] && P=$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)
done
# Pins the ids of the committed R.java to the resources that res defines.
rm -rf $T/res && cp -r src/main/res $T/res
python3 - $T/res <<'PY'
import re, sys, pathlib
res = pathlib.Path(sys.argv[1]); defined = set()
for f in res.rglob('*'):
    if f.is_file(): defined |= {(f.parent.name.split('-')[0], f.stem)} | set(re.findall(r'<(\w+) name="(\w+)"', f.read_text(errors='ignore')))
t, out = None, []
for line in open('src/main/java/com/brasalin/easysync/R.java'):
    m = re.search(r'class (\w+)', line) or re.search(r'int (\w+) = (0x\w+)', line)
    if m and m.lastindex == 1: t = m[1]
    elif m and (t, m[1]) in defined: out.append(f'<public type="{t}" name="{m[1]}" id="{m[2]}"/>')
(res / 'values/public.xml').write_text('<resources>' + ''.join(out) + '</resources>')
PY
rm -rf $T/gen && mkdir -p $T/gen $T/test-classes/com/android/tools
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S $T/res $S -I /usr/share/android-framework-res/framework-res.apk -J $T/gen --extra-packages ${P#:} -F $T/resources.ap_
rm $T/gen/com/brasalin/easysync/R.java
javac -nowarn -d $T/classes $(find $T/gen -name R.java)
printf 'android_merged_manifest=%s\nandroid_merged_assets=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.brasalin.easysync\n' \
  $PWD/src/main/AndroidManifest.xml $PWD/src/main/assets $T/resources.ap_ > $T/test-classes/com/android/tools/test_config.properties

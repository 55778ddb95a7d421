#!/bin/sh
# Build step (generate-sources): puts the AARs' classes on the class path, links the resources
# with aapt2 into target/app.ap_ (and R.java), and packs target/assets/data.zip.
set -e
T=target; X=$T/aar; mkdir -p $X $T/classes $T/test-classes $T/assets $T/generated-sources/r
FW=/usr/share/android-framework-res/framework-res.apk
RES=""; PKGS=""
for f in $T/aars/test/*.aar; do
	n=$(basename $f .aar); d=$X/$n
	if [ ! -d $d ]; then
		unzip -q -o $f -d $d
		out=$T/test-classes; [ -f $T/aars/main/$n.aar ] && out=$T/classes
		for j in $d/classes.jar $d/libs/*.jar; do [ -f $j ] && unzip -q -o $j -d $out; done
		[ -d $d/res ] && [ -n "$(ls $d/res)" ] && aapt2 compile --dir $d/res -o $d/res.zip
	fi
	[ -f $T/aars/main/$n.aar ] || continue
	[ -f $d/res.zip ] && RES="$RES -R $d/res.zip"
	[ -s $d/R.txt ] && PKGS="$PKGS:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)"
done
# data.zip: src/main/data, the stand-in tools of stubs/bin as bin/ (ecj as packages/ecj.qpk), generated files of target/gen (core.index),
# and qpm's class path as etc/qpm.classpath
if [ ! -f $T/assets/data.zip ] || [ -n "$(find src/main/data stubs/bin $T/gen $T/qpm.classpath -newer $T/assets/data.zip 2>/dev/null)" ]; then
	rm -rf $T/data && mkdir -p $T/data/bin $T/data/etc && cp -r src/main/data/. $T/data/
	[ -d stubs/bin ] && cp -r stubs/bin/. $T/data/bin/
	# the ecj stand-in ships as the package packages/ecj.qpk, which the first start installs (AppActivity.prepareFiles)
	P=$T/ecj-package; rm -rf $P && mkdir -p $P/control $P/data/bin $T/data/packages && mv $T/data/bin/ecj $P/data/bin/
	echo '{"name": "ecj", "version": "3.37", "dependencies": []}' > $P/control/info.json
	(cd $P && zip -q -r ../data/packages/ecj.qpk control data)
	[ -d $T/gen ] && cp -r $T/gen/. $T/data/
	echo "$PWD/$T/classes:$PWD/$T/test-classes:$(cat $T/qpm.classpath)" > $T/data/etc/qpm.classpath
	rm -f $T/assets/data.zip && (cd $T/data && zip -q -r ../assets/data.zip .)
fi
AP=$T/app.ap_
if [ -f $AP ] && [ -z "$(find src/main/res src/main/AndroidManifest.xml build $T/assets -newer $AP)" ]; then exit 0; fi
rm -f $X/app.zip && aapt2 compile --dir src/main/res -o $X/app.zip
aapt2 link -I $FW --manifest src/main/AndroidManifest.xml --java $T/generated-sources/r --auto-add-overlay \
	--stable-ids build/stable-ids.txt --extra-packages "${PKGS#:}" $RES -R $X/app.zip -A $T/assets -o $AP

#!/bin/sh
# Build step (process-test-classes): makes the platform class index var/index/java/core.index (issue 6) with the project's
# own indexer (stubs/test/coreindex/CoreIndexRunner) from android-all and the JDK's java.* modules, then repacks data.zip and app.ap_ (build/aapt.sh).
# $1: the local Maven repository (where Robolectric finds android-all).
set -e
T=target; OUT=$T/gen/var/index/java/core.index
[ -f $OUT ] && exit 0
CP=$(cat $T/qpm.classpath)
env -u QAMAR_HOME java -Drobolectric.usePreinstrumentedJars=false -Dmaven.repo.local="$1" -cp "$T/classes:$T/test-classes:$CP" \
	coreindex.CoreIndexRunner "$(echo "$CP" | tr ':' '\n' | grep '/android-all-')" $OUT.tmp \
	|| { echo "build/index.sh: core.index not made (CoreIndexRunner failed); the tests go on without it" >&2; exit 0; }
mv $OUT.tmp $OUT
sh build/aapt.sh

#!/bin/sh
# Makes an Android SDK folder at $1 from Debian's build tools with an android-16 platform entry;
# run.sh adds the android.jar and dx.jar that assembling needs.
set -e
mkdir -p $1/platforms/android-16 $1/build-tools/29.0.3/lib
for f in /usr/lib/android-sdk/build-tools/debian/*; do
  [ "${f##*/}" = package.xml ] || ln -s "$f" $1/build-tools/29.0.3/
done
printf 'Pkg.Revision=1\nAndroidVersion.ApiLevel=16\nPlatform.Version=4.1\n' > $1/platforms/android-16/source.properties
printf 'ro.build.version.sdk=16\nro.build.version.release=4.1\n' > $1/platforms/android-16/build.prop

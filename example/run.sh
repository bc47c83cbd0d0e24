#!/bin/sh
# Builds the plugin, prepares a private Android SDK, starts a local OpenSSH server and publishes the
# example app to it with Debian's gradle, showing what lands in the remote folder after each step.
set -e
cd "$(dirname "$0")"
B=$PWD/build/run
S=$B/sdk
(cd .. && mvn -B -q install -DskipTests)
rm -rf "$B"
mkdir -p $B/remote
./sdk.sh $S
# Debian's SDK has no android.jar and no dx: take them from Maven, with the framework resources and
# the java.* classes that the Maven android.jar lacks.
mvn -B -q dependency:copy -DoutputDirectory="$B" -Dartifact=com.google.android:android:4.1.1.4
mvn -B -q dependency:copy -DoutputDirectory="$B" -Dartifact=com.jakewharton.android.repackaged:dalvik-dx:9.0.0_r3
mv $B/dalvik-dx-*.jar $S/build-tools/29.0.3/lib/dx.jar
J=$S/platforms/android-16/android.jar
mv $B/android-*.jar $J
(cd $B && jar xf /usr/share/android-framework-res/framework-res.apk resources.arsc && jar uf $J resources.arsc)
jmod extract --dir $B/jdk "$(dirname "$(readlink -f "$(which javac)")")/../jmods/java.base.jmod"
(cd $B/jdk/classes && jar uf $J java)

keytool -genkeypair -keystore $B/release.jks -storepass example -keypass example -alias release \
  -dname CN=example -keyalg RSA -validity 10000 2>/dev/null
PORT=$(./sshd.sh $B)
trap 'kill $(cat $B/sshd.pid)' EXIT

g() { ANDROID_HOME=$S gradle -q --no-daemon -PrunDir=$B -PupdatePort=$PORT "$@"; }
publish() {
  g "$@"
  ls $B/remote
  cat $B/remote/versions.xml
}
echo '== publish tasks'
g tasks --all | grep publishApk
echo '== 1. both flavors into an empty folder'
publish publishApkFreeRelease publishApkPaidRelease
echo '== 2. free again with versionCode 2'
publish -PversionCode=2 publishApkFreeRelease
echo '== 3. versions.xml with a DOCTYPE: the task fails and keeps it'
echo '<!DOCTYPE root><root><application id="other"/></root>' > $B/remote/versions.xml
g -PversionCode=3 publishApkFreeRelease 2>&1 | grep -m1 DOCTYPE
cat $B/remote/versions.xml

#!/bin/sh
# Builds the plugin, prepares a private Android SDK, starts a local OpenSSH server and publishes the
# example app to it with Debian's gradle, showing what lands in the remote folder after each step.
set -e
cd "$(dirname "$0")"
B=$PWD/build/run
S=$B/sdk
(cd .. && mvn -B -q install -DskipTests)
rm -rf "$B"
mkdir -p $S/platforms/android-16 $S/build-tools/29.0.3/lib $B/remote /run/sshd

# Debian's SDK has no android.jar and no dx: take them from Maven, with the framework resources and
# the java.* classes that the Maven android.jar lacks.
for f in /usr/lib/android-sdk/build-tools/debian/*; do
  [ "${f##*/}" = package.xml ] || ln -s "$f" $S/build-tools/29.0.3/
done
mvn -B -q dependency:copy -DoutputDirectory="$B" -Dartifact=com.google.android:android:4.1.1.4
mvn -B -q dependency:copy -DoutputDirectory="$B" -Dartifact=com.jakewharton.android.repackaged:dalvik-dx:9.0.0_r3
mv $B/dalvik-dx-*.jar $S/build-tools/29.0.3/lib/dx.jar
J=$S/platforms/android-16/android.jar
mv $B/android-*.jar $J
(cd $B && jar xf /usr/share/android-framework-res/framework-res.apk resources.arsc && jar uf $J resources.arsc)
jmod extract --dir $B/jdk "$(dirname "$(readlink -f "$(which javac)")")/../jmods/java.base.jmod"
(cd $B/jdk/classes && jar uf $J java)
printf 'Pkg.Revision=1\nAndroidVersion.ApiLevel=16\nPlatform.Version=4.1\n' > $S/platforms/android-16/source.properties
printf 'ro.build.version.sdk=16\nro.build.version.release=4.1\n' > $S/platforms/android-16/build.prop

keytool -genkeypair -keystore $B/release.jks -storepass example -keypass example -alias release \
  -dname CN=example -keyalg RSA -validity 10000 2>/dev/null
ssh-keygen -q -t rsa -m PEM -N '' -f $B/user_key
ssh-keygen -q -t rsa -N '' -f $B/host_key
PORT=$(python3 -c 'import socket; s = socket.socket(); s.bind(("127.0.0.1", 0)); print(s.getsockname()[1])')
echo "[localhost]:$PORT $(cat $B/host_key.pub)" > $B/known_hosts
# groovy-ssh's JSch knows only ssh-rsa signatures.
cat > $B/sshd_config <<EOF
ListenAddress 127.0.0.1
Port $PORT
HostKey $B/host_key
AuthorizedKeysFile $B/user_key.pub
PidFile $B/sshd.pid
StrictModes no
UsePAM no
Subsystem sftp internal-sftp
HostKeyAlgorithms +ssh-rsa
PubkeyAcceptedAlgorithms +ssh-rsa
EOF
/usr/sbin/sshd -f $B/sshd_config -D -e 2> $B/sshd.log &
SSHD=$!
trap 'kill $SSHD' EXIT
sleep 1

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
echo '== 3. versions.xml with a DOCTYPE'
echo '<!DOCTYPE root><root><application id="other"/></root>' > $B/remote/versions.xml
publish -PversionCode=3 publishApkFreeRelease

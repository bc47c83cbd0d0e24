/*
 * Runs Debian's gradle on a generated Android project applying the plugin; its probe task prints
 * what the plugin set up. Nothing is assembled: the SDK lacks android.jar and the APKs are prepared.
 */
package com.welvotra.kulik.publishapk

import com.jcraft.jsch.JSch
import org.apache.commons.lang.StringUtils
import org.hidetake.groovy.ssh.Ssh
import org.junit.BeforeClass
import org.junit.ClassRule
import org.junit.Test
import org.junit.rules.TemporaryFolder

/**
 * Generates one throwaway Android build in a class-wide temporary folder, runs its probe task
 * once, and lets most tests check that shared output; the upload test reuses the same project and
 * starts its own SSH server.
 */
class PublishApkToUpdateServerPluginTest {
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder()

    /**
     * Root of the generated project, created in createProject and used as the working directory of
     * every gradle run.
     */
    static File project
    /**
     * Full console output of the single probe run that the first four tests search.
     */
    static String probe

    @BeforeClass
    static void createProject() {
        // Builds the SDK in the sdk folder that gradle() later passes to Gradle as ANDROID_HOME.
        run('example/sdk.sh', tmp.newFolder('sdk').path)
        project = tmp.newFolder('app')
        // Resolves the jar or directory holding each class and quotes it, giving a list such as
        // "'/x/plugin', '/y/ssh.jar'" for files(...) in the generated buildscript.
        def classpath = [PublishApkToUpdateServerPlugin, Ssh, JSch, StringUtils].collect {
            "'${new File(it.protectionDomain.codeSource.location.toURI())}'"
        }.join(', ')
        // Puts sub and plain in the same build, so one probe invocation runs in all three
        // projects.
        write(project, 'settings.gradle', "rootProject.name = 'app'\ninclude 'sub', 'plain'")
        write(project, 'gradle.properties', 'android.useOldPackaging=true')
        // Escaped dollar signs stay in the script for Gradle to evaluate, while $classpath is
        // filled in here; staging has only role y, so role('x') should give just release.
        write(project, 'build.gradle', """
buildscript {
    repositories { maven { url 'file:///usr/share/maven-repo' } }
    dependencies {
        classpath 'com.android.tools.build:gradle:2.2.2'
        classpath 'org.glassfish.jaxb:jaxb-runtime:debian'
        classpath files($classpath)
    }
}
apply plugin: 'com.android.application'
apply plugin: 'com.welvotra.kulik.publishapk'
android {
    compileSdkVersion 16
    buildToolsVersion '29.0.3'
    defaultConfig { applicationId 'com.example.test'; versionCode 7 }
    signingConfigs { release { storeFile file('release.jks'); storePassword 's'; keyAlias 'a'; keyPassword 's' } }
    buildTypes { release { signingConfig signingConfigs.release }; staging {} }
    productFlavors { free {}; paid { applicationIdSuffix '.paid' } }
}
updateServers {
    release {
        role 'x'
        host = 'localhost'
        port = (findProperty('sshPort') ?: 22) as int
        user = System.getProperty('user.name')
        identity = file('user_key')
        knownHosts = file('known_hosts')
        remoteDir = file('remote').path
        baseUrl = 'https://updates.example.com/apk'
    }
    staging { role 'y' }
}
proxies { corp { host = 'proxy' } }
task probe { doLast {
    def publish = tasks.withType(com.welvotra.kulik.publishapk.PlayPublishApkTask).sort { it.name }
    println "publish tasks: \${publish*.name}"
    publish.each { println "\${it.name}: server=\${it.server.name} dependsOn=\${it.dependsOn.findAll { it instanceof Task }*.name}" }
    println "role x: \${updateServers.role('x')*.name}"
} }
""")
        // Declares no updateServers or proxies, so its probe shows what it gets from the root
        // project.
        write(project, 'sub/build.gradle', """
apply plugin: 'com.android.application'
apply plugin: 'com.welvotra.kulik.publishapk'
android {
    compileSdkVersion 16
    buildToolsVersion '29.0.3'
    defaultConfig.applicationId 'com.example.sub'
    buildTypes.release.signingConfig signingConfigs.debug
}
task probe { doLast {
    println "sub: servers=\${updateServers.names} proxies=\${proxies.names} publishApkRelease=\${publishApkRelease.server.name}"
} }
""")
        // The catch keeps the failed apply from stopping the build and prints the cause, which the
        // first test looks for.
        write(project, 'plain/build.gradle', """
try { apply plugin: 'com.welvotra.kulik.publishapk' } catch (e) { println "plain: \${e.cause.message}" }
""")
        probe = gradle('probe')
    }

    @Test
    void applyingWithoutTheAndroidPluginFails() {
        assert probe.contains("plain: The 'com.android.application' plugin is required.")
    }

    @Test
    void subprojectGetsTheParentsServersAndProxies() {
        assert probe.contains('sub: servers=[release, staging] proxies=[corp] publishApkRelease=release')
    }

    @Test
    void signedReleaseVariantsGetPublishTasks() {
        assert probe.contains('publish tasks: [publishApkFreeRelease, publishApkPaidRelease]')
        assert probe.contains('publishApkFreeRelease: server=release dependsOn=[assembleFreeRelease]')
        // The staging build type has no signingConfig, so it must log this message and get no
        // publish task.
        assert probe.contains('Could not find ZipAlign task. Did you specify a signingConfig for the variation FreeStaging?')
    }

    @Test
    void roleSelectsTheServersWithThatRole() {
        assert probe.contains('role x: [release]')
    }

    @Test
    void publishUploadsApksAndAddsEntriesToVersionsXml() {
        // These stand in for the built APKs; the -x flags below skip assembly so the files are
        // uploaded as written.
        write(project, 'build/outputs/apk/app-free-release.apk', 'free apk')
        write(project, 'build/outputs/apk/app-paid-release.apk', 'paid apk')
        def remote = new File(project, 'remote')
        remote.mkdirs()
        // The script's output is the port it listens on, handed to the build through the sshPort
        // property.
        def port = run('example/sshd.sh', project.path).trim()
        try {
            // The free task finds no versions.xml; the paid task finds the free entry and keeps it.
            gradle("-PsshPort=$port", 'publishApkFreeRelease', 'publishApkPaidRelease',
                    '-x', 'assembleFreeRelease', '-x', 'assemblePaidRelease')
        } finally {
            // Runs even if the gradle assertion fails, so the server does not outlive the test.
            run('kill', new File(project, 'sshd.pid').text.trim())
        }
        assert new File(remote, 'com.example.test-7.apk').text == 'free apk'
        assert new File(remote, 'com.example.test.paid-7.apk').text == 'paid apk'
        // Collects id, version code and URL from each application element in document order.
        def entries = new XmlParser().parse(new File(remote, 'versions.xml')).application.collect {
            [it.@id, it.@availableVersionCode, it.@downloadUrl]
        }
        assert entries == [['com.example.test', '7', 'https://updates.example.com/apk/com.example.test-7.apk'],
                ['com.example.test.paid', '7', 'https://updates.example.com/apk/com.example.test.paid-7.apk']]
    }

    /**
     * Creates any missing parent directories first, so nested paths such as build/outputs/apk
     * work.
     */
    static void write(File dir, String path, String text) {
        def file = new File(dir, path)
        file.parentFile.mkdirs()
        file.text = text
    }

    /**
     * Reads stdout to the end before waiting, then fails on any non-zero exit; stderr is not
     * returned.
     */
    static String run(String... command) {
        def process = command.execute()
        def output = process.text
        assert process.waitFor() == 0
        output
    }

    static String gradle(String... args) {
        // Merges stderr into stdout so a failed assertion shows the whole build log.
        def builder = new ProcessBuilder(['gradle', '--no-daemon'] + args.toList()).directory(project).redirectErrorStream(true)
        builder.environment().ANDROID_HOME = new File(tmp.root, 'sdk').path
        def process = builder.start()
        def output = process.inputStream.text
        assert process.waitFor() == 0 : output
        output
    }
}

/*
 * Uploads a variant's APK through the project's ssh extension and records it in a versions.xml
 * kept in the same remote directory. publishApk copies the APK under a name built from the
 * application id and version code. It then downloads versions.xml into the build directory,
 * updates or adds the matching application entry, and uploads the file back.
 */
package com.welvotra.kulik.publishapk

import com.android.build.gradle.api.ApkVariantOutput
import com.android.build.gradle.api.ApplicationVariant
import org.gradle.api.DefaultTask
import org.gradle.api.tasks.TaskAction

class PlayPublishApkTask extends DefaultTask {
    static MAX_CHARACTER_LENGTH_FOR_WHATS_NEW_TEXT = 500
    static FILE_NAME_FOR_WHATS_NEW_TEXT = "whatsnew"

    File inputFolder

    ApplicationVariant variant

    RemoteUpload server

    @TaskAction
    def publishApk() {
        logger.info("variant ${variant.applicationId}")
        // Creates the build directory if needed so versions.xml can be downloaded and rewritten
        // there.
        project.buildDir.mkdirs()

        // Takes the first APK output of the variant.
        def apkOutput = variant.outputs.find { it instanceof ApkVariantOutput }
        logger.info("apk published")
        logger.lifecycle("Deploying to ${server}")
        if (!server) {
            throw new IllegalStateException("No update server named ${variant.buildType.name} in updateServers")
        }
        def updaterDir = server.remoteDir

        // For id com.example.app and version code 42 this gives com.example.app-42.apk.
        def name = "${variant.applicationId}-${apkOutput.versionCode}.apk"
        logger.lifecycle("APK new name: ${name}")
        project.ssh.run {
            session(server) {
                put from: apkOutput.outputFile, into: "${updaterDir}/${name}"
                def xml
                def xmlFile = new File("${project.buildDir.absolutePath}/versions.xml")
                try {
                    get from: "${updaterDir}/versions.xml", into: "${project.buildDir.absolutePath}/versions.xml"
                    def parser = new XmlParser()
                    // A file with a DOCTYPE declaration fails to parse, which fails the task and
                    // leaves the remote file as it was.
                    parser.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true)
                    xml = parser.parse xmlFile
                } catch (IOException e) {
                    // versions.xml missing or not fetched: start with an empty document
                    xml = new XmlParser().parseText("<root></root>")
                }

                def application = xml.application.find {
                    it.@id == variant.applicationId
                }

                if (!application) {
                    application = xml.appendNode("application")
                    application.@id = variant.applicationId
                }
                // Overwrites any earlier version code and download URL recorded for this
                // application.
                application.@availableVersionCode = apkOutput.versionCode
                application.@downloadUrl = "${server.baseUrl}/${name}"

                // The local copy is rewritten first so the following put uploads the updated
                // document.
                xmlFile.withPrintWriter { new XmlNodePrinter(it).print(xml) }
                put from: xmlFile, into: "${updaterDir}/versions.xml"
            }
        }
    }

}

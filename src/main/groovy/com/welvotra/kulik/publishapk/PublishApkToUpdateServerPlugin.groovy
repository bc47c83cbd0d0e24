/*
 * Registers, per Android application project, a publishing task for each non-debuggable variant
 * that can be zip-aligned, wiring it to an update server chosen by build type. Applying the plugin
 * first exposes an SSH service plus `updateServers` and `proxies` containers as extensions, both
 * seeded from the parent project. Variants are processed through `applicationVariants.all`, so
 * task creation is deferred until each variant exists.
 */
package com.welvotra.kulik.publishapk

import com.android.build.gradle.AppPlugin
import org.apache.commons.lang.StringUtils
import org.gradle.api.NamedDomainObjectContainer
import org.gradle.api.Plugin
import org.gradle.api.Project
import org.hidetake.groovy.ssh.Ssh
import org.hidetake.groovy.ssh.core.Proxy

/**
 * Gradle plugin that adds a task uploading the APK of each non-debuggable variant to an update server.
 */
class PublishApkToUpdateServerPlugin implements Plugin<Project> {
    @Override
    void apply(Project project) {
        def hasAppPlugin = project.plugins.find { p -> p instanceof AppPlugin }
        if (!hasAppPlugin) {
            throw new IllegalStateException("The 'com.android.application' plugin is required.")
        }

        project.extensions.ssh = Ssh.newService()
        project.extensions.updateServers = createRemoteContainer(project)
        project.extensions.proxies = createProxyContainer(project)

        def logger = project.logger
        // Logged once when the plugin is applied, before any task runs.
        logger.lifecycle("Start uploading APK")

        project.android.applicationVariants.all { variant ->
            if (variant.buildType.isDebuggable()) {
                logger.debug("Skipping debuggable build type ${variant.buildType.name}.")
                // Returning exits only this variant's closure; other variants are still processed.
                return
            }

            // Create publish APK task for each variant.
            def buildTypeName = variant.buildType.name.capitalize()
            def productFlavorNames = variant.productFlavors.collect { it.name.capitalize() }
            if (productFlavorNames.isEmpty()) {
                // With no flavors the single empty name keeps the join valid, so the variation
                // name is just the build type.
                productFlavorNames = [""]
            }
            def productFlavorName = productFlavorNames.join('')
            // Example: flavors free and arm with build type release give FreeArmRelease and task
            // publishApkFreeArmRelease.
            def variationName = "${productFlavorName}${buildTypeName}"

            def publishApkTaskName = "publishApk${variationName}"
            // Only the first output of the variant is used.
            def outputData = variant.outputs.first()
            def assembleTask = outputData.assemble
            def zipAlignTask = outputData.zipAlign

            def variantData = variant.variantData

            // Variants lacking a zip-align step get no publish task.
            if (!zipAlignTask || !variantData.zipAlignEnabled) {
                logger.warn("Could not find ZipAlign task. Did you specify a signingConfig for the variation ${variationName}?")
                return
            }

            // The build type release looks up a server named release; with none configured, null
            // is assigned.
            def server = project.updateServers.findByName(StringUtils.uncapitalize(buildTypeName))

            def publishApkTask = project.tasks.create(publishApkTaskName, PlayPublishApkTask)
            publishApkTask.server = server
            publishApkTask.variant = variant
            publishApkTask.inputFolder = new File(project.projectDir, "build/outputs//${variant.name}")
            publishApkTask.description = "Uploads the APK for the ${variationName} build"
            // Ensures the APK is assembled before the upload task runs.
            publishApkTask.dependsOn(assembleTask)
        }
    }

    private static def createRemoteContainer(final Project project) {
        def remotes = project.container(RemoteUpload)
        remotes.metaClass.mixin(RemoteContainerExtension)

        // Copy remote servers from the parent project extension.
        def parentRemotes = project.parent?.extensions?.findByName('updateServers')
        if (parentRemotes instanceof NamedDomainObjectContainer) {
            // Copies the parent's servers present at this moment, so subprojects inherit root
            // declarations.
            remotes.addAll(parentRemotes)
        }

        return remotes
    }

    private static def createProxyContainer(final Project project) {
        def proxies = project.container(Proxy)
        // Copy proxy servers from the parent project extension.
        def parentProxies = project.parent?.extensions?.findByName('proxies')
        if (parentProxies instanceof NamedDomainObjectContainer) {
            // Proxies are inherited from the parent the same way.
            proxies.addAll(parentProxies)
        }
        return proxies
    }
}

/*
 * An update server: an SSH remote that the ssh service opens a session on, plus the remote
 * directory that holds the APKs and versions.xml, and the base URL they are downloaded from.
 */
package com.welvotra.kulik.publishapk

import org.hidetake.groovy.ssh.core.Remote

class RemoteUpload extends Remote {
    String remoteDir

    String baseUrl

    RemoteUpload(String name) {
        super(name)
    }
}

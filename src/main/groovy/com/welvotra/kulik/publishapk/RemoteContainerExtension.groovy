/*
 * Mixed into the updateServers container. A mixin's calls that it does not define itself go to
 * the object it is mixed into, so findAll here filters the container's servers.
 */
package com.welvotra.kulik.publishapk

class RemoteContainerExtension {
    /**
     * Returns the servers that have any of the given roles.
     */
    Collection<RemoteUpload> role(String... roles) {
        findAll { RemoteUpload remote -> remote.roles.any { it in roles } }
    }
}

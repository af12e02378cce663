/*
 * STAND-IN for the com.ibm.team plain Java client API, which no registry we reach serves. Only
 * what RTCClientHelper calls; a real installation replaces this module with the real client jars.
 */
package com.ibm.team.repository.common;

import com.ibm.team.workitem.common.model.IWorkItem;
import java.net.URI;

/**
 * The web location of a work item: the repository URL, then /workitem/ and the item's number.
 */
public final class Location {
    private final URI uri;

    private Location(URI uri) {
        this.uri = uri;
    }

    public static Location itemLocation(IWorkItem item, String repositoryUrl) {
        String base = repositoryUrl.endsWith("/") ? repositoryUrl : repositoryUrl + "/";
        return new Location(URI.create(base + "workitem/" + item.getId()));
    }

    public URI toAbsoluteUri() {
        return uri;
    }
}

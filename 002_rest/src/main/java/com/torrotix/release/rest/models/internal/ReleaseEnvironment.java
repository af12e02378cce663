/*
 * Client model of a release environment at /releaseEnvironments/; its id keys pipeline version
 * lookups.
 */
package com.torrotix.release.rest.models.internal;

import com.torrotix.release.rest.framework.ClientDescribed;

/**
 * An environment of a release.
 */
public class ReleaseEnvironment extends ClientDescribed<ReleaseEnvironment> {
    public ReleaseEnvironment() {
        path = "/releaseEnvironments/";
    }
}

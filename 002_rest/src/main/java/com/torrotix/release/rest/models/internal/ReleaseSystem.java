package com.torrotix.release.rest.models.internal;

import com.torrotix.release.rest.framework.ClientDescribed;

/**
 * A system that outage tasks take down.
 */
public class ReleaseSystem extends ClientDescribed<ReleaseSystem> {
    public ReleaseSystem() {
        path = "/releaseSystems/";
    }
}

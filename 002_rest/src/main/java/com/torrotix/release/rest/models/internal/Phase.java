package com.torrotix.release.rest.models.internal;

import com.torrotix.release.rest.framework.ClientDescribed;

/**
 * A phase of a release.
 */
public class Phase extends ClientDescribed<Phase> {
    public Phase() {
        path = "/phases/";
    }
}

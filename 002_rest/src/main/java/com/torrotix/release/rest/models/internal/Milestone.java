package com.torrotix.release.rest.models.internal;

import com.torrotix.release.rest.framework.ClientDescribed;

/**
 * A milestone of a release.
 */
public class Milestone extends ClientDescribed<Milestone> {
    public Milestone() {
        path = "/milestones/";
    }
}

/*
 * Client model of a release lifecycle at /lifecycleModels/; DEFAULT_LIFECYCLE is a reference
 * carrying only a fixed id.
 */
package com.torrotix.release.rest.models.internal;

import com.torrotix.release.rest.framework.ClientDescribed;

/**
 * The lifecycle model of a release.
 */
public class Lifecycle extends ClientDescribed<Lifecycle> {
    public static final Lifecycle DEFAULT_LIFECYCLE = new Lifecycle().id("00000000-0000-0000-0000-000000000006");

    public Lifecycle() {
        path = "/lifecycleModels/";
    }
}

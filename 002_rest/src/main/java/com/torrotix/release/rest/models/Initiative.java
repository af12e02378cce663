package com.torrotix.release.rest.models;

import com.torrotix.release.rest.framework.ClientDescribed;

/**
 * An initiative that changes belong to.
 */
public class Initiative extends ClientDescribed<Initiative> {
    public Initiative() {
        path = "/initiatives/";
    }
}

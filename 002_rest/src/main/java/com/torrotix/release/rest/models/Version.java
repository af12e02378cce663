package com.torrotix.release.rest.models;

import com.torrotix.release.rest.framework.ClientNamed;

/**
 * A version of an application.
 */
public class Version extends ClientNamed<Version> {
    public Version() {
        path = "/versions/";
    }
}

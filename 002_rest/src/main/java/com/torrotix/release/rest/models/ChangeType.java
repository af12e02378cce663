package com.torrotix.release.rest.models;

import com.torrotix.release.rest.framework.ClientNamed;

/**
 * The type of a change.
 */
public class ChangeType extends ClientNamed<ChangeType> {
    public ChangeType() {
        path = "/changeTypes/";
    }
}

package com.torrotix.release.rest.models.internal;

import com.torrotix.release.rest.framework.ClientEntity;

/**
 * A gate exemption of a release.
 */
public class Exemption extends ClientEntity<Exemption> {
    public Exemption() {
        path = "/exemptions/";
    }
}

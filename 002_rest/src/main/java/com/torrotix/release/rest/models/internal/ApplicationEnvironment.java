package com.torrotix.release.rest.models.internal;

import com.torrotix.release.rest.framework.ClientNamed;

/**
 * The mapping between an application and an environment.
 */
public class ApplicationEnvironment extends ClientNamed<ApplicationEnvironment> {
    public ApplicationEnvironment() {
        path = "/applicationEnvironments/";
    }
}

/*
 * Authorization realm subtype whose protected constructor presets the built-in internal
 * authorization module class name.
 */
package com.torrotix.release.rest.models;

public class BuiltInAuthorizationRealm extends AuthorizationRealm<BuiltInAuthorizationRealm> {
    protected BuiltInAuthorizationRealm() {
        this.authorizationModuleClassName = "com.torrotix.security.authorization.internal.InternalAuthorizationModule";
    }
}

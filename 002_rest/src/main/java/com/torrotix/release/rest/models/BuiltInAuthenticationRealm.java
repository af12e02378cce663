/*
 * Authentication realm subtype whose constructor presets the built-in internal login module class
 * name.
 */
package com.torrotix.release.rest.models;

public class BuiltInAuthenticationRealm extends AuthenticationRealm<BuiltInAuthenticationRealm> {
    public BuiltInAuthenticationRealm() {
        this.loginModuleClassName = "com.torrotix.security.authentication.internal.InternalLoginModule";
    }
}

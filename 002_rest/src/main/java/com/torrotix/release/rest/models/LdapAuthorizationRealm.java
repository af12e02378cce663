/*
 * Authorization realm preset to the LDAP authorization module class name.
 */
package com.torrotix.release.rest.models;

public class LdapAuthorizationRealm extends AuthorizationRealm<LdapAuthorizationRealm> {
    public LdapAuthorizationRealm() {
        this.authorizationModuleClassName = "com.torrotix.security.authorization.ldap.LdapAuthorizationModule";
    }
}

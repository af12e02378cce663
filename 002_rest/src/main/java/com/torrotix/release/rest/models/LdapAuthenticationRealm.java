/*
 * Authentication realm preset to the LDAP login module class, so a new one needs only a name.
 */
package com.torrotix.release.rest.models;

public class LdapAuthenticationRealm extends AuthenticationRealm<LdapAuthenticationRealm> {
    public LdapAuthenticationRealm() {
        this.loginModuleClassName = "com.torrotix.security.authentication.ldap.LdapLoginModule";
    }
}

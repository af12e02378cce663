/*
 * Client model for an authentication token under /authtoken/. Each private field has a getter and
 * a fluent setter that returns this, and the read-only token string is exposed through
 * getTokenString.
 */
package com.torrotix.release.rest.models;

import com.torrotix.release.rest.framework.ClientEntity;
import com.torrotix.release.rest.framework.JsonReadOnly;

public class AuthenticationToken extends ClientEntity<AuthenticationToken> {
    private User user;
    private String description;
    private Long expiration;
    private String sysUser;
    private String host;
    
    @JsonReadOnly
    public String token;
   
	/**
	 * The defaults are an empty description and host and no user or system user. Expiration
	 * defaults to Long.MAX_VALUE, the largest long, so a token built without expiration(...)
	 * carries that maximal value.
	 */
	public AuthenticationToken() {
		path = "/authtoken/";
		user = null;
        description = "";
        expiration = Long.MAX_VALUE;
        sysUser = null;
        host = "";
	}

    public User getUser() {
        return user;
    }
    
    public AuthenticationToken user(User user) {
        this.user = user;
        return this;
    }

    public String getDescription() {
        return description;
    }
    
    public AuthenticationToken description(String descr) {
        this.description = descr;
        return this;
    }

    public Long getExpiration() {
        return expiration;
    }
    
    public AuthenticationToken expiration(Long expires) {
        this.expiration = expires;
        return this;
    }

    public String getSysUser() {
        return sysUser;
    }
    
    public AuthenticationToken sysUser(String sysUser) {
        this.sysUser = sysUser;
        return this;
    }
    
    public String getTokenString() {
        return token;
    }
    
    public String getHost() {
        return host;
    }
    
    public AuthenticationToken host(String host) {
        this.host = host;
        return this;
    }
}

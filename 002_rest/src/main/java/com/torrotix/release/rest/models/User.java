package com.torrotix.release.rest.models;

import com.torrotix.release.rest.framework.ClientNamed;

/**
 * A user of the release server.
 */
public class User extends ClientNamed<User> {
    public User() {
        path = "/users/";
    }
}

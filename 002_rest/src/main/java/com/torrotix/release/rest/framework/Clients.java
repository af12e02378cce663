/*
 * Static factories that return a fresh, unsaved model on each call, so a caller can start a fluent
 * chain without naming a constructor.
 */
package com.torrotix.release.rest.framework;

import com.torrotix.release.rest.models.Change;
import com.torrotix.release.rest.models.Release;
import com.torrotix.release.rest.models.Role;

/**
 * New, empty client models.
 */
public class Clients {
    public static Release release() {
        return new Release();
    }

    public static Role role() {
        return new Role();
    }

    public static Change change() {
        return new Change();
    }
}

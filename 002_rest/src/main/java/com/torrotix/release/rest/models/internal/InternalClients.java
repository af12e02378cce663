package com.torrotix.release.rest.models.internal;

/**
 * New, empty client models of the internal entities.
 */
public class InternalClients {
    public static TaskTag taskTag() {
        return new TaskTag();
    }
}

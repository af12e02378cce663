/*
 * Adds a description to a named entity; description(null) records the name in nulls through
 * handleNull, so it is sent as an explicit null.
 */
package com.torrotix.release.rest.framework;

/**
 * A named entity with a description.
 */
public class ClientDescribed<T extends ClientDescribed> extends ClientNamed<T> {
    public String description;

    public String getDescription() {
        return description;
    }

    public T description(String description) {
        handleNull(description, "description");
        this.description = description;
        return (T) this;
    }
}

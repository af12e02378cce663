/*
 * Pairs an id with a display name. Items are ordered by name, then by id, and equals and hashCode
 * use the same two fields, so sorted and hashed collections treat items alike.
 */
package com.torrotix.urelease.plugin.rtc.plain.api.models;

/**
 * An id and name pair, sorted by name, then id.
 */
public class RTCItem implements Comparable<RTCItem> {

    private final String id;
    private final String name;

    public RTCItem(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int compareTo(RTCItem other) {
        // Both fields must be non-null here and in equals and hashCode. When names are equal the
        // id decides: two New statuses from bugWorkflow and taskWorkflow sort with bugWorkflow
        // first.
        int byName = name.compareTo(other.name);
        return byName != 0 ? byName : id.compareTo(other.id);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof RTCItem && id.equals(((RTCItem) other).id) && name.equals(((RTCItem) other).name);
    }

    @Override
    public int hashCode() {
        return id.hashCode() * 31 + name.hashCode();
    }
}

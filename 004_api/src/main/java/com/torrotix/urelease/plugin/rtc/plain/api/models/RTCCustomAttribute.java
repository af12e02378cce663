package com.torrotix.urelease.plugin.rtc.plain.api.models;

/**
 * The display value of a custom attribute of a work item.
 */
public class RTCCustomAttribute {

    private final String name;
    private final String value;
    private final String type;
    private final boolean unassigned;

    public RTCCustomAttribute(String name, String value, String type) {
        this(name, value, type, false);
    }

    /**
     * @param unassigned true when the value is the literal that stands for no value
     */
    public RTCCustomAttribute(String name, String value, String type, boolean unassigned) {
        this.name = name;
        this.value = value;
        this.type = type;
        this.unassigned = unassigned;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public String getType() {
        return type;
    }

    public boolean isUnassigned() {
        return unassigned;
    }
}

package com.torrotix.release.rest.models;

/**
 * One value that a property definition allows, with its label.
 */
public class PropDefAllowedValue {
    public String value;
    public String label;

    public PropDefAllowedValue setValue(String value) {
        this.value = value;
        return this;
    }

    public PropDefAllowedValue setLabel(String label) {
        this.label = label;
        return this;
    }
}

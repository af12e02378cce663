/*
 * Plain mutable holder for one property definition, with getters for name and value and a setter
 * for each field that returns this, so a definition can be built in one chain.
 */
package com.torrotix.release.rest.models.internal;

import com.torrotix.release.rest.models.PropDefAllowedValue;

import java.util.List;

/**
 * The definition of one property of a property sheet: its type, name and default value.
 */
public class PropDef {
    public String name;
    public String label;
    public String type;
    public String value;
    public String pattern;
    /**
     * Primitive, so a definition built without setRequired or setHidden is optional and visible by
     * default.
     */
    public boolean required;
    public boolean hidden;
    /**
     * Null until setAllowedValues is called; the setter stores the caller's list itself, so later
     * changes to that list show here.
     */
    public List<PropDefAllowedValue> allowedValues;

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public PropDef setName(String name) {
        this.name = name;
        return this;
    }

    public PropDef setLabel(String label) {
        this.label = label;
        return this;
    }

    public PropDef setType(String type) {
        this.type = type;
        return this;
    }

    public PropDef setValue(String value) {
        this.value = value;
        return this;
    }

    public PropDef setPattern(String pattern) {
        this.pattern = pattern;
        return this;
    }

    public PropDef setRequired(boolean required) {
        this.required = required;
        return this;
    }

    public PropDef setHidden(boolean hidden) {
        this.hidden = hidden;
        return this;
    }

    public PropDef setAllowedValues(List<PropDefAllowedValue> allowedValues) {
        this.allowedValues = allowedValues;
        return this;
    }
}

package com.torrotix.release.rest.models.internal;

import java.util.List;

/**
 * A property sheet definition: the property definitions of one task.
 */
public class PropSheetDef {
    public List<PropDef> propDefs;

    public List<PropDef> getPropDefs() {
        return propDefs;
    }

    public PropSheetDef setPropDefs(List<PropDef> propDefs) {
        this.propDefs = propDefs;
        return this;
    }
}

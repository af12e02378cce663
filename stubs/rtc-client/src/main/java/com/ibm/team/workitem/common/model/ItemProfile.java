/*
 * STAND-IN for the com.ibm.team plain Java client API, which no registry we reach serves. Only
 * what RTCClientHelper calls; a real installation replaces this module with the real client jars.
 */
package com.ibm.team.workitem.common.model;

import com.ibm.team.process.common.IIteration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * The properties to load with an item.
 */
public final class ItemProfile<T> {
    public static final ItemProfile<IIteration> ITERATION_DEFAULT = new ItemProfile<IIteration>(Collections.<String>emptyList());

    private final List<String> properties;

    public ItemProfile(Collection<String> properties) {
        this.properties = new ArrayList<String>(properties);
    }

    public ItemProfile<T> createExtension(Collection<String> moreProperties) {
        ItemProfile<T> extension = new ItemProfile<T>(properties);
        extension.properties.addAll(moreProperties);
        return extension;
    }
}

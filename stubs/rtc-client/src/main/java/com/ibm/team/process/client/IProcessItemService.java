/*
 * STAND-IN for the com.ibm.team plain Java client API, which no registry we reach serves. Only
 * what RTCClientHelper calls; a real installation replaces this module with the real client jars.
 */
package com.ibm.team.process.client;

import java.util.Collection;
import java.util.List;
import org.eclipse.core.runtime.IProgressMonitor;

public interface IProcessItemService {
    /**
     * @param properties null for all
     */
    List findAllProjectAreas(Collection<String> properties, IProgressMonitor monitor);
}

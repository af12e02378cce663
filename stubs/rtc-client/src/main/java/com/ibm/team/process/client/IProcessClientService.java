/*
 * STAND-IN for the com.ibm.team plain Java client API, which no registry we reach serves. Only
 * what RTCClientHelper calls; a real installation replaces this module with the real client jars.
 */
package com.ibm.team.process.client;

import com.ibm.team.process.common.IProcessArea;
import java.net.URI;
import java.util.Collection;
import org.eclipse.core.runtime.IProgressMonitor;

public interface IProcessClientService {
    /**
     * @param processAreaUri the process area's name as a URI
     */
    IProcessArea findProcessArea(URI processAreaUri, Collection<String> properties, IProgressMonitor monitor);
}

/*
 * STAND-IN for the com.ibm.team plain Java client API, which no registry we reach serves. Only
 * what RTCClientHelper calls; a real installation replaces this module with the real client jars.
 */
package com.ibm.team.workitem.common.model;

import com.ibm.team.links.common.IReference;
import java.util.List;

public interface IWorkItemReferences {
    List<IReference> getReferences(String endPoint);
}

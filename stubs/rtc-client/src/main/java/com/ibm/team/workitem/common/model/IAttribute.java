/*
 * STAND-IN for the com.ibm.team plain Java client API, which no registry we reach serves. Only
 * what RTCClientHelper calls; a real installation replaces this module with the real client jars.
 */
package com.ibm.team.workitem.common.model;

import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.workitem.common.IAuditableCommon;
import org.eclipse.core.runtime.IProgressMonitor;

public interface IAttribute extends IAttributeHandle, IAuditable {
    String getIdentifier();

    String getDisplayName();

    boolean isBuiltIn();

    /**
     * @return the identifier of the literal that stands for no value, for an enumeration
     */
    Object getNullValue(IAuditableCommon auditableCommon, IProgressMonitor monitor);
}

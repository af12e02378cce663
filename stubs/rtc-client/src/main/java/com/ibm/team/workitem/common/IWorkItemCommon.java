/*
 * STAND-IN for the com.ibm.team plain Java client API, which no registry we reach serves. Only
 * what RTCClientHelper calls; a real installation replaces this module with the real client jars.
 */
package com.ibm.team.workitem.common;

import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.workitem.common.model.IAttribute;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.IWorkItemReferences;
import com.ibm.team.workitem.common.workflow.ICombinedWorkflowInfos;
import java.util.List;
import org.eclipse.core.runtime.IProgressMonitor;

public interface IWorkItemCommon {
    IWorkItemReferences resolveWorkItemReferences(IWorkItem workItem, IProgressMonitor monitor);

    ICombinedWorkflowInfos findCombinedWorkflowInfos(IProjectAreaHandle projectArea, IProgressMonitor monitor);

    List<IAttribute> findAttributes(IProjectAreaHandle projectArea, IProgressMonitor monitor);
}

/*
 * STAND-IN for the com.ibm.team plain Java client API, which no registry we reach serves. Only
 * what RTCClientHelper calls; a real installation replaces this module with the real client jars.
 */
package com.ibm.team.workitem.client;

import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.workitem.common.IWorkItemCommon;
import com.ibm.team.workitem.common.model.IAttribute;
import com.ibm.team.workitem.common.model.IAttributeHandle;
import com.ibm.team.workitem.common.model.ICategory;
import com.ibm.team.workitem.common.model.IEnumeration;
import com.ibm.team.workitem.common.model.ISeverity;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.IWorkItemType;
import com.ibm.team.workitem.common.model.ItemProfile;
import com.ibm.team.workitem.common.workflow.IWorkflowInfo;
import java.util.List;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * These lookups declare no TeamRepositoryException here, whereas the real client's methods declare
 * it for server failures.
 */
public interface IWorkItemClient extends IWorkItemCommon {
    IQueryClient getQueryClient();

    IWorkItem findWorkItemById(int id, ItemProfile<IWorkItem> profile, IProgressMonitor monitor);

    IWorkflowInfo findWorkflowInfo(IWorkItem workItem, IProgressMonitor monitor);

    IAttribute findAttribute(IProjectAreaHandle projectArea, String identifier, IProgressMonitor monitor);

    IEnumeration resolveEnumeration(IAttributeHandle attribute, IProgressMonitor monitor);

    IWorkItemType findWorkItemType(IProjectAreaHandle projectArea, String identifier, IProgressMonitor monitor);

    List<IWorkItemType> findWorkItemTypes(IProjectAreaHandle projectArea, IProgressMonitor monitor);

    List<ICategory> findCategories(IProjectAreaHandle projectArea, ItemProfile<ICategory> profile, IProgressMonitor monitor);

    List<ISeverity> findSeverities(IProjectAreaHandle projectArea, IProgressMonitor monitor);
}

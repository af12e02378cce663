/*
 * STAND-IN for the com.ibm.team plain Java client API, which no registry we reach serves. Only
 * what RTCClientHelper calls; a real installation replaces this module with the real client jars.
 */
package com.ibm.team.workitem.client;

import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.ItemProfile;
import com.ibm.team.workitem.common.query.IQueryDescriptor;
import com.ibm.team.workitem.common.query.IQueryResult;
import com.ibm.team.workitem.common.query.IResolvedResult;
import com.ibm.team.workitem.common.query.IResult;
import java.util.List;
import org.eclipse.core.runtime.IProgressMonitor;

public interface IQueryClient {
    List<IQueryDescriptor> findPersonalQueries(IProjectAreaHandle projectArea, IContributorHandle owner, String itemType,
            ItemProfile<IQueryDescriptor> profile, IProgressMonitor monitor);

    List<IQueryDescriptor> findSharedQueries(IProjectAreaHandle projectArea, List<IAuditableHandle> sharingTargets,
            String itemType, ItemProfile<IQueryDescriptor> profile, IProgressMonitor monitor);

    IQueryResult<IResolvedResult<IWorkItem>> getResolvedQueryResults(IQueryDescriptor query, ItemProfile<IWorkItem> profile);

    IQueryResult<IResult> getQueryResults(IQueryDescriptor query);
}

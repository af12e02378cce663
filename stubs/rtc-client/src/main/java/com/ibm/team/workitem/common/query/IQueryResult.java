/*
 * STAND-IN for the com.ibm.team plain Java client API, which no registry we reach serves. Only
 * what RTCClientHelper calls; a real installation replaces this module with the real client jars.
 */
package com.ibm.team.workitem.common.query;

import org.eclipse.core.runtime.IProgressMonitor;

public interface IQueryResult<T> {
    boolean hasNext(IProgressMonitor monitor);

    T next(IProgressMonitor monitor);

    ResultSize getResultSize(IProgressMonitor monitor);

    /**
     * @param limit the most results to give
     */
    void setLimit(int limit);
}

/*
 * STAND-IN for the com.ibm.team plain Java client API, which no registry we reach serves. Only
 * what RTCClientHelper calls; a real installation replaces this module with the real client jars.
 */
package com.ibm.team.repository.client;

import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.TeamRepositoryException;
import org.eclipse.core.runtime.IProgressMonitor;

public interface ITeamRepository {
    void registerLoginHandler(ILoginHandler2 loginHandler);

    /**
     * Logs in with the credentials the login handler gives.
     *
     * @throws TeamRepositoryException when the credentials are refused
     */
    void login(IProgressMonitor monitor) throws TeamRepositoryException;

    void logout();

    /**
     * @return the service of the given interface
     */
    Object getClientLibrary(Class<?> library);

    IContributor loggedInContributor();

    IItemManager itemManager();
}

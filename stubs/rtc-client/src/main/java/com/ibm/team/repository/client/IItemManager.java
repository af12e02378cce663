/*
 * STAND-IN for the com.ibm.team plain Java client API, which no registry we reach serves. Only
 * what RTCClientHelper calls; a real installation replaces this module with the real client jars.
 */
package com.ibm.team.repository.client;

import com.ibm.team.repository.common.IItemHandle;
import java.util.List;
import org.eclipse.core.runtime.IProgressMonitor;

public interface IItemManager {
    IItemHandle fetchCompleteItem(IItemHandle handle, int flags, IProgressMonitor monitor);

    List fetchCompleteItems(List handles, int flags, IProgressMonitor monitor);
}

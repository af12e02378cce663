/*
 * STAND-IN for the com.ibm.team plain Java client API, which no registry we reach serves. Only
 * what RTCClientHelper calls; a real installation replaces this module with the real client jars.
 */
package com.ibm.team.workitem.common.query;

import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.workitem.common.model.ItemProfile;
import java.util.Collections;

public interface IQueryDescriptor extends IAuditable {
    ItemProfile<IQueryDescriptor> FULL_PROFILE = new ItemProfile<IQueryDescriptor>(Collections.<String>emptyList());

    String getName();
}

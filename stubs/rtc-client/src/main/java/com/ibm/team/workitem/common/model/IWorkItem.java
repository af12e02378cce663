/*
 * STAND-IN for the com.ibm.team plain Java client API, which no registry we reach serves. Only
 * what RTCClientHelper calls; a real installation replaces this module with the real client jars.
 */
package com.ibm.team.workitem.common.model;

import com.ibm.team.process.common.IIterationHandle;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.IAuditable;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public interface IWorkItem extends IAuditable {
    String SEVERITY_PROPERTY = "internalSeverity";
    String STATE_PROPERTY = "internalState";
    String TARGET_PROPERTY = "target";
    String CATEGORY_PROPERTY = "category";
    List<String> CUSTOM_ATTRIBUTE_PROPERTIES = Collections.singletonList("customAttributes");
    ItemProfile<IWorkItem> SMALL_PROFILE = new ItemProfile<IWorkItem>(Arrays.asList("id", "summary", "modified"));

    int getId();

    IProjectAreaHandle getProjectArea();

    String getHTMLSummary();

    Date modified();

    ICategoryHandle getCategory();

    IIterationHandle getTarget();

    Identifier<IState> getState2();

    Identifier<ISeverity> getSeverity();

    /**
     * @return the identifier of the work item's type
     */
    String getWorkItemType();

    List<IAttributeHandle> getCustomAttributes();

    boolean hasAttribute(IAttribute attribute);

    Object getValue(IAttribute attribute);
}

package com.torrotix.release.rest.models.internal;

import com.torrotix.release.rest.framework.ClientDescribed;

/**
 * A segment of a deployment being executed.
 */
public class SegmentExecution extends ClientDescribed<SegmentExecution> {
    public TaskExecution[] tasks;

    public SegmentExecution() {
        path = "/segmentExecutions/";
    }
}

package com.torrotix.release.rest.models.internal;

import com.torrotix.release.rest.framework.ClientDescribed;

/**
 * A checkpoint of a deployment being executed.
 */
public class CheckpointExecution extends ClientDescribed<CheckpointExecution> {
    public CheckpointExecution() {
        path = "/checkpointExecutions/";
    }
}

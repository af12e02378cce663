package com.torrotix.release.rest.models.internal;

import com.torrotix.release.rest.framework.ClientDescribed;

/**
 * A checkpoint of a deployment plan.
 */
public class CheckpointPlan extends ClientDescribed<CheckpointPlan> {
    public CheckpointPlan() {
        path = "/checkpointPlans/";
    }
}

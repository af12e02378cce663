package com.torrotix.release.rest.models.internal;

import com.torrotix.release.rest.framework.ClientDescribed;

/**
 * A segment of a deployment plan.
 */
public class SegmentPlan extends ClientDescribed<SegmentPlan> {
    public SegmentPlan() {
        path = "/segmentPlans/";
    }
}

package com.torrotix.release.rest.models.internal;

import com.torrotix.release.rest.framework.ClientDescribed;

/**
 * A deployment scheduled for a release.
 */
public class ScheduledDeployment extends ClientDescribed<ScheduledDeployment> {
    public ScheduledDeployment() {
        path = "/scheduledDeployments/";
    }
}

package com.torrotix.release.rest.models;

import com.torrotix.release.rest.framework.ClientDescribed;

/**
 * The notification scheme of a release.
 */
public class NotificationScheme extends ClientDescribed<NotificationScheme> {
    public NotificationScheme() {
        path = "/notificationSchemes/";
    }
}

/*
 * Models one version of a task attachment, whose download builds its URL from this version's id
 * and the owning attachment's file name.
 */
package com.torrotix.release.rest.models.internal;

import com.jayway.restassured.RestAssured;
import com.torrotix.release.rest.framework.ClientDescribed;
import com.torrotix.release.rest.framework.JsonReadOnly;

public class TaskAttachmentVersion extends ClientDescribed<TaskAttachmentVersion>{

    @JsonReadOnly
    TaskAttachment taskAttachment;

    public TaskAttachmentVersion()
    {
        path = "/taskAttachmentVersions/";
    }

    public byte[] download() {
        // Requires taskAttachment to be set, or this throws NullPointerException.
        return RestAssured.get(path + "download/" + id + "/" + taskAttachment.fileName).asByteArray();
    }
}

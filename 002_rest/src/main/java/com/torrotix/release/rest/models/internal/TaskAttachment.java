package com.torrotix.release.rest.models.internal;

import com.jayway.restassured.RestAssured;
import com.jayway.restassured.mapper.ObjectMapper;
import com.torrotix.release.rest.framework.ClientEntity;
import com.torrotix.release.rest.framework.JsonReadOnly;

import java.io.File;

/**
 * A file attached to a task. The file, task and description are set fluently here; the other
 * fields are marked read-only.
 */
public class TaskAttachment extends ClientEntity<TaskAttachment>{
    @JsonReadOnly
    public String fileName;
    @JsonReadOnly
    public String description;
    @JsonReadOnly
    private String taskId;
    @JsonReadOnly
    private Long size;
    @JsonReadOnly
    private int currentVersion;
    @JsonReadOnly
    private TaskAttachmentVersion[] versions;
    @JsonReadOnly
    private String username;
    @JsonReadOnly
    private String userId;
    @JsonReadOnly
    private File file;

    public TaskAttachment()
    {
        path = "/taskAttachments/";
    }

    /** Set (or overwrite) the file of a attachment.
     *
     *  @param f the file to attach
     *
     *  @return this object with the file set
     */
    public TaskAttachment file(File f)
    {
        this.file = f;
        return this;
    }

    /** Set a task for Attachment
     *
     *   @param task the Task to set
     *
     *   @return this object with the task set
     */
    public TaskAttachment task(Task task)
    {
        this.taskId = task.getId();
        return this;
    }

    public TaskAttachment task(String taskId)
    {
        this.taskId = taskId;
        return this;
    }

    public TaskAttachment description(String description)
    {
        this.description = description;
        return this;
    }

    /** Save an attachment.
     *  The file is uploaded as multipart form data instead of the usual JSON save.
     *
     *   @return this object
     */
    @Override
    public TaskAttachment save()
    {
        // An empty description is sent when none was set, so the "description" part always has a
        // value.
        if(description == null){
            description = "";
        }

        // Transfer attachment using multi-part HTTP.
        RestAssured.given().contentType("multipart/form-data")
        .multiPart("description", description)
        .multiPart("modelID", taskId)
        .multiPart("fileName", file.getName())
        .multiPart("file", file)
        .expect().statusCode(200) // Can change to pass in values that will make this statusCode checking more general
        .when().post(path + "importAttachment");
        return this;
    }

    /**
     * Uploads a new file as a version of this saved attachment, so it posts against id rather than
     * taskId. This object's description goes with it.
     */
    public void addVersion(File f)
    {
        if(description == null){
            description = "";
        }
        // Transfer new version using multi-part HTTP.
        RestAssured.given().contentType("multipart/form-data")
        .multiPart("description", description)
        .multiPart("modelID", id)
        .multiPart("file", f)
        .expect().statusCode(200) // Can change to pass in values that will make this statusCode checking more general
        .when().post(path + id + "/newVersion");
    }

    public byte[] download() {
        // taskId and fileName must both be set; for example, "t1" and "a.txt" give
        // "/taskAttachments/t1/a.txt".
        return RestAssured.get(path + taskId + "/" + fileName).asByteArray();
    }

    protected TaskAttachment[] getAttachmentsForTask(String id)
    {
        return RestAssured.get(path + "forTask/" + id).as(TaskAttachment[].class, ObjectMapper.GSON);
    }
    public TaskAttachmentVersion[] getVersions()
    {
        // Versions are read from the taskAttachmentVersions resource, not from this attachment's
        // path.
        return  RestAssured.get("taskAttachmentVersions/forAttachment/" + id).as(TaskAttachmentVersion[].class, ObjectMapper.GSON);
    }
}

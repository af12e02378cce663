package com.torrotix.release.rest.models.internal;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.jayway.restassured.RestAssured;
import com.jayway.restassured.http.ContentType;
import com.jayway.restassured.internal.mapper.ObjectMapperType;
import com.jayway.restassured.response.Response;
import com.torrotix.release.rest.framework.JsonReadOnly;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Lifecycle actions such as claim, start, complete, skip, fail and reopen are bare PUTs on this
 * task's id. They neither check the response status nor reload this object.
 */
public class TaskExecution extends Task<TaskExecution> {
    public static enum Status {PLANNED, OPEN, EXECUTING, CLOSED}
    public static enum ExternalStatus {PLANNED, OPEN, EXECUTING, CLOSED}
    public static enum Result {SUCCESS, FAILURE, SKIPPED, NOT_APPLICABLE}
    public static enum ExternalResult {NONE, SUCCEEDED, CANCELED, FAULTED}

    /**
     * Kept as strings set from the enums through toString(), so the stored value is the constant
     * name, e.g. "CLOSED".
     */
    public String status;
    public String result;
    public String externalResult;
    public String externalStatus;
    public TaskExecutionUpdate[] taskUpdates;
    @JsonReadOnly
    public Boolean isReady;
    @JsonReadOnly
    public Long lastRefresh;
    @JsonReadOnly
    public Boolean syncProperties;
    @JsonReadOnly
    public Boolean isApplicable;
    @JsonReadOnly
    public TaskExecution[] prerequisites;
    @JsonReadOnly
    public CheckpointExecution checkpointExecution;
    @JsonReadOnly
    public TaskExecution relatedTask;
    @JsonReadOnly
    public Long startTimeActual;
    @JsonReadOnly
    public Long startTimePlanned;
    @JsonReadOnly
    public Long startTimeEstimated;
    @JsonReadOnly
    public Long endTimeActual;

    public TaskExecution()
    {
        path = "/taskExecutions/";
    }

    public boolean isSucceded()
    {
        // A task with no result yet counts as succeeded. Only a non-null result other than
        // "SUCCESS" gives false.
        if(result != null) {
            return result.equals(TaskExecution.Result.SUCCESS.toString());
        }
        return true;
    }

    /**
     * @param status Set the status of a task execution
     * @return this object with the status set
     */
    public TaskExecution setStatus(Status status)
    {
        return status(status);
    }

    /**
     * @param status Set the status of a task execution
     * @return this object with the status set
     */
    public TaskExecution status(Status status)
    {
        // status must not be null, or toString() throws NullPointerException. The same holds for
        // result, externalResult and externalStatus.
        this.status = status.toString();
        return this;
    }

    /**
     * @param updates Set array of tasks updated
     * @return this object with the TaskUpdates set
     */
    public TaskExecution taskUpdates(TaskExecutionUpdate[] updates) {
        // The array is stored as given, not copied, so later changes to it show here.
        this.taskUpdates = updates;
        return this;
    }

    public TaskExecution setTaskUpdate(TaskExecutionUpdate[] updates)
    {
        taskUpdates(updates);
        return this;
    }

    public TaskExecutionUpdate[] getTaskUpdates() {
        return this.taskUpdates;
    }

    /**
     * @param result Set the result of a task execution
     * @return this object with the result set
     */
    public TaskExecution setResult(Result result)
    {
        return result(result);
    }

    /**
     * @param result Set the result of a task execution
     * @return this object with the result set
     */
    public TaskExecution result(Result result)
    {
        this.result = result.toString();
        return this;
    }

    /**
     * @param externalResult Set the result of a task execution
     * @return this object with the result set
     */
    public TaskExecution externalResult(ExternalResult externalResult)
    {
        this.externalResult = externalResult.toString();
        return this;
    }

    /**
     * @param externalResult Set the result of a task execution
     * @return this object with the result set
     */
    public TaskExecution setExternalResult(ExternalResult externalResult)
    {
        return externalResult(externalResult);
    }

    /**
     * @param externalStatus Set the status of a task execution
     * @return this object with the status set
     */
    public TaskExecution externalStatus(ExternalStatus externalStatus)
    {
        this.externalStatus = externalStatus.toString();
        return this;
    }

    /**
     * @param externalStatus Set the status of a task execution
     * @return this object with the status set
     */
    public TaskExecution setExternalStatus(ExternalStatus externalStatus)
    {
        return externalStatus(externalStatus);
    }

    /**
     * @return this tasks external result as a String
     */
    public String getExternalResult()
    {
        return this.externalResult;
    }

    /**
     * @return this tasks external status as a String
     */
    public String getExternalStatus()
    {
        return this.externalStatus;
    }

    /**
     * Set one or more tasks as prerequisite to this taskExecution.
     * Expects a status code of 200.
     *
     * @param prerequisites a list of Tasks that will become the prerequisites of this task
     *
     * @return this task with prerequisites
     */
    public TaskExecution addPrerequisites(TaskExecution...prerequisites)
    {
        return addPrerequisites(200, prerequisites);
    }

    /**
     * Set one or more tasks as prerequisite to this taskExecution.
     * Uses the provided status code as an expectation.
     *
     * @param statusCode the expected statusCode from the request
     * @param prerequisites a list of Tasks that will become the prerequisites of this task
     *
     * @return this task with prerequisites
     */
    public TaskExecution addPrerequisites(int statusCode, TaskExecution... prerequisites)
    {
        // Builds an id array such as ["a","b"], so every prerequisite must already have an id. The
        // result of get() is returned rather than this.
        JsonArray ids = new JsonArray();

        for(TaskExecution prereq : prerequisites)
            ids.add(new JsonPrimitive(prereq.getId()));

        String json = ids.toString();

        RestAssured.given().body(json).expect().statusCode(statusCode)
                .post(path(id) + "/prerequisites");
        return this.get();
    }

    /**
     * Remove one or more tasks as prerequisites from this task
     *
     * @param prerequisites a list of Tasks to remove
     *
     * @return this model
     */
    public TaskExecution removePrerequisites(TaskExecution...prerequisites)
    {
        JsonArray ids = new JsonArray();

        for(TaskExecution prereq : prerequisites)
            ids.add(new JsonPrimitive(prereq.getId()));

        String json = ids.toString();

        // Unlike addPrerequisites, no status code is expected here, so the response goes unchecked
        // before get().
        RestAssured.given().body(json).delete(path(id) + "/prerequisites");

        return this.get();
    }

    /**
     * Claim a task
     *
     * @return this object
     */
    public TaskExecution claim()
    {
        RestAssured.given().put(path(id) + "/claim");
        return this;
    }

    /**
     * Start work on a task.
     *
     * @return this object
     */
    public TaskExecution start()
    {
        RestAssured.given().put(path(id) + "/start");
        return this;
    }

    /**
     * Start a task, expecting a 403 Forbidden response
     *
     * @return this object
     */
    public TaskExecution startExpectForbidden()
    {

        // This is the only lifecycle call that asserts a status: the start must be refused with
        // 403.
        RestAssured.given().expect().statusCode(403).when().put(path(id) + "/start");
        return this;
    }

    /**
     * Start work on task by overriding unclosed prereqs
     *
     * @return this object
     */
    public TaskExecution startOverride()
    {
        RestAssured.given().put(path(id) + "/startOverride");
        return this;
    }

    /**
     * Mark a task as complete
     *
     * @return this object
     */
    public TaskExecution complete()
    {
        RestAssured.given().put(path(id) + "/complete");
        return this;
    }

    /**
     * Mark a task as complete regardless of its prereqs
     *
     * @return this object
     */
    public TaskExecution completeOverride()
    {
        RestAssured.given().put(path(id) + "/completeOverride");
        return this;
    }

    /**
     * Skip a task
     *
     * @return this object
     */
    public TaskExecution skip()
    {
        RestAssured.given().put(path(id) + "/skip");
        return this;
    }

    /**
     * Skip a task regardless of prereqs
     *
     * @return this object
     */
    public TaskExecution skipOverride()
    {
        RestAssured.given().put(path(id) + "/skipOverride");
        return this;
    }

    /**
     * Reopen a task
     *
     * @return this object
     */
    public TaskExecution reopen()
    {
        RestAssured.given().put(path(id) + "/reopen");
        return this;
    }

    /**
     * Fail a task
     *
     * @return this object
     */
    public TaskExecution fail()
    {
        RestAssured.given().put(path(id) + "/fail");
        return this;
    }

    /**
     * Fail a task regardless of if prereqs are closed
     *
     * @return this object
     */
    public TaskExecution failOverride()
    {
        RestAssured.given().put(path(id) + "/failOverride");
        return this;
    }

    /**
     * Get all executing TaskExecutions for the given integration provider
     *
     * @return Array of TaskExecutions
     */
    public TaskExecution[] getAllExecutingForProvider(String integrationProviderId)
    {
        return query.apply(RestAssured.given()).expect().contentType(ContentType.JSON).when().get(path() + integrationProviderId + "/allExecutingTasks").as(TaskExecution[].class, ObjectMapperType.GSON);
    }

    /**
     * Update executing tasks from an external source.
     */
    public TaskExecution[] saveExecutingTasks(TaskExecution[] executingTasks)
    {
        // Sends the whole array in one PUT and expects 200. The tasks returned are the ones parsed
        // from the response; the given array is not changed.
        Response response = query.apply(RestAssured.given()).body(executingTasks, ObjectMapperType.GSON).expect().statusCode(200).when().put(
                path() + "updateExecutingTasks");

        TaskExecution[] taskExecutions = response.as(arrayClass(), ObjectMapperType.GSON);
        return taskExecutions;
    }

    @Override
    public TaskExecution save()
    {
        log.debug("save()");
        // A task without an id is posted and this object is returned as is. An existing task is
        // put, then re-read with get().
        if (id==null)
        {
            post();
            return this;
        }
        else
        {
            put();
            return get();
        }
    }

    /**
     * Add this task to a segment, expecting the given status code.
     * If a new task shows up in the segment, this object takes its id.
     * @return this object
     */
    public TaskExecution addToSegmentExpectingStatus(SegmentExecution segment, int status)
    {
        // Records the ids already in the segment so the task the post creates can be told apart.
        // segment.tasks must be loaded, not null.
        List<String> taskIds = new ArrayList<String>();
        for(TaskExecution oldTask : segment.tasks)
            taskIds.add(oldTask.id);

        RestAssured.given().expect().statusCode(status).when().post(segment.path(segment.id) +
                "/tasks/" + id);

        // The id is taken only when the segment grew: the first task whose id was not there before
        // becomes this object's id. With 3 tasks before and 3 after, id stays unchanged.
        TaskExecution[] newTasks = segment.get().tasks;
        if(newTasks.length > taskIds.size()) {
            for (TaskExecution newTask : newTasks) {
                if (!taskIds.contains(newTask.id)) {
                    id = newTask.id;
                    return this;
                }
            }
        }

        return this;
    }

    public List<String> getNotApplicableReasons() {

        String[] reasons = query.apply(RestAssured.given()).expect().contentType(ContentType.JSON).when().get(path(id) + "/notApplicableReasons").as(String[].class, ObjectMapperType.GSON);

        // Arrays.asList gives a fixed-size list, so add or remove on it throws
        // UnsupportedOperationException.
        List<String> notApplicableReasons = Arrays.asList(reasons);

        return notApplicableReasons;
    }

    /**
     * @param name String passed as a key value for the generic map for a task
     * @param value String passed as a value for generic map for a task
     * @return this object with the property set
     */
    public TaskExecution addProperty(String name, String value)
    {
        return property(name, value);
    }

    public TaskExecution addRelatedTask(TaskExecution newRelatedTask)
    {
        // newRelatedTask must have an id. The response is not checked before get().
        RestAssured.given().put(path(id) + "/relateTo/" + newRelatedTask.id);
        return this.get();
    }

    /**
     * Creates a BeginOutage task and EndOutage Task and attaches them to the correct segments
     *
     * @param beginTaskSegment The SegmentExecution used to create the Begin Outage Task
     * @param endTaskSegment The SegmentExecution used to create the End Outage Task
     * @param releaseSystem The ReleaseSystem
     * @param outageWindow The outage window of both tasks
     */
    public static void createOutageTasks(SegmentExecution beginTaskSegment, SegmentExecution endTaskSegment, ReleaseSystem releaseSystem, int outageWindow)
    {
        TaskExecution beginTask = new TaskExecution();
        beginTask.releaseSystem(releaseSystem)
                .outageMarkerType(Task.OutageMarkerType.BEGIN)
                .taskType(Task.TaskType.OutageTask)
                .window(outageWindow);

        TaskExecution endTask = new TaskExecution();
        endTask.releaseSystem(releaseSystem)
                .outageMarkerType(Task.OutageMarkerType.END)
                .taskType(Task.TaskType.OutageTask)
                .window(outageWindow);

        // Both tasks are saved first because the request below carries their ids.
        beginTask.save();
        endTask.save();

        JsonArray json = new JsonArray();
        JsonObject beginTaskJson = new JsonObject();
        beginTaskJson.addProperty("taskId", beginTask.getId());
        beginTaskJson.addProperty("segmentId", beginTaskSegment.getId());
        JsonObject endTaskJson = new JsonObject();
        endTaskJson.addProperty("taskId", endTask.getId());
        endTaskJson.addProperty("segmentId", endTaskSegment.getId());

        json.add(beginTaskJson);
        json.add(endTaskJson);

        // Each entry names its own segment, e.g.
        // [{"taskId":b,"segmentId":s1},{"taskId":e,"segmentId":s2}], so one request to the begin
        // segment's path covers both. The response is not checked.
        RestAssured.given()
                .body(json, ObjectMapperType.GSON)
                .post(beginTaskSegment.path() + "createOutageTasks");
    }
}

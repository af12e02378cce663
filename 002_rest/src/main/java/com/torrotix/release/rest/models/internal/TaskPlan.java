package com.torrotix.release.rest.models.internal;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.jayway.restassured.RestAssured;
import com.jayway.restassured.http.ContentType;
import com.jayway.restassured.internal.mapper.ObjectMapperType;
import com.jayway.restassured.response.Response;
import com.torrotix.release.rest.framework.JsonReadOnly;

import java.util.List;

/**
 * Plan-side task under /taskPlans/. It has the same prerequisite, related-task and outage helpers
 * as TaskExecution.
 */
public class TaskPlan extends Task<TaskPlan>{

    @JsonReadOnly
    public SegmentPlan segment;
    @JsonReadOnly
    public TaskExecution[] taskExecutions;
    @JsonReadOnly
    public ScheduledDeployment[] completedScheduledDeployments;
    @JsonReadOnly
    public TaskPlan[] prerequisites;
    @JsonReadOnly
    public TaskPlan relatedTask;

    public TaskPlan() {
        path = "/taskPlans/";
    }

    /**
     * Add multiple prereq tasks as prerequisites to this task
     *
     * @param prerequisites a list of Tasks that will become the prerequisites of this task
     *
     * @return Task prereq.
     */
    public TaskPlan addPrerequisites(TaskPlan...prerequisites) {
        // Every prerequisite needs an id. Neither prerequisite call sets a status expectation, and
        // both return the result of get().
        JsonArray ids = new JsonArray();

        for(TaskPlan prereq : prerequisites)
            ids.add(new JsonPrimitive(prereq.getId()));

        String json = ids.toString();

        RestAssured.given()
                .body(json)
                .post(path(id) + "/prerequisites");
        return this.get();
    }

    /**
     * Remove a prereq task as prerequisite to this task
     *
     * @return Task prereq.
     */
    public TaskPlan removePrerequisites(TaskPlan...prerequisites) {
        JsonArray ids = new JsonArray();

        for(TaskPlan prereq : prerequisites)
            ids.add(new JsonPrimitive(prereq.getId()));

        String json = ids.toString();

        RestAssured.given()
                .body(json)
                .delete(path(id) + "/prerequisites");
        return this.get();
    }

    /**
     * Creates, updates or deletes multiple Task models in one request.
     * The given list is updated with the models returned by the server.
     *
     * @param toCreateOrUpdateOrDelete A list of task models to create/update/delete.
     *
     * @return An array of the synced task models.
     */
    @Override
    public TaskPlan[] sync(List<TaskPlan> toCreateOrUpdateOrDelete) {

        log.debug("put(many)");
        // Sends the whole list in one PUT and expects 200.
        Response response = query.apply(RestAssured.given())
                .body(toCreateOrUpdateOrDelete, ObjectMapperType.GSON)
                .expect().statusCode(200)
                .when().put(path + "sync");
        TaskPlan[] modelsCreated = response.as(arrayClass(), ObjectMapperType.GSON);

        // The returned objects can differ from the objects in the given list,
        // so find them by their externalIds and replace them in the list
        for (int j = 0; j < modelsCreated.length; j++) {
            // Items are matched by externalId, so every item in the list needs a non-null
            // externalId or equals throws. Only the first matching item is replaced, and items
            // with no match stay. Example: list [A(x1), B(x2)] and response [B'(x2)] give [A, B'].
            for (TaskPlan item : toCreateOrUpdateOrDelete){
                if (item.externalId.equals(modelsCreated[j].externalId)) {
                    toCreateOrUpdateOrDelete.set(toCreateOrUpdateOrDelete.indexOf(item), modelsCreated[j]);
                    break;
                }
            }
        }

        // The array comes back in the server's order, which need not match the list.
        return modelsCreated;
    }

    @Override
    public TaskPlan findByExternalId(String externalId, String format) {
        // format is sent as a query parameter and externalId as the last path segment. The
        // response must be JSON.
        Response response = RestAssured.given().queryParam("format", format).expect().contentType(ContentType.JSON).when().get(path + "externalId/" + externalId);
        return response.as(modelClass(), ObjectMapperType.GSON);

    }

    /**
     * Helper function for creating signal/wait tasks
     */
    public static TaskPlan createSignalOrWaitTask(TaskType type, CheckpointPlan checkpointPlan)
    {
        // Only WaitTask gets "Wait for <name>"; every other type gets "Signal <name>". For
        // checkpoint "Go" this gives "Wait for Go" or "Signal Go". The task is saved before it is
        // returned.
        String name = "Signal " + checkpointPlan.name;
        if (type == Task.TaskType.WaitTask)
            name = "Wait for " + checkpointPlan.name;

        return new TaskPlan()
                .name(name)
                .taskType(type)
                .checkpointPlan(checkpointPlan)
                .save();
    }

    /**
     * Helper function for associating two tasks
     */
    public TaskPlan addRelatedTask(TaskPlan newRelatedTask)
    {
        // newRelatedTask must have an id. The response is not checked before get().
        RestAssured.given().put(path(id) + "/relateTo/" + newRelatedTask.id);
        return this.get();
    }

    /**
     * Creates a BeginOutage task and EndOutage Task and attaches them to the correct segments
     *
     * @param beginTaskSegment The SegmentPlan used to create the Begin Outage Task
     * @param endTaskSegment The SegmentPlan used to create the End Outage Task
     * @param releaseSystem The ReleaseSystem
     * @param outageWindow The outage window of both tasks
     */
    public static void createOutageTasks(SegmentPlan beginTaskSegment, SegmentPlan endTaskSegment, ReleaseSystem releaseSystem, int outageWindow)
    {
        TaskPlan beginTask = new TaskPlan();
        beginTask.releaseSystem(releaseSystem)
                .outageMarkerType(Task.OutageMarkerType.BEGIN)
                .taskType(Task.TaskType.OutageTask)
                .window(outageWindow);

        TaskPlan endTask = new TaskPlan();
        endTask.releaseSystem(releaseSystem)
                .outageMarkerType(Task.OutageMarkerType.END)
                .taskType(Task.TaskType.OutageTask)
                .window(outageWindow);

        // As in TaskExecution.createOutageTasks, both tasks are saved first so their ids can go
        // into the request below.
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

        RestAssured.given()
                .body(json, ObjectMapperType.GSON)
                .post(beginTaskSegment.path() + "createOutageTasks");
    }

}

package com.torrotix.release.rest.models.internal;

/**
 * Plain data held in TaskExecution.taskUpdates. Status and result are kept as enum constant names.
 */
public class TaskExecutionUpdate {

    /**
     * These values match TaskExecution.ExternalResult, not TaskExecution.Result.
     */
    public static enum Result {NONE, SUCCEEDED, CANCELED, FAULTED};
    public static enum Status {PLANNED, OPEN, EXECUTING, CLOSED};


    public String applicationTargetId;
    public String applicationProcessRequestId;
    public String result;
    public String status;

    /**
     * @return this object with the status set
     * @param status Set the status of a task execution
     */
    public TaskExecutionUpdate setStatus(Status status)
    {
        // The set... methods here are aliases of the fluent setters below.
        return status(status);
    }

    /**
     * @return this object with the status set
     * @param status Set the status of a task execution
     */
    public TaskExecutionUpdate status(Status status)
    {
        this.status = status.toString();
        return this;
    }

    /**
     * @return this taskExecutionUpdates status as a String
     */
    public String getStatus()
    {
        // getStatus and getResult return null while their field is unset, as the id getters do.
        return this.status;
    }

    /**
     * @return this object with the result set
     * @param result Set the result of a task execution
     */
    public TaskExecutionUpdate setResult(Result result)
    {
        return result(result);
    }

    /**
     * @return this object with the result set
     * @param result Set the result of a task execution
     */
    public TaskExecutionUpdate result(Result result)
    {
        this.result = result.toString();
        return this;
    }

    public String getResult()
    {
        return this.result;
    }

    public String getApplicationTargetId()
    {
        return this.applicationTargetId;
    }

    public TaskExecutionUpdate setApplicationTargetId(String applicationTargetId)
    {
        applicationTargetId(applicationTargetId);
        return this;
    }

    public TaskExecutionUpdate applicationTargetId(String applicationTargetId)
    {
        this.applicationTargetId = applicationTargetId;
        return this;
    }

    public String getApplicationProcessRequestId() { return this.applicationProcessRequestId; }

    public TaskExecutionUpdate setApplicationProcessRequestId(String applicationProcessRequestId)
    {
        applicationProcessRequestId(applicationProcessRequestId);
        return this;
    }

    public TaskExecutionUpdate applicationProcessRequestId(String applicationProcessRequestId)
    {
        this.applicationProcessRequestId = applicationProcessRequestId;
        return this;
    }
}

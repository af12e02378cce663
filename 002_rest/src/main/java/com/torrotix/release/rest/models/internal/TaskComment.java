package com.torrotix.release.rest.models.internal;

import com.torrotix.release.rest.framework.ClientEntity;
import com.torrotix.release.rest.framework.JsonReadOnly;

/**
 * A comment on a task execution. Only comment and task are set by the client; userId and target
 * are marked read-only.
 */
public class TaskComment extends ClientEntity<TaskComment>{
    public String comment;
    public TaskExecution task;
    @JsonReadOnly
    public String userId;
    @JsonReadOnly
    public ApplicationEnvironment target;

    public TaskComment()
    {
        path = "/comments/";
    }

    /**
     * @param comment Text of the comment
     * @return this object with the comment set
     */
    public TaskComment comment(String comment)
    {
        // Both setters pass the value to handleNull before storing it.
        handleNull(comment, "comment");
        this.comment = comment;
        return this;
    }

    /**
     * @param task taskExecution that the comment applies to
     * @return this object with associated task set
     */
    public TaskComment task(TaskExecution task)
    {
        handleNull(task, "task");
        this.task = task;
        return this;
    }

}

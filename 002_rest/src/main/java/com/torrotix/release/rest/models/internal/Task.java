/*
 * Generic base for task models with outage, wait and signal settings. T is the concrete subclass,
 * and every setter returns this cast to T, so a chain started on a subclass keeps that subclass's
 * own methods.
 */
package com.torrotix.release.rest.models.internal;

import com.torrotix.release.rest.framework.ClientIntegrated;

/**
 * Fields shared by planned tasks and their executions.
 */
public class Task<T extends Task> extends ClientIntegrated<T> {
    public static enum TaskType {OutageTask, WaitTask, SignalTask}
    public static enum OutageMarkerType {BEGIN, END}

    public ReleaseSystem releaseSystem;
    public OutageMarkerType outageMarkerType;
    public TaskType taskType;
    /**
     * Boxed, so an unset window stays null and is distinct from zero.
     */
    public Integer window;
    public CheckpointPlan checkpointPlan;

    public T releaseSystem(ReleaseSystem releaseSystem) {
        this.releaseSystem = releaseSystem;
        // The unchecked cast holds only when a subclass names itself as T.
        return (T) this;
    }

    public T outageMarkerType(OutageMarkerType outageMarkerType) {
        this.outageMarkerType = outageMarkerType;
        return (T) this;
    }

    public T taskType(TaskType taskType) {
        this.taskType = taskType;
        return (T) this;
    }

    public T window(Integer window) {
        this.window = window;
        return (T) this;
    }

    public T checkpointPlan(CheckpointPlan checkpointPlan) {
        this.checkpointPlan = checkpointPlan;
        return (T) this;
    }
}

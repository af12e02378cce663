/*
 * Carries the values read from one work item. The id, summary and modification time are fixed at
 * construction. Every other field, the custom attribute list included, is set later through its
 * setter and is null until then.
 */
package com.torrotix.urelease.plugin.rtc.plain.api.models;

import java.util.Date;
import java.util.List;

/**
 * A work item as the plug-in reads it.
 */
public class RTCWorkItem {

    /**
     * The id is kept as text. parentId of another item holds the same form, so a child can be
     * matched to its parent by string comparison.
     */
    private final String id;
    private final String summary;
    /**
     * The Date is stored and returned by reference, not copied, so a caller that changes it
     * changes this item's value.
     */
    private final Date modified;
    private String severity;
    private String status;
    /**
     * target and parentTarget hold the target addresses of this item and of its parent, beside the
     * bare ids in id and parentId.
     */
    private String target;
    /**
     * plannedFor keeps the iteration's name, while iterationId keeps the iteration's id.
     */
    private String plannedFor;
    private String iterationId;
    private String filedAgainst;
    private String categoryId;
    private String type;
    private String parentId;
    private String parentTarget;
    /**
     * Null until setCustomAttributes is called, so callers must not assume an empty list. The list
     * is stored as passed, not copied.
     */
    private List<RTCCustomAttribute> customAttributes;

    public RTCWorkItem(String id, String summary, Date modified) {
        this.id = id;
        this.summary = summary;
        this.modified = modified;
    }

    public String getId() {
        return id;
    }

    public String getSummary() {
        return summary;
    }

    public Date getModified() {
        return modified;
    }

    public String getSeverity() {
        return severity;
    }

    public void setSeverity(String severity) {
        this.severity = severity;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getTarget() {
        return target;
    }

    public void setTarget(String target) {
        this.target = target;
    }

    public String getPlannedFor() {
        return plannedFor;
    }

    public void setPlannedFor(String plannedFor) {
        this.plannedFor = plannedFor;
    }

    public String getIterationId() {
        return iterationId;
    }

    public void setIterationId(String iterationId) {
        this.iterationId = iterationId;
    }

    public String getFiledAgainst() {
        return filedAgainst;
    }

    public void setFiledAgainst(String filedAgainst) {
        this.filedAgainst = filedAgainst;
    }

    public String getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(String categoryId) {
        this.categoryId = categoryId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public String getParentTarget() {
        return parentTarget;
    }

    public void setParentTarget(String parentTarget) {
        this.parentTarget = parentTarget;
    }

    public List<RTCCustomAttribute> getCustomAttributes() {
        return customAttributes;
    }

    public void setCustomAttributes(List<RTCCustomAttribute> customAttributes) {
        this.customAttributes = customAttributes;
    }
}

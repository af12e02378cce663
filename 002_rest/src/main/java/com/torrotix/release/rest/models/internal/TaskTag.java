package com.torrotix.release.rest.models.internal;

import com.torrotix.commons.util.query.QueryFilter;
import com.torrotix.release.rest.framework.ClientDescribed;
import com.torrotix.release.rest.framework.QueryParams;

public class TaskTag extends ClientDescribed<TaskTag>{
    public String color;


    public TaskTag() {
        path = "/taskTags/";
    }

    /**
     * @param color String for the color of the tag
     * @return this object with the color set
     */
    public TaskTag color(String color)
    {
        this.color = color;
        return this;
    }

    /**
     * Looks up tags by exact name. Returns the single match, creates one with the given color when
     * none exists, and throws when more than one tag matches. An existing tag keeps its color.
     */
    public static TaskTag getOrCreateByName(String name, String color){
        /*
        get the taskTag if it already exists. If it doesn't, create the TaskTag
        */
        //filter task tags by name
        //so we can know if it already exists
        TaskTag tag = new TaskTag();
        tag.filter("name", QueryParams.FilterClass.STRING, QueryFilter.FilterType.EQUALS, name);
        TaskTag[] queryResult = tag.getAll();


        // if no results, create the tag
        if (queryResult.length == 0){
            return InternalClients.taskTag()
                    .name(name)
                    .color(color)
                    .save();
        }
        // if more than one is returned, throw error
        else if (queryResult.length > 1){
            throw new RuntimeException("Too many tags returned");
        }
        // if only one returned, great take it
        else {
            return queryResult[0];
        }
    }
}

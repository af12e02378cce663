/*
 * Client model of a change that can point at an application, release, initiative and type and
 * carries a status, each set by a fluent setter that returns the change. ChangesUpdate gathers
 * changes, an association kind and a target id, and sends them as one JSON PUT to the change
 * collection's associate path.
 */
package com.torrotix.release.rest.models;

import com.jayway.restassured.RestAssured;
import com.jayway.restassured.internal.mapper.ObjectMapperType;
import com.jayway.restassured.response.Response;
import com.torrotix.release.rest.framework.ClientDescribed;

/**
 * A change that an application or a release carries.
 */
public class Change extends ClientDescribed<Change> {
    public static enum Status {NEW, IN_PROGRESS, COMPLETED, ACCEPTED, REJECTED}
    public static enum ChangeAssociation {APPLICATION, RELEASE}

    /**
     * One request that associates every change with the application or release of the given id.
     */
    public static class ChangesUpdate {
        public Change[] changes;
        public ChangeAssociation type;
        public String id;

        public ChangesUpdate changes(Change... changes) {
            this.changes = changes;
            return this;
        }

        public ChangesUpdate type(ChangeAssociation type) {
            this.type = type;
            return this;
        }

        public ChangesUpdate id(String id) {
            this.id = id;
            return this;
        }

        /**
         * The URL is a fresh Change's path with associate appended; the status is not checked
         * here, so callers must read it from the returned Response.
         */
        public Response send() {
            return RestAssured.given()
                    .contentType("application/json")
                    .body(this, ObjectMapperType.GSON)
                    .put(new Change().path() + "associate");
        }
    }

    public Application application;
    public Release release;
    public Initiative initiative;
    public ChangeType type;
    public Status status;

    /**
     * Sets the collection path that this model's request URLs are built from.
     */
    public Change() {
        path = "/changes/";
    }

    public Change application(Application application) {
        this.application = application;
        return this;
    }

    public Change release(Release release) {
        this.release = release;
        return this;
    }

    public Change initiative(Initiative initiative) {
        this.initiative = initiative;
        return this;
    }

    public Change type(ChangeType type) {
        this.type = type;
        return this;
    }

    public Change status(Status status) {
        this.status = status;
        return this;
    }
}

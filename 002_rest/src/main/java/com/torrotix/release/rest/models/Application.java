package com.torrotix.release.rest.models;

import com.google.gson.annotations.SerializedName;
import com.jayway.restassured.RestAssured;
import com.jayway.restassured.http.ContentType;
import com.jayway.restassured.internal.mapper.ObjectMapperType;
import com.jayway.restassured.response.Response;
import com.torrotix.release.rest.framework.ClientIntegrated;
import com.torrotix.release.rest.framework.JsonReadOnly;
import com.torrotix.release.rest.models.internal.ApplicationEnvironment;
import com.torrotix.release.rest.models.internal.ReleaseEnvironment;
import com.torrotix.release.rest.models.internal.TaskPlan;

import java.util.Map;

/**
 * This class represents a top-level application.
 */
public class Application extends ClientIntegrated<Application> {

    public Team[] teams;
    /**
     * Holds environment ids, not objects. releaseEnvironments(...) converts the given objects with
     * ids().
     */
    public String[] releaseEnvironments;
    public String level;
    public Boolean automated;
    public Application[] children;
    @JsonReadOnly
    public Version[] versions;
    /**
     * Maps the JSON property "targets" onto this field.
     */
    @SerializedName("targets") @JsonReadOnly
    public ApplicationEnvironment[] applicationEnvironments;
    @JsonReadOnly
    public TaskPlan[] tasks;
    @JsonReadOnly
    public Release.ChangeCount totalChanges;

    /**
     * Current endpoints build on path via path(). The deprecated ones build on oldPath via
     * oldPath().
     */
    public Application() {
        path = "/applications/";
        oldPath = "/application/";
    }
    
    /**
     * Returns the Teams set in this application
     */
    public Team[] getTeams() {
        return teams;
    }
    
    /**
     * Alias for {@link #teams(Team...)}
     */
    public Application setTeams(Team... teams) {
        return teams(teams);
    }
    
    /**
     * Sets the teams of this application
     */
    public Application teams(Team...teams) {
        handleNull(teams, "teams");
        this.teams = teams;
        return this;
    }

    /**
     * Returns a list of versions for this application.
     * @return All versions.
     */
    public Version[] getVersions() {
        return versions;
    }
    
    public Application setReleaseEnvironments(ReleaseEnvironment...releaseEnvironments) {
        return releaseEnvironments(releaseEnvironments);
    }
    
    /**
     * Stores only the ids of the given environments, not the objects themselves.
     */
    public Application releaseEnvironments(ReleaseEnvironment...releaseEnvironments) {
        handleNull(releaseEnvironments, "releaseEnvironments");
        this.releaseEnvironments = ids(releaseEnvironments);
        return this;
    }

    /**
     * Returns the level of this application (i.e. level in a hierarchy).
     * @return The level of this application.
     */
    public String getLevel() {
        return level;
    }

    /**
     * Returns whether or not the application is automated.
     * @return Whether or not the application is automated.
     */
    public Boolean getAutomated() {
        return automated;
    }

    /**
     * The child components for this Application.
     * @return The child components for this Application.
     */
    public Application[] getChildren() {
        return children;
    }

    /**
     * Sets this application's child components. 
     * @param children The children to add to this application component.
     */
    public Application children(Application[] children) {
        this.children = children;
        return this;
    }

    /**
     * Returns all application environments for this application. An application environment is a mapping between an
     * application and an environment.
     * @return All application environments for this application.
     */
    public ApplicationEnvironment[] getApplicationEnvironments() {
        return applicationEnvironments;
    }

    /**
     * Gets the {@link TaskPlan}s for this application.
     * @return A list of all task plans for this application.
     */
    public TaskPlan[] getTasks() {
        return tasks;
    }
    
    /**
     * Gets the total changes for this {@link Application}.
     */
    public Release.ChangeCount getTotalChanges() {
        return totalChanges;
    }

    /**
     * Simple aliasing method that calls {@link #automated(boolean)}
     * @param val Whether this application is to be an automated application or not.
     */
    public Application setAutomated(boolean val) {
        return automated(val);
    }
    
    /**
     * Sets whether this application is automated.
     * @param val Whether this application is to be an automated application or not.
     */
    public Application automated(boolean val) {
        this.automated = val;
        return this;
    }
    
    public String[] getReleaseEnvironments() {
        return releaseEnvironments;
    }
    
    /**
     * Returns the server's list of applications mapped to releases without changes.
     * @return The raw JSON response.
     */
    public String getApplicationsMappedToReleasesWithoutChanges() {
        // The response must be JSON but is returned unparsed as a string.
        return query.apply(RestAssured.given()).expect().contentType(ContentType.JSON)
                .when().get(path() + "applicationsWithoutChangesForReleases").asString();
    }
    
   /**
    * Returns the server's list of applications with changes for a release but not mapped to that release.
    * @return The raw JSON response.
    */
    public String getApplicationsThatShouldBeMappedToReleases() {
        return query.apply(RestAssured.given()).expect().contentType(ContentType.JSON)
                .when().get(path() + "applicationsWithChangesForReleaseNotMapped").asString();
    }
        
    
    /**
     * Returns all applications on the server with at least one team associated.
     * @return All applications with at least one team associated.
     */
    @Deprecated
    public Application[] getAllWithTeams() {
        // The response is parsed explicitly with Gson, so ClientEntity references go through the
        // Gson setup.
        return query.apply(RestAssured.given()).expect().contentType(ContentType.JSON).when().get(oldPath()
                + "teams").as(Application[].class, ObjectMapperType.GSON);
    }
    
    /**
     * Looks up an application by its external id.
     * @param externalId The external UUID for an application.
     * @return The found application.
     */
    @Deprecated
    public Application getByExternalId(String externalId) {
        return RestAssured.expect().contentType(ContentType.JSON).get(oldPath() + "externalId/" + externalId)
                .as(Application.class, ObjectMapperType.GSON);
    }

    /**
     * Integrates the application with the given external id.
     * @return The server response.
     */
    @Deprecated
    public Response integrateByExternalId(String externalId) {
         return RestAssured.given().post(oldPath() + "externalId/" + externalId + "/integrate");
    }

    /**
     * Retrieves the application environments for this Application.
     * @return The application environments.
     */
    @Deprecated
    public ApplicationEnvironment[] getApplicationEnvironmentsRemote() {
        // The URL is built from this application's id, so id must be set before calling.
        return RestAssured.given().get(oldPath(id) + "/targets").as(ApplicationEnvironment[].class);
    }

    /**
     * Retrieves the versions for this Application.
     * @return The versions.
     */
    @Deprecated
    public Version[] getVersionsRemote() {
        return RestAssured.given().get(oldPath(id) + "/versions").as(Version[].class);
    }
    
    /**
     * Sets this application on every given change, modifying the passed objects, before sending
     * them. Needs id to be set.
     */
    public Response updateChanges(Change... changes) {
        for(Change c : changes) {
            c.application(this);
        }
        return new Change.ChangesUpdate()
            .changes(changes)
            .type(Change.ChangeAssociation.APPLICATION)
            .id(id)
            .send();
    }

    /**
     * Makes Team.SAMPLE_TEAM the only team.
     */
    public Application defaults() {
        return teams(Team.SAMPLE_TEAM);
    }
    
    /**
     * returns a change count total for the given status and type
     */
    public int getChangeCount(Change.Status status, ChangeType type) {
            
        // Reads totalChanges, which must already be filled, typically from a server response. If
        // it is null, this throws NullPointerException.
        Map<String,Release.ChangeTotal> statusObject;
          
        switch(status) {
          case ACCEPTED:
            statusObject = totalChanges.Accepted;
            break;
          case COMPLETED:
            statusObject = totalChanges.Completed;
            break;
          case IN_PROGRESS:
            statusObject = totalChanges.InProgress;
            break;
          case NEW:
            statusObject = totalChanges.New;
            break;
          // Any status other than the four above counts under Other.
          default:
            statusObject = totalChanges.Other;
        }
          
        // A null type selects the "total" entry. A type id missing from the map throws
        // NullPointerException when count is read.
        if(type == null) {
            return statusObject.get("total").count;
        }
        else {
            return statusObject.get(type.id).count;
        }
    }
    
}

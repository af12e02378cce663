/*
 * Models a release as a REST client object: its public fields are what Gson reads and writes for a
 * release, and the fluent setters return the same instance so calls can chain. Network methods
 * build URLs from the inherited path and oldPath values set below and send requests with
 * RestAssured. Replies are mapped with Gson into new Release, Application, Change or version
 * objects, or returned as a raw Response. Most remote calls use the id field, so it must be set
 * (by id(...), a save or a fetch) before they run. The static helper combines a filtered lookup
 * with a create when nothing matches.
 */
package com.torrotix.release.rest.models;

import com.google.common.base.Joiner;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;
import com.google.gson.annotations.SerializedName;
import com.jayway.restassured.RestAssured;
import com.jayway.restassured.http.ContentType;
import com.jayway.restassured.internal.mapper.ObjectMapperType;
import com.jayway.restassured.response.Response;
import com.torrotix.commons.util.query.QueryFilter;
import com.torrotix.release.rest.framework.ClientDescribed;
import com.torrotix.release.rest.framework.ClientNamed;
import com.torrotix.release.rest.framework.Clients;
import com.torrotix.release.rest.framework.JsonReadOnly;
import com.torrotix.release.rest.framework.QueryParams;
import com.torrotix.release.rest.models.internal.Exemption;
import com.torrotix.release.rest.models.internal.Lifecycle;
import com.torrotix.release.rest.models.internal.Milestone;
import com.torrotix.release.rest.models.internal.Phase;
import com.torrotix.release.rest.models.internal.PipelineVersions;
import com.torrotix.release.rest.models.internal.ReleaseEnvironment;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;

public class Release extends ClientDescribed<Release> {

    {
        // An instance initializer runs for every new Release after the superclass constructor, so
        // these values replace whatever the parent set. Current endpoints are built from path and
        // the older endpoints below from oldPath.
        path = "/releases/";
        oldPath = "/release/";
    }

    /**
     * Holds the change totals returned with a release: an overall int total plus one map per
     * status, each keyed by strings from the JSON and holding a ChangeTotal.
     */
    public static class ChangeCount {
        @JsonReadOnly public int total;
        @JsonReadOnly public Map<String,ChangeTotal> Other;
        @JsonReadOnly public Map<String,ChangeTotal> New;
        /**
         * The JSON key contains a space, which no Java field name can, so SerializedName maps "In
         * Progress" onto this field for Gson.
         */
        @JsonReadOnly @SerializedName("In Progress") public Map<String,ChangeTotal> InProgress;
        @JsonReadOnly public Map<String,ChangeTotal> Completed;
        @JsonReadOnly public Map<String,ChangeTotal> Accepted;

        public int getTotal() {
            return total;
        }
        public Map<String, ChangeTotal> getOther() {
            return Other;
        }
        public Map<String, ChangeTotal> getNew() {
            return New;
        }
        public Map<String, ChangeTotal> getInProgress() {
            return InProgress;
        }
        public Map<String, ChangeTotal> getCompleted() {
            return Completed;
        }
        public Map<String, ChangeTotal> getAccepted() {
            return Accepted;
        }
    }

    /**
     * Because the maps hold this type, Gson expects each map value to be an object with a count
     * property, such as {"count": 3}, rather than a bare number.
     */
    public static class ChangeTotal {
        @JsonReadOnly public int count;

        public int getCount() {
            return count;
        }
    }

    /**
     * Carries only a fixed id, so every other field stays null. It is one shared static instance,
     * so a setter called on it changes it for every caller.
     */
    public static final Release SAMPLE_RELEASE = new Release().id(
            "00000000-0000-0000-0000-000000000036");

    public Long targetDate;
    public Long getTargetDate() { return targetDate; }
    /**
     * Delegates to targetDate(...), so both styles behave the same and return this for chaining;
     * null is stored as given.
     */
    public Release setTargetDate(Long targetDate) { return targetDate(targetDate); }
    public Release targetDate(Long targetDate) {
        this.targetDate = targetDate;
        return this;
    }

    public Team team;
    public Team getTeam() { return team; }
    public Release setTeam(Team team) { return team(team); }
    public Release team(Team team) {
        handleNull(team, "team");
        this.team = team;
        return this;
    }

    public Lifecycle lifecycleModel;
    public Lifecycle getLifecycleModel() { return lifecycleModel; }
    public Release setLifecycleModel(Lifecycle lifecycleModel) { return lifecycleModel(lifecycleModel); }
    public Release lifecycleModel(Lifecycle lifecycleModel) {
        handleNull(lifecycleModel, "lifecycleModel");
        this.lifecycleModel = lifecycleModel;
        return this;
    }
    public NotificationScheme notificationScheme;
    @JsonReadOnly public Long dateModified;
    @JsonReadOnly @Deprecated public String hasEdit;
    @JsonReadOnly @Deprecated public String lifecycleModelName;
    @JsonReadOnly @Deprecated public String teamName;
    @JsonReadOnly @Deprecated public String teamId;
    /**
     * Still read by getReleaseVersion, which scans this application's versions.
     */
    @JsonReadOnly @Deprecated public Application baseApplication;
    @JsonReadOnly public Application[] applications;
    public Application[] getApplications() { return applications; }
    @JsonReadOnly public Phase[] phases;
    public Phase[] getPhases() { return phases; }
    @JsonReadOnly public Exemption[] exemptions;
    public Exemption[] getExemptions() { return exemptions; }
    @JsonReadOnly public Milestone[] milestones;
    public Milestone[] getMilestones() { return milestones; }
    @JsonReadOnly public ChangeCount totalChanges;
    public ChangeCount getTotalChanges() { return totalChanges; }

    /**
     * Stores the scheme without the handleNull call that team and lifecycleModel make.
     */
    public Release notificationScheme(NotificationScheme scheme) {
        this.notificationScheme = scheme;
        return this;
    }

    @Deprecated
    public String getTeamName() {
        return teamName;
    }

    /**
     * Fetches the release's applications with the given format query value
     * (getApplicationTeamNames passes "detail"). The result is only returned and is not stored in
     * the applications field.
     */
    public Application[] getApplicationsRemote(String format) {
        Response response = RestAssured.given()
                .queryParam("format", format)
            .get(path(id) + "/applications");
        return response.as(Application[].class, ObjectMapperType.GSON);
    }

    /**
     * Sends one POST per application, addressed by app.id. The response is discarded without a
     * status expectation, and this is returned for chaining.
     */
    public Release addApplication(Application app) {
        RestAssured.given().post(path(id) + "/applications/" + app.id);
        return this;
    }

    /**
     * Both object overloads turn the applications into id strings through ids(...) and end in the
     * single-request String variant.
     */
    public Release addApplications(Application... apps) {
        return addApplications(ids(apps));
    }

    public Release addApplications(List<Application> apps) {
        return addApplications(ids(apps));
    }

    /**
     * Sends every id in one POST as a Gson-serialized JSON array, so ("a","b") becomes ["a","b"],
     * rather than making one call per application.
     */
    public Release addApplications(String... ids) {
        RestAssured.given()
                .body(ids, ObjectMapperType.GSON)
            .post(path(id) + "/applications");
        return this;
    }

    public Release removeApplication(Application app) {
        RestAssured.given().delete(path(id) + "/applications/" + app.id);
        return this;
    }

    public Release removeApplications(Application... apps) {
        return removeApplications(ids(apps));
    }

    /**
     * Uses the same body shape as addApplications but sends it with DELETE, so all listed ids are
     * detached in one request.
     */
    public Release removeApplications(String... ids) {
        RestAssured.given()
                .body(ids, ObjectMapperType.GSON)
            .delete(path(id) + "/applications");
        return this;
    }

    public Response updateChanges(Change... changes) {
        // Each change is pointed at this release first so the payload links it here. The caller's
        // Change objects are modified by this.
        for (Change change : changes) {
            change.release(this);
        }
        // The update is typed as a release association and keyed by this release's id. The raw
        // Response is returned so callers can check the status.
        return new Change.ChangesUpdate()
        .changes(changes)
        .type(Change.ChangeAssociation.RELEASE)
        .id(id)
        .send();
    }

    @Deprecated
    public Change[] getChanges(Application app, Initiative init,
            String... types) {
        // Types are joined with '|', so ("bug","story") gives "bug|story"; no types gives an empty
        // string.
        String typeString = Joiner.on('|').join(types);
        // A null application or initiative is sent as the literal "NONE" rather than being left
        // out.
        QueryParams<Change> query = new QueryParams<Change>()
                .param("release", id)
                .param("application", app == null ? "NONE" : app.id)
                .param("initiative", init == null ? "NONE" : init.id)
                .param("types", typeString);
        // The request goes to the change client's path plus impactAnalysis, not to a release URL;
        // this release is passed only as a parameter.
        Response response = query.apply(RestAssured.given()).get(Clients.change().path()
                + "impactAnalysis");
        return response.as(Change[].class, ObjectMapperType.GSON);
    }

    public Release cloneRelease() {
        return cloneRelease(null);
    }

    public Release cloneRelease(final String newName) {
        String url = "/clone";
        // The name is encoded here as UTF-8, so the request below turns off RestAssured's own URL
        // encoding to avoid encoding it twice. With no name, no query string is added.
        if (newName != null)
            url += "?name=" + URLEncoder.encode(newName, StandardCharsets.UTF_8);
        log.debug("post() " + url);
        // Requires a 201 reply; any other status fails inside RestAssured's expectation.
        Response response = RestAssured.given().urlEncodingEnabled(false).expect().statusCode(201).when().post(
                path(id) + url);
        log.debug("getting post() response Location");
        // This local id shadows the field, so from here on it is the clone's id. It is taken from
        // the last path segment of the Location header, so .../releases/abc gives abc.
        String id = response.getHeader("Location");
        id = id.substring(id.lastIndexOf('/') + 1);
        log.debug("retrieved post() response ID:" + id);
        // The clone is loaded with a fresh GET, so the returned object reflects the server's copy
        // and this release is left unchanged.
        return Clients.release().id(id).get();
    }

    @Deprecated
    public Release[] getEditableDropDownList() {
        // Lists releases from the older endpoint without an id, applying this instance's query to
        // the request and requiring a JSON content type.
        return query
                .apply(RestAssured.given())
                .expect()
                .contentType(ContentType.JSON)
                .when()
                .get(oldPath() + "editable")
                .as(Release[].class, ObjectMapperType.GSON);
    }

    @Deprecated
    public Release[] getIndexList() {
        return query.apply(RestAssured.given())
            .expect()
                .contentType(ContentType.JSON)
            .when()
                .get(oldPath() + "index")
            .as(Release[].class, ObjectMapperType.GSON);
    }

    /**
     * Uses the same older endpoint style but for this release's id. The JSON is mapped into a new
     * Release, and this instance is not updated.
     */
    public Release getOld() {
        log.debug("getOld()");
        return query.apply(RestAssured.given())
                .expect()
                .contentType(ContentType.JSON)
                .when()
                .get(oldPath(id))
                .as(Release.class, ObjectMapperType.GSON);
    }

    public Response getOldHTML() {
        log.debug("getOldHTML()");
        // Only status 200 is asserted, with no content type check, and the raw Response is
        // returned for the caller to inspect.
        return RestAssured.given()
            .expect().statusCode(200)
            .when()
                .get(oldPath(id));
    }

    /**
     * Pipeline endpoints sit outside path and oldPath; because this is protected, subclasses can
     * change the base.
     */
    protected String pipelinePath() {
        return "/pipelineView/";
    }

    protected String pipelinePath(String id) {
        return pipelinePath() + id;
    }

    @Deprecated
    public PipelineVersions getPipelineVersions() {
        Response response = RestAssured.given().get(pipelinePath(id)
                + "/allApplicationVersions");
        return response.as(PipelineVersions.class, ObjectMapperType.GSON);
    }

    @Deprecated
    public Version getPipelineVersion(Application app, ReleaseEnvironment env) {
        // Fetches all pipeline versions on every call and then selects one, so looping over
        // application and environment pairs costs one request per pair.
        return getPipelineVersions().getVersion(app, env);
    }

    public Release defaults() {
        // Fills the same two fields that getOrCreateByName sets when it creates a release, using
        // the shared default constants.
        return lifecycleModel(Lifecycle.DEFAULT_LIFECYCLE)
           .team(Team.SAMPLE_TEAM)
        ;
    }

    public Version getReleaseVersion(String versionName) {
        // A linear scan by exact, case-sensitive name over the versions; the first match wins, and
        // null means none matched.
        for (Version version : this.baseApplication.versions) {
            if (version.name.equals(versionName)) {
                return version;
            }
        }
        return null;
    }

    @Deprecated
    /**
    * This creates a comma-separated list of variable number of teams
    * This makes an extra API call to fetch the applications
    */
    public String getApplicationTeamNames() {
        // The sorted set orders and de-duplicates teams by the given comparator, so a team shared
        // by several applications appears once in the joined text.
        SortedSet<Team> teams = Sets.newTreeSet(ClientNamed.BY_NAME_IGNORE_CASE);
        Application[] apps = getApplicationsRemote("detail");
        for (Application app : apps) {
            teams.addAll(Arrays.asList(app.teams));
        }
        // Names are joined with a comma and a space in the comparator's order, such as "Alpha,
        // Ops"; with no teams the result is an empty string.
        return Joiner.on(", ").join(Iterables.transform(teams, ClientNamed.GET_NAME));
    }

    public static Release getOrCreateByName(String releaseName) {
        // Looks the release up through a server-side string EQUALS filter on name.
        Release[] result = new Release()
                .filter("name",QueryParams.FilterClass.STRING, QueryFilter.FilterType.EQUALS,releaseName)
                .when()
                .getAll();
        // More than one match is an error rather than a choice, and exactly one match is returned
        // as is. With zero matches it falls through to creating a release with the sample team and
        // default lifecycle.
        if (result.length > 1) throw new RuntimeException("Too many results returned");
        if (result.length == 1) return result[0];
        Release release =Clients.release()
        .name(releaseName)
        .team(Team.SAMPLE_TEAM)
        .lifecycleModel(Lifecycle.DEFAULT_LIFECYCLE)
        .save();

        return release;
    }
}

/*
 * Integration tests of the model-specific calls against a running release server, one test each
 * for applications, releases, roles and settings. Data is built through the fluent models, and
 * some server state is seeded as raw JSON through putJson. Results are checked through model
 * reads, raw REST Assured reads, or name lists from the two names helpers, which keep the order of
 * their input so lists can be compared exactly.
 */
package com.torrotix.release.rest;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jayway.restassured.RestAssured;
import com.torrotix.commons.util.query.QueryFilter;
import com.torrotix.release.rest.framework.QueryParams;
import com.torrotix.release.rest.models.Application;
import com.torrotix.release.rest.models.Change;
import com.torrotix.release.rest.models.ChangeType;
import com.torrotix.release.rest.models.Initiative;
import com.torrotix.release.rest.models.Release;
import com.torrotix.release.rest.models.Role;
import com.torrotix.release.rest.models.Settings;
import com.torrotix.release.rest.models.Team;
import com.torrotix.release.rest.models.internal.ReleaseEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Level;
import org.junit.Test;

public class ModelsTest extends ReleaseServerTest {

    /**
     * PUTs raw JSON to a path and fails the test unless the answer is 200, so later reads start
     * from known data.
     */
    static void putJson(String path, String json) {
        RestAssured.given().contentType("application/json").body(json).put(path).then().statusCode(200);
    }

    /**
     * Expects an array of objects; an element without a name fails with a NullPointerException
     * from getAsString on the missing member.
     */
    private static List<String> names(String jsonArray) {
        List<String> names = new ArrayList<String>();
        for (com.google.gson.JsonElement element : JsonParser.parseString(jsonArray).getAsJsonArray()) {
            names.add(element.getAsJsonObject().get("name").getAsString());
        }
        return names;
    }

    private static List<String> names(Application[] apps) {
        List<String> names = new ArrayList<String>();
        for (Application app : apps) {
            names.add(app.name);
        }
        return names;
    }

    @Test
    public void applications() {
        // The three applications split the cases: held is in R4 with a team and no change, changed
        // is in R4 with a change, and unmapped has a change in R4 but is not in it.
        Application held = new Application().name("Held").teams(new Team().name("Ops").save()).save();
        Application changed = new Application().name("Changed").save();
        Application unmapped = new Application().name("Unmapped").externalId("ext-7").save();
        Release release = new Release().name("R4").save().addApplications(held, changed);
        new Change().name("c1").release(release).application(changed).save();
        new Change().name("c2").release(release).application(unmapped).save();

        Application ofRelease = new Application()
                .filter("release", QueryParams.FilterClass.STRING, QueryFilter.FilterType.EQUALS, release.id);
        // Worked through the setup: only held is in R4 without changes, and only unmapped has an
        // R4 change without being in R4.
        assertEquals(Arrays.asList("Held"), names(ofRelease.getApplicationsMappedToReleasesWithoutChanges()));
        assertEquals(Arrays.asList("Unmapped"), names(ofRelease.getApplicationsThatShouldBeMappedToReleases()));
        assertTrue(names(new Application().getAllWithTeams()).contains("Held"));
        assertFalse(names(new Application().getAllWithTeams()).contains("Changed"));
        assertEquals(unmapped.id, new Application().getByExternalId("ext-7").id);
        assertEquals(200, new Application().integrateByExternalId("ext-7").statusCode());
        assertTrue(RestAssured.get("/applications/" + unmapped.id).jsonPath().getBoolean("integrated"));

        // Targets and versions are seeded raw; the remote getters must then read them back from
        // the server.
        putJson("/applications/" + held.id, "{\"targets\":[{\"id\":\"t1\",\"name\":\"Prod\"}],"
                + "\"versions\":[{\"id\":\"v1\",\"name\":\"1.0\"}]}");
        assertEquals("Prod", held.getApplicationEnvironmentsRemote()[0].name);
        assertEquals("1.0", held.getVersionsRemote()[0].name);
        ChangeType bug = new ChangeType().id("bug");
        new Change().name("n1").application(held).status(Change.Status.NEW).type(bug).save();
        new Change().name("n2").application(held).status(Change.Status.NEW).type(new ChangeType().id("story")).save();
        new Change().name("r1").application(held).status(Change.Status.REJECTED).type(bug).save();
        Application counted = new Application().id(held.id).get();
        // Three changes on held: n1 NEW bug, n2 NEW story, r1 REJECTED bug. A null type counts
        // every type, so NEW gives 2, NEW with bug gives 1, ACCEPTED gives 0 and REJECTED gives 1.
        assertEquals(2, counted.getChangeCount(Change.Status.NEW, null));
        assertEquals(1, counted.getChangeCount(Change.Status.NEW, bug));
        assertEquals(0, counted.getChangeCount(Change.Status.ACCEPTED, null));
        assertEquals(1, counted.getChangeCount(Change.Status.REJECTED, null));

        Change change = new Change().name("c3").save();
        // updateChanges is expected to associate c3 with held, which the raw read of the change
        // shows in its application field.
        held.updateChanges(change);
        assertEquals(held.id, RestAssured.get("/changes/" + change.id).jsonPath().getString("application"));
    }

    @Test
    public void releases() {
        Application a = new Application().name("A").teams(new Team().id(new Team().name("ops").save().id)).save();
        Application b = new Application().name("B").teams(new Team().name("Dev")).save();
        Application c = new Application().name("C").save();
        Release release = new Release().name("R5").defaults().save();
        release.addApplication(a).addApplications(Arrays.asList(b)).addApplications(c);
        // The team names of the release's applications, joined with a comma and a space: Dev, then
        // ops.
        assertEquals("Dev, ops", release.getApplicationTeamNames());
        release.removeApplication(c);
        assertEquals(Arrays.asList("A", "B"), names(release.getApplicationsRemote("detail")));
        release.addApplications(c).removeApplications(a, c);
        assertEquals(Arrays.asList("B"), names(release.getApplicationsRemote("detail")));

        Initiative initiative = new Initiative().name("Q3").save();
        Change fix = new Change().name("fix").application(a).type(new ChangeType().id("bug"));
        Change plan = new Change().name("plan").initiative(initiative).type(new ChangeType().id("story"));
        fix.save();
        plan.save();
        release.updateChanges(fix, plan);
        // getChanges filters by application or by initiative plus any type ids: the bug change on
        // a matches bug or story, a has no story change, and plan is found through its initiative.
        assertEquals("fix", release.getChanges(a, null, "bug", "story")[0].name);
        assertEquals(0, release.getChanges(a, null, "story").length);
        assertEquals("plan", release.getChanges(null, initiative)[0].name);

        // Without a name the clone is expected to be called R5 (copy) and get a new id; with a
        // name it takes that name.
        Release copy = release.cloneRelease();
        assertNotEquals(release.id, copy.id);
        assertEquals("R5 (copy)", copy.name);
        assertEquals("R6", release.cloneRelease("R6").name);
        assertTrue(new Release().getEditableDropDownList().length >= 3);
        assertEquals(new Release().getAll().length, new Release().getIndexList().length);
        assertEquals("R5", release.getOld().name);
        assertEquals(200, release.getOldHTML().statusCode());

        ReleaseEnvironment env = new ReleaseEnvironment().name("QA").save();
        // Seeds versions keyed by application id, then environment id; getPipelineVersion must
        // look them up in that order.
        putJson("/pipelineView/" + release.id + "/allApplicationVersions", "{\"versions\":{\"" + a.id
                + "\":{\"" + env.id + "\":{\"id\":\"v9\",\"name\":\"9.0\"}}}}");
        assertEquals("9.0", release.getPipelineVersion(a, env).name);
        // Base application versions are seeded raw, so getReleaseVersion runs on a freshly read
        // release and must find 2.0 by name.
        putJson("/releases/" + release.id, "{\"baseApplication\":{\"id\":\"base\",\"versions\":[{\"name\":\"1.0\"},{\"name\":\"2.0\"}]}}");
        assertEquals("2.0", release.get().getReleaseVersion("2.0").name);
    }

    @Test
    public void roles() {
        Role.Action[] all = new Role().getAllActions();
        assertEquals(45, all.length);

        Role role = new Role().name("Deployer").actions(Role.Action.VIEW_CHANGES, Role.Action.EDIT_RELEASE);
        role.addAction(Role.Action.VIEW_RELEASE);
        assertEquals(2, role.getActionSet().size());
        role.removeAction(Role.Action.EDIT_RELEASE);
        assertArrayEquals(new Role.Action[] {Role.Action.VIEW_RELEASE}, role.actions);
        // removeInvalidActions must drop VIEW_CHANGES and VIEW_INITIATIVES from this list and keep
        // the rest in their order.
        role.actions(Role.Action.VIEW_RELEASE, Role.Action.VIEW_CHANGES, Role.Action.EDIT_RELEASE,
                Role.Action.VIEW_INITIATIVES, Role.Action.EDIT_SEGMENTS);
        role.removeInvalidActions();
        assertArrayEquals(new Role.Action[] {Role.Action.VIEW_RELEASE, Role.Action.EDIT_RELEASE,
                Role.Action.EDIT_SEGMENTS}, role.actions);
        role.removeActions(Role.Action.EDIT_SEGMENTS, Role.Action.EDIT_RELEASE);
        role.save();
        // The second save runs with the id already set; the read back must still start with
        // VIEW_RELEASE, compared by id.
        role.save();
        assertEquals(Role.Action.VIEW_RELEASE.id, new Role().id(role.id).get().actions[0].id);

        assertEquals(3, new Role().getRolesWithNameLike("Manager").size());
        assertEquals(1, new Role().getRolesWithNameEqualTo("Deployer").size());

        Role read = new Role().id(Role.getOrCreateByName("Reviewer").id).get();
        // A non-ASCII name must survive the save and read unchanged, and the two removed actions
        // must stay out of the stored list.
        read.name("Prüfer für Buchungen").removeActions(Role.Action.SECURITY_ADMIN, Role.Action.ROLE_ADMIN).save();
        Role saved = new Role().id(read.id).get();
        assertEquals("Prüfer für Buchungen", saved.name);
        assertEquals(41, saved.actions.length);

        Role auditor = new Role().id(Role.getOrCreateByName("Auditor").id).get();
        auditor.removeInvalidActions();
        assertEquals(43, auditor.actions.length);
        assertFalse(Arrays.asList(auditor.actions).contains(Role.Action.VIEW_CHANGES));
        // A lone VIEW_RELEASE is valid, so the cleanup must keep it.
        role.actions(Role.Action.VIEW_RELEASE).removeInvalidActions();
        assertArrayEquals(new Role.Action[] {Role.Action.VIEW_RELEASE}, role.actions);
    }

    @Test
    public void settings() {
        Settings settings = new Settings();
        // Root at WARN and com.torrotix at DEBUG; the saved text must come back unchanged in the
        // logConfig field of the JSON read.
        String config = "log4j.rootLogger=WARN, A1\nlog4j.logger.com.torrotix=DEBUG";
        settings.saveLog4jFileText(config);
        assertEquals(config, JsonParser.parseString(settings.getLog4jFileText()).getAsJsonObject()
                .get("logConfig").getAsString());
        // DEBUG passes only under com.torrotix; other loggers fall back to the root WARN, so WARN
        // passes for them.
        assertTrue(settings.isLoggingEnabled("com.torrotix.release.Client", Level.DEBUG));
        assertFalse(settings.isLoggingEnabled("org.other.Client", Level.DEBUG));
        assertTrue(settings.isLoggingEnabled("org.other.Client", Level.WARN));

        long lines = settings.getOutputLogLines();
        assertTrue(lines > 0);
        // The text must equal the request line built from the start line: 120 lines gives GET
        // /settings/outputLogs?startLine=120.
        assertEquals("GET /settings/outputLogs?startLine=" + lines, settings.getOutputLogsText(lines));

        JsonObject properties = new JsonObject();
        properties.addProperty("publicURL", "http://release.example");
        properties.addProperty("licenseServerURL", "27000@licence.example");
        JsonArray columns = new JsonArray();
        columns.add("first");
        columns.add("Prüfung");
        properties.add("testingColumns", columns);
        // System settings round-trip as one JSON object; the getters then read single members, and
        // getTestingColumn indexes testingColumns from zero, so 1 gives the second, non-ASCII
        // entry.
        settings.saveSystemSettings(properties);
        assertEquals(properties, settings.getSystemSettings());
        assertEquals("http://release.example", settings.getPublicURL());
        assertEquals("27000@licence.example", settings.getLicenseServerURL());
        assertEquals("Prüfung", settings.getTestingColumn(1));

        JsonObject flags = new JsonObject();
        flags.addProperty("newEditor", true);
        settings.saveFeatureFlags(flags);
        assertTrue(settings.isFlagEnabled("newEditor"));
        // A flag missing from the saved object counts as disabled.
        assertFalse(settings.isFlagEnabled("oldEditor"));
    }
}

/*
 * Integration tests of the client framework against a running release server. They cover save,
 * read, list and filter, the JSON the models send, references and bare ids on read, realms read
 * into subclasses, tokens, task comments, and get-or-create by name. Each test builds data through
 * the fluent models, then checks it through a fresh read by id or a raw REST Assured call.
 */
package com.torrotix.release.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.gson.JsonParseException;
import com.jayway.restassured.RestAssured;
import com.torrotix.commons.util.query.QueryFilter;
import com.torrotix.release.rest.framework.QueryParams;
import com.torrotix.release.rest.models.Application;
import com.torrotix.release.rest.models.AuthenticationRealm;
import com.torrotix.release.rest.models.AuthenticationToken;
import com.torrotix.release.rest.models.AuthorizationRealm;
import com.torrotix.release.rest.models.BuiltInAuthenticationRealm;
import com.torrotix.release.rest.models.LdapAuthenticationRealm;
import com.torrotix.release.rest.models.LdapAuthorizationRealm;
import com.torrotix.release.rest.models.Release;
import com.torrotix.release.rest.models.Role;
import com.torrotix.release.rest.models.Team;
import com.torrotix.release.rest.models.User;
import com.torrotix.release.rest.models.Version;
import com.torrotix.release.rest.models.internal.TaskComment;
import com.torrotix.release.rest.models.internal.TaskExecution;
import com.torrotix.release.rest.models.internal.TaskTag;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class FrameworkTest extends ReleaseServerTest {

    @Test
    public void savesGetsListsAndFiltersEntities() {
        // save returns the model with the server-assigned id filled in; the update and the read
        // below reuse that id.
        Application app = new Application().name("Billing").defaults().save();
        assertNotNull(app.id);
        app.name("Billing Service").automated(true).save();

        Application read = new Application().id(app.id).get();
        assertEquals("Billing Service", read.name);
        assertEquals(Team.SAMPLE_TEAM.id, read.teams[0].id);
        // Counted before the insert, so the check holds however many applications already exist.
        int before = new Application().getAll().length;
        new Application().name("Shipping").save();
        assertEquals(before + 1, new Application().getAll().length);
        // The EQUALS filter travels as query parameters and must narrow the list to exactly the
        // one Shipping application.
        Application[] filtered = new Application()
                .filter("name", QueryParams.FilterClass.STRING, QueryFilter.FilterType.EQUALS, "Shipping")
                .when().getAll();
        assertEquals(1, filtered.length);
        assertEquals("Shipping", filtered[0].name);
    }

    @Test
    public void writesJsonAsTheFrameworkSetsItUp() {
        // versions is set on the model but must not reach the stored entity, while the teams that
        // defaults() adds must.
        Application app = new Application().name("Ledger").defaults();
        app.versions = new Version[] {new Version().name("1.0")};
        app.save();
        String sent = RestAssured.get(app.path(app.id)).asString();
        assertTrue(sent.contains("teams"));
        assertFalse(sent.contains("versions"));

        // The cast makes null the whole teams array rather than one team; saving that must clear
        // the teams on the server.
        app.teams((Team[]) null).save();
        assertNull(new Application().id(app.id).get().teams);
    }

    @Test
    public void readsReferencesAndBareIds() {
        // children mixes a full object, a $ref to that object's id and a bare id string, the three
        // forms the reader must accept.
        String json = "{\"name\":\"Parent\",\"children\":[{\"id\":\"c1\",\"name\":\"Child\"},{\"$ref\":\"c1\"},\"c2\"]}";
        String id = RestAssured.given().body(json).post("/applications/").jsonPath().getString("id");

        Application[] children = new Application().id(id).get().children;
        assertEquals("Child", children[0].name);
        // The $ref must resolve to the very same object as the first child, and the bare string to
        // a model with only its id set.
        assertSame(children[0], children[1]);
        assertEquals("c2", children[2].id);
        assertNull(children[2].name);
    }

    @Test
    public void readsRealmsIntoTheirClasses() {
        LdapAuthorizationRealm groups = new LdapAuthorizationRealm().name("Groups").save();
        LdapAuthenticationRealm ldap = (LdapAuthenticationRealm) new LdapAuthenticationRealm().name("Directory")
                .authorizationRealms(new AuthorizationRealm[] {groups});
        ldap.save();

        Map<String, AuthenticationRealm> byName = new HashMap<String, AuthenticationRealm>();
        for (AuthenticationRealm realm : new AuthenticationRealm<>().getAll()) {
            byName.put(realm.name, realm);
        }
        // Each realm, including nested authorization realms, must come back as the subclass
        // matching its stored module class.
        assertTrue(byName.get("Directory") instanceof LdapAuthenticationRealm);
        assertTrue(byName.get("Directory").getAuthorizationRealms()[0] instanceof LdapAuthorizationRealm);
        AuthenticationRealm builtIn = byName.get("Internal Security");
        assertTrue(builtIn instanceof BuiltInAuthenticationRealm);
        AuthorizationRealm reference = builtIn.getAuthorizationRealms()[0];
        // The built-in realm's authorization realm must stay the plain base class, carrying only
        // the BUILTIN id.
        assertEquals(AuthorizationRealm.class, reference.getClass());
        assertEquals(AuthorizationRealm.BUILTIN.id, reference.id);

        // A realm whose login module class has no client model must make the read fail with a
        // JsonParseException naming that class.
        String id = RestAssured.given().body("{\"loginModuleClassName\":\"com.example.SsoModule\"}")
                .post(new AuthenticationRealm<>().path()).jsonPath().getString("id");
        try {
            new AuthenticationRealm<>().id(id).get();
            fail("JsonParseException expected");
        } catch (JsonParseException expected) {
            assertTrue(expected.getMessage().contains("com.example.SsoModule"));
        }
    }

    @Test
    public void savesTokenAndReadsTheServersTokenString() {
        User user = new User().name("ci").save();
        AuthenticationToken token = new AuthenticationToken().user(user).description("build").save();

        AuthenticationToken read = new AuthenticationToken().id(token.id).get();
        assertNotNull(read.getTokenString());
        assertEquals(user.id, read.getUser().id);
    }

    @Test
    public void savesCommentOnTaskExecution() {
        TaskExecution task = new TaskExecution().name("Deploy");
        task.save();
        TaskComment comment = new TaskComment().comment("Done").task(task).save();

        TaskComment read = new TaskComment().id(comment.id).get();
        assertEquals("Done", read.comment);
        assertEquals(task.id, read.task.id);
    }

    @Test
    public void getsOrCreatesTaskTagsByName() {
        TaskTag created = TaskTag.getOrCreateByName("Urgent", "red");
        // The second call finds the existing tag, so its color argument is ignored and red stays.
        TaskTag found = TaskTag.getOrCreateByName("Urgent", "blue");
        assertEquals(created.id, found.id);
        assertEquals("red", found.color);

        // A second tag with the same name makes the lookup ambiguous, and getOrCreateByName must
        // then throw instead of picking one.
        new TaskTag().name("Urgent").color("green").save();
        try {
            TaskTag.getOrCreateByName("Urgent", "red");
            fail("too many tags");
        } catch (RuntimeException expected) {
        }
    }

    @Test
    public void getsOrCreatesReleasesAndRolesByName() {
        // An existing release is returned as it is; a new name creates one that the test expects
        // to belong to the sample team.
        assertEquals(Release.SAMPLE_RELEASE.id, Release.getOrCreateByName("Sample Release").id);
        Release created = Release.getOrCreateByName("Spring");
        assertEquals(Team.SAMPLE_TEAM.id, new Release().id(created.id).get().team.id);
        assertEquals(created.id, Release.getOrCreateByName("Spring").id);
        new Release().name("Spring").save();
        try {
            Release.getOrCreateByName("Spring");
            fail("too many releases");
        } catch (RuntimeException expected) {
        }

        // Roles follow the same rule; a newly created role is expected to hold every action
        // getAllActions lists.
        assertEquals(Role.ADMIN.id, Role.getOrCreateByName("Administrator").id);
        Role role = Role.getOrCreateByName("Auditor");
        Role read = new Role().id(role.id).get();
        assertEquals(new Role().getAllActions().length, read.actions.length);
    }
}

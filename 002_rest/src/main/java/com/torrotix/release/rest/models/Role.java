/*
 * Models a role as a list of permitted actions and reads and writes it through the roles endpoint.
 * The action and role constants are handles that hold only fixed ids, and a role's actions array
 * is what Gson sends on put. The local edit helpers rebuild that array from a fresh hash set that
 * drops the two view actions, so an edit only reaches the server on a later put or save. The name
 * lookups fetch every role and filter on the client. getOrCreateByName chains a filtered lookup, a
 * create and a second save that grants all actions.
 */
package com.torrotix.release.rest.models;

import com.google.common.collect.Sets;
import com.jayway.restassured.RestAssured;
import com.jayway.restassured.internal.mapper.ObjectMapperType;
import com.jayway.restassured.response.Response;
import com.torrotix.commons.util.query.QueryFilter;
import com.torrotix.release.rest.framework.ClientDescribed;
import com.torrotix.release.rest.framework.Clients;
import com.torrotix.release.rest.framework.JsonReadOnly;
import com.torrotix.release.rest.framework.QueryParams;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

public class Role extends ClientDescribed<Role> {

    public Role() {
        // The path is set in the constructor body, which runs after the superclass constructor, so
        // every Role, including each constant below, targets /roles/.
        path = "/roles/";
    }

    /**
     * An action is itself a client object. Its constants are shared static instances that carry
     * only an id, so changing one, for example its resourceType, changes it for every caller.
     */
    public static class Action extends ClientDescribed<Action> {
        public static final Action EDIT_APPLICATION = new Action().id("00000000-0000-0000-0000-000000000088");
        public static final Action EDIT_STATUS_COMMENTS_ATTACHMENTS = new Action().id("00000000-0000-0000-0000-000000000205");
        public static final Action VIEW_RELEASE = new Action().id("00000000-0000-0000-0000-000000000005");
        public static final Action EDIT_RELEASE = new Action().id("00000000-0000-0000-0000-000000000006");
        public static final Action EDIT_SEGMENTS = new Action().id("00000000-0000-0000-0000-000000000007");
        public static final Action OVERRIDE_TASK_STATE = new Action().id("00000000-0000-0000-0000-000000000202");
        public static final Action EXEMPT_GATES = new Action().id("00000000-0000-0000-0000-000000000203");
        public static final Action EDIT_LIFECYCLE = new Action().id("00000000-0000-0000-0000-000000000204");
        public static final Action EDIT_STATUS = new Action().id("00000000-0000-0000-0000-000000000201");
        public static final Action EDIT_PROCESS_CHECKLIST = new Action().id("00000000-0000-0000-0000-000000000210");
        public static final Action EDIT_ENTERPRISE_EVENT = new Action().id("00000000-0000-0000-0000-000000001206");
        public static final Action EDIT_ENTERPRISE_RELEASE_DEPLOYMENTS = new Action().id("00000000-0000-0000-0000-000000001208");
        public static final Action VIEW_INITIATIVES = new Action().id("00000000-0000-0000-0000-000000001306");
        public static final Action EDIT_INITIATIVES = new Action().id("00000000-0000-0000-0000-000000001307");
        public static final Action VIEW_CHANGES = new Action().id("00000000-0000-0000-0000-000000001308");
        public static final Action EDIT_CHANGES = new Action().id("00000000-0000-0000-0000-000000001309");
        public static final Action EDIT_ENVIRONMENTS = new Action().id("00000000-0000-0000-0000-000000000206");
        public static final Action EDIT_ACTIVITIES = new Action().id("00000000-0000-0000-0000-000000000209");
        public static final Action SECURITY_ADMIN = new Action().id("00000000-0000-0000-0000-000000000001");
        public static final Action USER_ADMIN = new Action().id("00000000-0000-0000-0000-000000000002");
        public static final Action ROLE_ADMIN = new Action().id("00000000-0000-0000-0000-000000000003");
        public static final Action TEAM_ADMIN = new Action().id("00000000-0000-0000-0000-000000000004");
        public static final Action INTEGRATION_ADMIN = new Action().id("00000000-0000-0000-0000-000000000208");
        public static final Action EDIT_DEPLOYMENT_PLANS = new Action().id("00000000-0000-0000-0000-000000001301");
        public static final Action EXECUTE_DEPLOYMENT_TASKS = new Action().id("00000000-0000-0000-0000-000000001302");
        public static final Action LOCK_DEPLOYMENTS = new Action().id("00000000-0000-0000-0000-000000001303");
        public static final Action EDIT_TASK_TAGS = new Action().id("00000000-0000-0000-0000-000000001304");
        public static final Action OVERRIDE_MANUAL_TASK_STATE = new Action().id("00000000-0000-0000-0000-000000001305");
        public static final Action START_DEPLOYMENTS = new Action().id("00000000-0000-0000-0000-000000001310");
        public static final Action SCHEDULE_DEPLOYMENTS = new Action().id("00000000-0000-0000-0000-000000001311");
        public static final Action SELECT_VERSIONS = new Action().id("00000000-0000-0000-0000-000000001312");
        public static final Action CREATE_RELEASE = new Action().id("00000000-0000-0000-0000-000000001313");
        public static final Action DELETE_RELEASE = new Action().id("00000000-0000-0000-0000-000000001314");
        public static final Action RESERVE_ENVIRONMENTS = new Action().id("00000000-0000-0000-0000-000000001315");
        public static final Action ASSIGN_APPLICATIONS = new Action().id("00000000-0000-0000-0000-000000001316");
        public static final Action SETTINGS_ADMIN = new Action().id("00000000-0000-0000-0000-000000001317");
        public static final Action VIEW_AUDIT_LOGS = new Action().id("00000000-0000-0000-0000-000000001318");
        public static final Action EDIT_AUTH_TOKENS = new Action().id("00000000-0000-0000-0000-000000001319");
        public static final Action EDIT_NOTIFICATIONS = new Action().id("00000000-0000-0000-0000-000000001320");
        public static final Action EDIT_APPLICATION_ENVIRONMENTS = new Action().id("00000000-0000-0000-0000-000000001321");
        public static final Action VIEW_APPLICATION_ENVIRONMENTS = new Action().id("00000000-0000-0000-0000-000000001322");
        public static final Action MANAGE_BACKUP_USERS = new Action().id("00000000-0000-0000-0000-000000001323");
        public static final Action MANUAL_QA_PASS = new Action().id("00000000-0000-0000-0000-000000000101");
        public static final Action QA_MANAGER_REVIEW_PASS = new Action().id("00000000-0000-0000-0000-000000000102");
        public static final Action UNIT_TESTS_PASS = new Action().id("00000000-0000-0000-0000-000000000103");

        /**
         * A plain string with no validation; setResourceType delegates to resourceType, so both
         * forms chain.
         */
        public String resourceType;
        public String getResourceType() { return resourceType; }
        public Action setResourceType(String resourceType) { return resourceType(resourceType); }
        public Action resourceType(String resourceType) {
            this.resourceType = resourceType;
            return this;
        }
    }


    /**
     * Only the id is set on these handles, so name and actions stay null until they are fetched
     * from the server.
     */
    public static final Role ADMIN = new Role().id(
            "00000000-0000-0000-0000-000000000003");
    public static final Role RELEASE_MANAGER = new Role().id(
            "00000000-0000-0000-0000-000000000004");
    public static final Role OBSERVER = new Role().id(
            "00000000-0000-0000-0000-000000000005");
    public static final Role DEVELOPMENT_MANAGER = new Role().id(
            "00000000-0000-0000-0000-000000000301");
    public static final Role QA_MANAGER = new Role().id(
            "00000000-0000-0000-0000-000000000302");
    public static final Role PARTICIPANT = new Role().id(
            "00000000-0000-0000-0000-000000000303");


    /**
     * The varargs array is stored as passed, so if the caller later changes that array, this role
     * changes too. put sends this array in its JSON body.
     */
    public Action[] actions;
    public Action[] getActions() { return actions; }
    public Role setActions(Action... actions) { return actions(actions); }
    public Role actions(Action... actions) {
        this.actions = actions;
        return this;
    }

    @Deprecated
    @JsonReadOnly public Boolean enabled;

    /**
     * Reads the global action list from path() plus actions, with no use of this role's id, so it
     * also works on an unsaved Role.
     */
    public Action[] getAllActions() {
        final Response response = RestAssured.given().get(path() + "actions");
        return response.as(Action[].class, ObjectMapperType.GSON);
    }

    /**
     * Always returns a new mutable HashSet, empty when actions is null, with VIEW_CHANGES and
     * VIEW_INITIATIVES removed, so [A, VIEW_CHANGES, B] gives {A, B}. Duplicates collapse under
     * Action's equals and hashCode, and array order is lost.
     */
    public Set<Action> getActionSet() {
        Set<Action> actionSet;
        if (actions == null) {
            actionSet = Sets.newHashSet();
        } else {
            actionSet = Sets.newHashSet(actions);
        }
        actionSet.remove(Action.VIEW_CHANGES);
        actionSet.remove(Action.VIEW_INITIATIVES);

        return actionSet;
    }

    /**
     * Goes through getActionSet, so adding C to [A, VIEW_CHANGES, B] leaves A, B and C in hash
     * order. An action already present is not duplicated, and only the local array changes.
     */
    public Role addAction(Action action) {
        Set<Action> actions = getActionSet();
        actions.add(action);
        return actions(actions.toArray(new Action[actions.size()]));
    }

    public Role removeAction(Action action) {
        return removeActions(action);
    }

    /**
     * Removing an action that is not present does nothing. As in addAction, the view actions
     * disappear as a side effect.
     */
    public Role removeActions(Action... actions) {
        Set<Action> result = getActionSet();
        for (Action action : actions) {
            result.remove(action);
        }
        return actions(result.toArray(new Action[result.size()]));
    }

    /**
     * overrides put using Gson
     */
    @Override
    public Response put(){
        log.debug("put()");
        // Sends the whole role, actions included, to writePath(id) with this instance's query
        // applied. The reply is returned without a status check.
        return query
                .apply(RestAssured.given())
                .body(this, ObjectMapperType.GSON)
                .put(writePath(id));
    }

    /**
     * Requires non-null actions. Entries are compared by id, so actions read from the server match
     * the view constants too: 5 actions that include both view constants leave 3.
     */
    public void removeInvalidActions(){
        // Unlike getActionSet, this keeps the original order and any duplicates: kept entries are
        // packed at the front of a same-sized buffer, and Arrays.copyOf trims it to pos.
        Action[] validActions = new Action[actions.length];
        int pos = 0;
        for (int i = 0; i < actions.length; ++ i){
            if (!Action.VIEW_CHANGES.equals(actions[i]) && !Action.VIEW_INITIATIVES.equals(actions[i])){
                validActions[pos++] = actions[i];
            }
        }
        this.actions = Arrays.copyOf(validActions, pos);
    }

    /**
     * Uses none of this role's state: a fresh Role fetches every role. Matching is a
     * case-sensitive substring test, so an empty name matches all roles.
     */
    public List<Role> getRolesWithNameLike(String name) {
        Role newRole = new Role();
        List<Role> matchingRoles = new ArrayList<Role>();
        Role[] allRoles = newRole.getAll();
        for (Role role : allRoles) {
            if (role.name.contains(name)) {
                matchingRoles.add(role);
            }
        }
        return matchingRoles;
    }

    /**
     * An exact, case-sensitive comparison over all roles. The list holds several roles if names
     * repeat and is empty when none match.
     */
    public List<Role> getRolesWithNameEqualTo(String name) {
        Role newRole = new Role();
        List<Role> matchingRoles = new ArrayList<Role>();
        Role[] allRoles = newRole.getAll();
        for (Role role : allRoles) {
            if (role.name.equals(name)) {
                matchingRoles.add(role);
            }
        }
        return matchingRoles;
    }

    public static Role getOrCreateByName(String roleName) {
        Role[] result = new Role()
                .filter("name",QueryParams.FilterClass.STRING, QueryFilter.FilterType.EQUALS,roleName)
                .when()
                .getAll();
        // The server filter is followed by an exact equals check, and the first exact match is
        // returned even if several roles came back.
        for (int i=0; i<result.length; i++) {
            if (result[i].name.equals(roleName)) return result[i];
        }
        // A new role is saved once and then saved again with every action from getAllActions, so
        // it starts with every action; the local role object is returned.
        Role role = Clients.role()
            .name(roleName)
            .save();
        role.actions( role.getAllActions() )
            .save();

        return role;

    }

}

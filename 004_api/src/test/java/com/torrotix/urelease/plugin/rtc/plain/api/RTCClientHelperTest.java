/*
 * Exercises RTCClientHelper against an in-memory repository that is rebuilt before each test. The
 * repository holds two contributors, two project areas, two workflows, an iteration tree, four
 * custom attributes, three work items, and queries owned by different users or shared. The helper
 * logs in as ann, so personal queries mean ann's queries, and each test starts from the Payments
 * Project area resolved by name. The helper logs out after every test. Printed results are
 * captured, and carriage returns are removed so the comparisons hold with any line separator.
 */
package com.torrotix.urelease.plugin.rtc.plain.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.workitem.common.model.ILiteral;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.Identifier;
import com.ibm.team.workitem.common.query.IQueryDescriptor;
import com.torrotix.stubs.rtc.InMemoryRepository;
import com.torrotix.stubs.rtc.InMemoryRepository.Attribute;
import com.torrotix.stubs.rtc.InMemoryRepository.Contributor;
import com.torrotix.stubs.rtc.InMemoryRepository.Iteration;
import com.torrotix.stubs.rtc.InMemoryRepository.ProjectArea;
import com.torrotix.stubs.rtc.InMemoryRepository.WorkItem;
import com.torrotix.stubs.rtc.InMemoryRepository.WorkItemType;
import com.torrotix.urelease.plugin.rtc.plain.api.models.RTCCustomAttribute;
import com.torrotix.urelease.plugin.rtc.plain.api.models.RTCItem;
import com.torrotix.urelease.plugin.rtc.plain.api.models.RTCWorkItem;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class RTCClientHelperTest {

    private static final String URL = "https://rtc.test/ccm";

    private InMemoryRepository repository;
    private Contributor ann;
    private Contributor bob;
    private ProjectArea payments;
    private Iteration sprint;
    private WorkItem epic;
    private WorkItem bug;
    private RTCClientHelper helper = new RTCClientHelper();
    private IProjectArea project;

    @Before
    public void fillRepository() throws Exception {
        repository = new InMemoryRepository(URL);
        ann = repository.contributor("ann", "Ann Smith", "secret");
        bob = repository.contributor("bob", "Bob Jones", "pw");
        repository.projectArea("Archive");
        payments = repository.projectArea("Payments Project");
        // The status list later holds one New per workflow, so the second New given here adds no
        // extra entry.
        WorkItemType defect = payments.workItemType("defect", "Defect",
                payments.workflow("bugWorkflow", "Bug Workflow", "New", "In Progress", "Resolved", "New"));
        WorkItemType task = payments.workItemType("task", "Task", payments.workflow("taskWorkflow", "Task Workflow", "New", "Done"));
        payments.severities("Unclassified", "Minor", "Major");
        // Release 1 gets Sprint 1, an archived Sprint 0 with a child Sprint 0.1, and a child with
        // a null name. getPlannedForList later lists Release 1, Sprint 1 and Sprint 0.1, leaving
        // out both the archived and the unnamed iteration.
        Iteration release = payments.developmentLine("Main").iteration("Release 1");
        sprint = release.child("Sprint 1");
        release.child("Sprint 0").archive().child("Sprint 0.1");
        release.child(null);
        Attribute risk = payments.attribute("risk", "Risk", false);
        Attribute priority = payments.attribute("priority", "Priority", false).literals("Unassigned", "Low", "High");
        Attribute reviewer = payments.attribute("reviewer", "Reviewer", false);
        Attribute note = payments.attribute("note", "Note", false);
        // epic's priority points to a literal identifier that is not among priority's literals, so
        // getCustomAttribute for Priority on epic gives null.
        epic = payments.workItem(task, "Epic").modified(new Date(1000))
                .value(priority, Identifier.create(ILiteral.class, "priority.literal.removed"));
        // bug carries every kind of value the helper reads: a category, a target iteration, a
        // state, a severity, string, literal, contributor and empty-string attributes, and epic as
        // its parent.
        bug = payments.workItem(defect, "Login fails").modified(new Date(5000)).category(payments.category("Payments/UI"))
                .target(sprint).state("In Progress").severity("Major").value(risk, "High risk")
                .value(priority, "Unassigned").value(reviewer, bob).value(note, "").parent(epic);
        payments.workItem(defect, "Slow page").value(priority, "High");
        // Queries are filters over work items. Two belong to ann, one belongs to bob, and the one
        // with a null owner is shared.
        payments.query(ann, "My defects", item -> item.getWorkItemType().equals("defect"));
        payments.query(ann, "All items", item -> true);
        payments.query(bob, "Bob's items", item -> true);
        payments.query(null, "Shared defects", item -> item.getWorkItemType().equals("defect"));

        helper.login("ann", "secret", URL);
        project = helper.getProjectAreaByName("Payments Project");
    }

    @After
    public void logout() {
        helper.logout();
    }

    /**
     * Runs call with System.out redirected to a buffer and restores the original in finally.
     * Carriage returns are stripped so the expected strings can use \n alone.
     */
    private static String output(Callable<?> call) throws Exception {
        PrintStream original = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setOut(new PrintStream(captured));
        try {
            call.call();
        } finally {
            System.setOut(original);
        }
        return captured.toString().replace("\r", "");
    }

    /**
     * Maps RTCItem entries to names and RTCWorkItem entries to summaries, so one helper can
     * compare either kind of list. Any other element type would fail the cast.
     */
    private static List<String> names(List<?> items) {
        List<String> names = new ArrayList<String>();
        for (Object item : items) {
            names.add(item instanceof RTCItem ? ((RTCItem) item).getName() : ((RTCWorkItem) item).getSummary());
        }
        return names;
    }

    @Test
    public void logsInAndOutAndPrintsAFailedLogin() throws Exception {
        // Login makes ann the repository's logged-in contributor, and logout clears it.
        assertSame(ann, repository.loggedInContributor());
        helper.logout();
        assertNull(repository.loggedInContributor());

        // A new helper with a wrong password prints an error naming the URL and the user instead
        // of throwing. A URL with a trailing slash is refused the same way even with the right
        // password, and the message keeps the slash.
        RTCClientHelper wrong = new RTCClientHelper();
        String printed = output(() -> {
            wrong.login("ann", "wrong", URL);
            return null;
        });
        assertTrue(printed.startsWith("Error: Login to " + URL + " refused for ann"));
        String unknown = output(() -> {
            wrong.login("ann", "secret", URL + "/");
            return null;
        });
        assertTrue(unknown.startsWith("Error: Login to " + URL + "/ refused for ann"));
        // Neither failed login created a session. Logging in again gives the @After logout a
        // session to close.
        assertNull(repository.loggedInContributor());
        helper.login("ann", "secret", URL);
    }

    @Test
    public void findsProjectAreasAndQueries() throws Exception {
        // Project areas sort by name, and the lookup by name returned the repository's own
        // Payments object.
        assertEquals(List.of("Archive", "Payments Project"), names(helper.getAllProjectAreasSorted()));
        assertSame(payments, project);

        // Only ann's personal queries are listed, sorted by name, and bob's query is not found as
        // personal. The shared lookup finds only the query with no owner, so My defects is not
        // found as shared.
        assertEquals(List.of("All items", "My defects"), names(helper.getAllQueriesSorted(project)));
        assertEquals(1, helper.getAllSharedQueries(project).size());
        assertEquals("My defects", helper.findPersonalQuery(project, "My defects").getName());
        assertEquals("Shared defects", helper.findSharedQuery(project, "Shared defects").getName());
        assertNull(helper.findPersonalQuery(project, "Bob's items"));
        assertNull(helper.findSharedQuery(project, "My defects"));
    }

    @Test
    public void runsQueriesAndPrintsResults() throws Exception {
        IQueryDescriptor query = helper.findPersonalQuery(project, "My defects");
        // Lines are numbered from 0 in result order. The defect query prints two items, while the
        // unresolved variant over All items prints all three, including epic.
        assertEquals("0: Login fails\n1: Slow page\n", output(() -> {
            helper.processResolvedResults(project, helper.resolveQueryResult(query, IWorkItem.SMALL_PROFILE), null);
            return null;
        }));
        assertEquals("0: Epic\n1: Login fails\n2: Slow page\n", output(() -> {
            helper.processUnresolvedResults(project, helper.unResolvedResults(helper.findPersonalQuery(project, "All items")),
                    IWorkItem.SMALL_PROFILE);
            return null;
        }));
    }

    @Test
    public void readsWorkItemsOfAQuery() throws Exception {
        // With no known targets and a null date, every match is read. Index 0 is Login fails: ids
        // are creation order as text, and each target is the URL plus /workitem/ and the id.
        RTCWorkItem item = helper.getWorkAllItemsFromQuery(project, "My defects", Collections.<String>emptyList(), null).get(0);
        assertEquals("2", item.getId());
        assertEquals("Login fails", item.getSummary());
        assertEquals(new Date(5000), item.getModified());
        assertEquals("Major", item.getSeverity());
        assertEquals("In Progress", item.getStatus());
        assertEquals(URL + "/workitem/2", item.getTarget());
        assertEquals("Sprint 1", item.getPlannedFor());
        assertEquals(sprint.getItemId().getUuidValue(), item.getIterationId());
        assertEquals("Payments/UI", item.getFiledAgainst());
        assertEquals("Defect", item.getType());
        assertEquals("1", item.getParentId());
        assertEquals(URL + "/workitem/1", item.getParentTarget());

        List<String> known = List.of(URL + "/workitem/1", URL + "/workitem/2");
        // An item whose target is in the known list is dropped unless it was modified later than
        // the date, while other items are always kept. With date 3000, epic (modified 1000) drops
        // out. With date 9000 and only item 2 known, Login fails (modified 5000) drops out and
        // epic comes back.
        assertEquals(List.of("Login fails", "Slow page"),
                names(helper.getWorkAllItemsFromQuery(project, "All items", known, new Date(3000))));
        assertEquals(List.of("Epic", "Slow page"),
                names(helper.getWorkAllItemsFromQuery(project, "All items", List.of(URL + "/workitem/2"), new Date(9000))));

        ProjectArea bulk = repository.projectArea("Bulk");
        WorkItemType type = bulk.workItemType("task", "Task", bulk.workflow("flow", "Flow", "Open"));
        bulk.severities("Normal");
        // A separate project with 1100 items checks that a large query returns all 1100 results.
        for (int i = 0; i < 1100; i++) {
            bulk.workItem(type, "Item " + i);
        }
        bulk.query(ann, "Everything", any -> true);
        assertEquals(1100, helper.getWorkAllItemsFromQuery(bulk, "Everything", List.of(), null).size());
    }

    @Test
    public void readsCustomAttributes() throws Exception {
        // Attributes come back in declaration order, and the empty note is left out. Risk is a
        // String, priority Unassigned is a Literal flagged as unassigned, and reviewer gives the
        // contributor's full name. Slow page's High literal is not flagged.
        List<RTCWorkItem> items = helper.getWorkAllItemsFromQueryWithCustomAttributes(project, "My defects", List.of(), null);
        List<RTCCustomAttribute> attributes = items.get(0).getCustomAttributes();
        assertEquals(3, attributes.size());
        assertEquals("High risk", attributes.get(0).getValue());
        assertEquals("String", attributes.get(0).getType());
        assertEquals("Unassigned", attributes.get(1).getValue());
        assertEquals("Literal", attributes.get(1).getType());
        assertTrue(attributes.get(1).isUnassigned());
        assertEquals("Bob Jones", attributes.get(2).getValue());
        assertEquals("Contributor", attributes.get(2).getType());
        RTCCustomAttribute high = items.get(1).getCustomAttributes().get(0);
        assertEquals("High", high.getValue());
        assertFalse(high.isUnassigned());
    }

    @Test
    public void mapsWorkItemsToParents() throws Exception {
        // Only items that have a parent appear, keyed by the child id: bug 2 maps to epic 1.
        assertEquals(Map.of("2", "1"), helper.getWorkItemToParentMap(project, "All items"));
    }

    @Test
    public void readsProjectMetadata() throws Exception {
        List<RTCItem> statuses = helper.getAllStatusesSorted(project);
        // Statuses from both workflows are merged and sorted by name, then by workflow id, so
        // index 2 is the bug workflow's New.
        assertEquals(List.of("Done", "In Progress", "New", "New", "Resolved"), names(statuses));
        assertEquals("bugWorkflow", statuses.get(2).getId());
        assertEquals(2, helper.getWorkAllWorkFlow(project).length);
        assertEquals(List.of("Defect", "Task"), names(helper.getAllWorkItemTypesSorted(project)));
        // Severities keep declaration order (Unclassified, Minor, Major), so index 2 is Major.
        assertEquals("Major", helper.getWorkItemSeverities(project).get(2).getName());
        assertEquals("Payments/UI", helper.getWorkItemCategories(project).get(0).getName());
        List<String> iterations = new ArrayList<String>();
        helper.getPlannedForList(project).forEach(iteration -> iterations.add(iteration.getName()));
        assertEquals(List.of("Release 1", "Sprint 1", "Sprint 0.1"), iterations);
        // Two entries not declared here, Filed Against and Planned For, are listed with the four
        // declared attributes, all sorted by name.
        assertEquals(List.of("Filed Against", "Note", "Planned For", "Priority", "Reviewer", "Risk"),
                names(helper.getAllCustomAttributesSorted(project)));
    }

    @Test
    public void looksUpSingleValues() throws Exception {
        // getWorkItemById returns the repository's own object. Lookups such as iteration and
        // parent give a value for bug and null for epic, which has neither.
        IWorkItem item = helper.getWorkItemById(2);
        assertSame(bug, item);
        assertEquals(URL + "/workitem/2", helper.getTarget(item));
        assertEquals("Sprint 1", helper.getIteration(item).getName());
        assertNull(helper.getIteration(epic));
        assertEquals("In Progress", helper.getState(item));
        assertEquals("Major", helper.getSeverity(project, item));
        assertEquals("Major", helper.getSeverity(item));
        assertEquals("Payments/UI", helper.getCategory(item).getName());
        assertEquals("Defect", helper.getType(project, item).getDisplayName());
        assertEquals("1", helper.getWorkItemParent(item));
        assertNull(helper.getWorkItemParent(epic));
        // getCustomAttributes by display name gives only plain string values, so the
        // contributor-valued Reviewer gives null. getCustomAttribute gives the display value of
        // any kind, and null for the empty Note or an unknown literal.
        assertEquals("High risk", helper.getCustomAttributes(item, "Risk"));
        assertNull(helper.getCustomAttributes(item, "Reviewer"));
        assertEquals("Bob Jones", helper.getCustomAttribute(item, "Reviewer").getValue());
        assertEquals("Unassigned", helper.getCustomAttribute(item, "Priority").getValue());
        assertNull(helper.getCustomAttribute(item, "Note"));
        assertNull(helper.getCustomAttribute(epic, "Priority"));
    }
}

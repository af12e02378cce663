/*
 * Exercises the task, segment, plan and integration-provider models against the in-process release
 * server that ReleaseServerTest starts, so each call goes over HTTP through RestAssured. The
 * helpers create and save a TaskExecution by name and read its status back with a fresh get()
 * rather than from the local object. All tests in the class share one server, so records made by
 * one test stay visible to the others. For that reason most assertions find objects by id, by a
 * taskId filter, by externalId or through a newly created provider, not by counting everything
 * stored.
 */
package com.torrotix.release.rest;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.jayway.restassured.RestAssured;
import com.torrotix.commons.util.query.QueryFilter;
import com.torrotix.release.rest.framework.QueryParams;
import com.torrotix.release.rest.models.internal.CheckpointPlan;
import com.torrotix.release.rest.models.internal.ReleaseSystem;
import com.torrotix.release.rest.models.internal.SegmentExecution;
import com.torrotix.release.rest.models.internal.SegmentPlan;
import com.torrotix.release.rest.models.internal.Task;
import com.torrotix.release.rest.models.internal.TaskAttachment;
import com.torrotix.release.rest.models.internal.TaskAttachmentVersion;
import com.torrotix.release.rest.models.internal.TaskExecution;
import com.torrotix.release.rest.models.internal.TaskExecutionUpdate;
import com.torrotix.release.rest.models.internal.TaskPlan;
import com.torrotix.release.rest.models.internal.UCDIntegrationProvider;
import com.torrotix.release.rest.models.internal.UCDPluginIntegrationProvider;
import com.torrotix.release.rest.models.internal.UCDPluginIntegrationProvider.UCDIntegrationSteps;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TasksTest extends ReleaseServerTest {

    /**
     * Gives each test its own directory, so newFile for notes.bin or second.txt cannot collide
     * with files from another test or run.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Saves the execution before returning it, so later calls for prerequisites, segments and
     * attachments can use its id.
     */
    private static TaskExecution task(String name) {
        TaskExecution task = new TaskExecution().name(name);
        task.save();
        return task;
    }

    /**
     * State changes such as startOverride are checked by what the server stored, so the task is
     * fetched again instead of reading local fields.
     */
    private static String status(TaskExecution task) {
        return task.get().status;
    }

    @Test
    public void uploadsAndDownloadsAttachments() throws Exception {
        // The attachment is uploaded with its file and description, and the return value of save
        // is not kept. The attachment is found again below through a query.
        TaskExecution task = task("Attach");
        File file = folder.newFile("notes.bin");
        Files.write(file.toPath(), new byte[] {0, 1, 2, (byte) 200, 13, 10, 45, 45});
        new TaskAttachment().task(task).file(file).description("first").save();

        // The EQUALS filter on taskId limits getAll to this task's attachments. The task was just
        // created, so index 0 is the attachment saved above.
        TaskAttachment attachment = new TaskAttachment()
                .filter("taskId", QueryParams.FilterClass.STRING, QueryFilter.FilterType.EQUALS, task.id)
                .when().getAll()[0];
        assertEquals("notes.bin", attachment.fileName);
        // The download must match the written bytes exactly, so any text conversion on upload or
        // download would make this assertion fail.
        assertArrayEquals(Files.readAllBytes(file.toPath()), attachment.download());

        File second = folder.newFile("second.txt");
        Files.write(second.toPath(), "version two".getBytes());
        // addVersion keeps the first file as version 0 and adds second.txt as version 1. A plain
        // download of the attachment then returns the latest content, as the final assertion
        // shows.
        attachment.addVersion(second);
        TaskAttachmentVersion[] versions = attachment.getVersions();
        assertEquals(2, versions.length);
        assertArrayEquals(Files.readAllBytes(file.toPath()), versions[0].download());
        assertArrayEquals("version two".getBytes(), versions[1].download());
        assertArrayEquals("version two".getBytes(), attachment.download());
    }

    @Test
    public void taskExecutionLifecycle() {
        TaskExecution first = task("First");
        TaskExecution second = task("Second").addPrerequisites(first);
        assertEquals(first.id, second.prerequisites[0].id);

        // second lists first as a prerequisite, so a normal start must be refused while first is
        // open. startOverride starts it anyway and moves it to EXECUTING.
        second.startExpectForbidden();
        second.startOverride();
        assertEquals("EXECUTING", status(second));
        // The normal path for first: claim, start and complete, chained on the same object, lead
        // to CLOSED with a successful result.
        first.claim().start().complete();
        TaskExecution done = first.get();
        assertEquals("CLOSED", done.status);
        assertTrue(done.isSucceded());
        // Reopening clears the stored result.
        first.reopen();
        assertNull(first.get().result);
        // The test expects a plain fail on the override-started task to leave the result null,
        // while failOverride records a failure. Each later override call then overwrites the
        // result, first with SKIPPED and then with SUCCESS.
        second.fail();
        assertEquals(null, second.get().result);
        second.failOverride();
        assertFalse(second.get().isSucceded());
        second.skipOverride();
        assertEquals("SKIPPED", second.get().result);
        second.completeOverride();
        assertEquals("SUCCESS", second.get().result);
        // Removing the only prerequisite gives an empty array, not null. After that, a plain skip
        // stores SKIPPED.
        assertEquals(0, second.removePrerequisites(first).prerequisites.length);
        second.skip();
        assertEquals("SKIPPED", second.get().result);
        assertEquals(first.id, second.addRelatedTask(first).relatedTask.id);

        // A new provider is used, so the getAllExecutingForProvider call below can match exactly
        // one task: the EXECUTING External task bound to it.
        UCDIntegrationProvider provider = new UCDIntegrationProvider().name("UCD").save();
        TaskExecution external = new TaskExecution().name("External");
        external.integrationProvider(provider).status(TaskExecution.Status.EXECUTING);
        external.save();
        TaskExecution[] executing = new TaskExecution().getAllExecutingForProvider(provider.id);
        assertEquals(1, executing.length);
        // The integration side reports back by setting externalStatus and taskUpdates on the
        // fetched copies and sending them in bulk through saveExecutingTasks. An update that sets
        // only a status keeps a null result.
        executing[0].externalStatus(TaskExecution.ExternalStatus.CLOSED).taskUpdates(new TaskExecutionUpdate[] {
                new TaskExecutionUpdate().status(TaskExecutionUpdate.Status.EXECUTING)});
        TaskExecution updated = new TaskExecution().saveExecutingTasks(executing)[0];
        assertEquals("CLOSED", updated.getExternalStatus());
        assertEquals("EXECUTING", updated.getTaskUpdates()[0].getStatus());
        assertNull(updated.getTaskUpdates()[0].getResult());
        // external is the local object saved before the bulk update, yet its save returns CLOSED.
        // This shows the response carries the stored external status, not only the local fields.
        assertEquals("CLOSED", external.addProperty("host", "web1").save().getExternalStatus());

        // notApplicableReasons is written with a raw JSON PUT. A task that never had the field
        // reports an empty list rather than null.
        ModelsTest.putJson(external.path(external.id), "{\"notApplicableReasons\":[\"No target\"]}");
        assertEquals(Arrays.asList("No target"), external.getNotApplicableReasons());
        assertTrue(first.getNotApplicableReasons().isEmpty());
    }

    @Test
    public void segmentsAndOutageTasks() {
        // get() after save() reads the segment back, so its tasks array reflects what the server
        // holds.
        SegmentExecution segment = new SegmentExecution().name("Deploy").save().get();
        TaskExecution task = task("Added");
        String id = task.id;
        // Adding an existing task answers 200 and keeps the task's id. An id the server does not
        // know answers 404.
        task.addToSegmentExpectingStatus(segment, 200);
        assertEquals(id, task.id);
        assertEquals(id, segment.get().tasks[0].id);
        new TaskExecution().id("unknown").addToSegmentExpectingStatus(segment, 404);

        SegmentExecution end = new SegmentExecution().name("Finish").save();
        ReleaseSystem system = new ReleaseSystem().name("Billing").save();
        // Adds a BEGIN outage task for the system to segment and an END one to end, each with
        // window 30. BEGIN is at index 1 because index 0 already holds the Added task.
        TaskExecution.createOutageTasks(segment, end, system, 30);
        TaskExecution begin = segment.get().tasks[1].get();
        assertEquals(Task.OutageMarkerType.BEGIN, begin.outageMarkerType);
        assertEquals(Task.TaskType.OutageTask, begin.taskType);
        assertEquals(Integer.valueOf(30), begin.window);
        assertEquals(Task.OutageMarkerType.END, end.get().tasks[0].get().outageMarkerType);

        SegmentPlan planBegin = new SegmentPlan().name("Plan begin").save();
        SegmentPlan planEnd = new SegmentPlan().name("Plan end").save();
        TaskPlan.createOutageTasks(planBegin, planEnd, system, 15);
        // The plan segment's tasks entry is read as a bare id string through a raw GET, then
        // wrapped in a TaskPlan by that id so it can be fetched in full.
        assertEquals(Task.OutageMarkerType.END, new TaskPlan().id(RestAssured.get(planEnd.path(planEnd.id))
                .jsonPath().getString("tasks[0]")).get().outageMarkerType);
    }

    @Test
    public void taskPlans() {
        // The list is mutable, and sync writes the server ids back into its plans, as the id
        // checks on plans.get(0) and again.get(0) show.
        List<TaskPlan> plans = new ArrayList<TaskPlan>(Arrays.asList(
                new TaskPlan().name("Build").externalId("build-job"),
                new TaskPlan().name("Test").externalId("test-job")));
        TaskPlan[] synced = new TaskPlan().sync(plans);
        assertEquals(2, synced.length);
        assertNotNull(plans.get(0).id);
        assertEquals("Build", plans.get(0).name);

        List<TaskPlan> again = new ArrayList<TaskPlan>(Arrays.asList(
                new TaskPlan().name("Build 2").externalId("build-job")));
        // A plan whose externalId already exists is updated in place, here renamed to Build 2, and
        // keeps its earlier id.
        new TaskPlan().sync(again);
        assertEquals(plans.get(0).id, again.get(0).id);
        TaskPlan found = new TaskPlan().findByExternalId("build-job", "detail");
        assertEquals("Build 2", found.name);

        TaskPlan test = plans.get(1);
        assertEquals(found.id, test.addPrerequisites(found).prerequisites[0].id);
        assertEquals(0, test.removePrerequisites(found).prerequisites.length);
        assertEquals(found.id, test.addRelatedTask(found).relatedTask.id);

        CheckpointPlan checkpoint = new CheckpointPlan().name("Go").save();
        // The plan name is built from the type and the checkpoint name, giving Wait for Go or
        // Signal Go. The signal plan is read back to show that both its name and its checkpoint
        // link were stored.
        assertEquals("Wait for Go", TaskPlan.createSignalOrWaitTask(Task.TaskType.WaitTask, checkpoint).name);
        TaskPlan signal = TaskPlan.createSignalOrWaitTask(Task.TaskType.SignalTask, checkpoint);
        assertEquals("Signal Go", signal.get().name);
        assertEquals(checkpoint.id, signal.get().checkpointPlan.id);
    }

    @Test
    public void deployServerProviders() {
        // The UCD provider keeps its URL and admin token in its own accessors and reports
        // integrationType UCD.
        UCDIntegrationProvider ucd = new UCDIntegrationProvider().udeployUrl("https://deploy.example")
                .udeployAdminToken("secret").save().get();
        assertEquals("https://deploy.example", ucd.getUdeployUrl());
        assertEquals("secret", ucd.getUdeployAdminToken());
        assertEquals(UCDIntegrationProvider.IntegrationProviderType.UCD, ucd.integrationType);

        UCDPluginIntegrationProvider plugin = new UCDPluginIntegrationProvider().udeployUrl("https://plugin.example")
                .udeployAdminToken("token").save();
        assertEquals("https://plugin.example", plugin.get().getUdeployUrl());
        // The plugin provider exposes its admin token in propertyValues under deployToken.
        assertEquals("token", plugin.get().propertyValues.get("deployToken"));
        // The report is plain text with one line per import step, each giving a count and a time
        // in seconds. The Import Components line, 12 in 1.25s, therefore yields 12 items and 1.25
        // seconds.
        RestAssured.given().contentType("text/plain").body(">>>> Import Statuses: 4 in 0.5s\n"
                + ">>>> Import Components: 12 in 1.25s\n>>>> Import Component Versions: 30 in 2s\n")
                .put(plugin.path(plugin.id) + "/lastExecutionReport");

        assertEquals(4, plugin.numberOfItemsImported(UCDIntegrationSteps.IMPORT_STATUSES));
        assertEquals(12, plugin.numberOfItemsImported(UCDIntegrationSteps.IMPORT_COMPONENTS));
        // The 0.001 delta absorbs floating-point error when 1.25 is parsed.
        assertEquals(1.25, plugin.timeOfItemsImported(UCDIntegrationSteps.IMPORT_COMPONENTS), 0.001);
        assertEquals(30, plugin.numberOfItemsImported(UCDIntegrationSteps.IMPORT_COMP_VERSIONS));
    }
}

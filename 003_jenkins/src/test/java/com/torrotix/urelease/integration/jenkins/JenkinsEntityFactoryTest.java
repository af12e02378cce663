/*
 * Tests JenkinsEntityFactory and JenkinsSync against an in-process Jenkins server, which checks
 * one fixed user and token, and an in-process release server, each on a free port. Job listing is
 * checked for names, nested folder URLs and parameter property definitions. JenkinsSync.main must
 * then turn the listed jobs into task plans, and a second run must update those plans rather than
 * add new ones. Messages about unsupported jobs and parameters, and about a refused login, are
 * checked by capturing the standard streams.
 */
package com.torrotix.urelease.integration.jenkins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jayway.restassured.RestAssured;
import com.torrotix.release.rest.models.PropDefAllowedValue;
import com.torrotix.release.rest.models.internal.IntegrationProvider;
import com.torrotix.release.rest.models.internal.PropDef;
import com.torrotix.release.rest.models.internal.TaskPlan;
import com.torrotix.stubs.jenkins.JenkinsServer;
import com.torrotix.stubs.release.ReleaseServer;
import com.torrotix.urelease.rest.JenkinsJob;
import com.torrotix.urelease.rest.Rester;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class JenkinsEntityFactoryTest {

	private static JenkinsServer jenkins;
	private static ReleaseServer releaseServer;

	@BeforeClass
	public static void startServers() throws Exception {
		jenkins = JenkinsServer.start(0, "admin", "secret");
		releaseServer = ReleaseServer.start(0);
	}

	@AfterClass
	public static void stopServers() {
		jenkins.stop();
		releaseServer.stop();
	}

	/**
	 * Swaps System.out, or System.err when errors is true, for a buffer while run executes. The
	 * original stream is restored in finally, so an exception cannot leave it redirected for later
	 * tests.
	 */
	private static String captureOutput(Runnable run, boolean errors) {
		PrintStream original = errors ? System.err : System.out;
		ByteArrayOutputStream captured = new ByteArrayOutputStream();
		if (errors) System.setErr(new PrintStream(captured)); else System.setOut(new PrintStream(captured));
		try {
			run.run();
		} finally {
			if (errors) System.setErr(original); else System.setOut(original);
		}
		return captured.toString();
	}

	/**
	 * Projects each definition to its type, or to its default value when values is true, so a
	 * whole parameter list can be compared in one assertEquals.
	 */
	private static List<String> column(List<PropDef> defs, boolean values) {
		List<String> result = new ArrayList<String>();
		for (PropDef def : defs) {
			result.add(values ? def.getValue() : def.type);
		}
		return result;
	}

	@Test
	public void listsJobsAndTheirParameters() {
		JenkinsEntityFactory factory = new JenkinsEntityFactory(jenkins.getUrl(), "admin", "secret", 5000);
		List<JenkinsJob> jobs = new ArrayList<JenkinsJob>();
		// The jobs are added to a list inside the lambda because captureOutput takes only a
		// Runnable, which cannot return them.
		String output = captureOutput(() -> jobs.addAll(factory.getJenkinsJobs(jenkins.getUrl())), false);

		// The multibranch pipeline job and the Git parameter are reported on System.out and
		// skipped, which leaves four jobs. Jobs inside a folder get nested /job/ URLs, and spaces
		// in a name become %20.
		assertTrue(output.contains("Multibranch Pipeline) is not supported"));
		assertTrue(output.contains("not supporting the parameter of type : GitParameterDefinition"));
		assertEquals(4, jobs.size());
		JenkinsJob build = jobs.get(0);
		assertEquals("build", build.getName());
		assertEquals(jenkins.getUrl() + "/job/payments/job/build/", build.getUrl());
		assertEquals(Integer.valueOf(42), build.getNextBuild());
		assertEquals("release", jobs.get(1).getName());
		assertEquals("publish docs pdf", jobs.get(2).getName());
		assertEquals(jenkins.getUrl() + "/job/payments/job/publish%20docs%20pdf/", jobs.get(2).getUrl());
		assertEquals("deploy", jobs.get(3).getName());
		assertEquals(jenkins.getUrl() + "/job/deploy/", jobs.get(3).getUrl());

		List<PropDef> buildDefs = factory.getProcessPropertiesMap().get("build").getPropDefs();
		// Parameters map in declaration order to property types, and defaults come back as text.
		// The checkbox gives true, the choice gives dev (its first allowed value), and parameters
		// without a default give an empty string.
		assertEquals(List.of("TEXT", "CHECKBOX", "SELECT", "PARAGRAPH", "SECURE"), column(buildDefs, false));
		assertEquals(List.of("main", "true", "dev", "", ""), column(buildDefs, true));
		List<String> choices = new ArrayList<String>();
		for (PropDefAllowedValue allowed : buildDefs.get(2).allowedValues) {
			choices.add(allowed.value);
		}
		assertEquals(List.of("dev", "qa", "prod"), choices);
		List<PropDef> releaseDefs = factory.getProcessPropertiesMap().get("release").getPropDefs();
		assertEquals(List.of("TEXT", "TEXTAREA", "SECURE", "TEXT"), column(releaseDefs, false));
		assertEquals(List.of("build#41", "", "deploy-credentials", "v1.0"), column(releaseDefs, true));
	}

	@Test
	public void startSyncsJobsAsTaskPlans() {
		// RestAssured is pointed at the release server for this test's own model calls.
		// JenkinsSync.main sets baseURI again from its fifth argument.
		RestAssured.port = releaseServer.getPort();
		RestAssured.baseURI = "http://127.0.0.1";
		IntegrationProvider provider = (IntegrationProvider) new IntegrationProvider().name("Jenkins").save();
		String[] args = {jenkins.getUrl(), "admin", "secret", "5000",
				"http://127.0.0.1:" + releaseServer.getPort(), provider.id};

		JenkinsSync.main(args);
		Map<String, TaskPlan> plans = new HashMap<String, TaskPlan>();
		for (TaskPlan plan : new TaskPlan().getAll()) {
			plans.put(plan.name, plan);
		}
		assertEquals(4, plans.size());
		TaskPlan build = plans.get("build");
		assertEquals(jenkins.getUrl() + "/job/payments/job/build/", build.externalId);
		assertEquals(provider.id, build.integrationProvider.id);
		assertEquals("main", build.propertyValues.get("BRANCH"));
		assertEquals("web1", plans.get("deploy").propertyValues.get("TARGET"));
		assertEquals("pdf", plans.get("publish docs pdf").propertyValues.get("FORMAT"));

		// The second run must still leave four plans, and build must keep its id, because plans
		// are matched by externalId, which is the job URL.
		JenkinsSync.main(args);
		TaskPlan[] again = new TaskPlan().getAll();
		assertEquals(4, again.length);
		assertEquals(build.id, new TaskPlan().findByExternalId(build.externalId, "detail").id);

		// Builds a factory from a ready Rester that sends Basic credentials and syncs the jobs
		// listed by a second factory. This sync path must also update the same four plans and add
		// none.
		JenkinsEntityFactory viaRester = new JenkinsEntityFactory(new Rester(jenkins.getUrl(), "admin", "secret", true), 5000);
		viaRester.setProvider(provider);
		viaRester.syncJobTemplate(new JenkinsEntityFactory(jenkins.getUrl(), "admin", "secret", 5000)
				.getJenkinsJobs(jenkins.getUrl()));
		assertEquals(4, new TaskPlan().getAll().length);
	}

	@Test
	public void buildsPaginationUrls() {
		String url = "http://jenkins/jobs";
		// A non-null order adds order_by, and a positive page size adds page_size and page. With
		// size 0 the & after order_by remains, and with neither the URL comes back unchanged.
		assertEquals(url + "?order_by=name&page_size=50&page=2", EntityFactory.getPaginationURL("name", 2, 50, url));
		assertEquals(url + "?page_size=10&page=1", EntityFactory.getPaginationURL(null, 1, 10, url));
		assertEquals(url + "?order_by=name&", EntityFactory.getPaginationURL("name", 1, 0, url));
		assertEquals(url, EntityFactory.getPaginationURL(null, 3, 0, url));
	}

	@Test
	public void wrongCredentialsGiveNoJobsAndPrintTheError() {
		// A wrong token makes Jenkins answer 401. The factory prints the error on System.err and
		// returns an empty list instead of throwing.
		JenkinsEntityFactory factory = new JenkinsEntityFactory(jenkins.getUrl(), "admin", "wrong", 5000);
		List<JenkinsJob> jobs = new ArrayList<JenkinsJob>();
		String errors = captureOutput(() -> jobs.addAll(factory.getJenkinsJobs(jenkins.getUrl())), true);

		assertTrue(jobs.isEmpty());
		assertTrue(errors.contains("401"));
	}
}

package com.torrotix.urelease.integration.jenkins;

import com.jayway.restassured.RestAssured;
import com.torrotix.release.rest.models.internal.IntegrationProvider;
import com.torrotix.urelease.rest.JenkinsJob;

import java.util.List;

/**
 * Start of the plug-in: syncs the Jenkins jobs to the release server as task plans of an
 * integration provider.
 *
 * Arguments: jenkinsUrl user token timeout releaseServerUrl integrationProviderId
 */
public class JenkinsSync {

	public static void main(String[] args) {
		RestAssured.baseURI = args[4];
		JenkinsEntityFactory factory = new JenkinsEntityFactory(args[0], args[1], args[2], Integer.parseInt(args[3]));
		factory.setProvider((IntegrationProvider) new IntegrationProvider().id(args[5]));
		List<JenkinsJob> jobs = factory.getJenkinsJobs(args[0]);
		factory.syncJobTemplate(jobs);
		System.out.println("Synced " + jobs.size() + " Jenkins jobs");
	}
}

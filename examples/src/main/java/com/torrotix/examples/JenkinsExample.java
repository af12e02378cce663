package com.torrotix.examples;

import com.jayway.restassured.RestAssured;
import com.torrotix.release.rest.models.internal.IntegrationProvider;
import com.torrotix.release.rest.models.internal.TaskPlan;
import com.torrotix.stubs.jenkins.JenkinsServer;
import com.torrotix.stubs.release.ReleaseServer;
import com.torrotix.urelease.integration.jenkins.JenkinsSync;

/**
 * Runs the Jenkins plug-in's start against the Jenkins and release-server stand-ins and prints the
 * task plans that the release server then holds.
 */
public class JenkinsExample {

    public static void main(String[] args) throws Exception {
        // The host's part: both stand-ins on free loopback ports, and the provider the plug-in runs as.
        JenkinsServer jenkins = JenkinsServer.start(0, "admin", "secret");
        ReleaseServer releaseServer = ReleaseServer.start(0);
        try {
            String releaseUrl = "http://127.0.0.1:" + releaseServer.getPort();
            RestAssured.baseURI = releaseUrl;
            IntegrationProvider provider = (IntegrationProvider) new IntegrationProvider().name("Jenkins").save();

            JenkinsSync.main(new String[] {jenkins.getUrl(), "admin", "secret", "5000", releaseUrl, provider.id});

            for (TaskPlan plan : new TaskPlan().getAll()) {
                System.out.println("Task plan " + plan.name + " <- " + plan.externalId + " " + plan.propertyValues);
            }
        } finally {
            jenkins.stop();
            releaseServer.stop();
        }
    }
}

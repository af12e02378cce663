package com.torrotix.urelease.integration.models;

import com.torrotix.urelease.rest.JenkinsJob;

import java.util.List;

/**
 * Syncs Jenkins jobs to the release server.
 */
public interface SyncTask {

	/**
	 * @param jobs the jobs known to this sync
	 */
	void setInventories(List<JenkinsJob> jobs);

	/**
	 * Creates or updates one task plan for each job.
	 */
	void syncTemplateData(List<JenkinsJob> jobs);
}

package com.torrotix.urelease.integration.models;

import com.torrotix.release.rest.models.internal.PropDef;
import com.torrotix.release.rest.models.internal.PropSheetDef;
import com.torrotix.release.rest.models.internal.TaskPlan;
import com.torrotix.urelease.rest.JenkinsJob;

import java.util.ArrayList;
import java.util.List;

/**
 * Syncs each Jenkins job to the release server as a task plan named after the job, known by the
 * job's URL, with one property for each job parameter holding its default value.
 */
public class TaskPlanSync implements SyncTask {

	private List<JenkinsJob> inventories = new ArrayList<JenkinsJob>();

	public void setInventories(List<JenkinsJob> jobs) {
		this.inventories = jobs;
	}

	public void syncTemplateData(List<JenkinsJob> jobs) {
		List<TaskPlan> plans = new ArrayList<TaskPlan>();
		for (JenkinsJob job : jobs) {
			TaskPlan plan = new TaskPlan()
					.name(job.getName())
					.externalId(job.getUrl())
					.integrationProvider(job.getProvider());
			PropSheetDef sheet = job.getProcessPropertiesDef() == null ? null
					: job.getProcessPropertiesDef().get(job.getName());
			if (sheet != null) {
				for (PropDef propDef : sheet.getPropDefs()) {
					plan.property(propDef.getName(), propDef.getValue());
				}
			}
			plans.add(plan);
		}
		// one request, so plans already synced are updated by their externalId
		new TaskPlan().sync(plans);
	}
}

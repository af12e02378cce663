/*
 * Jenkins-specific factory that passes synced jobs to a TaskPlanSync, which both constructors
 * create. The job listing and parameter collection come from EntityFactory.
 */
package com.torrotix.urelease.integration.jenkins;

import com.torrotix.urelease.integration.models.SyncTask;
import com.torrotix.urelease.integration.models.TaskPlanSync;
import com.torrotix.urelease.rest.JenkinsJob;
import com.torrotix.urelease.rest.Rester;

import java.util.List;

public class JenkinsEntityFactory extends EntityFactory {
	
	/*
	 * Class Variables
	 */
	
	public static final String INVENTORY = "inventory";
	public static final String JOB_TEMPLATE = "job_template";
	public static final String WORKFLOW_JOB_TEMPLATE = "workflow_job_template";
	
	/*
	 * Instance Variables
	 */
	
	private SyncTask sync;
	
	/*
	 * Constructors
	 */
	
	public JenkinsEntityFactory(String jenkinsURL, String userName,
			String password,int overriddenTimeout){
		
		super(jenkinsURL, userName, password,overriddenTimeout);
		sync = new TaskPlanSync(); 
	}
	
	
	public JenkinsEntityFactory(Rester rester, int overriddenTimeout) {
		super(rester, overriddenTimeout);
		sync = new TaskPlanSync();
	}
	
	/**
	 * Registers the jobs as inventories and stamps each with the factory's current provider before
	 * syncing their template data. Jobs therefore carry whatever setProvider last stored, or null
	 * if it was never called.
	 */
	@Override
	protected void syncJobTemplate(List<JenkinsJob> jobs) {
		sync.setInventories(jobs);
		for(JenkinsJob job : jobs){
			job.setProvider(provider);
		}
		sync.syncTemplateData(jobs);
	}
}

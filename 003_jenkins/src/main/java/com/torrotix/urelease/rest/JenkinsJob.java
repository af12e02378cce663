/*
 * Holds one Jenkins job for syncing. Only the name comes from the job's JSON, and it is null when
 * the key is missing or null. The URL, next build number, parameter property sheets and provider
 * are filled in later through setters and stay null until set.
 */
package com.torrotix.urelease.rest;

import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.release.rest.models.internal.IntegrationProvider;
import com.torrotix.release.rest.models.internal.PropSheetDef;

import java.util.Map;

import org.codehaus.jettison.json.JSONObject;

/**
 * A Jenkins job as read from its JSON.
 */
public class JenkinsJob {

	private String name;
	private String url;
	private Integer nextBuild;
	private Integer processRequestIdList;
	/**
	 * The map covers all jobs and is keyed by job name. TaskPlanSync looks up this job's own sheet
	 * with getName, so a job with a null name finds no sheet.
	 */
	private Map<String, PropSheetDef> processPropertiesDef;
	/**
	 * Passed to every task plan built from this job.
	 */
	private IntegrationProvider provider;

	public JenkinsJob(JSONObject jobJson) {
		this.name = JSONUtilities.getStringFromJsonObject(jobJson, "name");
	}

	public String getName() {
		return name;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public Integer getNextBuild() {
		return nextBuild;
	}

	public void setNextBuild(Integer nextBuild) {
		this.nextBuild = nextBuild;
	}

	public void setProcessRequestIdList(Integer processRequestIdList) {
		this.processRequestIdList = processRequestIdList;
	}

	/**
	 * @return the property sheets of the jobs, keyed by job name
	 */
	public Map<String, PropSheetDef> getProcessPropertiesDef() {
		return processPropertiesDef;
	}

	public void setProcessPropertiesDef(Map<String, PropSheetDef> processPropertiesDef) {
		this.processPropertiesDef = processPropertiesDef;
	}

	public IntegrationProvider getProvider() {
		return provider;
	}

	public void setProvider(IntegrationProvider provider) {
		this.provider = provider;
	}
}

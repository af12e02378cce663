package com.torrotix.urelease.rest;

import java.io.IOException;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * Reads jobs through Jenkins' JSON API.
 */
public class JenkinsRestHelper extends Rester {

	public JenkinsRestHelper(String jenkinsUrl, String user, String token, boolean basicAuth) {
		super(jenkinsUrl, user, token, basicAuth);
	}

	public String getJenkinsUrl() {
		return baseUrl;
	}

	/**
	 * @param url a listing URL; one without a scheme is relative to the Jenkins URL
	 */
	public JSONObject getJobs(String url, int timeout) throws IOException, JSONException {
		return get(url.contains("://") ? url : baseUrl + url, timeout);
	}

	public JSONObject getEachJob(String url) throws IOException, JSONException {
		return get(url, DEFAULT_TIMEOUT);
	}
}

package com.torrotix.urelease.rest;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * REST helper of the plug-in: GETs JSON objects from a server at a base URL.
 */
public class Rester {

	protected static final int DEFAULT_TIMEOUT = 60000;

	protected final String baseUrl;
	protected final String user;
	protected final String token;
	protected final boolean basicAuth;

	/**
	 * @param basicAuth true to send the user and token as HTTP Basic credentials
	 */
	public Rester(String baseUrl, String user, String token, boolean basicAuth) {
		this.baseUrl = baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl;
		this.user = user;
		this.token = token;
		this.basicAuth = basicAuth;
	}

	/**
	 * @param timeout connect and read timeout in milliseconds
	 * @return the JSON object the server answers
	 * @throws IOException when the server cannot be reached or refuses the request
	 */
	public JSONObject get(String url, int timeout) throws IOException, JSONException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(timeout);
		connection.setReadTimeout(timeout);
		connection.setRequestProperty("Accept", "application/json");
		if (basicAuth) {
			String credentials = user + ":" + token;
			connection.setRequestProperty("Authorization", "Basic "
					+ Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
		}
		try (InputStream in = connection.getInputStream()) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			in.transferTo(out);
			return new JSONObject(out.toString("UTF-8"));
		} finally {
			connection.disconnect();
		}
	}
}

package com.torrotix.stubs.jenkins;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

/**
 * STAND-IN for a Jenkins server, which cannot be had here. It is not Jenkins: it reads a tree of
 * folders and jobs from a JSON file ({"items": [{"_class", "name", "items" | "nextBuildNumber",
 * "parameterDefinitions"}]}) and serves Jenkins' JSON API for it, under HTTP Basic credentials:
 * {@code <base>/api/json} lists the top-level items, {@code <item url>api/json} a folder's items
 * or a job's details. Every other path answers HTML, as Jenkins does. Names are percent-encoded in
 * the URLs it serves, and decoded from the paths it reads.
 *
 * Start: {@code java com.torrotix.stubs.jenkins.JenkinsServer <port> <user> <token> <jobsFile>},
 * or in-process with {@link #start(int, String, String, Reader)} and {@link #stop()}.
 */
public class JenkinsServer {

    private final JsonObject root;
    private final String credentials;
    private final HttpServer server;

    private JenkinsServer(int port, String user, String token, Reader jobs) throws IOException {
        root = JsonParser.parseReader(jobs).getAsJsonObject();
        credentials = "Basic " + Base64.getEncoder().encodeToString((user + ":" + token).getBytes(StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static JenkinsServer start(int port, String user, String token, Reader jobs) throws IOException {
        return new JenkinsServer(port, user, token, jobs);
    }

    /**
     * Starts a server on the sample jobs file shipped beside this class.
     */
    public static JenkinsServer start(int port, String user, String token) throws IOException {
        return start(port, user, token, new InputStreamReader(
                JenkinsServer.class.getResourceAsStream("/jenkins-jobs.json"), StandardCharsets.UTF_8));
    }

    public static void main(String[] args) throws IOException {
        JenkinsServer jenkins = start(Integer.parseInt(args[0]), args[1], args[2],
                Files.newBufferedReader(new File(args[3]).toPath()));
        System.out.println("Jenkins stand-in on " + jenkins.getUrl());
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        // Jenkins tolerates a doubled slash in a path
        String path = exchange.getRequestURI().getRawPath().replaceAll("/+", "/");
        int status = 200;
        String contentType = "application/json";
        String body;
        JsonObject item = path.endsWith("/api/json") ? find(path.substring(0, path.length() - "api/json".length())) : null;
        if (!credentials.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            status = 401;
            contentType = "text/html";
            body = "<html><body>Unauthorized</body></html>";
        } else if (item != null) {
            body = describe(item, path.substring(0, path.length() - "api/json".length())).toString();
        } else {
            contentType = "text/html";
            body = "<html><body>Jenkins</body></html>";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    /**
     * @param itemPath "/" or "/job/a/job/b/"
     */
    private JsonObject find(String itemPath) {
        JsonObject item = root;
        String[] seg = itemPath.split("/");
        for (int i = 1; i < seg.length; i += 2) {
            if (!seg[i].equals("job") || i + 1 >= seg.length || !item.has("items")) {
                return null;
            }
            JsonObject child = null;
            for (JsonElement candidate : item.getAsJsonArray("items")) {
                if (candidate.getAsJsonObject().get("name").getAsString().equals(
                        URLDecoder.decode(seg[i + 1], StandardCharsets.UTF_8))) {
                    child = candidate.getAsJsonObject();
                }
            }
            if (child == null) {
                return null;
            }
            item = child;
        }
        return item;
    }

    private JsonObject describe(JsonObject item, String itemPath) {
        JsonObject json = new JsonObject();
        json.addProperty("_class", item == root ? "hudson.model.Hudson" : item.get("_class").getAsString());
        if (item != root) {
            json.addProperty("name", item.get("name").getAsString());
            json.addProperty("url", getUrl() + itemPath);
        }
        if (item.has("items")) {
            JsonArray jobs = new JsonArray();
            for (JsonElement element : item.getAsJsonArray("items")) {
                JsonObject child = element.getAsJsonObject();
                JsonObject entry = new JsonObject();
                entry.addProperty("_class", child.get("_class").getAsString());
                entry.addProperty("name", child.get("name").getAsString());
                entry.addProperty("url", getUrl() + itemPath + "job/"
                        + URLEncoder.encode(child.get("name").getAsString(), StandardCharsets.UTF_8).replace("+", "%20") + "/");
                jobs.add(entry);
            }
            json.add("jobs", jobs);
        } else {
            json.add("nextBuildNumber", item.get("nextBuildNumber"));
            JsonArray property = new JsonArray();
            if (item.has("parameterDefinitions")) {
                JsonObject parameters = new JsonObject();
                parameters.addProperty("_class", "hudson.model.ParametersDefinitionProperty");
                parameters.add("parameterDefinitions", item.get("parameterDefinitions"));
                property.add(parameters);
            }
            json.add("property", property);
        }
        return json;
    }
}

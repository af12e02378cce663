/*
 * Serves the release client's REST calls on loopback from JSON entities held in memory, one
 * insertion-ordered map per first path segment keyed by id, filled first from a seed whose actions
 * array is kept apart. The constructor binds the server but does not start it; start and main do.
 * Requests run one at a time through the synchronized handle, which recounts each application's
 * changes before every non-multipart call. Route then dispatches by segment count to listing or
 * creating, collectionCall, or entityCall. Most PUTs three or more segments deep, and all settings
 * PUTs, are kept as raw documents that later GETs return. Any RuntimeException becomes a 400
 * carrying its text.
 */
package com.torrotix.stubs.release;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

/**
 * STAND-IN for the release server, which cannot be had here. It is not the real server: it keeps
 * the entities that clients send in memory, in one collection for each first path segment, and
 * answers the REST calls that the release client makes from what earlier calls stored. A seed
 * file holds what the server itself owns (built-in realms, sample team, default lifecycle, sample
 * release, built-in roles, role actions).
 *
 * Start: {@code java com.torrotix.stubs.release.ReleaseServer <port> <seedFile>}, or in-process
 * with {@link #start(int)} and {@link #stop()}.
 */
public class ReleaseServer {

    private static final Map<String, String> LEGACY = new HashMap<String, String>();
    static {
        LEGACY.put("release", "releases");
        LEGACY.put("application", "applications");
    }

    private static final Map<String, String> CHANGE_BUCKETS = new HashMap<String, String>();
    static {
        CHANGE_BUCKETS.put("NEW", "New");
        CHANGE_BUCKETS.put("IN_PROGRESS", "In Progress");
        CHANGE_BUCKETS.put("COMPLETED", "Completed");
        CHANGE_BUCKETS.put("ACCEPTED", "Accepted");
    }

    private final Gson gson = new Gson();
    private final Map<String, Map<String, JsonObject>> collections = new HashMap<String, Map<String, JsonObject>>();
    private final Map<String, byte[]> documents = new HashMap<String, byte[]>();
    private final Map<String, byte[]> versionBytes = new HashMap<String, byte[]>();
    private final List<String> outputLog = new ArrayList<String>();
    private final JsonArray actions;
    private final HttpServer server;

    public ReleaseServer(int port, Reader seed) throws IOException {
        JsonObject seedJson = JsonParser.parseReader(seed).getAsJsonObject();
        actions = seedJson.remove("actions").getAsJsonArray();
        for (Map.Entry<String, JsonElement> collection : seedJson.entrySet()) {
            for (JsonElement entity : collection.getValue().getAsJsonArray()) {
                store(collection.getKey(), entity.getAsJsonObject());
            }
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
    }

    /**
     * Starts a server seeded with the seed file shipped beside this class.
     */
    public static ReleaseServer start(int port) throws IOException {
        InputStream seed = ReleaseServer.class.getResourceAsStream("/release-seed.json");
        ReleaseServer releaseServer = new ReleaseServer(port, new InputStreamReader(seed, StandardCharsets.UTF_8));
        releaseServer.server.start();
        return releaseServer;
    }

    public static void main(String[] args) throws IOException {
        ReleaseServer releaseServer = new ReleaseServer(Integer.parseInt(args[0]),
                Files.newBufferedReader(new File(args[1]).toPath()));
        releaseServer.server.start();
        System.out.println("Release server stand-in on http://127.0.0.1:" + releaseServer.getPort());
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private static class Reply {
        int status = 200;
        String contentType = "application/json";
        byte[] body = new byte[0];
        String location;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        outputLog.add(method + " " + exchange.getRequestURI());
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        byte[] body = readAll(exchange.getRequestBody());
        Reply reply = new Reply();
        try {
            String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            if (contentType != null && contentType.startsWith("multipart/form-data")) {
                json(reply, upload(path, multipart(contentType, body)));
            } else {
                countChanges();
                route(reply, method, path, query, new String(body, charset(contentType)).getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            reply.status = 400;
            text(reply, String.valueOf(e));
        }
        if (reply.location != null) {
            exchange.getResponseHeaders().set("Location", reply.location);
        }
        exchange.getResponseHeaders().set("Content-Type", reply.contentType);
        exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(reply.body);
        out.close();
    }

    private void route(Reply reply, String method, String path, Map<String, String> query, byte[] body) {
        String[] seg = Arrays.stream(path.split("/")).filter(s -> !s.isEmpty()).toArray(String[]::new);
        String name = LEGACY.getOrDefault(seg[0], seg[0]);
        String key = "/" + name + "/" + String.join("/", Arrays.copyOfRange(seg, 1, seg.length));
        String last = seg[seg.length - 1];
        JsonElement in = null;
        try {
            in = JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
        } catch (RuntimeException notJson) {
            // a plain text document
        }

        if (name.equals("settings")) {
            settings(reply, method, key, last, query, body);
        } else if (method.equals("PUT") && seg.length > 2 && !name.equals("taskExecutions") && !seg[2].equals("relateTo")) {
            // a document at a path that is not an entity of a collection
            documents.put(key, body);
        } else if (method.equals("GET") && documents.containsKey(key)) {
            reply.body = documents.get(key);
        } else if (seg.length == 1) {
            if (method.equals("POST")) {
                JsonObject entity = in.getAsJsonObject();
                if (name.equals("authtoken")) {
                    entity.addProperty("token", UUID.randomUUID().toString());
                }
                store(name, entity);
                reply.location = "/" + name + "/" + entity.get("id").getAsString();
                json(reply, entity);
            } else {
                json(reply, list(name, query));
            }
        } else if (seg.length == 2) {
            collectionCall(reply, method, name, seg[1], query, in);
        } else {
            entityCall(reply, method, name, path, seg, query, in);
        }
    }

    private void collectionCall(Reply reply, String method, String name, String id, Map<String, String> query,
                                JsonElement in) {
        Map<String, JsonObject> entities = collection(name);
        if (name.equals("roles") && id.equals("actions")) {
            json(reply, actions);
        } else if (name.equals("releases") && (id.equals("editable") || id.equals("index"))) {
            json(reply, list(name, query));
        } else if (name.equals("applications") && id.equals("teams")) {
            JsonArray withTeams = new JsonArray();
            for (JsonObject app : entities.values()) {
                if (app.has("teams") && app.getAsJsonArray("teams").size() > 0) {
                    withTeams.add(app);
                }
            }
            json(reply, withTeams);
        } else if (name.equals("applications") && id.startsWith("applicationsWith")) {
            json(reply, applicationsAndChanges(id.equals("applicationsWithoutChangesForReleases"), query));
        } else if (name.equals("changes") && id.equals("impactAnalysis")) {
            json(reply, impactAnalysis(query));
        } else if (name.equals("changes") && id.equals("associate")) {
            JsonObject update = in.getAsJsonObject();
            String field = update.get("type").getAsString().equals("APPLICATION") ? "application" : "release";
            for (JsonElement change : update.getAsJsonArray("changes")) {
                JsonObject stored = merge(name, change.getAsJsonObject());
                stored.addProperty(field, update.get("id").getAsString());
            }
        } else if (id.equals("sync")) {
            JsonArray synced = new JsonArray();
            for (JsonElement element : in.getAsJsonArray()) {
                JsonObject entity = element.getAsJsonObject();
                JsonObject existing = findBy(name, "externalId", entity.get("externalId").getAsString());
                if (existing != null) {
                    entity.addProperty("id", existing.get("id").getAsString());
                }
                synced.add(merge(name, entity));
            }
            json(reply, synced);
        } else if (id.equals("updateExecutingTasks")) {
            JsonArray updated = new JsonArray();
            for (JsonElement task : in.getAsJsonArray()) {
                updated.add(merge(name, task.getAsJsonObject()));
            }
            json(reply, updated);
        } else if (id.equals("createOutageTasks")) {
            for (JsonElement element : in.getAsJsonArray()) {
                JsonObject pair = element.getAsJsonObject();
                addIds(entities.get(pair.get("segmentId").getAsString()), "tasks", pair.get("taskId"));
            }
        } else if (!entities.containsKey(id) && !method.equals("PUT")) {
            reply.status = 404;
        } else if (method.equals("GET")) {
            json(reply, entities.get(id));
        } else if (method.equals("PUT")) {
            JsonObject entity = in.getAsJsonObject();
            entity.addProperty("id", id);
            json(reply, merge(name, entity));
        } else if (method.equals("DELETE")) {
            entities.remove(id);
        }
    }

    private void entityCall(Reply reply, String method, String name, String path, String[] seg,
                            Map<String, String> query, JsonElement in) {
        Map<String, JsonObject> entities = collection(name);
        String action = seg[2];
        if (seg[1].equals("externalId")) {
            // the external id may itself be a URL, so it is all of the path that follows
            String externalId = path.substring(path.indexOf("/externalId/") + "/externalId/".length());
            boolean integrate = method.equals("POST") && externalId.endsWith("/integrate");
            JsonObject entity = findBy(name, "externalId", integrate
                    ? externalId.substring(0, externalId.length() - "/integrate".length()) : externalId);
            if (entity == null) {
                reply.status = 404;
            } else if (integrate) {
                entity.addProperty("integrated", true);
            } else {
                json(reply, entity);
            }
            return;
        }
        if (name.equals("taskExecutions") && action.equals("allExecutingTasks")) {
            JsonArray executing = new JsonArray();
            for (JsonObject task : entities.values()) {
                if ("EXECUTING".equals(string(task, "status")) && seg[1].equals(refId(task.get("integrationProvider")))) {
                    executing.add(task);
                }
            }
            json(reply, executing);
            return;
        }
        if (name.equals("taskAttachments") || name.equals("taskAttachmentVersions")) {
            attachmentCall(reply, name, seg);
            return;
        }
        JsonObject entity = entities.get(seg[1]);
        if (entity == null) {
            reply.status = 404;
        } else if (action.equals("prerequisites")) {
            if (method.equals("POST")) {
                addIds(entity, "prerequisites", in);
            } else {
                removeIds(entity, "prerequisites", in);
            }
        } else if (action.equals("relateTo")) {
            entity.addProperty("relatedTask", seg[3]);
        } else if (name.equals("taskExecutions") && method.equals("PUT")) {
            taskAction(reply, entity, action);
        } else if (name.equals("segmentExecutions") && action.equals("tasks")) {
            if (collection("taskExecutions").containsKey(seg[3])) {
                addIds(entity, "tasks", new JsonPrimitive(seg[3]));
            } else {
                reply.status = 404;
            }
        } else if (name.equals("releases") && action.equals("applications")) {
            releaseApplications(reply, method, entity, seg, query, in);
        } else if (name.equals("releases") && action.equals("clone")) {
            JsonObject copy = entity.deepCopy();
            copy.remove("id");
            copy.addProperty("name", query.containsKey("name") ? query.get("name") : string(entity, "name") + " (copy)");
            store(name, copy);
            reply.status = 201;
            reply.location = "/releases/" + copy.get("id").getAsString();
            json(reply, copy);
        } else if (name.equals("taskExecutions") && action.equals("notApplicableReasons")) {
            json(reply, ids(entity, action));
        } else if (entity.has(action)) {
            json(reply, entity.get(action));
        } else {
            reply.status = 404;
        }
    }

    private void taskAction(Reply reply, JsonObject task, String action) {
        boolean override = action.endsWith("Override");
        String verb = override ? action.substring(0, action.length() - "Override".length()) : action;
        if (!override && (verb.equals("start") || verb.equals("complete") || verb.equals("skip") || verb.equals("fail"))) {
            for (JsonElement prerequisite : ids(task, "prerequisites")) {
                JsonObject other = collection("taskExecutions").get(prerequisite.getAsString());
                if (other == null || !"CLOSED".equals(string(other, "status"))) {
                    reply.status = 403;
                    return;
                }
            }
        }
        String[] results = {"complete", "SUCCESS", "skip", "SKIPPED", "fail", "FAILURE"};
        if (verb.equals("claim")) {
            task.addProperty("claimed", true);
        } else if (verb.equals("start")) {
            task.addProperty("status", "EXECUTING");
        } else if (verb.equals("reopen")) {
            task.addProperty("status", "OPEN");
            task.remove("result");
        } else {
            for (int i = 0; i < results.length; i += 2) {
                if (results[i].equals(verb)) {
                    task.addProperty("status", "CLOSED");
                    task.addProperty("result", results[i + 1]);
                    return;
                }
            }
            reply.status = 404;
        }
    }

    private void releaseApplications(Reply reply, String method, JsonObject release, String[] seg,
                                     Map<String, String> query, JsonElement in) {
        JsonElement appIds = seg.length > 3 ? new JsonPrimitive(seg[3]) : in;
        if (method.equals("POST")) {
            addIds(release, "applications", appIds);
        } else if (method.equals("DELETE")) {
            removeIds(release, "applications", appIds);
        } else {
            JsonArray apps = new JsonArray();
            for (JsonElement appId : ids(release, "applications")) {
                JsonObject app = collection("applications").get(appId.getAsString());
                if ("detail".equals(query.get("format"))) {
                    // the detail format carries each team whole
                    app = app.deepCopy();
                    JsonArray teams = new JsonArray();
                    for (JsonElement team : ids(app, "teams")) {
                        JsonObject stored = collection("teams").get(refId(team));
                        teams.add(stored == null ? team : stored);
                    }
                    app.add("teams", teams);
                }
                apps.add(app);
            }
            json(reply, apps);
        }
    }

    /**
     * Fills totalChanges of every application from the changes that reference it: the total, and
     * for each status bucket a total and a count for each change type id.
     */
    private void countChanges() {
        for (JsonObject app : collection("applications").values()) {
            JsonObject counts = new JsonObject();
            for (String bucket : new String[] {"New", "In Progress", "Completed", "Accepted", "Other"}) {
                counts.add(bucket, new JsonObject());
                count(counts.getAsJsonObject(bucket), "total", 0);
            }
            int total = 0;
            for (JsonObject change : collection("changes").values()) {
                if (app.get("id").getAsString().equals(refId(change.get("application")))) {
                    total++;
                    JsonObject bucket = counts.getAsJsonObject(CHANGE_BUCKETS.getOrDefault(string(change, "status"), "Other"));
                    count(bucket, "total", 1);
                    if (refId(change.get("type")) != null) {
                        count(bucket, refId(change.get("type")), 1);
                    }
                }
            }
            counts.addProperty("total", total);
            app.add("totalChanges", counts);
        }
    }

    private static void count(JsonObject bucket, String key, int added) {
        JsonObject counter = bucket.has(key) ? bucket.getAsJsonObject(key) : new JsonObject();
        counter.addProperty("count", (counter.has("count") ? counter.get("count").getAsInt() : 0) + added);
        bucket.add(key, counter);
    }

    private JsonArray applicationsAndChanges(boolean withoutChanges, Map<String, String> query) {
        JsonArray result = new JsonArray();
        for (JsonObject release : list("releases", new HashMap<String, String>())) {
            String releaseId = release.get("id").getAsString();
            if (query.containsKey("filterValue_release") && !query.get("filterValue_release").equals(releaseId)) {
                continue;
            }
            List<String> named = new ArrayList<String>();
            for (JsonObject change : collection("changes").values()) {
                if (releaseId.equals(refId(change.get("release"))) && change.has("application")) {
                    named.add(refId(change.get("application")));
                }
            }
            List<String> held = new ArrayList<String>();
            for (JsonElement appId : ids(release, "applications")) {
                held.add(appId.getAsString());
            }
            List<String> chosen = new ArrayList<String>(withoutChanges ? held : named);
            chosen.removeAll(withoutChanges ? named : held);
            for (String appId : chosen) {
                JsonObject app = collection("applications").get(appId);
                if (app != null && !result.contains(app)) {
                    result.add(app);
                }
            }
        }
        return result;
    }

    private JsonArray impactAnalysis(Map<String, String> query) {
        List<String> types = new ArrayList<String>();
        for (String type : query.getOrDefault("types", "").split("\\|")) {
            if (!type.isEmpty()) {
                types.add(type);
            }
        }
        JsonArray result = new JsonArray();
        for (JsonObject change : collection("changes").values()) {
            if (matches(change, "release", query) && matches(change, "application", query)
                    && matches(change, "initiative", query)
                    && (types.isEmpty() || types.contains(refId(change.get("type"))))) {
                result.add(change);
            }
        }
        return result;
    }

    private static boolean matches(JsonObject change, String field, Map<String, String> query) {
        String wanted = query.get(field);
        String actual = refId(change.get(field));
        return wanted == null || (wanted.equals("NONE") ? actual == null : wanted.equals(actual));
    }

    private void settings(Reply reply, String method, String key, String last, Map<String, String> query, byte[] body) {
        if (method.equals("PUT")) {
            documents.put(key, body);
            return;
        }
        JsonObject properties = document("/settings/systemProperties");
        JsonObject answer = new JsonObject();
        if (last.equals("checkLogging")) {
            answer.addProperty("level", logLevel(query.get("className")));
        } else if (last.equals("outputLogs")) {
            int start = Integer.parseInt(query.getOrDefault("startLine", "0"));
            answer.addProperty("lines", String.join("\n", outputLog.subList(Math.min(start, outputLog.size()), outputLog.size())));
            reply.contentType = "text/plain";
        } else if (last.equals("outputLogLines")) {
            answer.addProperty("totalLines", outputLog.size());
        } else if (last.equals("isFlagEnabled")) {
            JsonElement flag = document("/settings/featureFlags").get(query.get("flag"));
            answer.addProperty("isEnabled", flag != null && flag.getAsBoolean());
        } else if (last.equals("getPublicURL")) {
            text(reply, string(properties, "publicURL"));
            return;
        } else if (last.equals("getLicenseServerURL")) {
            text(reply, string(properties, "licenseServerURL"));
            return;
        } else if (last.equals("getTestingColumn")) {
            text(reply, properties.getAsJsonArray("testingColumns").get(Integer.parseInt(query.get("index"))).getAsString());
            return;
        } else if (documents.containsKey(key)) {
            reply.body = documents.get(key);
            return;
        } else {
            reply.status = 404;
            return;
        }
        reply.body = answer.toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * The level that the stored log4j configuration gives a class: its own logger's, else its
     * nearest package's, else the root logger's.
     */
    private String logLevel(String className) {
        Properties config = new Properties();
        try {
            config.load(new java.io.StringReader(document("/settings/logConfig").get("logConfig").getAsString()));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        for (String name = className; !name.isEmpty(); name = name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : "") {
            String value = config.getProperty("log4j.logger." + name);
            if (value != null) {
                return value.split(",")[0].trim();
            }
        }
        return config.getProperty("log4j.rootLogger", "DEBUG").split(",")[0].trim();
    }

    private JsonObject upload(String path, Map<String, byte[]> parts) {
        String[] seg = Arrays.stream(path.split("/")).filter(s -> !s.isEmpty()).toArray(String[]::new);
        JsonObject attachment;
        String fileName;
        if (seg[seg.length - 1].equals("newVersion")) {
            attachment = collection("taskAttachments").get(seg[1]);
            fileName = string(attachment, "fileName");
        } else {
            attachment = new JsonObject();
            fileName = new String(parts.get("fileName"), StandardCharsets.UTF_8);
            attachment.addProperty("fileName", fileName);
            attachment.addProperty("taskId", new String(parts.get("modelID"), StandardCharsets.UTF_8));
            attachment.addProperty("currentVersion", 0);
            store("taskAttachments", attachment);
        }
        attachment.addProperty("description", new String(parts.get("description"), StandardCharsets.UTF_8));
        attachment.addProperty("size", parts.get("file").length);
        attachment.addProperty("currentVersion", attachment.get("currentVersion").getAsInt() + 1);
        JsonObject version = new JsonObject();
        version.addProperty("name", fileName + " v" + attachment.get("currentVersion").getAsInt());
        JsonObject owner = new JsonObject();
        owner.addProperty("id", attachment.get("id").getAsString());
        owner.addProperty("fileName", fileName);
        version.add("taskAttachment", owner);
        store("taskAttachmentVersions", version);
        versionBytes.put(version.get("id").getAsString(), parts.get("file"));
        addIds(attachment, "versions", version.get("id"));
        return attachment;
    }

    private void attachmentCall(Reply reply, String name, String[] seg) {
        JsonArray found = new JsonArray();
        if (seg[1].equals("forTask") || seg[1].equals("forAttachment")) {
            String field = seg[1].equals("forTask") ? "taskId" : "taskAttachment";
            for (JsonObject entity : collection(name).values()) {
                if (seg[2].equals(refId(entity.get(field)))) {
                    found.add(entity);
                }
            }
            json(reply, found);
            return;
        }
        String versionId = null;
        if (seg[1].equals("download")) {
            versionId = seg[2];
        } else {
            for (JsonObject attachment : collection(name).values()) {
                if (seg[1].equals(string(attachment, "taskId")) && seg[2].equals(string(attachment, "fileName"))) {
                    JsonArray versions = attachment.getAsJsonArray("versions");
                    versionId = versions.get(versions.size() - 1).getAsString();
                }
            }
        }
        if (versionId == null || !versionBytes.containsKey(versionId)) {
            reply.status = 404;
        } else {
            reply.contentType = "application/octet-stream";
            reply.body = versionBytes.get(versionId);
        }
    }

    private static Map<String, byte[]> multipart(String contentType, byte[] body) {
        String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9).replace("\"", "");
        Map<String, byte[]> parts = new HashMap<String, byte[]>();
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split(java.util.regex.Pattern.quote(boundary))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            int nameStart = part.indexOf("name=\"");
            if (headerEnd < 0 || nameStart < 0 || nameStart > headerEnd) {
                continue;
            }
            String partName = part.substring(nameStart + 6, part.indexOf('"', nameStart + 6));
            String content = part.substring(headerEnd + 4, part.length() - 2);
            parts.put(partName, content.getBytes(StandardCharsets.ISO_8859_1));
        }
        return parts;
    }

    private Map<String, JsonObject> collection(String name) {
        return collections.computeIfAbsent(name, n -> new LinkedHashMap<String, JsonObject>());
    }

    private JsonObject store(String name, JsonObject entity) {
        if (!entity.has("id") || entity.get("id").isJsonNull()) {
            entity.addProperty("id", UUID.randomUUID().toString());
        }
        if (name.equals("segmentExecutions")) {
            // a segment execution always carries its tasks
            entity.add("tasks", ids(entity, "tasks"));
        }
        collection(name).put(entity.get("id").getAsString(), entity);
        return entity;
    }

    /**
     * Merges the entity into the stored one with its id (an explicit null removes the field), or
     * stores it new.
     */
    private JsonObject merge(String name, JsonObject entity) {
        JsonObject stored = entity.has("id") ? collection(name).get(entity.get("id").getAsString()) : null;
        if (stored == null) {
            return store(name, entity);
        }
        for (Map.Entry<String, JsonElement> field : entity.entrySet()) {
            if (field.getValue().isJsonNull()) {
                stored.remove(field.getKey());
            } else {
                stored.add(field.getKey(), field.getValue());
            }
        }
        return stored;
    }

    private List<JsonObject> list(String name, Map<String, String> query) {
        List<JsonObject> result = new ArrayList<JsonObject>();
        String fields = query.get("filterFields");
        for (JsonObject entity : collection(name).values()) {
            boolean keep = true;
            for (String field : fields == null ? new String[0] : fields.split(",")) {
                keep &= query.get("filterValue_" + field).equals(string(entity, field));
            }
            if (keep) {
                result.add(entity);
            }
        }
        return result;
    }

    private JsonObject findBy(String name, String field, String value) {
        for (JsonObject entity : collection(name).values()) {
            if (value.equals(string(entity, field))) {
                return entity;
            }
        }
        return null;
    }

    private JsonObject document(String key) {
        byte[] document = documents.get(key);
        return document == null ? new JsonObject()
                : JsonParser.parseString(new String(document, StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private static JsonArray ids(JsonObject entity, String field) {
        return entity.has(field) ? entity.getAsJsonArray(field) : new JsonArray();
    }

    private static void addIds(JsonObject entity, String field, JsonElement ids) {
        JsonArray current = ids(entity, field);
        for (JsonElement id : ids.isJsonArray() ? ids.getAsJsonArray() : new JsonArray()) {
            if (!current.contains(id)) {
                current.add(id);
            }
        }
        if (ids.isJsonPrimitive() && !current.contains(ids)) {
            current.add(ids);
        }
        entity.add(field, current);
    }

    private static void removeIds(JsonObject entity, String field, JsonElement ids) {
        JsonArray current = ids(entity, field);
        for (JsonElement id : ids.isJsonArray() ? ids.getAsJsonArray() : new JsonArray()) {
            current.remove(id);
        }
        current.remove(ids);
    }

    /**
     * The id of a reference: a bare id string or an object with an id.
     */
    private static String refId(JsonElement reference) {
        if (reference == null || reference.isJsonNull()) {
            return null;
        }
        return reference.isJsonObject() ? string(reference.getAsJsonObject(), "id") : reference.getAsString();
    }

    private static String string(JsonObject entity, String field) {
        JsonElement value = entity.get(field);
        return value == null || value.isJsonNull() || !value.isJsonPrimitive() ? null : value.getAsString();
    }

    private void json(Reply reply, Object value) {
        reply.body = (value instanceof JsonElement ? value.toString() : gson.toJson(value)).getBytes(StandardCharsets.UTF_8);
    }

    private static void text(Reply reply, String text) {
        reply.contentType = "text/plain";
        reply.body = String.valueOf(text).getBytes(StandardCharsets.UTF_8);
    }

    /**
     * The charset that a Content-Type declares, UTF-8 when it declares none.
     */
    private static Charset charset(String contentType) {
        int at = contentType == null ? -1 : contentType.toLowerCase().indexOf("charset=");
        return at < 0 ? StandardCharsets.UTF_8
                : Charset.forName(contentType.substring(at + 8).split(";")[0].replace("\"", "").trim());
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new HashMap<String, String>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                String[] nameValue = pair.split("=", 2);
                query.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
                        nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
            }
        }
        return query;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }
}

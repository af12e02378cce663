/*
 * Base of the REST client entities. Fluent setters return T; save posts a new entity or puts an
 * existing one, while get and getAll parse responses into the runtime class or an array of it. The
 * static block runs once when the class loads and installs one Gson for every GSON mapping of
 * RestAssured. The filters gathered in query are applied to each request this entity sends.
 */
package com.torrotix.release.rest.framework;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParser;
import com.jayway.restassured.RestAssured;
import com.jayway.restassured.config.ObjectMapperConfig;
import com.jayway.restassured.internal.mapper.ObjectMapperType;
import com.jayway.restassured.mapper.factory.GsonObjectMapperFactory;
import com.jayway.restassured.response.Response;
import com.torrotix.commons.util.query.QueryFilter;
import com.torrotix.release.rest.framework.internal.ExplicitNullsDereferencingFactory;
import com.torrotix.release.rest.models.AuthenticationRealm;
import com.torrotix.release.rest.models.AuthorizationRealm;

import java.io.File;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Base of every entity of the release server. The entity lives at path + id; save, get and
 * getAll send and read it as JSON through the Gson set up below.
 */
public class ClientEntity<T extends ClientEntity> {
    protected static Logger log = Logger.getLogger(ClientEntity.class);

    static {
        // Every GSON mapping of RestAssured uses this one Gson.
        final Gson gson = new GsonBuilder()
                .registerTypeAdapter(AuthenticationRealm.class, new AuthenticationRealm.Deserializer())
                .registerTypeAdapter(AuthorizationRealm.class, new AuthorizationRealm.Deserializer())
                .registerTypeAdapterFactory(new ExplicitNullsDereferencingFactory())
                .addSerializationExclusionStrategy(new ExclusionStrategy() {
                    // Fields marked JsonReadOnly are left out of request bodies.
                    public boolean shouldSkipField(FieldAttributes field) {
                        return field.getAnnotation(JsonReadOnly.class) != null;
                    }
                    public boolean shouldSkipClass(Class<?> type) {
                        return false;
                    }
                })
                .addDeserializationExclusionStrategy(new ExclusionStrategy() {
                    // a local file is never part of the JSON
                    public boolean shouldSkipField(FieldAttributes field) {
                        return false;
                    }
                    public boolean shouldSkipClass(Class<?> type) {
                        // Fields of type File are skipped when a response is parsed.
                        return type == File.class;
                    }
                })
                .serializeNulls()
                .create();
        // The config is global, so it applies to every RestAssured request in the JVM. The factory
        // ignores class and charset and always returns the same Gson.
        RestAssured.config = RestAssured.config().objectMapperConfig(ObjectMapperConfig.objectMapperConfig()
                .gsonObjectMapperFactory(new GsonObjectMapperFactory() {
                    public Gson create(Class cls, String charset) {
                        return gson;
                    }
                }));
    }

    /**
     * The id is null until post stores the one from the server, and save chooses its branch on it.
     */
    public String id;

    /**
     * These fields are transient, so Gson neither sends nor reads them. path(id) adds no
     * separator: path "releases/" and id "7" give "releases/7".
     */
    protected transient String path;
    protected transient String oldPath;
    protected transient QueryParams<T> query = new QueryParams<T>();
    /**
     * Names of the fields deliberately set to null, sent as explicit JSON nulls.
     */
    public transient String[] nulls = new String[0];

    public T id(String id) {
        this.id = id;
        return (T) this;
    }

    public String getId() {
        return id;
    }

    public String path() {
        return path;
    }

    public String path(String id) {
        return path + id;
    }

    public String oldPath() {
        return oldPath;
    }

    public String oldPath(String id) {
        return oldPath + id;
    }

    /**
     * put writes to this path; it equals path(id) unless a subclass overrides it.
     */
    public String writePath(String id) {
        return path(id);
    }

    /**
     * Any earlier entry for name is removed, then added back only for a null value, so each name
     * appears at most once. Example: with nulls {"a"}, handleNull(null, "b") gives {"a", "b"}, and
     * handleNull("x", "a") then gives {"b"}.
     */
    protected void handleNull(Object value, String name) {
        List<String> names = new ArrayList<String>(Arrays.asList(nulls));
        names.remove(name);
        if (value == null) {
            names.add(name);
        }
        nulls = names.toArray(new String[names.size()]);
    }

    /**
     * A null array gives null; otherwise the ids come back in order, with null for entities that
     * have no id.
     */
    public static String[] ids(ClientEntity... entities) {
        return entities == null ? null : ids(Arrays.asList(entities));
    }

    public static String[] ids(List<? extends ClientEntity> entities) {
        String[] ids = new String[entities.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = entities.get(i).id;
        }
        return ids;
    }

    /**
     * The filter stays in query and applies to every later request of this entity.
     */
    public T filter(String field, QueryParams.FilterClass filterClass, QueryFilter.FilterType filterType, String value) {
        query.filter(field, filterClass, filterType, value);
        return (T) this;
    }

    public T when() {
        return (T) this;
    }

    /**
     * POSTs a new entity (no id) and keeps the id the server gave it; PUTs an existing one.
     */
    public T save() {
        log.debug("save()");
        if (id == null) {
            post();
        } else {
            put();
        }
        return (T) this;
    }

    public Response post() {
        log.debug("post()");
        Response response = query.apply(RestAssured.given())
                .contentType("application/json")
                .body(this, ObjectMapperType.GSON)
                .post(path());
        // The response body must be a JSON object with an id field; otherwise parsing or
        // getAsString throws and id keeps its old value.
        id = JsonParser.parseString(response.asString()).getAsJsonObject().get("id").getAsString();
        return response;
    }

    public Response put() {
        log.debug("put()");
        return query.apply(RestAssured.given())
                .contentType("application/json")
                .body(this, ObjectMapperType.GSON)
                .put(writePath(id));
    }

    public T get() {
        log.debug("get()");
        // Returns a new object parsed from the response; this entity's fields are not updated.
        return query.apply(RestAssured.given()).get(path(id)).as(modelClass(), ObjectMapperType.GSON);
    }

    public T[] getAll() {
        log.debug("getAll()");
        return query.apply(RestAssured.given()).get(path()).as(arrayClass(), ObjectMapperType.GSON);
    }

    /**
     * Entities of one class with one id are equal; without an id, only the same object is.
     */
    public boolean equals(Object other) {
        // Only the exact runtime class counts, so a subclass instance with the same id is not
        // equal.
        if (id == null || other == null || other.getClass() != getClass()) {
            return this == other;
        }
        return id.equals(((ClientEntity) other).id);
    }

    public int hashCode() {
        // This matches equals, falling back to identity without an id. The hash changes when post
        // assigns an id, so don't keep an unsaved entity in hash collections across save.
        return id == null ? System.identityHashCode(this) : id.hashCode();
    }

    public Class<T> modelClass() {
        return (Class<T>) getClass();
    }

    public Class<T[]> arrayClass() {
        // A zero-length array of the runtime class supplies the T[] class that Gson needs.
        return (Class<T[]>) Array.newInstance(getClass(), 0).getClass();
    }
}

package com.torrotix.release.rest.framework;

import com.jayway.restassured.RestAssured;
import com.jayway.restassured.internal.mapper.ObjectMapperType;
import com.torrotix.release.rest.models.internal.IntegrationProvider;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An entity that an integration provider brings in from another system, known there by its
 * externalId. Its properties are name and value pairs.
 */
public class ClientIntegrated<T extends ClientIntegrated> extends ClientDescribed<T> {
    public String externalId;
    public IntegrationProvider integrationProvider;
    public Map<String, String> propertyValues;

    public T externalId(String externalId) {
        this.externalId = externalId;
        return (T) this;
    }

    public T integrationProvider(IntegrationProvider integrationProvider) {
        this.integrationProvider = integrationProvider;
        return (T) this;
    }

    public T property(String name, String value) {
        if (propertyValues == null) {
            propertyValues = new HashMap<String, String>();
        }
        propertyValues.put(name, value);
        return (T) this;
    }

    /**
     * Creates or updates the entities by their externalId in one request.
     */
    public T[] sync(List<T> toCreateOrUpdateOrDelete) {
        return query.apply(RestAssured.given())
                .body(toCreateOrUpdateOrDelete, ObjectMapperType.GSON)
                .put(path() + "sync")
                .as(arrayClass(), ObjectMapperType.GSON);
    }

    public T findByExternalId(String externalId, String format) {
        return RestAssured.given().queryParam("format", format)
                .get(path() + "externalId/" + externalId)
                .as(modelClass(), ObjectMapperType.GSON);
    }
}

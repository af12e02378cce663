/*
 * Keeps query parameters in a LinkedHashMap, so they go out in the order first set, and a repeated
 * name keeps its first position but takes the last value. apply attaches them to a REST Assured
 * request and leaves the request untouched when none were set.
 */
package com.torrotix.release.rest.framework;

import com.jayway.restassured.specification.RequestSpecification;
import com.torrotix.commons.util.query.QueryFilter;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Query parameters of a request. A filter goes out as filterFields=field with
 * filterValue_field, filterType_field and filterClass_field beside it.
 */
public class QueryParams<T> {
    public static enum FilterClass {STRING}

    private final Map<String, Object> params = new LinkedHashMap<String, Object>();

    public QueryParams<T> param(String name, Object value) {
        params.put(name, value);
        return this;
    }

    public QueryParams<T> filter(String field, FilterClass filterClass, QueryFilter.FilterType filterType, Object value) {
        Object fields = params.get("filterFields");
        // A second filter appends its field: name then team gives filterFields=name,team, and
        // filtering the same field twice lists it twice.
        return param("filterFields", fields == null ? field : fields + "," + field)
                .param("filterValue_" + field, value)
                .param("filterType_" + field, filterType)
                .param("filterClass_" + field, filterClass);
    }

    public RequestSpecification apply(RequestSpecification request) {
        return params.isEmpty() ? request : request.queryParams(params);
    }
}

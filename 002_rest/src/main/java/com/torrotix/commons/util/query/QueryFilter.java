package com.torrotix.commons.util.query;

/**
 * A filter on one field of a query.
 */
public class QueryFilter {
    public static enum FilterType {EQUALS}
}

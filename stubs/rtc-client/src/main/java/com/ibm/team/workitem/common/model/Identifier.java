/*
 * STAND-IN for the com.ibm.team plain Java client API, which no registry we reach serves. Only
 * what RTCClientHelper calls; a real installation replaces this module with the real client jars.
 */
package com.ibm.team.workitem.common.model;

public final class Identifier<T> {
    private final String id;

    private Identifier(String id) {
        this.id = id;
    }

    public static <T> Identifier<T> create(Class<T> type, String id) {
        return new Identifier<T>(id);
    }

    public String getStringIdentifier() {
        return id;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Identifier && ((Identifier<?>) other).id.equals(id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }
}

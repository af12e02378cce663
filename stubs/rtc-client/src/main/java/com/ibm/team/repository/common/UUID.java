/*
 * STAND-IN for the com.ibm.team plain Java client API, which no registry we reach serves. Only
 * what RTCClientHelper calls; a real installation replaces this module with the real client jars.
 */
package com.ibm.team.repository.common;

public final class UUID {
    private final String value;

    private UUID(String value) {
        this.value = value;
    }

    public static UUID generate() {
        return new UUID(java.util.UUID.randomUUID().toString());
    }

    public String getUuidValue() {
        return value;
    }
}
